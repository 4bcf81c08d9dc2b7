// Stand-in for Google Maps' Polygon: a polygon kept in its map's list.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
    private final List<LatLng> points;

    // Made by GoogleMap.addPolygon.
    public Polygon(PolygonOptions options) {
        points = new ArrayList<LatLng>(options.getPoints());
    }

    public List<LatLng> getPoints() {
        return new ArrayList<LatLng>(points);
    }
}
