package com.zoho.livechat.android.tasks;

import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.data.json.parser.JsonParser;
import com.zoho.livechat.android.presence.ChatServerCall;
import com.zoho.livechat.android.settings.TimeUtils;

import java.util.HashMap;
import java.util.Hashtable;

/**
 * Sends the visitor's reply to a proactive chat, one an operator started. The server makes it a
 * chat waiting for an operator, with the reply as its question; the stored chat then takes the
 * server's chat id and status, and its waiting messages count as sent.
 */
public class ProactiveQuestionThread extends Thread {

    private final String question, time, chatId, conversationId;

    /**
     * time is when the visitor replied, which is also the id of the stored reply.
     */
    public ProactiveQuestionThread(String question, String time, String chatId, String conversationId) {
        this.question = question;
        this.time = time;
        this.chatId = chatId;
        this.conversationId = conversationId;
    }

    @Override
    public void run() {
        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("question", question);
            params.put("msgid", time);
            params.put("chid", chatId);
            params.put("uid", ChatUtils.getAnnonId());
            params.put("name", ChatUtils.getVisitorName());
            ChatServerCall call = ChatServerCall.post("/conversations/" + conversationId + "/proactive", params);
            if (call.code == 200) {
                TimeUtils.getInstance().handleResponse((Hashtable) JsonParser.parse(call.body), conversationId);
            }
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
    }

}
