/*
 * Static helpers that read, build and convert Gson trees. The field getters treat a null parent, a
 * missing field and JSON null alike and return null. Text is parsed leniently through
 * parseElement, and parseObject, copyObject and parseObjectBytes all build on it. Several
 * conversions go through JSON text rather than walking the tree.
 */
package com.valteno.android.pushlib;

import java.io.StringReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;
import com.google.gson.reflect.TypeToken;

public final class PushJsonUtils {

    public static boolean isPresent(JsonElement element) {
        // A field set to JSON null reads the same as a missing field.
        return element != null && !(element instanceof JsonNull);
    }

    public static ArrayList<String> parseStringList(String str) {
        // Null input gives null, while toStringList turns a null array into an empty list.
        if (str == null) {
            return null;
        }
        Gson gson = new Gson();
        return gson.fromJson(str, new TypeToken<ArrayList<String>>() {
        }.getType());
    }

    public static ArrayList<String> toStringList(JsonArray array) {
        if (array != null) {
            // The array is written to text and parsed back into an ArrayList of strings.
            return parseStringList(array.toString());
        } else {
            return new ArrayList<String>();
        }
    }

    public static JsonArray toJsonArray(List<?> collection, Type type) {
        if (collection == null) {
            return null;
        } else {
            Gson gson = new Gson();
            JsonElement element = gson.toJsonTree(collection, type);
            // getAsJsonArray throws if the collection does not serialize to an array.
            return element.getAsJsonArray();
        }
    }

    public static String getString(JsonObject obj, String name) {
        String value = null;

        if (obj != null) {
            JsonElement element = obj.get(name);
            if (element != null && isPresent(element)) {
                // A primitive comes back as text, so the number 5 gives "5".
                value = element.getAsString();
            }
        }

        return value;
    }

    public static JsonArray getArray(JsonObject obj, String name) {
        JsonArray array = null;
        if (obj != null) {
            JsonElement element = obj.get(name);
            if (element != null && isPresent(element)) {
                array = element.getAsJsonArray();
            }
        }

        return array;
    }

    public static JsonObject getObject(JsonObject obj, String name) {
        JsonObject sub = null;
        if (obj != null) {
            JsonElement element = obj.get(name);
            if (element != null && isPresent(element)) {
                sub = element.getAsJsonObject();
            }
        }
        return sub;
    }

    public static JsonObject copyObject(JsonObject obj) {
        // The copy is made by writing to text and parsing again, so it shares no nodes with obj.
        return obj == null ? null : parseObject(obj.toString());
    }

    public static JsonObject asObject(JsonElement element) {
        if (element != null && element.isJsonObject()) {
            return element.getAsJsonObject();
        } else {
            return null;
        }
    }

    public static JsonElement parseElement(String jsonStr) {
        JsonElement element = null;
        try {
            if (PushUtils.isNotEmpty(jsonStr)) {
                Gson gson = new Gson();
                JsonReader reader = new JsonReader(new StringReader(jsonStr));
                // Lenient mode also accepts looser JSON, such as single-quoted strings.
                reader.setLenient(true);
                element = gson.fromJson(reader, JsonElement.class);
            }

        } catch (JsonParseException e) {
            // Parse errors are printed and swallowed, so bad input returns null, as empty input
            // does.
            e.printStackTrace();
        }

        return element;
    }

    public static JsonObject parseObject(String jsonStr) {
        // Valid JSON that is not an object, such as "[1]", also gives null.
        return asObject(parseElement(jsonStr));
    }

    public static JsonObject parseObjectBytes(byte[] jsonBytes) {
        // The bytes are decoded with the platform default charset.
        return parseObject(new String(jsonBytes));
    }

    public static JsonArray toJsonArraySet(Set<String> stringSet) {
        JsonArray jsonArray;

        if (stringSet == null) {
            // A null set gives an empty array, not null.
            jsonArray = new JsonArray();
        } else {
            Iterator<String> iter = stringSet.iterator();

            jsonArray = new JsonArray();
            while (iter.hasNext()) {
                // Each string is parsed as JSON rather than added as a string; one that fails to
                // parse adds a JSON null element.
                jsonArray.add(parseElement(iter.next()));
            }
        }

        return jsonArray;
    }

    public static Object fromJson(JsonElement element, Class<?> classOfT) {
        Gson gson = new Gson();
        return gson.fromJson(element, classOfT);
    }

    public static Object fromJsonField(JsonObject obj, String fieldName, Class<?> classOfT) {
        // obj must not be null; a missing field gives a null element, and Gson then returns null.
        JsonElement element = obj.get(fieldName);
        return fromJson(element, classOfT);
    }
}
