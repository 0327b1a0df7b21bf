/*
 * POSTs a form to a path below the base URL's /visitor/v2/{screen name} on the calling thread and
 * keeps the status code and the answer as an immutable result. Callers branch on code; on success
 * they may call storeChatStatus, which copies the chat status from the answer into the chats
 * table.
 */
package com.zoho.livechat.android.presence;

import android.content.ContentValues;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.zoho.livechat.android.LiveChatSdk;
import com.zoho.livechat.android.api.ApiUrls;
import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.data.json.parser.JsonParser;
import com.zoho.livechat.android.provider.MessageContract;

import common.util.io.stream.StreamUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.Map;

/**
 * A form POSTed to the chat server below /visitor/v2/{screen name}, on the calling thread, as the
 * chat screen's calls make it: its status code and its answer (or error body).
 */
public class ChatServerCall {

    /**
     * The HTTP status as received; callers compare it with 200 or by its hundreds.
     */
    public final int code;

    public final String body;

    private ChatServerCall(int code, String body) {
        this.code = code;
        this.body = body;
    }

    /**
     * path must begin with "/": "/chats/X/end" becomes base/visitor/v2/{screen name}/chats/X/end.
     * IOException, including a 30 s timeout, propagates to the caller.
     */
    public static ChatServerCall post(String path, Map<String, ?> params) throws IOException {
        URL url = new URL(ApiUrls.getBaseUrl() + "/visitor/v2/" + ChatUtils.getScreenName() + path);
        HttpURLConnection connection = ChatUtils.prepareConnection((HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection()));
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        StreamUtils.writeParams(connection.getOutputStream(), params);
        int code = connection.getResponseCode();
        // A 2xx reads the answer stream, any other code the error stream; a 400 thus yields the
        // error JSON that ResponseCodeParser reads.
        String body = StreamUtils.readString(code / 100 == 2 ? connection.getInputStream() : connection.getErrorStream());
        ChatUtils.log("POST " + path + " | " + code + " | " + body);
        return new ChatServerCall(code, body);
    }

    /**
     * Stores the status that the answer {"data":{"chat_id","status"}} gives the chat.
     */
    void storeChatStatus() {
        // The row is matched by CHATID; when no stored chat has that id, nothing changes and no
        // error is raised.
        Hashtable data = (Hashtable) ((Hashtable) JsonParser.parse(body)).get("data");
        ContentValues values = new ContentValues();
        values.put("STATUS", ChatUtils.getInteger(data.get("status")));
        LiveChatSdk.getInstance().getContext().getContentResolver().update(MessageContract.ChatTableUri.CONTENT_URI, values, "CHATID=?", new String[]{ChatUtils.getString(data.get("chat_id"))});
    }

}
