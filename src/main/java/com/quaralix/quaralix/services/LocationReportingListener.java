package com.quaralix.quaralix.services;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.quaralix.quaralix.network.APIBackend;

/**
 * The one listener given to the LocationManager. Each new location is kept by APIBackend, which
 * sends it with new conversations.
 */
public class LocationReportingListener implements LocationListener {

    private static LocationReportingListener instance;

    public static LocationReportingListener getInstance() {
        if (instance == null) {
            instance = new LocationReportingListener();
        }
        return instance;
    }

    private LocationReportingListener() {
    }

    @Override
    public void onLocationChanged(Location location) {
        APIBackend.doLocationUpdate(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }
}
