/*
 * Runs the sign-up form. It collects name, email, phone and password, plus an optional avatar,
 * checks them locally and sends them with APIBackend.doRegister. The avatar path is changeProfile,
 * then takePicture or chooseGallery, then onActivityResult, which scales the image, writes it to
 * the app directory and keeps the file and its MIME type in avatarImage and avatarMime.
 * createAccount reads those two fields when it is called, so a picture must be processed before
 * submitting to be included. While the request runs, showProgress swaps the form for a status
 * view. On success the email is saved in the "credentials" preferences and returned to the caller
 * as "extra_email" with RESULT_OK.
 */
package com.quaralix.quaralix.login;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quaralix.quaralix.MainApp;
import com.quaralix.quaralix.R;
import com.quaralix.quaralix.core.activities.ActivityWithToolbar;
import com.quaralix.quaralix.models.Person;
import com.quaralix.quaralix.network.APIBackend;
import com.quaralix.quaralix.network.LTCallback;
import com.quaralix.quaralix.support.DownloadHelper;
import com.quaralix.quaralix.util.BitmapUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.mime.TypedByteArray;

public class RegisterActivity extends ActivityWithToolbar {

    /**
     * Tag for the Log.d messages written when the camera or gallery is cancelled.
     */
    final static private String TAG = "CPF.RegisterActivity";

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; the two
     * values must differ so the camera and gallery results can be told apart.
     */
    final static private int TAKE_PHOTO_CODE = 1;
    final static private int SELECT_GALLERY_CODE = 2;

