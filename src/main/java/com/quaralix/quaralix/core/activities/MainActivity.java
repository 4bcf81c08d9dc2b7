/*
 * The main screen: a navigation drawer swaps the organizations, conversations or settings fragment
 * into one placeholder, and the last choice is remembered in current. Location updates are
 * requested once, in onCreate. Every onResume checks the stored credential. Without a valid token
 * the splash login is opened. With one, either a CheckVersion is created or load runs, depending
 * on versionNumberCheck. load asks for a country first and only then shows a fragment.
 * closeSession undoes the login state and returns to the splash screen.
 */
package com.quaralix.quaralix.core.activities;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

import com.quaralix.quaralix.MainApp;
import com.quaralix.quaralix.R;
import com.quaralix.quaralix.core.fragments.ConversationsFragment;
import com.quaralix.quaralix.core.fragments.OrganizationsFragment;
import com.quaralix.quaralix.core.fragments.SettingsFragment;
import com.quaralix.quaralix.login.SplashActivity;
import com.quaralix.quaralix.models.Country;
import com.quaralix.quaralix.models.Filter;
import com.quaralix.quaralix.receivers.ProcessConversations;
import com.quaralix.quaralix.services.LocationReportingListener;
import com.quaralix.quaralix.support.Credential;
import com.quaralix.quaralix.support.DBBackend;
import com.quaralix.quaralix.usersettings.SetLocationActivity;
import com.quaralix.quaralix.util.CheckVersion;
import com.facebook.Session;

public class MainActivity extends NavigationDrawerActivity{
	private ConversationsFragment conversationsFragment = new ConversationsFragment();
	private SettingsFragment settingsFragment = new SettingsFragment();
	private OrganizationsFragment organizationsFragment = new OrganizationsFragment();
	/**
	 * Stays null until a drawer item is picked, and loadFragment uses that null to pick a start
	 * fragment from the database.
	 */
	private Fragment current;
	private LocationManager locationManager;


	private static final String LOG_TAG = MainActivity.class.getSimpleName();
	/**
	 * When true, checkCredentials hands control to CheckVersion instead of calling load.
	 * setVersionNumberCheck is the only way to change it.
	 */
	private boolean versionNumberCheck = true;

	private static final int ITEM_ORGANIZATIONS = 0;
	private static final int ITEM_CONVERSATIONS = 1;
	private static final int ITEM_SETTINGS = 2;

	@Override
	protected int getLayout() {
		return R.layout.conversation_list_view;
	}

	@Override
	protected int getPlaceholderFragment() {
		return R.id.placeholder_fragment;
	}
	@Override
	protected void onNavigationDrawerItemClick(int position) {
		// A position other than 0, 1 or 2 leaves current as it was, and that value is passed to
		// replaceFragment as it stands.
		switch(position) {
			case ITEM_ORGANIZATIONS:
				current = organizationsFragment;
				break;
			case ITEM_CONVERSATIONS:
				current = conversationsFragment;
				break;
			case ITEM_SETTINGS:
				current = settingsFragment;
				break;
		}
		replaceFragment(current);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs in onCreate, not onResume, so updates are registered once per activity instance,
		// with at least 60000 ms (one minute) between fixes.
		startLocationReportingService(LocationReportingListener.getInstance(), 60000);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on each return to this screen, including the return from SetLocationActivity, so
		// the credential and country are checked again each time.
		checkCredentials();
	}

	private void checkCredentials() {
		Credential credential = MainApp.getCredential();
		if (credential.validToken())
		{
			if(versionNumberCheck)
			{
				new CheckVersion(this);
			}else
			{
				load();
			}
		}
		else
		{
			login();
		}
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(ProcessConversations.NOTIFICATION_ID);
	}

	/**
	 * Show the fragment that was selected of the navigation
	 * drawer.
	 */
	public void load() {
		// With no stored country the location screen is opened instead. When the user comes back,
		// onResume runs checkCredentials again and reaches this check a second time.
		if (Country.getCountry(this) == null) {
			Intent i = new Intent(this, SetLocationActivity.class);
			startActivity(i);
		}
		else {
			loadFragment();
		}
	}

