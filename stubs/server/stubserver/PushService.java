// Stand-in for the push REST service (/v1/apps/<app>/...): devices, tokens, saved locations, alert
// types, lightning alert registrations, lightning status per location, active events and media
// stations per region. State is kept in memory; tests read it through the accessors below.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public final class PushService implements HttpHandler {
    /** The service on the production host, as the app uses it. */
    public static final PushService PRODUCTION = new PushService();

    public static final class Device {
        public final String id = UUID.randomUUID().toString();
        public JsonObject fields = new JsonObject();
        public final Map<String, JsonObject> locations = new LinkedHashMap<>();
        public JsonArray types = new JsonArray();
        public JsonObject lightningRegistration;
    }

    private final Map<String, Device> devices = new LinkedHashMap<>();
    /** Lightning strikes: latitude, longitude, time in millis. */
    private final List<double[]> strikes = new ArrayList<>();
    /** Active events by location id. */
    private final Map<String, JsonArray> events = new LinkedHashMap<>();

    public PushService() {
        try {
            for (JsonElement strike : JsonParser.parseString(new String(StubServer.data("push_strikes.json"),
                    StandardCharsets.UTF_8)).getAsJsonArray()) {
                JsonObject s = strike.getAsJsonObject();
                addStrike(s.get("latitude").getAsDouble(), s.get("longitude").getAsDouble(), s.get("minutesAgo").getAsInt());
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized Map<String, Device> devices() {
        return new LinkedHashMap<>(devices);
    }

    public synchronized void removeDevice(String id) {
        devices.remove(id);
    }

    public synchronized void addStrike(double latitude, double longitude, int minutesAgo) {
        strikes.add(new double[]{latitude, longitude, System.currentTimeMillis() - minutesAgo * 60000L});
    }

    public synchronized void addActiveEvent(String locationId, JsonObject event) {
        events.computeIfAbsent(locationId, id -> new JsonArray()).add(event);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ") || auth.length() == "Basic ".length()) {
            StubServer.replyJson(exchange, 401, error("unauthorized"));
            return;
        }
        // v1 / apps / <app> / <collection> [/ <id> [/ <sub> [/ <subId>]]]
        String[] parts = exchange.getRequestURI().getRawPath().split("/");
        String method = exchange.getRequestMethod();
        String collection = parts.length > 4 ? parts[4] : "";
        if (parts.length < 5 || !parts[2].equals("apps")) {
            StubServer.replyJson(exchange, 404, error("not found"));
        } else if (collection.equals("media") || collection.equals("alertfm_domain")) {
            media(exchange);
        } else if (collection.equals("tokens") && parts.length == 6) {
            token(exchange, java.net.URLDecoder.decode(parts[5], StandardCharsets.UTF_8));
        } else if (collection.equals("devices") && parts.length == 5 && method.equals("POST")) {
            Device device = new Device();
            device.fields = body(exchange);
            devices.put(device.id, device);
            StubServer.replyJson(exchange, 201, deviceJson(device));
        } else if (collection.equals("devices") && parts.length > 5 && devices.containsKey(parts[5])) {
            device(exchange, devices.get(parts[5]), parts.length > 6 ? parts[6] : "", parts.length > 7 ? parts[7] : null);
        } else {
            StubServer.replyJson(exchange, 404, error("not found"));
        }
    }

    private void device(HttpExchange exchange, Device device, String sub, String subId) throws IOException {
        String method = exchange.getRequestMethod();
        String route = method + " " + sub + (subId != null ? "/id" : "");
        switch (route) {
            case "GET ":
                StubServer.replyJson(exchange, 200, deviceJson(device));
                break;
            case "PUT ":
                device.fields = body(exchange);
                StubServer.replyJson(exchange, 200, deviceJson(device));
                break;
            case "GET locations": {
                JsonObject reply = new JsonObject();
                JsonArray list = new JsonArray();
                device.locations.values().forEach(list::add);
                reply.add("locations", list);
                StubServer.replyJson(exchange, 200, reply);
                break;
            }
            case "POST locations": {
                JsonObject location = body(exchange);
                String id = UUID.randomUUID().toString();
                location.addProperty("id", id);
                device.locations.put(id, location);
                StubServer.replyJson(exchange, 201, location);
                break;
            }
            case "PUT locations/id":
                if (device.locations.containsKey(subId)) {
                    JsonObject location = body(exchange);
                    location.addProperty("id", subId);
                    device.locations.put(subId, location);
                    StubServer.replyJson(exchange, 200, location);
                } else {
                    StubServer.replyJson(exchange, 404, error("no such location"));
                }
                break;
            case "DELETE locations/id":
                StubServer.replyJson(exchange, device.locations.remove(subId) != null ? 200 : 404, new JsonObject());
                break;
            case "GET types": {
                JsonObject reply = new JsonObject();
                reply.add("types", device.types);
                StubServer.replyJson(exchange, 200, reply);
                break;
            }
            case "PUT types": {
                device.types = body(exchange).getAsJsonArray("types");
                JsonObject reply = new JsonObject();
                reply.addProperty("apiVersion", "1.0");
                reply.add("types", device.types);
                StubServer.replyJson(exchange, 200, reply);
                break;
            }
            case "POST lightning_alert_registrations":
                if (device.lightningRegistration != null) {
                    StubServer.replyJson(exchange, 409, error("already registered"));
                } else {
                    device.lightningRegistration = body(exchange);
                    StubServer.replyJson(exchange, 201, device.lightningRegistration);
                }
                break;
            case "GET lightning_alert_registrations":
                StubServer.replyJson(exchange, device.lightningRegistration != null ? 200 : 404,
                        device.lightningRegistration != null ? device.lightningRegistration : error("not registered"));
                break;
            case "DELETE lightning_alert_registrations":
                StubServer.replyJson(exchange, device.lightningRegistration != null ? 200 : 404, new JsonObject());
                device.lightningRegistration = null;
                break;
            case "GET lightning_alerts":
                StubServer.replyJson(exchange, 200, lightningStatus(device));
                break;
            case "GET active_events":
                activeEvents(exchange, device);
                break;
            default:
                StubServer.replyJson(exchange, 404, error("not found"));
        }
    }

    private void token(HttpExchange exchange, String token) throws IOException {
        for (Device device : devices.values()) {
            JsonElement value = device.fields.get("token");
            if (value != null && value.getAsString().equals(token)) {
                JsonObject reply = new JsonObject();
                reply.addProperty("deviceID", device.id);
                reply.addProperty("token", token);
                StubServer.replyJson(exchange, 200, reply);
                return;
            }
        }
        StubServer.replyJson(exchange, 404, error("no such token"));
    }

    /** A location has lightning when a strike fell within the registration's radius (miles) and all-clear time (minutes). */
    private JsonObject lightningStatus(Device device) {
        JsonObject registration = device.lightningRegistration;
        double radius = registration != null ? registration.get("radius").getAsDouble() : 10;
        long window = (registration != null ? registration.get("allClearTimeout").getAsLong() : 30) * 60000L;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonArray targets = new JsonArray();
        for (JsonObject location : device.locations.values()) {
            long last = 0;
            if (location.has("latitude") && location.has("longitude")) {
                double lat = location.get("latitude").getAsDouble();
                double lon = location.get("longitude").getAsDouble();
                for (double[] strike : strikes) {
                    if (miles(lat, lon, strike[0], strike[1]) <= radius && System.currentTimeMillis() - strike[2] <= window) {
                        last = Math.max(last, (long) strike[2]);
                    }
                }
            }
            JsonObject target = new JsonObject();
            target.addProperty("targetId", location.get("id").getAsString());
            target.addProperty("lightning", last > 0);
            if (last > 0) {
                target.addProperty("last_strike_time", format.format(new Date(last)));
            }
            targets.add(target);
        }
        JsonObject reply = new JsonObject();
        reply.add("alertableIds", targets);
        return reply;
    }

    private static double miles(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 3958.8 * 2 * Math.asin(Math.sqrt(a));
    }

    /** 404 when none of the device's locations has an event; only the asked fields are returned. */
    private void activeEvents(HttpExchange exchange, Device device) throws IOException {
        String fields = StubServer.query(exchange).get("fields");
        JsonArray locations = new JsonArray();
        for (String locationId : device.locations.keySet()) {
            JsonArray all = events.get(locationId);
            if (all == null) {
                continue;
            }
            JsonArray activeEvents = new JsonArray();
            for (JsonElement event : all) {
                JsonObject copy = new JsonObject();
                for (Map.Entry<String, JsonElement> field : event.getAsJsonObject().entrySet()) {
                    if (fields == null || List.of(fields.split(",")).contains(field.getKey())) {
                        copy.add(field.getKey(), field.getValue());
                    }
                }
                activeEvents.add(copy);
            }
            JsonObject entry = new JsonObject();
            entry.addProperty("locationId", locationId);
            entry.addProperty("alertableLocationId", locationId);
            entry.add("activeEvents", activeEvents);
            locations.add(entry);
        }
        if (locations.size() == 0) {
            StubServer.replyJson(exchange, 404, error("no active events"));
        } else {
            JsonObject reply = new JsonObject();
            reply.add("activeEventLocations", locations);
            StubServer.replyJson(exchange, 200, reply);
        }
    }

    /** The stations whose regions (ZIP prefixes in push_media.json) hold the asked ZIP code. */
    private void media(HttpExchange exchange) throws IOException {
        String region = StubServer.query(exchange).getOrDefault("region", "");
        JsonObject regions = JsonParser.parseString(new String(StubServer.data("push_media.json"),
                StandardCharsets.UTF_8)).getAsJsonObject();
        JsonArray media = new JsonArray();
        for (Map.Entry<String, JsonElement> station : regions.entrySet()) {
            for (JsonElement prefix : station.getValue().getAsJsonArray()) {
                if (!region.isEmpty() && region.startsWith(prefix.getAsString())) {
                    JsonObject id = new JsonObject();
                    id.addProperty("id", station.getKey());
                    JsonObject item = new JsonObject();
                    item.add("station", id);
                    media.add(item);
                    break;
                }
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("media", media);
        StubServer.replyJson(exchange, 200, reply);
    }

    private static JsonObject deviceJson(Device device) {
        JsonObject json = device.fields.deepCopy();
        json.addProperty("id", device.id);
        return json;
    }

    private static JsonObject body(HttpExchange exchange) throws IOException {
        return JsonParser.parseString(StubServer.body(exchange)).getAsJsonObject();
    }

    private static JsonObject error(String message) {
        JsonObject json = new JsonObject();
        json.addProperty("error", message);
        return json;
    }
}
