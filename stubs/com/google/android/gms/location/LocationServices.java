// Stand-in for Google Play services' LocationServices (see README): the fused location API is
// served from Android's own LocationManager (GPS provider), as no machine here has Play services.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class LocationServices {
    public static final Api API = new Api();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static class FusedLocationProviderApi {
        private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

        private static LocationManager locationManager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }
        /**
         * Fixes reach the listener on the main thread at the request's interval.
         */
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            removeLocationUpdates(client, listener);
            android.location.LocationListener forward = listener::onLocationChanged;
            listeners.put(listener, forward);
            // Only the interval is passed on; the fastest interval and priority are ignored here,
            // though Play services' fused provider uses both.
            locationManager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0, forward, Looper.getMainLooper());
        }
        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener forward = listeners.remove(listener);
            if (forward != null) locationManager(client).removeUpdates(forward);
        }
        /**
         * Reads only the GPS provider's last fix, not a fused one.
         */
        public Location getLastLocation(GoogleApiClient client) {
            return locationManager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
    }
}
