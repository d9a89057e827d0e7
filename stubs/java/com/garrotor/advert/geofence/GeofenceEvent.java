// Stand-in for the ad SDK's geofence event (com.garrotor.advert, not rebuilt): what happened, when,
// and from which outside source, stored as a row of the events table and sent as JSON.
package com.garrotor.advert.geofence;

import android.content.ContentValues;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

class GeofenceEvent {
    public enum EventType { ENABLE, DISABLE, START, END, ENTER, EXIT }

    public enum MonitoredType { REGION, BEACON }

    private static final String[] COLUMNS = { "type", "eventtime", "monitored", "monitored_id",
            "monitored_name", "monitored_segment_id", "external_source", "external_id",
            "external_name", "latitude", "longitude" };

    private final EventType type;
    private final Date time;
    private final String externalSource;
    private final String externalId;
    private final String externalName;

    public GeofenceEvent(EventType type, Date time, String externalSource, String externalId,
            String externalName) {
        this.type = type;
        this.time = time;
        this.externalSource = externalSource;
        this.externalId = externalId;
        this.externalName = externalName;
    }

    public ContentValues toContentValues() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        ContentValues values = new ContentValues();
        values.put("type", type.toString());
        values.put("eventtime", format.format(time));
        values.put("external_source", externalSource);
        values.put("external_id", externalId);
        values.put("external_name", externalName);
        return values;
    }

    /** The event row the cursor stands on, with the name and segment of what was monitored. */
    public static JSONObject toJson(CursorReader cursor) {
        JSONObject json = new JSONObject();
        try {
            for (String column : COLUMNS) {
                String value = cursor.getString(column, null);
                if (value != null) {
                    json.put(column, value);
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }
}
