/*
 * Holds the saved places, the device's own location and the selected entry, persisting each in
 * preferences and announcing changes to Observable observers as LocationEvent values. One lazily
 * built instance owns the lists, while static methods start, bind, tune and stop a location
 * service kept in static fields. getAllLocations puts the device location ahead of the saved ones,
 * and selectedIndex points into that combined list. With remote sync on, add, remove and update
 * first ask the push server and change the local list only on success; a sync then merges the
 * server's or the stored list, fills missing zip codes and notifies observers.
 */
package com.valteno.android.common.location;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.IBinder;

import com.google.android.gms.maps.model.LatLng;
import com.valteno.android.common.application.WDTBaseApplication;
import com.valteno.android.common.geocoder.AbstractGeocoder;
import com.valteno.android.common.geocoder.GeoNamesGeocoder;
import com.valteno.android.common.prefs.WDTPrefs;
import com.valteno.android.pushlib.PushManager2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import unnamed.AppConfig;
import unnamed.BuildFlags;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import unnamed.JsonUtils;
import unnamed.StringUtils;

public class LocationManager2 extends Observable {

    private static final String LOCATIONS_KEY = "savedLocations";
    private static final String SELECTED_KEY = "selectedLocationIndex";
    private static final String CURRENT_LOCATION_KEY = "currentLocation";
    /**
     * Read only as a preference here: it decides whether updateTrackingMode keeps the service
     * alive at low power and whether reportLocation sends real coordinates.
     */
    private static final String BACKGROUND_TRACKING_KEY = "backgroundTracking";

    static private LocationManager2 instance;

    /**
     * STATIC follows a change to the saved list or a filled-in zip code, CURRENT each finished
     * reverse geocode of the device location, SELECTED a new selection, and ERROR a failed server
     * fetch.
     */
    public enum LocationEvent {
        STATIC,
        CURRENT,
        SELECTED,
        ERROR
    }

    /**
     * Receives whether the requested change was applied; the local paths pass true, the remote
     * paths pass the server outcome.
     */
    public interface ResultCallback {
        void onResult(boolean success);
    }

    /**
     * Service state lives in static fields so the tracking methods work without the manager
     * instance; locationService and serviceBinder are filled only by onServiceConnected.
     */
    static private WDTLocationService locationService;
    static private WDTLocationService.LocalBinder serviceBinder;
    static private boolean serviceBound;

