/*
 * Stores saved places in one SQLite table where each row carries the name of the list it belongs
 * to, so several lists share one schema. Coordinates are kept as text, so lookups compare exact
 * strings: a row saved as 11.5 is not found by a query for 11.50. Every call opens the database
 * through the helper, which creates the table on first use.
 */
package com.elnorix.qibla.finder;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * SavedLocationDb
 *
 * Keeps the saved locations in one table; each row belongs to a named list such as "saved".
 */
class SavedLocationDb extends SQLiteOpenHelper {

    private static final String TABLE = "locations";

    public SavedLocationDb(Context context) {
        super(context, "saved_locations.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT makes each new id larger than any before and never reuses one.
        // getLocations relies on this when it sorts by id to return rows in insertion order.
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, lat TEXT, lng TEXT,"
                + " place_name TEXT, list TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * @return the new row id, or -1 when the insert failed.
     */
    public long addLocation(String lat, String lng, String placeName, String list) {
        ContentValues values = new ContentValues();
        values.put("lat", lat);
        values.put("lng", lng);
        values.put("place_name", placeName);
        values.put("list", list);
        return getWritableDatabase().insert(TABLE, null, values);
    }

    public boolean locationExists(String list, String lat, String lng) {
        // Used as a duplicate check before saving. A match needs the same list and the identical
        // lat and lng strings, and try-with-resources closes the cursor once the count is read.
        try (Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"id"},
                "list = ? AND lat = ? AND lng = ?", new String[]{list, lat, lng}, null, null, null)) {
            return cursor.getCount() > 0;
        }
    }

    /**
     * Each row as a map with the keys id, lat, lng and place_name, oldest first.
     */
    public List<HashMap<String, String>> getLocations(String list) {
        List<HashMap<String, String>> locations = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"id", "lat", "lng", "place_name"},
                "list = ?", new String[]{list}, null, null, "id")) {
            while (cursor.moveToNext()) {
                HashMap<String, String> location = new HashMap<>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // Keys come from the cursor's own column names, so each map holds exactly the
                    // four requested columns. Every value, including id, is read as a string.
                    location.put(cursor.getColumnName(i), cursor.getString(i));
                }
                locations.add(location);
            }
        }
        return locations;
    }

    /**
     * @return the number of rows deleted.
     */
    public int deleteLocation(String id) {
        // Returns 0 when no row has that id, for example one that was already removed.
        return getWritableDatabase().delete(TABLE, "id = ?", new String[]{id});
    }
}
