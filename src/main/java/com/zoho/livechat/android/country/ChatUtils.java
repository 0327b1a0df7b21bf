package com.zoho.livechat.android.country;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import com.zoho.livechat.android.LiveChatSdk;
import com.zoho.livechat.android.data.json.parser.JsonParser;
import com.zoho.livechat.android.model.Article;
import com.zoho.livechat.android.model.ChatItem;
import com.zoho.livechat.android.model.ChatMessage2;
import com.zoho.livechat.android.model.MessageMeta;
import com.zoho.livechat.android.model.MessagePayload;
import com.zoho.livechat.android.provider.ChatDatabase;
import com.zoho.livechat.android.provider.MessageContract;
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

    public static boolean shouldKeepContext() {
        return getBoolean(getChannel().get("keep_context"));
    }

    public static String getAppKey() {
        return getPreference("salesiq_appkey");
    }

    public static String getAccessKey() {
        return getPreference("salesiq_accesskey");
    }

    public static String getAnnonId() {
        return getPreference("annonid");
    }

    /**
     * The name the visitor gave, or "Visitor".
     */
    public static String getVisitorName() {
        String name = getPreference("livechatname");
        return isEmpty(name) ? "Visitor" : name;
    }

    public static String getUvid() {
        return getPreference("uvid");
    }

    public static String getEmbedName() {
        return getPreference("embedname");
    }

    public static String getLsid() {
        return getPreference("lsid");
    }

    public static String getAvuid() {
        return getPreference("avuid");
    }

    public static String getCvuid() {
        return getPreference("cvuid");
    }

    public static String getZldp() {
        return getPreference("_zldp");
    }

    public static int getVersionCode() {
        return 1;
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

    public static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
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

    private static ChatItem findChat(String column, String value) {
        try (Cursor cursor = getContentResolver().query(MessageContract.ChatTableUri.CONTENT_URI, null, column + "=?", new String[]{value}, null)) {
            return cursor.moveToFirst() ? new ChatItem(cursor) : null;
        }
    }

    public static ChatItem getChat(String chatId) {
        return findChat("CHATID", chatId);
    }

    public static ChatItem getChatByConversationId(String conversationId) {
        return findChat("CONVID", conversationId);
    }

    /**
     * The chat's latest stored message, or null.
     */
    public static ChatMessage2 getLastMessage(String chatId) {
        try (Cursor cursor = getContentResolver().query(MessageContract.ConversationTableUri.CONTENT_URI, null, "CHATID=?", new String[]{chatId}, "STIME DESC, _id DESC")) {
            return cursor.moveToFirst() ? new ChatMessage2(cursor) : null;
        }
    }

    /**
     * Removes the chat's typing indicator, a message row with the id "typing_" + chat id.
     */
    public static void removeTypingMessage(String chatId) {
        getContentResolver().delete(MessageContract.ConversationTableUri.CONTENT_URI, "MSGID=?", new String[]{"typing_" + chatId});
    }

    /**
     * Stores the chat's last message, for the chat list, as JSON: mtype 12 for text, the sender
     * ("$" and the conversation id for the visitor), dname and msg.
     */
    public static void updateLastMessage(String conversationId, String chatId, long time, String text, String senderName, MessagePayload payload, boolean isVisitor) {
        Hashtable<String, Object> last = new Hashtable<>();
        last.put("mtype", 12);
        last.put("sender", isVisitor ? "$" + conversationId : getString(senderName));
        last.put("dname", getString(senderName));
        last.put("msg", getString(text));
        ContentValues values = new ContentValues();
        values.put("LASTMSG", JsonParser.serialize(last));
        values.put("LMTIME", time);
        values.put("IS_VISITOR", isVisitor ? 1 : 0);
        getContentResolver().update(MessageContract.ChatTableUri.CONTENT_URI, values, "CHATID=?", new String[]{chatId});
    }

    /**
     * A form prompt's meta as the payload of the message that shows it.
     */
    public static MessagePayload toPayload(MessageMeta meta) {
        return new MessagePayload(meta.toHashtable());
    }

    /**
     * The visitor answered every prompt of the pre-chat form.
     */
    public static void handleFormCompletion() {
        AppState.setFormMessage(null);
        AppState.setFormEmpty(true);
    }

}
