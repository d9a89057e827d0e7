/*
 * Talks to a push-notification REST service for the app: it keeps the device's GCM token and the
 * server-assigned device ID in PreferenceStore, builds authorized OkHttp requests, and runs them
 * one at a time on a single-thread dispatcher. The base URL comes from setUseStaging and the
 * Authorization header from setBasicAuth. A device ID must also exist before any device-scoped
 * call runs; otherwise failIfNotReady posts an error to the caller. Each request method builds a
 * URL under apps/<package name>, enqueues it, and turns the HandlerCallback outcome into a
 * Callback2 (result, error) pair. updateDevice remembers the in-flight and last-sent payloads so
 * that identical device updates are not sent twice.
 */
package com.valteno.android.pushlib;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.squareup.okhttp.Dispatcher;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Process-wide singleton, reached through getInstance. Its methods share the mutable fields below
 * (token, uuid, payload caches, types), and the HTTP callbacks update those fields when responses
 * arrive.
 */
final class PushManager {
    /**
     * The builders act only on DELETE (and on POST or PUT when a body is given); METHOD_GET leaves
     * the builder's default GET in place.
     */
    private enum HttpMethod {
        METHOD_GET,
        METHOD_DELETE,
        METHOD_POST,
        METHOD_PUT
    }

    /**
     * Callers get one of these pairs: (json, null) on success, (null, error) on failure, (null,
     * null) when a call is skipped as unnecessary, or an empty object with null for the 404 and
     * 409 cases handled below.
     */
    interface Callback2 {
        void onResult(JsonObject result, IOException error);
    }

    /**
     * Created lazily and initialized exactly once inside the synchronized getInstance.
     */
    private static PushManager instance;
    /**
     * Media type for every request body; buildRequest* also add a separate Content-type header by
     * hand.
     */
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * Built once in setupClient, whose single-thread executor runs queued calls one after another
     * in enqueue order.
     */
    private OkHttpClient httpClient;

    /**
     * Null until setUseStaging runs; while it is null, failIfNotReady rejects every device-scoped
     * call.
     */
    private String baseUrl;
    /**
     * Full "Basic <digest>" header value set by setBasicAuth; the request builders return null
     * while it is unset.
     */
    private String authorization;
    private String appId;
    /**
     * Built in initialize as "apps/<appId>", for example "apps/com.example.app", and prefixed to
     * every endpoint path.
     */
    private String appPath;
    private String stationId;
    private String senderId;
    /**
     * Kept with any '<' and '>' characters removed; written to PreferenceStore under PUSH_TOKEN by
     * setToken.
     */
    private String token;
    /**
     * Server device ID, loaded from PUSH_UUID and replaced whenever fetchTokenRecord or
     * createDevice receives one; every per-device URL embeds it URL-encoded.
     */
    private String uuid;
    private String expirationTime;
    private Location location;
    /**
     * Last known alert-type list, replaced by readTypes from the server response and by
     * updateTypes when the server answers with apiVersion "1.0".
     */
    private JsonArray types;
    /**
     * Payload of the last device update that succeeded; updateDevice compares new payloads against
     * it to skip sending an unchanged record.
     */
    private JsonObject lastSentDictionary;
    /**
     * Payload of the device update currently queued or running; set just before enqueue and
     * cleared by both the success and error handlers.
     */
    private JsonObject inFlightDictionary;
    /**
     * Wait before the next GCM registration retry; doubled after every failed attempt.
     */
    private int retryDelaySeconds;
    /**
     * Set false by initialize; every Log.d call in this class is guarded by it, so logTag is only
     * read when logging is on.
     */
    private boolean debugLogging;
    private String logTag;

    private PushManager() {}

