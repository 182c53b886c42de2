// Stand-in for Google Play services (not served by the registries): only the members this app calls.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

/** Why a client could not connect, and the intent that may resolve it. */
public class ConnectionResult {
    public static final int SERVICE_DISABLED = 3;

    private final int mErrorCode;
    private final PendingIntent mResolution;

    public ConnectionResult(int errorCode, PendingIntent resolution) {
        mErrorCode = errorCode;
        mResolution = resolution;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public boolean hasResolution() {
        return mResolution != null;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        activity.startIntentSenderForResult(mResolution.getIntentSender(), requestCode, null, 0, 0, 0);
    }
}
