/*
 * Sets up process-wide services when the app starts: Crashlytics crash reporting, the
 * ActiveAndroid database, the shared ImageLoader, Mixpanel analytics, and GCM push registration
 * when a valid token exists. It keeps static state that other code reads through static getters:
 * the application context, the Credential, the GCMHelper, the current foreground activity and a
 * one-shot flag for invalid conversation info. These getters return null until onCreate has run.
 * Setting the current activity also starts or stops the conversation refresh in
 * ProcessConversations.
 */
package com.quaralix.quaralix;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.app.Application;
import com.quaralix.quaralix.receivers.ProcessConversations;
import com.quaralix.quaralix.support.Credential;
import com.quaralix.quaralix.support.GCMHelper;
import com.crashlytics.android.Crashlytics;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import io.fabric.sdk.android.Fabric;

import org.json.JSONObject;

public class MainApp extends Application{
    /**
     * Holds the application instance, assigned in onCreate, so code without its own Context can
     * reach one through getContext.
     */
    private static Context mContext;
    private static Credential mCredential;

    // Sender id used to set up GCM
    String SENDER_ID = "YOUR_GCM_SENDER_ID";
    private static GCMHelper gcmHelper;

    private MixpanelAPI mixpanel;

    // Current activity; while set, conversations are refreshed
    private static Activity mCurrentActivity = null;
    /**
     * Read-and-clear flag that setInvalidConversationInfo raises and getInvalidConversationInfo
     * lowers again.
     */
    private static boolean mInvalidConversationInfo = false;

    @Override
    public void onCreate() {
        super.onCreate();

        // Crashlytics is set up before the other steps, so failures in them can be reported.
        Fabric.with(this, new Crashlytics.Builder().disabled(false).build());

        // Must come before any ActiveAndroid model is used; onTerminate disposes it.
        ActiveAndroid.initialize(this);

        mContext = this;
        mCredential = new Credential();
        configImageLoader();
        configMixPanel();

        //Initialize GCMHelper and setup GCM only if we are sign in
        gcmHelper = new GCMHelper(mContext, SENDER_ID);
        // The GCMHelper is created in every case, so getGCMHelper is non-null after onCreate;
        // registration only runs when the stored token is valid.
        if(mCredential.validToken()){
            gcmHelper.setupGCM();
        }
    }

    private void configMixPanel(){
        mixpanel = MixpanelAPI.getInstance(this, getString(R.string.mixpanel_token));
    }

    /**
     * Ties later events and the People profile to this email, stores it as the $email property,
     * and flushes at once instead of waiting for the library's batch send.
     */
    public void startTracking(String email){
        mixpanel.identify(email);
        mixpanel.getPeople().identify(email);
        mixpanel.getPeople().set("$email", email);
        mixpanel.flush();
    }

    public void flushMixPanelEvents(){
        mixpanel.flush();
    }

    /**
     * Only queues the event; it is sent on Mixpanel's own schedule or when flushMixPanelEvents is
     * called.
     */
    public void trackEvent(String event, JSONObject props){
        mixpanel.track(event, props);
    }

    public static void setInvalidConversationInfo(){
        mInvalidConversationInfo = true;
    }

    /**
     * Returns true only once per set: after setInvalidConversationInfo, the first call gives true
     * and the next gives false until the flag is set again.
     */
    public static boolean getInvalidConversationInfo(){
        boolean temp = mInvalidConversationInfo;
        mInvalidConversationInfo = false;
        return temp;
    }

    public static Activity getCurrentActivity(){
        return mCurrentActivity;
    }

    /**
     * A non-null activity calls ProcessConversations.updateConversations(null), and null stops the
     * refresh. Each non-null call starts another update, even when it is the same activity.
     */
    public static void setCurrentActivity(Activity currentActivity) {
        mCurrentActivity = currentActivity;

        if(mCurrentActivity != null){
            ProcessConversations.updateConversations(null);
        }else{
            ProcessConversations.stopConversationRefresh();
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        ActiveAndroid.dispose();
    }

    public static Context getContext(){
        return mContext;
    }

    public static Credential getCredential(){
        return mCredential;
    }

    public static GCMHelper getGCMHelper(){
        return gcmHelper;
    }

    /**
     * Disc caching is on by default. Cached bitmaps are kept in a weak-reference memory cache, and
     * disc copies are capped at 480x800 as PNG with quality 75. Two loader threads are used. This
     * must run before ImageLoader.getInstance() is used, for example by the conversation list
     * adapter.
     */
    private void configImageLoader(){
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheOnDisc()
                .build();

        // Create global configuration and initialize ImageLoader with this config
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(defaultOptions)
                .memoryCache(new WeakMemoryCache())
                .discCacheExtraOptions(480, 800, Bitmap.CompressFormat.PNG, 75)
                .threadPoolSize(2)
                .build();

        ImageLoader.getInstance().init(config);
    }
}
