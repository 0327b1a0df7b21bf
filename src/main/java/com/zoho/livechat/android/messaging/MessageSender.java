package com.zoho.livechat.android.messaging;

import com.zoho.livechat.android.country.AppState;
import com.zoho.livechat.android.model.ChatItem;
import com.zoho.livechat.android.model.ChatMessage;
import com.zoho.livechat.android.network.AddVisitCallback;
import com.zoho.livechat.android.presence.ChatSendTask;

/**
 * Sends a visitor's message of a chat: the first one of a chat still on a placeholder id starts
 * the chat on the server (add-visit), a later one goes into the server's chat.
 */
public class MessageSender implements Runnable {

    private final ChatItem chat;

    private final ChatMessage message;

    private final boolean forced;

    /**
     * isWaiting tells that the chat waits with a department (status 5); it is sent the same way.
     * forced sends even while an add-visit for the chat is in flight.
     */
    public MessageSender(ChatItem chat, ChatMessage message, boolean isWaiting, boolean forced) {
        this.chat = chat;
        this.message = message;
        this.forced = forced;
    }

    public void send() {
        String chatId = chat.getChatId();
        if ("temp_chid".equalsIgnoreCase(chatId) || "trigger_temp_chid".equalsIgnoreCase(chatId)) {
            if (forced) {
                // AddVisitCallback holds back a visit whose ack key is already in flight
                AppState.reset();
            }
            new AddVisitCallback(chat, message, false, false).addVisit();
        } else {
            new ChatSendTask(chatId, message, null, chatId).start();
        }
    }

    @Override
    public void run() {
        send();
    }

}
