/*
 * Shows a polygon on a satellite map, with its points read from the intent's "points" extra as
 * GeoJSON. onCreate parses the points with GeoJSONLib and installs a one-shot camera listener,
 * whose first callback draws the polygon and fits the camera to it. If the map fragment gives no
 * map, nothing is parsed or drawn.
 */
package com.quaralix.quaralix.conversation_support;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.quaralix.quaralix.R;
import com.quaralix.quaralix.util.GeoJSONLib;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;

public class ViewPolygonActivity extends ActionBarActivity {
	private static final String TAG = "ViewPolygonActivity";
	private GoogleMap map;
	/**
	 * Stays null when no map is available; drawPolygon is only reached through the camera
	 * listener, so it never sees that null.
	 */
	private ArrayList<LatLng> mLocationList;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.activity_view_polygon);
        
        map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView)).getMap();
        
        if (map!=null) {
            map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            
            // Leemos del intent los puntos del polígono en GeoJSON
            String json = getIntent().getStringExtra("points");
            mLocationList = GeoJSONLib.fromPolygonGeojson(json);
            // Drawing waits for the first camera change because fitting the camera to bounds needs
            // the map to have been laid out with a size.
            map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {
                    // Dibujamos el polígono en el primer cambio de cámara y dejamos de escuchar
                    drawPolygon ();
                    // Clearing the listener keeps later pans and zooms from adding the polygon
                    // again.
                    map.setOnCameraChangeListener(null);
                }
            });
        }
	}
    
    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.view_polygon, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consume = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                break;
            default:
                consume = super.onOptionsItemSelected(item);
        }
        return consume;
    }

    private void drawPolygon () {
        Log.d(TAG, "drawingPolygon for "+mLocationList.size()+" points");
        // An empty point list draws nothing and leaves the camera as it is.
        if (!mLocationList.isEmpty ()) {
            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder ();
            for (LatLng l: mLocationList) {
                boundsBuilder.include(l);
            }
            PolygonOptions polygonOptions = new PolygonOptions ();
            polygonOptions.addAll (mLocationList);
            polygonOptions.strokeColor (Color.RED);
            polygonOptions.fillColor (Color.BLUE);
            map.addPolygon (polygonOptions);
            LatLngBounds bounds = boundsBuilder.build();
            // The bounds of all points, with 3 pixels of padding, decide the view; a single point
            // gives bounds of zero size centred on it.
            map.moveCamera (CameraUpdateFactory.newLatLngBounds(bounds, 3 /* padding */));
        }
    }
}
