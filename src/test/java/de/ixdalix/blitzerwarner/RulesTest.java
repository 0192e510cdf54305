/*
 * Checks the parts that MainActivity builds on, each on its own: the camera lists of
 * SpeedCameraAsset read from res/raw/osm, the Coord distance in kilometres, the cameras table of
 * MySQLHelper and MyUtils.lerpColor.
 */
package de.ixdalix.blitzerwarner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules that the jobs rest on: the camera sets, the distance, the database and the colour ramp.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test public void cameraSetsFromTheOsmData() {
        SpeedCameraAsset.loadAsset(RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.osm));
        // loadAsset leaves the centre at zero, the sign that no local set exists yet.
        assertTrue(SpeedCameraAsset.posOnLastUpdate.isZero());
        Coord south = new Coord(49.99, 8);
        SpeedCameraAsset.limitToLocal(south, 6);
        assertEquals(south.toString(), SpeedCameraAsset.posOnLastUpdate.toString());
        for (SpeedCamera cam : SpeedCameraAsset.LocalAsset) assertTrue(Coord.distance(south, cam.position) <= 6);
        assertEquals(5, SpeedCameraAsset.LocalAsset.size());

        SpeedCamera first = SpeedCameraAsset.getNearestSpeedCamera(south, null);
        assertEquals(101, first.getID());
        assertEquals(50, first.getMaxSpeed());
        // Excluding the nearest camera gives the next nearest.
        SpeedCamera second = SpeedCameraAsset.getNearestSpeedCamera(south, first);
        assertEquals(102, second.getID());
        // no maxspeed tag, or one that is no number: no known limit
        SpeedCameraAsset.limitToLocal(new Coord(50.04, 8), 1);
        // Query points sit 0.001° east of the centre, about 72 m at this latitude, so they differ
        // from the point the set was built around.
        assertEquals(0, SpeedCameraAsset.getNearestSpeedCamera(new Coord(50.04, 8.001), null).getMaxSpeed());
        SpeedCameraAsset.limitToLocal(new Coord(50.08, 8), 1);
        assertEquals(0, SpeedCameraAsset.getNearestSpeedCamera(new Coord(50.08, 8.001), null).getMaxSpeed());

        SpeedCameraAsset.limitToLocal(new Coord(48, 8), 6);
        // 48° is about 220 km south of every camera near 50°, so the local set is empty and the
        // answer is null.
        assertNull(SpeedCameraAsset.getNearestSpeedCamera(new Coord(48, 8), null));
    }

    @Test public void distanceOfOneDegreeLatitude() {
        // The tolerance is 0.01 km.
        assertEquals(111.32, Coord.distance(new Coord(50, 8), new Coord(51, 8)), 0.01);
    }

    @Test public void databaseCreatesAndUpgradesCameras() {
        SQLiteDatabase db = new MySQLHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        db.execSQL("INSERT INTO cameras (id, lat, lon, maxspeed, timestamp) VALUES (?, ?, ?, ?, ?)",
                new Object[]{101, 50.0, 8.0, 50, "2016-04-02T09:15:00Z"});
        assertEquals(1, count(db));
        // An upgrade from version 1 to 2 leaves a cameras table with no rows; the count query
        // still runs, so the table exists again.
        new MySQLHelper(RuntimeEnvironment.getApplication()).onUpgrade(db, 1, 2);
        assertEquals(0, count(db));
    }

    private static int count(SQLiteDatabase db) {
        // try-with-resources closes the cursor even if moveToFirst or getInt throws.
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM cameras", null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test public void colourRampRunsFromGreenToRed() {
        // The expected values raise red over the first half of 300 and then lower green; at 225,
        // green is 255 × (300 − 225) / 150 = 127.5, expected as 127.
        assertEquals(Color.rgb(0, 255, 0), MyUtils.lerpColor(255, 300, 0));
        assertEquals(Color.rgb(255, 255, 0), MyUtils.lerpColor(255, 300, 150));
        assertEquals(Color.rgb(255, 127, 0), MyUtils.lerpColor(255, 300, 225));
        assertEquals(Color.rgb(255, 0, 0), MyUtils.lerpColor(255, 300, 300));
    }
}
