package com.zoho.livechat.android.presence;

import android.content.ContentValues;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.zoho.livechat.android.LiveChatSdk;
import com.zoho.livechat.android.api.ApiUrls;
import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.data.json.parser.JsonParser;
import com.zoho.livechat.android.provider.MessageContract;
import com.zoho.livechat.android.settings.TimeUtils;

import common.util.io.stream.StreamUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Closes a chat that no operator is attending, on the chat server, on the calling thread (its
 * callers run it off the main thread). A chat whose wait ran out is closed as missed, one the
 * visitor leaves as ended. The stored chat then takes the status the server gives it, and the
 * chat list and the chat screen are told to refresh. Any exception is only logged.
 */
public class ChatCloseTask {
    private String chatId;
    private boolean missed;
    private String response = "";

    /**
     * chatId is the chat's id or its conversation id; missed is true when the wait ran out.
     */
    public ChatCloseTask(String chatId, boolean missed) {
        this.chatId = chatId;
        this.missed = missed;
    }

    public void execute() {
        try {
            String url = ApiUrls.getBaseUrl() + String.format("/visitor/v2/%1$s/conversations/%2$s/close", ChatUtils.getScreenName(), chatId);
            HttpURLConnection connection = ChatUtils.prepareConnection((HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(url).openConnection()));
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("missed", String.valueOf(missed));
            StreamUtils.writeParams(connection.getOutputStream(), params);
            int responseCode = connection.getResponseCode();
            if (responseCode == 200) {
                response = StreamUtils.readString(connection.getInputStream());
                // The answer names the chat by both ids: {"data":{"chat_id","conversation_id","status"}}.
                Hashtable data = (Hashtable) ((Hashtable) JsonParser.parse(response)).get("data");
                ContentValues values = new ContentValues();
                values.put("STATUS", ChatUtils.getInteger(data.get("status")));
                LiveChatSdk.getInstance().getContext().getContentResolver().update(MessageContract.ChatTableUri.CONTENT_URI, values, "CONVID=?", new String[]{ChatUtils.getString(data.get("conversation_id"))});
                TimeUtils.refreshChat(ChatUtils.getString(data.get("chat_id")));
            } else {
                response = StreamUtils.readString(connection.getErrorStream());
            }
            ChatUtils.log("ChatClose API - Code = " + responseCode + " Response = " + response);
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
    }
}
