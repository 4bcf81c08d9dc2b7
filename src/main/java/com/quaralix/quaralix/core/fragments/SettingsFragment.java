/*
 * Shows the signed-in user's profile from the locally stored Credential (avatar, name and email)
 * plus the app version, and offers sign-out, a country change and a new avatar. onViewCreated
 * fills the UI first, then wires the three buttons to their listeners. A new avatar goes from a
 * chooser dialog to a camera or gallery activity. onActivityResult then scales the returned image
 * with BitmapUtil, writes it to a file in the app directory, shows it rounded and passes it to
 * uploadAvatar. On success, uploadAvatar stores the server's avatar value back in Credential.
 */
package com.quaralix.quaralix.core.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaralix.quaralix.MainApp;
import com.quaralix.quaralix.R;
import com.quaralix.quaralix.core.activities.ActivityWithToolbar;
import com.quaralix.quaralix.core.activities.MainActivity;
import com.quaralix.quaralix.models.Person;
import com.quaralix.quaralix.network.APIBackend;
import com.quaralix.quaralix.network.LTCallback;
import com.quaralix.quaralix.support.Credential;
import com.quaralix.quaralix.support.DownloadHelper;
import com.quaralix.quaralix.support.RoundImageHelper;
import com.quaralix.quaralix.usersettings.SetLocationActivity;
import com.quaralix.quaralix.util.BitmapUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import retrofit.RetrofitError;

public class SettingsFragment extends BasicFragment {


    private Button logout;
    private Button changeCountry;
    private Button changeProfilePicture;

    /**
     * Log tag for the cancel messages in onActivityResult.
     */
    private static final String TAG = "CPF.RegisterActivity";

