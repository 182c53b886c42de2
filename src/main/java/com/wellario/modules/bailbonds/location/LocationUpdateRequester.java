/*
 * Registers for location updates that are delivered to ReceiveLocationIntentService through a
 * PendingIntent rather than a listener. requestLocationUpdates stores the LocationRequest and
 * starts an asynchronous connect. onConnected registers the request with the PendingIntent and
 * disconnects at once. mInProgress marks an open attempt and each callback clears it, and a
 * failure is either resolved through an Activity or reported as a notification.
 */
package com.wellario.modules.bailbonds.location;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationRequest;
import com.wellario.modules.bailbonds.BBNotifications;

public class LocationUpdateRequester implements
        GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {

    /**
     * Request code passed to startResolutionForResult; it is public so an Activity can compare it
     * with the code it receives in onActivityResult.
     */
    public static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 30001;

    private static final String TAG = LocationUpdateRequester.class.getSimpleName();
    private static final boolean DEBUG = false;

    private Context mContext;

    private boolean mInProgress = false;

    private LocationClient mLocationClient;

    private LocationRequest mLocationRequest;

    public LocationUpdateRequester(Context context) {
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

    public PendingIntent getRequestPendingIntent() {
        return getRequestPendingIntent(mContext);
    }

    /**
     * Every call builds an equal Intent with request code 0, so each call yields the same
     * PendingIntent. FLAG_UPDATE_CURRENT keeps that existing PendingIntent and only replaces its
     * extras. A caller can therefore obtain, from any Context, a PendingIntent equal to the
     * registered one, for example to remove the updates later.
     */
    public static PendingIntent getRequestPendingIntent(Context context) {
        Intent intent = new Intent(context, ReceiveLocationIntentService.class);
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public void requestLocationUpdates(LocationRequest request) throws UnsupportedOperationException {
        // A request already in progress is silently ignored
        if (!mInProgress) {
            mInProgress = true;
            mLocationRequest = request;
            getLocationClient().connect();
        }
    }

    private LocationClient getLocationClient() {
        if (mLocationClient == null) {
            mLocationClient = new LocationClient(mContext, this, this);
        }
        return mLocationClient;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // requestLocationUpdates stored mLocationRequest before calling connect, so it is set by
        // the time this callback runs.
        getLocationClient().requestLocationUpdates(mLocationRequest, getRequestPendingIntent());

        getLocationClient().disconnect();

        mInProgress = false;
    }

    @Override
    public void onDisconnected() {
        mInProgress = false;
        mLocationClient = null;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        mInProgress = false;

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
