// Stand-in for the ad SDK's geofence region (com.garrotor.advert, not rebuilt): a circle with its
// id, name, segment and priority, stored as a row of the regions table.
package com.garrotor.advert.geofence;

import android.content.ContentValues;

class GeofenceRegion {
    private final String id;
    private final String name;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final int segmentId;
    private final int priority;

    public GeofenceRegion(String id, String name, double latitude, double longitude, float radius,
            int segmentId, int priority) {
        this.id = id;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.segmentId = segmentId;
        this.priority = priority;
    }

    public GeofenceRegion(CursorReader cursor) {
        this(cursor.getString("id", null), cursor.getString("name", null),
                cursor.getDouble("latitude", 0), cursor.getDouble("longitude", 0),
                cursor.getFloat("radius", 0), cursor.getInteger("segment_id", 0),
                cursor.getInteger("priority", 0));
    }

    /** The region columns only: the beacons table, filled through the subclass, has no "monitored". */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("name", name);
        values.put("latitude", latitude);
        values.put("longitude", longitude);
        values.put("radius", radius);
        values.put("segment_id", segmentId);
        values.put("priority", priority);
        return values;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(id, name, latitude, longitude, radius, segmentId, priority);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof GeofenceRegion)) {
            return false;
        }
        GeofenceRegion other = (GeofenceRegion) obj;
        return java.util.Objects.equals(id, other.id) && java.util.Objects.equals(name, other.name)
                && latitude == other.latitude && longitude == other.longitude && radius == other.radius
                && segmentId == other.segmentId && priority == other.priority;
    }
}