    /**
     * Synchronized so that concurrent first calls cannot build two instances or run initialize
     * twice.
     */
    static synchronized PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
            instance.initialize();
        }
        return instance;
    }

    /**
     * Restores persisted state and then builds the HTTP client; baseUrl and authorization are not
     * set here and stay null until setUseStaging and setBasicAuth are called.
     */
    private void initialize() {
        uuid = PreferenceStore.getString("PUSH_UUID");
        // The stored token goes back through setToken, which strips angle brackets and writes it
        // to PUSH_TOKEN again; a null or empty value is ignored there, so token stays null.
        setToken(PreferenceStore.getString("PUSH_TOKEN"));

        // When PUSH_TOKEN is missing, a registration ID stored under the "gcmRegId" key is adopted
        // instead and copied into PUSH_TOKEN through setToken.
        if (token == null) {
            String regId = PreferenceStore.getString("gcmRegId");
            if (regId != null) {
                setToken(regId);
            }
        }

        // The context comes from PushManager2's singleton, which must therefore already hold a
        // context before the first getInstance call here.
        Context context = PushManager2.getInstance().getContext();
        appId = PushUtils.getPackageName(context);
        stationId = PreferenceStore.getString("PUSH_MEDIA_STATION");

        final String appPathFormat = "apps/%s";
        appPath = String.format(appPathFormat, appId);
        // Starting retry delay in seconds; for example, a baseDelay of 1 gives 30 s, and the
        // failures after that wait 60 s, 120 s and so on.
        retryDelaySeconds = PushUtils.baseDelay * 30;

        debugLogging = false;
        logTag = null;

        // Runs last because getAppName, which it calls, needs the same context used above.
        setupClient();
    }

    /**
     * Reads the user-visible application label from the package manager; setupClient passes it to
     * the AppNameInterceptor.
     */
    private String getAppName() {
        Context ctx = PushManager2.getInstance().getContext();
        ApplicationInfo applicationInfo = ctx.getApplicationInfo();
        return ctx.getPackageManager().getApplicationLabel(applicationInfo).toString();
    }

    OkHttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * Must be called before any device-scoped request, because failIfNotReady fails while baseUrl
     * is null. Both URLs end in a slash, so every format string below appends a path with no
     * leading slash.
     */
    void setUseStaging(boolean useStaging) {
        // If useStaging is true, use staging url.
        final String productionPathStr = "https://mobile.api.pushservice.example/v1/";
        final String stagingPathStr = "http://staging.pushservice.example/v1/";
        baseUrl = useStaging ? stagingPathStr : productionPathStr;
    }

    /**
     * The one-thread executor also means a slow request delays every request queued after it.
     */
    private void setupClient() {
        // Use a single worker thread for all server requests.
        final ExecutorService serialExecutor = new FixedSizeExecutor(1);
        // OkHttp runs enqueued calls on the executor passed to this Dispatcher.
        final Dispatcher serialDispatcher = new Dispatcher(serialExecutor);

        final String appName = getAppName();

        httpClient = new OkHttpClient();
        httpClient.setDispatcher(serialDispatcher);
        // Added as a network interceptor, so it sees each request as it goes out on the network.
        httpClient.networkInterceptors().add(new AppNameInterceptor(appName));
    }

    /**
     * Stores only the formatted header value; for example, the digest "abc" gives "Basic abc". The
     * assert runs only when assertions are enabled.
     */
    void setBasicAuth(String authDigest) {
        assert authDigest != null;
        final String headerFormat = "Basic %s";
        authorization = String.format(headerFormat, authDigest);
    }

    /**
     * Returns null while authorization is unset. Otherwise the request is a GET, or a DELETE when
     * asked, and carries the JSON content-type and Authorization headers.
     */
    private Request buildRequest(HttpMethod httpMethod, String url) {
        Request request = null;

        if (authorization != null) {
            final Request.Builder builder = new Request.Builder().url(url);
            // The JSON content-type header is sent even on GET and DELETE requests, which carry no
            // body.
            builder.addHeader("Content-type", "application/json");
            builder.addHeader("Authorization", authorization);
            if (httpMethod == HttpMethod.METHOD_DELETE) {
                builder.delete();
            }
            request = builder.build();
        }
        return request;
    }

    /**
     * Like buildRequest but attaches the JSON as a UTF-8 body media type for POST or PUT. If json
     * is null, no body is attached and the builder keeps its default GET, even when POST or PUT
     * was requested.
     */
    private Request buildRequestWithBody(HttpMethod httpMethod, String url, JsonObject json) {
        Request request = null;

        if (authorization != null) {
            final Request.Builder builder = new Request.Builder().url(url);

            builder.addHeader("Content-type", "application/json");
            builder.addHeader("Authorization", authorization);

            // The body is the compact Gson serialization of the object, converted with the
            // platform's default charset.
            if (json != null) { // data
                final byte[] buf = json.toString().getBytes();
                if (httpMethod == HttpMethod.METHOD_POST) {
                    builder.post(RequestBody.create(JSON_MEDIA_TYPE, buf));
                } else if (httpMethod == HttpMethod.METHOD_PUT) {
                    builder.put(RequestBody.create(JSON_MEDIA_TYPE, buf));
                }
            }

            // DELETE is applied after the body step; a DELETE request never gets a body here,
            // because the branch above only handles POST and PUT.
            if (httpMethod == HttpMethod.METHOD_DELETE) {
                builder.delete();
            }

            request = builder.build();
        }
        return request;
    }

    /**
     * Like buildRequest but adds each map entry as a query parameter, with encoding done by
     * HttpUrl. Entry order follows the map's iteration order, so with a HashMap the parameter
     * order is not fixed.
     */
    private Request buildRequestWithQuery(HttpMethod httpMethod, String url, Map<String, String> params) {
        Request request = null;

        if (authorization != null) {

            // HttpUrl.parse must be given an absolute URL, so baseUrl has to be set before this
            // runs.
            final HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder();

            if (params != null) {
                final Set<String> keySet = params.keySet();
                for (Iterator<String> iterator = keySet.iterator(); iterator.hasNext(); ) {
                    final String key = iterator.next();
                    urlBuilder.addQueryParameter(key, params.get(key));
                }
            }


            final Request.Builder builder = new Request.Builder().url(urlBuilder.build());

            builder.addHeader("Content-type", "application/json");
            builder.addHeader("Authorization", authorization);

            if (httpMethod == HttpMethod.METHOD_DELETE) {
                builder.delete();
            }

            request = builder.build();
        }
        return request;
    }

    /**
     * Starts GCM registration in the background only while no token is known. A failed attempt
     * reschedules itself through retryRunnable with a doubling delay, so registration repeats
     * until a token is obtained.
     */
    void registerWithGcm() {

        final AsyncTask<Void, Void, String> registerTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // The message is used only for debug logging; it stays empty when register returns
                // null.
                String msg = "";
                try {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(
                        PushManager2.getInstance().getContext());

                    // Make a call to register() (GCM method).
                    String regId = gcm.register(getSenderId());
                    if (regId != null) {
                        msg = "Device registered, registration ID=" + regId;

                        // The server's token is changed to the new registration ID before the token
                        // is stored locally.
                        PushManager2.getInstance().changeToken(regId, null);
                        // setToken also persists the new ID to PUSH_TOKEN, so the next launch
                        // reads it back in initialize.
                        setToken(regId);
                    }
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }

                return msg;
            }

            // Runs on the UI thread through onPostExecute. A token still null after the task means
            // registration failed, so a retry is posted and the delay doubled: an attempt that
            // waited 30 s leads to one after 60 s.
            protected void onRegistered(String msg) {
                if (msg != null && debugLogging) {
                    Log.d(logTag, msg);
                }

                if (getToken() == null) {
                    if (debugLogging) {
                        final String retryFormat =
                            "Google Cloud Messaging registration failed, will retry in %d seconds.";
                        Log.d(logTag, String.format(retryFormat, retryDelaySeconds));
                    }
                    // Multiplying by 1000L converts seconds to milliseconds in long arithmetic.
                    PushUtils.getMainHandler().postDelayed(retryRunnable, retryDelaySeconds * 1000L);
                    retryDelaySeconds *= 2;
                }
            }

            @Override
            protected void onPostExecute(String msg) {
                onRegistered(msg);
            }
        };

        // doInBackground never reads these arguments.
        final Void[] params = {null, null, null};

        // Skips registration entirely when a token already exists, which also ends the retry chain
        // once registration succeeds.
        if (getToken() == null) {
            registerTask.execute(params);
        }
    }

    /**
     * Posted to the main handler by onRegistered; it calls registerWithGcm again, which checks for
     * a token again before starting another task.
     */
    Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            registerWithGcm();
        }
    };

    /**
     * Returns true when the device ID, base URL or authorization is missing. The caller must then
     * return at once. The error is delivered later through the main handler rather than inside
     * this call; a null callback just gets the boolean.
     */
    private boolean failIfNotReady(Callback2 callback) {
        final boolean isUuidNull = (uuid == null);
        final boolean isBaseUrlNull = (baseUrl == null);
        final boolean isAuthNull = (authorization == null);
        final boolean failed = isUuidNull || isBaseUrlNull || isAuthNull;

        if (failed && callback != null) {
            PushUtils.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    // Missing configuration outranks a missing device ID: if baseUrl or
                    // authorization is null the message is about initialization, even when uuid is
                    // null too.
                    String message = isBaseUrlNull || isAuthNull
                        ? "The push manager has not been properly initialized." : "The device ID is not set.";
                    IOException error = new IOException(message);
                    callback.onResult(null, error);
                }
            });
        }
        return failed;
    }

    /**
     * Builds the fields shared by create and update, with the given tile name and an activeFlag of
     * "y" or "n" from isDeviceEnabled. The caller adds token, station and expiration fields when
     * they exist.
     */
    private JsonObject createDevicePayload(String tileSet) {

        final String activeFlag = getActiveFlag();

        final JsonObject json = new JsonObject();

        json.addProperty("name", "Current Location");
        json.addProperty("carrierCode", "att");
        json.addProperty("activeFlag", activeFlag);
        json.addProperty("tileName", tileSet);

        return json;
    }

    void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    String getSenderId() {
        return senderId;
    }

    /**
     * A null or empty argument is ignored entirely, so this method cannot clear a stored token.
     * For example, "<ab cd>" is stored as "ab cd", while "<>" empties to "" and removes PUSH_TOKEN
     * but still sets the field to "".
     */
    void setToken(String token) {
        if (!PushUtils.isEmpty(token)) {
            token = token.replace("<", "");
            token = token.replace(">", "");

            this.token = token;

            if (PushUtils.isNotEmpty(token)) { // store token on change
                PreferenceStore.putString(token, "PUSH_TOKEN");
            } else { // remove token
                PreferenceStore.remove("PUSH_TOKEN");
            }
            // apply changed tokens
            PreferenceStore.commit();
        }
    }

    String getToken() {
        return token;
    }

    String getUuid() {
        return uuid;
    }

    /**
     * Unlike setToken, a null or empty ID does change the field and removes PUSH_UUID from
     * storage.
     */
    void setUuid(String uuid) {
        this.uuid = uuid;

        if (PushUtils.isNotEmpty(uuid)) {
            PreferenceStore.putString(uuid, "PUSH_UUID");
        } else {
            PreferenceStore.remove("PUSH_UUID");
        }
        // apply changes
        PreferenceStore.commit();
    }

    void setLocation(Location location) {
        this.location = location;
    }

    /**
     * The tile is chosen in order of preference: the tile for the current location, else the
     * stored PUSH_LAST_TILE, else the tile built for latitude and longitude 0.0. The stored value
     * is only overwritten after a successful create or update.
     */
    private String getLastTile() {
        final String kLastTileKey = "PUSH_LAST_TILE";

        String lastTile = PreferenceStore.getString(kLastTileKey);

        // Update the latest tile set with the latest location.
        if (location != null) {
            lastTile = TileUtils.getTileName(location);
        }

        if (null == lastTile) {
            lastTile = TileUtils.buildTileName(0.0, 0.0); // default location (no location set yet)
        }
        return lastTile;
    }

    /**
     * Reads the persisted token rather than the field and strips angle brackets. It treats the
     * literal "invalid" as no token, so that value is never sent to the server.
     */
    private String getCleanToken() {
        String token = PreferenceStore.getString("PUSH_TOKEN");

        if (token != null) {
            token = token.replace("<", "").replace(">", "");
            if (token.equals("invalid")) {
                token = null;
            }
        }
        return token;
    }

    /**
     * A device with no stored PUSH_DEVICE_STATE counts as enabled.
     */
    boolean isDeviceEnabled() {
        final String kDeviceStateKey = "PUSH_DEVICE_STATE";

        if (PreferenceStore.contains(kDeviceStateKey)) {
            return PreferenceStore.getBoolean(kDeviceStateKey);
        } else {
            return true; // default
        }
    }

    private String getActiveFlag() {
        return isDeviceEnabled() ? "y" : "n";
    }

    /**
     * Looks up the server record for the current token and, when the response names a deviceID,
     * adopts it as uuid. This is the way a known token recovers its device ID. It does not go
     * through failIfNotReady, so baseUrl and authorization must already be set.
     */
    void fetchTokenRecord(final Callback2 callback) {

        // With no token there is nothing to look up, and the callback gets (null, null)
        // synchronously on the calling thread.
        if (null == token) {
            if (null != callback) {
                callback.onResult(null, null);
            }
        } else {
            final String encoded = PushUtils.urlEncode(token);

            // For example, base "B/", appId "com.x" and token "t1" give "B/apps/com.x/tokens/t1".
            final String tokensPath = appPath.concat("/tokens");
            final String urlFormat = "%s%s/%s";
            final String urlStr = String.format(urlFormat, baseUrl, tokensPath, encoded);

            final Request request = buildRequest(HttpMethod.METHOD_GET, urlStr);

            final HandlerCallback httpCallback = new HandlerCallback(request, PushUtils.getMainHandler()) {

                @Override
                public void onSuccess(Response response, byte[] data) {
                    final JsonObject json = PushJsonUtils.parseObjectBytes(data);

                    if (json != null) {
                        // A response without deviceID leaves the current uuid untouched, but the
                        // callback still gets the parsed JSON.
                        String uuid = PushJsonUtils.getString(json, "deviceID");
                        if (uuid != null) {
                            setUuid(uuid);
                        }
                    }
                    if (callback != null) {
                        callback.onResult(json, null);
                    }
                }

                @Override
                public void onError(Request request, Response response, IOException error) {
                    if (debugLogging) {
                        Log.d(logTag, String.format("READ TOKEN ERROR: %s", error.getLocalizedMessage()));
                    }
                    if (callback != null) {
                        callback.onResult(null, error);
                    }
                }
            };

            httpClient.newCall(request).enqueue(httpCallback);
        }
    }

    /**
     * Creates the device record with a POST when no device ID is known, or delegates to
     * updateDevice when one is. Without failIfNotReady, baseUrl and authorization must already be
     * set.
     */
    void createDevice(final Callback2 callback) {

        if (uuid != null) {
            updateDevice(callback);
        } else {
            // The tile is captured here so that the success handler persists exactly the tile that
            // was sent, even if the location changes meanwhile.
            final String tileSet = getLastTile();
            final String token = getCleanToken();
            final JsonObject json = createDevicePayload(tileSet);

            if (token != null) {
                json.addProperty("token", token);
            }
            if (stationId != null) {
                json.addProperty("stationID", stationId);
            }
            if (expirationTime != null) {
                json.addProperty("expirationTime", expirationTime);
            }

            String devicesPath = appPath.concat("/devices");
            final String urlFormat = "%s%s";
            final String urlStr = String.format(urlFormat, baseUrl, devicesPath);

            final Request request = buildRequestWithBody(HttpMethod.METHOD_POST, urlStr, json);

            final HandlerCallback httpCallback = new HandlerCallback(request, PushUtils.getMainHandler()) {

                @Override
                public void onSuccess(Response response, byte[] data) {
                    final JsonObject json = PushJsonUtils.parseObjectBytes(data);

                    if (json != null) {
                        // A response without "id" passes null to setUuid, which clears the stored
                        // device ID.
                        String uuid = PushJsonUtils.getString(json, "id");
                        setUuid(uuid);
                        PreferenceStore.putString(tileSet, "PUSH_LAST_TILE");
                        PreferenceStore.commit();
                    }
                    if (callback != null) {
                        callback.onResult(json, null);
                    }
                }

                @Override
                public void onError(Request request, Response response, IOException error) {
                    if (debugLogging) {
                        Log.d(logTag, String.format("CREATE DEVICE ERROR: %s", error.getLocalizedMessage()));
                    }
                    if (callback != null) {
                        callback.onResult(null, error);
                    }
                }
            };

            httpClient.newCall(request).enqueue(httpCallback);
        }
    }

    /**
     * A GET for the device record. On a 404 the error is turned into a FileNotFoundException so
     * that callers can distinguish a missing device from other failures.
     */
    void readDevice(final Callback2 callback) {

        if (failIfNotReady(callback)) {
            return;
        }

        String encoded = getEncodedUuid();

        final String devicesPath = appPath.concat("/devices");
        final String urlFormat = "%s%s/%s";
        final String urlStr = String.format(urlFormat, baseUrl, devicesPath, encoded);

        final Request request = buildRequest(HttpMethod.METHOD_GET, urlStr);

        final HandlerCallback httpCallback = new HandlerCallback(request, PushUtils.getMainHandler()) {

            @Override
            public void onSuccess(Response response, byte[] data) {
                final JsonObject json = PushJsonUtils.parseObjectBytes(data);

                if (callback != null) {
                    callback.onResult(json, null);
                }
            }

            @Override
            public void onError(Request request, Response response, IOException error) {
                if (debugLogging) {
                    Log.d(logTag, String.format("READ DEVICE ERROR: %s", error.getLocalizedMessage()));
                }
                if (callback != null) {
                    // A 404 means the device is gone, which refreshDevice tells by this class.
                    callback.onResult(null, (response != null && response.code() == 404)
                            ? new FileNotFoundException(error.getMessage()) : error);
                }
            }

        };

        httpClient.newCall(request).enqueue(httpCallback);
    }

    /**
     * Sends the current device payload with a PUT, unless it equals the payload in flight or the
     * last one that succeeded, in which case the callback gets (null, null) and nothing is sent.
     * For example, two calls with the same tile, token and station produce one request.
     */
    void updateDevice(final Callback2 callback) {

        if (failIfNotReady(callback)) {
            return;
        }

        final String tileSet = getLastTile();
        final String token = getCleanToken();
        final JsonObject json = createDevicePayload(tileSet);

        if (token != null) {
            json.addProperty("token", token);
        }
        if (stationId != null) {
            json.addProperty("stationID", stationId);
        }
        if (expirationTime != null) {
            json.addProperty("expirationTime", expirationTime);
        }
        // Gson's JsonObject.equals compares members, so an equal but separate payload object still
        // counts as in flight.
        if (json.equals(inFlightDictionary)) {
            if (debugLogging) {
                Log.d(logTag, "This dictionary is already in flight.");
            }
            if (callback != null) {
                callback.onResult(null, null);
            }
        } else if (json.equals(lastSentDictionary)) {
            if (debugLogging) {
                Log.d(logTag, String.format("This dictionary already successfully sent."));
            }
            if (callback != null) {
                callback.onResult(null, null);
            }
        } else {
            final String devicesPath = appPath.concat("/devices");
            final String encoded = getEncodedUuid();
            final String urlFormat = "%s%s/%s";
            final String urlStr = String.format(urlFormat, baseUrl, devicesPath, encoded);
            final Request request = buildRequestWithBody(HttpMethod.METHOD_PUT, urlStr, json);

            final HandlerCallback httpCallback = new HandlerCallback(request, PushUtils.getMainHandler()) {

                @Override
                public void onSuccess(Response response, byte[] data) {

                    // Here json still refers to the payload that was sent; the local declared on
                    // the next line shadows it for the rest of the method. Reversing the two lines
                    // would cache the server response instead.
                    lastSentDictionary = PushJsonUtils.copyObject(json);
                    inFlightDictionary = null;

                    // From here on, json is the parsed response; the tile is persisted only when
                    // this parses to an object.
                    final JsonObject json = PushJsonUtils.parseObjectBytes(data);

                    if (json != null) {
                        PreferenceStore.putString(tileSet, "PUSH_LAST_TILE");
                        PreferenceStore.commit();
                    }
                    if (callback != null) {
                        callback.onResult(json, null);
                    }
                }

                @Override
                public void onError(Request request, Response response, IOException error) {
                    if (debugLogging) {
                        Log.d(logTag, String.format("UPDATE DEVICE ERROR: %s", error.getLocalizedMessage()));
                    }
                    // Cleared on failure so that the same payload can be retried;
                    // lastSentDictionary is left unchanged.
                    inFlightDictionary = null;

                    if (callback != null) {
                        callback.onResult(null, error);
                    }
                }
            };

            // Set before enqueue so that a repeat call made before the response arrives is
            // detected and skipped.
            inFlightDictionary = json;
            httpClient.newCall(request).enqueue(httpCallback);
        }
    }

    /**
     * POSTs a new saved location for the device. The caller's properties are sent with authFlag
     * forced to "y" and the appID added.
     */
    void createLocation(JsonObject json, final Callback2 callback) {

        if (failIfNotReady(callback)) {
            return;
        }

        // The properties are added to the object returned by copyObject, and that object is what
        // gets sent.
        json = PushJsonUtils.copyObject(json);

        json.addProperty("authFlag", "y");
        json.addProperty("appID", appId);

        String encoded = getEncodedUuid();

        final String devicesPath = appPath.concat("/devices");
        final String urlFormat = "%s%s/%s/locations";
        final String urlStr = String.format(urlFormat, baseUrl, devicesPath, encoded);

        final Request request = buildRequestWithBody(HttpMethod.METHOD_POST, urlStr, json);

        final HandlerCallback httpCallback = new HandlerCallback(request, PushUtils.getMainHandler()) {

            @Override
            public void onSuccess(Response response, byte[] data) {
                final JsonObject json = PushJsonUtils.parseObjectBytes(data);

                if (json != null && debugLogging) {
                    String id = PushJsonUtils.getString(json, "id");
                    Log.d(logTag, String.format("Created id: %s", id));
                }
                if (callback != null) {
                    callback.onResult(json, null);
                }
            }

            @Override
            public void onError(Request request, Response response, IOException error) {
                if (debugLogging) {
                    Log.d(logTag, String.format("CREATE LOCATION ERROR: %s", error.getLocalizedMessage()));
                }
                if (callback != null) {
                    callback.onResult(null, error);
                }
            }
        };

        httpClient.newCall(request).enqueue(httpCallback);
    }

    /**
     * GETs the device's saved locations; the debug line for the URL is logged after the call has
     * already been queued.
     */
    void readLocations(final Callback2 callback) {

        // A null appId returns without any callback; only the failIfNotReady path reports an
        // error.
        if (appId == null || failIfNotReady(callback)) {
            return;
        }

        String encoded = getEncodedUuid();

        final String devicesPath = appPath.concat("/devices");
        final String urlFormat = "%s%s/%s/locations";
        final String urlStr = String.format(urlFormat, baseUrl, devicesPath, encoded);

        final Request request = buildRequest(HttpMethod.METHOD_GET, urlStr);

        final HandlerCallback httpCallback = new HandlerCallback(request, PushUtils.getMainHandler()) {

            @Override
            public void onSuccess(Response response, byte[] data) {

                if (debugLogging) {
                    Log.d(logTag, String.format("readLocations success"));
                }

                final JsonObject json = PushJsonUtils.parseObjectBytes(data);

                if (callback != null) {
                    callback.onResult(json, null);
                }
            }

            @Override
            public void onError(Request request, Response response, IOException error) {
                if (debugLogging) {
                    Log.d(logTag, String.format("readLocations error: %s", error.getLocalizedMessage()));
                }
                if (callback != null) {
                    callback.onResult(null, error);
                }
            }
        };

        httpClient.newCall(request).enqueue(httpCallback);

        if (debugLogging) {
            Log.d(logTag, String.format("readLocations request: %s", urlStr));
        }
    }

    /**
     * DELETEs one saved location, addressed by its URL-encoded ID under the device's locations
     * path.
     */
    void deleteLocation(String locationId, final Callback2 callback) {

        // A null location ID returns without invoking the callback.
        if (locationId == null || failIfNotReady(callback)) {
            return;
        }

        String locationEncoded = PushUtils.urlEncode(locationId);
        String uuid = getEncodedUuid();

        final String devicesPath = appPath.concat("/devices");
        final String urlFormat = "%s%s/%s/locations/%s";
        final String urlStr = String.format(urlFormat, baseUrl, devicesPath, uuid, locationEncoded);

        final Request request = buildRequest(HttpMethod.METHOD_DELETE, urlStr);

        final HandlerCallback httpCallback = new HandlerCallback(request, PushUtils.getMainHandler()) {

            @Override
            public void onSuccess(Response response, byte[] data) {
                final JsonObject json = PushJsonUtils.parseObjectBytes(data);

                if (callback != null) {
                    callback.onResult(json, null);
                }
            }

            @Override
            public void onError(Request request, Response response, IOException error) {
                if (debugLogging) {
                    Log.d(logTag, String.format("DELETE LOCATION ERROR: %s", error.getLocalizedMessage()));
                }
                if (callback != null) {
                    callback.onResult(null, error);
                }
            }
        };

        httpClient.newCall(request).enqueue(httpCallback);
    }

    /**
     * PUTs changes to an existing location, taking its ID from the "id" property of the given
     * JSON.
     */
    void updateLocation(JsonObject json, final Callback2 callback) {

        if (appId == null || failIfNotReady(callback)) {
            return;
        }

        final String locationId = PushJsonUtils.getString(json, "id");

        // Without an "id" the method sends nothing and never invokes the callback.
        if (locationId != null) {
            json = PushJsonUtils.copyObject(json);
            json.addProperty("appID", appId);

            // The "location" member is dropped from the body before sending. authFlag defaults to
            // "y" only when absent, unlike createLocation, which always overwrites it.
            if (json.has("location")) {
                json.remove("location");
            }
            if (!json.has("authFlag")) {
                json.addProperty("authFlag", "y");
            }

            final String locationEncoded = PushUtils.urlEncode(locationId);
            final String uuid = getEncodedUuid();

            final String devicesPath = appPath.concat("/devices");
            final String urlFormat = "%s%s/%s/locations/%s";
            final String urlStr = String.format(urlFormat, baseUrl, devicesPath, uuid, locationEncoded);

            final Request request = buildRequestWithBody(HttpMethod.METHOD_PUT, urlStr, json);

            final HandlerCallback httpCallback = new HandlerCallback(request, PushUtils.getMainHandler()) {

                @Override
                public void onSuccess(Response response, byte[] data) {
                    final JsonObject json = PushJsonUtils.parseObjectBytes(data);

                    if (callback != null) {
                        callback.onResult(json, null);
                    }
                }

                @Override
                public void onError(Request request, Response response, IOException error) {
                    if (debugLogging) {
                        Log.d(logTag, String.format("UPDATE LOCATION ERROR: %s", error.getLocalizedMessage()));
                    }
                    if (callback != null) {
                        callback.onResult(null, error);
                    }
                }
            };

            httpClient.newCall(request).enqueue(httpCallback);
        }
    }

    /**
     * Registers the device for lightning alerts. Both values are sent as strings and default to
     * "30" when null; for example, radius 10 with no timeout sends
     * {"radius":"10","allClearTimeout":"30"}.
     */
    void enableLightningAlerts(Integer radius, Integer allClearTimeout, final Callback2 callback) {
        if (failIfNotReady(callback)) {
            return;
        }

        String radiusStr = radius != null ? String.valueOf(radius) : "30";
        String allClearStr = allClearTimeout != null ? String.valueOf(allClearTimeout) : "30";

        final JsonObject data = new JsonObject();
        data.addProperty("radius", radiusStr);
        data.addProperty("allClearTimeout", allClearStr);

        String encoded = getEncodedUuid();

        final String devicesPath = appPath.concat("/devices");
        final String urlFormat = "%s%s/%s/lightning_alert_registrations";
        final String urlStr = String.format(urlFormat, baseUrl, devicesPath, encoded);

        final Request request = buildRequestWithBody(HttpMethod.METHOD_POST, urlStr, data);

        if (debugLogging) {
            Log.d(logTag, String.format("POST: %s", urlStr));
        }

        final HandlerCallback httpCallback = new HandlerCallback(request, PushUtils.getMainHandler()) {

            @Override
            public void onSuccess(Response response, byte[] body) {

                if (debugLogging) {
                    Log.d(logTag, String.format("ENABLE LIGHTNING ALERTS OK: %d", response.code()));
                }

                final JsonObject json = PushJsonUtils.parseObjectBytes(body);

                if (callback != null) {
                    callback.onResult(json, null);
                }
            }

            @Override
            public void onError(Request request, Response response, IOException error) {

                if (debugLogging) {
                    Log.d(logTag, String.format("ENABLE LIGHTNING ALERTS WITH RADIUS ERROR: %s",
                            error.getLocalizedMessage()));
                }
                if (callback != null) {
                    // An HTTP 409 is reported as success with an empty object, so callers treat an
                    // existing registration like a new one.
                    if (response != null && response.code() == 409) {
                        callback.onResult(new JsonObject(), null);
                    } else {
                        callback.onResult(null, error);
                    }
                }
            }
        };

        httpClient.newCall(request).enqueue(httpCallback);
    }

    /**
     * DELETEs the device's lightning-alert registration at the same path that
     * enableLightningAlerts POSTs to.
     */
    void disableLightningAlerts(final Callback2 callback) {
        if (failIfNotReady(callback)) {
            return;
        }

        String encoded = getEncodedUuid();

        final String devicesPath = appPath.concat("/devices");
        final String urlFormat = "%s%s/%s/lightning_alert_registrations";
        final String urlStr = String.format(urlFormat, baseUrl, devicesPath, encoded);

        final Request request = buildRequest(HttpMethod.METHOD_DELETE, urlStr);

        if (debugLogging) {
            Log.d(logTag, String.format("DELETE: %s", urlStr));
        }

        final HandlerCallback httpCallback = new HandlerCallback(request, PushUtils.getMainHandler()) {

            @Override
            public void onSuccess(Response response, byte[] body) {
                if (debugLogging) {
                    Log.d(logTag, String.format("UPDATE LIGHTNING ALERTS WITH RADIUS OK: %d", response.code()));
                }

                final JsonObject json = PushJsonUtils.parseObjectBytes(body);

                if (callback != null) {
                    callback.onResult(json, null);
                }
            }

            @Override
            public void onError(Request request, Response response, IOException error) {
                if (debugLogging) {
                    Log.d(logTag, String.format("UPDATE LIGHTNING ALERTS WITH RADIUS ERROR: %s",
                            error.getLocalizedMessage()));
                }
                if (callback != null) {
                    callback.onResult(null, error);
                }
            }
        };

        httpClient.newCall(request).enqueue(httpCallback);
    }

    /**
     * GETs the device's current lightning-alert registration from the path used by enable and
     * disable.
     */
    void readLightningAlerts(final Callback2 callback) {
        if (failIfNotReady(callback)) {
            return;
        }

        String encoded = getEncodedUuid();

        final String devicesPath = appPath.concat("/devices");
        final String urlFormat = "%s%s/%s/lightning_alert_registrations";
        final String urlStr = String.format(urlFormat, baseUrl, devicesPath, encoded);

        final Request request = buildRequest(HttpMethod.METHOD_GET, urlStr);

        if (debugLogging) {
            Log.d(logTag, String.format("GET: %s", urlStr));
        }

        final HandlerCallback httpCallback = new HandlerCallback(request, PushUtils.getMainHandler()) {

            @Override
            public void onSuccess(Response response, byte[] body) {
                if (debugLogging) {
                    Log.d(logTag, String.format("READ LIGHTNING ALERTS OK: %d", response.code()));
                }

                final JsonObject json = PushJsonUtils.parseObjectBytes(body);

                if (callback != null) {
                    callback.onResult(json, null);
                }
            }

            @Override
            public void onError(Request request, Response response, IOException error) {
                if (debugLogging) {
                    Log.d(logTag, String.format("READ LIGHTNING ALERTS ERROR: %s", error.getLocalizedMessage()));
                }
                if (callback != null) {
                    callback.onResult(null, error);
                }
            }
        };

        httpClient.newCall(request).enqueue(httpCallback);
    }

    /**
     * GETs the alerts themselves from lightning_alerts, which differs from the registration path
     * used above.
     */
    void readLightningAlertList(final Callback2 callback) {
        if (failIfNotReady(callback)) {
            return;
        }

        String encoded = getEncodedUuid();

        final String devicesPath = appPath.concat("/devices");
        final String urlFormat = "%s%s/%s/lightning_alerts";
        final String urlStr = String.format(urlFormat, baseUrl, devicesPath, encoded);

        final Request request = buildRequest(HttpMethod.METHOD_GET, urlStr);

        if (debugLogging) {
            Log.d(logTag, String.format("GET: %s", urlStr));
        }

        final HandlerCallback httpCallback = new HandlerCallback(request, PushUtils.getMainHandler()) {

            @Override
            public void onSuccess(Response response, byte[] body) {
                final JsonObject json = PushJsonUtils.parseObjectBytes(body);

                if (callback != null) {
                    callback.onResult(json, null);
                }
            }

            @Override
            public void onError(Request request, Response response, IOException error) {
                if (debugLogging) {
                    Log.d(logTag, String.format("READ LIGHTNING ALERTS ERROR: %s", error.getLocalizedMessage()));
                }
                if (callback != null) {
                    callback.onResult(null, error);
                }
            }
        };

        httpClient.newCall(request).enqueue(httpCallback);
    }

    /**
     * GETs the device's active events, optionally limited to the named fields. A 404 is reported
     * as an empty object with no error.
     */
    void readActiveEvents(String[] fields, final Callback2 callback) {
        if (failIfNotReady(callback)) {
            return;
        }

        String encoded = getEncodedUuid();

        final String devicesPath = appPath.concat("/devices");
        final String urlFormat = "%s%s/%s/active_events";
        final String urlStr = String.format(urlFormat, baseUrl, devicesPath, encoded);

        Map<String, String> params = null;
        // A null or empty array sends no fields parameter; {"a","b"} sends fields with the value
        // "a,b".
        if (fields != null && fields.length > 0) {
            String fieldsStr = PushUtils.join(fields, ",");
            params = new HashMap<>();
            params.put("fields", fieldsStr);
        }

        final Request request = buildRequestWithQuery(HttpMethod.METHOD_GET, urlStr, params);

        if (debugLogging) {
            Log.d(logTag, String.format("GET: %s", urlStr));
        }

        final HandlerCallback httpCallback = new HandlerCallback(request, PushUtils.getMainHandler()) {

            @Override
            public void onSuccess(Response response, byte[] body) {
                final JsonObject json = PushJsonUtils.parseObjectBytes(body);

                if (callback != null) {
                    callback.onResult(json, null);
                }
            }

            @Override
            public void onError(Request request, Response response, IOException error) {
                if (debugLogging) {
                    Log.d(logTag, String.format("READ ACTIVE EVENTS ERROR: %s", error.getLocalizedMessage()));
                }
                if (callback != null) {
                    if (response != null && response.code() == 404) {
                        // no active events
                        callback.onResult(new JsonObject(), null);
                    } else {
                        callback.onResult(null, error);
                    }
                }
            }
        };

        httpClient.newCall(request).enqueue(httpCallback);
    }

    /**
     * GETs the device's alert types and caches the server's "types" array in the types field.
     */
    void readTypes(final Callback2 callback) {

        if (failIfNotReady(callback)) {
            return;
        }

        String encoded = getEncodedUuid();

        final String devicesPath = appPath.concat("/devices");
        final String urlFormat = "%s%s/%s/types";
        final String urlStr = String.format(urlFormat, baseUrl, devicesPath, encoded);

        final Request request = buildRequest(HttpMethod.METHOD_GET, urlStr);

        final HandlerCallback httpCallback = new HandlerCallback(request, PushUtils.getMainHandler()) {

            @Override
            public void onSuccess(Response response, byte[] body) {

                final JsonObject json = PushJsonUtils.parseObjectBytes(body);

                if (json != null) { // apply types
                    // Replaces the cache with whatever getArray returns for "types", even when the
                    // response has no such member.
                    types = PushJsonUtils.getArray(json, "types");
                }
                if (callback != null) {
                    callback.onResult(json, null);
                }
            }

            @Override
            public void onError(Request request, Response response, IOException error) {
                if (debugLogging) {
                    Log.d(logTag, String.format("READ TYPES ERROR: %s", error.getLocalizedMessage()));
                }
                if (callback != null) {
                    callback.onResult(null, error);
                }
            }
        };

        httpClient.newCall(request).enqueue(httpCallback);
    }

    /**
     * PUTs the device's alert types with duplicates removed. On success the cache is set to the
     * caller's original array, but only when the response reports apiVersion "1.0".
     */
    void updateTypes(final JsonArray userTypes, final Callback2 callback) {

        if (failIfNotReady(callback)) {
            return;
        }

        ArrayList<String> list = PushJsonUtils.toStringList(userTypes);
        // Passing the list through a HashSet removes duplicates but loses order, so ["b","a","b"]
        // may be sent as ["a","b"].
        HashSet<String> set = new HashSet<>(list);
        JsonArray jsonTypes = PushJsonUtils.toJsonArraySet(set);

        final JsonObject data = new JsonObject();
        data.add("types", jsonTypes);

        String encoded = getEncodedUuid();

        final String devicesPath = appPath.concat("/devices");
        final String urlFormat = "%s%s/%s/types";
        final String urlStr = String.format(urlFormat, baseUrl, devicesPath, encoded);

        final Request request = buildRequestWithBody(HttpMethod.METHOD_PUT, urlStr, data);

        final HandlerCallback httpCallback = new HandlerCallback(request, PushUtils.getMainHandler()) {

            @Override
            public void onSuccess(Response response, byte[] body) {

                JsonObject json = PushJsonUtils.parseObjectBytes(body);

                if (json != null) {
                    final String key = "apiVersion";
                    final String apiVersion = PushJsonUtils.getString(json, key);

                    // Any other apiVersion, or a missing one, still yields a successful callback
                    // but leaves the cached types unchanged.
                    if ("1.0".equals(apiVersion)) {
                        types = userTypes;
                    }
                }
                if (callback != null) {
                    callback.onResult(json, null);
                }
            }

            @Override
            public void onError(Request request, Response response, IOException error) {
                if (debugLogging) {
                    Log.d(logTag, String.format("UPDATE TYPES ERROR: %s", error.getLocalizedMessage()));
                }
                if (callback != null) {
                    callback.onResult(null, error);
                }
            }
        };

        httpClient.newCall(request).enqueue(httpCallback);
    }

    /**
     * GETs media for the given region; it does not call failIfNotReady, and a null area returns
     * without any callback.
     */
    void readMedia(final String area, final Callback2 callback) {

        if (area == null) {
            return;
        }

        final Context context = PushManager2.getInstance().getContext();

        // This local appPath shadows the field. The endpoint is "/alertfm_domain" when the package
        // name ends with the suffix tested here, and "/media" otherwise.
        String appPath = this.appPath.concat(context != null
                && context.getPackageName().endsWith("alertfm")
                ? "/alertfm_domain" : "/media");

        final String urlFormat = "%s%s";
        final String urlStr = String.format(urlFormat, baseUrl, appPath);

        Map<String, String> params = new HashMap<>();
        params.put("region", area);

        final Request request = buildRequestWithQuery(HttpMethod.METHOD_GET, urlStr, params);

        final HandlerCallback httpCallback = new HandlerCallback(request, PushUtils.getMainHandler()) {

            @Override
            public void onSuccess(Response response, byte[] data) {
                final JsonObject json = PushJsonUtils.parseObjectBytes(data);
                if (callback != null) {
                    callback.onResult(json, null);
                }
            }

            @Override
            public void onError(Request request, Response response, IOException error) {
                if (debugLogging) {
                    Log.d(logTag, String.format("READ MEDIA ERROR: %s", error.getLocalizedMessage()));
                }
                if (callback != null) {
                    callback.onResult(null, error);
                }
            }
        };

        httpClient.newCall(request).enqueue(httpCallback);
    }

    /**
     * Callers that passed failIfNotReady are guaranteed a non-null uuid before it is encoded here.
     */
    String getEncodedUuid() {
        return PushUtils.urlEncode(uuid);
    }

}
