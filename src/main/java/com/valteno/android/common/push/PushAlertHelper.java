/*
 * Static helpers for push alerts: they build a sound resource URI from the alert's sound name and
 * play it, match an alert to a saved or current location, and read an alert back out of the
 * broadcast intent the push service creates. Location matching depends on the alert type. Custom
 * and lightning alerts match on location identifier, checking the current location before saved
 * ones. WWA alerts match on tile code, falling back to the current location's tile name. Other
 * types, and null alerts, yield no location.
 */
package com.valteno.android.common.push;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;

import com.valteno.android.common.application.WDTBaseApplication;
import com.valteno.android.common.location.LocationManager2;
import com.valteno.android.common.location.WDTLocation;
import com.valteno.android.pushlib.WDTPushAlert;

import unnamed.BroadcastUtils;
import unnamed.StringUtils;

public class PushAlertHelper {

    private static boolean muted = false;

    public static Uri getSoundUri(WDTPushAlert alert) {
        if (alert == null) {
            return null;
        }

        String rawName = alert.getSound();
        if (rawName == null) {
            return null;
        }
        // Lowercased because Android raw resource names are lowercase; two specific names are then
        // replaced by other resource names.
        rawName = rawName.toLowerCase();

        if (rawName.equals("111")) {
            rawName = "a11";
        }
        if (rawName.equals("222")) {
            rawName = "a22";
        }

        return Uri.parse("android.resource://" + WDTBaseApplication.getInstance().getPackageName() + "/raw/" + rawName);
    }

    public static void playSound(WDTPushAlert alert) {
        if (alert != null) {
            Uri alertSound = getSoundUri(alert);
            if (alertSound != null) {
                // MediaPlayer.create returns null when the URI cannot be opened, so a missing
                // resource just means no sound is played.
                MediaPlayer mediaPlayer = MediaPlayer.create(WDTBaseApplication.getInstance(), alertSound);
                if (mediaPlayer != null) {
                    mediaPlayer.start();
                }
            }
        }
    }

    public static WDTLocation findLocation(WDTPushAlert alert) {
        if (alert == null) {
            return null;
        }

        if (alert.getType() == WDTPushAlert.AlertType.CUSTOM || alert.getType() == WDTPushAlert.AlertType.LIGHTNING) {
            String identifier = alert.getLocationId();

            // Check current location
            WDTLocation currentLocation = LocationManager2.getInstance().getCurrentLocation();
            // A null location identifier on the alert never matches, since equals(null) is false.
            if (currentLocation != null && currentLocation.getIdentifier() != null && currentLocation.getIdentifier().equals(identifier)) {
                return currentLocation;
            }

            // Check saved locations
            for (WDTLocation location : LocationManager2.getInstance().getLocations()) {
                if (location.getIdentifier() != null && location.getIdentifier().equals(identifier)) {
                    return location;
                }
            }
        } else if (alert.getType() == WDTPushAlert.AlertType.WWA) {
            String tile = alert.getTile();

            if (StringUtils.isEmptyOrNullString(tile)) {
                return null;
            }

            WDTLocation location = LocationManager2.getInstance().findLocationByCode(tile);

            if (location == null) {
                WDTLocation currentLocation = LocationManager2.getInstance().getCurrentLocation();
                if (currentLocation != null && currentLocation.getTileName().equals(tile)) {
                    return currentLocation;
                }
            }

            return location;
        }

        return null;
    }

    public static WDTPushAlert getAlertFromIntent(Intent intent) {
        WDTPushAlert alert = null;
        // The action and extra key must match those written by the push service's
        // createAlertIntent; any other intent yields null.
        if (BroadcastUtils.qualifyName("gcmAction").equals(intent.getAction())) {
            String pushJson = intent.getStringExtra(BroadcastUtils.qualifyActionName("pushAlert"));
            if (pushJson != null) {
                alert = WDTPushAlert.parse(pushJson);
            }
        }

        return alert;
    }
}
