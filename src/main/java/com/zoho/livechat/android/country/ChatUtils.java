package com.zoho.livechat.android.country;

import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import com.zoho.livechat.android.LiveChatSdk;
import com.zoho.livechat.android.data.json.parser.JsonParser;
import com.zoho.livechat.android.model.Article;
import com.zoho.livechat.android.provider.ChatDatabase;
import com.zoho.livechat.android.settings.UiUtils;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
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

    private static String getPreference(String key) {
        SharedPreferences preferences = UiUtils.getPreferences();
        return preferences == null ? null : preferences.getString(key, null);
    }

    /**
     * The app's channel configuration that init stores under "android_channel", or an empty map.
     */
    static Hashtable getChannel() {
        Object channel = JsonParser.parse(getPreference("android_channel"));
        return channel instanceof Hashtable ? (Hashtable) channel : new Hashtable();
    }

    public static boolean isQueueEnabled() {
        return getBoolean(getChannel().get("queue_enabled"));
    }

    public static String getSiid() {
        return getPreference("siid");
    }

    public static String getAppId() {
        return getPreference("app_id");
    }

    public static String getScreenName() {
        return getPreference("screen_name");
    }

    public static String getPortalName() {
        return getPreference("portal_name");
    }

    public static String getVersionName() {
        return "1.0";
    }

    public static String getPlatform() {
        return "Android";
    }

    /**
     * Adds the headers that identify the app and the SDK to every call to the chat server.
     */
    public static HttpURLConnection prepareConnection(HttpURLConnection connection) {
        connection.setRequestProperty("X-Pex-Agent", UiUtils.getPexAgent());
        connection.setRequestProperty("X-appkey", getPreference("salesiq_appkey"));
        connection.setRequestProperty("X-accesskey", getPreference("salesiq_accesskey"));
        connection.setRequestProperty("X-bundleid", LiveChatSdk.getInstance().getContext().getPackageName());
        connection.setRequestProperty("X-Mobilisten-Version-Name", getVersionName());
        connection.setRequestProperty("X-Mobilisten-Platform", getPlatform());
        connection.setRequestProperty("X-SIQ-Channel", "android");
        return connection;
    }

    public static void log(String message) {
        Log.d(UiUtils.getLogTag(), message);
    }

    public static void logException(Exception e) {
        Log.e(UiUtils.getLogTag(), String.valueOf(e.getMessage()), e);
    }

    /**
     * Reports an SDK event, such as OPERATOR_ONLINE, to the log.
     */
    public static void triggerEvent(String event, Object first, Object second) {
        log("Event: " + event);
    }

    private static ContentResolver getContentResolver() {
        return LiveChatSdk.getInstance().getContext().getContentResolver();
    }

    /**
     * Deletes the stored articles of a category, or all of them when categoryId is null.
     */
    public static void deleteArticles(String categoryId) {
        if (categoryId == null) {
            getContentResolver().delete(ChatDatabase.uri(ChatDatabase.ARTICLES), null, null);
        } else {
            getContentResolver().delete(ChatDatabase.uri(ChatDatabase.ARTICLES), "CATEGORY_ID=?", new String[]{categoryId});
        }
    }

    /**
     * The stored articles of a category, or all of them when categoryId is null.
     */
    public static ArrayList<Article> getArticles(String categoryId) {
        ArrayList<Article> articles = new ArrayList<>();
        try (Cursor cursor = categoryId == null
                ? getContentResolver().query(ChatDatabase.uri(ChatDatabase.ARTICLES), null, null, null, "rowid")
                : getContentResolver().query(ChatDatabase.uri(ChatDatabase.ARTICLES), null, "CATEGORY_ID=?", new String[]{categoryId}, "rowid")) {
            while (cursor.moveToNext()) {
                articles.add(new Article(cursor));
            }
        }
        return articles;
    }

    /**
     * Whether the category is known: stored among the categories or on an article.
     */
    public static boolean hasCategory(String categoryId) {
        try (Cursor cursor = ChatDatabase.INSTANCE.rawQuery("SELECT CATEGORY_ID FROM " + ChatDatabase.ARTICLES + " WHERE CATEGORY_ID=? UNION SELECT CATEGORY_ID FROM " + ChatDatabase.CATEGORIES + " WHERE CATEGORY_ID=?", categoryId, categoryId)) {
            return cursor.moveToFirst();
        }
    }

}
