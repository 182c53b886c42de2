/*
 * Handles intents that carry a location fix, on the IntentService worker thread. It wraps the
 * Location extra in a BBLocation and sends it through OsaApi or CaptiraApi, as isOsaMode decides.
 * It then removes the location updates registered with LocationUpdateRequester's PendingIntent, so
 * updates stop once a fix is handled.
 */
package com.wellario.modules.bailbonds.location;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.location.LocationClient;
import com.wellario.modules.bailbonds.BBUtils;
import com.wellario.modules.bailbonds.CaptiraApi;
import com.wellario.modules.bailbonds.OsaApi;
import com.wellario.modules.bailbonds.model.BBLocation;

/** Reports a location fix to the server the phone is registered with, then stops the updates. */
public class ReceiveLocationIntentService extends IntentService {
    private static final String TAG = ReceiveLocationIntentService.class.getSimpleName();

    public ReceiveLocationIntentService() {
        // The name is given to the worker thread.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Location location = intent.getParcelableExtra(LocationClient.KEY_LOCATION_CHANGED);
        if (location == null) {
            // An intent without a fix returns here, leaving the updates running.
            return;
        }
        try {
            if (BBUtils.isOsaMode(this)) {
                OsaApi.getInstance(this).sendLocation(new BBLocation(location));
            } else {
                CaptiraApi.getInstance(this).sendLocation(new BBLocation(location));
            }
        } catch (Exception e) {
            // A failed report is only logged and not retried; the updates below are removed
            // anyway.
            Log.w(TAG, "Location report failed", e);
        }
        new LocationUpdateRemover(this).removeLocationUpdates(LocationUpdateRequester.getRequestPendingIntent(this));
    }
}
