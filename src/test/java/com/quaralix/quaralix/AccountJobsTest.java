/*
 * Drives each account job through the real activities under Robolectric, against the stub server
 * the base class provides: registration, password login, Facebook login, forgot password and
 * resend confirmation, the minimum-version check, the first-run and later country choice, logout
 * and the settings picture. Tests start the screens as a person would, build the next activity
 * from the intent the previous one started, and feed results back with receiveResult. Each then
 * checks what the user sees (field errors, toasts, dialogs, started activities) and what reached
 * the server or the MainApp credential. The server is shared, so the tests that change its minimum
 * version or set Facebook system properties put them back in finally blocks.
 */
package com.quaralix.quaralix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.quaralix.quaralix.adapters.OrganizationListAdapter;
import com.quaralix.quaralix.core.activities.MainActivity;
import com.quaralix.quaralix.core.fragments.OrganizationsFragment;
import com.quaralix.quaralix.login.LoginActivity;
import com.quaralix.quaralix.login.RegisterActivity;
import com.quaralix.quaralix.login.SelectLoginMethod;
import com.quaralix.quaralix.login.SplashActivity;
import com.quaralix.quaralix.models.Conversation;
import com.quaralix.quaralix.models.Country;
import com.quaralix.quaralix.models.Organization;
import com.quaralix.quaralix.support.Credential;
import com.quaralix.quaralix.support.DownloadHelper;
import com.quaralix.quaralix.support.GCMHelper;
import com.quaralix.quaralix.usersettings.SetLocationActivity;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs, each from the screen a person starts it on. */
public class AccountJobsTest extends JobTest {

    /**
     * Registration from the login-method choice. The choice screen starts the register screen for
     * a result. That result, carrying the email, is handed back to the choice screen, which must
     * then open login with the email already typed.
     */
    @Test
    public void registerRefusesBadInputThenCreatesTheAccountAndHandsTheEmailToLogin() throws Exception {
        SelectLoginMethod choice = Robolectric.buildActivity(SelectLoginMethod.class).setup().get();
        click(choice, R.id.register_button);
        ShadowActivity.IntentForResult toRegister = shadowOf(choice).getNextStartedActivityForResult();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, toRegister.intent).setup().get();
        String email = "register.job@example.com";

        // Every fill also presses create account. With all four fields empty, each field must show
        // some error text. The exact messages are then checked one bad field at a time.
        fill(register, "", "", "", "");
        for (int id : new int[]{R.id.name, R.id.email, R.id.password, R.id.password2}) {
            assertNotNull(error(register, id));
        }
        // Passwords that differ in their last character put the create-account mismatch message on
        // the repeat field.
        fill(register, "Reg", email, "secret123", "secret124");
        assertEquals(register.getString(R.string.method_createAccount_password_error), error(register, R.id.password2));
        // "abc" is refused as a password. The error goes on the first password field, not the
        // repeat.
        fill(register, "Reg", email, "abc", "abc");
        assertEquals(register.getString(R.string.error_invalid_password), error(register, R.id.password));
        // A value without an at sign is refused as an email, even though name and passwords are
        // valid.
        fill(register, "Reg", "not-an-email", "secret123", "secret123");
        assertEquals(register.getString(R.string.error_invalid_email), error(register, R.id.email));
        // None of the refused attempts got as far as showing the progress view.
        assertEquals(View.GONE, register.findViewById(R.id.login_status).getVisibility());

        // The avatar is picked from the gallery.
        click(register, R.id.change_profile_button);
        // Item 1 of the picture dialog is the gallery. It is started as ACTION_PICK, and its
        // result is answered with the file Uri of a freshly written 120x80 JPEG.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(register).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(register).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(jpeg(new File(register.getCacheDir(), "pick.jpg"))));
        // A picked picture is marked by making the tick view visible.
        assertEquals(View.VISIBLE, register.findViewById(R.id.tick).getVisibility());

