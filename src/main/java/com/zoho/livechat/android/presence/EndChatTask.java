package com.zoho.livechat.android.presence;

import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.settings.TimeUtils;

import java.util.HashMap;

/**
 * The visitor ends an active chat, on the calling thread (its caller runs it off the main
 * thread). The stored chat takes the status the server gives it, and the chat list and the chat
 * screen are told that the chat ended. Any exception is only logged.
 */
public class EndChatTask {

    public void execute(String visitorChatId) {
        try {
            ChatServerCall call = ChatServerCall.post("/chats/" + visitorChatId + "/end", new HashMap<String, String>());
            if (call.code == 200) {
                call.storeChatStatus();
                TimeUtils.refreshChat(visitorChatId, true);
            }
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
    }

}