	/**
	 * Request codes given to startActivityForResult and matched in onActivityResult; they must
	 * stay distinct.
	 */
	private static final int TAKE_PHOTO_CODE = 1;
    private static final int SELECT_GALLERY_CODE = 2;

	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// setupUI runs before the buttons are looked up and uses getView(), which already holds
		// the view passed to onViewCreated.
		setupUI();
        ((ActivityWithToolbar)getActivity()).getSupportActionBar().setLogo(android.R.color.transparent);
        this.logout = (Button) getView().findViewById(R.id.button_logout);
        this.changeProfilePicture = (Button) getView().findViewById(R.id.button_change_profile_picture);
        this.changeCountry = (Button) getView().findViewById(R.id.button_change_country);
        this.logout.setOnClickListener(this.logoutListener);
        this.changeProfilePicture.setOnClickListener(this.changeProfilePictureListener);
        this.changeCountry.setOnClickListener(this.changeCountryListener);
	}

	private void setupUI() {
		Credential credential = new Credential();
        String image = credential.getAvatar();
        // An empty avatar string means no image, so loading is skipped and the layout's default
        // image stays.
        if (!image.equals("")) {
            ImageLoader imageLoader = ImageLoader.getInstance();
            // The load is asynchronous, so completion may arrive after the fragment is detached,
            // which is why isAdded is checked before touching getView().
            imageLoader.loadImage(image, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (isAdded()) {
                        ImageView avatarView = (ImageView) getView().findViewById(R.id.imageView);
                        avatarView.setImageBitmap(RoundImageHelper.getRoundedCornerBitmap(loadedImage));
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
        }

        try {
            // The label uses the package's versionName; a NameNotFoundException is only logged and
            // leaves the label as it was.
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            String version = pInfo.versionName;
            ((TextView)getView().findViewById(R.id.version)).setText("Version " + version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView)getView().findViewById(R.id.userName)).setText(credential.getClientName());
        ((TextView)getView().findViewById(R.id.email)).setText(credential.getClientEmail());
	}

	private View.OnClickListener logoutListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            logout();
        }
    };

    private View.OnClickListener changeProfilePictureListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            changeProfilePicture();
        }
    };

    private View.OnClickListener changeCountryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            changeCountry();
        }
    };

    /**
     * The host must be a MainActivity. The session is closed and the SIGN_OUT event tracked while
     * getActivity() is still usable, and the activity finishes last.
     */
    public void logout() {
        ((MainActivity)getActivity()).closeSession();
        ((MainApp) getActivity().getApplicationContext()).trackEvent("SIGN_OUT", null);
        getActivity().finish();
    }

    public void changeCountry() {
        Intent i = new Intent(getActivity(), SetLocationActivity.class);
        startActivity(i);
    }

    public void changeProfilePicture() {
        // Let the user pick camera, gallery or cancel; the result arrives in onActivityResult
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Item order is 0 camera, 1 gallery and 2 cancel, which the switch below relies on; cancel
        // does nothing and the dialog closes on any choice.
        builder.setTitle(getResources().getString(R.string.method_changeProfile_alert_title))
                .setItems(new String[]{getResources().getString(R.string.method_changeProfile_alert_item_camera), getResources().getString(R.string.method_changeProfile_alert_item_gallery), getResources().getString(R.string.method_changeProfile_alert_item_cancel)}, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                takePicture();
                                break;
                            case 1:
                                chooseGallery();
                                break;

                            case 2:
                                break;
                        }

                    }
                });
        builder.create().show();
    }

    private void chooseGallery() {

        // The picked image's Uri comes back through data.getData() under SELECT_GALLERY_CODE.
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, SELECT_GALLERY_CODE);
    }

    private void takePicture() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // EXTRA_OUTPUT asks the camera to write the picture to new_picture.jpg in the app
        // directory, so onActivityResult reads that file rather than the returned Intent.
        cameraIntent.putExtra("return-data", true);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(DownloadHelper.getAppDirectoryFile("new_picture.jpg")));
        startActivityForResult(cameraIntent, TAKE_PHOTO_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case TAKE_PHOTO_CODE:
                if (resultCode == Activity.RESULT_OK) {

                    // Rebuilds the same path that takePicture passed to the camera; the two file
                    // names must match.
                    File file = DownloadHelper.getAppDirectoryFile("new_picture.jpg");
                    Uri photoUri = Uri.fromFile(file);
                    BitmapUtil bmpUtil = new BitmapUtil(photoUri.getPath());
                    bmpUtil.scale();

                    // The scaled image is saved before uploadAvatar sends the file with the MIME
                    // type BitmapUtil reports.
                    bmpUtil.saveToFile(bmpUtil.getFilename());
                    uploadAvatar(file, bmpUtil.getMimeType());
                    ((ImageView) getView().findViewById(R.id.imageView)).setImageBitmap(RoundImageHelper.getRoundedCornerBitmap(bmpUtil.getBitmap()));
                } else {
                    Log.d(TAG, "Camera cancelled");
                }
                break;
            case SELECT_GALLERY_CODE:

                // Unlike the camera branch, this one needs data, because the chosen image's Uri
                // arrives only in the returned Intent.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    File file = DownloadHelper.getAppDirectoryFile("image.jpg");
                    try {
                        Uri selectedImage = data.getData();

                        // The whole image is decoded from the content resolver stream, which is
                        // then closed; BitmapUtil gets the bitmap, its Uri and the activity.
                        InputStream image_stream = getActivity().getContentResolver().openInputStream(selectedImage);
                        Bitmap bitmap = BitmapFactory.decodeStream(image_stream);
                        image_stream.close();
                        BitmapUtil bmpUtil = new BitmapUtil(bitmap, selectedImage, getActivity());
                        bmpUtil.scale();
                        // The scaled picture is written into image.jpg in the app directory, and
                        // that file is what gets uploaded.
                        bmpUtil.saveToFile(file.getAbsolutePath());

                        ((ImageView) getView().findViewById(R.id.imageView)).setImageBitmap(RoundImageHelper.getRoundedCornerBitmap(bmpUtil.getBitmap()));
                        uploadAvatar(file, bmpUtil.getMimeType());
                    } catch (IOException e) {

                        // An IOException while opening, closing or saving skips the upload,
                        // because uploadAvatar comes later in the try block; the user sees the
                        // not-updated toast.
                        e.printStackTrace();
                        Toast.makeText(getActivity(), R.string.subclass_AvatarTask_postExec_avatar_notupdated, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Log.d(TAG, "gallery cancelled");
                }
                break;
        }
    }

    /**
     * Uploads under the client id from Credential. Each toast is wrapped in a try because the
     * callback may arrive after detach, when getResources() throws.
     */
    void uploadAvatar(File avatarFile, String mime) {

        Credential credential = new Credential();
        APIBackend.updateAvatar(credential.getClientId(), avatarFile, mime,
                new LTCallback<Person>(getActivity()) {
                    @Override
                    public void processData(Person person) {
                        try {
                            String message = getResources().getString(R.string.subclass_AvatarTask_postExec_avatar_updated);
                            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Only the success path updates the stored avatar, so the next setupUI
                        // loads the server's value.
                        Credential credential = new Credential();
                        credential.setAvatar(person.avatar);
                        Log.d("LT", "Avatar Updated");
                    }

                    @Override
                    public void finishLoading() {

                    }

                    @Override
                    public void failure(RetrofitError error) {
                        try {
                            String message = getResources().getString(R.string.subclass_AvatarTask_postExec_avatar_notupdated);
                            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Log.d("LT", "Avatar Failed");
                        // LTCallback's default failure handling runs after this fragment's own
                        // toast and log line.
                        super.failure(error);
                    }
                });
    }

    @Override
	protected int getLayout() {
		return R.layout.fragment_profile;
	}

	/**
	 * The toolbar title comes from a string resource, resolved on each call.
	 */
	@Override
	public String getTitle() {
		return getString(R.string.title_activity_profile);
	}
}
