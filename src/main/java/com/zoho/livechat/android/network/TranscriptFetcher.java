/*
 * Asks the screen's getvisitortranscript.mls endpoint for a visitor's transcript with a GET
 * request and saves the returned messages through TimeUtils.saveTranscript. fetchTranscript
 * gathers optional ids, the stored anon id, the time zone offset and an optional start time, and
 * sends only while ConnectionManager reports CONNECTED. Only primary responses are read in
 * onResponse; the failure, timeout and other callbacks are empty.
 */
package com.zoho.livechat.android.network;

import android.content.SharedPreferences;
import android.util.Log;

import com.zoho.livechat.android.LiveChatSdk;
import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.model.ChatItem;
import com.zoho.livechat.android.settings.TimeUtils;
import com.zoho.livechat.android.settings.UiUtils;
import com.zoho.livechat.android.data.json.parser.JsonParser;
import com.zoho.livechat.android.comm.pex.core.ServiceType;
import com.zoho.livechat.android.comm.pex.core.event.EventException;
import com.zoho.livechat.android.comm.pex.core.request.ApiRequest;
import com.zoho.livechat.android.comm.pex.core.request.Request;
import com.zoho.livechat.android.comm.pex.core.request.RequestError;
import com.zoho.livechat.android.comm.pex.core.request.RequestException;
import com.zoho.livechat.android.comm.pex.core.request.Response;
import com.zoho.livechat.android.comm.pex.core.request.ResponseCallback;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.TimeZone;

/**
 * Fetches a visitor transcript and stores it under the given id, or under the chat's conversation id.
 */
public class TranscriptFetcher implements ResponseCallback {

    /**
     * May be null; onResponse then resolves the conversation id from chatId.
     */
    private String conversationId;
    private String chatId;
    private String visitorId;
    private String uvId;
    /**
     * Sent as ftime only when positive; zero or a negative value sends no start time.
     */
    private long fromTime;

    public TranscriptFetcher(String conversationId, String chatId, String visitorId, String uvId, long fromTime) {
        this.conversationId = conversationId;
        this.chatId = chatId;
        this.visitorId = visitorId;
        this.uvId = uvId;
        this.fromTime = fromTime;
    }

    @Override
    public void onSuccess(Response response) {
    }

    @Override
    public void onRedirect(Response response) {
    }

    @Override
    public void onRequestNotSent(Request request) {

    }

    @Override
    public void onFailure(RequestError requestError) {

    }

    @Override
    @SuppressWarnings("unchecked")
    public void onResponse(Response response, boolean primary) {
        if (primary && response != null) {
            ChatUtils.log("PXRGetVisitorTranscript call completed");
            // Serializing the data and parsing it back yields the Hashtable and ArrayList types
            // that the casts below expect.
            String json = JsonParser.serialize(response.getData());
            Hashtable<String, Object> map = (Hashtable<String, Object>) JsonParser.parse(json);
            ArrayList<Hashtable<String, Object>> chatMessageList = (ArrayList<Hashtable<String, Object>>) map.get("d");
            // A missing or empty "d" list saves nothing.
            if (chatMessageList == null || chatMessageList.isEmpty()) {
                return;
            }
            // Without a given id, the chat must exist locally for its conversation id to be looked up.
            if (conversationId != null) {
                TimeUtils.getInstance().saveTranscript(conversationId, chatId, chatMessageList, false);
            } else {
                // ChatUtils.getChat looks up the local chat by chatId to obtain the conversation
                // id.
                ChatItem chat = ChatUtils.getChat(chatId);
                TimeUtils.getInstance().saveTranscript(chat.getConversationId(), chatId, chatMessageList, false);
            }
        }
    }

    @Override
    public void onTimeout(Request request) {
    }

    public void fetchTranscript() {
        SharedPreferences preferences = UiUtils.getPreferences();
        Hashtable<String, String> param = new Hashtable<>();

        if (visitorId != null) {
            param.put("visitorid", visitorId);
        }
        if (uvId != null) {
            param.put("uvid", uvId);
        }
        // getString returns null when "annonid" is unset, and Hashtable.put then throws a
        // NullPointerException.
        // So uid is sent only once it is set.
        if (preferences.getString("annonid", null) != null) {
            param.put("uid", preferences.getString("annonid", null));
        }
        // The device's time zone offset from UTC, in minutes.
        param.put("tzoffset", String.valueOf(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000));
        param.put("type", "mobile");

        if (this.fromTime > 0) {
            param.put("ftime", String.valueOf(fromTime));
        }

        // When not connected, nothing is sent and no callback fires.
        if (ConnectionManager.getConnectionState() == ConnectionManager.ConnectionState.CONNECTED) {
            ApiRequest chatRequest = new ApiRequest(ServiceType.API, ChatUtils.getScreenName() + "/getvisitortranscript.mls", param);
            chatRequest.setMethod("GET");
            chatRequest.setCallback(this);
            try {
                chatRequest.addHeader("X-Pex-Agent", UiUtils.getPexAgent());
                chatRequest.addHeader("X-Mobilisten-Version-Name", ChatUtils.getVersionName());
                chatRequest.addHeader("X-Mobilisten-Platform", ChatUtils.getPlatform());
                // The app and access keys come from preferences here rather than from ChatUtils
                // getters.
                String appKey = preferences.getString("salesiq_appkey", null);
                String accessKey = preferences.getString("salesiq_accesskey", null);
                chatRequest.addHeader("X-appkey", appKey);
                chatRequest.addHeader("X-accesskey", accessKey);
                chatRequest.addHeader("X-bundleid", LiveChatSdk.getInstance().getApplication().getPackageName());
                // Exceptions from building or sending the request are logged under the SDK log tag
                // and not rethrown.
                ConnectionManager.send(chatRequest);
            } catch (RequestException e) {
                String tag = UiUtils.getLogTag();
                Log.e(tag, e.getMessage());
            } catch (EventException e) {
                String tag = UiUtils.getLogTag();
                Log.e(tag, e.getMessage());
            }

        }
    }
}