	private void loadFragment() {
		// Only the first load decides from the database: open conversations lead to the
		// conversations list, otherwise the organizations list. After that the drawer choice is
		// kept.
		if (current == null) {
			boolean hasOpenedConversations = DBBackend.hasOpenedConversations();
			if (hasOpenedConversations) {
				Log.d(LOG_TAG, "There's opened conversations, showing Conversations");
				replaceFragment(conversationsFragment);
			}
			else {
				Log.d(LOG_TAG, "There's no opened conversations, showing Organizations");
				replaceFragment(organizationsFragment);
			}
		}
		else {
			replaceFragment(current);
		}
	}

	public void refreshFromDB() {
		conversationsFragment.refreshFromDB();
	}

	public void startLocationReportingService(LocationReportingListener locationReportingListener, int minTime) {
		try {
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			Criteria criteria = new Criteria(); //choose the right provider for using
			// The listener is registered with the best enabled provider and also with the network
			// provider, so it can get fixes from both. Any exception, for example from a null
			// provider, is printed and the screen goes on without updates.
			String provider = locationManager.getBestProvider(criteria, true);
			locationManager.requestLocationUpdates(provider, minTime, 0, locationReportingListener); //minTime and minDistance are important for power supply
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, 0, locationReportingListener);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void closeSession() {
		try {
			// locationManager is still null when startLocationReportingService failed before its
			// first line completed.
			if (locationManager != null) {
				locationManager.removeUpdates(LocationReportingListener.getInstance());
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// Clearing the registration runs off the main thread, in parallel with the rest of logout.
		// The login is forgotten after it, as the device is deleted on the server with the token.
		new AsyncTask<Object, Object, Object>() {
			@Override
			protected Object doInBackground(Object... objects) {
				MainApp.getGCMHelper().clearRegistrationId();
				MainApp.getCredential().forget();
				return null;
			}
		}.execute();
		// The local database and the country are cleared at once on this thread, without waiting
		// for the background task.
		DBBackend.cleanAll();
		Country.clearCountry(this);
		// When no Facebook session is active, one is created and set active only so that its
		// cached token information can be closed and cleared.
		Session session = Session.getActiveSession();
		if (session != null) {
			if (!session.isClosed()) {
				session.closeAndClearTokenInformation();
			}
		}
		else {
			session = new Session(this);
			Session.setActiveSession(session);
			session.closeAndClearTokenInformation();
		}
		login();
		Toast.makeText(this, getString(R.string.logoff_notice), Toast.LENGTH_SHORT).show();
	}

	public void login() {
		Intent intent = new Intent(this, SplashActivity.class);
		// NEW_TASK with CLEAR_TASK removes this activity from the task, so Back cannot return to
		// the logged-in screen.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}

	public void setVersionNumberCheck(boolean versionNumberCheck)
	{
		this.versionNumberCheck = versionNumberCheck;
	}

	public void loadOrganizationsFragment() {
		replaceFragment(organizationsFragment);
	}

	/**
	 * Sets a filter for one organization on the shared conversations fragment before showing it.
	 * The three-argument form below also narrows it to one inquiry.
	 */
	public void loadFilteredConversationsFragment(long organizationId, int conversationSize) {
		conversationsFragment.setFilter(new Filter(organizationId, conversationSize));
		replaceFragment(conversationsFragment);
	}

	public void loadFilteredConversationsFragment(long organizationId, long inquiryId, int conversationSize) {
		conversationsFragment.setFilter(new Filter(organizationId, inquiryId, conversationSize));
		replaceFragment(conversationsFragment);
	}

	/**
	 * Pending Mixpanel events are flushed before the activity is torn down.
	 */
	@Override
	protected void onDestroy() {
		((MainApp)getApplication()).flushMixPanelEvents();
		super.onDestroy();
	}
}
