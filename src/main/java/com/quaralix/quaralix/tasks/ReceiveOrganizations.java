package com.quaralix.quaralix.tasks;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.quaralix.quaralix.models.Organization;
import com.quaralix.quaralix.network.LTCallback;

import retrofit.client.Response;

/**
 * Stores the organizations received from the server off the main thread. Afterwards, on the main
 * thread, the sync dialog is closed and the caller's callback gets the same array and response.
 */
public class ReceiveOrganizations extends AsyncTask<Void, Void, Void> {

    private final Organization[] organizations;
    private final ProgressDialog progressDialog;
    private final LTCallback<Organization[]> callback;
    private final Response response;

    public ReceiveOrganizations(Organization[] organizations, ProgressDialog progressDialog,
                                LTCallback<Organization[]> callback, Response response) {
        this.organizations = organizations;
        this.progressDialog = progressDialog;
        this.callback = callback;
        this.response = response;
    }

    @Override
    protected Void doInBackground(Void... params) {
        for (Organization organization : organizations) {
            Organization.saveOrUpdate(organization);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // The dialog is only shown on the first sync, and its window may already be gone if the
        // screen was closed meanwhile, so dismissing it must not stop the callback.
        try {
            if (progressDialog.isShowing()) progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        callback.success(organizations, response);
    }
}
