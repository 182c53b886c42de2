/*
 * Looks up the street address of a Location off the main thread and hands it to an
 * AsyncTaskListener. Each getAddress call starts a new AsyncTask. doInBackground asks the Geocoder
 * for at most one match and joins its address lines. onPostExecute then passes that string to the
 * listener on the main thread, or null when there is no match or the lookup throws IOException.
 */
package com.wellario.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;

import com.wellario.util.AsyncTaskListener;

import java.io.IOException;
import java.util.List;

/** Looks up the address of a location in the background; the listener gets it as one line, or null. */
public class AsyncGeocoder {
    private final Geocoder mGeocoder;
    private final AsyncTaskListener mListener;

    public AsyncGeocoder(Context context, AsyncTaskListener listener) {
        mGeocoder = new Geocoder(context);
        mListener = listener;
    }

    public void getAddress(final Location location) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    // Only the first match is used, so the maximum result count is 1.
                    List<Address> addresses = mGeocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    if (addresses == null || addresses.isEmpty()) {
                        return null;
                    }
                    Address address = addresses.get(0);
                    StringBuilder line = new StringBuilder();
                    // getMaxAddressLineIndex is inclusive, hence <=; with no lines it is -1, the
                    // loop is skipped and an empty string, not null, is returned. For example,
                    // lines "1 Main St" and "Springfield" become "1 Main St, Springfield".
                    for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                        line.append(i > 0 ? ", " : "").append(address.getAddressLine(i));
                    }
                    return line.toString();
                } catch (IOException e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String address) {
                mListener.asyncTaskFinished(address);
            }
        }.execute();
    }
}
