/*
 * Drives a speed-camera warning screen. After the splash is tapped, it checks GPS, connects the
 * Google API client and receives fused location updates every 333 ms. Each fix goes from
 * onLocationChanged into onUpdate, which refreshes the local camera subset in SpeedCameraAsset,
 * picks the nearest camera not yet passed, and maps the distance to a DistanceState.
 * setDistanceState draws the progress ring, icon and texts, and fires beeps and vibration once per
 * state change. Tapping the main frame swaps day and night colours. State is shared through static
 * fields of Settings, MyUtils and SpeedCameraAsset.
 */
package de.ixdalix.blitzerwarner;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.IOException;

public class MainActivity extends Activity implements
        LocationListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocReq;
    private Location mCurrentLocation;

    private Vibrator vibrator;
    private AudioManager audioManager;
    /**
     * The music stream volume read in onCreate. playSound raises the stream to its maximum and
     * restores this value afterwards.
     */
    private int userVolume = 100;
    private MediaPlayer mPlayer;
    // distance view
    private TextView textDistance;
    private TextView textMaxSpeed;
    private ProgressBar distanceView;
    private ImageView imageStatus;
    /**
     * The distance to targetCamera in whole metres, truncated from the kilometre result of
     * Coord.distance.
     */
    private int currDistanceToCamMeter;
    // distance states
    private DistanceState state;
    /**
     * Null when no camera is found. setDistanceState reads its speed limit when entering INCOMING.
     */
    private SpeedCamera targetCamera; // naechste kamera
    /**
     * Handed to getNearestSpeedCamera on every fix, and cleared once the user is 300 m or more
     * away from it.
     */
    private SpeedCamera lastCamera; // letzte kamera, die passiert wurde
    /**
     * The smallest distance in metres seen inside the 30 m zone. MAX_PROGRESS (300) acts as the
     * "not approaching" value it is reset to.
     */
    private float nearestDistance;
    // defines info screen while loading
    private boolean infoScreenPressed; // wird gesetzt, sobald der info screen angetippt wurde
    /**
     * Set directly by checkLocationAccessPermission, or later by onRequestPermissionsResult after
     * an asynchronous request.
     */
    private boolean hasLocationPermission;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // create view
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        // init vars
        MyUtils.context = this;
        currDistanceToCamMeter = 0;
        lastCamera = null;
        // setDistanceState acts only on a change of state, so this initial value makes a later
        // ALLOCATING call do nothing.
        state = DistanceState.ALLOCATING;
        nearestDistance = Settings.MAX_PROGRESS;
        infoScreenPressed = false;
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        userVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // get views
        distanceView = findViewById(R.id.distanceViewRound);
        textDistance = findViewById(R.id.text_distance);
        textMaxSpeed = findViewById(R.id.text_maxspeed);
        imageStatus = findViewById(R.id.image_status);
        // adjust progressbar
        distanceView.setMax(Settings.MAX_PROGRESS);
        // views etc.
        final RelativeLayout mainFrame = findViewById(R.id.mainFrame);
        final RelativeLayout splashFrame = findViewById(R.id.splashFrame);
        final FrameLayout mainLayout = findViewById(R.id.mainLayout);
        // set events
        mainFrame.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                changeColorMode();
            }
        });
        splashFrame.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // fade out the splash screen
                final Animation anim = new AlphaAnimation(1, 0);
                anim.setInterpolator(new AccelerateInterpolator());
                anim.setDuration(1000);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override public void onAnimationStart(Animation animation) { }
                    // Once the fade ends, the splash is removed and the app starts. Later restarts
                    // go through onStart instead.
                    @Override public void onAnimationEnd(Animation animation) {
                        splashFrame.setVisibility(View.GONE);
                        splashFrame.destroyDrawingCache();
                        mainLayout.removeView(splashFrame);

                        onStartApp();
                    }
                    @Override public void onAnimationRepeat(Animation animation) { }
                });
                // Set before the animation runs, so any onStart from here on starts the app
                // directly.
                infoScreenPressed = true;
                splashFrame.startAnimation(anim);
            }
        });

        // Lade alle gespeicherten Kameras in die Liste
        SpeedCameraAsset.loadAsset(getResources().openRawResource(R.raw.osm));

        // Init GoogleAPI
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        // init location;
        mLocReq = new LocationRequest();
        // Interval and fastest interval are equal, so fixes arrive no faster than every 333 ms.
        mLocReq.setInterval(Settings.UPDATE_INTERVAL_MS);
        mLocReq.setFastestInterval(Settings.UPDATE_INTERVAL_MS);
        mLocReq.setPriority(Settings.REQUEST_PRIORITY);
    }
    @Override protected void onStart() {
        super.onStart();
        // Before the first splash tap, starting is left to the end of the fade, so the GPS dialog
        // and the connection wait for the user.
        if (infoScreenPressed) {
            onStartApp();
        }
    }
    private void onStartApp() {
        // Prüfe: Kann GPS-Verbindung hergestellt werden?
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // A disabled GPS provider only shows a dialog whose button opens the system location
        // settings; the client connects either way.
        if (!gps_enabled) {
            String title = getResources().getString(R.string.title_no_gps);
            String msg = getResources().getString(R.string.msg_no_gps);
            String btn = getResources().getString(R.string.btn_activate_gps);

            MyUtils.showMessage(title, msg, btn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // go to acc. settings
                            startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    });
        }
        // connect
        mGoogleApiClient.connect();
    }
    @Override public void onRequestPermissionsResult(int requestCode,@NonNull String[] permissions,@NonNull int[] grantResults) {
        switch (requestCode) {
            // 234 is the request code passed in checkLocationAccessPermission.
            case 234:
                // An empty result array, as when the request is interrupted, counts as denied.
                hasLocationPermission = grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                break;
        }
        if (!hasLocationPermission) {
            Toast.makeText(this,
                    "ACHTUNG: Fehlende Berechtigung - Schalten Sie " +
                            "bitte alle notwendigen Berechtigungen ein um diese App" +
                            " zu benutzten.",
                    Toast.LENGTH_LONG).show();
        }
    }
    private void checkLocationAccessPermission() {
        // Runtime permissions exist only above API 22. Older systems grant them at install time,
        // so the flag is set directly.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            // Check if we have permission
            int permissionState = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
            if (permissionState != PackageManager.PERMISSION_GRANTED) {
                // We do not have permission asks for it.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 234);
            }
            else {
                hasLocationPermission = true;
            }
        }
        else {
            hasLocationPermission = true;
        }
    }
    /**
     * With b true, fused updates are delivered to onLocationChanged; with b false, they stop. Both
     * calls are skipped without permission and need a connected client, which is why the lifecycle
     * callers check isConnected.
     */
    protected void setLocationUpdates(boolean b) {
        checkLocationAccessPermission();
        if (hasLocationPermission) {
            if (b) LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocReq, this);
            else LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
    }

    private void onUpdate() {
        if (mCurrentLocation != null) {
            // add cameras in local area
            if (SpeedCameraAsset.posOnLastUpdate.isZero()) {
                SpeedCameraAsset.limitToLocal(new Coord(mCurrentLocation), Settings.LOCAL_LIMIT_RADIUS_KM);
                Toast.makeText(this, "Es wurden " + SpeedCameraAsset.LocalAsset.size() + " Blitzer in der Nähe gefunden.", Toast.LENGTH_LONG).show();
            }
            // Rebuilds the subset once the user is more than LOCAL_LIMIT_RADIUS_KM - 2 km from
            // where it was built. With a 6 km radius, that is after 4 km of travel, which leaves a
            // 2 km margin of cameras still loaded ahead.
            if (Coord.distance(new Coord(mCurrentLocation), SpeedCameraAsset.posOnLastUpdate) > Settings.LOCAL_LIMIT_RADIUS_KM - 2) { // update
                SpeedCameraAsset.limitToLocal(new Coord(mCurrentLocation), Settings.LOCAL_LIMIT_RADIUS_KM);
                Toast.makeText(this, "Es wurden " + SpeedCameraAsset.LocalAsset.size() + " Blitzer in der Nähe gefunden.", Toast.LENGTH_LONG).show();
            }

            // find next camera
            findNextCamera();
            if (lastCamera != null) { // remove when passed
                double disCurrToCam = Coord.distance(new Coord(mCurrentLocation), lastCamera.position);
                // MAX_PROGRESS / 1000f turns 300 m into 0.3 km, the unit of Coord.distance.
                if (disCurrToCam >= Settings.MAX_PROGRESS / 1000f) {
                    lastCamera = null;
                }
            }
            // Messe Distanz zur nächsten Kamera und update ProgressBar
            if (targetCamera != null) {
                currDistanceToCamMeter =  (int)(Coord.distance(new Coord(mCurrentLocation), targetCamera.position)*1000);
                // VISIBLE_CAMERA_RADIUS is 0.5 km, so a camera farther than 500 m leaves the state
                // at FREEWAY.
                if (currDistanceToCamMeter /1000f < Settings.VISIBLE_CAMERA_RADIUS) {
                    // ProgressBar clamps to its range. At 120 m this gives 300 - 120 = 180 and
                    // INCOMING; at 400 m it gives -100, stored as 0, which selects WARNING. So 300
                    // to 499 m is the warning band.
                    distanceView.setProgress(Settings.MAX_PROGRESS - currDistanceToCamMeter);
                    if (distanceView.getProgress() > 0) { // Erhöhe State
                        setDistanceState(DistanceState.INCOMING);
                        textDistance.setText(currDistanceToCamMeter + " m");
                        // Within 30 m the phone vibrates 300 ms on each fix, and the closest
                        // approach is tracked so that passing can be detected.
                        if (currDistanceToCamMeter < 30) {
                            vibrator.vibrate(300);
                            if (currDistanceToCamMeter <= nearestDistance) {
                                // Nähert sich noch immer
                                nearestDistance = currDistanceToCamMeter;
                            }
                            else {
                                // Moving away again inside 30 m: the target has been passed.
                                lastCamera = targetCamera;
                                // Reset so that the approach to the next camera starts fresh.
                                nearestDistance = Settings.MAX_PROGRESS;
                            }
                        }
                        else nearestDistance = Settings.MAX_PROGRESS;
                    }
                    else {
                        setDistanceState(DistanceState.WARNING);
                    }
                }
                else { // Setze State zurück
                    setDistanceState(DistanceState.FREEWAY);
                }

            }
            else {
                setDistanceState(DistanceState.FREEWAY);
            }
        }
        else {
            // There is no fix yet (getLastLocation can return null), so the GPS icon is shown.
            setDistanceState(DistanceState.ALLOCATING);
        }
    }

    /**
     * Asks SpeedCameraAsset for the nearest camera, passing lastCamera along, and switches
     * targetCamera only when a different object comes back; it returns true on a switch. A null
     * result clears the target, so onUpdate falls back to FREEWAY.
     */
    private boolean findNextCamera() {
        final SpeedCamera nextCam = SpeedCameraAsset.getNearestSpeedCamera(new Coord(mCurrentLocation), lastCamera);
        // SpeedCamera does not override equals, so this compares object identity.
        if ((nextCam != null) && ((targetCamera == null) || (!nextCam.equals(targetCamera)))) {
            targetCamera = nextCam;
            return true;
        }
        if (nextCam == null) targetCamera = null;
        return false;

    }

    // .c___CONTROL__________________________________________________________________________________
    private void changeColorMode() {
        final RelativeLayout mainFrame = findViewById(R.id.mainFrame);
        final ProgressBar pb = findViewById(R.id.distanceViewRoundBackground);
        final TextView text = findViewById(R.id.text_distance);
        final TextView textSpeed = findViewById(R.id.text_maxspeed);
        // Toggles the global Settings.COLOR_MODE, which setDistanceState also reads when it picks
        // icons, so both stay in the same theme.
        if (Settings.COLOR_MODE == ColorMode.DAY) {
            // change to night color mode
            Settings.COLOR_MODE = ColorMode.NIGHT;
            text.setTextColor(0xFF777777);
            textSpeed.setTextColor(0xFF444444);
            mainFrame.setBackgroundResource(R.color.dark_grey);
            pb.getProgressDrawable().setColorFilter(0xFF49474B, PorterDuff.Mode.MULTIPLY);
            // change image status
            if (state==DistanceState.WARNING) imageStatus.setImageResource(R.drawable.warning_dark);
            if (state==DistanceState.FREEWAY) imageStatus.setImageResource(R.drawable.freeway_dark);
            // The INCOMING icon is only swapped while visible, because setDistanceState hides it
            // for cameras whose speed limit is 0.
            if (state==DistanceState.INCOMING && imageStatus.getVisibility()==View.VISIBLE) imageStatus.setImageResource(R.drawable.maxspeed_dark);
        }
        else if (Settings.COLOR_MODE == ColorMode.NIGHT) {
            // change to day color mode
            Settings.COLOR_MODE = ColorMode.DAY;
            text.setTextColor(0xFF999999);
            textSpeed.setTextColor(0xFF999999);
            mainFrame.setBackgroundResource(R.color.white);
            pb.getProgressDrawable().setColorFilter(0xFFEEEEEE, PorterDuff.Mode.MULTIPLY);
            // change image status
            if (state==DistanceState.WARNING) imageStatus.setImageResource(R.drawable.warning);
            if (state==DistanceState.FREEWAY) imageStatus.setImageResource(R.drawable.freeway);
            if (state==DistanceState.INCOMING && imageStatus.getVisibility()==View.VISIBLE) imageStatus.setImageResource(R.drawable.maxspeed);
        }
    }
    // .c___SOUND____________________________________________________________________________________
    private void playSound(int resid) {
        // Forces the music stream to maximum so the warning is audible. The volume saved in
        // userVolume is written back on completion or on failure.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        try {
            mPlayer = MediaPlayer.create(this, resid);
            if (mPlayer != null) mPlayer.release();
            mPlayer = new MediaPlayer();
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // The track is addressed by an android.resource URI built from the package name and
            // the raw resource id.
            mPlayer.setDataSource(this, Uri.parse( ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +  "de.ixdalix.blitzerwarner/" + resid));
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override public void onCompletion(MediaPlayer mp) {
                    // The player is released once playback ends, and only then is the volume
                    // lowered again.
                    mp.release();
                    // restore the user's volume
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,userVolume,AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                }
            });
            mPlayer.prepare();
            mPlayer.start();
        } catch (IOException e) {
            // On a load failure nothing plays, so the volume is put back at once.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,userVolume,AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        }
    }
    // .c__________________________________________________________________________________________
    public void setDistanceState(DistanceState s) {
        // Only transitions act, so each beep and vibration fires once per change of state, not on
        // every location fix.
        if (state != s) {
            // overrides all
            imageStatus.setVisibility(View.VISIBLE);
            // changes state
            if (s == DistanceState.ALLOCATING) {
                textDistance.setText("");
                textMaxSpeed.setText("");
                distanceView.setProgress(0);
                imageStatus.setImageResource(R.drawable.gps);
            }
            if (s == DistanceState.FREEWAY) {
                textDistance.setText("");
                textMaxSpeed.setText("");
                distanceView.setProgress(0);
                imageStatus.setImageResource((Settings.COLOR_MODE == ColorMode.DAY) ? R.drawable.freeway : R.drawable.freeway_dark);
            }
            if (s == DistanceState.WARNING) {
                textDistance.setText("");
                textMaxSpeed.setText("");
                distanceView.setProgress(0);
                imageStatus.setImageResource((Settings.COLOR_MODE == ColorMode.DAY) ? R.drawable.warning : R.drawable.warning_dark);
                // Falling back from INCOMING to WARNING (moving past 300 m away) skips the beep,
                // but still vibrates.
                if (state != DistanceState.INCOMING) {
                    playSound(R.raw.beep);
                }
                vibrator.vibrate(500);
            }
            if (s == DistanceState.INCOMING) {
                imageStatus.setImageResource((Settings.COLOR_MODE == ColorMode.DAY) ?  R.drawable.maxspeed : R.drawable.maxspeed_dark);
                // targetCamera is non-null here because onUpdate only requests INCOMING inside its
                // targetCamera check. A limit of 0, the default when a camera is built without
                // one, hides both the limit text and the icon.
                if (targetCamera.getMaxSpeed() == 0) {
                    textMaxSpeed.setText("");
                    imageStatus.setVisibility(View.INVISIBLE);
                }
                else {
                    textMaxSpeed.setText(targetCamera.getMaxSpeed() + "");
                }
                playSound(R.raw.beep2);
                vibrator.vibrate(500);
            }
            // The state is stored last, so the checks above compare against the previous state.
            state = s;
        }
    }
    // .c___LOCATION_LISTENER________________________________________________________________________
    @Override public void onLocationChanged(Location location) {
        // Every fused update replaces the stored fix and runs the full update.
        mCurrentLocation = location;
        onUpdate();
    }
    @Override public void onConnected(Bundle bundle) {
        // The last known location is only taken before any update has arrived; it can still be
        // null, which onUpdate shows as ALLOCATING.
        if (mCurrentLocation == null) {
            checkLocationAccessPermission();
            if (hasLocationPermission) mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        }
        setLocationUpdates(true);
    }
    @Override public void onConnectionSuspended(int i) {
        MyUtils.showMessage("Google Play Services", "Der Google Play Dienst antwortet nicht, warte auf Antwort...");
        // Reconnects right away, and onConnected then restarts the location updates.
        mGoogleApiClient.connect();
    }
    @Override public void onConnectionFailed(ConnectionResult connectionResult) {
        MyUtils.showMessage("Google Play Services", "Der Google Play Dienst ist nicht erreichbar! Fehler: " + connectionResult.getErrorCode());
    }
    // .c___________________________________________________________________________________________
    @Override protected void onStop() {
        super.onStop();
        //Den mGoogleApiClient mit dem stoppen des Services/der App trennen
        if (mGoogleApiClient.isConnected()) { mGoogleApiClient.disconnect(); }
    }
    @Override public void onResume() {
        super.onResume();
        // Updates resume only while connected; otherwise onConnected starts them after connect.
        if (mGoogleApiClient.isConnected()) {
            setLocationUpdates(true);
        }
    }
    @Override protected void onPause() {
        super.onPause();
        // Stops updates while paused. The connection itself is dropped in onStop and rebuilt
        // through onStart.
        if (mGoogleApiClient.isConnected()) {
            setLocationUpdates(false);
        }
    }

}
