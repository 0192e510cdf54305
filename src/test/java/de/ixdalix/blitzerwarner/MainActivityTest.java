/*
 * Runs MainActivity under Robolectric and checks what it shows, plays and asks for as GPS fixes
 * arrive. Each test calls start before anything else, since drive and the view helpers read the
 * controller and activity that start sets. start builds and shows the activity and dismisses the
 * info screen. drive turns a distance from a camera into a fix, stamps it one second after the
 * last and idles the main looper, so the activity has handled it before the asserts run.
 */
package de.ixdalix.blitzerwarner;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.location.LocationManager.GPS_PROVIDER;
import static android.os.Looper.getMainLooper;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import com.google.android.gms.common.ConnectionResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs MainActivity as the device would: the test only grants permissions, switches GPS, feeds
 * fixes along the road of res/raw/osm (longitude 8, cameras at latitude 50.00, 50.02, 50.04, ...)
 * and registers media info for the sounds.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * toRadians(6378.137) = 6378.137 × π / 180 ≈ 111.32 km per degree of latitude, the figure
     * RulesTest expects from Coord.distance, so distances fed here match what the app measures.
     */
    private static final double KM_PER_DEGREE = Math.toRadians(6378.137);

    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Fix time in milliseconds; it starts at 0 for each test and rises by 1000 with each fix.
     */
    private long time;

    @Before public void device() {
        // Every media source reports a 200 ms length and no preparation delay; Robolectric's
        // ShadowMediaPlayer throws on a data source it has no info for.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(200, 0));
    }

    /** Launches the app, taps the info screen and lets its fade end. */
    private void start(boolean permission) {
        // Granted before the activity is built, so the activity already holds the permission when
        // it starts.
        if (permission) shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.findViewById(R.id.splashFrame).performClick();
        // 1100 ms of main-looper time lets the splash fade finish; the start test checks that
        // splashFrame is gone afterwards.
        ShadowLooper.idleMainLooper(1100, MILLISECONDS);
    }

    /** Feeds a fix on the road, kmFromCamera south (negative: north) of the camera at that latitude. */
    private void drive(double cameraLat, double kmFromCamera) {
        Location location = new Location(GPS_PROVIDER);
        // South means lower latitude: drive(50.00, 0.7) gives 50 − 0.7 / 111.32 ≈ 49.99371, which
        // is 700 m south of the camera.
        location.setLatitude(cameraLat - kmFromCamera / KM_PER_DEGREE);
        location.setLongitude(8);
        time += 1000;
        location.setTime(time);
        // Elapsed realtime in nanoseconds is the same time × 1,000,000, so both clocks of the fix
        // agree.
        location.setElapsedRealtimeNanos(time * 1000000);
        shadowOf(locationManager).simulateLocation(location);
        // Runs the location callback, and whatever it posts, before the caller asserts.
        shadowOf(getMainLooper()).idle();
    }

    private int statusIcon() {
        // The drawable's source resource id tells which icon the activity set.
        return shadowOf(((ImageView) activity.findViewById(R.id.image_status)).getDrawable()).getCreatedFromResId();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String latestDialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test public void start() {
        start(true);
        assertNull(activity.findViewById(R.id.splashFrame));
        // Before any fix, the status shows the GPS icon.
        assertEquals(R.drawable.gps, statusIcon());
        drive(50.00, 0.7);
        assertEquals(R.drawable.freeway, statusIcon());
    }

    @Test public void gpsOffShowsDialogThatOpensLocationSettings() {
        shadowOf(locationManager).setProviderEnabled(GPS_PROVIDER, false);
        start(true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.title_no_gps), shadowOf(dialog).getTitle().toString());
        assertEquals(app.getString(R.string.msg_no_gps), latestDialogMessage());
        assertEquals(app.getString(R.string.btn_activate_gps), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // The positive button starts the system location settings screen.
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        // the client connected all the same: once GPS is on, its fixes arrive
        shadowOf(locationManager).setProviderEnabled(GPS_PROVIDER, true);
        drive(50.00, 0.7);
        assertEquals(R.drawable.freeway, statusIcon());
    }

    @Test public void missingPermissionIsAskedForAndRefusalWarns() {
        start(false);
        // 234 is the request code the activity uses for its permission request.
        assertEquals(234, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        drive(50.00, 0.7);
        // Without the permission, a fix does not change the status.
        assertEquals(R.drawable.gps, statusIcon());
        activity.onRequestPermissionsResult(234, new String[]{ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ACHTUNG: Fehlende Berechtigung"));
    }

    @Test public void cameraWarningAlongTheRoad() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        start(true);
        drive(50.00, 0.7);
        // The first fix builds the local camera set, and a toast reports how many cameras it
        // holds.
        assertEquals("Es wurden 5 Blitzer in der Nähe gefunden.", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.freeway, statusIcon());

        drive(50.00, 0.4);
        assertEquals(R.drawable.warning, statusIcon());
        // At 400 m the warning raises the music stream to 15 and vibrates; 300 ms later, past the
        // 200 ms beep, the volume is back at 0.
        assertEquals(15, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(shadowOf(vibrator).isVibrating());
        ShadowLooper.idleMainLooper(300, MILLISECONDS);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // every player of the beep is released
        assertFalse(players.isEmpty());
        for (ShadowMediaPlayer player : players) assertEquals(ShadowMediaPlayer.State.END, player.getState());

        drive(50.00, 0.1);
        ProgressBar ring = activity.findViewById(R.id.distanceViewRound);
        assertEquals(R.drawable.maxspeed, statusIcon());
        // At 100 m the distance text reads about 100 m, and the ring's progress is 300 minus the
        // distance, so the ring fills as the camera nears.
        int meters = Integer.parseInt(text(R.id.text_distance).replace(" m", ""));
        assertTrue(Math.abs(meters - 100) <= 1);
        assertEquals(300 - meters, ring.getProgress());
        assertEquals("50", text(R.id.text_maxspeed));

        // passing: closest at 10 m, then 20 m beyond; the passed camera is no longer the target
        drive(50.00, 0.01);
        drive(50.00, -0.02);
        drive(50.00, -0.1);
        // The next camera, at 50.02, is about 2.1 km north of this fix, so 100 m past the first
        // camera the status falls back to the freeway icon.
        assertEquals(R.drawable.freeway, statusIcon());
        drive(50.00, -0.2);
        assertEquals(R.drawable.freeway, statusIcon());

        // the next camera has no speed limit: the sign is hidden
        drive(50.04, 0.1);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.image_status).getVisibility());
        assertEquals("", text(R.id.text_maxspeed));
    }

    @Test public void tapSwitchesDayAndNight() {
        start(true);
        drive(50.00, 0.7);
        View mainFrame = activity.findViewById(R.id.mainFrame);
        mainFrame.performClick();
        // A tap on mainFrame switches to the dark scheme, with grey 0xFF777777 text and the _dark
        // icon; a second tap restores 0xFF999999 and the light icon.
        assertEquals(0xFF777777, ((TextView) activity.findViewById(R.id.text_distance)).getCurrentTextColor());
        assertEquals(R.drawable.freeway_dark, statusIcon());
        mainFrame.performClick();
        assertEquals(0xFF999999, ((TextView) activity.findViewById(R.id.text_distance)).getCurrentTextColor());
        assertEquals(R.drawable.freeway, statusIcon());
    }

    @Test public void pauseStopsUpdatesAndResumeOrRestartBringsThemBack() {
        start(true);
        drive(50.00, 0.7);
        controller.pause();
        drive(50.00, 0.4);
        // While paused, the 400 m fix is not handled, so the icon stays at freeway.
        assertEquals(R.drawable.freeway, statusIcon());
        controller.resume();
        drive(50.00, 0.4);
        assertEquals(R.drawable.warning, statusIcon());
        controller.pause().stop().restart().resume();
        // Idling lets work posted during the restart run before the next fix, such as the stub
        // client's connect.
        shadowOf(getMainLooper()).idle();
        drive(50.00, 0.7);
        assertEquals(R.drawable.freeway, statusIcon());
    }

    @Test public void connectionMessages() {
        start(true);
        drive(50.00, 0.7);
        controller.pause();
        activity.onConnectionSuspended(1);
        // Called directly while paused; the dialog says the connection was suspended.
        assertTrue(latestDialogMessage().startsWith("Der Google Play Dienst antwortet nicht"));
        // it connects again, and the new connection requests updates
        shadowOf(getMainLooper()).idle();
        // This fix after idling shows the warning, so updates run again without a resume call.
        drive(50.00, 0.4);
        assertEquals(R.drawable.warning, statusIcon());
        activity.onConnectionFailed(new ConnectionResult(7));
        // The error code of the ConnectionResult ends the dialog message.
        assertTrue(latestDialogMessage().endsWith("Fehler: 7"));
    }
}
