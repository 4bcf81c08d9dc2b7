// Stand-in for Google Maps' Polyline: a line kept in its map's list until removed.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Polyline> owner;
    private final List<LatLng> points;

    // Made by GoogleMap.addPolyline; owner is the map's list of lines.
    public Polyline(List<Polyline> owner, PolylineOptions options) {
        this.owner = owner;
        points = new ArrayList<LatLng>(options.getPoints());
    }

    public List<LatLng> getPoints() {
        return new ArrayList<LatLng>(points);
    }

    public void remove() {
        owner.remove(this);
    }
}