        // Valid input now creates the account. The success dialog is waited for by its exact
        // title, since other dialogs may already exist.
        fill(register, "Reg", email, "secret123", "secret123");
        AlertDialog done = waitForDialog(register.getString(R.string.subclass_RegisterTask_postExec_alert_title));
        StubServer.Account account = account(email);
        assertEquals("Reg", account.name);
        // The media the server stored under the account's avatar reference must start with the
        // same leading bytes as the written JPEG. This shows the picked image itself was uploaded
        // with the form.
        byte[] avatar = server.media(account.avatar);
        assertEquals((byte) 0xFF, avatar[0]);
        assertEquals((byte) 0xD8, avatar[1]);

        // Confirming the dialog finishes the screen. No password is kept in the credentials
        // preferences, and the result is RESULT_OK with the email under extra_email.
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the register screen to close", register::isFinishing);
        assertNull(register.getSharedPreferences("credentials", 0).getString("password", null));
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        Intent result = shadowOf(register).getResultIntent();
        assertEquals(email, result.getStringExtra("extra_email"));
        // The choice screen receives that result as the system would deliver it. It must start
        // LoginActivity, whose email field is prefilled from the intent.
        shadowOf(choice).receiveResult(toRegister.intent, Activity.RESULT_OK, result);
        Intent toLogin = started(choice);
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        Activity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        assertEquals(email, ((EditText) login.findViewById(R.id.email)).getText().toString());

        // The same email again is taken.
        RegisterActivity again = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // A fresh register screen with the already used email must end in the dialog whose message
        // is the user-exists text. The wait matches the message, not just any dialog.
        fill(again, "Other", email, "secret123", "secret123");
        String taken = again.getString(R.string.subclass_RegisterTask_postExec_exception_user_exists);
        waitFor("the taken email error", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && taken.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }

