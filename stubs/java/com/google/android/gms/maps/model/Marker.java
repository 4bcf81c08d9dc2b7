// Stand-in for Google Maps' Marker: a marker kept in its map's list.
package com.google.android.gms.maps.model;

public final class Marker {
    private LatLng position;

    // Made by GoogleMap.addMarker.
    public Marker(MarkerOptions options) {
        this.position = options.getPosition();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }
}