    /**
     * On connect it picks balanced power in the foreground and low power otherwise. On disconnect
     * it drops to low power but keeps locationService, so startTracking will not bind again until
     * stopTracking has cleared it.
     */
    static private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            serviceBinder = (WDTLocationService.LocalBinder) service;
            locationService = serviceBinder.getService();
            if (WDTBaseApplication.getInstance().isInForeground()) {
                LocationManager2.locationService.useBalancedPower();
            } else {
                LocationManager2.locationService.useLowPower();
            }
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            if (locationService != null) {
                LocationManager2.locationService.useLowPower();
            }
            serviceBound = false;
        }
    };

    /**
     * Starting the service as well as binding it keeps it running after an unbind, which is why
     * stopTracking also calls stopSelf. The null check reads a field that is set only once the
     * connection callback runs.
     */
    static public void startTracking() {
        if (locationService == null) {
            Context context = WDTBaseApplication.getInstance();
            Intent i = new Intent(context, WDTLocationService.class);
            context.startService(i);
            context.bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Unbinding does not trigger onServiceDisconnected, so serviceBound is cleared here; nulling
     * locationService lets the next startTracking bind again.
     */
    static public void stopTracking() {
        if (serviceBound) {
            WDTBaseApplication.getInstance().unbindService(serviceConnection);
            serviceBound = false;
        }
        if (locationService != null) {
            locationService.stopSelf();
            locationService = null;
        }
    }

    /**
     * A newly started service sets its own power mode on connect; an existing one is raised to
     * balanced power.
     */
    static public void refreshCurrentLocation() {
        if (locationService == null) {
            LocationManager2.startTracking();
        } else {
            locationService.useBalancedPower();
        }
        LocationManager2 manager = LocationManager2.getInstance();
        WDTLocation lastKnownLocation = manager.getCurrentLocation();
        // If the current location still has the placeholder name or is not resolved yet, reverse geocode it again
        if (lastKnownLocation != null) {
            if (lastKnownLocation.getName() != null) {
                // A device location with a null name is never geocoded again from here, even while
                // unresolved.
                if (lastKnownLocation.getName().equals("Current Location") || manager.currentLocationResolved == false) {
                    manager.reverseGeocodeCurrent();
                }
            }
        }
    }

    /**
     * Does nothing if no service is held. With background tracking enabled it drops to low power;
     * otherwise it stops and unbinds the service.
     */
    static public void updateTrackingMode() {
        if (LocationManager2.locationService != null) {
            if (WDTPrefs.booleanForKey(BACKGROUND_TRACKING_KEY)) {
                LocationManager2.locationService.useLowPower();
            } else {
                LocationManager2.stopTracking();
            }
        }
    }

    /**
     * getLocations returns this same list, so the add, remove and replace helpers change it in
     * place before saving.
     */
    private List<WDTLocation> locations;
    /**
     * Reused buffer rebuilt by getAllLocations on each call; a list returned earlier changes
     * whenever it is rebuilt.
     */
    private ArrayList<WDTLocation> allLocations;
    private WDTLocation currentLocation;
    /**
     * Index into the combined list from getAllLocations, or -1 when that list is empty.
     */
    private int selectedIndex = -1;

    private boolean remoteSync = false;

    /**
     * Set when onLocationChanged starts a reverse geocode and cleared on a geocoder error, so the
     * next update or refresh tries again.
     */
    private boolean currentLocationResolved = false;

    /**
     * The first call loads the saved places, the device location and the selection from
     * preferences.
     */
    static public LocationManager2 getInstance() {
        if (LocationManager2.instance == null) {
            LocationManager2.instance = new LocationManager2();
            LocationManager2.instance.init();
        }
        return LocationManager2.instance;
    }

    /**
     * The device location is loaded before clamping because it takes index 0 of the combined list
     * that the stored index refers to.
     */
    private void init() {
        this.locations = LocationManager2.loadSavedLocations();
        this.allLocations = new ArrayList<WDTLocation>();
        this.currentLocation = LocationManager2.loadCurrentLocation();
        if (this.currentLocation != null) {
            this.currentLocation.markAsCurrent();
        }
        this.selectedIndex = LocationManager2.loadSelectedIndex();
        this.clampSelectedIndex();
    }

    /**
     * Acts only on a change. Switching off also reconfigures push and then syncs, which on the
     * local path reloads the stored list.
     */
    public void setRemoteSync(boolean enabled, String apiKey, PushManager2.PushListener pushListener) {
        final boolean wasEnabled = this.remoteSync;
        this.remoteSync = enabled;
        if (this.remoteSync != wasEnabled) {
            this.configurePush(apiKey, pushListener);
            this.syncWithServer();
        }
    }

    /**
     * All settings are applied before refreshDevice; staging is used whenever BuildFlags.betaMode
     * is false.
     */
    private void configurePush(String apiKey, PushManager2.PushListener pushListener) {
        PushManager2 pushManager = PushManager2.getInstance();
        String senderId = AppConfig.getInstance().getString("gcmSenderId");
        boolean useStaging = !BuildFlags.betaMode;
        pushManager.setListener(pushListener);
        pushManager.setSenderId(senderId);
        pushManager.setApiKey(apiKey);
        pushManager.setUseStaging(useStaging);
        pushManager.refreshDevice();
    }

    /**
     * The device location is matched by its name, and saved places by their stored tile name or,
     * if none, one encoded from their coordinates; a saved place with no tile name at (40.7128,
     * -74.0060) matches "LLG1715902442".
     */
    public WDTLocation findLocationByCode(String code) {
        if (code == null) {
            return null;
        }
        List<WDTLocation> locations = this.locations;
        if (this.currentLocation != null && code.equals(this.currentLocation.getName())) {
            return this.currentLocation;
        }
        for (WDTLocation loc : locations) {
            String currentCode = StringUtils.hasValue(loc.getTileName()) ? loc.getTileName() : LocationCodec.encode(loc.getLatitude(), loc.getLongitude());
            if (currentCode.equals(code)) {
                return loc;
            }
        }
        return null;
    }

    /**
     * On the remote path the location is stored only after the server answers, and it takes the
     * server's "id" as its identifier, which mergeLocations then uses to match it with the server
     * copy. A null location does nothing and never calls back.
     */
    public void addLocation(final WDTLocation location, final ResultCallback callback) {
        if (location != null) {
            if (this.remoteSync) {
                JsonObject jsonLocation = WDTLocationAdapter.toJsonObject(location);
                PushManager2 push = PushManager2.getInstance();
                push.addLocation(jsonLocation, new PushManager2.ResultCallback() {
                    @Override
                    public void onResult(JsonObject json, IOException e) {
                        boolean success = json != null && e == null;
                        if (success) {
                            String locationId = JsonUtils.getString(json, "id");
                            location.setIdentifier(locationId);
                            LocationManager2.this.addAndSave(location);
                        }
                        LocationManager2.this.syncWithServer(); // forces merge of server data
                        if (callback != null) {
                            callback.onResult(success);
                        }
                    }
                });
            } else {
                LocationManager2.this.addAndSave(location);
                LocationManager2.this.syncWithServer(); // reloads the saved locations and notifies observers
                if (callback != null) {
                    callback.onResult(true);
                }
            }
        }
    }

    /**
     * Saves the whole list, not just the new entry.
     */
    private void addAndSave(WDTLocation location) {
        List<WDTLocation> locations = LocationManager2.this.getLocations();
        locations.add(location);
        LocationManager2.saveLocations(locations);
    }

    /**
     * With remote sync, a location without an identifier is not sent, and the callback is not
     * called.
     */
    public void removeLocation(final WDTLocation location, final ResultCallback callback) {
        if (location != null) {
            if (this.remoteSync) {
                String locationId = location.getIdentifier();
                if (StringUtils.hasValue(locationId)) {
                    PushManager2 push = PushManager2.getInstance();
                    push.deleteLocation(locationId, new PushManager2.ResultCallback() {
                        @Override
                        public void onResult(JsonObject json, IOException e) {
                            boolean success = json != null && e == null;
                            if (success) {
                                LocationManager2.this.removeAndSave(location);
                            }
                            LocationManager2.this.syncWithServer(); // forces merge of server data
                            if (callback != null) {
                                callback.onResult(success);
                            }
                        }
                    });
                }
            } else {
                LocationManager2.this.removeAndSave(location);
                LocationManager2.this.syncWithServer(); // reloads the saved locations and notifies observers
                if (callback != null) {
                    callback.onResult(true);
                }
            }
        }
    }

    private void removeAndSave(WDTLocation location) {
        List<WDTLocation> locations = LocationManager2.this.getLocations();
        // List.remove drops the first entry equal to the given location, then the whole list is
        // saved again.
        locations.remove(location);
        LocationManager2.saveLocations(locations);
    }

    /**
     * As with add and remove, a sync follows, which notifies observers.
     */
    public void updateLocation(final WDTLocation oldLocation, final WDTLocation newLocation, final ResultCallback callback) {
        // Remote success needs no exception and an "id" in the reply; unlike addLocation, that id
        // is not copied onto newLocation.
        if (oldLocation != null && newLocation != null) {
            if (this.remoteSync) {
                JsonObject jsonLocation = WDTLocationAdapter.toJsonObject(newLocation);
                PushManager2 push = PushManager2.getInstance();
                push.updateSavedLocation(jsonLocation, new PushManager2.ResultCallback() {
                    @Override
                    public void onResult(JsonObject json, IOException e) {
                        String locationId = JsonUtils.getString(json, "id");
                        boolean success = e == null && StringUtils.hasValue(locationId);
                        if (success) {
                            LocationManager2.this.replaceAndSave(oldLocation, newLocation);
                        }
                        LocationManager2.this.syncWithServer(); // forces merge of server data
                        if (callback != null) {
                            callback.onResult(success);
                        }
                    }
                });
            } else {
                LocationManager2.this.replaceAndSave(oldLocation, newLocation);
                LocationManager2.this.syncWithServer(); // reloads the saved locations and notifies observers
                if (callback != null) {
                    callback.onResult(true);
                }
            }
        }
    }

    private void replaceAndSave(WDTLocation oldLocation, WDTLocation newLocation) {
        List<WDTLocation> locations = LocationManager2.this.getLocations();
        // oldLocation must be in the list: indexOf returns -1 otherwise and List.set rejects that
        // index.
        int oldIndex = locations.indexOf(oldLocation);
        locations.set(oldIndex, newLocation);
        LocationManager2.saveLocations(locations);
    }

    /**
     * The remote path merges and then saves the fetched list, or sends ERROR without merging if
     * the fetch fails. The local path merges the list stored in preferences again, which is how
     * add, remove and update notify observers without sync.
     */
    public void syncWithServer() {
        if (this.remoteSync) {
            PushManager2 push = PushManager2.getInstance();
            push.fetchLocations(new PushManager2.ResultCallback() {
                @Override
                public void onResult(JsonObject json, IOException e) {
                    if (e == null && json != null) {
                        JsonElement item = json.get("locations");
                        // A reply without "locations" gives a null array and so an empty list,
                        // which the merge treats as every saved place having been removed.
                        JsonArray array = (item != null ? item.getAsJsonArray() : null);
                        List<WDTLocation> remoteLocations = WDTLocationAdapter.fromJsonArray(array);
                        LocationManager2.this.mergeLocations(remoteLocations);
                        LocationManager2.saveLocations(LocationManager2.this.getLocations());
                    } else {
                        LocationManager2.this.notifyObservers(LocationEvent.ERROR);
                    }
                }
            });
        } else {
            mergeLocations(LocationManager2.loadSavedLocations());
        }
    }

    // This method auto resolves zipCodes for locations that contain an empty one (or noZipCode)
    // It does so by calling a reverse geocoder for each location that is missing the zip code
    private void geocodeMissingZips() {
        ArrayList<WDTLocation> missingZips = new ArrayList();
        for (WDTLocation loc : this.locations) {
            String zip = loc.getZipCode();
            if (zip == null || "noZipCode".equals(zip)) {
                missingZips.add(loc);
            }
        }
        // One GeoNames request is sent per location without waiting; each reply saves the whole
        // list and notifies observers on its own.
        for (int i=0;i< missingZips.size();i++) {
            final WDTLocation location = missingZips.get(i);
            AbstractGeocoder.Callback2 callback = new AbstractGeocoder.Callback2() {
                @Override
                public void onResult(AbstractGeocoder geocoder, ArrayList<WDTLocation> locations) {
                    if (locations != null && locations.size() > 0) {
                        WDTLocation resolved = locations.get(0);
                        String zip = resolved.getZipCode();
                        // A reply that carries the "noZipCode" marker leaves the location as it
                        // is, so the next merge asks again.
                        if (!"noZipCode".equals(zip)) {
                            location.setZipCode(zip);
                            LocationManager2.saveLocations(LocationManager2.this.locations);
                            LocationManager2.this.notifyObservers(LocationEvent.STATIC);
                        }
                    }
                }
                @Override
                public void onError(AbstractGeocoder geocoder, String message) {

                }
            };
            GeoNamesGeocoder geocoder = new GeoNamesGeocoder();
            geocoder.reverseGeocode(location.getLatLng(), callback);
        }
    }

    /**
     * Entries are matched only by identifier. Local entries whose id the new list lacks are
     * removed, new ids are appended, and an entry present in both keeps the local object. Example:
     * local ids [a, b] and new ids [b, c] give a removed, local b kept and c appended, so the list
     * becomes [b, c]. Entries with null ids all match one another.
     */
    private void mergeLocations(List<WDTLocation> newLocations) {
        List<String> previousIds = new ArrayList<String>();
        for (WDTLocation loc : this.locations) {
            previousIds.add(loc.getIdentifier());
        }
        List<String> newIds = new ArrayList<String>();
        for (WDTLocation loc : newLocations) {
            newIds.add(loc.getIdentifier());
        }
        List<WDTLocation> toRemove = new ArrayList<WDTLocation>();
        for (WDTLocation loc : this.locations) {
            if (!newIds.contains(loc.getIdentifier())) {
                toRemove.add(loc);
            }
        }
        if (toRemove.size() > 0) {
            this.locations.removeAll(toRemove);
        }
        for (WDTLocation loc : newLocations) {
            if (!previousIds.contains(loc.getIdentifier())) {
                this.locations.add(loc);
            }
        }
        // Clamp selected index to new count
        this.clampSelectedIndex();
        this.getAllLocations();
        // Attempt to resolve zipCodes for any locations that are missing it
        this.geocodeMissingZips();
        this.notifyObservers(LocationEvent.STATIC);
    }

    /**
     * Observable.notifyObservers sends nothing unless setChanged was called first.
     */
    private void notifyObservers(LocationEvent event) {
        LocationManager2.instance.setChanged();
        LocationManager2.instance.notifyObservers((Object) event);
    }

    public List<WDTLocation> getLocations() {
        return this.locations;
    }

    /**
     * Example: a device location and two saved places give [device, saved 0, saved 1], so saved 1
     * sits at index 2.
     */
    public ArrayList<WDTLocation> getAllLocations() {
        this.allLocations.clear();
        if (this.currentLocation != null) {
            this.allLocations.add(this.currentLocation);
        }
        for (WDTLocation loc : this.locations) {
            this.allLocations.add(loc);
        }
        return this.allLocations;
    }

    /**
     * A missing or empty preference yields a new empty list.
     */
    private static List<WDTLocation> loadSavedLocations() {
        List<WDTLocation> locations;
        String json = WDTPrefs.stringForKey(LocationManager2.LOCATIONS_KEY);
        if (StringUtils.hasValue(json)) {
            JsonArray array = JsonUtils.parseArray(json);
            locations = WDTLocationAdapter.fromJsonArray(array);
        } else {
            locations = new ArrayList<WDTLocation>();
        }
        return locations;
    }

    /**
     * The whole list is rewritten each time under one key.
     */
    private static void saveLocations(List<WDTLocation> locations) {
        JsonArray array = WDTLocationAdapter.toJsonArray(locations);
        WDTPrefs.setString(array.toString(), LocationManager2.LOCATIONS_KEY);
        WDTPrefs.apply();
    }

    /**
     * A location missing from the combined list gives -1, which clamping turns into 0, so the
     * first entry is selected, saved and announced; only an empty combined list leaves nothing
     * saved.
     */
    public void selectLocation(WDTLocation location) {
        this.selectedIndex = this.getAllLocations().indexOf(location);
        this.clampSelectedIndex();
        if (this.selectedIndex != -1) {
            LocationManager2.saveSelectedIndex(this.selectedIndex);
            this.notifyObservers(LocationEvent.SELECTED);
        }
    }

    /**
     * Out-of-range values fall back to the first entry: index 3 with three entries becomes 0, and
     * any index with no entries becomes -1.
     */
    private void clampSelectedIndex() {
        ArrayList<WDTLocation> locations = this.getAllLocations();
        if (this.selectedIndex < 0 || this.selectedIndex >= locations.size()) {
            this.selectedIndex = locations.size() > 0 ? 0 : -1;
        }
    }

    /**
     * Clamps first so the get below stays in range even after entries were removed.
     */
    public WDTLocation getSelectedLocation() {
        this.clampSelectedIndex();
        WDTLocation location = this.selectedIndex != -1 ? this.getAllLocations().get(this.selectedIndex) : null;
        return location;
    }

    /**
     * Yields -1 when nothing was saved; the clamp in init then selects the first entry.
     */
    private static int loadSelectedIndex() {
        return WDTPrefs.intForKeyOrDefault(LocationManager2.SELECTED_KEY, -1);
    }

    private static void saveSelectedIndex(int index) {
        WDTPrefs.setInt(index, LocationManager2.SELECTED_KEY);
        WDTPrefs.apply();
    }

    /**
     * Yields null when the stored object fails WDTLocation.isValid.
     */
    private static WDTLocation loadCurrentLocation() {
        JsonObject json = WDTPrefs.jsonObjectForKey(LocationManager2.CURRENT_LOCATION_KEY);
        return WDTLocationAdapter.fromJsonObject(json);
    }

    private static void saveCurrentLocation(WDTLocation location) {
        JsonObject json = WDTLocationAdapter.toJsonObject(location);
        WDTPrefs.setJsonObject(json, LocationManager2.CURRENT_LOCATION_KEY);
        WDTPrefs.apply();
    }

    public WDTLocation getCurrentLocation() {
        return this.currentLocation;
    }

    /**
     * The old tile name is captured before the update to tell whether the device moved into
     * another cell.
     */
    public void onLocationChanged(Location location) {
        String currentTileName = null;
        if (this.currentLocation != null) {
            currentTileName = this.currentLocation.getTileName();
        }
        if (this.currentLocation == null) {
            WDTLocation newCurrentLocation = new WDTLocation("Current Location", location);
            newCurrentLocation.markAsCurrent();
            this.currentLocation = new WDTLocation(newCurrentLocation);
            // Inserting the device location at index 0 pushes the saved places down one, so the
            // selection follows its entry: index 1 becomes 2.
            if (this.selectedIndex != -1) {
                this.selectedIndex += 1;
            }
        } else {
            this.currentLocation.updateLocation(new LatLng(location.getLatitude(), location.getLongitude()));
        }
        this.reportLocation(location);
        WDTBaseApplication application =  WDTBaseApplication.getInstance();
        // In the background the name and zip revert to placeholders, and reverseGeocodeCurrent
        // returns at once there, so they stay until a foreground refresh sees the placeholder
        // name.
        if (!application.isInForeground()) {
            this.currentLocation.setName("Current Location");
            this.currentLocation.setZipCode("Zip Code Unavailable");
        }
        // Geocodes only when the tile changed or no lookup has started; otherwise it just saves
        // the new coordinates. Setting the flag first stops later updates in the same tile from
        // starting another lookup. On the geocode path the location is saved only when that lookup
        // succeeds.
        if (this.hasCurrentLocationChanged(currentTileName) || this.currentLocationResolved == false) {
            this.currentLocationResolved = true;
            this.reverseGeocodeCurrent();
        } else {
            LocationManager2.saveCurrentLocation(this.currentLocation);
        }
    }

    /**
     * A null previous tile name, as for a newly created device location, counts as a change.
     */
    private boolean hasCurrentLocationChanged(String previousTileName) {
        return this.currentLocation != null && (previousTileName == null || !this.currentLocation.getTileName().equals(previousTileName));
    }

    /**
     * Runs only with remote sync, and the server's reply is ignored.
     */
    private void reportLocation(Location location) {
        if (location != null && this.remoteSync) {
            boolean useBackground = WDTPrefs.booleanForKey(LocationManager2.BACKGROUND_TRACKING_KEY);
            if (!useBackground) {
                // Without background tracking, an empty location is reported instead of the real one.
                location = new Location("EmptyLocation");
                location.setLatitude(0.0);
                location.setLongitude(0.0);
            }
            PushManager2 push = PushManager2.getInstance();
            push.updateLocation(location, new PushManager2.ResultCallback() {
                @Override
                public void onResult(JsonObject json, IOException e) {
                }
            });
        }
    }

    /**
     * Skipped in the background. The tile code at request time is kept so a reply is applied only
     * if the device location still encodes to it, so a late answer for an older position cannot
     * overwrite a newer one.
     */
    private void reverseGeocodeCurrent() {
        WDTBaseApplication application =  WDTBaseApplication.getInstance();
        if (!application.isInForeground()) {
            return;
        }
        final WDTLocation originalLocation = this.currentLocation;
        final String originalCode = LocationCodec.encode(this.currentLocation);

        AbstractGeocoder.Callback2 callback = new AbstractGeocoder.Callback2() {
            @Override
            public void onResult(AbstractGeocoder geocoder, ArrayList<WDTLocation> locations) {
                if (locations != null && locations.size() > 0) {
                    String name = locations.get(0).getName();
                    String zip = locations.get(0).getZipCode();
                    String currentCode = LocationCodec.encode(LocationManager2.this.currentLocation);
                    if (currentCode.equals(originalCode)) {
                        LocationManager2.this.currentLocation.setName(name);
                        LocationManager2.this.currentLocation.setZipCode(zip);
                        LocationManager2.saveCurrentLocation(LocationManager2.this.currentLocation);
                    }
                }
                // Observers get CURRENT even when the reply was empty or stale.
                LocationManager2.this.notifyObservers(LocationEvent.CURRENT);
            }

            @Override
            public void onError(AbstractGeocoder geocoder, String message) {
                LocationManager2.this.notifyObservers(LocationEvent.CURRENT);
                // Clearing the flag makes the next location update or refresh retry the lookup.
                LocationManager2.this.currentLocationResolved = false;
            }
        };
        GeoNamesGeocoder geocoder = new GeoNamesGeocoder();
        geocoder.reverseGeocode(originalLocation.getLatLng(), callback);
    }
}
