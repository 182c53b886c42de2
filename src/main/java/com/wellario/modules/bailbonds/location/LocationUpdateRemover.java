/*
 * Stops location updates that were registered against a PendingIntent, using a one-shot Play
 * services LocationClient connection. removeLocationUpdates stores the intent and starts an
 * asynchronous connect, and the real work happens in onConnected, which removes the updates,
 * cancels the intent and disconnects. mInProgress marks an open attempt and each of the three
 * callbacks clears it, so a second call can only succeed after one of them has run.
 */
package com.wellario.modules.bailbonds.location;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.wellario.modules.bailbonds.BBNotifications;

public class LocationUpdateRemover implements
        GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {

    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 4000;

    private static final String TAG = LocationUpdateRemover.class.getSimpleName();
    private static final boolean DEBUG = false;

    private Context mContext;

    /**
     * Set on entry to removeLocationUpdates and cleared by every callback; the public setter lets
     * a caller reset it directly.
     */
    private boolean mInProgress = false;

    private PendingIntent mCurrentIntent;

    private LocationClient mLocationClient;

    public LocationUpdateRemover(Context context) {
        mContext = context;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public void setInProgressFlag(boolean flag) {
        mInProgress = flag;
    }

    public boolean getInProgressFlag() {
        return mInProgress;
    }

    /**
     * Throws UnsupportedOperationException while an earlier call has not reached a callback,
     * instead of replacing the stored intent mid-attempt.
     */
    public void removeLocationUpdates(PendingIntent requestIntent) {
        if (mInProgress) {
            throw new UnsupportedOperationException();
        }
        mInProgress = true;
        mCurrentIntent = requestIntent;
        getLocationClient().connect();
    }

    private LocationClient getLocationClient() {
        if (mLocationClient == null) {
            mLocationClient = new LocationClient(mContext, this, this);
        }
        return mLocationClient;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        getLocationClient().removeLocationUpdates(mCurrentIntent);
        // Cancelling the PendingIntent after the removal means it can no longer be sent by anyone
        // holding it.
        mCurrentIntent.cancel();
        getLocationClient().disconnect();
        mInProgress = false;
    }

    @Override
    public void onDisconnected() {
        mInProgress = false;
        // Dropping the client makes the next getLocationClient call build a new one.
        mLocationClient = null;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        mInProgress = false;

        // Resolution needs an Activity to start from; the outcome returns to that Activity with
        // request code 4000.
        if (mContext instanceof Activity && connectionResult.hasResolution()) {
            try {
                connectionResult.startResolutionForResult((Activity) mContext, CONNECTION_FAILURE_RESOLUTION_REQUEST);
            } catch (IntentSender.SendIntentException e) {
                Log.w(TAG, "GMS error resolution failed", e);
            }
        } else {
            // Without an activity to resolve the error, notify the user instead
            BBNotifications.sendPlayServicesErrorNotification(connectionResult.getErrorCode(), mContext);
        }
    }

}
