package com.zoho.livechat.android.settings;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zoho.livechat.android.LiveChatSdk;
import com.zoho.livechat.android.comm.pex.core.ServiceType;
import com.zoho.livechat.android.comm.pex.core.request.ApiRequest;
import com.zoho.livechat.android.comm.pex.core.request.Request;
import com.zoho.livechat.android.comm.pex.core.request.RequestError;
import com.zoho.livechat.android.comm.pex.core.request.Response;
import com.zoho.livechat.android.comm.pex.core.request.ResponseCallback;
import com.zoho.livechat.android.country.AppState;
import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.model.MessageAttachment;
import com.zoho.livechat.android.model.ChatItem;
import com.zoho.livechat.android.model.ChatMessageBuilder;
import com.zoho.livechat.android.model.MessagePayload;
import com.zoho.livechat.android.network.ConnectionManager;
import com.zoho.livechat.android.presence.DraftSaveTask;
import com.zoho.livechat.android.provider.ChatDatabase;
import com.zoho.livechat.android.provider.MessageContract;
import com.zoho.livechat.android.provider.MessageContract.MessageStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Time for the SDK, the handlers that store what the chat server answers, and the realtime
 * channel that brings what happens on the operator's side of the visitor's chats.
 */
public class TimeUtils {

    private static final TimeUtils INSTANCE = new TimeUtils();

    public static TimeUtils getInstance() {
        return INSTANCE;
    }

    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    private static ContentResolver getContentResolver() {
        return LiveChatSdk.getInstance().getContext().getContentResolver();
    }

    /**
     * Tells the chat list and the chat screen that the chat changed.
     */
    public static void refreshChat(String chatId) {
        refreshChat(chatId, false);
    }

    /**
     * Tells the chat list and the chat screen that the chat changed; ended adds the extra
     * "endchat": the chat has just ended.
     */
    public static void refreshChat(String chatId, boolean ended) {
        for (String message : new String[]{"refreshchatlist", "refreshchat"}) {
            Intent intent = new Intent("receivelivechat");
            intent.putExtra("message", message);
            intent.putExtra("chid", chatId);
            if (ended) {
                intent.putExtra("endchat", true);
            }
            broadcast(intent);
        }
    }

