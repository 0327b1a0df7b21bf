package com.zoho.livechat.android.presence;

import com.zoho.livechat.android.LiveChatSdk;
import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.data.json.parser.JsonParser;
import com.zoho.livechat.android.model.ChatMessage;
import com.zoho.livechat.android.provider.ChatDatabase;
import com.zoho.livechat.android.provider.MessageContract.MessageStatus;
import com.zoho.livechat.android.settings.TimeUtils;

import java.util.HashMap;
import java.util.Hashtable;

/**
 * Sends a visitor's text message into the server's chat, on its own thread. The stored message
 * then counts as SENT, or as FAILURE when the server refused it or could not be reached; the chat
 * takes the status the server gives it (an ended chat opens again, waiting) and the chat screen is
 * refreshed.
 */
public class ChatSendTask extends Thread {

    private final String chatId, visitorChatId;

    private final ChatMessage message;

    private final Hashtable meta;

    /**
     * chatId is the stored chat's id, visitorChatId the server's chat id; meta may be null.
     */
    public ChatSendTask(String chatId, ChatMessage message, Hashtable meta, String visitorChatId) {
        this.chatId = chatId;
        this.message = message;
        this.meta = meta;
        this.visitorChatId = visitorChatId;
    }

    @Override
    public void run() {
        int status = MessageStatus.FAILURE.getValue();
        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("msg", message.getMessage());
            params.put("msgid", message.getMessageId());
            params.put("sender", message.getSender());
            params.put("dname", ChatUtils.getString(message.getDisplayName()));
            if (meta != null) {
                params.put("meta", JsonParser.serialize(meta));
            }
            ChatServerCall call = ChatServerCall.post("/chats/" + visitorChatId + "/messages", params);
            if (call.code == 200) {
                call.storeChatStatus();
                status = MessageStatus.SENT.getValue();
            }
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
        message.setStatus(status);
        ChatDatabase.INSTANCE.updateMessage(LiveChatSdk.getInstance().getContext().getContentResolver(), message);
        TimeUtils.refreshChat(chatId);
    }

}
