package com.garrotor.advert.geofence;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.garrotor.advert.geofence.GeofenceEvent.MonitoredType;
import com.garrotor.advert.internal.AdLog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Implementation of sqlite database helper.
 */
class GeofenceDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "geofencing.db";
    /**
     * Raising this drops and recreates every table in onUpgrade, so stored regions, beacons and
     * events are lost.
     */
    private static final int DATABASE_VERSION = 5;
    
    private final static String REGIONS_TABLE = "geofenceRegions";
    private final static String BEACONS_TABLE = "geofenceBeacons";
    private final static String EVENTS_TABLE = "geofenceEvents";

    private final static String CREATE_REGIONS_SQL = 
        "CREATE TABLE " + REGIONS_TABLE + " (" +
                "id TEXT PRIMARY KEY, name TEXT, " + 
                "latitude DOUBLE NOT NULL, longitude DOUBLE NOT NULL, " +
                "radius FLOAT NOT NULL, segment_id INTEGER, " +
                "priority INTEGER DEFAULT 0, " +
                "monitored BOOLEAN DEFAULT 0" +
                ");";
    
    private final static String CREATE_BEACONS_SQL =
        "CREATE TABLE " + BEACONS_TABLE + " (" +
                "id TEXT PRIMARY KEY, name TEXT, " +
                "guid TEXT NOT NULL, major INTEGER, minor INTEGER, " +
                "latitude DOUBLE NOT NULL, longitude DOUBLE NOT NULL, " +
                "radius FLOAT NOT NULL, segment_id INTEGER, " +
                "priority INTEGER DEFAULT 0" +
                ");";

    private final static String CREATE_EVENTS_SQL =
        "CREATE TABLE " + EVENTS_TABLE + " (" + 
                "id INTEGER PRIMARY KEY, type TEXT NOT NULL, " +
                "eventtime TEXT NOT NULL, " +
                "monitored TEXT DEFAULT NULL, monitored_id TEXT DEFAULT NULL, " +
                "external_source TEXT DEFAULT NULL, external_id TEXT DEFAULT NULL, " +
                "external_name TEXT DEFAULT NULL, " +
                "latitude DOUBLE, longitude DOUBLE" +
                ");";
    
    /**
     * Single shared helper so all callers use one connection and the synchronized methods
     * serialize access.
     */
    private static GeofenceDatabase instance = null;

    /**
     * Gets singleton instance of geofence database helper.
     * @param context Context of the holding component.
     * @return Singleton instance of geofence database helper.
     */
    public static synchronized GeofenceDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new GeofenceDatabase(context);
        }
        
        return instance;
    }
    
    /**
     * Creates instance of geofence database helper.
     * @param context Context of the holding component.
     */
    private GeofenceDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Blocks copying so the singleton cannot be duplicated.
        throw new CloneNotSupportedException("Clone is not allowed.");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
        AdLog.debug(DATABASE_NAME + " created");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        dropTables(db);
        createTables(db);
        AdLog.debug(DATABASE_NAME + " upgraded");
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        AdLog.debug(DATABASE_NAME + " opened");
    }

    @Override
    protected void finalize() throws Throwable {
        close();
        AdLog.debug(DATABASE_NAME + " closed");
        super.finalize();
    }
    
    /**
     * Creates all tables.
     * @param db Database to create tables in.
     */
    private void createTables(SQLiteDatabase db) {
        List<String> sql = new ArrayList<String>();
        sql.add(CREATE_REGIONS_SQL);
        sql.add(CREATE_BEACONS_SQL);
        sql.add(CREATE_EVENTS_SQL);
        
        try {
            db.beginTransaction();

            for(String item : sql) {
                db.execSQL(item);
            }
            
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
    
    /**
     * Fully removes all tables in the database.
     * @param db Database to remove tables from.
     */
    private void dropTables(SQLiteDatabase db) {
        List<String> tableNames = new ArrayList<String>();
        
        try {
            db.beginTransaction();
            
            // Lists every table in sqlite_master, not only the three this class creates.
            Cursor cursor = db.query("sqlite_master", new String[] { "name" }, 
                    "type = ?", new String[] { "table" }, null, null, null);

            try {
                while (cursor.moveToNext()) {
                    tableNames.add(cursor.getString(0));
                }
            } finally {
                cursor.close();
            }

            for(String tableName : tableNames) {
                db.execSQL("DROP TABLE " + tableName);
            }
            
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
    
    /**
     * Updates database with provided list of geofencing regions and
     * beacons.<br>
     * <p>Important note:  this method will restore 'monitored' flags to
     * regions that were marked as monitored before this update process.
     * That mean that regions will keep their monitoring status if returned
     * by update request.<br>
     * <p>Such behavior allow updating geofence regions and beacons list
     * in background without altering monitoring status.
     * @param geofences List of GeofenceRegion, GeofenceBeacon
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public synchronized void saveGeofences(List<Object> geofences) {
        SQLiteDatabase db = getWritableDatabase();
        
        try {
            db.beginTransaction();
            
            // Query IDs of geofences currently monitored and remove them from DB
            List monitored = new ArrayList<String>();
            Cursor cursor = db.query(GeofenceDatabase.REGIONS_TABLE,
                    new String[] {"id"}, "monitored = 1", null, null, null, null);
            
            try {
              while (cursor.moveToNext()) {
                // IDs are quoted and single quotes doubled, e.g. O'Hare becomes 'O''Hare', so they
                // stay inside the SQL literal.
                monitored.add(String.format("'%s'", String.valueOf(cursor.getString(0)).replace("'", "''")));
              }
            } finally {
              cursor.close();
            }
            
            // Beacon rows are fully replaced; only region monitored flags survive, and only for
            // ids present in the new list.
            db.delete(GeofenceDatabase.REGIONS_TABLE, null, null);
            db.delete(GeofenceDatabase.BEACONS_TABLE, null, null);
            
            for (Object obj : geofences) {
                if (obj instanceof GeofenceBeacon) {
                    // insertOrThrow aborts the transaction on a duplicate id, leaving the previous
                    // contents unchanged.
                    db.insertOrThrow(GeofenceDatabase.BEACONS_TABLE, null, 
                            ((GeofenceBeacon)obj).toContentValues());
                } else if (obj instanceof GeofenceRegion) {
                    db.insertOrThrow(GeofenceDatabase.REGIONS_TABLE, null, 
                            ((GeofenceRegion)obj).toContentValues());
                }
            }
            
            // Change monitoring status of geofence regions that were marked as
            // 'monitored' before update.
            if (!monitored.isEmpty()) {
                String UPDATE_MONITORED_SQL =
                  String.format("UPDATE %s SET monitored = 1 WHERE id IN (%s)",
                          GeofenceDatabase.REGIONS_TABLE, TextUtils.join(",", monitored));
                db.execSQL(UPDATE_MONITORED_SQL);
            }
            
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
    
    /**
     * Updates monitoring status of geofence regions in the table.
     * @param regionIds List of geofence region IDs to be marked as 'monitored'.
     */
    public synchronized void updateMonitoredRegions(String[] regionIds) {
        SQLiteDatabase db = getWritableDatabase();
        
        // A non-empty list marks exactly those ids and clears the rest in one statement; an empty
        // list clears every flag.
        if (regionIds.length > 0) {
            // escape quotes so IDs cannot break out of the SQL literal
            String[] escapedIds = new String[regionIds.length];
            for (int i = 0; i < regionIds.length; i++) {
                escapedIds[i] = String.valueOf(regionIds[i]).replace("'", "''");
            }
            String UPDATE_MONITORED_SQL =
              String.format("UPDATE %s SET monitored = (CASE WHEN id IN ('%s') THEN 1 ELSE 0 END)",
                      GeofenceDatabase.REGIONS_TABLE, TextUtils.join("','", escapedIds));
            db.execSQL(UPDATE_MONITORED_SQL);
        } else {
            String CLEAR_MONITORED_SQL =
              String.format("UPDATE %s SET monitored = 0", GeofenceDatabase.REGIONS_TABLE);
            db.execSQL(CLEAR_MONITORED_SQL);
        }
    }
    
    /**
     * Gets list of all geofence regions in the database.
     */
    public synchronized List<GeofenceRegion> getRegions() {
        return queryRegions(null);
    }
    
    /**
     * Gets list of geofence regions that were previously selected 
     * by provider as 'monitored' and must be returned if requested.
     * @return List of monitored geofence regions marked as 'monitored'.
     */
    public synchronized List<GeofenceRegion> getMonitoredRegions() {
        return queryRegions("monitored = 1");
    }
    
    /**
     * Gets list of geofence regions that were not marked as
     * 'monitored'.
     * @return List of unmonitored geofence regions.
     */
    public synchronized List<GeofenceRegion> getUnmonitoredRegions() {
        return queryRegions("monitored = 0");
    }
    
    /**
     * Performs query to geofence regions table with specified 'where' parameter.
     * @param where Where clause to append to query.
     * @return List of GeofenceRegion objects.
     */
    private List<GeofenceRegion> queryRegions(String where) {
        SQLiteDatabase db = getReadableDatabase();
        List<GeofenceRegion> regions = new ArrayList<GeofenceRegion>();
        // The distinct flag removes duplicate rows; a null where returns all regions.
        Cursor cursor = db.query(true, GeofenceDatabase.REGIONS_TABLE, null, where,
                null, null, null, null, null);
        
        try {
            CursorReader reader = new CursorReader(cursor);
            
            while (cursor.moveToNext()) {
                regions.add(new GeofenceRegion(reader));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        
        return regions;
    }
    
    /**
     * Gets list of all geofence beacons in the database.
     */
    public synchronized List<GeofenceBeacon> getBeacons() {
        SQLiteDatabase db = getReadableDatabase();
        List<GeofenceBeacon> beacons = new ArrayList<GeofenceBeacon>();
        Cursor cursor = db.query(true, GeofenceDatabase.BEACONS_TABLE, null, null,
                null, null, null, null, null);
        
        try {
            CursorReader reader = new CursorReader(cursor);
            
            while (cursor.moveToNext()) {
                beacons.add(new GeofenceBeacon(reader));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        
        return beacons;
    }
    
    /**
     * Adds geofence events to the database
     * @param events GeofenceEvent list to be inserted into database
     */
    public synchronized void insertEvents(List<GeofenceEvent> events) {
        SQLiteDatabase db = getWritableDatabase();
        
        try {
            db.beginTransaction();
            
            for (GeofenceEvent event : events) {
                db.insertOrThrow(GeofenceDatabase.EVENTS_TABLE, null, event.toContentValues());
            }
            
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
    
    /**
     * Removes events with the specified IDs from
     * database.
     * @param ids IDs to be removed from database.
     */
    public synchronized void deleteEvents(Integer[] ids) {
        SQLiteDatabase db = getWritableDatabase();
        // Ids are Integers, so joining them needs no quoting; an empty array produces IN (), which
        // SQLite accepts.
        db.delete(GeofenceDatabase.EVENTS_TABLE, "id IN (" + TextUtils.join(",", ids) + ")", null);
    }

    /**
     * Reads all geofence events from database and returns
     * them as JSON objects keyed by event ID.<br>
     * <p>This function returns all events with a positive ID from
     * the database.
     * @return Map of event IDs to JSONObject instances.
     */
    public synchronized LinkedHashMap<Integer, JSONObject> getEvents() {
        SQLiteDatabase db = getReadableDatabase();
        LinkedHashMap<Integer, JSONObject> events = new LinkedHashMap<Integer, JSONObject>();
        
        // Left joins keep events whose region or beacon no longer exists; the name and segment id
        // are then NULL.
        Cursor cursor = db.rawQuery(
            "SELECT ge.*, COALESCE(gr.name, gb.name) AS monitored_name, " +
            "COALESCE(gr.segment_id, gb.segment_id) AS monitored_segment_id " + 
            "FROM " + GeofenceDatabase.EVENTS_TABLE + " AS ge " +
            "LEFT JOIN " + GeofenceDatabase.REGIONS_TABLE + " AS gr ON " +
                "ge.monitored = '" + MonitoredType.REGION.toString() + "' AND " +
                "ge.monitored_id=gr.id " +
            "LEFT JOIN " + GeofenceDatabase.BEACONS_TABLE + " AS gb ON " +
                "ge.monitored = '" + MonitoredType.BEACON.toString() + "' AND " +
                "ge.monitored_id=gb.id", null);
        
        try {
            CursorReader reader = new CursorReader(cursor);
            Integer id = null;
        
            while (cursor.moveToNext()) {
                id = reader.getInteger("id", 0);
                
                // Ids of zero or below, including a missing id column read as 0, are skipped.
                if (id > 0) {
                    events.put(id, GeofenceEvent.toJson(reader));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        
        return events;
    }
}
