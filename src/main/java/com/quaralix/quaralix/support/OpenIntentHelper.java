/*
 * Opens files and map coordinates in other apps through ACTION_VIEW intents started from the
 * application context.
 */
package com.quaralix.quaralix.support;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.quaralix.quaralix.MainApp;
import com.quaralix.quaralix.R;
import com.quaralix.quaralix.models.Message;

public class OpenIntentHelper {
    private static final String TAG = "OpenIntentHelper";

    public static void openMedia(String filepath, Message msg) {
        if (!filepath.isEmpty()) {
            Intent openIntent = new Intent(Intent.ACTION_VIEW);
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
            openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri uri = Uri.parse("file://" + filepath); 

            // These checks are not exclusive; if several are true the later one wins, and if none
            // is the intent carries no data.
            if (msg.isAudio()) {
                openIntent.setDataAndType(uri, "audio/*");
            }

            if (msg.isVideo()) {
                openIntent.setDataAndType(uri, "video/*");
            }

            if (msg.isImage()) {
                openIntent.setDataAndType(uri, "image/*");
            }

            if (msg.isPDF()) {
                openIntent.setDataAndType(uri, "application/pdf");
            }

            try {
                MainApp.getContext().startActivity(openIntent);
            } catch (Exception e) {
                Toast.makeText(MainApp.getContext(), MainApp.getContext()
                        .getResources()
                        .getString(R.string.OpenIntentHelper_method_openMedia_toast_message), Toast.LENGTH_LONG).show();
            }
        } else {
            Log.d(TAG, "Error opening file");
        }
    }

    public static void openGeoLocation(double lat, double lng) {
        Context context = MainApp.getContext();
        // Repeating the point as the q parameter marks it in the map app; lat 1.5 and lng 2.5 give
        // "geo:1.5,2.5?q=1.5,2.5".
        String uri = "geo:" + lat + "," + lng + "?q=" + lat + "," + lng;
        Intent openIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // No catch here, so an exception from startActivity reaches the caller.
        context.startActivity(openIntent);
    }

}
