// Stand-in for Google Play services (not served by the registries): only the members this app calls.
// It hands on to android.location.LocationManager; it connects while location is enabled on the phone.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

public class LocationClient implements GooglePlayServicesClient {
    public static final String KEY_LOCATION_CHANGED = LocationManager.KEY_LOCATION_CHANGED;

    private final LocationManager mLocationManager;
    private final ConnectionCallbacks mCallbacks;
    private final OnConnectionFailedListener mFailedListener;

    public LocationClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        mCallbacks = callbacks;
        mFailedListener = failedListener;
    }

    @Override
    public void connect() {
        // Unlike Play services, which connects asynchronously, this calls back synchronously
        // inside connect and fails only when location is off.
        if (mLocationManager == null || !mLocationManager.isLocationEnabled()) {
            mFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_DISABLED, null));
        } else {
            mCallbacks.onConnected(null);
        }
    }

    @Override
    public void disconnect() {
        // Nothing is held open between calls
    }

    public void requestLocationUpdates(LocationRequest request, PendingIntent callbackIntent) {
        // Unlike the fused provider, this picks one raw GPS or network provider and uses only the
        // request's priority and interval.
        String provider = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        mLocationManager.requestLocationUpdates(provider, request.getInterval(), 0, callbackIntent);
    }

    public void removeLocationUpdates(PendingIntent callbackIntent) {
        mLocationManager.removeUpdates(callbackIntent);
    }
}
