// Stand-in for Fabric: starting it with kits only logs; nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    private static final String TAG = "Fabric";

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        Log.d(TAG, "started with " + kits.length + " kit(s)");
        return new Fabric();
    }
}
