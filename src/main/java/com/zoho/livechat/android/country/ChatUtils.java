package com.zoho.livechat.android.country;

import android.content.SharedPreferences;

import com.zoho.livechat.android.data.json.parser.JsonParser;
import com.zoho.livechat.android.settings.UiUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Hashtable;

/**
 * The SDK's helper for value conversions, configuration, connections, stored chats and articles.
 */
public class ChatUtils {

    public static String getString(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    public static int getInteger(Object value) {
        return (int) getLong(value);
    }

    public static long getLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return value == null ? 0 : (long) Double.parseDouble(value.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static boolean getBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && Boolean.parseBoolean(value.toString().trim());
    }

    public static String decode(String text) {
        if (text == null) {
            return null;
        }
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return text;
        }
    }

    /**
     * The app's channel configuration that init stores under "android_channel", or an empty map.
     */
    static Hashtable getChannel() {
        SharedPreferences preferences = UiUtils.getPreferences();
        Object channel = preferences == null ? null : JsonParser.parse(preferences.getString("android_channel", null));
        return channel instanceof Hashtable ? (Hashtable) channel : new Hashtable();
    }

    public static boolean isQueueEnabled() {
        return getBoolean(getChannel().get("queue_enabled"));
    }

}
