package com.zoho.livechat.android.data.json.parser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * The SDK's one JSON reader and writer. An object parses to a Hashtable and an array to an
 * ArrayList; a whole number is an Integer where it fits, else a Long. A JSON null is left out of
 * its map, since a Hashtable cannot hold it.
 */
public class JsonParser {

    /**
     * Returns null for null or text that is not JSON; text that goes on past its first value (such
     * as "14/09/2027 18:00") is plain text, and parses to itself.
     */
    public static Object parse(String json) {
        if (json == null) {
            return null;
        }
        try {
            JSONTokener tokener = new JSONTokener(json);
            Object value = toJava(tokener.nextValue());
            return tokener.nextClean() == 0 ? value : json;
        } catch (JSONException e) {
            return null;
        }
    }

    private static Object toJava(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Hashtable<String, Object> map = new Hashtable<>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object item = toJava(object.get(key));
                if (item != null) {
                    map.put(key, item);
                }
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            ArrayList<Object> list = new ArrayList<>();
            for (int index = 0; index < array.length(); index++) {
                list.add(toJava(array.get(index)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }

    public static String serialize(Object value) {
        StringBuilder builder = new StringBuilder();
        write(builder, value);
        return builder.toString();
    }

    private static void write(StringBuilder builder, Object value) {
        if (value == null) {
            builder.append("null");
        } else if (value instanceof Map) {
            builder.append('{');
            boolean first = true;
            for (Object entry : ((Map<?, ?>) value).entrySet()) {
                Map.Entry<?, ?> pair = (Map.Entry<?, ?>) entry;
                if (!first) {
                    builder.append(',');
                }
                first = false;
                builder.append(JSONObject.quote(String.valueOf(pair.getKey()))).append(':');
                write(builder, pair.getValue());
            }
            builder.append('}');
        } else if (value instanceof Collection) {
            builder.append('[');
            boolean first = true;
            for (Object item : (Collection<?>) value) {
                if (!first) {
                    builder.append(',');
                }
                first = false;
                write(builder, item);
            }
            builder.append(']');
        } else if (value instanceof Number || value instanceof Boolean) {
            builder.append(value);
        } else {
            // The model classes (FormMessage, MessageMeta...) print themselves as JSON.
            String text = value.toString();
            Object parsed = value instanceof String ? null : parse(text);
            builder.append(parsed instanceof Map || parsed instanceof Collection ? text : JSONObject.quote(text));
        }
    }

}
