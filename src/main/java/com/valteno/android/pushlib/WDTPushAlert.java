package com.valteno.android.pushlib;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Represents an alert from a payload that's been received.
 */
public final class WDTPushAlert implements Parcelable {

    /**
     *  Static creator for parcelling
     */
    public static final Creator<WDTPushAlert> CREATOR = new Creator<WDTPushAlert>() {
        public WDTPushAlert createFromParcel(Parcel parcel) {
            return new WDTPushAlert(parcel);
        }

        public WDTPushAlert[] newArray(int size) {
            return new WDTPushAlert[size];
        }
    };

    /**
     * Convenience method for extracting alert from message
     */
    public static WDTPushAlert parse(String payload) {
        // An unparseable payload gives null, so the caller drops it.
        WDTPushAlert alert = new WDTPushAlert(payload);
        return (alert.json != null) ? alert : null;
    }

    public enum AlertType {
        WWA,
        CUSTOM,
        LIGHTNING,
        MEDIA,
        TEST,
        UNKNOWN
    }

    private JsonObject json;

    private String type;
    private String eventId;
    private String customType;
    private String localizedText;
    private AlertType alertType;

    private String locationId;
    private String alertId;
    private String tile;
    private String body;
    private String sound;

    private LatLng location;

    /**
     * Parse the payload and localize
     * @param payload json data from which to parse
     */
    private WDTPushAlert(String payload) {
        // json is null when the payload is empty, unparseable or not an object, and then every
        // field stays null, including alertType.
        json = PushJsonUtils.parseObject(payload);
        if (json != null) {
            // See if there is a type field - if so, fields are read from the top level
            String str = PushJsonUtils.getString(json, "type");
            // A top-level "type" selects the flat layout; otherwise the fields come from the "aps"
            // section.
            if (str != null) {
                // Save type
                this.type = str;

                // Save alert type
                alertType = AlertType.UNKNOWN;
                if (str.equals("ltg")) {
                    alertType = AlertType.LIGHTNING;
                } else if (str.equals("ltgac")) {
                    alertType = AlertType.LIGHTNING;
                } else if (str.equals("wdt-custom")) {
                    alertType = AlertType.CUSTOM;
                }

                // Save location id
                locationId = PushJsonUtils.getString(json, "locationId");

                // Save body, event id and custom type of the payload
                this.body = PushJsonUtils.getString(json, "body");
                this.eventId= PushJsonUtils.getString(json, "eventId");
                this.customType= PushJsonUtils.getString(json, "customType");

                str =  PushJsonUtils.getString(json, "sound");
                if (str != null) {
                    // Strips ".aiff", so for example "alarm.aiff" becomes "alarm".
                    sound = str.replace(".aiff", "");
                }

                // The coordinates come as [lon, lat], so the order is swapped for LatLng; an array
                // with fewer than two entries leaves location null.
                JsonArray ll = PushJsonUtils.getArray(json, "lonlat");
                if (ll != null && ll.size() > 1) {
                    double lon = ll.get(0).getAsDouble();
                    double lat = ll.get(1).getAsDouble();
                    location = new LatLng(lat, lon);
                }
            } else {
                // If there is no type field, read the "aps" section
                JsonObject aps = PushJsonUtils.getObject(json, "aps");

                str = PushJsonUtils.getString(aps, "sound");
                if (str != null) {
                    type = str.replace(".aiff", "");
                    sound = type;
                }

                // Paw through alert
                JsonObject alert = PushJsonUtils.getObject(aps, "alert");
                alertId = findString(alert, "alertid");
                tile = findString(alert, "tile");

                body = PushJsonUtils.getString(alert, "body");

                // alertType stays null when aps has no sound.
                if (type != null) {
                    if (type.equals("zzz")) {
                        alertType = AlertType.TEST;
                    } else if (type.equals("qqq")) {
                        alertType = AlertType.MEDIA;
                    } else {
                        alertType = AlertType.WWA;
                    }
                }
            }

            // Localize
            localizedText = localize(type);
        }
    }

