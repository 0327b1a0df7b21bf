package com.zoho.livechat.android.presence;

import com.zoho.livechat.android.country.ChatUtils;

import java.util.HashMap;

/**
 * The visitor's typing signal: sends the text being typed into the server's chat, where the
 * operator sees it, on its own thread. An empty draft tells that the visitor stopped typing.
 */
public class DraftSaveTask {

    /**
     * The server chat that the visitor is typing in: the last one sent a non-empty draft.
     */
    private static volatile String typingChatId;

    private final String visitorChatId, draft;

    /**
     * visitorChatId is the server's chat id, null while the chat has none. The chat is named by it
     * alone: the visitor's key and the stored chat's id are not part of the call.
     */
    public DraftSaveTask(String visitorChatId, String draft, String visitorKey, String chatId) {
        this.visitorChatId = visitorChatId;
        this.draft = draft;
    }

    public static String getTypingChatId() {
        return typingChatId;
    }

    public void send() {
        if (visitorChatId == null) {
            return;
        }
        typingChatId = draft.isEmpty() ? null : visitorChatId;
        new Thread(() -> {
            try {
                HashMap<String, String> params = new HashMap<>();
                params.put("draft", draft);
                ChatServerCall.post("/chats/" + visitorChatId + "/typing", params);
            } catch (Exception e) {
                ChatUtils.logException(e);
            }
        }).start();
    }

}