    private static void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(LiveChatSdk.getInstance().getContext()).sendBroadcast(intent);
    }

    /**
     * Moves the chat started under the conversation id, and its messages, to the server's chat;
     * the messages that were waiting for it count as sent.
     */
    private static void storeServerChat(String conversationId, String chatId, ContentValues chat) {
        chat.put("CHATID", chatId);
        getContentResolver().update(MessageContract.ChatTableUri.CONTENT_URI, chat, "CONVID=?", new String[]{conversationId});
        ContentValues messages = new ContentValues();
        messages.put("CHATID", chatId);
        getContentResolver().update(MessageContract.ConversationTableUri.CONTENT_URI, messages, "CONVID=?", new String[]{conversationId});
        messages.put("STATUS", MessageStatus.SENT.getValue());
        getContentResolver().update(MessageContract.ConversationTableUri.CONTENT_URI, messages, "CONVID=? AND STATUS IN (?,?)",
                new String[]{conversationId, "" + MessageStatus.NOTSENT.getValue(), "" + MessageStatus.SENDING.getValue()});
        refreshChat(chatId);
    }

    /**
     * The chat server took the visit: element's objString holds its visitor id (CU_ID), chat id
     * (CHID), status and department.
     */
    public void handleAddVisitResponse(Hashtable<String, Object> element, String visitId, boolean autoTrigger) {
        Hashtable answer = (Hashtable) element.get("objString");
        ContentValues chat = new ContentValues();
        chat.put("VISITORID", ChatUtils.getString(answer.get("CU_ID")));
        chat.put("STATUS", ChatUtils.getInteger(answer.get("STATUS")));
        chat.put("DEPTID", ChatUtils.getString(answer.get("DEPTID")));
        chat.put("DEPTNAME", ChatUtils.getString(answer.get("DNAME")));
        AppState.setAddVisitInProgress(false);
        storeServerChat(visitId, ChatUtils.getString(answer.get("CHID")), chat);
    }

    /**
     * The chat server took the left message: body's data holds its chat id, status and visitor id.
     */
    public void handleResponse(Hashtable body, String ackKey) {
        Hashtable data = (Hashtable) body.get("data");
        ContentValues chat = new ContentValues();
        chat.put("VISITORID", ChatUtils.getString(data.get("visitor_id")));
        chat.put("STATUS", ChatUtils.getInteger(data.get("status")));
        AppState.setSending(false);
        storeServerChat(ackKey, ChatUtils.getString(data.get("chat_id")), chat);
    }

    /**
     * Stores the transcript's messages in the chat; with replace, instead of its stored ones.
     */
    public void saveTranscript(String conversationId, String chatId, ArrayList items, boolean replace) {
        ContentResolver contentResolver = getContentResolver();
        if (replace) {
            contentResolver.delete(MessageContract.ConversationTableUri.CONTENT_URI, "CHATID=?", new String[]{chatId});
        }
        ChatItem chat = ChatUtils.getChat(chatId);
        for (Object item : items) {
            Hashtable message = (Hashtable) item;
            String sender = ChatUtils.getString(message.get("sender"));
            long time = ChatUtils.getLong(message.get("time"));
            boolean visitor = chat != null && sender.equals(chat.getVisitorId());
            ChatDatabase.INSTANCE.updateMessage(contentResolver, new ChatMessageBuilder(conversationId, chatId, ChatUtils.getInteger(message.get("type")), sender, time, time, MessageStatus.DELIVERED.getValue())
                    .setMessage(ChatUtils.getString(message.get("msg")))
                    .setSenderName(ChatUtils.getString(message.get("dname")))
                    .setMessageId(ChatUtils.getString(message.get("msgid")))
                    .setVisitor(visitor)
                    .setPayload(message.get("payload") instanceof Hashtable ? new MessagePayload((Hashtable) message.get("payload")) : null)
                    .setMeta(message.get("meta") instanceof Hashtable ? (Hashtable) message.get("meta") : null)
                    .setAttachment(message.get("attachment") instanceof Hashtable ? new MessageAttachment((Hashtable) message.get("attachment")) : null)
                    .build());
            ChatUtils.updateLastMessage(conversationId, chatId, time, ChatUtils.getString(message.get("msg")), ChatUtils.getString(message.get("dname")), null, visitor);
        }
        refreshChat(chatId);
    }

    // ---- the realtime channel ----

    /**
     * The loop that asks the chat server, about every second, what happened in the visitor's
     * chats; started once per process.
     */
    private static Thread channel;

    /**
     * The SDK (and so the server) that the cursor belongs to; null restarts the cursor.
     */
    private static volatile LiveChatSdk channelSdk;

    /**
     * The cursor: the seq of the last event read.
     */
    private static long since;

    private static boolean channelConnected;

    /**
     * The server's clock less the local one, at the server's last answer.
     */
    private static volatile long serverOffset;

    private static final Queue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();

    /**
     * Starts the realtime channel, unless it runs. It reads the visitor's events, by the annon id,
     * while the SDK is connected: operators' and bots' messages are stored, a chat's status and
     * attender too (a chat ending gets an "endchat" refresh), and an operator's typing is
     * broadcast as "ontyping". After its first answer it broadcasts "wmsconnect".
     */
    public static synchronized void connect() {
        if (channel == null) {
            channel = new Thread(TimeUtils::runChannel, "realtime-channel");
            channel.setDaemon(true);
            channel.start();
        }
    }

    /**
     * Reads the events again from the first one the server holds, starting the channel if needed.
     */
    public static void reconnect() {
        channelSdk = null;
        connect();
    }

    /**
     * Runs the task on the ConnectionManager's executor once the SDK is connected: at once if it is.
     */
    public static void addPendingTask(Runnable task) {
        pendingTasks.add(task);
        if (ConnectionManager.getConnectionState() == ConnectionManager.ConnectionState.CONNECTED) {
            runPendingTasks();
        }
    }

    private static void runPendingTasks() {
        for (Runnable task; (task = pendingTasks.poll()) != null; ) {
            ConnectionManager.getInstance().getExecutor().execute(task);
        }
    }

    /**
     * The chat server's clock, as its last answer set it; the local time before any.
     */
    public static long getServerTime() {
        return getCurrentTime() + serverOffset;
    }

    /**
     * Tells the server that the visitor no longer types in the chat they were typing in, if any.
     */
    public static void cancelTyping() {
        String chatId = DraftSaveTask.getTypingChatId();
        if (chatId != null) {
            new DraftSaveTask(chatId, "", null, null).send();
        }
    }

    private static void runChannel() {
        while (true) {
            try {
                Thread.sleep(1000);
                LiveChatSdk sdk = LiveChatSdk.getInstance();
                if (sdk != channelSdk) {
                    channelSdk = sdk;
                    since = 0;
                    channelConnected = false;
                }
                if (ConnectionManager.getConnectionState() == ConnectionManager.ConnectionState.CONNECTED) {
                    runPendingTasks();
                    readEvents();
                }
            } catch (Exception e) {
                ChatUtils.logException(e);
            }
        }
    }

    /**
     * GET {screen name}/getvisitorevents.mls?uid={annon id}&since={seq}, answered with
     * {"d":[event, ...], "time": server time}, the events after since in order.
     */
    private static void readEvents() throws Exception {
        Hashtable<String, String> params = new Hashtable<>();
        params.put("uid", ChatUtils.getAnnonId());
        params.put("since", String.valueOf(since));
        ApiRequest request = new ApiRequest(ServiceType.API, ChatUtils.getScreenName() + "/getvisitorevents.mls", params);
        EventsCallback callback = new EventsCallback();
        request.setCallback(callback);
        ConnectionManager.send(request);
        callback.answered.await(70, TimeUnit.SECONDS);
        // An answer that comes after the SDK was initialised again is the former server's.
        if (callback.answer == null || LiveChatSdk.getInstance() != channelSdk) {
            return;
        }
        serverOffset = ChatUtils.getLong(callback.answer.get("time")) - getCurrentTime();
        for (Object item : (ArrayList) callback.answer.get("d")) {
            Hashtable event = (Hashtable) item;
            ChatItem chat = ChatUtils.getChat(ChatUtils.getString(event.get("chid")));
            if (chat != null) {
                storeEvent(chat, event);
            } else if ("proactive".equals(event.get("event"))) {
                storeProactiveChat(event);
            }
            since = ChatUtils.getLong(event.get("seq"));
        }
        if (!channelConnected) {
            channelConnected = true;
            Intent intent = new Intent("receivelivechat");
            intent.putExtra("message", "wmsconnect");
            broadcast(intent);
        }
    }

    /**
     * An operator started a chat with the visitor: event "proactive" names the chat (chid,
     * conversation_id), its department and attender, and is the operator's first message. The chat
     * waits for the visitor's reply (status 7), with that message as its question.
     */
    private static void storeProactiveChat(Hashtable event) {
        String chatId = ChatUtils.getString(event.get("chid")), conversationId = ChatUtils.getString(event.get("conversation_id"));
        ChatItem chat = new ChatItem(conversationId, chatId, null, ChatUtils.getLong(event.get("time")), 7);
        chat.setDepartmentId(ChatUtils.getString(event.get("department_id")));
        chat.setDepartmentName(ChatUtils.getString(event.get("department_name")));
        chat.setAttenderId(ChatUtils.getString(event.get("attender_id")));
        chat.setAttenderName(ChatUtils.getString(event.get("attender_name")));
        chat.setQuestion(ChatUtils.getString(event.get("msg")));
        ChatDatabase.INSTANCE.updateChat(getContentResolver(), chat);
        UiUtils.getPreferences().edit().putString("proactive_chid", chatId).apply();
        AppState.setTriggeredByAgent(true);
        getInstance().saveTranscript(conversationId, chatId, new ArrayList<>(Collections.singletonList(event)), false);
    }

    /**
     * event "message" is a transcript item (msgid, sender, dname, msg, time, type, and a bot's
     * payload and meta); "typing" has typing; "chat" has status and, while someone attends,
     * attender_id, attender_name, attender_email and attender_bot; "queue" has the chat's position,
     * start_time and avg_wait_time; "endchattimer" has start_time and seconds; "translation" has
     * the language the operator has the chat translated into.
     */
    private static void storeEvent(ChatItem chat, Hashtable event) {
        String kind = ChatUtils.getString(event.get("event"));
        if (kind.equals("message")) {
            getInstance().saveTranscript(chat.getConversationId(), chat.getChatId(), new ArrayList<>(Collections.singletonList(event)), false);
        } else if (kind.equals("typing")) {
            Intent intent = new Intent("receivelivechat");
            intent.putExtra("message", "ontyping");
            intent.putExtra("chid", chat.getChatId());
            intent.putExtra("typing", ChatUtils.getBoolean(event.get("typing")));
            broadcast(intent);
        } else if (kind.equals("chat")) {
            int status = ChatUtils.getInteger(event.get("status"));
            ContentValues values = new ContentValues();
            values.put("STATUS", status);
            if (event.containsKey("attender_id")) {
                values.put("ATTENDER_ID", ChatUtils.getString(event.get("attender_id")));
                values.put("ATTENDER_NAME", ChatUtils.getString(event.get("attender_name")));
                values.put("ATTENDER_EMAIL", (String) event.get("attender_email"));
                values.put("IS_BOT_ATTENDER", ChatUtils.getBoolean(event.get("attender_bot")) ? 1 : 0);
            }
            getContentResolver().update(MessageContract.ChatTableUri.CONTENT_URI, values, "CHATID=?", new String[]{chat.getChatId()});
            if (status == 4 && chat.getStatus() != 4 && ChatUtils.isFeedbackEnabled()) {
                // The ended chat asks the visitor to rate it
                long time = getCurrentTime();
                ChatDatabase.INSTANCE.updateMessage(getContentResolver(), new ChatMessageBuilder(chat.getConversationId(), chat.getChatId(), 2, chat.getAttenderId(), time, time, MessageStatus.DELIVERED.getValue())
                        .setSenderName(chat.getAttenderName())
                        .setMessageId("feedback_message_id")
                        .build());
            }
            refreshChat(chat.getChatId(), status == 4 && chat.getStatus() != 4);
        } else if (kind.equals("queue")) {
            int position = ChatUtils.getInteger(event.get("position"));
            ContentValues values = new ContentValues();
            values.put("IN_QUEUE", position > 0 ? 1 : 0);
            values.put("QUEUE_POSITION", position);
            values.put("QUEUE_START_TIME", ChatUtils.getLong(event.get("start_time")));
            values.put("AVG_WAIT_TIME", ChatUtils.getLong(event.get("avg_wait_time")));
            getContentResolver().update(MessageContract.ChatTableUri.CONTENT_URI, values, "CHATID=?", new String[]{chat.getChatId()});
            refreshChat(chat.getChatId());
        } else if (kind.equals("endchattimer")) {
            ContentValues values = new ContentValues();
            values.put("TIMER_START_TIME", ChatUtils.getLong(event.get("start_time")));
            values.put("TIMER", ChatUtils.getInteger(event.get("seconds")));
            getContentResolver().update(MessageContract.ChatTableUri.CONTENT_URI, values, "CHATID=?", new String[]{chat.getChatId()});
            Intent intent = new Intent("receivelivechat");
            intent.putExtra("message", "chattimerstart");
            intent.putExtra("chid", chat.getChatId());
            intent.putExtra("endtimerstart", ChatUtils.getString(event.get("start_time")));
            intent.putExtra("endtimertime", ChatUtils.getString(event.get("seconds")));
            broadcast(intent);
        } else if (kind.equals("translation")) {
            Intent intent = new Intent("receivelivechat");
            intent.putExtra("message", "refreshchat");
            intent.putExtra("chid", chat.getChatId());
            intent.putExtra("istranslated", true);
            intent.putExtra("lang", ChatUtils.getString(event.get("language")));
            broadcast(intent);
        }
    }

    /**
     * Hands the realtime channel's answer (null when the round failed) to the waiting loop.
     */
    private static class EventsCallback implements ResponseCallback {

        final CountDownLatch answered = new CountDownLatch(1);

        Hashtable answer;

        @Override
        public void onResponse(Response response, boolean primary) {
            answer = (Hashtable) response.getData();
            answered.countDown();
        }

        @Override
        public void onFailure(RequestError requestError) {
            ChatUtils.log("Realtime channel | " + requestError);
            answered.countDown();
        }

        @Override
        public void onRequestNotSent(Request request) {
            answered.countDown();
        }

        @Override
        public void onTimeout(Request request) {
            answered.countDown();
        }

        @Override
        public void onSuccess(Response response) {
        }

        @Override
        public void onRedirect(Response response) {
        }
    }

    /**
     * A file the visitor chose before a chat could take it; it is sent once the chat starts.
     */
    private static MessageAttachment pendingAttachment;

    public static void setPendingAttachment(MessageAttachment attachment) {
        pendingAttachment = attachment;
    }

    /**
     * The new chat whose start is with the server now, or null.
     */
    public static ChatItem getPendingTempChat() {
        return AppState.isChatStarting() ? ChatUtils.getChat("temp_chid") : null;
    }

}