    /**
     * Translate the event based on the data we were provided
     */
    private String localize(String type) {
        // Custom alerts are looked up by customType; every other kind uses the given key.
        String key = (alertType == AlertType.CUSTOM) ? customType : type;
        return PushUtils.getStringResource(PushManager2.getInstance().getContext(), key);
    }

    /**
     * Search both alert field, and first level for the given key
     */
    private String findString(JsonObject root, String key) {
        // The alert object is passed in as root, so this looks for a nested aps.alert inside it,
        // and the top level of root is checked first.
        JsonObject alert = PushJsonUtils.getObject(PushJsonUtils.getObject(root, "aps"), "alert");
        String str = PushJsonUtils.getString(root, key);
        if (str == null) {
            if (alert != null) {
                str = PushJsonUtils.getString(alert, key);
            }
        }
        return str;
    }

    public boolean isMedia() {
        return alertType == AlertType.MEDIA;
    }

    public AlertType getType() {
        return this.alertType;
    }

    public String getLocationId() {
        return this.locationId;
    }

    public String getAlertId() {
        return this.alertId;
    }

    public String getTile() {
        return this.tile;
    }

    public String getBody() {
        return this.body;
    }

    public String getLocalizedText() {
        return this.localizedText;
    }

    public String getSound() {
        return this.sound;
    }

    @Override
    public String toString() {
        // The payload as parsed, which WDTPushAlert.parse reads back.
        return json.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // A null field is written as the text "null" and turned back into null on read, so a real
        // "null" value does not survive the round trip. eventId and customType are not written;
        // json is written as text.
        parcel.writeString((type != null) ? type : "null");
        parcel.writeString((locationId != null) ? locationId : "null");
        parcel.writeString((alertId != null) ? alertId : "null");
        parcel.writeString((tile != null) ? tile : "null");
        parcel.writeString((body != null) ? body : "null");
        parcel.writeString((localizedText != null) ? localizedText : "null");
        parcel.writeString((sound != null) ? sound : "null");
        parcel.writeString((alertType != null) ? alertType.name() : "null");
        parcel.writeString((json != null) ? json.toString() : "null");

        parcel.writeInt(location != null ? 1 : 0);
        // The flag at 457 decides whether these doubles are used; -1 only fills the slots so the
        // layout stays fixed.
        parcel.writeDouble(location != null ? location.latitude : -1);
        parcel.writeDouble(location != null ? location.longitude : -1);
    }

    private WDTPushAlert(Parcel parcel) {
        this.type = parcel.readString();
        if (this.type.equals("null")) { this.type = null; }

        this.locationId = parcel.readString();
        if (this.locationId.equals("null")) { this.locationId = null; }

        this.alertId = parcel.readString();
        if (this.alertId.equals("null")) { this.alertId = null; }

        this.tile = parcel.readString();
        if (this.tile.equals("null")) { this.tile = null; }

        this.body = parcel.readString();
        if (this.body.equals("null")) { this.body = null; }

        this.localizedText = parcel.readString();
        if (this.localizedText.equals("null")) { this.localizedText = null; }

        this.sound = parcel.readString();
        if (this.sound.equals("null")) { this.sound = null; }

        String alertType = parcel.readString();
        try {
            // Make sure we have a valid type
            this.alertType = alertType == "null" ? null : AlertType.valueOf(alertType);
        } catch (IllegalArgumentException e) {
            // Fallback
            this.alertType = null;
        }
        // "null" is no JSON object, so it gives a null json again.
        this.json = PushJsonUtils.parseObject(parcel.readString());

        if (parcel.readInt() == 0) {
            this.location = null;
            // The filler doubles are read past, so what follows in the parcel is read in place.
            parcel.readDouble();
            parcel.readDouble();
        } else {
            // Java evaluates arguments left to right, so latitude is read first, in the order
            // writeToParcel wrote it.
            this.location = new LatLng(parcel.readDouble(), parcel.readDouble());
        }
    }
}
