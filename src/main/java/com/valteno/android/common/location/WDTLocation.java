/*
 * Represents one saved or current place: its coordinates, a tile name encoded from them, and an
 * identifier, asset id and zip code. As a java.util.Observable it creates forecast, alert and
 * lightning feeds only on first request, subscribes to each, and passes their updates on to its
 * own observers with an UpdateType argument. Only the plain fields travel through a Parcel, so a
 * location rebuilt from a Parcel has no feeds until a getter creates them. Equality and hashing
 * use the current-location flag and the identifier, not the coordinates.
 */
package com.valteno.android.common.location;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.valteno.android.common.dates.WDTDate;
import com.valteno.android.common.feeds.datamodel.locationalert.WDTAlert;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Observable;

import unnamed.AlertsFeed;
import com.google.gson.JsonObject;
import unnamed.JsonUtils;
import unnamed.LightningFeed;
import unnamed.LocationAlertFeed;
import unnamed.ReflectUtils;
import unnamed.ResourceUtils;
import unnamed.StormReportFeed;
import unnamed.StringUtils;
import unnamed.WeakObserver;
import unnamed.WeatherForecastFeed;

public class WDTLocation extends Observable implements Parcelable, Serializable {

    /**
     * Sent as the notifyObservers argument; within this class only MEGAFEED, ALERT and LIGHTNING
     * are sent.
     */
    public enum UpdateType {
        MEGAFEED,
        ALERT,
        LIGHTNING,
        STORM_REPORT,
        CUSTOM_ALERTS,
        HEAVY_RAIN,
        TROPICAL_THREAT
    }

    /**
     * Each feed stays null until its getter or updateLocation needs it; the copy constructor
     * shares these instances between both objects.
     */
    private WeatherForecastFeed megafeedSource;
    private LocationAlertFeed alertSource;
    private LightningFeed lightningSource;
    private StormReportFeed stormReportSource;
    private AlertsFeed customAlertSource;
    private AlertsFeed heavyRainSource;
    private AlertsFeed tropicalThreatSource;

    /**
     * Held in fields so each subscription object stays reachable for as long as this location.
     */
    private WeakObserver megafeedObserver, alertObserver, lightningObserver;

    private String name;
    private double latitude;
    private double longitude;
    private String tileName;
    private String identifier;
    private boolean currentLocation;
    private String zipCode;
    private String assetId;

    /**
     * Codes of the alerts for this location that have not expired.
     */
    private HashSet<String> alertIds = new HashSet<String>();

    /**
     * Identifier starts empty, so equals cannot match on it until setIdentifier or markAsCurrent
     * runs; "noZipCode" marks an unknown zip.
     */
    public WDTLocation(double latitude, double longitude) {
        this.name = "";
        this.latitude = latitude;
        this.longitude = longitude;
        this.tileName = LocationCodec.encode(new LatLng(latitude, longitude));
        this.identifier = "";
        this.assetId = null;
        this.currentLocation = false;
        this.zipCode = "noZipCode";
    }

    public WDTLocation(String name, double latitude, double longitude) {
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.tileName = LocationCodec.encode(new LatLng(latitude, longitude));
        this.identifier = "";
        this.assetId = null;
        this.currentLocation = false;
        this.zipCode = "noZipCode";
    }

    public WDTLocation(String name, Location location) {
        this.name = name;
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
        this.tileName = LocationCodec.encode(location);
        this.identifier = "";
        this.assetId = null;
        this.currentLocation = false;
        this.zipCode = "noZipCode";
    }

    public WDTLocation(String name, LatLng latLng) {
        this.name = name;
        this.latitude = latLng.latitude;
        this.longitude = latLng.longitude;
        this.tileName = LocationCodec.encode(latLng);
        this.identifier = "";
        this.assetId = null;
        this.currentLocation = false;
        this.zipCode = "noZipCode";
    }

