/*
 * Converts WDTLocation to and from Gson JSON for the location manager's preferences and server
 * calls. serialize writes name, id, assetId, tileName and zip only when they have a value and
 * always writes the coordinates; deserialize hands a JSON object to the WDTLocation constructor
 * and yields null for other elements. The static helpers register this adapter on a Gson instance,
 * and the reading helpers drop results that WDTLocation.isValid rejects, so callers get null or a
 * shorter list instead of invalid locations.
 */
package com.valteno.android.common.location;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import unnamed.JsonUtils;
import unnamed.StringUtils;
import com.google.gson.reflect.TypeToken;

public class WDTLocationAdapter implements JsonDeserializer, JsonSerializer<WDTLocation> {

    /**
     * The identifier goes out under "id", the key LocationManager2 also reads from server replies,
     * and the zip code goes out under "zip".
     */
    @Override
    public JsonElement serialize(WDTLocation location, Type type, JsonSerializationContext context) {
        String name = location.getName();
        String identifier = location.getIdentifier();
        String assetId = location.getAssetId();
        String tileName = location.getTileName();
        String zipCode = location.getZipCode();

        JsonObject json = new JsonObject();
        if (StringUtils.hasValue(name)) {
            json.addProperty("name", name);
        }
        if (StringUtils.hasValue(identifier)) {
            json.addProperty("id", identifier);
        }
        if (StringUtils.hasValue(assetId)) {
            json.addProperty("assetId", assetId);
        }
        if (StringUtils.hasValue(tileName)) {
            json.addProperty("tileName", tileName);
        }
        if (StringUtils.hasValue(zipCode)) {
            json.addProperty("zip", zipCode);
        }
        // Coordinates are written unconditionally, so 0.0 values appear too.
        json.add("latitude", new JsonPrimitive(location.getLatitude()));
        json.add("longitude", new JsonPrimitive(location.getLongitude()));

        return json;
    }

    @Override
    public WDTLocation deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        WDTLocation location = null;
        // Gson's getAsJsonObject throws IllegalStateException for arrays and primitives, so such
        // elements become null results.
        try {
            JsonObject jsonObject = json.getAsJsonObject();
            location = new WDTLocation(jsonObject);
        } catch (IllegalStateException e) {
        }
        return location;
    }

    static public JsonObject toJsonObject(WDTLocation location) {
        return JsonUtils.asJsonObjectOrNull(JsonUtils.toJsonElement(location, WDTLocation.class, new WDTLocationAdapter()));
    }

    /**
     * Invalid results are turned into null, so callers such as loadCurrentLocation only need a
     * null check.
     */
    static public WDTLocation fromJsonObject(JsonObject json) {
        WDTLocation location = (WDTLocation) JsonUtils.fromJsonElementWithAdapter(json, WDTLocation.class, new WDTLocationAdapter());
        if (!WDTLocation.isValid(location)) {
            location = null;
        }
        return location;
    }

    /**
     * Serializes through a string and parses it back so the caller gets a tree, with each element
     * produced by serialize.
     */
    static public JsonArray toJsonArray(List<WDTLocation> locations) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(WDTLocation.class, new WDTLocationAdapter());
        Gson gson = gsonBuilder.create();
        String output = gson.toJson(locations);
        JsonParser parser = new JsonParser();
        JsonElement json = parser.parse(output);
        return json.getAsJsonArray();
    }

    static public List<WDTLocation> fromJsonArray(JsonArray array) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(WDTLocation.class, new WDTLocationAdapter());
        Gson gson = gsonBuilder.create();
        Type listType = new TypeToken<ArrayList<WDTLocation>>() {
        }.getType();
        ArrayList<WDTLocation> collection = gson.fromJson(array, listType);
        if (collection == null) {
            // No array (e.g. a server reply without "locations") means no locations.
            collection = new ArrayList<WDTLocation>();
        }
        // Filter out invalid locations
        for (int i=collection.size()-1;i>=0;i--) {
            // Walking backwards keeps remove(i) from shifting entries that have not yet been
            // checked.
            WDTLocation location = collection.get(i);
            if (!WDTLocation.isValid(location)) {
                collection.remove(i);
            }
        }
        return collection;
    }
}
