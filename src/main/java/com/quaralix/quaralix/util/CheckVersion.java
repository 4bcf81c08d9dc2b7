package com.quaralix.quaralix.util;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.util.Log;

import com.quaralix.quaralix.BuildConfig;
import com.quaralix.quaralix.R;
import com.quaralix.quaralix.core.activities.MainActivity;
import com.quaralix.quaralix.network.APIBackend;
import com.quaralix.quaralix.network.LTCallback;

import org.json.JSONObject;

import retrofit.RetrofitError;

/**
 * Asks the server whether this version of the app is still supported. When it is, the version is
 * not asked again and MainActivity loads; when it must be updated, the person is told and nothing
 * loads. Without an answer MainActivity loads anyway and the next resume asks again.
 */
public class CheckVersion {
    private static final String LOG_TAG = CheckVersion.class.getSimpleName();

    private final MainActivity activity;

    public CheckVersion(MainActivity mainActivity) {
        this.activity = mainActivity;

        APIBackend.clientVersion(getVersionName(), new LTCallback<JSONObject>(activity) {
            @Override
            public void processData(JSONObject data) {
                if (data != null && data.optBoolean("must_update")) {
                    Log.d(LOG_TAG, "This version must be updated");
                    new AlertDialog.Builder(activity)
                            .setTitle(activity.getString(R.string.update_required_title))
                            .setMessage(activity.getString(R.string.update_required_message))
                            .setPositiveButton(activity.getString(R.string.action_ok), null)
                            .show();
                } else {
                    activity.setVersionNumberCheck(false);
                    activity.load();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                super.failure(error);
                // The app stays usable offline; versionNumberCheck stays true.
                activity.load();
            }

            @Override
            public void finishLoading() {

            }
        });
    }

    private String getVersionName() {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return BuildConfig.VERSION_NAME;
        }
    }
}
