package com.quaralix.quaralix.conversation_support;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.quaralix.quaralix.R;
import com.quaralix.quaralix.util.GeoJSONLib;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Map screen that returns either one position or a recorded track to its caller as GeoJSON. The
 * "polygon" intent extra picks the mode: recording is toggled from the menu in polygon mode, and a
 * single GPS fix is requested on demand otherwise.
 */
public class CheckInActivity extends ActionBarActivity implements LocationListener, View.OnClickListener {
    private static final String TAG = null;
    private boolean mLookingGPS;
	private boolean mBuildPolygon;
	private boolean mRecording;
	private LatLng mLocation = null;
	private Polyline mLine;
	private LocationManager lm = null;
	private GoogleMap map;
	private Marker mMarker;
	private Marker currentMarker;
	private Button bnCancel;
	private Button bnSave;
	private Location mLastLocation;		// Recuerda la última localización aceptada para comparar la siguiente
	
	// Main GPS Parameters
	private final static int ONE_MINUTE = 1000 * 60;
	private Menu optionsMenu;
    private LinearLayout layoutRecording;
    private AnimationDrawable recordingAnimation;
    private MenuItem menuRecord;
	
	/**
	 * Accepted track points in recording order. The list is cleared at each recording start, and a
	 * non-empty list takes precedence over mLocation when saving.
	 */
	private ArrayList<LatLng> mLocationList = new ArrayList<LatLng>();
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        // getMap() can return null. Every map-dependent step below sits inside the null check, so
        // in that case the screen shows no map and no starting position.
        map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        bnCancel = (Button) findViewById (R.id.bnCancelPoint);
        bnCancel.setOnClickListener (this);
        bnSave = (Button) findViewById (R.id.bnSavePoint);
        bnSave.setOnClickListener (this);
        
        layoutRecording = (LinearLayout) findViewById(R.id.recordingNotice);
        ImageView recImageView = (ImageView) findViewById(R.id.imgRecording);
        recImageView.setBackgroundResource(R.drawable.recording_animation);
        recordingAnimation = (AnimationDrawable)recImageView.getBackground();
        
