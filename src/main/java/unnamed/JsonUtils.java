/*
 * Null-tolerant helpers over Gson's tree model: they read typed fields with defaults, convert
 * between JSON text, JsonElement trees, string lists and maps, and copy trees. Java null and
 * JsonNull are treated alike as absent, and the getters answer false, 0 or null for a missing key
 * instead of throwing. Most conversions go through parseElement, which reads text leniently and
 * returns null for empty input or a parse error. The list, map and copy helpers serialize to a
 * JSON string and parse it back, so their results are new trees.
 */
package unnamed;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import java.io.StringReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class JsonUtils {

    public static boolean isPresent(JsonElement element) {
        return (element != null && element instanceof JsonNull == false);
    }

    public static boolean isAbsent(JsonElement element) {
        return (element == null || element instanceof JsonNull);
    }

    public static boolean isEmptyObject(JsonObject json) {
        // A null object counts as empty. isAbsent is checked first, so entrySet is never called on
        // null.
        return isAbsent(json) || (json.entrySet().isEmpty());
    }

    public static void addStringElement(JsonArray array, String stringValue) {
        // The text is parsed as JSON rather than added as a string: "5" becomes the number 5 and
        // "{}" an empty object. For null, empty or "null" text, parseElement returns null, which
        // Gson's JsonArray.add stores as JsonNull.
        array.add(parseElement(stringValue));
    }

    public static boolean containsString(JsonArray array, String stringValue) {
        boolean found = false;
        if (isPresent(array)) {
            // The loop stops at the first match and skips JsonNull entries. Primitives compare by
            // their text, so the number 5 matches "5".
            for (Iterator<JsonElement> iter = array.iterator(); found == false
                    && iter.hasNext(); ) {
                JsonElement element = iter.next();
                if (isPresent(element)) {
                    found = element.getAsString().equals(stringValue);
                }
            }
        }
        return found;
    }

    /**
     * Null text gives null. Malformed text is not caught here, so Gson's parse exception reaches
     * the caller. The anonymous TypeToken subclass keeps the generic element type for Gson.
     */
    public static ArrayList<String> parseStringList(String json) {
        ArrayList<String> list = null;
        if (json != null) {
            Gson gson = new Gson();
            Type listType = new TypeToken<ArrayList<String>>() {
            }.getType();
            list = gson.fromJson(json, listType);
        }
        return list;
    }

    /**
     * A null array gives an empty list rather than null, so callers such as getStringList can
     * iterate the result directly.
     */
    public static ArrayList<String> toStringList(JsonArray json) {
        if (json != null) {
            return parseStringList(json.toString());
        } else {
            return new ArrayList<String>();
        }
    }

    /**
     * Serializes the list to JSON text and parses it back into a new array; a null list gives
     * null.
     */
    public static JsonArray toJsonArray(ArrayList<String> stringList) {
        JsonArray jsonArray = null;
        if (stringList != null) {
            Gson gson = new Gson();
            Type listType = new TypeToken<ArrayList<String>>() {
            }.getType();
            jsonArray = parseElement(gson.toJson(stringList, listType)).getAsJsonArray();
        }
        return jsonArray;
    }

    public static JsonObject toJsonObject(Map<String, Object> map) {
        JsonObject jsonObject = null;
        if (map != null) {
            Gson gson = new Gson();
            Type mapType = new TypeToken<HashMap<String, Object>>() {
            }.getType();
            JsonElement element = parseElement(gson.toJson(map, mapType));
            jsonObject = element.getAsJsonObject();
        }
        return jsonObject;
    }

    /**
     * mapType decides how Gson serializes the map. If the output is not a JSON object,
     * getAsJsonObject throws.
     */
    public static JsonObject toJsonObjectAs(Map<?, ?> map, Type mapType) {
        JsonObject jsonObject = null;
        if (map != null) {
            Gson gson = new Gson();
            JsonElement element = parseElement(gson.toJson(map, mapType));
            jsonObject = element.getAsJsonObject();
        }
        return jsonObject;
    }

    public static boolean getBoolean(JsonObject json, String key) {
        boolean value = false;
        if (json != null) {
            JsonElement elem = json.get(key);
            if (isPresent(elem)) {
                value = elem.getAsBoolean();
            }
        }
        return value;
    }

    /**
     * Non-numeric text such as "abc" raises NumberFormatException and yields 0, while the string
     * "12" parses to 12.
     */
    private static int toInt(JsonElement elem) {
        int value = 0;
        if (isAbsent(elem) == false) {
            try {
                value = elem.getAsInt();
            } catch (NumberFormatException e) {
                // Use default
            }
        }
        return value;
    }

    private static double toDouble(JsonElement elem) {
        double value = 0;
        if (isAbsent(elem) == false) {
            try {
                value = elem.getAsDouble();
            } catch (NumberFormatException e) {
                // Use default
            }
        }
        return value;
    }

    /**
     * Returns 0 for a null object, a missing key, JSON null or non-numeric text. getDouble below
     * follows the same rules with 0.0.
     */
    public static int getInt(JsonObject json, String key) {
        int value = 0;
        if (json != null) {
            JsonElement elem = json.get(key);
            if (isPresent(elem)) {
                value = toInt(elem);
            }
        }
        return value;
    }

    public static double getDouble(JsonObject json, String key) {
        double value = 0;
        if (json != null) {
            JsonElement elem = json.get(key);
            if (isPresent(elem)) {
                value = toDouble(elem);
            }
        }
        return value;
    }

    /**
     * A missing key or JSON null gives null; numbers and booleans come back as their text.
     */
    public static String getString(JsonObject json, String key) {
        String value = null;
        if (json != null) {
            JsonElement elem = json.get(key);
            if (isPresent(elem)) {
                value = elem.getAsString();
            }
        }
        return value;
    }

    /**
     * A present value that is not an array makes getAsJsonArray throw IllegalStateException.
     * getJsonObject below does the same for values that are not objects.
     */
    public static JsonArray getJsonArray(JsonObject json, String key) {
        JsonArray value = null;
        if (json != null) {
            JsonElement elem = json.get(key);
            if (isPresent(elem)) {
                value = elem.getAsJsonArray();
            }
        }
        return value;
    }

    public static ArrayList<String> getStringList(JsonObject json, String key) {
        return toStringList(getJsonArray(json, key));
    }

    public static JsonObject getJsonObject(JsonObject json, String key) {
        JsonObject value = null;
        if (json != null) {
            JsonElement elem = json.get(key);
            if (isPresent(elem)) {
                value = elem.getAsJsonObject();
            }
        }
        return value;
    }

    /**
     * Converted through Gson's handling of Object values, so nested objects become maps, arrays
     * become lists, and numbers come back as Double by default. A null object gives null.
     */
    public static HashMap<String, Object> toMap(JsonObject json) {
        Object map = fromJsonElement(json,
                new TypeToken<HashMap<String, Object>>() {
                }.getType());
        if (map != null) {
            return (HashMap<String, Object>) map;
        } else {
            return null;
        }
    }

    /**
     * Copies by printing and reparsing, so edits to the copy never reach the original.
     */
    public static JsonArray copyArray(JsonArray other) {
        JsonArray value = null;
        if (other != null) {
            value = parseArray(other.toString());
        }
        return value;
    }

    public static JsonObject copyObject(JsonObject other) {
        JsonObject value = null;
        if (other != null) {
            value = parseObject(other.toString());
        }
        return value;
    }

    /**
     * Returns a new, modifiable set, empty for a null object, so changing it does not alter the
     * JSON.
     */
    public static Set<String> keySet(JsonObject json) {
        Set<String> keys = null;
        if (json == null) {
            keys = new HashSet<String>();
        } else {
            Set<Map.Entry<String, JsonElement>> entries = json.entrySet();
            keys = new HashSet<String>(entries.size());
            for (Map.Entry<String, JsonElement> entry : entries) {
                keys.add(entry.getKey());
            }
        }
        return keys;
    }

    /**
     * Returns null for null, JsonNull, primitives and objects, where getAsJsonArray would throw.
     */
    public static JsonArray asJsonArrayOrNull(JsonElement elem) {
        JsonArray array = null;
        if (elem != null && elem.isJsonArray()) {
            array = elem.getAsJsonArray();
        }
        return array;
    }

    public static JsonObject asJsonObjectOrNull(JsonElement elem) {
        JsonObject object = null;
        if (elem != null && elem.isJsonObject()) {
            object = elem.getAsJsonObject();
        }
        return object;
    }

    public static JsonArray parseArray(String json) {
        return asJsonArrayOrNull(parseElement(json));
    }

    /**
     * StringUtils.hasValue rejects null, "" and the literal text "null", and all three yield null.
     * The lenient reader accepts relaxed syntax such as unquoted names or single quotes. A
     * JsonParseException is printed and also yields null.
     */
    public static JsonElement parseElement(String json) {
        JsonElement element = null;
        try {
            if (StringUtils.hasValue(json)) {
                JsonReader reader = new JsonReader(new StringReader(json));
                reader.setLenient(true);
                Gson gson = new Gson();
                element = gson.fromJson(reader, JsonElement.class);
            }
        } catch (JsonParseException e) {
            e.printStackTrace();
        }
        return element;
    }

    public static JsonObject parseObject(String json) {
        return asJsonObjectOrNull(parseElement(json));
    }

    /**
     * new String(bytes) decodes with the platform default charset.
     */
    public static JsonObject parseObjectBytes(byte[] bytes) {
        return parseObject(new String(bytes));
    }

    /**
     * The adapter is registered only for adapterClass, so it applies just where Gson meets that
     * type while building the tree.
     */
    public static JsonElement toJsonElement(Object obj, Class<?> adapterClass,
                                            Object adapterObject) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(adapterClass, adapterObject);
        Gson gson = gsonBuilder.create();

        return gson.toJsonTree(obj);
    }

    public static Object fromJsonElement(JsonElement json, Type type) {
        return json == null ? null : new Gson().fromJson(json, type);
    }

    /**
     * Unlike parseElement, this method does not catch a parse error, so it reaches the caller;
     * null text gives null.
     */
    public static Object fromJsonString(String json, Type type) {
        if (json == null) {
            return null;
        }

        JsonReader reader = new JsonReader(new StringReader(json));
        reader.setLenient(true);
        Gson gson = new Gson();
        return gson.fromJson(reader, type);
    }

    /**
     * The result is deserialized as adapterClass itself, so the registered adapter handles the
     * top-level value.
     */
    public static Object fromJsonElementWithAdapter(JsonElement json,
                                                    Class<?> adapterClass, Object adapterObject) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(adapterClass, adapterObject);
        Gson gson = gsonBuilder.create();

        return gson.fromJson(json, adapterClass);
    }

    /**
     * arr must not be null. An index outside the array, or an element that is not an object, gives
     * null.
     */
    public static JsonObject getObjectAt(JsonArray arr, int index) {
        JsonObject object = null;
        try {
            object = asJsonObjectOrNull(arr.get(index));
        } catch (IndexOutOfBoundsException e) {
            // Return null
        }
        return object;
    }

    /**
     * An index outside the array or a JSON null element gives 0.
     */
    public static double getDoubleAt(JsonArray arr, int index) {
        double value = 0;
        try {
            JsonElement elem = arr.get(index);
            if (isPresent(elem)) {
                value = elem.getAsDouble();
            }
        } catch (IndexOutOfBoundsException e) {
            // Use default
        }
        return value;
    }

}
