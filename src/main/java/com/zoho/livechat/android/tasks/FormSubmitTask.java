package com.zoho.livechat.android.tasks;

import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.presence.ChatServerCall;
import com.zoho.livechat.android.presence.MailExportListener;
import com.zoho.livechat.android.presence.ResponseCodeParser;

import java.util.HashMap;

/**
 * Submits the value the visitor gave one form field (input) of a chat's form, on its own thread.
 * A refusal reaches the listener with the chat's id and the error's code (1404: the conversation
 * is gone); an unreachable server is only logged.
 */
public class FormSubmitTask {

    private final String input, visitorId, value, chatId, conversationId;

    private final MailExportListener listener;

    public FormSubmitTask(String input, String visitorId, String value, String chatId, String conversationId, MailExportListener listener) {
        this.input = input;
        this.visitorId = visitorId;
        this.value = value;
        this.chatId = chatId;
        this.conversationId = conversationId;
        this.listener = listener;
    }

    public void execute() {
        new Thread(() -> {
            try {
                HashMap<String, String> params = new HashMap<>();
                params.put("input", input);
                params.put("value", value);
                params.put("visitor_id", ChatUtils.getString(visitorId));
                ChatServerCall call = ChatServerCall.post("/conversations/" + conversationId + "/form", params);
                if (call.code / 100 != 2) {
                    listener.onMailResult(chatId, ResponseCodeParser.parse(call.body));
                }
            } catch (Exception e) {
                ChatUtils.logException(e);
            }
        }).start();
    }

}
