// Stand-in for GCM's GoogleCloudMessaging: registration hands out made-up registration ids
// ("stub-reg-<sender>-<n>") without any push service; message types are read from the intent.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The register method reaches no push service and returns a made-up id at once, where GCM blocks
 * on a network call that can throw IOException; unregister only logs.
 */
public class GoogleCloudMessaging {
    private static final String TAG = "GoogleCloudMessaging";

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static final AtomicInteger counter = new AtomicInteger();
    private static GoogleCloudMessaging instance;

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    public String register(String... senderIds) throws IOException {
        String senders = senderIds.length == 0 ? "" : senderIds[0];
        for (int i = 1; i < senderIds.length; i++) {
            senders += "," + senderIds[i];
        }
        String registrationId = "stub-reg-" + senders + "-" + counter.incrementAndGet();
        Log.d(TAG, "register: " + registrationId);
        return registrationId;
    }

    public void unregister() throws IOException {
        Log.d(TAG, "unregister");
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
