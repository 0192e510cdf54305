/*
 * A latitude/longitude pair in degrees that can be moved in place and measured against another
 * pair. The great-circle distance between two pairs comes back in kilometres.
 */
package de.ixdalix.blitzerwarner;

import android.location.Location;

public class Coord {
    public double lat = 0;
    public double lon = 0;

    public Coord(double lat,double lon){this.lat=lat;this.lon=lon;}
    public Coord(Location loc){
        lat=loc.getLatitude();
        lon=loc.getLongitude();
    }
    public static Coord create(double lat,double lon){
        return new Coord(lat,lon);
    }
    public void moveTo(double lat,double lon){this.lat=lat;this.lon=lon;}
    public void moveTo(Coord c){lat=c.lat;lon=c.lon;}

    /**
     * An all-zero pair serves as the "not set yet" marker, as the check on
     * SpeedCameraAsset.posOnLastUpdate in MainActivity uses it.
     */
    public boolean isZero(){return lat==0&&lon==0;}
    public static Coord zero(){return new Coord(0,0);}

    /**
     * Uses the spherical law of cosines, so the result is in the unit of r, which is kilometres.
     * For two equal points the result is acos(1) * r = 0.
     */
    public static double distance(Coord c1,Coord c2){
        double r = 6378.137; //Radius der Erde
        double radLat1 = Math.toRadians(c1.lat);
        double radLon1 = Math.toRadians(c1.lon);
        double radLat2 = Math.toRadians(c2.lat);
        double radLon2 = Math.toRadians(c2.lon);

        double sinLat1 = Math.sin(radLat1);
        double sinLat2 = Math.sin(radLat2);
        double cosLat1 = Math.cos(radLat1);
        double cosLat2 = Math.cos(radLat2);

        // Rounding can push the acos argument slightly above 1 for identical or very close points.
        // Math.min clamps it so acos does not return NaN.
        double e = Math.acos(Math.min(1, sinLat1*sinLat2 + cosLat1*cosLat2 * Math.cos(radLon2-radLon1)));
        return e*r;
    }
    @Override
    public String toString(){return "lat="+lat+", lon="+lon;}
}
