/*
 * Shows the user's conversations, optionally narrowed to one organization and inquiry. The list is
 * always filled from the local database by LoadConversationData, which runs off the main thread.
 * When the local data is missing or marked invalid, the API is asked for new conversations first.
 * organizationId and inquiryId select what is loaded: 0 means all organizations. They are set from
 * a Filter handed in before the view exists, or from an organization-selection result. A refresh
 * menu item shows a spinner while a load runs, and the current activity is registered with MainApp
 * while the fragment is resumed.
 */
package com.quaralix.quaralix.core.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.quaralix.quaralix.MainApp;
import com.quaralix.quaralix.R;
import com.quaralix.quaralix.adapters.ConversationListAdapter;
import com.quaralix.quaralix.core.activities.ConversationActivity;
import com.quaralix.quaralix.core.activities.MainActivity;
import com.quaralix.quaralix.models.Conversation;
import com.quaralix.quaralix.models.Country;
import com.quaralix.quaralix.models.Filter;
import com.quaralix.quaralix.models.Message;
import com.quaralix.quaralix.models.Organization;
import com.quaralix.quaralix.network.APIBackend;
import com.quaralix.quaralix.network.EmptyCallback;
import com.quaralix.quaralix.network.LTCallback;
import com.quaralix.quaralix.receivers.ProcessConversations;
import com.quaralix.quaralix.services.LocationReportingListener;
import com.quaralix.quaralix.support.DBBackend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConversationsFragment extends BasicFragment implements AdapterView.OnItemClickListener {

    /**
     * Request code for a token request; finishes the activity on any result other than RESULT_OK.
     */
    private static final int TOKEN_REQUEST = 0;

    /**
     * Request code for organization selection. The same value is also compared with the
     * "conversation_size" value that comes back.
     */
    private static final int ORGANIZATION_SELECT = 2;
    private static final String TAG = ConversationsFragment.class.getSimpleName();
    private static final String LOG_TAG = ConversationsFragment.class.getSimpleName();

    private ListView listview;
    private ConversationListAdapter adapter;
    /**
     * 0 selects conversations from every organization; any other value limits the list to that
     * organization.
     */
    private Long organizationId;
    private Long inquiryId;
    private MenuItem menuReload;
    private View emptyConversationsLayout;
    private View.OnClickListener loadOrganizations = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((MainActivity) getActivity()).loadOrganizationsFragment();
        }
    };
    /**
     * Used once: onViewCreated applies it and then sets it back to null, so a later view creation
     * shows every conversation.
     */
    private Filter filter;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setHasOptionsMenu(true);


        listview = (ListView) view.findViewById(R.id.listview);

        listview.setOnItemClickListener(this);

        emptyConversationsLayout = getView().findViewById(R.id.empty_conversations);
        emptyConversationsLayout.setOnClickListener(loadOrganizations);

        // Registered here and again in onResume; clearReferences undoes this in onPause and
        // onDestroy.
        MainApp.setCurrentActivity(getActivity());

        adapter = new ConversationListAdapter(getActivity());
        listview.setAdapter(adapter);
        if (filter != null) {
            loadFilteredConversations();
            filter = null;
        } else {
            // Without a filter the list shows all organizations. inquiryId keeps whatever value it
            // already had.
            organizationId = 0L;
            setupAdapter();
        }
    }

    @Override
    public void onDestroy() {
        clearReferences();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        clearReferences();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        MainApp.setCurrentActivity(getActivity());
        refreshFromDB();
    }

    /**
     * Both branches open the conversation. The organization counts as available when it is stored
     * locally, its location is null or matches the device country ignoring case, and its active
     * flag is null or true. Otherwise a toast is shown and the extra "Company does not exist" is
     * added, so ConversationActivity can tell.
     */
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        Conversation item = (Conversation) parent.getItemAtPosition(position);

        Organization organization = DBBackend.getOrganization(item.organization_id);

        if (organization != null && (organization.getLocation() == null || organization.getLocation().equalsIgnoreCase(Country.getCountry(getActivity())))
                && (organization.isActive() == null || organization.isActive())) {
            Intent i = new Intent(v.getContext(), ConversationActivity.class);
            i.putExtra("conversation_id", item.server_id);
            i.putExtra("organization_id", item.organization_id);
            startActivity(i);
        } else {
            Toast.makeText(getActivity(), getString(R.string.organization_not_available), Toast.LENGTH_LONG).show();
            Intent i = new Intent(v.getContext(), ConversationActivity.class);
            i.putExtra("conversation_id", item.server_id);
            i.putExtra("organization_id", item.organization_id);
            i.putExtra("Company does not exist", true);
            startActivity(i);
        }
    }

    private void setupAdapter() {
        adapter.clear();
        ((MainActivity) getActivity()).startLocationReportingService(LocationReportingListener.getInstance(), 60000);

        // get last message time
        ProcessConversations.stopConversationRefresh();
        String syncTime = Message.getLastMessageTime();

        // Local data is trusted only when MainApp has not flagged it invalid and a last message
        // time exists. The list is then filled from the database and a background update is
        // requested; otherwise the whole list comes from the API.
        if (!MainApp.getInvalidConversationInfo() && (syncTime != null && !syncTime.isEmpty())) {
            refreshFromDB();
            ProcessConversations.updateConversations(null);
        } else {
            refreshFromAPI();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == TOKEN_REQUEST) {
            if (resultCode != Activity.RESULT_OK) {
                getActivity().finish();
            }
        } else if (requestCode == ORGANIZATION_SELECT) {
            if (resultCode == Activity.RESULT_OK) {
                organizationId = data.getLongExtra("organization_id", 0L);
                Log.d(TAG, getResources().getString(R.string.intent_result_log_filtrar) + organizationId);
                // The database reload only happens when "conversation_size" equals 2, the value of
                // ORGANIZATION_SELECT. setupAdapter runs either way.
                if (ORGANIZATION_SELECT == data.getIntExtra("conversation_size", 0)) {
                    refreshFromDB();
                }
                setupAdapter();
            } else {
                // Cancelling the selection goes back to showing every organization.
                organizationId = 0L;
                setupAdapter();
            }
        } else {
            // Any request code other than the two above finishes the host activity.
            getActivity().finish();
        }
    }

    private void actionBarSetup(String title) {
        if (isAdded()) {
            ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                // Hides the logo by setting a transparent colour in its place.
                actionBar.setLogo(android.R.color.transparent);
                actionBar.setTitle(title);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        if (isAdded()) {
            menu.clear();
            getActivity().getMenuInflater().inflate(R.menu.main, menu);
            // Kept so the loading methods can swap a spinner into this item. It stays null until
            // the menu is built, and until then those methods do nothing.
            menuReload = menu.findItem(R.id.menu_refresh_data);
        }
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.menu_refresh_data:
                refreshFromAPI();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    private void setLoadingIcon() {
        if (menuReload != null) {
            // Replaces the refresh icon with a progress layout; stopLoadingIcon collapses it and
            // removes it again.
            MenuItemCompat.setActionView(menuReload, R.layout.progressbar);
            MenuItemCompat.expandActionView(menuReload);
        }
    }

    private void stopLoadingIcon() {
        if (menuReload != null) {
            MenuItemCompat.collapseActionView(menuReload);
            MenuItemCompat.setActionView(menuReload, null);
        }
    }

    private void clearReferences() {
        Activity currActivity = MainApp.getCurrentActivity();
        // Only clears the registration if it still points at this fragment's activity, so an
        // activity that registered itself later is left in place.
        if (currActivity != null && currActivity.equals(getActivity())) {
            MainApp.setCurrentActivity(null);
        }
    }

    /**
     * Sync the organizations and request the conversations from the API,
     * then reload the list from the database
     */
    private void refreshFromAPI() {
        setLoadingIcon();
        // The organization sync runs alongside the conversation update and its callback does
        // nothing. Only the conversation callback reloads the list and stops the spinner.
        Organization.sync(getActivity(), new LTCallback<Organization[]>(getActivity()) {
            @Override
            public void processData(Organization[] data) {
            }

            @Override
            public void finishLoading() {
            }
        });

        // Asks only for conversations newer than the last stored message id, then rebuilds the
        // list from the database.
        APIBackend.updateConversations(Message.getLastMessageId(), null, new LTCallback<Conversation[]>(getActivity()) {
            @Override
            public void processData(Conversation[] data) {
                refreshFromDB();
            }

            @Override
            public void finishLoading() {
                stopLoadingIcon();
            }
        });
    }

    /**
     * Get the Conversations from the database and add them to the list
     */

    public void refreshFromDB() {
        setLoadingIcon();
        LoadConversationData loadConversationData = new LoadConversationData();
        // The task copies organizationId and inquiryId, so later changes do not affect a load already running.
        loadConversationData.execute(organizationId, inquiryId);
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_conversations_list;
    }

    @Override
    public String getTitle() {
        return getString(R.string.conversations_fragment_title);
    }

    public void setFilter(Filter filter){
        this.filter = filter;
    }
    /**
     * For each conversation whose organization is not in the database, details are requested once
     * per id; the list keeps duplicate ids from triggering extra requests. The adapter is redrawn
     * right away.
     */
    private void updateOrganizationsInfo() {
        List<Conversation> conversations = adapter.getItems();
        List<Long> requestedOrganizations = new ArrayList<>();
        if (conversations != null) {
            for (Conversation conversation : conversations) {
                Long organizationId = conversation.getOrganizationId();
                Organization organization = DBBackend.getOrganization(organizationId);
                if (organization == null && !requestedOrganizations.contains(organizationId)) {
                    requestedOrganizations.add(organizationId);
                    Organization.getDetailsFromAPI(organizationId, new EmptyCallback());
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Requires setFilter to have been called with a non-null filter. As in onActivityResult, the
     * extra database load only happens when the conversation size equals ORGANIZATION_SELECT.
     */
    public void loadFilteredConversations() {
        adapter.clear();
        organizationId = filter.getOrganizationId();
        inquiryId = filter.getInquiryId();
        Log.d(TAG, getResources().getString(R.string.intent_result_log_filtrar) + organizationId);
        if (ORGANIZATION_SELECT == filter.getConversationSize()) {
            refreshFromDB();
        }
        setupAdapter();
    }

    /**
     * Reads conversations and their organizations off the main thread. params[0] must be a Long, params[1] a Long or null.
     */
    public class LoadConversationData extends AsyncTask<Object, Void, Container> {

        /**
         * Separate from the fragment's field with the same name. It records which organization
         * this load was for, and onPostExecute uses it to choose the title.
         */
        private Long organizationId = 0L;

        @Override
        protected Container doInBackground(Object... params) {
            organizationId = (Long) params[0];

            // params[1] is the inquiry id and may be null, for example when no filter has set it.
            List<Conversation> conversations = DBBackend.getConversations(organizationId, (Long) params[1]);
            Map<Long, Organization> organizations = new HashMap<>();

            for (Conversation conversation : conversations) {
                // The map has one key per distinct organization id. The value is null when that
                // organization is not stored locally.
                organizations.put(conversation.organization_id, DBBackend.getOrganization(conversation.organization_id));
            }

            return new Container(conversations, organizations);
        }

        @Override
        protected void onPostExecute(Container entries) {
            // Any exception while updating the UI is logged rather than thrown, so a bad row does
            // not crash the app.
            try {
                stopLoadingIcon();
                List<Conversation> conversations = entries.conversations;
                adapter.upDateEntries(conversations, entries.organizations);

                if (isAdded()) {
                    // An organization that is not stored, or has no conversation listed, has no name here.
                    Organization organization = entries.organizations.get(organizationId);
                    // Id 0 or an unknown organization gets the generic title; otherwise the
                    // organization's name is used.
                    actionBarSetup(organizationId == 0L || organization == null ? getString(R.string.subclass_LoadConversationData_postExec_lets_talk)
                            : organization.name);
                }
                // When the inquiry filter leaves nothing, organizationId alone is queried again,
                // and only to decide whether the empty view shows. For example, organization 5
                // with inquiry 9 shows no rows, but if organization 5 has other conversations the
                // empty view stays hidden.
                if (conversations.size() == 0) {
                    conversations = DBBackend.getConversations(organizationId);
                }
                if (conversations.size() == 0) {
                    emptyConversationsLayout.setVisibility(View.VISIBLE);
                } else {
                    emptyConversationsLayout.setVisibility(View.GONE);
                }
                updateOrganizationsInfo();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "An error occurred showing conversations: " + e);
            }

        }
    }

    /**
     * Carries the query results from the background thread to onPostExecute.
     */
    private class Container {
        final List<Conversation> conversations;
        final Map<Long, Organization> organizations;

        private Container(List<Conversation> conversations, Map<Long, Organization> organizations) {
            this.conversations = conversations;
            this.organizations = organizations;
        }
    }


}
