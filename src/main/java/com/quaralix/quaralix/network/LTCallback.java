/*
 * Adapts Retrofit's success and failure callbacks into two hooks for subclasses: processData
 * receives the parsed body on success, and finishLoading runs after either outcome. Each hook runs
 * in its own try block, so an exception in processData or in the error reporting is printed and
 * finishLoading is still called. On failure the error is logged and, when a context was given, a
 * short no-connection toast is shown unless the callback is silent.
 */
package com.quaralix.quaralix.network;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.quaralix.quaralix.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * This callback helps us manage errors and loading for network requests.
 */
public abstract class LTCallback<T> implements Callback<T> {
    private static final String LOG_TAG = LTCallback.class.getSimpleName();
    private final Context context;
    /**
     * When true, failures are only logged instead of shown as a toast; only the constructor sets
     * it.
     */
    private boolean silent;

    public LTCallback(Context context) {
        this(context, false);
    }

    public LTCallback(Context context, boolean silent) {
        this.context = context;
        this.silent = silent;
    }

    public abstract void processData(T data);

    /**
     * Invoked once the request has finished, whether it succeeded or failed.
     */
    public abstract void finishLoading();

    @Override
    public void success(T data, Response response) {
        try {
            Log.d("NETWORK", "Success callback [" + response.getStatus() + "] " + response.getUrl());
            processData(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            finishLoading();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void failure(RetrofitError error) {

        try {
            // A missing message, or the literal text "null", is logged as a likely lost connection
            // rather than as a server error.
            if (error.getLocalizedMessage() == null || error.getLocalizedMessage().equals("null")) {
                Log.d(LOG_TAG, "No data connection?");
            } else {
                Log.d(LOG_TAG, "An error has occurred calling: " + error.getUrl() + " [" + (error.getResponse() != null ? error.getResponse().getStatus() : "") + "] " +
                        error.getLocalizedMessage());

            }

            // A null context, as EmptyCallback passes, skips the user message entirely; otherwise
            // every failure, whatever its cause, gets the same no-connection text.
            if (context != null) {
                String message = context.getResources().getString(R.string.no_connection_message);
                if (!silent) {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                } else {
                    Log.d(LOG_TAG, "No data connection");
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        try {
            finishLoading();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
