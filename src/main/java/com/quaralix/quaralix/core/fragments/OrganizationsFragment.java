/*
 * Lists organizations from the local database in a RecyclerView and filters them as the user types
 * a search. A loader reads the stored organizations matching the query from the fragment
 * arguments. When more than six hours have passed since the last recorded sync, or the user taps
 * refresh, the organizations are synced from the API. The sync time is then recorded and the
 * loader runs again. A progress bar shows while a database load or a refresh runs.
 */
package com.quaralix.quaralix.core.fragments;

import android.app.SearchManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.quaralix.quaralix.R;
import com.quaralix.quaralix.adapters.OrganizationListAdapter;
import com.quaralix.quaralix.core.activities.ActivityWithToolbar;
import com.quaralix.quaralix.models.Organization;
import com.quaralix.quaralix.network.LTCallback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import retrofit.client.Response;

public class OrganizationsFragment extends Fragment {

    private static final String TAG = OrganizationsFragment.class.getSimpleName();
    private static final String ARG_SEARCH_QUERY = "query";
    private RecyclerView organizationsRecyclerView;
    private OrganizationListAdapter organizationsAdapter;
    private LinearLayoutManager layoutManager;
    /**
     * Replaced by the "query" argument when arguments exist. That becomes null if the key is
     * absent.
     */
    private String mQuery = "";
    private View progressBar;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menu.clear();
        if (isAdded()) {
            getActivity().getMenuInflater().inflate(R.menu.organizations, menu);
            super.onCreateOptionsMenu(menu, menuInflater);
            // From Honeycomb on, the first menu item's search view filters the adapter on each
            // keystroke. Older versions hand searching to the system SearchManager instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                SearchView searchView = (SearchView) menu.getItem(0).getActionView();
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        filter(newText);
                        return false;
                    }
                });
            } else {
                SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
                MenuItem searchMenu = menu.findItem(R.id.search);
                SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenu);
                searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.organizations_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getArguments() != null) {
            mQuery = getArguments().getString(ARG_SEARCH_QUERY);
        }
        ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.title_activity_organizations));
        ((ActivityWithToolbar) getActivity()).getSupportActionBar().setLogo(android.R.color.transparent);
        // setup list
        organizationsRecyclerView = (RecyclerView) view.findViewById(R.id.organizations);
        organizationsRecyclerView.setHasFixedSize(true);

        // setup layout manager
        layoutManager = new LinearLayoutManager(getActivity());
        organizationsRecyclerView.setLayoutManager(layoutManager);

        // setup adapter
        organizationsAdapter = new OrganizationListAdapter(this);
        organizationsRecyclerView.setAdapter(organizationsAdapter);

        // setup progress
        progressBar = view.findViewById(R.id.progressBar);

        // The database load starts first so stored organizations appear straight away; the sync,
        // if one is due, reloads them afterwards.
        loadOrganizations(savedInstanceState);
        synchronizeOrganizations(savedInstanceState);

        setHasOptionsMenu(true);
    }

    private void loadOrganizations(final Bundle savedInstanceState) {

        if (isAdded()) {
            // Id 0 is reused on every call. After the first call initLoader returns the existing
            // loader, so onCreateLoader, and the spinner it shows, only run once. forceLoad still
            // makes each call read the database again with the loader's original query.
            getLoaderManager().initLoader(0, savedInstanceState, new LoaderManager.LoaderCallbacks<List<Organization>>() {
                @Override
                public Loader<List<Organization>> onCreateLoader(int id, Bundle args) {
                    progressBar.setVisibility(View.VISIBLE);
                    return new OrganizationDBLoader(getActivity(), mQuery);
                }

                @Override
                public void onLoadFinished(Loader<List<Organization>> loader, List<Organization> data) {
                    Log.d(TAG, "Finishing loading from DB");
                    // INVISIBLE keeps the bar's space in the layout, unlike GONE.
                    progressBar.setVisibility(View.INVISIBLE);

                    organizationsAdapter.setData(data);
                }

                @Override
                public void onLoaderReset(Loader<List<Organization>> loader) {
                    progressBar.setVisibility(View.INVISIBLE);

                    organizationsAdapter.setData(new ArrayList<Organization>());
                }
            }).forceLoad();
        }
    }

    private void synchronizeOrganizations(Bundle savedInstanceState) {
        boolean needsToSync = sixHoursFromPreviousSync();
        if (needsToSync) {
            startSynchronization(savedInstanceState);
        }
    }

    private void startSynchronization(final Bundle savedInstanceState) {
        Organization.sync(getActivity(), new LTCallback<Organization[]>(getActivity()) {
            @Override
            public void processData(Organization[] data) {
            }

            @Override
            public void finishLoading() {
                // Hides the spinner shown by the refresh menu item, after a success or a failure.
                progressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void success(Organization[] organizations, Response response) {
                super.success(organizations, response);
                Log.i(TAG, "Organizations Sync success");
                // The sync time is only saved while the fragment is attached, since it needs the
                // activity's preferences. The reload after it is attempted either way and does
                // nothing when the fragment is detached.
                if (isAdded()) {
                    SharedPreferences preferences = getActivity().getSharedPreferences("sync", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit().putLong("last_organization_sync", new Date().getTime());
                    editor.apply();
                }

                loadOrganizations(savedInstanceState);
            }
        });
    }

    private boolean sixHoursFromPreviousSync() {
        FragmentActivity activity = getActivity();
        // A missing value reads as 0, the epoch, so the first check on a device always returns
        // true.
        long lastSyncMillis = activity.getSharedPreferences("sync", Context.MODE_PRIVATE).getLong("last_organization_sync", 0);
        Date dateSaved = new Date(lastSyncMillis);
        Calendar nextSync = new GregorianCalendar();
        nextSync.setLenient(false);
        nextSync.setTime(dateSaved);
        nextSync.add(Calendar.HOUR_OF_DAY, 6);

        // six hours after the last sync - once passed, we should synchronize again
        Date nextSyncDate = nextSync.getTime();

        // the current time
        Date now = new Date();

        // after is strict. For example, with the last sync at 08:00 the next is due at 14:00: the
        // check is false at 13:59 and exactly at 14:00, and true at 14:01.
        return now.after(nextSyncDate);
    }

    public void filter(String query) {
        organizationsAdapter.filter(query);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh_data:
                // Shows the bar before syncing; the sync's finishLoading hides it again.
                progressBar.setVisibility(View.VISIBLE);
                startSynchronization(null);
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Static, so the loader holds no reference to the fragment. The query is fixed when the loader
     * is created.
     */
    private static class OrganizationDBLoader extends AsyncTaskLoader<List<Organization>> {

        private final String mQuery;

        public OrganizationDBLoader(Context context, String query) {
            super(context);
            mQuery = query;
        }

        @Override
        public List<Organization> loadInBackground() {
            return Organization.query(mQuery);
        }

    }


}
