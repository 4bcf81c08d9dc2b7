/*
 * Entry screen for choosing how to sign in. If the stored credential has a valid token, it records
 * a LOGIN event and starts MainActivity in a fresh task; otherwise it sets up the Facebook login
 * button. Facebook session changes reach onSessionStateChange through the callback field given to
 * UiLifecycleHelper, which is fed this activity's lifecycle and result calls. An opened session
 * leads to a Graph "me" request and then loginWithFacebook, which sends the token to the backend.
 * The register and login buttons start RegisterActivity and LoginActivity, and a successful
 * registration then opens LoginActivity with the returned extras.
 */
package com.quaralix.quaralix.login;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.quaralix.quaralix.MainApp;
import com.quaralix.quaralix.R;
import com.quaralix.quaralix.core.activities.ActivityWithToolbar;
import com.quaralix.quaralix.core.activities.MainActivity;
import com.quaralix.quaralix.models.LoginResponse;
import com.quaralix.quaralix.network.APIBackend;
import com.quaralix.quaralix.network.LTCallback;
import com.quaralix.quaralix.support.Credential;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import retrofit.RetrofitError;

public class SelectLoginMethod extends ActivityWithToolbar implements Session.StatusCallback {

    /**
     * Request code for RegisterActivity, matched in onActivityResult.
     */
    final static private int TRY_TO_REGISTER = 1;

    /**
     * Set when onCreate has already started MainActivity. It is passed negated to tryToLogIn so
     * that a later Facebook login does not open MainActivity a second time.
     */
    private boolean mainOpened;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.login_background));

        Credential credential = MainApp.getCredential();

        // configFB runs before the token check so uiHelper exists in both branches; the lifecycle
        // overrides below call it either way.
        configFB(savedInstanceState);

        if(credential.validToken()) {

            Map<String,String> props = new HashMap<String,String>();
            props.put("USER", credential.getClientEmail());
            props.put("SUCCESS", String.valueOf(true));
            ((MainApp) getApplicationContext()).startTracking(credential.getClientEmail());
            ((MainApp) getApplicationContext()).trackEvent("LOGIN", new JSONObject(props));

            Intent mainIntent = new Intent().setClass(SelectLoginMethod.this, MainActivity.class);
            // NEW_TASK with CLEAR_TASK removes this screen from the back stack, so Back from
            // MainActivity does not return here.
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            startActivity(mainIntent);

            mainOpened = true;

        } else {

            // The login button only needs setting up when the user is not already signed in.
            configFBUI();

        }

    }

    @Override
    protected int getLayout() {
        return R.layout.activity_select_login_method;
    }

    public void goToRegister(View v) {
        Intent i = new Intent(this, RegisterActivity.class);
        startActivityForResult(i, TRY_TO_REGISTER);
    }

    public void goToLogin(View v) {
        Intent i = new Intent(this, LoginActivity.class);
        startActivity(i);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to uiHelper first so the Facebook SDK can finish its own login flow;
        // the switch only handles TRY_TO_REGISTER.
        uiHelper.onActivityResult(requestCode, resultCode, data);

        switch(requestCode) {
            case TRY_TO_REGISTER:
                if (resultCode == RESULT_OK) {
                    Intent i = new Intent(this, LoginActivity.class);
                    // data carries the extra_email that RegisterActivity set, and it is forwarded
                    // to LoginActivity.
                    i.putExtras(data.getExtras());
                    startActivity(i);
                }
                break;
        }
    }

    // FACEBOOK SESSION

    private UiLifecycleHelper uiHelper;

    private void configFB(Bundle savedInstanceState) {
        // The callback field is assigned by its initializer when the activity is constructed,
        // before onCreate, so it is non-null here even though it is declared further down.
        uiHelper = new UiLifecycleHelper(this, callback);
        uiHelper.onCreate(savedInstanceState);
    }

    private void configFBUI() {
        LoginButton authButton = (LoginButton) findViewById(R.id.authButton);
        // Asks for the email permission; loginWithFacebook later reads "email" from the user JSON.
        authButton.setReadPermissions(Arrays.asList("email"));
    }

    @Override
    public void onResume() {
        super.onResume();
        uiHelper.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        uiHelper.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        uiHelper.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
    }

    @Override
    public void call(Session session, SessionState state,
                       Exception exception) {
        // This method and the callback field both forward to onSessionStateChange.
        onSessionStateChange(session, state, exception);
    }

    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state,
                         Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };

    private void onSessionStateChange(Session session, SessionState state,
                                      Exception exception) {
        // Only an opened session triggers the user-data request; a closed session is just logged.
        if (state.isOpened()) {
            Log.i("LETSTALK", getResources().getString(R.string.method_onSessionStateChange_log_logged_in));
            if (state.isOpened()) {
                getUserData(session, state, exception);
            }
        } else if (state.isClosed()) {
            Log.i("LETSTALK", getResources().getString(R.string.method_onSessionStateChange_log_logged_out));
        }
    }

    private void getUserData(final Session session, SessionState state, final Exception exception) {

        try {

            // Blocks the screen with a non-cancelable dialog while the asynchronous "me" request
            // runs; onCompleted dismisses it whether or not a user came back.
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getResources().getString(R.string.method_getUserData_pd_message));

            progressDialog.show();
            progressDialog.setCancelable(false);

            Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
                @Override
                public void onCompleted(GraphUser user, Response response) {
                    if (user == null) {
                        Toast.makeText(SelectLoginMethod.this, getResources().getString(R.string.method_getUserData_toast_message), Toast.LENGTH_LONG).show();
                    } else {
                        // Passes the session access token, the Graph user id and the raw user JSON
                        // to the backend login.
                        loginWithFacebook(session.getAccessToken(), user.getId(), user.getInnerJSONObject());
                    }

                    try {progressDialog.dismiss();} catch (Exception e){}

                }
            });
            request.executeAsync();

        } catch (Exception e) {  }

    }

    // FACEBOOK LOGIN


    public void loginWithFacebook(String token, String uid, final JSONObject extra) {

        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getResources().getString(R.string.method_getUserData_pd_message));
        dialog.setCancelable(false);

        try { dialog.show(); } catch (Exception e) {}

        APIBackend.facebookLogin(token, uid, extra, new LTCallback<LoginResponse>(SelectLoginMethod.this) {

            @Override
            public void processData(LoginResponse data) {
                // Shows a generic error toast when tryToLogIn reports failure.
                if (!LoginActivity.tryToLogIn(SelectLoginMethod.this, data, !mainOpened)) {    // If mainActivity is not open open it
                    Toast.makeText(SelectLoginMethod.this, "An unexpected error has occurred.", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Toast.makeText(SelectLoginMethod.this, "An unexpected error has occurred.", Toast.LENGTH_LONG).show();
                super.failure(error);
            }


            @Override
            public void finishLoading() {
                // Also starts tracking with the email from the Graph JSON; optString gives an
                // empty string when the key is absent.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                ((MainApp) SelectLoginMethod.this.getApplicationContext()).startTracking(extra.optString("email"));
            }
        });
    }
}
