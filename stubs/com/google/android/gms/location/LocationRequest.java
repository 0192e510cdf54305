// Stand-in for Google Play services' LocationRequest (see README): how often fixes are wanted.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long interval;
    long fastestInterval;
    int priority;

    /**
     * These setters return void here; Play services' setters return the request.
     */
    public void setInterval(long millis) { interval = millis; }
    public void setFastestInterval(long millis) { fastestInterval = millis; }
    public void setPriority(int priority) { this.priority = priority; }
}
