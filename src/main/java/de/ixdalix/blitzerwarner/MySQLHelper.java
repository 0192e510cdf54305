/*
 * Opens a SQLite database with a single cameras table holding id, position, speed limit and a
 * timestamp text.
 */
package de.ixdalix.blitzerwarner;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MySQLHelper extends SQLiteOpenHelper {

    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "Blitzerwarner4234.db";

    public MySQLHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE cameras (id INTEGER PRIMARY KEY,lat REAL,lon REAL,maxspeed INTEGER,timestamp TEXT )");
    }
    /**
     * Any version change drops the table with all stored cameras and builds it empty again.
     */
    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS cameras");
        onCreate(db);
    }
}
