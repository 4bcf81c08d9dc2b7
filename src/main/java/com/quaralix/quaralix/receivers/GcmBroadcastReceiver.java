/*
 * Receives push intents and splits them into two cases: a non-empty registration_id extra is
 * stored through the app's GCMHelper, and anything else is treated as a message. A message is
 * acted on only while the stored credential has a valid token; if its type extra is message or
 * conversation, a conversation refresh is scheduled 50 ms later through ProcessConversations, and
 * other kinds are only logged. The result code is set to OK in both cases.
 */
package com.quaralix.quaralix.receivers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.quaralix.quaralix.MainApp;
import com.quaralix.quaralix.support.Credential;
import com.quaralix.quaralix.support.GCMHelper;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
    private final static String TAG = GcmBroadcastReceiver.class.getSimpleName();

    /**
     * Kept from onReceive so processMessage can get the GoogleCloudMessaging instance.
     */
    Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A registration id in the extras means this is a registration callback, not a message
        String regId = intent.getExtras().getString("registration_id");
        this.context = context;


        // An empty registration id counts as no id, so the intent falls through to message
        // handling.
        if (regId != null && !regId.equals("")) {
            GCMHelper gcmHelper = MainApp.getGCMHelper();
            gcmHelper.setRegistrationId(MainApp.getContext(), regId);
        } else {
            processMessage(intent);
        }
        setResultCode(Activity.RESULT_OK);
    }

    private void processMessage(Intent intent) {
        Credential creds = MainApp.getCredential();
        if (creds.validToken()) {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);

            Log.d(TAG, "onRecieve: Message recieved ");

            String messageType = gcm.getMessageType(intent);

            // Send errors and server-side deletions are logged and trigger no refresh.
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                Log.d(TAG, "Send error: " + intent.getExtras().toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                Log.d(TAG, "Deleted messages on server: " + intent.getExtras().toString());
            } else {
                try {
                    String notificationType = intent.getStringExtra("type");

                    if (notificationType == null) {
                        Log.e(TAG, "Notification without 'type' field");
                    } else if (notificationType.equals("message") || notificationType.equals("conversation")) {
                        // Schedule a conversation refresh shortly
                        ProcessConversations.updateConversations(50);
                    } else {
                        Log.e(TAG, "Unknown message type");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
