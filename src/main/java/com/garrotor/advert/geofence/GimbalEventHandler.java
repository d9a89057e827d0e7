/*
 * Turns beacon start, stop, enter and exit reports into log messages through GeofenceUtils. Enter
 * and exit reports also become a single GeofenceEvent that is handed to EventDispatchTask. It also
 * maps the service enabled and disabled actions to local broadcasts of its own start and stop
 * actions.
 */
package com.garrotor.advert.geofence;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.garrotor.advert.geofence.GeofenceEvent.EventType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Forwards Gimbal events to the geofencing event pipeline
 */
public class GimbalEventHandler {

	/**
	 * Written as the source of each event and inserted into every log message.
	 */
	private static final String SOURCE_NAME = "gimbal";

	public static final String ACTION_GIMBAL_START = "GIMBAL_START";

	public static final String ACTION_GIMBAL_STOP = "GIMBAL_STOP";

	/** Report that Gimbal Proximity SDK has just started */
	public static void reportStartEvent(Context context) {
		context = context.getApplicationContext();
		String msg = buildMessage(EventType.START, null);
		GeofenceUtils.logMessage(context, msg);
	}

	/** Report that Gimbal Proximity SDK has just stopped */
	public static void reportEndEvent(Context context) {
		context = context.getApplicationContext();
		String msg = buildMessage(EventType.END, null);
		GeofenceUtils.logMessage(context, msg);
	}

	/** Report "Enter beacon" event. */
	public static void reportEnterEvent(Context context, String id, String name) {
		reportEvent(context, EventType.ENTER, id, name);
	}

	/** Report "Exit beacon" event. */
	public static void reportExitEvent(Context context, String id, String name) {
		reportEvent(context, EventType.EXIT, id, name);
	}

	private static void reportEvent(Context context, EventType type, String id, String name) {
		// A null or empty id or name throws before any event is dispatched or logged.
		if (id == null || id.length() == 0) {
			throw new IllegalArgumentException("invalid id");
		}

		if (name == null || name.length() == 0) {
			throw new IllegalArgumentException("invalid name");
		}

		context = context.getApplicationContext();

		// dispatch event
		List<GeofenceEvent> events = new ArrayList<GeofenceEvent>(1);
		// The event carries the current time, this source name, and the beacon id and name.
		events.add(new GeofenceEvent(type, new Date(), SOURCE_NAME, id, name));
		// Dispatch runs asynchronously, so the message below is logged without waiting for it.
		new EventDispatchTask(context, events).execute();

		String msg = buildMessage(type, id);
		GeofenceUtils.logMessage(context, msg);
	}

	/**
	 * Example: ENTER with id "b1" gives "Entered gimbal beacon: b1"; START and END ignore the id,
	 * and any other type returns null.
	 */
	private static String buildMessage(EventType type, String id) {
		switch (type) {
			case START:
				return String.format("Start monitoring %1$s beacons", SOURCE_NAME);

			case END:
				return String.format("End monitoring %1$s beacons", SOURCE_NAME);

			case ENTER:
				return String.format("Entered %1$s beacon: %2$s", SOURCE_NAME, id);

			case EXIT:
				return String.format("Exited %1$s beacon: %2$s", SOURCE_NAME, id);

			default:
				break;
		}

		return null;
	}

	/**
	 * Broadcasts intent to notify other components about Gimbal manager state change
	 */
	static void broadcastServiceState(Context context, String action) {
		String intentAction = null;

		// Only these two action strings map to a broadcast; any other action, including null,
		// sends nothing.
		if ("GEOFENCE_SERVICE_ENABLED".equals(action)) {
			intentAction = ACTION_GIMBAL_START;
		} else if ("GEOFENCE_SERVICE_DISABLED".equals(action)) {
			intentAction = ACTION_GIMBAL_STOP;
		}

		if (intentAction != null) {

			Intent intent = new Intent(intentAction);
			// LocalBroadcastManager delivers the intent only to receivers registered within this
			// app's process.
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}
	}

}
