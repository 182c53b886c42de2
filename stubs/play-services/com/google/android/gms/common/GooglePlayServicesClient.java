// Stand-in for Google Play services (not served by the registries): only the members this app calls.
package com.google.android.gms.common;

import android.os.Bundle;

public interface GooglePlayServicesClient {
    void connect();

    void disconnect();

    interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onDisconnected();
    }

    interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