        if (map!=null) {
            map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            
            // Leemos del intent si hay que construir un polígono
            mBuildPolygon = getIntent().getBooleanExtra("polygon", false);

            // Disable SAVE button for polygons until track is done
            bnSave.setEnabled(!mBuildPolygon);
            
            // Seeds mLocation from a cached fix so refreshMap has a non-null position. Without
            // one, the map stays empty until a fix arrives.
            if (getLastLocation()) {
                // Si tenemos la última localización, refrescarmos el mapa
                refreshMap();
            }
        }       
	}

    /**
     * Requires mLocation to be non-null.
     */
    private void refreshMap() {
        // En el modo polígono el marcador de la última localización lleva el icono de seguimiento y no se limpia
        // el mapa; si sólo buscamos localización para un elemento se limpia el mapa y se usa el marcador por defecto.
        if (mBuildPolygon) {
            mMarker = map.addMarker(new MarkerOptions()
                .position(mLocation)
                .title(getResources().getString(R.string.my_location_title))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.tracking)));
        } else {
            // Clearing removes the previous marker, so repeated single fixes leave only one marker
            // on the map.
            map.clear();
            mMarker=map.addMarker(new MarkerOptions()
                .position(mLocation)
                .title(getResources().getString(R.string.my_location_title)));
        }
        
        // Jumps to zoom 10 at once, then animates to 15 over 2000 ms.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(mLocation,10));
        map.animateCamera(CameraUpdateFactory.zoomTo(15), 2000, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.check_in, menu);
        MenuItem menuStartPolygon = menu.findItem (R.id.menu_start_polygon);
        MenuItem menuStopPolygon = menu.findItem (R.id.menu_stop_polygon);
        MenuItem menuPoint = menu.findItem (R.id.menu_checkin_gps_lock);
        
        // Point mode shows only the GPS-lock item; polygon mode shows only the start/stop pair.
        menuPoint.setVisible (!mBuildPolygon);
        menuStartPolygon.setVisible (mBuildPolygon);
        menuStopPolygon.setVisible (mBuildPolygon);
        // Kept so toggleRecording can enable and disable items. Both recording triggers are menu
        // items, so this is always set before a toggle.
        optionsMenu = menu;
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
                    
            // Get GPS position
            case R.id.menu_checkin_gps_lock:
                String gpsNotice = getResources ().getString(R.string.gps_notice);
                Toast.makeText(this, gpsNotice, Toast.LENGTH_SHORT).show();
                getGpsLocation();
                break;
            // Build polygon option
            case R.id.menu_start_polygon:
                // Both items call the same toggle, so mRecording, not which item was tapped,
                // decides whether recording starts or stops.
                toggleRecording ();
                break;
            case R.id.menu_stop_polygon:
                toggleRecording ();
                break;
            default:
                consume = super.onOptionsItemSelected(item);
        }
        return consume;
    }

    private void toggleRecording () {
        MenuItem buildMenuItem = optionsMenu.findItem (R.id.menu_start_polygon);
        MenuItem stopMenuItem = optionsMenu.findItem (R.id.menu_stop_polygon);

        if (mRecording) {
            stopRecording();
            buildMenuItem.setEnabled(true);
            stopMenuItem.setEnabled(false);
        } else {
            startRecording();
            buildMenuItem.setEnabled(false);
            stopMenuItem.setEnabled(true);
        }
    }

    private void startRecording() {
        mRecording = true;
        mLookingGPS = true;
        layoutRecording.setVisibility (View.VISIBLE);
        recordingAnimation.start();
        
        // Each recording replaces the previous track.
        mLocationList.clear ();
        lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Delivers fixes at most every 1000 ms and only after at least 1 m of movement.
        lm.requestLocationUpdates (LocationManager.GPS_PROVIDER, 1000, 1, this);
    }

    private void stopRecording() {
        mRecording = false;
        mLookingGPS = false;
        layoutRecording.setVisibility(View.INVISIBLE);
        // lm was set by startRecording, which always runs before this.
        lm.removeUpdates (this);
        drawPolygon ();
        // Save stays disabled when the track gathered no points.
        if (mLocationList.size() > 0)
            bnSave.setEnabled(true);
    }
    
    private void drawPolygon () {
        Log.d(TAG, "drawingPolygon for "+mLocationList.size()+" points");
        // LatLngBounds.Builder.build() throws when no point was included, so an empty list must
        // skip the whole block.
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
            // 3 is the padding in pixels around the track.
            map.moveCamera (CameraUpdateFactory.newLatLngBounds(bounds, 3 /* padding */));
        }
    }
	
    private void getGpsLocation () {
        try {
            lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Single-shot request: outside recording, onLocationChanged removes the updates after
            // the first fix.
            lm.requestLocationUpdates (LocationManager.GPS_PROVIDER, 500, 1, this);
            mLookingGPS = true;
        } catch (Exception e) {
            e.printStackTrace();
        }		
    }
    
    private boolean getLastLocation () {
        try {
            // Uses a local manager and leaves the field lm unchanged, so nothing here needs
            // removing later.
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            List<String> providers = lm.getProviders(true);

            /* Loop over the array backwards, and if you get a location, then break out the loop*/
            Location l = null;

            // Enabled providers are scanned from the end of the list and the first cached fix
            // wins, so later entries take priority.
            for (int i=providers.size()-1; i>=0; i--) {
                l = lm.getLastKnownLocation(providers.get(i));
                if (l != null) break;
            }

            if (l != null) {
                mLocation =new LatLng(l.getLatitude(), l.getLongitude());
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when no enabled provider has a cached fix, or on an exception.
        return false;
    }
    
	@Override
    public void onLocationChanged(Location location) {
        // Updated on every fix, so a single-point save always uses the latest position, even while
        // recording.
        mLocation = new LatLng(location.getLatitude(), location.getLongitude());
        // The first fix of a recording only seeds mLastLocation and is not added to the track.
        // Later fixes are added only when they beat the last accepted one.
        if (mRecording) {
            // Si estamos grabando el polígono tenemos que hacer todo tipo de comprobaciones para validar la información de recorrido
            if (mLastLocation == null) {
                // save first position
                mLastLocation = location;
            } else if (isBetterLocation (location, mLastLocation)) {
                addLocationList (location);
            }
        } else {
            // Actualizamos la última localización en el mapa
            if (map != null) refreshMap();

            // El usuario ha pedido la localización así que una vez que el provider nos devuelve
            // una localización la machacamos y paramos de pedir
            lm.removeUpdates(this);
            mLookingGPS = false;
        }
    }
	
    private void addLocationList(Location location) {
        // The accepted fix becomes the baseline for judging the next one.
        mLastLocation = location;
        LatLng newLocation = new LatLng (location.getLatitude(), location.getLongitude());
        mLocationList.add (newLocation);
        if (currentMarker == null) {
            // The first accepted point wipes the map, including the position marker and any
            // earlier polygon, before placing the tracking marker.
            map.clear ();
            currentMarker = map.addMarker(new MarkerOptions()
                    .position(newLocation)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.tracking)));
        } else {
            currentMarker.setPosition (newLocation);
        }
        // A polyline needs at least two points.
        if (mLocationList.size() > 1) drawLine ();
        map.moveCamera(CameraUpdateFactory.newLatLng(newLocation));
    }
    
    private void drawLine () {
        // Only one polyline is kept; it is rebuilt from the whole list on every accepted point.
        if (mLine != null) mLine.remove ();
        PolylineOptions options = new PolylineOptions().addAll (mLocationList).width(5).color (Color.RED);
        mLine = map.addPolyline (options);
    }
    
	@Override
    public void onProviderDisabled(String provider) {
        Log.e ("GPS","provider disabled " + provider);
        Toast.makeText (this, getString(R.string.provider_disabled_error, provider), Toast.LENGTH_SHORT).show();
    }

	@Override
    public void onProviderEnabled(String provider) {
        Log.e ("GPS","provider enabled " + provider);
    }

	@Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.e ("GPS","status changed to " + provider + " [" + status + "]");
    }
	
	@Override
    public void onClick (View v) {
        switch (v.getId()) {
            case R.id.bnSavePoint:
                returnSelectedGeo();
                break;
            case R.id.bnCancelPoint:
                setResult(RESULT_CANCELED);
                finish();
                break;
        }
        // Only when either button closes the screen: a save that fails for lack of a position
        // keeps the activity open and still looking for a fix.
        if (mLookingGPS && isFinishing()) lm.removeUpdates(this);
    }

    @Override
    protected void onDestroy() {
        // Leaving by Back or the home item stops a recording or a pending fix too.
        if (lm != null) lm.removeUpdates(this);
        super.onDestroy();
    }

    // Devuelve a la actividad llamante los datos de geolocalización en GEOJSON
    private boolean returnSelectedGeo () {
        // Cogemos el intent que hemos recibido
        Intent intent = getIntent ();
        
        // A recorded track takes precedence over the single position.
        if (mLocationList.isEmpty()) {
            if (mLocation == null) {
                // If no position acquired, error
                Toast.makeText(this, getString(R.string.no_position_acquired), Toast.LENGTH_SHORT).show();
                // The activity stays open so the user can still acquire a fix.
                return false;
            }
            // If polygon list is empty but a position has been acquired:
            intent.putExtra("geojson", GeoJSONLib.fromLatLng(mLocation));
        } else {
            // returns also the polygon list as a geoJson string
            intent.putExtra("geojson", GeoJSONLib.fromLatLngList(mLocationList));
        }
        // The result is the launching intent with "geojson" added.
        setResult(RESULT_OK, intent);
        finish();
        return true;
    }

    /** Determines whether one Location reading is better than the current Location fix
     * @param location  The new Location that you want to evaluate
     * @param currentBestLocation  The current Location fix, to which you want to compare the new one
     * @return true if the new Location is better than the current fix
     */

     protected boolean isBetterLocation(Location location, Location currentBestLocation) {
        boolean isBetter = false;
         if (currentBestLocation == null) {
             // A new location is always better than no location
             isBetter = true;
         } else {
               // Check whether the new location fix is newer or older
             long timeDelta = location.getTime() - currentBestLocation.getTime();
             // Fix times are in milliseconds, so ONE_MINUTE is 60000. A fix more than a minute
             // newer wins regardless of accuracy, and one more than a minute older always loses.
             boolean isSignificantlyNewer = timeDelta > ONE_MINUTE;
             boolean isSignificantlyOlder = timeDelta < -ONE_MINUTE;
             boolean isNewer = timeDelta > 0;

             // If it's been more than one minute since the current location, use the new location
             // because the user has likely moved
             if (isSignificantlyNewer) {
                 isBetter = true;
             // If the new location is more than one minute older, it must be worse
             } else if (isSignificantlyOlder) {
                 isBetter = false;
             } else {
               // Check whether the new location fix is more or less accurate
                 int accuracyDelta = (int)(location.getAccuracy() - currentBestLocation.getAccuracy());
                 boolean isLessAccurate = accuracyDelta > 0;
                 boolean isMoreAccurate = accuracyDelta < 0;
                 // Example: a fix 30 s newer with accuracy 250 against 40 gives 210 > 200, so it
                 // is rejected even from the same provider. With 120 against 40 (80), it is
                 // accepted only if both fixes come from the same provider.
                 boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                 // Check if the old and new location are from the same provider
                 boolean isFromSameProvider = isSameProvider(location.getProvider(),
                       currentBestLocation.getProvider());

                 // Determine location quality using a combination of timeliness and accuracy
                 if (isMoreAccurate) {
                     isBetter = true;
                 } else if (isNewer && !isLessAccurate) {
                     isBetter = true;
                 } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                     isBetter = true;
                 }
             }
         }
         return isBetter;
     }


    /** Checks whether two providers are the same */
    private boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same.
        if (provider1 == null) {
           return provider2 == null;
         }
        return provider1.equals(provider2);
     }
}
