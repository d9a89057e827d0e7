package com.garrotor.advert.geofence;

import android.content.ContentValues;

/**
 * A beacon is stored with all region columns plus guid, major and minor.
 */
class GeofenceBeacon extends GeofenceRegion {
    public final static String GUID_COLUMN = "guid";
    public final static String MAJOR_COLUMN = "major";
    public final static String MINOR_COLUMN = "minor";
    
    private String guid = null;
    private int major = 0;
    private int minor = 0;
    
    /**
     * Creates geofencing beacon object and sets the beacon's data.
     * @param id Beacon ID as reported by the geofencing provider.
     * @param name Name associated with the beacon in human-readable form.
     * @param guid Beacon GUID.
     * @param major Beacon major identification number.
     * @param minor Beacon minor identification number.
     * @param latitude Latitude of the center of the beacon.
     * @param longitude Longitude of the center of the beacon.
     * @param radius Radius of the beacon in meters.
     * @param segmentId Segment ID that must be used for targeting when
     * reporting events from this beacon.
     * @param priority Priority of the beacon.
     */
    public GeofenceBeacon(String id, String name, String guid, int major, int minor,
                double latitude, double longitude, float radius, int segmentId, int priority) {
        super(id, name, latitude, longitude, radius, segmentId, priority);
        this.guid = guid;
        this.major = major;
        this.minor = minor;
    }
    
    /**
     * Creates beacon object and assigns values from the table returned by the cursor.
     * @param cursor Cursor pointing to row with beacon data.
     */
    public GeofenceBeacon(CursorReader cursor) {
        super(cursor);
        guid = cursor.getString(GUID_COLUMN, null);
        // A missing column gives 0; unboxing the Integer default never sees null.
        major = cursor.getInteger(MAJOR_COLUMN, 0);
        minor = cursor.getInteger(MINOR_COLUMN, 0);
    }
    
    public String getGuid() {
        return guid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }
    
    /**
     * Creates ContentValues object from beacon data. Used for inserting beacon
     * values into database.
     * @return ContentValues instance prepared for database insertion.
     */
    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        values.put(GUID_COLUMN, guid);
        values.put(MAJOR_COLUMN, major);
        values.put(MINOR_COLUMN, minor);
        return values;
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Combines the region hash with the beacon fields using the usual multiplier 31,
        // consistent with equals below.
        result = prime * result + ((guid == null) ? 0 : guid.hashCode());
        result = prime * result + major;
        result = prime * result + minor;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        
        // Region equality is checked first, so beacons differing in region fields are never equal.
        if (!super.equals(obj)) {
            return false;
        }
        
        // Prevents a plain region that matches on region fields from equalling a beacon.
        if (!(obj instanceof GeofenceBeacon)) {
            return false;
        }
        
        GeofenceBeacon other = (GeofenceBeacon) obj;
        if (guid == null) {
            if (other.guid != null) {
                return false;
            }
        } else if (!guid.equals(other.guid)) {
            return false;
        }
        
        if (major != other.major) {
            return false;
        }
        
        if (minor != other.minor) {
            return false;
        }
        
        return true;
    }
}
