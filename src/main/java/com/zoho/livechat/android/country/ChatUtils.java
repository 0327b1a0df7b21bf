package com.zoho.livechat.android.country;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.Log;

import androidx.appcompat.content.res.AppCompatResources;

import com.zoho.livechat.android.LiveChatSdk;
import com.zoho.livechat.android.R;
import com.zoho.livechat.android.data.json.parser.JsonParser;
import com.zoho.livechat.android.model.Article;
import com.zoho.livechat.android.model.ArticleCategory;
import com.zoho.livechat.android.model.ChatItem;
import com.zoho.livechat.android.model.ChatMessage2;
import com.zoho.livechat.android.model.MessageMeta;
import com.zoho.livechat.android.model.MessagePayload;
import com.zoho.livechat.android.provider.ChatDatabase;
import com.zoho.livechat.android.network.ConnectionManager;
import com.zoho.livechat.android.provider.MessageContract;
import com.zoho.livechat.android.settings.TimeUtils;
import com.zoho.livechat.android.settings.UiUtils;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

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

    public static String decodeText(String text) {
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

    /**
     * The whole seconds left of a duration (in seconds) that began at start (in ms); 0 or less
     * once it has run out. A duration of 90 that began 60 s ago leaves 30.
     */
    public static int getRemainingSeconds(long start, int duration) {
        return (int) ((start + duration * 1000L - TimeUtils.getCurrentTime()) / 1000);
    }

    /**
     * The whole seconds left of the chat's end-chat timer; 0 or less when none is running.
     */
    public static int getEndChatTimerSeconds(String chatId) {
        ChatItem chat = getChat(chatId);
        return chat == null ? 0 : getRemainingSeconds(chat.getTimerStartTime(), chat.getTimer());
    }

    /**
     * The seconds a visitor waits for an operator before the waiting chat is closed, as the
     * app's configuration sets it; 0 for no limit.
     */
    public static int getWaitingTimeout() {
        return getInteger(getChannel().get("waiting_timeout"));
    }

    /**
     * Whether the app's configuration turns on proactive chats, the ones an operator starts.
     */
    public static boolean isProactiveChatActive() {
        return getBoolean(getChannel().get("proactive_chat_enabled"));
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

    public static boolean isChatEnabled() {
        return getBoolean(getChannel().get("chat_enabled"));
    }

    public static boolean isChatRestricted() {
        return getBoolean(getChannel().get("chat_restricted"));
    }

    /**
     * Whether a department can take a chat now.
     */
    public static boolean isOperatorOnline() {
        return !DepartmentUtils.getDepartments(true, null).isEmpty();
    }

    /**
     * Whether a visitor can reach someone: an operator, or a message left for later.
     */
    public static boolean isChatAvailable() {
        return isOperatorOnline() || AppState.isOfflineMessageEnabled();
    }

    public static boolean isOfflineModeEnabled() {
        return getBoolean(getChannel().get("offline_mode"));
    }

    public static CharSequence getOfflineMessage(Context context) {
        String message = getString(getChannel().get("offline_message"));
        return message.isEmpty() ? context.getString(R.string.livechat_offline_message) : message;
    }

    /**
     * A new chat can start once the SDK holds the app's configuration.
     */
    public static boolean canStartChat() {
        return ConnectionManager.getConnectionState() == ConnectionManager.ConnectionState.CONNECTED;
    }

    /**
     * A stored chat opens without the network.
     */
    public static boolean canOpenChat(ChatItem chat) {
        return chat != null;
    }

    /**
     * The latest chat that is waiting or in progress (status 1, 2 or 5), or null.
     */
    public static ChatItem getOngoingChat() {
        try (Cursor cursor = getContentResolver().query(MessageContract.ChatTableUri.CONTENT_URI, null, "STATUS IN (1,2,5)", null, "LMTIME DESC")) {
            return cursor.moveToFirst() ? new ChatItem(cursor) : null;
        }
    }

    public static boolean canFetchArticles() {
        return getBoolean(getChannel().get("articles_enabled")) && getSiid() != null;
    }

    public static boolean isArticleCategoriesEnabled() {
        return getBoolean(getChannel().get("article_categories_enabled"));
    }

    public static String getArticlesTitle() {
        String title = getString(getChannel().get("articles_title"));
        return title.isEmpty() ? LiveChatSdk.getInstance().getContext().getString(R.string.articles_title) : title;
    }

    public static ArrayList<ArticleCategory> getArticleCategories() {
        ArrayList<ArticleCategory> categories = new ArrayList<>();
        try (Cursor cursor = getContentResolver().query(ChatDatabase.uri(ChatDatabase.CATEGORIES), null, null, null, "rowid")) {
            while (cursor.moveToNext()) {
                categories.add(new ArticleCategory(cursor));
            }
        }
        return categories;
    }

    public static Article getArticle(String articleId) {
        try (Cursor cursor = getContentResolver().query(ChatDatabase.uri(ChatDatabase.ARTICLES), null, "ARTICLE_ID=?", new String[]{articleId}, null)) {
            return cursor.moveToFirst() ? new Article(cursor) : null;
        }
    }

    /**
     * The stored articles whose title holds the query, ignoring case.
     */
    public static ArrayList<Article> searchArticles(String query) {
        ArrayList<Article> articles = new ArrayList<>();
        try (Cursor cursor = getContentResolver().query(ChatDatabase.uri(ChatDatabase.ARTICLES), null, "instr(lower(ARTICLE_MESSAGE), lower(?)) > 0", new String[]{query}, "rowid")) {
            while (cursor.moveToNext()) {
                articles.add(new Article(cursor));
            }
        }
        return articles;
    }

    /**
     * The ids of the articles the visitor opened, newest first.
     */
    private static ArrayList<String> getRecentlyViewedIds() {
        Object ids = JsonParser.parse(getPreference("recent_articles"));
        return ids instanceof ArrayList ? (ArrayList<String>) ids : new ArrayList<>();
    }

    public static void addRecentlyViewedArticle(String articleId) {
        ArrayList<String> ids = getRecentlyViewedIds();
        ids.remove(articleId);
        ids.add(0, articleId);
        UiUtils.getPreferences().edit().putString("recent_articles", JsonParser.serialize(ids)).apply();
    }

    /**
     * The stored articles the visitor opened, newest first.
     */
    public static ArrayList<Article> getRecentlyViewedArticles() {
        ArrayList<Article> articles = new ArrayList<>();
        for (String articleId : getRecentlyViewedIds()) {
            Article article = getArticle(articleId);
            if (article != null) {
                articles.add(article);
            }
        }
        return articles;
    }

    /**
     * Text from the server, which may hold HTML entities and tags, as plain text.
     */
    public static String toDisplayText(String text) {
        return formatText(text).toString();
    }

    /**
     * Text from the server, which may hold HTML entities and tags, as styled text.
     */
    public static CharSequence formatText(String text) {
        return Html.fromHtml(getString(text), Html.FROM_HTML_MODE_LEGACY);
    }

    public static Drawable getTintedDrawable(Context context, int drawableId, int color) {
        Drawable drawable = AppCompatResources.getDrawable(context, drawableId).mutate();
        drawable.setTint(color);
        return drawable;
    }

    // The members below serve the chat's message list.

    /**
     * The chat's stored messages, newest first: by chat id, or by conversation id while the chat
     * has no id of its own yet (null, "temp_chid" or "trigger_temp_chid").
     */
    public static ArrayList<ChatMessage2> getMessages(String chatId, String conversationId) {
        boolean byConversation = chatId == null || chatId.equals("temp_chid") || chatId.equals("trigger_temp_chid");
        ArrayList<ChatMessage2> messages = new ArrayList<>();
        try (Cursor cursor = getContentResolver().query(MessageContract.ConversationTableUri.CONTENT_URI, null, byConversation ? "CONVID=?" : "CHATID=?", new String[]{byConversation ? conversationId : chatId}, "STIME DESC, _id DESC")) {
            while (cursor.moveToNext()) {
                messages.add(new ChatMessage2(cursor));
            }
        }
        return messages;
    }

    /**
     * The label of a bot action that gives no text of its own. Every action type reads the same.
     */
    public static String getActionText(Context context, int actionType) {
        return context.getString(R.string.livechat_messages_action);
    }

    /**
     * The day of a time: "Today", or its date, such as "5 Mar 2024".
     */
    public static String getDayText(Context context, long time) {
        SimpleDateFormat dayFormat = new SimpleDateFormat("d MMM yyyy", Locale.getDefault());
        String day = dayFormat.format(new Date(time));
        return day.equals(dayFormat.format(new Date(TimeUtils.getCurrentTime()))) ? context.getString(R.string.livechat_day_today) : day;
    }

    /**
     * The time of day of a time, such as "09:30 PM".
     */
    public static String getTimeText(long time) {
        return new SimpleDateFormat("hh:mm a", Locale.getDefault()).format(new Date(time));
    }

    /**
     * Whether the app's configuration shows the operators' pictures beside their messages.
     */
    public static boolean isAvatarEnabled() {
        return getBoolean(getChannel().get("avatar_enabled"));
    }

    /**
     * Whether the app's configuration shows the visitor's own name on the visitor's messages.
     */
    public static boolean isVisitorNameEnabled() {
        return getBoolean(getChannel().get("visitor_name_enabled"));
    }

    /**
     * Whether the name is empty or the one getVisitorName gives a visitor who gave none.
     */
    public static boolean isDefaultName(String name) {
        return isEmpty(name) || name.equals("Visitor");
    }

}
