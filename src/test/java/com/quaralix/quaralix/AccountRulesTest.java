/*
 * Checks the rules under the account jobs directly, without screens. It covers what a Credential
 * built from a login answer stores and what forget keeps, which strings LoginActivity accepts as
 * email addresses, how authenticated calls send the token, and how LTCallback reports a failed
 * call. Probe records whether processData and finishLoading ran, so tests can wait on a call to
 * end.
 */
package com.quaralix.quaralix;

import android.content.Context;

import com.quaralix.quaralix.login.LoginActivity;
import com.quaralix.quaralix.models.LoginResponse;
import com.quaralix.quaralix.models.Person;
import com.quaralix.quaralix.network.APIBackend;
import com.quaralix.quaralix.network.LTCallback;
import com.quaralix.quaralix.support.Credential;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the account jobs rest on. */
public class AccountRulesTest extends JobTest {

    /**
     * Building a Credential from a LoginResponse is enough for MainApp's credential to hold all of
     * it. forget empties the token and client but keeps the name and email, and a fresh Credential
     * then also has no valid token.
     */
    @Test
    public void credentialStoresTheLoginForAllAndForgetKeepsTheProfile() {
        LoginResponse login = new LoginResponse();
        login.token = "token-42";
        login.person = new Person();
        login.person.id = "42";
        login.person.name = "Cred Ential";
        login.person.email = "cred@example.com";
        login.person.avatar = "http://127.0.0.1/media/1/a.jpg";
        new Credential(login);

        Credential stored = MainApp.getCredential();
        assertTrue(stored.validToken());
        assertEquals("token-42", stored.getToken());
        assertEquals("42", stored.getClient());
        assertEquals("42", stored.getClientId());
        assertEquals("Cred Ential", stored.getClientName());
        assertEquals("cred@example.com", stored.getClientEmail());
        assertEquals("http://127.0.0.1/media/1/a.jpg", stored.getAvatar());

        stored.forget();
        assertFalse(new Credential().validToken());
        assertEquals("", stored.getToken());
        assertEquals("", stored.getClient());
        assertEquals("Cred Ential", stored.getClientName());
        assertEquals("cred@example.com", stored.getClientEmail());
    }

    @Test
    public void emailAddressesAreChecked() {
        for (String good : new String[]{"a.b@example.com", "x_y+z@mail.example.org"}) {
            assertTrue(good, LoginActivity.isValidEmailAddress(good));
        }
        // null and the empty string are refused just like malformed addresses, so
        // isValidEmailAddress handles them itself.
        for (String bad : new String[]{null, "", "plain", "a@", "@example.com", "a b@example.com"}) {
            assertFalse(bad, LoginActivity.isValidEmailAddress(bad));
        }
    }

    @Test
    public void authenticatedCallsSendTheTokenAsBasicUserWithPasswordX() {
        StubServer.Account account = logIn("Hedda Header", "header.rule@example.com");
        Probe<JSONObject> probe = new Probe<>(MainApp.getContext(), true);
        APIBackend.clientVersion("1.2.1", probe);
        waitFor("the version answer", () -> probe.finished);
        assertTrue(probe.processed);
        // The Authorization header must be Basic with the base64 of the token, a colon and X, so
        // the token goes as the user and X as the password.
        String pair = Base64.getEncoder().encodeToString((account.token + ":X").getBytes(StandardCharsets.UTF_8));
        waitFor("the header received", () -> ("Basic " + pair).equals(server.lastAuthorization()));
        assertEquals(account.token, server.lastToken());
    }

    @Test
    public void failedCallsTellOfNoConnectionUnlessSilentAndAlwaysFinishLoading() {
        Context context = MainApp.getContext();
        // A forgot-password call for an unknown email fails. With a context and not silent, the
        // callback toasts the no-connection message. A silent callback or one without a context
        // shows no toast, but finishLoading still runs.
        Probe<Object> loud = new Probe<>(context, false);
        APIBackend.forgotPassword("nobody.rule@example.com", loud);
        waitFor("the failure", () -> loud.finished);
        assertFalse(loud.processed);
        assertEquals(context.getString(R.string.no_connection_message), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        Probe<Object> silent = new Probe<>(context, true);
        Probe<Object> noContext = new Probe<>(null, false);
        APIBackend.forgotPassword("nobody.rule@example.com", silent);
        APIBackend.resendConfirmation("nobody.rule@example.com", noContext);
        waitFor("the failures", () -> silent.finished && noContext.finished);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    private static class Probe<T> extends LTCallback<T> {
        /**
         * Plain flags set by the two callback methods and read by the waits.
         */
        boolean processed, finished;

        Probe(Context context, boolean silent) {
            super(context, silent);
        }

        @Override
        public void processData(T data) {
            processed = true;
        }

        @Override
        public void finishLoading() {
            finished = true;
        }
    }
}
