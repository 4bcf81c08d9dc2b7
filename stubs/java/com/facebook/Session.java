// Stand-in for the Facebook SDK 3 Session: a sign-in session kept in memory (state and access
// token). Callbacks watching the active session are told of each state change.
package com.facebook;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session activeSession;
    // Callbacks of the UiLifecycleHelpers that are resumed, with their activities; they follow
    // whichever session is active, within the application that made that session.
    private static final Map<StatusCallback, Activity> activeSessionCallbacks =
            new LinkedHashMap<StatusCallback, Activity>();

    private final Context appContext;

    private SessionState state = SessionState.CREATED;
    private String accessToken;

    public Session(Context context) {
        appContext = context != null ? context.getApplicationContext() : null;
    }

    public static synchronized Session getActiveSession() {
        return activeSession;
    }

    public static synchronized void setActiveSession(Session session) {
        activeSession = session;
    }

    public synchronized boolean isOpened() {
        return state.isOpened();
    }

    public synchronized boolean isClosed() {
        return state.isClosed();
    }

    public synchronized String getAccessToken() {
        return accessToken;
    }

    public void closeAndClearTokenInformation() {
        synchronized (this) {
            accessToken = null;
            state = SessionState.CLOSED;
        }
        notifyStateChange(SessionState.CLOSED);
    }

    // Used by the LoginButton: the person has signed in.
    public void openForRead() {
        synchronized (this) {
            accessToken = "stub-fb-token-" + UUID.randomUUID();
            state = SessionState.OPENED;
        }
        notifyStateChange(SessionState.OPENED);
    }

    static synchronized void addActiveSessionCallback(Activity activity, StatusCallback callback) {
        activeSessionCallbacks.put(callback, activity);
    }

    static synchronized void removeActiveSessionCallback(StatusCallback callback) {
        activeSessionCallbacks.remove(callback);
    }

    private void notifyStateChange(SessionState current) {
        List<StatusCallback> callbacks;
        synchronized (Session.class) {
            if (activeSession != this) {
                return;
            }
            callbacks = new ArrayList<StatusCallback>();
            for (Map.Entry<StatusCallback, Activity> entry : activeSessionCallbacks.entrySet()) {
                if (entry.getValue().getApplicationContext() == appContext) {
                    callbacks.add(entry.getKey());
                }
            }
        }
        for (StatusCallback callback : callbacks) {
            callback.call(this, current, null);
        }
    }
}
