/*
 * Obtains device location from the fused location provider through a GoogleApiClient and hands
 * each fix to LocationManager2 and to an app broadcast. onCreate prepares a balanced-power request
 * and the client; onStartCommand connects when Play Services is available and no connection exists
 * or is in progress. onConnected sends the last known fix, then registers for updates. Bound
 * clients can switch between balanced and low power, which changes the priority and interval and
 * re-registers if connected.
 */
package com.valteno.android.common.location;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.valteno.android.common.dates.WDTDate;

import unnamed.BroadcastUtils;
import unnamed.ResultCallbacks;

public class WDTLocationService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Balanced mode asks for a fix every 5 minutes and low-power mode every 20.
     */
    private static final int FAST_INTERVAL = 5 * WDTDate.MILLIS_PER_MINUTE;
    private static final int SLOW_INTERVAL = 20 * WDTDate.MILLIS_PER_MINUTE;

    private GoogleApiClient googleApiClient;
    private LocationRequest locationRequest;

    /**
     * Set once in onCreate; it gates both connecting and disconnecting.
     */
    private Boolean playServicesAvailable = false;
    /**
     * Stops repeated start commands from calling connect() again while one connection attempt is
     * pending; cleared on failure and on release.
     */
    private boolean connecting = false;
    private boolean started;

    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public WDTLocationService getService() {
            // Return this instance so clients can call public methods
            return WDTLocationService.this;
        }
    }

    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            broadcastLocation(location);
        }
    };

    private ResultCallbacks.Tag resultCallback = new ResultCallbacks.Tag() {
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        connecting = false;
        started = false;

        locationRequest = LocationRequest.create();
        // The client does not exist yet here, so this only configures the request that onConnected
        // later registers.
        useBalancedPower();

        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            playServicesAvailable = true;
        }

        buildClient();
    }

    /**
     * Changes the shared request and re-registers the listener when connected; when not connected
     * it only affects the next registration.
     */
    public void useBalancedPower() {
        if (locationRequest != null) {
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            locationRequest.setInterval(FAST_INTERVAL);
            startLocationUpdates();
        }
    }

    public void useLowPower() {
        if (locationRequest != null) {
            locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
            locationRequest.setInterval(SLOW_INTERVAL);
            startLocationUpdates();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // Builds a client only if none exists.
        buildClient();

        if (playServicesAvailable) {
            boolean shouldConnect = true;

            if (googleApiClient.isConnected()) {
                shouldConnect = false;
            } else if (connecting) {
                shouldConnect = false;
            }

            if (shouldConnect) {
                connecting = true;
                googleApiClient.connect();
            }
        }

        // Asks the system to recreate the service after it is killed for memory.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        releaseClient();
    }

    @Override
    public void onConnected(Bundle bundle) {
        if (googleApiClient != null) {
            // Sends the last known fix first so receivers have a position before the first
            // periodic update arrives.
            Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);

            if (lastLocation != null) {
                broadcastLocation(lastLocation);
            }
        }

        startLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int i) {
        if (googleApiClient != null) {
            // Tries to reconnect with the same client after a suspension.
            googleApiClient.connect();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        String errorMessage = "Location request failed with error code: "
                + connectionResult.getErrorCode();

        connecting = false;

        if (connectionResult.hasResolution()) {
        }
    }

    private void buildClient() {
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
    }

    private void startLocationUpdates() {
        if (googleApiClient != null && googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    googleApiClient, locationRequest, locationListener);
        }
    }

    private void disconnectClient() {
        if (googleApiClient != null
                && googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }
    }

    /**
     * Disconnects only when Play Services was found, then drops the client either way.
     */
    private void releaseClient() {
        connecting = false;
        if (playServicesAvailable) {
            disconnectClient();
        }
        googleApiClient = null;
    }

    /**
     * Ignores null fixes; the LocationManager2 singleton is updated before the broadcast goes out,
     * using action and extra names qualified by BroadcastUtils.
     */
    private void broadcastLocation(Location location) {
        if (location != null) {
            LocationManager2.getInstance().onLocationChanged(location);

            Intent intent = new Intent();
            intent.setAction(BroadcastUtils.qualifyName("actionLocationChanged"));
            intent.putExtra(BroadcastUtils.qualifyName("extraLocation"), location);

            BroadcastUtils.sendIntent(intent);
        }
    }
}
