/*
 * Singleton front end for the push service that wraps a PushManager client. It adds device setup
 * with retry, location quota checks, token changes and alert feed requests, and relays client
 * replies to a ResultCallback, skipping the call when the callback is null. init must run first,
 * since it opens the preference store and obtains the client every other method uses. Device setup
 * flows through refreshDevice, which adopts a server device id, checks the stored one, or calls
 * registerDevice; registerDevice pushes the listener's types and locations and retries with a
 * doubling delay on failure.
 */
package com.valteno.android.pushlib;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

public final class PushManager2 {
    /**
     * Supplies device setup data. getTypes and getLocations are read after each successful create,
     * and onSetupComplete follows once the uploads have been started.
     */
    public interface PushListener {
        void onSetupComplete();
        /**
         * Each map may hold "name", "tileName" and a LatLng under "location"; the tile name is
         * computed from the location when absent.
         */
        List<HashMap<String,Object>> getLocations();
        List<String> getTypes();
    }

    /**
     * Receives either a result or an error. On success error is null, while some error paths still
     * pass a result object.
     */
    public interface ResultCallback {
        void onResult(JsonObject result, IOException error);
    }

    private static PushManager2 instance;

    private PushListener mListener;
    /**
     * Delay before the next create retry, in milliseconds. init sets it to 30 000 and each failure
     * doubles it.
     */
    private int mRetryDelay;

    /**
     * Static, so it is shared by the whole process; createVendorDevice fills it from preferences
     * or with a fresh value.
     */
    private static String vendorDeviceId = null;

    private PushManager client;
    /**
     * Held weakly so the manager does not keep the passed Context from being collected; getContext
     * may then return null.
     */
    private WeakReference<Context> context;
    private String apiKey;
    private boolean useStaging;

