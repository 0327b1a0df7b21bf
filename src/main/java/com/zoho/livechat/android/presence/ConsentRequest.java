package com.zoho.livechat.android.presence;

import com.zoho.livechat.android.country.ChatUtils;

import java.util.HashMap;

/**
 * The visitor's answer to the offer to translate the conversation into a language, sent on its
 * own thread; nothing is reported back.
 */
public class ConsentRequest {

    private final String conversationId, language;

    private final boolean accepted;

    public ConsentRequest(String conversationId, String language, boolean accepted) {
        this.conversationId = conversationId;
        this.language = language;
        this.accepted = accepted;
    }

    public void send() {
        new Thread(() -> {
            try {
                HashMap<String, String> params = new HashMap<>();
                params.put("language", language);
                params.put("accepted", String.valueOf(accepted));
                ChatServerCall.post("/conversations/" + conversationId + "/translation", params);
            } catch (Exception e) {
                ChatUtils.logException(e);
            }
        }).start();
    }

}
