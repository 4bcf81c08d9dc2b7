/*
 * Shows the splash layout for splashDelay (1000 ms), then opens SelectLoginMethod in a new,
 * cleared task from the Timer's thread.
 */
package com.quaralix.quaralix.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.quaralix.quaralix.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Splash screen shown for a short delay before opening the login method selection.
 */
public class SplashActivity extends Activity {

    private long splashDelay = 1000;

    /**
     * Set on the timer thread before navigation; if the user comes back to the splash after the
     * delay, onResume finishes it.
     */
    private boolean didFinish = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                didFinish = true;

                Intent mainIntent = new Intent().setClass(SplashActivity.this, SelectLoginMethod.class);
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                SplashActivity.this.startActivity(mainIntent);
                // Its one task done, the timer's thread ends.
                timer.cancel();
            }
        };
        // A one-shot schedule; the task cancels the timer so its thread ends after running once.
        timer.schedule(task, splashDelay);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (didFinish) {
            finish();
        }
    }
}