    /**
     * The account is added straight to the stub server, so only the login screen is exercised. A
     * wrong password comes first, then the right one.
     */
    @Test
    public void logInStoresTheCredentialAndOpensMainButAWrongPasswordIsRefused() {
        StubServer.Account account = server.addAccount("Lou Login", "login.job@example.com", "secret123");
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.email, account.email);
        type(login, R.id.password, "wrong-password");
        click(login, R.id.sign_in_button);
        String refused = login.getString(R.string.error_incorrect_password);
        // A wrong password is told by the incorrect-password toast. It leaves the credential
        // without a valid token and starts no activity.
        waitFor("the refusal", () -> refused.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(MainApp.getCredential().validToken());
        assertNull(started(login));

        type(login, R.id.password, "secret123");
        click(login, R.id.sign_in_button);
        // The right password starts MainActivity. The credential is filled from the server's
        // answer: its token, the account id as both client and client id, the name and the email.
        // The login screen then finishes.
        waitFor("the login", () -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), started(login).getComponent().getClassName());
        Credential credential = MainApp.getCredential();
        assertEquals(account.token, credential.getToken());
        assertEquals(String.valueOf(account.id), credential.getClient());
        assertEquals(String.valueOf(account.id), credential.getClientId());
        assertEquals("Lou Login", credential.getClientName());
        assertEquals(account.email, credential.getClientEmail());
        assertTrue(login.isFinishing());
    }

    /**
     * Both buttons send the typed email. A known email gets each button's own sent toast and shows
     * up in the server's request lists. An unknown email gets the unknown-email toast from each
     * button.
     */
    @Test
    public void forgotPasswordAndResendConfirmationReachTheServerOrTellOfAnUnknownEmail() {
        String email = "forgot.job@example.com";
        server.addAccount("Fay", email, "secret123");
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.email, email);
        click(login, R.id.forgot_password_button);
        waitForToast(login.getString(R.string.forgot_password_sent));
        assertTrue(server.passwordRequests().contains(email));
        click(login, R.id.resend_confirmation_button);
        waitForToast(login.getString(R.string.confirmation_sent));
        assertTrue(server.confirmationRequests().contains(email));

        type(login, R.id.email, "nobody.forgot@example.com");
        click(login, R.id.forgot_password_button);
        waitForToast(login.getString(R.string.error_unknown_email));
        // The forgot-password toast just shown has the same text the resend button should produce.
        // Without the reset, the next wait would pass at once.
        ShadowToast.reset();
        click(login, R.id.resend_confirmation_button);
        waitForToast(login.getString(R.string.error_unknown_email));
    }

    @Test
    public void facebookLoginStoresTheFacebookIdentityAndOpensMain() {
        // The test supplies the Facebook identity through these system properties. They are
        // cleared in finally so no later test sees them.
        System.setProperty("facebook.uid", "fb-login");
        System.setProperty("facebook.name", "Fiona Book");
        System.setProperty("facebook.email", "fiona.book@example.com");
        try {
            SelectLoginMethod choice = Robolectric.buildActivity(SelectLoginMethod.class).setup().get();
            click(choice, R.id.authButton);
            waitFor("the Facebook login", () -> shadowOf(choice).peekNextStartedActivity() != null);
            assertEquals(MainActivity.class.getName(), started(choice).getComponent().getClassName());
            // The server account is found by the Facebook email and must carry the Facebook uid.
            // Its token, name and id fill the credential.
            StubServer.Account account = account("fiona.book@example.com");
            assertEquals("fb-login", account.uid);
            Credential credential = MainApp.getCredential();
            assertEquals(account.token, credential.getToken());
            assertEquals("Fiona Book", credential.getClientName());
            assertEquals(String.valueOf(account.id), credential.getClient());
        } finally {
            System.clearProperty("facebook.uid");
            System.clearProperty("facebook.name");
            System.clearProperty("facebook.email");
        }
    }

    /**
     * With the server's usual minimum version, MainActivity reaches the organizations fragment.
     * With a minimum above the app's own, it shows the update-required dialog and places no
     * fragment.
     */
    @Test
    public void versionCheckLoadsWhenUpToDateAndTellsWhenOutdated() throws Exception {
        logInWithCountry("Vera", "version.job@example.com", "ar");
        MainActivity current = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the organizations", () -> shownFragment(current) instanceof OrganizationsFragment);

        // The minimum version lives on the shared stub server. The finally block restores it from
        // minimum_version in the server's own organizations.json resource, so later tests see the
        // normal value.
        server.setMinimumVersion("9.9.9");
        try {
            MainActivity outdated = Robolectric.buildActivity(MainActivity.class).setup().get();
            waitForDialog(outdated.getString(R.string.update_required_title));
            assertNull(shownFragment(outdated));
        } finally {
            try (InputStreamReader in = new InputStreamReader(StubServer.class.getResourceAsStream("/stubserver/organizations.json"), "UTF-8")) {
                server.setMinimumVersion(JsonParser.parseReader(in).getAsJsonObject().get("minimum_version").getAsString());
            }
        }
    }

    @Test
    public void countryIsAskedOnFirstRunAndChangedFromSettings() {
        // Logged in without a country, MainActivity first starts the country screen. After picking
        // "uy", pausing and resuming the activity makes it list exactly that country's
        // organizations in the given order.
        logIn("Cory", "country.job@example.com");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        waitFor("the country screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        pickCountry(main, "uy");
        assertEquals("uy", Country.getCountry(main));
        controller.pause().resume();
        waitFor("Uruguay's organizations", () -> shown(main).equals(Arrays.asList("Montevideo Energy", "Rambla Taxis")));

        // Drawer item 2 holds the change-country button. Choosing "cl" and going back to drawer
        // item 0 leaves one organization shown and one stored, so the earlier country's
        // organizations are not kept.
        drawer(main, 2);
        click(main, R.id.button_change_country);
        pickCountry(main, "cl");
        controller.pause().resume();
        drawer(main, 0);
        waitFor("Chile's organizations", () -> shown(main).equals(Arrays.asList("Santiago Metro Cards")));
        assertEquals(1, Organization.query().size());
    }

    @Test
    public void logoutForgetsTheLoginCleansUpAndGoesBackToTheSplash() {
        // Logout must forget the token and client, delete stored organizations and conversations,
        // clear the country, start the splash screen with the logoff notice, finish MainActivity
        // and remove the device from the server.
        logInWithCountry("Lee", "logout.job@example.com", "ar");
        // The device id is read only once the server knows it. The last check can then prove that
        // this exact registration was removed.
        waitFor("the device registration", () -> server.devices().containsKey(deviceId()));
        String device = deviceId();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the organizations stored", () -> !shown(main).isEmpty());
        // An extra saved conversation gives the clean-up something that must be deleted.
        new Conversation().save();

        drawer(main, 2);
        click(main, R.id.button_logout);
        Credential credential = MainApp.getCredential();
        waitFor("the login forgotten", () -> !credential.validToken() && credential.getClient().isEmpty());
        assertTrue(Organization.query().isEmpty());
        assertTrue(new Select().from(Conversation.class).execute().isEmpty());
        assertNull(Country.getCountry(main));
        assertEquals(SplashActivity.class.getName(), started(main).getComponent().getClassName());
        assertEquals(main.getString(R.string.logoff_notice), ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
        waitFor("the device deleted", () -> !server.devices().containsKey(device));
    }

    @Test
    public void settingsShowTheProfileAndUploadANewPictureOrTellOfAFailure() throws Exception {
        // The settings screen is drawer item 2. It shows the stored name and email and the version
        // text. Pictures come from item 0 (camera) or item 1 (gallery) of the change-picture
        // dialog.
        logInWithCountry("Sam Settings", "settings.job@example.com", "ar");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        drawer(main, 2);
        assertEquals("Sam Settings", text(main, R.id.userName));
        assertEquals("settings.job@example.com", text(main, R.id.email));
        assertEquals("Version 1.2.1", text(main, R.id.version));

        // From the gallery: uploaded, shown round, its URL stored.
        changePicture(main, 1, new Intent().setData(jpeg(new File(main.getCacheDir(), "gallery.jpg"))));
        // After the gallery upload, the credential's avatar must equal the account's new avatar on
        // the server, and the shown picture must be clipped round.
        waitForToast(main.getString(R.string.subclass_AvatarTask_postExec_avatar_updated));
        String avatar = MainApp.getCredential().getAvatar();
        assertEquals(account("settings.job@example.com").avatar, avatar);
        assertRound(main);

        // Shown again from its URL on the next visit.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A new MainActivity has only the stored avatar URL, so the picture is loaded from it. Its
        // width of 120 matches the uploaded JPEG's.
        drawer(next, 2);
        waitFor("the avatar from its URL", () -> picture(next) != null);
        assertEquals(120, picture(next).getWidth());
        assertRound(next);

        // From the camera, which writes to the file the request names (through the media scanner).
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        // The gallery upload's toast has the same text the camera upload will show. Resetting
        // keeps the wait below from passing on the old one.
        ShadowToast.reset();
        // The camera result carries no data, so the picture must come from new_picture.jpg in the
        // app directory. It is written here before the request.
        jpeg(DownloadHelper.getAppDirectoryFile("new_picture.jpg"));
        changePicture(next, 0, null);
        waitForToast(main.getString(R.string.subclass_AvatarTask_postExec_avatar_updated));
        // The camera upload must store a new avatar URL, different from the gallery one and equal
        // to the server's.
        assertNotEquals(avatar, MainApp.getCredential().getAvatar());
        assertEquals(account("settings.job@example.com").avatar, MainApp.getCredential().getAvatar());

        // An upload the server refuses (a client id that is not this account's) is told.
        avatar = MainApp.getCredential().getAvatar();
        // A client id that is not this account's makes the server refuse the upload. The
        // not-updated toast shows, and the avatar stored before stays.
        MainApp.getCredential().setId("999999");
        changePicture(next, 1, new Intent().setData(jpeg(new File(main.getCacheDir(), "other.jpg"))));
        String failed = main.getString(R.string.subclass_AvatarTask_postExec_avatar_notupdated);
        waitFor("the failure told", () -> ShadowToast.showedToast(failed));
        assertEquals(avatar, MainApp.getCredential().getAvatar());
    }

    // ---- helpers ----

    private static void fill(Activity register, String name, String email, String password, String password2) {
        // Types all four register fields and presses create account, so every call is also a
        // submit attempt.
        type(register, R.id.name, name);
        type(register, R.id.email, email);
        type(register, R.id.password, password);
        type(register, R.id.password2, password2);
        click(register, R.id.create_account_button);
    }

    private static String error(Activity activity, int id) {
        // The field's current error text, or null when the field has none.
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Waits until the latest alert dialog has exactly this title, then returns that dialog. A
     * dialog left from earlier with another title does not count.
     */
    private static AlertDialog waitForDialog(String title) {
        waitFor("the dialog " + title, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void waitForToast(String text) {
        waitFor("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static StubServer.Account account(String email) {
        // Looks the account up by email among the stub server's accounts. A missing one fails the
        // test instead of giving null.
        for (StubServer.Account a : server.accounts()) {
            if (email.equals(a.email)) {
                return a;
            }
        }
        throw new AssertionError("No account " + email);
    }

    /** A 120x80 opaque JPEG written to the file; its Uri. */
    private static Uri jpeg(File file) throws Exception {
        // Both the size and the single colour are fixed. The shown width can be compared with 120,
        // and the middle of the round picture is opaque.
        Bitmap bitmap = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(40, 120, 200));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }

    private static void drawer(MainActivity main, int item) {
        ((ListView) main.findViewById(R.id.navigation_drawer)).performItemClick(null, item, item);
        // The drawer click swaps the fragment in later, so the wait lasts until the placeholder
        // holds a fragment with its view created.
        waitFor("the drawer's choice", () -> shownFragment(main) != null && shownFragment(main).getView() != null);
    }

    private static Fragment shownFragment(MainActivity main) {
        // Null while MainActivity shows no fragment, as when the update dialog stops it.
        return main.getSupportFragmentManager().findFragmentById(R.id.placeholder_fragment);
    }

    /** Names of the organizations the organizations list shows. */
    private static List<String> shown(MainActivity main) {
        List<String> names = new ArrayList<>();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.organizations);
        // Without the organizations list on screen the result is empty rather than a failure, so
        // waits can call this before the list exists.
        if (list != null) {
            OrganizationListAdapter adapter = (OrganizationListAdapter) list.getAdapter();
            for (int i = 0; i < adapter.getItemCount(); i++) {
                names.add(adapter.getItem(i).name);
            }
        }
        return names;
    }

    /** Opens the country screen the activity started last and picks the country by its code. */
    private static void pickCountry(Activity from, String code) {
        Intent intent = started(from);
        assertEquals(SetLocationActivity.class.getName(), intent.getComponent().getClassName());
        Activity location = Robolectric.buildActivity(SetLocationActivity.class, intent).setup().get();
        // The row index is the code's position in country_codes, so the list rows are taken to
        // follow that array's order. An unknown code gives -1.
        int index = Arrays.asList(location.getResources().getStringArray(R.array.country_codes)).indexOf(code);
        ((ListView) location.findViewById(R.id.country_list)).performItemClick(null, index, index);
        // Choosing a country must finish the country screen straight away.
        assertTrue(location.isFinishing());
    }

    /** Settings' change picture: item 0 camera, 1 gallery; the picker answers with data. */
    private static void changePicture(MainActivity main, int item, Intent data) {
        // Opens the change-picture dialog and taps the chosen item. The request that item starts
        // is answered with RESULT_OK and the given data, which is null for the camera.
        click(main, R.id.button_change_profile_picture);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, data);
    }

    private static Bitmap picture(Activity activity) {
        Drawable d = ((ImageView) activity.findViewById(R.id.imageView)).getDrawable();
        // Null until the ImageView holds a bitmap drawable, as while it is still loading from a
        // URL.
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    /** The shown picture is round: corners clear, middle opaque. */
    private static void assertRound(Activity activity) {
        Bitmap shown = picture(activity);
        // Corner pixel (0,0) must be fully transparent and the centre pixel fully opaque, so a
        // square picture fails the first check.
        assertEquals(0, Color.alpha(shown.getPixel(0, 0)));
        assertEquals(255, Color.alpha(shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2)));
    }

    private static String deviceId() {
        // The push registration id that GCMHelper keeps in the preferences file named after
        // itself, or empty when none is stored.
        return MainApp.getContext().getSharedPreferences(GCMHelper.class.getSimpleName(), 0)
                .getString("DEVICE_PUSH_NOTIFICATION_REMOTE_ID", "");
    }
}
