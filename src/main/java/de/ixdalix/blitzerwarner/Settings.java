package de.ixdalix.blitzerwarner;

import com.google.android.gms.location.LocationRequest;

/**
 * Global mutable settings; COLOR_MODE is shared by MainActivity and its click handler.
 */
public class Settings {
    // .t GPS Settings // Update 3x pro Sekunde
    public static int UPDATE_INTERVAL_MS = 333;
    public static int REQUEST_PRIORITY = LocationRequest.PRIORITY_HIGH_ACCURACY;
    // .t Network cameras
    public static int LOCAL_LIMIT_RADIUS_KM = 6; // Radius of assets
    public static float VISIBLE_CAMERA_RADIUS = 0.5f; // in km
    // .t Design
    public static int MAX_PROGRESS = 300; // ab welcher Distanz sich die progressbar fuellt (in meter)

    // .s __________________________________________________________________________________________
    public static ColorMode COLOR_MODE = ColorMode.DAY;
}