    /**
     * Both stay null until a picture is processed, and then doRegister receives null for the
     * avatar. Each later successful pick overwrites them, so the last picture chosen is the one
     * sent.
     */
    private File avatarImage = null;
    private String avatarMime = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.register_background));

        EditText phone = (EditText) findViewById(R.id.phone);
        // The phone field is prefilled from the device line number, or left empty when none is
        // reported.
        phone.setText(getMyPhoneNumber());

        /* Check if email is not null */
        String email = getIntent().getStringExtra("login_email");
        if (email != null) {
            // When the caller passes the login_email extra, it prefills the email field.
            EditText emailEditText = (EditText) findViewById(R.id.email);
            emailEditText.setText(email);
        }

        setPaddingsProgramatically();
    }

    private void setPaddingsProgramatically() {
        // Setting padding programatically because scale changes acording to the device
        final float scale = this.getResources().getDisplayMetrics().density;
        // Converts 80dp to pixels, rounding to the nearest pixel. At density 1.5 this is (int)(120
        // + 0.5) = 120; at 2.75 it is (int)(220 + 0.5) = 220.
        int padding_80dp = (int) (80 * scale + 0.5f);

        // All five inputs get the same left inset. Top, right and bottom are set to zero,
        // replacing whatever padding the layout gave them.
        findViewById(R.id.name).setPadding(padding_80dp, 0, 0, 0);
        findViewById(R.id.email).setPadding(padding_80dp, 0, 0, 0);
        findViewById(R.id.phone).setPadding(padding_80dp, 0, 0, 0);
        findViewById(R.id.password).setPadding(padding_80dp, 0, 0, 0);
        findViewById(R.id.password2).setPadding(padding_80dp, 0, 0, 0);
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_register;
    }


    //get phone number

    public String getMyPhoneNumber() {
        TelephonyManager mTelephonyMgr;
        mTelephonyMgr = (TelephonyManager)  getSystemService(Context.TELEPHONY_SERVICE);
        String phone = mTelephonyMgr.getLine1Number();
        // getLine1Number can return null when the number is unknown; null becomes an empty string
        // so the caller's setText gets a non-null value.
        if (phone == null) {
            phone = "";
        }
        return phone;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.register, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        // The settings item is consumed and does nothing; any other item, including Home/Up, goes
        // to the superclass.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void changeProfile(View view) {
        // Offers camera, gallery or cancel in a list dialog; the clicked View is not used.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.method_changeProfile_alert_title))
                .setItems(
                        new String[] { getResources().getString(R.string.method_changeProfile_alert_item_camera), getResources().getString(R.string.method_changeProfile_alert_item_gallery), getResources().getString(R.string.method_changeProfile_alert_item_cancel) },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // "which" is the index into the item array above. Index 2 (cancel)
                                // matches no case, so choosing it only closes the dialog.
                                switch(which) {
                                    case 0:
                                        takePicture();
                                        break;
                                    case 1:
                                        chooseGallery();
                                        break;
                                }
                            }
                        });
        builder.create().show();
    }


    // LOGIN

    public void createAccount(View view) {

        // Store values at the time of the login attempt.
        final EditText mNameView = (EditText) findViewById(R.id.name);
        // The phone view is read below but is not reset, required or validated, so an empty phone
        // is sent as an empty string.
        final EditText mEmailView = (EditText) findViewById(R.id.email);
        final EditText mPasswordView = (EditText) findViewById(R.id.password);
        final EditText mPassword2View = (EditText) findViewById(R.id.password2);
        final EditText mPhoneView = (EditText) findViewById(R.id.phone);

        // Reset errors.
        mNameView.setError(null);
        mEmailView.setError(null);
        mPasswordView.setError(null);
        mPassword2View.setError(null);

        // Only these four fields are required.
        EditText[] editTextArray = new EditText[] {mNameView, mEmailView, mPasswordView, mPassword2View};

        // cancel collects every failed check. Each failing check overwrites focusView, so the
        // field that gets focus is the last failure in the order: required, password match,
        // length, email. For example, an empty name plus a malformed email focuses the email
        // field.
        boolean cancel = false;
        View focusView = null;

        // Required fields:
        for (EditText mEditText : editTextArray) {
            if (TextUtils.isEmpty(mEditText.getText().toString())) {
                mEditText.setError(getString(R.string.error_field_required));
                focusView = mEditText;
                cancel = true;
            }
        }

        final String name = mNameView.getText().toString();
        final String email = mEmailView.getText().toString();
        final String password = mPasswordView.getText().toString();
        final String phone = mPhoneView.getText().toString();

        // Passwords must be the same:
        if (!mPassword2View.getText().toString().equals(mPasswordView.getText().toString())) {
            mPassword2View.setError(getResources().getString(R.string.method_createAccount_password_error));
            focusView = mPassword2View;
            cancel = true;
        }

        // Check for a valid password, if the user entered one.
        if (password.length() < getResources().getInteger(R.integer.password_min_characters)) {
            mPasswordView.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordView;
            cancel = true;
        }

        // Check for a valid email address.
        if (!LoginActivity.isValidEmailAddress(email)) {
            mEmailView.setError(getString(R.string.error_invalid_email));
            focusView = mEmailView;
            cancel = true;
        }

        // focusView is non-null whenever cancel is true, because every branch that sets cancel
        // also sets focusView.
        if (cancel) {
            // There was an error; don't attempt registration and focus a
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the registration attempt.
            ((TextView) findViewById(R.id.login_status_message)).setText(R.string.login_progress_signing_in);
            // The form is restored by showProgress(false) in the callback's finishLoading below.
            showProgress(true);

            // avatarMime and avatarImage are both null here if no picture was processed.
            APIBackend.doRegister(name, email, phone, password, avatarMime, avatarImage, new LTCallback<Person>(this, true) {

                @Override
                public void processData(Person data) {

                    // A response without created_at is treated as an existing account. A toast is
                    // shown, a failed REGISTER event is recorded, and the screen stays open for
                    // another try.
                    if (data.created_at == null) {
                        Toast.makeText(RegisterActivity.this, RegisterActivity.this.getResources().getString(R.string.subclass_RegisterTask_postExec_exception_user_exists), Toast.LENGTH_LONG).show();
                        RegisterActivity.this.registerRegistrationAction(false, "USER EXISTS", email);
                    }
                    else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);

                        // The dialog cannot be cancelled, so the user leaves this branch through
                        // the button, which sets the result and finishes the activity.
                        builder.setTitle(getResources().getString(R.string.subclass_RegisterTask_postExec_alert_title))
                                .setMessage(getResources().getString(R.string.subclass_RegisterTask_postExec_alert_message))
                                .setCancelable(false)
                                .setPositiveButton(getResources().getString(R.string.subclass_RegisterTask_postExec_alert_positive_btn), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {

                                        // commit() writes the email to the "credentials"
                                        // preferences synchronously, before finish() runs.
                                        SharedPreferences.Editor credentials = RegisterActivity.this.getSharedPreferences("credentials", Context.MODE_PRIVATE).edit();
                                        credentials.putString("email", email);
                                        credentials.commit();

                                        // SelectLoginMethod copies these extras into the
                                        // LoginActivity it starts after a RESULT_OK.
                                        Bundle bundle = new Bundle();
                                        bundle.putString("extra_email", email);
                                        Intent intent = new Intent();
                                        intent.putExtras(bundle);
                                        setResult(RESULT_OK, intent);

                                        RegisterActivity.this.registerRegistrationAction(true, null, email);
                                        finish();
                                    }
                                });
                        builder.create().show();
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    try {

                        String error_message = getResources().getString(R.string.subclass_RegisterTask_postExec_exception_unknown);

                        // The error body is read as bytes and parsed as a JSON object whose
                        // top-level keys are scanned. Any exception along the way goes to the
                        // empty catch: a missing response, a body that is not a TypedByteArray, or
                        // text that is not JSON. In that case no dialog appears.
                        String json_string = new String(((TypedByteArray)error.getResponse().getBody()).getBytes());
                        JSONObject jerror = new JSONObject(json_string);
                        Iterator<?> keys = jerror.keys();

                        while (keys.hasNext() ) {
                            String key = (String) keys.next();
                            // Only an "email" key changes the outcome: it picks the user-exists
                            // message and records a failed REGISTER event. Any other keys keep the
                            // generic unknown-error text.
                            if (key.equals("email")) {
                                error_message = getResources().getString(R.string.subclass_RegisterTask_postExec_exception_user_exists);
                                RegisterActivity.this.registerRegistrationAction(false, "USER EXISTS", email);
                            }
                        }

                        new AlertDialog.Builder(RegisterActivity.this)
                                .setTitle("Error")
                                .setMessage(error_message)
                                .setPositiveButton(getResources().getString(R.string.action_ok), null)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();

                    } catch (Exception e) {  }
                    // super.failure runs after the dialog attempt, whether or not parsing
                    // succeeded.
                    super.failure(error);
                }

                @Override
                public void finishLoading() {
                    // Hides the status view and shows the form again, whatever the outcome of the
                    // request.
                    RegisterActivity.this.showProgress(false);
                }
            });

        }
    }

    /**
     * Shows the progress UI and hides the register.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        final View mLoginFormView = findViewById(R.id.login_form);
        final View mLoginStatusView = findViewById(R.id.login_status);
        // On API 13 and above, both views are made visible and cross-faded in opposite directions.
        // Each end listener then sets the final visibility, so the view that faded to 0 ends up
        // GONE rather than just transparent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            mLoginStatusView.setVisibility(View.VISIBLE);
            mLoginStatusView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mLoginStatusView.setVisibility(show ? View.VISIBLE
                            : View.GONE);
                }
            });

            mLoginFormView.setVisibility(View.VISIBLE);
            mLoginFormView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
            // Without the animator, visibility switches at once, with the same end state as the
            // animated path.
            mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    private void chooseGallery() {
        // Opens any app that can pick an image; the chosen content Uri comes back in data under
        // SELECT_GALLERY_CODE.
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, SELECT_GALLERY_CODE);
    }

    private void takePicture() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra("return-data", true);
        // The camera app writes the photo to new_picture.jpg in the app directory.
        // onActivityResult rereads that same name, so the two file names must stay equal.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(DownloadHelper.getAppDirectoryFile("new_picture.jpg")));
        startActivityForResult(intent, TAKE_PHOTO_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        File file;
        Uri photoUri;
        Uri selectedImage = null;
        InputStream imageStream = null;
        Bitmap bmp;
        BitmapUtil bmpUtilImage;

        switch (requestCode) {
            case TAKE_PHOTO_CODE:

                // The photo is read from the known file rather than from data, since the result
                // intent need not carry the image when EXTRA_OUTPUT is given.
                if (resultCode == RESULT_OK) {

                    file = DownloadHelper.getAppDirectoryFile("new_picture.jpg");
                    photoUri = Uri.fromFile(file);

                    // BitmapUtil loads the photo from its path, scales it and saves it under the
                    // name it reports. Only after that are the file and its MIME type kept for
                    // upload.
                    bmpUtilImage = new BitmapUtil(photoUri.getPath());
                    bmpUtilImage.scale();
                    bmpUtilImage.saveToFile(bmpUtilImage.getFilename());

                    avatarImage = file;
                    avatarMime = bmpUtilImage.getMimeType();

                    // The tick shows the user that an avatar is ready.
                    findViewById(R.id.tick).setVisibility(View.VISIBLE);


                } else {
                    Log.d(TAG, getResources().getString(R.string.method_onActivityResult_log_camera_cancelled));
                }
                break;

            case SELECT_GALLERY_CODE:

                // data is needed for getData below, so a null data is handled like a cancel.
                if (resultCode == RESULT_OK && data != null) {

                    // A gallery pick is copied into image.jpg, a separate file from the camera
                    // photo, so each gallery pick overwrites the previous copy.
                    file = DownloadHelper.getAppDirectoryFile("image.jpg");

                    try {
                        selectedImage = data.getData();
                        // A gallery result is a content Uri rather than a file path, so it is
                        // opened through the ContentResolver. The stream is closed once the bitmap
                        // is decoded.
                        imageStream = this.getContentResolver().openInputStream(selectedImage);
                        bmp = BitmapFactory.decodeStream(imageStream);
                        imageStream.close();

                        bmpUtilImage = new BitmapUtil(bmp, selectedImage, this);

                        bmpUtilImage.scale();
                        bmpUtilImage.saveToFile(file.getAbsolutePath());

                        avatarImage = file;
                        avatarMime = bmpUtilImage.getMimeType();

                        findViewById(R.id.tick).setVisibility(View.VISIBLE);

                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                } else {
                    Log.d(TAG, getResources().getString(R.string.method_onActivityResult_log_gallery_cancelled));
                }
                break;
        }
    }

    private void registerRegistrationAction(Boolean success, String reason, String email) {
        // Builds the REGISTER analytics event with EMAIL and SUCCESS, adding REASON only on
        // failure. new JSONObject(props) turns the map into a flat object, for example SUCCESS
        // "false" and REASON "USER EXISTS".
        Map<String,String> props = new HashMap<String,String>();
        props.put("EMAIL", email);
        props.put("SUCCESS", String.valueOf(success));
        if (!success) {
            props.put("REASON", reason);
        }
        ((MainApp) getApplicationContext()).trackEvent("REGISTER", new JSONObject(props));
    }
}
