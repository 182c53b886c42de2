/*
 * Tracks the device location by registering itself as LocationListener with every provider enabled
 * at start, and forwards to a BestLocationEstimateListenerAdapter each fix that beats the current
 * best. startUpdatingLocation can first seed the estimate with each provider's last known fix,
 * then requests live updates; stopUpdatingLocation removes all of them. Seeded and live fixes
 * share mBestLocation. setMinTime and setNotifiesLastKnownLocation only take effect if they are
 * called before startUpdatingLocation.
 */
package com.wellario.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

/** Listens to every enabled location provider and reports each better estimate of the location. */
public class SimpleLocationManager implements LocationListener {
    private static final String TAG = SimpleLocationManager.class.getSimpleName();
    /**
     * In milliseconds: a fix more than one minute newer than the best one replaces it, even when
     * it is less accurate.
     */
    private static final long STALE_AGE = 60000;

    private final LocationManager mLocationManager;
    private final BestLocationEstimateListenerAdapter mListener;
    /**
     * Minimum time in milliseconds between updates, passed to requestLocationUpdates; 0 takes
     * updates as often as the provider gives them.
     */
    private long mMinTime = 0;
    private boolean mNotifiesLastKnownLocation = true;
    private Location mBestLocation;

    public SimpleLocationManager(Context context, BestLocationEstimateListenerAdapter listener) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        mListener = listener;
    }

    public SimpleLocationManager setMinTime(long minTime) {
        mMinTime = minTime;
        return this;
    }

    public SimpleLocationManager setNotifiesLastKnownLocation(boolean notifies) {
        mNotifiesLastKnownLocation = notifies;
        return this;
    }

    public void startUpdatingLocation() {
        // getProviders(true) lists only enabled providers; a provider enabled later is not
        // subscribed, since onProviderEnabled does nothing.
        for (String provider : mLocationManager.getProviders(true)) {
            if (mNotifiesLastKnownLocation) {
                Location last = mLocationManager.getLastKnownLocation(provider);
                if (last != null) {
                    // Cached fixes go through the same comparison as live ones, so an old last
                    // known fix can be the first estimate reported.
                    onLocationChanged(last);
                }
            }
            // A minimum distance of 0 means updates are not filtered by how far the device moved.
            mLocationManager.requestLocationUpdates(provider, mMinTime, 0, this);
        }
    }

    public void stopUpdatingLocation() {
        mLocationManager.removeUpdates(this);
    }

    /**
     * Accuracy is a radius, so a lower value is better, and an equal one also wins. Example: the
     * best fix has accuracy 20 at time T. A fix with accuracy 30 at T+30000 is ignored, while the
     * same fix at T+61000 replaces it because it is more than STALE_AGE newer.
     */
    @Override
    public void onLocationChanged(Location location) {
        // Better when there is none yet, when it is more accurate, or when the best one is stale
        if (mBestLocation == null || location.getAccuracy() <= mBestLocation.getAccuracy()
                || location.getTime() - mBestLocation.getTime() > STALE_AGE) {
            mBestLocation = location;
            mListener.onBestLocationEstimateChanged(location);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * Meant to be subclassed to receive estimates; by itself it only logs each one when built with
     * logEstimates true.
     */
    public static class BestLocationEstimateListenerAdapter {
        private final boolean mLogEstimates;

        public BestLocationEstimateListenerAdapter(boolean logEstimates) {
            mLogEstimates = logEstimates;
        }

        public void onBestLocationEstimateChanged(Location newLocation) {
            if (mLogEstimates) {
                Log.d(TAG, "Best location estimate: " + newLocation);
            }
        }
    }
}
