package com.quaralix.quaralix.tasks;

import android.os.AsyncTask;

import com.quaralix.quaralix.models.Organization;
import com.quaralix.quaralix.network.LTCallback;

import retrofit.client.Response;

/**
 * Stores one organization fetched from the server off the main thread, then hands the fetched
 * object (with its profile, which is not stored) to the callback on the main thread.
 */
public class SaveOrUpdateOrganizationTask extends AsyncTask<Void, Void, Void> {

    private final Organization organization;
    private final LTCallback<Organization> callback;
    private final Response response;

    public SaveOrUpdateOrganizationTask(Organization organization, LTCallback<Organization> callback, Response response) {
        this.organization = organization;
        this.callback = callback;
        this.response = response;
    }

    @Override
    protected Void doInBackground(Void... params) {
        Organization.saveOrUpdate(organization);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        callback.success(organization, response);
    }
}
