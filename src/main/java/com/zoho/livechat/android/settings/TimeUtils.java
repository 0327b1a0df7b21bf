package com.zoho.livechat.android.settings;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zoho.livechat.android.LiveChatSdk;
import com.zoho.livechat.android.country.AppState;
import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.model.ChatItem;
import com.zoho.livechat.android.model.ChatMessageBuilder;
import com.zoho.livechat.android.provider.ChatDatabase;
import com.zoho.livechat.android.provider.MessageContract;
import com.zoho.livechat.android.provider.MessageContract.MessageStatus;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Time for the SDK, and the handlers that store what the chat server answers.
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
        for (String message : new String[]{"refreshchatlist", "refreshchat"}) {
            Intent intent = new Intent("receivelivechat");
            intent.putExtra("message", message);
            intent.putExtra("chid", chatId);
            LocalBroadcastManager.getInstance(LiveChatSdk.getInstance().getContext()).sendBroadcast(intent);
        }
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
                    .build());
            ChatUtils.updateLastMessage(conversationId, chatId, time, ChatUtils.getString(message.get("msg")), ChatUtils.getString(message.get("dname")), null, visitor);
        }
        refreshChat(chatId);
    }

}
