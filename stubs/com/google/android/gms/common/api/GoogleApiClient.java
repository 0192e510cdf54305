// Stand-in for Google Play services' GoogleApiClient (see README): no machine here has the Google
// Play services app, so this client connects to Android's own LocationManager instead.
package com.google.android.gms.common.api;

import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }
    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final GoogleApiClient client;

        public Builder(Context context) { client = new GoogleApiClient(context); }
        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) { client.callbacks = callbacks; return this; }
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) { client.failedListener = listener; return this; }
        /**
         * The api is ignored here and build never checks that one was added, while Play services'
         * build throws when no API has been added.
         */
        public Builder addApi(Api api) { return this; }
        public GoogleApiClient build() { return client; }
    }

    private final Context context;
    private ConnectionCallbacks callbacks;
    private OnConnectionFailedListener failedListener;
    private boolean connected;

    private GoogleApiClient(Context context) { this.context = context; }

    public Context getContext() { return context; }

    /**
     * Reports on the main thread, as the real client does: connected when there is a LocationManager.
     */
    public void connect() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                if (context.getSystemService(Context.LOCATION_SERVICE) instanceof LocationManager) {
                    connected = true;
                    if (callbacks != null) callbacks.onConnected(null);
                }
                else if (failedListener != null) {
                    failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
                }
            }
        });
    }
    public void disconnect() { connected = false; }
    public boolean isConnected() { return connected; }
}
