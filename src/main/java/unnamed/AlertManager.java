/*
 * Keeps a process-wide cache of active alerts grouped by location and event type, filled from
 * PushManager2 and announced through java.util.Observable. fetchAlerts requests the listed fields.
 * Its callback rebuilds each returned location's map, removes locations absent from the response,
 * then notifies observers. While loading is set, fetchAlerts does nothing; reset clears it so the
 * next call sends a new request even if one is outstanding. An error or null result leaves the
 * cache unchanged and notifies no one.
 */
package unnamed;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.valteno.android.common.feeds.datamodel.locationalert.WDTCustomAlert;
import com.valteno.android.pushlib.PushManager2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;

public class AlertManager extends Observable {

    private static AlertManager instance;
    /**
     * Set when a request is sent and cleared when its callback runs; while it is true, fetchAlerts
     * returns at once.
     */
    private boolean loading;
    private String pendingKey;

    /**
     * Event types to keep; alerts whose type is not in this set are parsed but not stored.
     */
    private Set<String> watchedEvents;

    /**
     * Location id to a map from event type to that location's alerts of that type, e.g. {A: {T:
     * [a1, a2]}} for location A with two events of watched type T.
     */
    private Map<String, Map<String, List<WDTCustomAlert>>> alertsByLocation;
    private Map<String, String> alertsByEvent;

    private AlertManager() {
    }

    /**
     * Synchronized so concurrent first calls create only one instance, and its collections are set
     * up before it is returned.
     */
    public synchronized static AlertManager getInstance() {
        if (instance == null) {
            instance = new AlertManager();
            instance.initCollections();
        }
        return instance;
    }

    private void initCollections() {
        this.watchedEvents = new HashSet();

        this.alertsByLocation = new HashMap();
        this.alertsByEvent = new HashMap();
    }

    public void fetchAlerts() {
        if (!loading) {
            loading = true;
            String[] fields = new String[]{"title", "expireTime", "id", "eventType", "eventData", "eventKey"};
            PushManager2.getInstance().fetchActiveEvents(fields, new PushManager2.ResultCallback() {
                @Override
                public void onResult(JsonObject result, IOException error) {
                    // Cleared before the result is checked, so an error still lets the next
                    // fetchAlerts run.
                    loading = false;
                    pendingKey = null;
                    if (error == null && result != null) {
                        JsonArray locations = JsonUtils.getJsonArray(result, "activeEventLocations");
                        Set<String> locationKeys = new HashSet();
                        if (locations != null) {
                            for (int i = 0; i < locations.size(); i++) {
                                JsonObject locationObj = JsonUtils.getObjectAt(locations, i);
                                if (locationObj != null) {
                                    JsonArray events = JsonUtils.getJsonArray(locationObj, "activeEvents");
                                    String locationId = JsonUtils.getString(locationObj, "locationId");
                                    Map<String, List<WDTCustomAlert>> locationAlerts = new HashMap();
                                    locationKeys.add(locationId);
                                    // The location's map is replaced even when it has no events
                                    // left; the loop below fills it.
                                    alertsByLocation.put(locationId, locationAlerts);
                                    for (int j = 0; j < events.size(); j++) {
                                        JsonObject eventObj = JsonUtils.getObjectAt(events, j);
                                        if (eventObj != null) {
                                            WDTCustomAlert alert = new WDTCustomAlert(eventObj);
                                            alert.setEventId(JsonUtils.getString(eventObj, "id"));
                                            // Every alert from one location gets that location's
                                            // alertableLocationId as its custom data.
                                            alert.setCustomData(JsonUtils.getString(locationObj, "alertableLocationId"));
                                            if (watchedEvents.contains(alert.getType())) {
                                                List<WDTCustomAlert> alerts = locationAlerts.get(alert.getType());
                                                // The first alert of a type creates the list; later
                                                // alerts of the same type append to it.
                                                if (alerts == null) {
                                                    alerts = new ArrayList();
                                                }
                                                alerts.add(alert);
                                                locationAlerts.put(alert.getType(), alerts);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // drop locations that no longer have active events
                        Iterator<String> keys = alertsByLocation.keySet().iterator();
                        while (keys.hasNext()) {
                            if (!locationKeys.contains(keys.next())) {
                                keys.remove();
                            }
                        }
                        // Observable.notifyObservers calls observers only after setChanged, so
                        // these two calls must stay in this order.
                        setChanged();
                        notifyObservers();
                    }
                }
            });
        }
    }
    
    /**
     * Does not cancel a request in flight; its callback still runs and updates the cache when it
     * arrives.
     */
    public void reset() {
        loading = false;
    }

}
