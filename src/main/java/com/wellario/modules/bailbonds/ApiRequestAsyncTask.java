/*
 * Base for background server calls tied to a Fragment. Subclasses implement performRequest, and
 * doInBackground runs it, catching any Exception into mError and returning null. onPostExecute
 * runs on the main thread and turns a stored error into a message for processError, which shows it
 * as a toast.
 */
package com.wellario.modules.bailbonds;

import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

/** Runs performRequest in the background; whatever it throws is shown to the user once it is done. */
public abstract class ApiRequestAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    private static final String TAG = ApiRequestAsyncTask.class.getSimpleName();

    private final Fragment mFragment;
    private Exception mError;

    public ApiRequestAsyncTask(Fragment fragment) {
        mFragment = fragment;
    }

    protected abstract Result performRequest(Params... params) throws Exception;

    @Override
    protected Result doInBackground(Params... params) {
        try {
            return performRequest(params);
        } catch (Exception e) {
            Log.w(TAG, "Request failed", e);
            mError = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        // Subclasses that override onPostExecute must call super, or errors are never shown.
        if (mError != null) {
            // Falls back to toString when the exception carries no message, so the user still sees
            // the exception's class name.
            processError(mError.getMessage() != null ? mError.getMessage() : mError.toString());
        }
    }

    protected void processError(String message) {
        // The fragment may be detached by the time the request ends; the error is then dropped
        // instead of being shown with a null context.
        if (mFragment.getActivity() != null) {
            showError(message);
        }
    }

    protected void showError(String message) {
        Toast.makeText(mFragment.getActivity(), message, Toast.LENGTH_LONG).show();
    }
}
