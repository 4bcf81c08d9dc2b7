package com.quaralix.quaralix.util;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns map positions into the GeoJSON text sent as a location message's content, and back.
 * GeoJSON positions are [longitude, latitude], the reverse of LatLng's order.
 */
public class GeoJSONLib {
    private static final String TAG = GeoJSONLib.class.getSimpleName();

    private static final String TYPE_POINT = "Point";
    private static final String TYPE_POLYGON = "Polygon";

    /**
     * Gson writes the fields in declaration order, so "type" comes first.
     */
    private static class Point {
        String type = TYPE_POINT;
        double[] coordinates;
    }

    /**
     * One outer ring and no holes: coordinates[0] is the ring.
     */
    private static class Polygon {
        String type = TYPE_POLYGON;
        double[][][] coordinates;
    }

    /**
     * Example: LatLng(-34.9, -56.2) gives {"type":"Point","coordinates":[-56.2,-34.9]}.
     */
    public static String fromLatLng(LatLng latLng) {
        Point point = new Point();
        point.coordinates = position(latLng);
        return new Gson().toJson(point);
    }

    /**
     * The ring is closed as GeoJSON requires: the first position is repeated at the end unless
     * the list already ends on it. Example: A, B, C gives [[[A],[B],[C],[A]]].
     */
    public static String fromLatLngList(List<LatLng> latLngs) {
        List<double[]> ring = new ArrayList<double[]>();
        for (LatLng latLng : latLngs) {
            ring.add(position(latLng));
        }
        if (!latLngs.isEmpty() && !samePosition(latLngs.get(0), latLngs.get(latLngs.size() - 1))) {
            ring.add(position(latLngs.get(0)));
        }

        Polygon polygon = new Polygon();
        polygon.coordinates = new double[][][] { ring.toArray(new double[ring.size()][]) };
        return new Gson().toJson(polygon);
    }

    /**
     * Reads the outer ring of a Polygon text. The closing position is dropped when it repeats the
     * first one, because the map closes polygons by itself; so the points recorded by
     * fromLatLngList come back as they were. Null, unreadable text or a polygon without
     * positions gives an empty list.
     */
    public static ArrayList<LatLng> fromPolygonGeojson(String json) {
        ArrayList<LatLng> latLngs = new ArrayList<LatLng>();
        try {
            Polygon polygon = new Gson().fromJson(json, Polygon.class);
            if (polygon != null && polygon.coordinates != null && polygon.coordinates.length > 0
                    && polygon.coordinates[0] != null) {
                for (double[] position : polygon.coordinates[0]) {
                    latLngs.add(new LatLng(position[1], position[0]));
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "Couldn't read polygon: " + json);
            e.printStackTrace();
        }

        int last = latLngs.size() - 1;
        if (last > 0 && samePosition(latLngs.get(0), latLngs.get(last))) {
            latLngs.remove(last);
        }
        return latLngs;
    }

    private static double[] position(LatLng latLng) {
        return new double[] { latLng.longitude, latLng.latitude };
    }

    private static boolean samePosition(LatLng a, LatLng b) {
        return a.latitude == b.latitude && a.longitude == b.longitude;
    }
}
