package com.quaralix.quaralix.usersettings;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.quaralix.quaralix.R;
import com.quaralix.quaralix.core.activities.ActivityWithToolbar;
import com.quaralix.quaralix.models.Country;
import com.quaralix.quaralix.support.DBBackend;

/**
 * Lets the person choose a country. R.array.country_names and R.array.country_codes share their
 * order, so a name's position gives its code.
 */
public class SetLocationActivity extends ActivityWithToolbar {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ListView countryList = (ListView) findViewById(R.id.country_list);
        countryList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.country_names)));
        countryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setCountry(getResources().getStringArray(R.array.country_codes)[position]);
            }
        });
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_set_location;
    }

    private void setCountry(String code) {
        String previous = Country.getCountry(this);
        Country.setCountry(this, code);

        // A new country drops the stored organizations of the old one and clears the time of the
        // last organization sync (kept by OrganizationsFragment), so the new list is synced next.
        if (!code.equals(previous)) {
            DBBackend.cleanOrganizations();
            getSharedPreferences("sync", Context.MODE_PRIVATE).edit().remove("last_organization_sync").commit();
        }
        finish();
    }
}
