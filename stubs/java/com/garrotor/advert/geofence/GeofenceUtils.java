// Stand-in for the ad SDK's geofencing helpers (com.garrotor.advert, not rebuilt): an event is
// stored in the geofence database; there is no background geofence service to start.
package com.garrotor.advert.geofence;

import android.content.Context;

import com.garrotor.advert.geofence.GeofenceEvent.EventType;
import com.garrotor.advert.internal.AdLog;

import java.util.Collections;
import java.util.Date;

class GeofenceUtils {
    static void addEvent(Context context, EventType type, String externalSource, String externalId,
            String externalName) {
        GeofenceDatabase.getInstance(context).insertEvents(Collections.singletonList(
                new GeofenceEvent(type, new Date(), externalSource, externalId, externalName)));
    }

    static void startOrStopGeofenceBackgroundService(Context context) {
        AdLog.debug("geofence service " + (GeofenceSettings.isActiveGeofencingEnabled(context) ? "on" : "off"));
    }

    static void logMessage(Context context, String message) {
        AdLog.debug(message);
    }
}
