package com.quaralix.quaralix.core.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.quaralix.quaralix.R;

/**
 * Screen with a navigation drawer. The layout must hold the DrawerLayout @id/drawer_layout and the
 * ListView @id/navigation_drawer; the drawer lists R.array.navigation_drawer_items and the chosen
 * fragment goes in getPlaceholderFragment().
 */
public abstract class NavigationDrawerActivity extends ActivityWithToolbar {
	private DrawerLayout drawerLayout;
	private ListView drawerList;
	private ActionBarDrawerToggle drawerToggle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerList = (ListView) findViewById(R.id.navigation_drawer);

		// Item positions are what onNavigationDrawerItemClick receives.
		drawerList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.navigation_drawer_items)));
		drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onNavigationDrawerItemClick(position);
				drawerLayout.closeDrawer(drawerList);
			}
		});

		// The home button opens and closes the drawer.
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close);
		drawerLayout.setDrawerListener(drawerToggle);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		drawerToggle.syncState();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Shows the fragment in the placeholder. Callers include network callbacks, which may arrive
	 * after the state was saved, so the commit allows state loss. Optimized, the fragment counts as
	 * added when it attaches, so it can set the title then.
	 */
	protected void replaceFragment(Fragment fragment) {
		getSupportFragmentManager().beginTransaction()
				.replace(getPlaceholderFragment(), fragment)
				.setAllowOptimization(true)
				.commitAllowingStateLoss();
	}

	protected abstract int getPlaceholderFragment();

	protected abstract void onNavigationDrawerItemClick(int position);
}
