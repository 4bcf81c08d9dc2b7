// Stand-in for Crashlytics: a Fabric kit whose reports go to the device log (android.util.Log)
// instead of a crash reporting service.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "Logged exception", throwable);
    }

    public static class Builder {
        public Builder disabled(boolean disabled) {
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics();
        }
    }
}
