// Stand-in for the ad SDK's event dispatch (com.garrotor.advert, not rebuilt): the events are kept
// in the geofence database, where the SDK's sender would read them; nothing is sent.
package com.garrotor.advert.geofence;

import android.content.Context;
import android.os.AsyncTask;

import java.util.List;

class EventDispatchTask extends AsyncTask<Void, Void, Void> {
    private final Context context;
    private final List<GeofenceEvent> events;

    EventDispatchTask(Context context, List<GeofenceEvent> events) {
        this.context = context;
        this.events = events;
    }

    @Override
    protected Void doInBackground(Void... params) {
        GeofenceDatabase.getInstance(context).insertEvents(events);
        return null;
    }
}
