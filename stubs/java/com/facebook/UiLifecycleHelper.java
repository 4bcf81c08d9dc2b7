// Stand-in for the Facebook SDK 3 UiLifecycleHelper: ties an activity's status callback to the
// active Session while the activity is resumed.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The onActivityResult and onSaveInstanceState methods are empty here, whereas the SDK hands
 * results to the session and saves it.
 */
public class UiLifecycleHelper {
    private final Activity activity;
    private final Session.StatusCallback callback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
        if (Session.getActiveSession() == null) {
            Session.setActiveSession(new Session(activity));
        }
    }

    public void onResume() {
        if (callback != null) {
            Session.addActiveSessionCallback(activity, callback);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onPause() {
        if (callback != null) {
            Session.removeActiveSessionCallback(callback);
        }
    }

    public void onDestroy() {
        if (callback != null) {
            Session.removeActiveSessionCallback(callback);
        }
    }
}
