// Stand-in for the Facebook SDK 3 Request: the "me" request answers, on the main thread, with the
// signed-in person taken from the system properties facebook.uid, facebook.name and facebook.email.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the me request on the main thread with no network call, unlike the SDK, which asks the
 * Graph API; the person comes from system properties.
 */
public class Request {

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session session;
    private final GraphUserCallback callback;

    private Request(Session session, GraphUserCallback callback) {
        this.session = session;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback);
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphUser user = null;
                // Only an opened session may read the person's data.
                if (session != null && session.isOpened()) {
                    user = me();
                }
                if (callback != null) {
                    callback.onCompleted(user, new Response());
                }
            }
        });
    }

    private static GraphUser me() {
        final JSONObject json = new JSONObject();
        try {
            // Properties that are not set fall back to fixed test values.
            json.put("id", System.getProperty("facebook.uid", "1000"));
            json.put("name", System.getProperty("facebook.name", "Test User"));
            json.put("email", System.getProperty("facebook.email", "test.user@example.com"));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return new GraphUser() {
            @Override
            public String getId() {
                return json.optString("id");
            }

            @Override
            public JSONObject getInnerJSONObject() {
                return json;
            }
        };
    }
}