    public WDTLocation(JsonObject location) {
        this.name = JsonUtils.getString(location, "name");
        this.identifier = JsonUtils.getString(location, "id");
        this.assetId = JsonUtils.getString(location, "assetId");
        this.tileName = JsonUtils.getString(location, "tileName");
        this.zipCode = JsonUtils.getString(location, "zip");

        this.latitude = JsonUtils.getDouble(location, "latitude");
        this.longitude = JsonUtils.getDouble(location, "longitude");

        // A stored position of exactly 0,0 is taken as missing, and the coordinates are recovered
        // by decoding the tile name instead.
        if (this.latitude == 0 && this.longitude == 0 && this.tileName != null) {
            this.latitude = LocationCodec.decodeLatitude(tileName);
            this.longitude = LocationCodec.decodeLongitude(tileName);
        }

        // A location read from JSON is never current; markAsCurrent must be called again.
        this.currentLocation = false;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; feeds and alert ids are not
     * restored, so the alert set starts empty.
     */
    private WDTLocation(Parcel in) {
        this.name = in.readString();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.tileName = in.readString();
        this.identifier = in.readString();
        this.zipCode = in.readString();
        this.assetId = in.readString();
        this.currentLocation = in.readInt() == 1;
    }

    /**
     * Copies share the same feed objects, so refreshing or moving one copy's feeds affects the
     * other. Observers and alert ids are not copied, and a null original leaves every field at its
     * default.
     */
    public WDTLocation(WDTLocation original) {
        if (original != null) {
            this.name = original.name;
            this.latitude = original.latitude;
            this.longitude = original.longitude;
            this.tileName = original.tileName;
            this.identifier = original.identifier;
            this.assetId = original.assetId;
            this.currentLocation = original.currentLocation;
            this.zipCode = original.zipCode;
            this.megafeedSource = original.megafeedSource;
            this.alertSource = original.alertSource;
            this.lightningSource = original.lightningSource;
            this.stormReportSource = original.stormReportSource;
            this.customAlertSource = original.customAlertSource;
            this.heavyRainSource = original.heavyRainSource;
            this.tropicalThreatSource = original.tropicalThreatSource;
        }
    }

    /**
     * Needs a non-null name and |latitude| <= 90, |longitude| <= 180; for example 95,10 fails, and
     * NaN fails because no comparison with NaN is true.
     */
    public static boolean isValid(WDTLocation location) {
        boolean isValid = false;
        if (location != null) {
            double absLatitude = Math.abs(location.latitude);
            double absLongitude = Math.abs(location.longitude);

            if (location != null &&
                    location.name != null &&
                    absLatitude <= 90 &&
                    absLongitude <= 180) {
                isValid = true;
            }
        }
        return isValid;
    }

    public static HashMap<String, Object> toMap(WDTLocation location) {
        return JsonUtils.toMap(WDTLocationAdapter.toJsonObject(location));
    }

    /**
     * Rebuilds the set from the alert feed, keeping only alerts dated after now. Without an alert
     * feed the set keeps its old contents; an empty list clears it.
     */
    private void refreshAlerts() {
        if (alertSource != null) {
            alertIds.clear();

            ArrayList<WDTAlert> alerts = alertSource.getAlerts();

            if (alerts != null && alerts.size() > 0) {
                /* Populate set of alert ids */
                for (WDTAlert alert : alerts) {
                    if (alert.getDate().isAfter(WDTDate.now())) {
                        alertIds.add(alert.getCode());
                    }
                }
            }
        }
    }

    /**
     * Return the alert ids that have not yet expired.
     */
    public HashSet<String> getAlertIds() {
        // Returns the live set, so callers see later refreshes and any change they make.
        return alertIds;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public LatLng getLatLng() {
        return new LatLng(getLatitude(), getLongitude());
    }

    /**
     * Coordinates are always updated, but feeds are moved only when the encoded tile changes, so a
     * small move inside the same tile leaves them pointing at the old position.
     */
    public void updateLocation(LatLng latLng) {
        this.latitude = latLng.latitude;
        this.longitude = latLng.longitude;
        String newTileName = LocationCodec.encode(latLng);
        if (tileName == null || !tileName.equals(newTileName)) {
            this.tileName = LocationCodec.encode(latLng);

            if (megafeedSource != null) megafeedSource.setLocation(latLng);
            if (alertSource != null) alertSource.setLocation(latLng);
            if(stormReportSource != null) stormReportSource.setLocation(latLng);
            if (lightningSource != null) lightningSource.setLocation(latLng);
            if(customAlertSource != null) customAlertSource.setLocation(latLng);
            if(heavyRainSource != null) heavyRainSource.setLocation(latLng);
            if(tropicalThreatSource != null) tropicalThreatSource.setLocation(latLng);
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Turns "City, ST" into "City StateName" when the resource state_ST yields something other
     * than the code itself; for "Springfield, IL" the part " IL" is stripped to "IL". Names with
     * no comma or more than one keep their text, and only a null name returns null.
     */
    public String getDisplayName() {
        String displayName = null;

        if (name != null) {
            String[] split = name.split(",");

            if (split.length == 2) {
                String stateCode = split[1];
                stateCode = stateCode.replace(" ", "");

                if (stateCode.length() == 2) {
                    String stateName = ResourceUtils.getStringByName("state_" + stateCode);

                    if (!stateCode.equals(stateName)) {
                        displayName = String.format("%s %s", split[0], stateName);
                    }
                }
            }

            if (displayName == null) {
                displayName = name;
            }
        }

        return displayName;
    }

    public String getTileName() {
        return tileName;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getAssetId() {
        return assetId;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getZipCode() {
        return zipCode;
    }

    /**
     * Every current location gets the same fixed identifier, so they share a hash code and match
     * each other in equals.
     */
    public void markAsCurrent() {
        currentLocation = true;
        identifier = "Moving Location";
    }

    /**
     * The first call creates the feed and starts refreshing; later calls return the same instance
     * without restarting it.
     */
    public WeatherForecastFeed getMegafeedSource() {
        if (megafeedSource == null) {
            initMegafeedSource();
            megafeedSource.refresh(true);
        }
        return megafeedSource;
    }

    public LightningFeed getLightningSource() {
        if (lightningSource == null) {
            initLightningSource();
            lightningSource.refresh(true);
        }
        return lightningSource;
    }

    public LocationAlertFeed getAlertSource() {
        if (alertSource == null) {
            initAlertSource();
            alertSource.refresh(true);
        }
        return alertSource;
    }

    /**
     * Stops refreshing but keeps the feeds, so a later getter returns the stopped feed and does
     * not call refresh(true) again.
     */
    public void disableSources() {
        if (megafeedSource != null) megafeedSource.refresh(false);
        if (alertSource != null) alertSource.refresh(false);
        if (lightningSource != null) lightningSource.refresh(false);
        if (stormReportSource != null) stormReportSource.refresh(false);
        if(customAlertSource != null) customAlertSource.refresh(false);
        if(heavyRainSource != null) heavyRainSource.refresh(false);
        if(tropicalThreatSource != null) tropicalThreatSource.refresh(false);
    }

    /**
     * The forecast refreshes every ten minutes; setChanged is needed because
     * Observable.notifyObservers does nothing unless the changed flag is set.
     */
    private void initMegafeedSource() {
        if (megafeedSource == null) {
            megafeedSource = new WeatherForecastFeed(getLatLng());
            megafeedSource.setRefreshInterval(WDTDate.MILLIS_PER_MINUTE * 10);

            megafeedObserver = new WeakObserver(this);
            megafeedObserver.subscribe(megafeedSource, new WeakObserver.Listener() {
                @Override
                public void onUpdate(Observable o, Object arg) {
                    setChanged();
                    notifyObservers(UpdateType.MEGAFEED);
                }

            });
        }
    }

    /**
     * Polls every minute and uses the tile name as its URL value.
     */
    private void initAlertSource() {
        if (alertSource == null) {
            alertSource = new LocationAlertFeed(getLatLng());
            alertSource.setRefreshInterval(WDTDate.MILLIS_PER_MINUTE);
            alertSource.setUrl(getTileName());

            alertObserver = new WeakObserver(this);
            alertObserver.subscribe(alertSource, new WeakObserver.Listener() {
                @Override
                public void onUpdate(Observable o, Object arg) {
                    // Runs before notifying so observers reading getAlertIds already see the new
                    // set.
                    refreshAlerts();

                    setChanged();
                    notifyObservers(UpdateType.ALERT);
                }
            });
        }
    }

    private void initLightningSource() {
        if (lightningSource == null) {
            lightningSource = new LightningFeed(getLatLng());
            lightningSource.setRefreshInterval(WDTDate.MILLIS_PER_MINUTE);
            // The identifier is copied only here, so a later setIdentifier does not reach an
            // existing lightning feed.
            lightningSource.setTargetId(identifier);

            lightningObserver = new WeakObserver(this);
            lightningObserver.subscribe(lightningSource, new WeakObserver.Listener() {
                @Override
                public void onUpdate(Observable o, Object arg) {
                    setChanged();
                    notifyObservers(UpdateType.LIGHTNING);
                }
            });
        }
    }

    public static final Parcelable.Creator<WDTLocation> CREATOR
            = new Parcelable.Creator<WDTLocation>() {
        public WDTLocation createFromParcel(Parcel in) {
            return new WDTLocation(in);
        }

        public WDTLocation[] newArray(int size) {
            return new WDTLocation[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order must match the Parcel constructor; changing one without the other shifts every
     * later read.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeString(this.tileName);
        dest.writeString(this.identifier);
        dest.writeString(this.zipCode);
        dest.writeString(this.assetId);
        dest.writeInt(this.currentLocation ? 1 : 0);
    }

    @Override
    public boolean equals(Object o) {
        // Two locations are equal when both are marked current or when both have the same non-empty
        // identifier. Name and coordinates are ignored.
        return ReflectUtils.matchesFilter(this, o, WDTLocation.class, new ReflectUtils.ObjectFilter() {
            @Override
            public boolean accept(Object o) {
                WDTLocation otherObj = (WDTLocation) o;
                boolean isMatch = false;
                boolean currentLocMatch = false;
                boolean identifierMatch = false;

                currentLocMatch = (currentLocation && otherObj.currentLocation);
                // Only this side must be non-empty; the other needs to be non-null and then must
                // match exactly.
                identifierMatch = (StringUtils.hasValue(identifier) && otherObj.identifier != null) &&
                        (identifier.equals(otherObj.identifier));
                isMatch = currentLocMatch || identifierMatch;

                return isMatch;
            }
        });
    }

    @Override
    public int hashCode() {
        // Equal locations share their identifier (current ones all carry "Moving Location").
        return identifier != null ? identifier.hashCode() : 0;
    }

    @Override
    public String toString() {
        String currentText = currentLocation ? "yes" : "no";
        // Coordinates are printed with two decimals.
        return String.format("WDTLocation, name = %s, location = %.02f,%.02f, identifier = %s, assetId = %s, currentLocation - %s",
                this.name, this.latitude, this.longitude, this.identifier, this.assetId, currentText);
    }
}
