package com.zoho.livechat.android.country;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import androidx.appcompat.app.AlertDialog;

import androidx.appcompat.content.res.AppCompatResources;

import com.zoho.livechat.android.LiveChatSdk;
import com.zoho.livechat.android.R;
import com.zoho.livechat.android.data.json.parser.JsonParser;
import com.zoho.livechat.android.listeners.OpenArticleListener;
import com.zoho.livechat.android.model.Article;
import com.zoho.livechat.android.model.ArticleCategory;
import com.zoho.livechat.android.model.ChatForm;
import com.zoho.livechat.android.model.ChatItem;
import com.zoho.livechat.android.model.FormMessage;
import com.zoho.livechat.android.model.ChatMessage;
import com.zoho.livechat.android.model.ChatMessageBuilder;
import com.zoho.livechat.android.model.MessageMeta;
import com.zoho.livechat.android.model.MessagePayload;
import com.zoho.livechat.android.provider.ChatDatabase;
import com.zoho.livechat.android.network.ConnectionManager;
import com.zoho.livechat.android.presence.FeedbackRequest;
import com.zoho.livechat.android.provider.MessageContract;
import com.zoho.livechat.android.settings.TimeUtils;
import com.zoho.livechat.android.settings.UiUtils;
import com.zoho.livechat.android.ui.activities.ArticlesActivity;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
    public static Hashtable getChannel() {
        Object channel = JsonParser.parse(getPreference("android_channel"));
        return channel instanceof Hashtable ? (Hashtable) channel : new Hashtable();
    }

    public static boolean isQueueEnabled() {
        return setting("queue_enabled");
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
        return setting("keep_context");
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
        return setting("proactive_chat_enabled");
    }

    /**
     * The SDK's latest log lines, oldest first, as the app's log that an operator may ask for.
     */
    private static final ArrayDeque<String> logLines = new ArrayDeque<>();

    public static void log(String message) {
        Log.d(UiUtils.getLogTag(), message);
        keepLogLine("D", message);
    }

    public static void logException(Exception e) {
        Log.e(UiUtils.getLogTag(), String.valueOf(e.getMessage()), e);
        keepLogLine("E", Log.getStackTraceString(e));
    }

    private static synchronized void keepLogLine(String level, String message) {
        if (logLines.size() == 1000) {
            logLines.removeFirst();
        }
        logLines.addLast(new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + level + "/" + UiUtils.getLogTag() + ": " + message);
    }

    /**
     * The SDK's latest log lines (up to 1000), one a line, with their time and level.
     */
    public static synchronized String getLogs() {
        StringBuilder logs = new StringBuilder();
        for (String line : logLines) {
            logs.append(line).append('\n');
        }
        return logs.toString();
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
     * The chat's latest stored message, or null; the chat is named by its id or its conversation
     * id.
     */
    public static ChatMessage getLastMessage(String chatId) {
        try (Cursor cursor = getContentResolver().query(MessageContract.ConversationTableUri.CONTENT_URI, null, "CHATID=? OR CONVID=?", new String[]{chatId, chatId}, "STIME DESC, _id DESC")) {
            return cursor.moveToFirst() ? new ChatMessage(cursor) : null;
        }
    }

    /**
     * Shows that the sender is typing in the chat: a message row with the id "typing_" + chat id.
     */
    public static void addTypingMessage(String conversationId, String chatId, String senderName, long time) {
        ChatDatabase.INSTANCE.updateMessage(getContentResolver(), new ChatMessageBuilder(conversationId, chatId, 2, "", time, time, MessageContract.MessageStatus.DELIVERED.getValue())
                .setSenderName(senderName).setMessageId("typing_" + chatId).build());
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
        return setting("chat_enabled");
    }

    public static boolean isChatRestricted() {
        return setting("chat_restricted");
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
        return setting("offline_mode");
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

    /**
     * The chat screen's status line: whether someone is online to answer.
     */
    public static CharSequence getStatusMessage(Context context) {
        return isOperatorOnline() ? context.getString(R.string.livechat_status_online) : getOfflineMessage(context);
    }

    public static boolean canFetchArticles() {
        return setting("articles_enabled") && getSiid() != null;
    }

    public static boolean isArticleCategoriesEnabled() {
        return setting("article_categories_enabled");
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

    /**
     * A size in bytes ("2048") as it reads: "2 KB"; "1.5 MB".
     */
    public static String formatFileSize(String bytes) {
        double size = getLong(bytes);
        String[] units = {"B", "KB", "MB", "GB"};
        int unit = 0;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return new DecimalFormat("#.#").format(size) + " " + units[unit];
    }

    /**
     * A video's length as it reads, "m:ss", from its file's metadata.
     */
    public static String getVideoDuration(File video) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(LiveChatSdk.getInstance().getContext(), Uri.fromFile(video));
            long seconds = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;
            return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
        } finally {
            retriever.release();
        }
    }

    /**
     * Whether the activity still shows: not finishing nor destroyed.
     */
    public static boolean isActivityAlive(Activity activity) {
        return !activity.isFinishing() && !activity.isDestroyed();
    }

    public static Drawable getTintedDrawable(Context context, int drawableId, int color) {
        Drawable drawable = AppCompatResources.getDrawable(context, drawableId).mutate();
        drawable.setTint(color);
        return drawable;
    }

    /**
     * The chat's stored messages, newest first: by chat id, or by conversation id while the chat
     * has no id of its own yet (null, "temp_chid" or "trigger_temp_chid").
     */
    public static ArrayList<ChatMessage> getMessages(String chatId, String conversationId) {
        boolean byConversation = chatId == null || chatId.equals("temp_chid") || chatId.equals("trigger_temp_chid");
        ArrayList<ChatMessage> messages = new ArrayList<>();
        if (byConversation && conversationId == null) {
            return messages;
        }
        try (Cursor cursor = getContentResolver().query(MessageContract.ConversationTableUri.CONTENT_URI, null, byConversation ? "CONVID=?" : "CHATID=?", new String[]{byConversation ? conversationId : chatId}, "STIME DESC, _id DESC")) {
            while (cursor.moveToNext()) {
                messages.add(new ChatMessage(cursor));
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
        return setting("avatar_enabled");
    }

    /**
     * Whether the app's configuration shows the visitor's own name on the visitor's messages.
     */
    public static boolean isVisitorNameEnabled() {
        return setting("visitor_name_enabled");
    }

    /**
     * Whether the name is empty or the one getVisitorName gives a visitor who gave none.
     */
    public static boolean isDefaultName(String name) {
        return isEmpty(name) || name.equals("Visitor");
    }

    // ---- the chat screen ----

    /**
     * The chat now open in the chat screen (its placeholder or server id), and its server id.
     */
    private static String currentChatId, currentRemoteChatId;

    private static boolean setting(String key) {
        return getBoolean(getChannel().get(key));
    }

    private static String settingText(String key) {
        return getString(getChannel().get(key));
    }

    public static boolean canReopenChat() {
        return setting("reopen_enabled");
    }

    public static boolean isBotEnabled() {
        return setting("bot_enabled");
    }

    public static boolean isCreditCardMaskEnabled() {
        return setting("credit_card_mask_enabled");
    }

    public static boolean isFileSharingEnabled() {
        return setting("file_sharing_enabled");
    }

    /**
     * Whether the visitor may take a photo or record a voice message.
     */
    public static boolean isMediaCaptureEnabled() {
        return setting("media_capture_enabled");
    }

    public static boolean isScreenshotEnabled() {
        return setting("screenshot_enabled");
    }

    /**
     * Whether the visitor may send anything but text: a file, a photo or a screenshot.
     */
    public static boolean isAttachmentEnabled() {
        return isFileSharingEnabled() || isMediaCaptureEnabled() || isScreenshotEnabled();
    }

    public static boolean isTranscriptEnabled() {
        return setting("transcript_enabled");
    }

    public static boolean isTranscriptEmailAllowed() {
        return setting("transcript_email_enabled");
    }

    /**
     * Whether a waiting chat's title says that the visitor waits for an operator.
     */
    public static boolean isWaitingDetailsEnabled() {
        return setting("waiting_details_enabled");
    }

    /**
     * Whether the chat screen hides its status line.
     */
    public static boolean isStatusHidden() {
        return setting("hide_status");
    }

    public static boolean hidesBannerForEndedChats() {
        return setting("hide_status_for_ended_chats");
    }

    /**
     * Whether an ended chat asks the visitor to rate it.
     */
    public static boolean isFeedbackEnabled() {
        return setting("feedback_enabled");
    }

    /**
     * What the feedback card says once the visitor rated the chat (1 to 3).
     */
    public static CharSequence getFeedbackResponseText(Context context, int rating) {
        return context.getString(rating == 1 ? R.string.livechat_feedback_response_unhappy
                : rating == 2 ? R.string.livechat_feedback_response_neutral : R.string.livechat_feedback_response_happy);
    }

    /**
     * What the feedback card says once the visitor commented on the chat without rating it.
     */
    public static CharSequence getFeedbackSubmittedText(ChatItem chat, Context context) {
        return context.getString(R.string.livechat_feedback_submitted);
    }

    /**
     * The feedback card's question, naming whoever attended the chat.
     */
    public static CharSequence getFeedbackPromptText(ChatItem chat, Context context) {
        return isEmpty(chat.getAttenderName()) ? context.getString(R.string.livechat_feedback_prompt)
                : context.getString(R.string.livechat_feedback_prompt_attender, chat.getAttenderName());
    }

    /**
     * The dialog where the visitor rates the ended chat and may comment on it, for the server.
     */
    public static void openFeedbackDialog(Context context, ChatItem chat) {
        int[] rating = {0};
        EditText comment = new EditText(context);
        comment.setHint(R.string.livechat_feedback_comment_hint);
        CharSequence[] ratings = {context.getString(R.string.livechat_feedback_unhappy), context.getString(R.string.livechat_feedback_neutral), context.getString(R.string.livechat_feedback_happy)};
        new AlertDialog.Builder(context)
                .setTitle(R.string.livechat_feedback_title)
                .setSingleChoiceItems(ratings, -1, (dialog, which) -> rating[0] = which + 1)
                .setView(comment)
                .setPositiveButton(R.string.livechat_feedback_submit, (dialog, which) -> new FeedbackRequest(chat.getChatId(), chat.getConversationId(), rating[0], comment.getText().toString().trim()).send())
                .setNegativeButton(R.string.livechat_requestlog_negative_button, null)
                .show();
    }

    public static boolean shouldShowBranding() {
        return setting("branding_enabled");
    }

    /**
     * In user mode the chat screen keeps a new chat in memory until the server takes it.
     */
    public static boolean isUserMode() {
        return setting("user_mode");
    }

    /**
     * Whether the chat widget is hidden from the visitor.
     */
    public static boolean isHidden() {
        return !isChatEnabled();
    }

    public static boolean isGdprEnabled() {
        return setting("gdpr_enabled");
    }

    /**
     * Whether a chat starts only after the visitor consents to it, and the visitor has not yet
     * (the "chat_gdpr_consent" preference).
     */
    public static boolean isConsentRequired() {
        return isGdprEnabled() && setting("chat_consent_required") && !UiUtils.getPreferences().getBoolean("chat_gdpr_consent", false);
    }

    /**
     * 1 when a chat asks for the visitor's consent before it starts, else 0.
     */
    public static int getConsentStatus() {
        return isConsentRequired() ? 1 : 0;
    }

    /**
     * How a translated chat asks for consent: 2 asks to accept or decline, else it only informs.
     */
    public static int getConsentMode() {
        return getInteger(getChannel().get("translation_consent_mode"));
    }

    public static String getConsentText() {
        return settingText("consent_text");
    }

    public static String getConsentAcceptText() {
        return settingText("consent_accept_text");
    }

    public static String getConsentDeclineText() {
        return settingText("consent_decline_text");
    }

    public static String getPrivacyUrl() {
        return settingText("privacy_url");
    }

    /**
     * The language the chat screen is shown in, as the app's configuration sets it, or "".
     */
    public static String getLanguage() {
        return settingText("language");
    }

    /**
     * How long a new chat waits for an operator to answer, in ms (the setting is in seconds); 0
     * for no limit.
     */
    public static int getResponseTimeout() {
        return getInteger(getChannel().get("response_timeout")) * 1000;
    }

    /**
     * Whether the visitor is in the middle of a conversational pre-chat form.
     */
    public static boolean isConversationMode() {
        return AppState.getFormMessage() != null;
    }

    /**
     * Whether the app asks the visitor a pre-chat form.
     */
    public static boolean isFormEnabled() {
        return hasForm(AppState.getCurrentForm(), AppState.getFormMessage());
    }

    /**
     * Whether the form came without messages; false when there is no form.
     */
    public static boolean isChatFormEmpty(ChatForm form) {
        return form != null && (form.getMessages() == null || form.getMessages().isEmpty());
    }

    /**
     * Whether the form's prompt came without text; false when there is no prompt.
     */
    public static boolean isMessageFormEmpty(FormMessage message) {
        return message != null && isEmpty(message.getMessage());
    }

    private static boolean hasForm(ChatForm form, FormMessage message) {
        return form != null && !isChatFormEmpty(form) || message != null && !isMessageFormEmpty(message);
    }

    /**
     * A new chat goes straight to the server when there is no form to introduce it.
     */
    public static boolean shouldSkipIntroMessage(FormMessage introMessage) {
        return !hasForm(AppState.getCurrentForm(), introMessage);
    }

    public static boolean shouldSkipForm(ChatForm form) {
        return !hasForm(form, AppState.getFormMessage());
    }

    public static void markIntroShown() {
        UiUtils.getPreferences().edit().putBoolean("intro_shown", true).apply();
    }

    public static void clearTriggerState() {
        AppState.setTriggeredByAgent(false);
        AppState.setPendingTrigger(false);
    }

    public static boolean isValidName(String name) {
        return name != null && !isDefaultName(name.trim());
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    /**
     * Whether the text holds a card number: 13 to 19 digits, spaces or dashes between them, that
     * pass the Luhn check.
     */
    public static boolean containsCreditCardNumber(String text) {
        Matcher matcher = CARD_NUMBER.matcher(text);
        while (matcher.find()) {
            if (isLuhnValid(matcher.group().replaceAll("[ -]", ""))) {
                return true;
            }
        }
        return false;
    }

    private static final Pattern CARD_NUMBER = Pattern.compile("\\d(?:[ -]?\\d){12,18}");

    private static boolean isLuhnValid(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int digit = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    /**
     * The text with each card number's digits but the last four replaced by "X".
     */
    public static String maskCreditCardNumber(String text) {
        Matcher matcher = CARD_NUMBER.matcher(text);
        StringBuffer masked = new StringBuffer();
        while (matcher.find()) {
            String number = matcher.group();
            String digits = number.replaceAll("[ -]", "");
            if (isLuhnValid(digits)) {
                StringBuilder builder = new StringBuilder(number);
                int left = digits.length() - 4;
                for (int i = 0; i < builder.length() && left > 0; i++) {
                    if (Character.isDigit(builder.charAt(i))) {
                        builder.setCharAt(i, 'X');
                        left--;
                    }
                }
                number = builder.toString();
            }
            matcher.appendReplacement(masked, number);
        }
        matcher.appendTail(masked);
        return masked.toString();
    }

    public static String emptyIfNull(String text) {
        return text == null ? "" : text;
    }

    /**
     * The visitor's own id, which the visitor's messages carry as their sender: "$" and the
     * anonymous id.
     */
    public static String getVisitorId() {
        return "$" + getAnnonId();
    }

    /**
     * The server's id of the visitor in that chat, or "".
     */
    public static String getVisitorId(String chatId) {
        ChatItem chat = getChat(chatId);
        return chat == null ? "" : getString(chat.getVisitorId());
    }

    /**
     * What the visitor told about themselves (name, and email and phone when given), which goes
     * to the server with a new chat's first message.
     */
    public static Hashtable<String, String> getVisitorInfo() {
        Hashtable<String, String> info = new Hashtable<>();
        info.put("name", getVisitorName());
        if (LiveChatSdk.VisitorInfo.getEmail() != null) {
            info.put("email", LiveChatSdk.VisitorInfo.getEmail());
        }
        if (LiveChatSdk.VisitorInfo.getPhone() != null) {
            info.put("phone", LiveChatSdk.VisitorInfo.getPhone());
        }
        return info;
    }

    public static void setCurrentChatId(String chatId) {
        currentChatId = chatId;
    }

    public static void setCurrentRemoteChatId(String chatId) {
        currentRemoteChatId = chatId;
    }

    /**
     * The chat screen was left: no chat is open.
     */
    public static void clearSession() {
        currentChatId = null;
        currentRemoteChatId = null;
    }

    /**
     * Remembers which app and device the visitor's chats belong to, for the next start.
     */
    public static void saveSession(String appKey, String deviceId) {
        UiUtils.getPreferences().edit().putString("session_appkey", appKey).putString("session_deviceid", deviceId).apply();
    }

    /**
     * The chats that are waiting or in progress (status 1, 2 or 5).
     */
    public static int getActiveChatCount() {
        try (Cursor cursor = getContentResolver().query(MessageContract.ChatTableUri.CONTENT_URI, null, "STATUS IN (1,2,5)", null, null)) {
            return cursor.getCount();
        }
    }

    /**
     * Whether an operator or a bot attends the chat now (status 2).
     */
    public static boolean isChatActive(String chatId) {
        ChatItem chat = getChat(chatId);
        return chat != null && chat.getStatus() == 2;
    }

    /**
     * Whether the visitor can chat: chats are on for the app, and the last message left for an
     * offline department did not fail.
     */
    public static boolean isChatActive() {
        return isChatEnabled() && AppState.isChatActive();
    }

    /**
     * The messages that wait to be sent.
     */
    public static int getPendingSendCount() {
        try (Cursor cursor = getContentResolver().query(MessageContract.ConversationTableUri.CONTENT_URI, null, "STATUS=?", new String[]{"" + MessageContract.MessageStatus.NOTSENT.getValue()}, null)) {
            return cursor.getCount();
        }
    }

    /**
     * The email of the operator who attended chats, or "".
     */
    public static String getAttenderEmail(String attenderId) {
        try (Cursor cursor = getContentResolver().query(MessageContract.ChatTableUri.CONTENT_URI, new String[]{"ATTENDER_EMAIL"}, "ATTENDER_ID=? AND ATTENDER_EMAIL IS NOT NULL", new String[]{getString(attenderId)}, null)) {
            return cursor.moveToFirst() ? getString(cursor.getString(0)) : "";
        }
    }

    public static ChatMessage getMessage(String messageId) {
        try (Cursor cursor = getContentResolver().query(MessageContract.ConversationTableUri.CONTENT_URI, null, "MSGID=?", new String[]{messageId}, null)) {
            return cursor.moveToFirst() ? new ChatMessage(cursor) : null;
        }
    }

    /**
     * The conversation's first message, or null.
     */
    public static ChatMessage getFirstMessage(String conversationId) {
        try (Cursor cursor = getContentResolver().query(MessageContract.ConversationTableUri.CONTENT_URI, null, "CONVID=?", new String[]{conversationId}, "STIME, _id")) {
            return cursor.moveToFirst() ? new ChatMessage(cursor) : null;
        }
    }

    /**
     * A cursor on the chat's latest message, by its chat id or else its conversation id. The
     * caller closes it.
     */
    public static Cursor getLastMessageCursor(String chatId, String conversationId) {
        return getContentResolver().query(MessageContract.ConversationTableUri.CONTENT_URI, null, "CHATID=? OR CONVID=?", new String[]{getString(chatId), getString(conversationId)}, "STIME DESC, _id DESC");
    }

    /**
     * Whole seconds of a span in milliseconds.
     */
    public static int toSeconds(long millis) {
        return (int) (millis / 1000);
    }

    public static void hideKeyboard(View view) {
        if (view != null) {
            InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(Context context) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }

    /**
     * Opens the address in a browser.
     */
    public static void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            LiveChatSdk.getInstance().getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            logException(e);
        }
    }

    /**
     * Gives a clickable view the platform's pressed-state ripple.
     */
    public static void applyRipple(View view) {
        TypedValue value = new TypedValue();
        view.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);
        view.setBackgroundResource(value.resourceId);
    }


    /**
     * The star a rating card's star stands for: its tag, 1 for the first.
     */
    public static int getRatingFromTag(Object tag) {
        return getInteger(tag);
    }

    /**
     * Opens a shared article in the articles screen (ArticlesActivity).
     */
    public static void openArticle(Context context, String articleId, String title, String category, String language, OpenArticleListener listener) {
        Intent intent = new Intent(context, ArticlesActivity.class);
        intent.putExtra("article_id", articleId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        listener.onSuccess();
    }

    /**
     * The picture a bot card shows: its payload's "image", its display card's or its card's
     * image, else its meta's display card's; null when it shows none.
     */
    public static String getCardImage(ChatMessage message) {
        MessagePayload payload = message.getPayload();
        if (payload != null && payload.getImage() != null) {
            return payload.getImage().getUrl();
        } else if (payload != null && payload.getDisplayCard() != null) {
            return payload.getDisplayCard().getImage();
        } else if (payload != null && payload.getCard() != null) {
            return payload.getCard().getImage();
        }
        return message.getMeta() == null || message.getMeta().getDisplayCard() == null ? null : message.getMeta().getDisplayCard().getImage();
    }

}
