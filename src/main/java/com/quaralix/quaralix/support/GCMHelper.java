/*
 * Obtains a Google Cloud Messaging registration id for the device, caches it in a private
 * preferences file, and reports it to the backend. setupGCM reuses the stored id unless it is
 * missing, saved under a different app versionCode, or past its stored expiry; otherwise
 * registerBackground requests a new one off the main thread. setRegistrationId writes the id with
 * the current versionCode and an expiry seven days ahead, then calls APIBackend.registerDevice.
 * The gcm and regid fields are shared between the caller's thread and the background task.
 */
package com.quaralix.quaralix.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.quaralix.quaralix.R;
import com.quaralix.quaralix.network.APIBackend;
import com.quaralix.quaralix.network.EmptyCallback;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.sql.Timestamp;

public class GCMHelper {
    private static final String TAG = "GCMHelper";
    public static final String EXTRA_MESSAGE = "message";
    private static final String PROPERTY_ON_SERVER_EXPIRATION_TIME =
            "onServerExpirationTimeMs";
    public static final String PROPERTY_REG_ID = "registration_id";
    /**
     * 1000 × 3600 × 24 × 7 = 604,800,000 ms, one week; the product fits in int before widening to
     * long.
     */
    public static final long REGISTRATION_EXPIRY_TIME_MS = 1000 * 3600 * 24 * 7;
    /**
     * Used as the preference key for the stored versionCode.
     */
    private static final String PROPERTY_APP_VERSION = "1.0";

    private Context mContext;
    private String mSenderId;
    private GoogleCloudMessaging gcm;
    private String regid;

    public GCMHelper(Context context, String senderId) {
        mContext = context;
        mSenderId = senderId;
    }

    private String getRegistrationId() {
        final SharedPreferences sharedPrefs = getGCMPreferences(mContext);
        String registrationId = sharedPrefs.getString(PROPERTY_REG_ID, "");

        if (registrationId.length() == 0) {
            Log.v(TAG, "Registration not found.");
            return "";
        }

        // A missing version reads as Integer.MIN_VALUE, which matches no real versionCode, so it
        // counts as stale.
        int registeredVersion = sharedPrefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(mContext);

        if (registeredVersion != currentVersion || isRegistrationExpired()) {
            Log.v(TAG, "App version changed or registration expired.");
            return "";
        }

        Log.d(TAG, "Registration ID " + registrationId);
        return registrationId;
    }

    public void clearRegistrationId() {
        // Returns empty for a stale or expired id too, so only a current id is unregistered.
        String currentRegid = getRegistrationId();

        if (!currentRegid.isEmpty()) {
            try {
                // Relies on setupGCM having run first, since gcm is assigned there or by the
                // background registration.
                gcm.unregister();
            } catch (IOException ex) {
                Log.d(TAG, "Error :" + ex.getMessage());
            }
        }

        // Clearing goes through setRegistrationId, so it also writes a new expiry and sends the
        // empty id to the backend.
        setRegistrationId(mContext, "");
    }

    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // NameNotFoundException becomes an unchecked exception whose message is a localized
            // string followed by the cause.
            throw new RuntimeException(context.getResources().getString(R.string.GCMHelper_method_getAppVersion_exception) + e);
        }
    }

    public void setupGCM() {
        regid = getRegistrationId();

        if (regid.length() == 0) {
            registerBackground();
        }

        // The background task obtains its own instance if gcm is still null when it runs, so
        // either order assigns it.
        gcm = GoogleCloudMessaging.getInstance(mContext);
    }

    private boolean isRegistrationExpired() {
        final SharedPreferences prefs = getGCMPreferences(mContext);
        // With no stored expiry the default -1 is always in the past, so the registration counts
        // as expired.
        long expirationTime = prefs.getLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, -1);
        return System.currentTimeMillis() > expirationTime;
    }

    private SharedPreferences getGCMPreferences(Context context) {
        return context.getSharedPreferences(GCMHelper.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    private void registerBackground() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";

                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(mContext);
                    }
                    // register blocks on the network, hence doInBackground; an IOException leaves
                    // the stored id untouched.
                    regid = gcm.register(mSenderId);
                    msg = "Device registered, registration id=" + regid;
                    setRegistrationId(mContext, regid);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                Log.d(TAG, msg + "\n");
            }
        }.execute(null, null, null);
    }

    public long setRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);

        // Expiration date = current date + 7 days
        long expirationTime = System.currentTimeMillis() + REGISTRATION_EXPIRY_TIME_MS;

        Log.v(TAG, "Setting registration expiry time to " + new Timestamp(expirationTime));
        editor.putLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, expirationTime);
        editor.commit();

        // Save device id and GCM token on backend
        APIBackend.registerDevice(context, regId, Long.toString(expirationTime), new EmptyCallback<>());

        // Returns the expiry as epoch milliseconds, the same value sent to the backend as a
        // string.
        return expirationTime;
    }
}
