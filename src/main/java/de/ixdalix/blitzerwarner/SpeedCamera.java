/*
 * A speed camera with an id, a position, a speed limit and a timestamp string.
 */
package de.ixdalix.blitzerwarner;

public class SpeedCamera {
    private long id;
    /**
     * Final and owned by the camera. The constructors copy coordinates into it with moveTo, so no
     * caller's Coord object is shared.
     */
    public final Coord position = Coord.zero();
    private int maxSpeed;
    private String timestamp = "";

    /**
     * Constructors without maxSpeed leave it at 0, which MainActivity treats as "no limit shown".
     */
    public SpeedCamera(long id,double lat,double lon,String timestamp) { this.id=id;this.timestamp=timestamp;position.moveTo(lat,lon); }
    public SpeedCamera(long id,double lat,double lon,String timestamp,int maxSpeed) { this.id=id;this.timestamp=timestamp;this.maxSpeed=maxSpeed;position.moveTo(lat,lon); }
    public SpeedCamera(long id,Coord coords,String timestamp) { this.id=id;this.timestamp=timestamp; position.moveTo(coords); }
    public SpeedCamera(long id,Coord coords,String timestamp, int maxSpeed) { this.id=id;this.timestamp=timestamp;this.maxSpeed=maxSpeed; position.moveTo(coords); }

    public long getID() { return id; }
    public String getTimestamp() { return timestamp; }
    public int getMaxSpeed() { return maxSpeed; }

    @Override
    public String toString() { return "de.ixdalix.blitzerwarner.SpeedCamera["+maxSpeed+"] at "+position; }
}
