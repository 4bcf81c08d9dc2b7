package com.quaralix.quaralix;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.quaralix.quaralix.login.LoginActivity;
import com.quaralix.quaralix.models.Country;
import com.quaralix.quaralix.receivers.ProcessConversations;

import com.nineoldandroids.animation.ValueAnimator;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import stubserver.StubServer;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests: the app runs under Robolectric against one stub server on loopback, which
 * the app reaches through the api.url setting. One graphics mode for all keeps them in one sandbox,
 * so the server and APIBackend's address are set up once.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class JobTest {
    protected static final StubServer server = startServer();

    private static StubServer startServer() {
        StubServer stub = StubServer.start(0);
        System.setProperty("api.url", stub.url());
        return stub;
    }

    /**
     * Statics outlive a test: animations left running would freeze the next test's, and a poll
     * whose answer was dropped with the last test's looper would keep polling off.
     */
    @Before
    @After
    public void resetStatics() throws Exception {
        ValueAnimator.clearAllAnimations();
        Field polling = ProcessConversations.class.getDeclaredField("isGetConversationRunning");
        polling.setAccessible(true);
        ((AtomicBoolean) polling.get(null)).set(false);
    }

    /** No network but loopback here: Mixpanel, which asks first, keeps its events instead of sending. */
    @Before
    public void noNetworkForAnalytics() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** The phone's media scanner, which a camera request's file Uri goes through: gives it back. */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** An image from a slow network: served on loopback once released. */
    protected static final class SlowImage {
        public final String url;
        private final HttpServer http;
        private final CountDownLatch asked = new CountDownLatch(1), released = new CountDownLatch(1);

        public SlowImage(byte[] image) throws IOException {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            http.createContext("/", exchange -> {
                asked.countDown();
                try {
                    released.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                exchange.sendResponseHeaders(200, image.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(image);
                }
            });
            http.start();
            url = "http://127.0.0.1:" + http.getAddress().getPort() + "/late.png";
        }

        /** Answers the request, once it came, and stops serving. */
        public void release() throws InterruptedException {
            asked.await(10, TimeUnit.SECONDS);
            released.countDown();
            http.stop(5);
        }
    }

    /**
     * The row was bound to the late image and at once again to a quick one: once that replaces what
     * the row showed before, and the late one has come too (into another row), the row still shows
     * the quick one.
     */
    protected static void assertKeepsItsImage(SlowImage late, ImageView row, Drawable before, Supplier<ImageView> otherBoundToLate) throws Exception {
        waitFor("the quick image", () -> row.getDrawable() != before);
        Drawable shown = row.getDrawable();
        ImageView other = otherBoundToLate.get();
        Drawable otherBefore = other.getDrawable();
        late.release();
        waitFor("the late image", () -> other.getDrawable() != otherBefore);
        assertSame(shown, row.getDrawable());
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, Duration.ZERO, condition);
    }

    /**
     * For what comes by polling: the phone's clock moves a second at each turn, as time passes on a
     * phone, so a poll skipped while another was running comes again.
     */
    protected static void waitForPoll(String what, BooleanSupplier condition) {
        waitFor(what, Duration.ofSeconds(1), condition);
    }

    private static void waitFor(String what, Duration step, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(step);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
    }

    /** The activity that the given one started last, or null. */
    protected static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Creates an account on the server and logs in with it through LoginActivity. */
    protected static StubServer.Account logIn(String name, String email) {
        StubServer.Account account = server.addAccount(name, email, "secret123");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.email, email);
        type(login, R.id.password, "secret123");
        click(login, R.id.sign_in_button);
        waitFor("the login", () -> MainApp.getCredential().validToken());
        // The main screen that the login started is left to the test to open.
        while (started(login) != null) {
        }
        return account;
    }

    /** Logs in and picks the country, as a person does on first run. */
    protected static StubServer.Account logInWithCountry(String name, String email, String country) {
        StubServer.Account account = logIn(name, email);
        Country.setCountry(MainApp.getContext(), country);
        return account;
    }
}
