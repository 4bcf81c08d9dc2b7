/*
 * Drives the app's launch screens under Robolectric. The first test builds SplashActivity, waits
 * until it has started another activity, checks that the target is SelectLoginMethod, and then
 * builds that screen from the same intent. The second test stores a token on MainApp's shared
 * credential and expects SelectLoginMethod to start MainActivity at once. save lets the main
 * looper run, draws the window's decor view into a bitmap and writes the bitmap out as a file.
 */
package com.quaralix.quaralix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.quaralix.quaralix.core.activities.MainActivity;
import com.quaralix.quaralix.login.SelectLoginMethod;
import com.quaralix.quaralix.login.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, as Android does it: MainApp from the manifest, then the launcher SplashActivity.
 * Each screen reached is printed and saved as a PNG under target/screens.
 */
public class StartTest extends JobTest {

    @Test
    public void splashOpensTheLoginChoice() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        save(splash, "1-splash");
        // The condition only peeks, so the started intent stays queued for started(splash) to read
        // next.
        waitFor("the splash delay", () -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = started(splash);
        assertEquals(SelectLoginMethod.class.getName(), next.getComponent().getClassName());

        // Passing the splash's intent builds the choice screen with the same extras Android would
        // hand it.
        Activity choice = Robolectric.buildActivity(SelectLoginMethod.class, next).setup().get();
        save(choice, "2-login-choice");
    }

    @Test
    public void storedTokenGoesStraightToMain() {
        // The token must be set before the activity is built, because the assertion expects the
        // jump to MainActivity to happen during setup.
        MainApp.getCredential().setToken("stored-token");
        Activity choice = Robolectric.buildActivity(SelectLoginMethod.class).setup().get();
        assertEquals(MainActivity.class.getName(), started(choice).getComponent().getClassName());
    }

    private static void save(Activity activity, String name) throws IOException {
        // Idling for a second runs posted layout and delayed work so the decor view has a size;
        // Bitmap.createBitmap throws on a zero width or height.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + activity.getClass().getSimpleName() + " -> " + file);
    }
}
