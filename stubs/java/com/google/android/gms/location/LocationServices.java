// Stand-in for Google Play services' LocationServices (com.google.android.gms.location). Its
// FusedLocationApi is backed by android.location.LocationManager's network provider (both the
// balanced and the low power priority give network-level fixes), so the host's location manager
// feeds the fixes.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class LocationServices {
    public static final Object API = new Object();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }

    public static final class FusedLocationProviderApi {
        private final Map<LocationListener, Registration> registrations = new HashMap<LocationListener, Registration>();

        private static final class Registration implements android.location.LocationListener {
            final GoogleApiClient client;
            final LocationListener listener;

            Registration(GoogleApiClient client, LocationListener listener) {
                this.client = client;
                this.listener = listener;
            }

            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        }

        private static LocationManager manager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }

        /**
         * This gives the newer of the network and GPS providers' last fixes, or null if neither
         * has one, rather than a fused fix as in Play services.
         */
        public Location getLastLocation(GoogleApiClient client) {
            LocationManager manager = manager(client);
            Location network = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            Location gps = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (network == null || (gps != null && gps.getTime() > network.getTime())) {
                return gps;
            }
            return network;
        }

        /** Requesting again with the same listener replaces its earlier request. */
        public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            removeLocationUpdates(client, listener);
            Registration registration = new Registration(client, listener);
            // The priority is ignored and every request uses the network provider, and the client
            // is not checked for a connection, which Play services requires.
            manager(client).requestLocationUpdates(LocationManager.NETWORK_PROVIDER, request.getInterval(), 0, registration, Looper.getMainLooper());
            registrations.put(listener, registration);
        }

        public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            Registration registration = registrations.remove(listener);
            if (registration != null) {
                manager(client).removeUpdates(registration);
            }
        }

        /**
         * This method is not in Play services' API; GoogleApiClient.disconnect calls it.
         */
        public synchronized void removeAll(GoogleApiClient client) {
            for (Iterator<Registration> it = registrations.values().iterator(); it.hasNext(); ) {
                Registration registration = it.next();
                if (registration.client == client) {
                    manager(client).removeUpdates(registration);
                    it.remove();
                }
            }
        }
    }
}
