/*
 * Wraps a one-table SQLite database of named coordinates. The constructor only defines the helper.
 * open() must run before createLocation or getAllLocations, because both use the database field it
 * sets, and close() releases it through the helper.
 */
package com.cynero.fakelocation.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores the saved locations in one SQLite table, listed in the order they were saved.
 */
public class LocationsDataSource {

    private static final String TABLE_LOCATIONS = "locations";
    /**
     * getAllLocations reads the cursor by position, so this order must stay name, lat, lng.
     */
    private static final String[] ALL_COLUMNS = {"name", "lat", "lng"};

    private final SQLiteOpenHelper dbHelper;
    private SQLiteDatabase database;

    public LocationsDataSource(Context context) {
        // Schema version 1 with an empty onUpgrade: the table exists only because onCreate runs
        // when the database file is first made.
        dbHelper = new SQLiteOpenHelper(context, "locations.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE_LOCATIONS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, lat REAL NOT NULL, lng REAL NOT NULL)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public void open() throws SQLException {
        try {
            database = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            // Turns Android's unchecked SQLiteException into the checked java.sql.SQLException
            // that open() declares, so callers must handle a failed open.
            throw new SQLException(e);
        }
    }

    public void close() {
        dbHelper.close();
    }

    public void createLocation(String name, float lat, float lng) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        // Coordinates go into REAL columns as floats and come back through getFloat, so a double
        // such as 48.8566 is stored as its float value.
        values.put("lat", lat);
        values.put("lng", lng);
        database.insert(TABLE_LOCATIONS, null, values);
    }

    public List<Location> getAllLocations() {
        List<Location> locations = new ArrayList<Location>();
        // Ordering by the AUTOINCREMENT _id returns rows in insertion order; an empty table yields
        // an empty list.
        Cursor cursor = database.query(TABLE_LOCATIONS, ALL_COLUMNS, null, null, null, null, "_id");
        while (cursor.moveToNext()) {
            Location location = new Location();
            location.setName(cursor.getString(0));
            location.setLat(cursor.getFloat(1));
            location.setLng(cursor.getFloat(2));
            locations.add(location);
        }
        // The cursor is closed before returning because every Location has already been copied out
        // of it.
        cursor.close();
        return locations;
    }
}
