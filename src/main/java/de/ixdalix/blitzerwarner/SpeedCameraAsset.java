/*
 * Parses an OpenStreetMap XML stream into a static list of cameras, copies those within a radius
 * of a position into LocalAsset, and finds the nearest camera in that smaller list. loadAsset has
 * to run first: it empties both lists and sets posOnLastUpdate back to zero. limitToLocal rebuilds
 * LocalAsset in place and records its centre. getNearestSpeedCamera scans only LocalAsset, so it
 * returns null until a local set has been built.
 */
package de.ixdalix.blitzerwarner;

import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * All cameras read from the OpenStreetMap data, and the local set around the last build position.
 */
public class SpeedCameraAsset {
    /**
     * The full parsed set; only loadAsset adds to it, and limitToLocal reads from it.
     */
    private static final ArrayList<SpeedCamera> asset = new ArrayList<>();
    /**
     * Rebuilt in place by clear and add, so a caller holding this list sees each new local set.
     */
    public static final ArrayList<SpeedCamera> LocalAsset = new ArrayList<>();
    /**
     * Zero until limitToLocal first runs; MainActivity builds the local set while it is zero.
     */
    public static final Coord posOnLastUpdate = Coord.zero();

    /**
     * Reads every node of an .osm file as a camera; a maxspeed that is not a number counts as none.
     */
    public static void loadAsset(InputStream in) {
        asset.clear();
        LocalAsset.clear();
        // Setting the centre back to zero marks the local set as not yet built for the new data.
        posOnLastUpdate.moveTo(Coord.zero());
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            // Values of the node being read, kept from its start tag until its end tag adds the
            // camera.
            long id = 0;
            double lat = 0, lon = 0;
            String timestamp = "";
            int maxSpeed = 0;
            for (int ev = parser.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
                if (ev == XmlPullParser.START_TAG && parser.getName().equals("node")) {
                    id = Long.parseLong(parser.getAttributeValue(null, "id"));
                    lat = Double.parseDouble(parser.getAttributeValue(null, "lat"));
                    lon = Double.parseDouble(parser.getAttributeValue(null, "lon"));
                    timestamp = parser.getAttributeValue(null, "timestamp");
                    // Reset for each node, so a node without a maxspeed tag does not keep the
                    // previous node's limit.
                    maxSpeed = 0;
                }
                else if (ev == XmlPullParser.START_TAG && parser.getName().equals("tag")
                        && "maxspeed".equals(parser.getAttributeValue(null, "k"))) {
                    try {
                        maxSpeed = Integer.parseInt(parser.getAttributeValue(null, "v"));
                    } catch (NumberFormatException e) {
                        maxSpeed = 0;
                    }
                }
                else if (ev == XmlPullParser.END_TAG && parser.getName().equals("node")) {
                    // 0 is the no-limit value and picks the constructor without a speed.
                    if (maxSpeed > 0) asset.add(new SpeedCamera(id, lat, lon, timestamp, maxSpeed));
                    else asset.add(new SpeedCamera(id, lat, lon, timestamp));
                }
            }
            in.close();
        } catch (XmlPullParserException | IOException e) {
            // Cameras added before the failure stay in asset.
            Log.e("SpeedCameraAsset", "camera data not readable", e);
        }
    }
    public static void limitToLocal(Coord pos, int radiusKm) {
        LocalAsset.clear();
        for (SpeedCamera cam : asset) {
            // Inclusive, so a camera exactly radiusKm away is kept; Coord.distance is in
            // kilometres, as RulesTest checks.
            if (Coord.distance(pos, cam.position) <= radiusKm) LocalAsset.add(cam);
        }
        posOnLastUpdate.moveTo(pos);
    }
    /**
     * Nearest camera of the local set other than exclude; null when there is none.
     */
    public static SpeedCamera getNearestSpeedCamera(Coord pos, SpeedCamera exclude) {
        SpeedCamera nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (SpeedCamera cam : LocalAsset) {
            double d = Coord.distance(pos, cam.position);
            // Strict less-than keeps the earlier camera of LocalAsset on a tie; exclude is
            // compared by identity, so null excludes nothing.
            if (cam != exclude && d < nearestDistance) {
                nearest = cam;
                nearestDistance = d;
            }
        }
        return nearest;
    }
}
