/*
 * Signs a person in with email and password, and sends forgot-password and resend-confirmation
 * requests for the typed email. onCreate fills the email field from the stored "credentials"
 * preferences, with an "extra_email" intent extra taking precedence, and connects three buttons.
 * attemptLogin and both email requests validate through getValidEmail, which sets the field error
 * and focus itself. A successful login goes through tryToLogIn, which stores the credential, sets
 * up GCM and opens MainActivity on a cleared task; this screen then records the event and
 * finishes. Refusals from the server are shown as toasts, while failures with no response go to
 * LTCallback's own failure handling.
 */
package com.quaralix.quaralix.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.quaralix.quaralix.MainApp;
import com.quaralix.quaralix.R;
import com.quaralix.quaralix.core.activities.ActivityWithToolbar;
import com.quaralix.quaralix.core.activities.MainActivity;
import com.quaralix.quaralix.models.LoginResponse;
import com.quaralix.quaralix.network.APIBackend;
import com.quaralix.quaralix.network.LTCallback;
import com.quaralix.quaralix.support.Credential;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import retrofit.RetrofitError;

/**
 * Email and password login, with the forgot password and resend confirmation requests for the
 * email typed in.
 */
public class LoginActivity extends ActivityWithToolbar {

    final static private String TAG = "CPF.LoginActivity";

    private EditText mEmailView;
    private EditText mPasswordView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mEmailView = (EditText) findViewById(R.id.email);
        mPasswordView = (EditText) findViewById(R.id.password);

        /* RegisterActivity leaves the new account's email here */
        SharedPreferences credentials = getSharedPreferences("credentials", Context.MODE_PRIVATE);
        // The null default leaves the field as the layout set it when no email was stored.
        String email = credentials.getString("email", null);

        /* The register result's email comes first */
        if (getIntent().getStringExtra("extra_email") != null) {
            email = getIntent().getStringExtra("extra_email");
        }
        if (email != null) {
            mEmailView.setText(email);
        }

        findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });
        findViewById(R.id.forgot_password_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forgotPassword();
            }
        });
        findViewById(R.id.resend_confirmation_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resendConfirmation();
            }
        });
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_login;
    }

    // LOGIN

    public void attemptLogin() {

        // Reset errors.
        mPasswordView.setError(null);

        // Store values at the time of the login attempt.
        final String password = mPasswordView.getText().toString();

        // This check does not return, so the email is still validated and both fields can show
        // errors at once; if the email is also invalid, getValidEmail takes the focus.
        if (TextUtils.isEmpty(password)) {
            mPasswordView.setError(getString(R.string.error_field_required));
            mPasswordView.requestFocus();
        }
        // An error in the email takes the focus from the password's.
        final String email = getValidEmail();

        // The password is tested again here because the check above only marks the field.
        if (email == null || TextUtils.isEmpty(password)) {
            // There was an error; don't attempt login.
            return;
        }

        // The dialog cannot be cancelled, so Back cannot dismiss it while the request runs;
        // finishLoading dismisses it.
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.login_progress_signing_in));
        dialog.setCancelable(false);
        dialog.show();

        APIBackend.doLogin(email, password, new LTCallback<LoginResponse>(this) {

            @Override
            public void processData(LoginResponse data) {
                // With openMain true, a valid response starts MainActivity on a cleared task, and
                // finish() closes this screen. A response without a token or a person gives false
                // and shows the same toast as a wrong password.
                if (tryToLogIn(LoginActivity.this, data, true)) {
                    ((MainApp) getApplicationContext()).startTracking(email);
                    registerLoginAction(true, email);
                    finish();
                } else {
                    Toast.makeText(LoginActivity.this, getString(R.string.error_incorrect_password), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // The server answered (401 for a wrong email or password): not a connection problem.
                if (error.getResponse() != null) {
                    // Only the status code is logged, not the email.
                    Log.d(TAG, "Login refused [" + error.getResponse().getStatus() + "]");
                    Toast.makeText(LoginActivity.this, getString(R.string.error_incorrect_password), Toast.LENGTH_LONG).show();
                    registerLoginAction(false, email);
                    // This branch skips super.failure, so the dialog is dismissed here directly.
                    finishLoading();
                } else {
                    // With no response there was no answer from the server, so no failed login is
                    // recorded.
                    super.failure(error);
                }
            }

            @Override
            public void finishLoading() {
                // The isShowing guard makes a second call do nothing.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Sends a "LOGIN" event with USER set to the email and SUCCESS set to "true" or "false". Only
     * outcomes the server answered are recorded.
     */
    private void registerLoginAction(Boolean success, String email) {
        Map<String,String> props = new HashMap<String,String>();
        props.put("USER", email);
        props.put("SUCCESS", String.valueOf(success));
        ((MainApp) getApplicationContext()).trackEvent("LOGIN", new JSONObject(props));
    }

    /**
     * Stores the login and sets push up. False when the response holds no login.
     */
    public static boolean tryToLogIn(Activity activity, LoginResponse loginResponse, boolean openMain) {
        // For example, a response with a token but a null person returns false and stores nothing.
        if (loginResponse == null || TextUtils.isEmpty(loginResponse.token) || loginResponse.person == null) {
            return false;
        }

        // The constructor writes the login to the stored credentials.
        new Credential(loginResponse);

        // MainApp only sets GCM up on start when a token was already stored.
        MainApp.getGCMHelper().setupGCM();

        // NEW_TASK with CLEAR_TASK empties the back stack, so Back from MainActivity does not
        // return to this screen.
        if (openMain) {
            Intent mainIntent = new Intent().setClass(activity, MainActivity.class);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(mainIntent);
        }
        return true;
    }

    /**
     * Null or empty text returns false before the pattern is tried; otherwise the whole text must
     * match Android's EMAIL_ADDRESS pattern.
     */
    public static boolean isValidEmailAddress(String email) {
        if (TextUtils.isEmpty(email)) {
            return false;
        }
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    // FORGOT PASSWORD AND CONFIRMATION

    public void forgotPassword() {
        // No request is sent for an invalid email, since getValidEmail has already marked the
        // field.
        String email = getValidEmail();
        if (email != null) {
            APIBackend.forgotPassword(email, new EmailRequestCallback(R.string.forgot_password_sent));
        }
    }

    public void resendConfirmation() {
        String email = getValidEmail();
        if (email != null) {
            APIBackend.resendConfirmation(email, new EmailRequestCallback(R.string.confirmation_sent));
        }
    }

    /**
     * The email field's text, or null (with the error shown on the field) when it is not valid.
     */
    private String getValidEmail() {
        // Clearing first means a corrected email no longer shows the old error.
        mEmailView.setError(null);
        String email = mEmailView.getText().toString();

        // Empty text and a malformed address get different messages, and both move the focus to
        // the email field.
        if (TextUtils.isEmpty(email)) {
            mEmailView.setError(getString(R.string.error_field_required));
        } else if (!isValidEmailAddress(email)) {
            mEmailView.setError(getString(R.string.error_invalid_email));
        } else {
            return email;
        }
        mEmailView.requestFocus();
        return null;
    }

    /**
     * Tells the person the email was sent, or that the server knows no such email.
     */
    private class EmailRequestCallback extends LTCallback<Object> {
        /**
         * String resource shown on success, which differs between the two requests.
         */
        private final int sentMessage;

        EmailRequestCallback(int sentMessage) {
            super(LoginActivity.this);
            this.sentMessage = sentMessage;
        }

        @Override
        public void processData(Object data) {
            Toast.makeText(LoginActivity.this, getString(sentMessage), Toast.LENGTH_LONG).show();
        }

        @Override
        public void failure(RetrofitError error) {
            // Any answer from the server, whatever its status, is reported as an unknown email.
            if (error.getResponse() != null) {
                Toast.makeText(LoginActivity.this, getString(R.string.error_unknown_email), Toast.LENGTH_LONG).show();
            } else {
                super.failure(error);
            }
        }

        /**
         * Left empty because these requests show no progress dialog.
         */
        @Override
        public void finishLoading() {

        }
    }
}
