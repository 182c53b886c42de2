/*
 * Copies the four values of an android Location that the servers take and turns them into request
 * parameters.
 */
package com.wellario.modules.bailbonds.model;

import android.location.Location;

import java.util.LinkedHashMap;
import java.util.Map;

/** A location fix as the bail servers receive it. */
public class BBLocation {

    private final double latitude;

    private final double longitude;

    /**
     * The Location's accuracy radius; 0 when the fix has none.
     */
    private final float accuracy;

    /**
     * Fix time in milliseconds since the epoch, UTC.
     */
    private final long time;

    public BBLocation(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        accuracy = location.getAccuracy();
        time = location.getTime();
    }

    /** The request parameters that describe this fix. */
    public Map<String, String> toParameters() {
        // Insertion order is kept, so the form body lists Latitude, Longitude, Accuracy, Time in
        // that order. A new map per call lets callers add their own fields. Example: a latitude of
        // 47.6 is sent as "47.6".
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("Latitude", String.valueOf(latitude));
        params.put("Longitude", String.valueOf(longitude));
        params.put("Accuracy", String.valueOf(accuracy));
        params.put("Time", String.valueOf(time));
        return params;
    }

}