    /**
     * Loads the stored vendor device id, or creates and stores a new random one.
     * Returns true when no stored id was found.
     */
    private static boolean createVendorDevice() {
        boolean vendorDeviceIdMissing = true;

        vendorDeviceId = PreferenceStore.getString("WDT_MAS_VENDORDEVICE");
        if (vendorDeviceId != null) {
            vendorDeviceIdMissing = false;
        }

        // do we already have it?
        if (vendorDeviceId == null) {
            try {
                // It's not available. Create it and save it
                // generate a random uuid
                String randomId = java.util.UUID.randomUUID().toString();

                // create an MD5 from it
                java.security.MessageDigest md = java.security.MessageDigest
                        .getInstance("MD5");
                // A UUID string is ASCII, so its char length equals its byte count.
                md.update(randomId.getBytes(), 0, randomId.length());

                // encode the resulting MD5 bytes as a string.
                vendorDeviceId = new BigInteger(1, md.digest()).toString(16);

                // The hex form from BigInteger drops leading zeros, so the id saved here can be
                // shorter than 32 characters. commit applies it at once.
                PreferenceStore.putString(vendorDeviceId, "WDT_MAS_VENDORDEVICE");
                PreferenceStore.commit();
            }
            catch (java.security.NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        // True is returned even when digest creation failed and vendorDeviceId stayed null.
        return vendorDeviceIdMissing;
    }

    private PushManager2() {
    }

    /**
     * Lazily creates the single instance. synchronized so concurrent first calls share one object.
     */
    public static synchronized PushManager2 getInstance() {
        if (instance == null) {
            instance = new PushManager2();
        }

        return instance;
    }

    /**
     * Must precede every other call: it sets the retry delay, opens the preference store and
     * obtains the client the rest of the class uses.
     */
    public void init(Context context) {
        this.context = new WeakReference<>(context);
        this.mRetryDelay = (PushUtils.baseDelay * 30);

        PreferenceStore.init(context);
        client = PushManager.getInstance();
    }
    Context getContext() {
        return this.context.get();
    }

    public void setListener(PushListener listener) {
        mListener = listener;
    }
    /**
     * Registration with GCM starts as soon as the sender id is set, so init must already have run.
     */
    public void setSenderId(String senderId) {
        client.setSenderId(senderId);
        client.registerWithGcm();
    }
    public void setApiKey(String apiKey) {
        client.setBasicAuth(apiKey);
        this.apiKey = apiKey;
    }
    /**
     * The key stored by setApiKey is applied again after the staging switch. With no key stored,
     * the client's auth is left alone.
     */
    public void setUseStaging(boolean useStaging) {
        this.useStaging = useStaging;
        client.setUseStaging(useStaging);

        if (this.apiKey != null) {
            client.setBasicAuth(apiKey);
        }
    }
    public String getDeviceId() {
        return client.getUuid();
    }
    public String getDeviceToken() {
        return client.getToken();
    }

    /**
     * Reads the "alertList" string array resource as a fixed-size list. The resource must exist,
     * because a missing one yields a null array that Arrays.asList rejects.
     */
    public List<String> getAlertList() {
        String[] arr = PushUtils.getStringArrayResource(context.get(), "alertList");
        return Arrays.asList(arr);
    }

    private void registerDevice() {
        // Runs only when the client has no device uuid, so a pending retry does nothing once a
        // uuid exists.
        if (client.getUuid() == null) {
            createDevice(new ResultCallback() {
                @Override
                public void onResult(JsonObject result, IOException error) {
                    if (error == null && mListener != null) {
                        // A GCM token that arrived while the device was being created is sent now.
                        client.updateDevice(null);

                        // Locations are uploaded only inside this branch, so they are skipped when
                        // getTypes returns null.
                        List<String> types = mListener.getTypes();
                        if (types != null) {
                            JsonArray typesArray = PushJsonUtils.toJsonArray(types, new TypeToken<List<String>>(){}.getType());
                            client.updateTypes(typesArray, null);

                            List<HashMap<String, Object>> locations = mListener.getLocations();
                            if (locations != null) {
                                for (HashMap<String, Object> map : locations) {
                                    // A missing tileName is derived from the LatLng. Only name and
                                    // tileName are sent to the server.
                                    String name = (String) map.get("name");
                                    String tileName = (String) map.get("tileName");
                                    LatLng location = (LatLng) map.get("location");

                                    if (tileName == null) {
                                        tileName = TileUtils.getTileName(location);
                                    }
                                    // Entries still lacking a name or tile name are skipped
                                    // without error.
                                    if (name != null && tileName != null) {
                                        JsonObject object = new JsonObject();
                                        object.addProperty("name", name);
                                        object.addProperty("tileName", tileName);

                                        client.createLocation(object, null);
                                    }
                                }
                            }
                        }

                        if (mListener != null) {
                            mListener.onSetupComplete();
                        }
                    }
                    else {
                        Log.d("WDTPushManager", "Create device failed, will retry in 30 seconds.");
                        // The retry runs on the main thread. With the default base delay the waits
                        // are 30, 60, then 120 seconds, and so on.
                        Handler handler = PushUtils.getMainHandler();
                        handler.postDelayed(retryTask, mRetryDelay);
                        mRetryDelay = mRetryDelay * 2;
                    }
                }
            });
        }
    }
    /**
     * Handles three cases. With no uuid but a token, it looks up the device id bound to that
     * token. With no uuid and no token, it registers a new device. With a uuid, it checks that the
     * device still exists on the server.
     */
    public void refreshDevice() {
        if (client.getUuid() == null) {
            if (client.getToken() != null) {
                client.fetchTokenRecord(new PushManager.Callback2() {
                    @Override
                    public void onResult(JsonObject result, IOException error) {
                        if (error == null) {
                            String devId = PushJsonUtils.getString(result, "deviceID");
                            // A result without deviceID leaves the client without a uuid and
                            // registers nothing.
                            if (devId != null) {
                                client.setUuid(devId);
                            }
                        }
                        else {
                            registerDevice();
                        }
                    }
                });
            }
            else {
                registerDevice();
            }
        }
        else {
            client.readDevice(new PushManager.Callback2() {
                @Override
                public void onResult(JsonObject result, IOException error) {
                    if (error != null) {
                        // Only an exact FileNotFoundException, not a subclass, clears the uuid and
                        // re-registers; other errors leave the device as is.
                        if (error.getClass() == FileNotFoundException.class) {
                            client.setUuid(null);
                            registerDevice();
                        }
                    }
                }
            });
        }
    }

    /**
     * Forwards to the client and relays result and error unchanged; a null callback drops the
     * reply. The later methods with this same body behave alike.
     */
    public void createDevice(final ResultCallback callback) {
        client.createDevice(new PushManager.Callback2() {
            @Override
            public void onResult(JsonObject result, IOException error) {
                if (callback != null) {
                    callback.onResult(result, error);
                }
            }
        });
    }
    public void fetchTypes(final ResultCallback callback) {
        client.readTypes(new PushManager.Callback2() {
            @Override
            public void onResult(JsonObject result, IOException error) {
                if (callback != null) {
                    callback.onResult(result, error);
                }
            }
        });
    }
    /**
     * Sends the whole list to the server through client.updateTypes.
     */
    public void saveList(JsonArray list, final ResultCallback callback) {
        client.updateTypes(list, new PushManager.Callback2() {
            @Override
            public void onResult(JsonObject result, IOException error) {
                if (callback != null) {
                    callback.onResult(result, error);
                }
            }
        });
    }
    /**
     * Resolves a tile name and strips the raw location. It then creates the location only if the
     * server's current count is below getLocationQuota.
     */
    public void addLocation(JsonObject jsonLocation, final ResultCallback callback) {
        String tileNameString = PushJsonUtils.getString(jsonLocation, "tileName");
        // The "location" field is parsed as a LatLng and used only when no tileName is given.
        LatLng locationObject = (LatLng) PushJsonUtils.fromJsonField(jsonLocation, "location", LatLng.class);

        if (tileNameString == null && locationObject != null) {
            tileNameString = TileUtils.getTileName(locationObject);
        }
        // Without either key the error is reported and nothing is read or created.
        if (tileNameString == null) {
            if (callback != null) {
                callback.onResult(null, new IOException("Missing location keys, cannot be created"));
            }
            return;
        }

        // The outgoing object drops "location" and carries the resolved tileName in place of any
        // given one.
        final JsonObject location = PushJsonUtils.copyObject(jsonLocation);
        location.remove("location");
        if (tileNameString != null) {
            if (location.has("tileName")) {
                location.remove("tileName");
            }

            location.addProperty("tileName", tileNameString);
        }

        client.readLocations(new PushManager.Callback2() {
            @Override
            public void onResult(JsonObject result, IOException error) {
                if (error == null) {
                    int quota = getLocationQuota();
                    JsonArray locations = PushJsonUtils.getArray(result, "locations");
                    // Example: with the default quota of 5, four saved locations allow a create
                    // and five give the quota error. A reply without a "locations" array also gets
                    // the quota error.
                    if (locations != null && locations.size() < quota) {
                        client.createLocation(location, new PushManager.Callback2() {
                            @Override
                            public void onResult(JsonObject result, IOException error) {
                                if (callback != null) {
                                    callback.onResult(result, error);
                                }
                            }
                        });
                    }
                    else if (callback != null) {
                        callback.onResult(result, new IOException("Location quota exceeded."));
                    }
                }
                else if (callback != null) {
                    // A read failure is passed on, and no location is created.
                    callback.onResult(result, error);
                }
            }
        });
    }
    public void fetchLocations(final ResultCallback callback) {
        client.readLocations(new PushManager.Callback2() {
            @Override
            public void onResult(JsonObject result, IOException error) {
                if (callback != null) {
                    callback.onResult(result, error);
                }
            }
        });
    }
    public void updateSavedLocation(JsonObject location, final ResultCallback callback) {
        client.updateLocation(location, new PushManager.Callback2() {
            @Override
            public void onResult(JsonObject result, IOException error) {
                if (callback != null) {
                    callback.onResult(result, error);
                }
            }
        });
    }
    public void deleteLocation(String locationId, final ResultCallback callback) {
        client.deleteLocation(locationId, new PushManager.Callback2() {
            @Override
            public void onResult(JsonObject result, IOException error) {
                if (callback != null) {
                    callback.onResult(result, error);
                }
            }
        });
    }
    /**
     * Stores the device position on the client, then sends it with a device update.
     */
    public void updateLocation(Location location, final ResultCallback callback) {
        client.setLocation(location);
        client.updateDevice(new PushManager.Callback2() {
            @Override
            public void onResult(JsonObject result, IOException error) {
                if (callback != null) {
                    callback.onResult(result, error);
                }
            }
        });
    }
    /**
     * Normalises the token, then does one of three things. It recreates the device, updates it
     * with the new token, or simply sets and sends the token, depending on whether the token
     * changed and whether a vendor device id was stored.
     */
    public void changeToken(final String token, final ResultCallback callback) {
        // Formats the token as text and strips angle brackets. A null token leaves newToken
        // null.
        String newToken = String.format("%s", String.format("%s", new Object[] { token }));
        // Example: "<ab12>" becomes "ab12".
        newToken = newToken.replace("<", "");
        newToken = newToken.replace(">", "");
        if( token ==null )
            newToken=null;

        // When the token changed and no vendor device id was stored yet,
        // recreate the device with the new token and restore its types and locations. A null
        // token is no change: the client keeps its token.
        if (client.getToken() != null  &&  newToken != null  &&  !newToken.equals(client.getToken())) {
            // The device is recreated only when createVendorDevice found no stored vendor id. The
            // caller's callback gets the first read error, or the outcome of the create.
            if (createVendorDevice()) {
                // Once createVendorDevice has saved an id, later token changes take the update
                // branch instead of this recreate path.
                final String savedToken = newToken;
                client.readTypes(new PushManager.Callback2() {
                    @Override
                    public void onResult(JsonObject result, IOException error) {
                        if (error == null) {
                            final JsonArray types = result.getAsJsonArray("types");
                            client.readLocations(new PushManager.Callback2() {
                                @Override
                                public void onResult(JsonObject locationsResult, IOException error) {
                                    if (error == null) {
                                        // The new token is applied only after both reads succeed,
                                        // so a read failure leaves the client's previous token in
                                        // place.
                                        client.setToken(savedToken);

                                        // Types and locations are read before createDevice runs so
                                        // they can be replayed onto the new device below.
                                        final JsonArray locations = locationsResult.getAsJsonArray("locations");
                                        client.createDevice(new PushManager.Callback2() {
                                            @Override
                                            public void onResult(JsonObject result, IOException error) {
                                                if (error == null) {
                                                    client.updateTypes(types, null);

                                                    if (locations != null) {
                                                        for (int i=0; i < locations.size(); ++i) {
                                                            JsonObject location = locations.get(i).getAsJsonObject();
                                                            String name = PushJsonUtils.getString(location, "name");
                                                            String tileName = PushJsonUtils.getString(location, "tileName");

                                                            // Only name and tileName are copied; other fields of
                                                            // each saved location are not sent.
                                                            if (name != null && tileName != null) {
                                                                JsonObject object = new JsonObject();
                                                                object.addProperty("name", name);
                                                                object.addProperty("tileName", tileName);

                                                                client.createLocation(object, null);
                                                            }
                                                        }
                                                    }
                                                }
                                                // The callback gets the create result. The replay
                                                // calls run without callbacks, so their outcomes are
                                                // not reported.
                                                if (callback != null) {
                                                    callback.onResult(result, error);
                                                }
                                            }
                                        });
                                    }
                                    else if (callback != null) {
                                        callback.onResult(locationsResult, error);
                                    }
                                }
                            });
                        }
                        else if (callback != null) {
                            callback.onResult(result, error);
                        }
                    }
                });
            }
            else {
                // The token changed but a vendor id was already stored, so the token is applied
                // and the existing device is updated.
                client.setToken(newToken);
                client.updateDevice(new PushManager.Callback2() {
                    @Override
                    public void onResult(JsonObject result, IOException error) {
                        if (callback != null) {
                            callback.onResult(result, error);
                        }
                    }
                });
            }
        }
        else {
            // Reached when the token is unchanged, the client had none, or newToken is null.
            // newToken is applied as is.
            client.setToken(newToken);
            client.updateDevice(new PushManager.Callback2() {
                @Override
                public void onResult(JsonObject result, IOException error) {
                    if (callback != null) {
                        callback.onResult(result, error);
                    }
                }
            });
        }
    }
    public void fetchMedia(String area, final ResultCallback callback) {
        client.readMedia(area, new PushManager.Callback2() {
            @Override
            public void onResult(JsonObject result, IOException error) {
                if (callback != null) {
                    callback.onResult(result, error);
                }
            }
        });
    }
    /**
     * Fetches alert text for an alert id over HTTP; HandlerCallback delivers the outcome on the
     * main thread.
     */
    public void fetchAlertText(String key, final ResultCallback callback) {
        if (key == null) {
            if (callback != null) {
                callback.onResult(null, new IOException("No alert ID provided in payload."));
            }
        }
        else {
            String host = "http://content.alerts-provider.example";
            // The useStaging flag does not change the host; both modes use the same URL.
            if (useStaging) {
            }
            String urlStr = String.format("%s/feeds/mwr/alerttext?ID=%s", host, key);
            Request request = new Request.Builder().url(urlStr).build();
            HandlerCallback handlerCallback = new HandlerCallback(request, PushUtils.getMainHandler()) {
                @Override
                void onSuccess(Response response, byte[] body) {
                    // The body is decoded with the platform default charset.
                    String result = new String(body);
                    JsonObject json = PushJsonUtils.parseObject(result);

                    // When parseObject returns null, the callback is not called at all.
                    if (json != null && callback != null) {
                        callback.onResult(json, null);
                    }
                }

                @Override
                void onError(Request request, Response response, IOException error) {
                    if (callback != null) {
                        callback.onResult(null, error);
                    }
                }
            };
            // enqueue runs the request on OkHttp's own threads, so this method returns at once.
            client.getHttpClient().newCall(request).enqueue(handlerCallback);
        }
    }
    /**
     * Same flow as fetchAlertText, keyed by tile name. Here a null parse result is still passed
     * on, with a null error.
     */
    public void fetchAlertList(String key, ResultCallback callback) {
        if (key == null) {
            if (callback != null) {
                callback.onResult(null, new IOException("No tile ID provided in location dictionary."));
            }
        }
        else {
            String host = "http://weather.alerts-provider.example";
            if (useStaging) {
            }
            String urlStr = String.format("%s/feeds/mwr/alertlist?TN=%s", host, key);
            Request request = new Request.Builder().url(urlStr).build();
            HandlerCallback handlerCallback = new HandlerCallback(request, PushUtils.getMainHandler()) {
                @Override
                void onSuccess(Response response, byte[] body) {
                    String result = new String(body);
                    JsonObject json = PushJsonUtils.parseObject(result);

                    if (callback != null) {
                        callback.onResult(json, null);
                    }
                }

                @Override
                void onError(Request request, Response response, IOException error) {
                    if (callback != null) {
                        callback.onResult(null, error);
                    }
                }
            };
            client.getHttpClient().newCall(request).enqueue(handlerCallback);
        }
    }

    /**
     * Builds a preference key at run time from the fixed characters and digits below, then reads
     * the stored quota under that key.
     */
    int getLocationQuota() {
        char[] chars = {'a', 'b', 'c', 'd'};
        int[] i1 = {7, 6, 7};
        int[] i2 = {9, 6, 3, 6, 8};
        int[] i3 = {1, 3, 8, 8, 5, 7, 0};
        int[] i4 = {0, 1, 8, 4};

        StringBuilder builder = new StringBuilder();
        for (int anI1 : i1)
            builder.append(String.valueOf(anI1));
        builder.append(chars[2]);

        for (int anI2 : i2)
            builder.append(String.valueOf(anI2));
        builder.append(chars[0]);
        builder.append(String.valueOf(i1[1]));
        builder.append(chars[3]);
        builder.append(chars[2]);

        for (int anI3 : i3)
            builder.append(String.valueOf(anI3));
        builder.append(chars[2]);

        for (int anI4 : i4)
            builder.append(String.valueOf(anI4));
        builder.append(chars[2]);

        builder.append(String.valueOf(i3[4]));
        builder.append(String.valueOf(i3[5]));
        builder.append(chars[2]);

        builder.append(String.valueOf(i1[2]));

        builder.append(chars[2]);
        builder.append(String.valueOf(i3[1]));
        String key = builder.toString();

        int result = PreferenceStore.getInt(key);
        // A stored 0, which is also what getInt returns when the key is absent, falls back to 5.
        return (result != 0) ? result : 5;
    }


    /*
     *  Lightning Alerts extensions
     */
    public void setQuietHours(Integer startHour, Integer endHour, final ResultCallback callback) {
        // Forwards the quiet hours to the client's enableLightningAlerts call.
        client.enableLightningAlerts(startHour, endHour, new PushManager.Callback2() {
            @Override
            public void onResult(JsonObject result, IOException error) {
                if (callback != null) {
                    callback.onResult(result, error);
                }
            }
        });
    }
    public void fetchAlertTypes(final ResultCallback callback) {
        // Forwards to the client's disableLightningAlerts call and relays its result.
        client.disableLightningAlerts(new PushManager.Callback2() {
            @Override
            public void onResult(JsonObject result, IOException error) {
                if (callback != null) {
                    callback.onResult(result, error);
                }
            }
        });
    }
    public void fetchSubscriptions(final ResultCallback callback) {
        client.readLightningAlerts(new PushManager.Callback2() {
            @Override
            public void onResult(JsonObject result, IOException error) {
                if (callback != null) {
                    callback.onResult(result, error);
                }
            }
        });
    }
    public void fetchLightningAlertList(final ResultCallback callback) {
        client.readLightningAlertList(new PushManager.Callback2() {
            @Override
            public void onResult(JsonObject result, IOException error) {
                if (callback != null) {
                    callback.onResult(result, error);
                }
            }
        });
    }
    public void fetchActiveEvents(String[] fields, final ResultCallback callback) {
        // The requested fields array is handed to the client as given.
        client.readActiveEvents(fields, new PushManager.Callback2() {
            @Override
            public void onResult(JsonObject result, IOException error) {
                if (callback != null) {
                    callback.onResult(result, error);
                }
            }
        });
    }

    /**
     * Every retry posts this same Runnable. It re-enters registerDevice, which checks for a uuid
     * again.
     */
    Runnable retryTask = new Runnable() {
        @Override
        public void run() {
            registerDevice();
        }
    };
}
