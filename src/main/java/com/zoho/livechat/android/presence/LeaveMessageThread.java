/*
 * Builds a leave-message body from the visitor's identity fields and the constructor arguments,
 * sends it with PUT to the visitor conversations endpoint for the current screen name, and
 * branches on the HTTP status. A 200 reply is parsed and passed to TimeUtils with the ack key. A
 * 400 carrying error code 1420 moves the local rows to "temp_chid" and adds the visit again
 * through AddVisitCallback. Any other outcome broadcasts "onInvalidOperation" on "receivelivechat"
 * and clears AppState's sending flag. Call start() for run() to execute on its own thread.
 */
package com.zoho.livechat.android.presence;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.zoho.livechat.android.LiveChatSdk;
import com.zoho.livechat.android.api.ApiUrls;
import com.zoho.livechat.android.country.AppState;
import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.model.ChatItem;
import com.zoho.livechat.android.provider.MessageContract;
import com.zoho.livechat.android.settings.TimeUtils;
import com.zoho.livechat.android.network.AddVisitCallback;
import com.zoho.livechat.android.data.json.parser.JsonParser;

import sdk.core.util.UiHelpers;
import common.util.io.stream.StreamUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Sends a leave-message request on its own thread. The message goes to the given department, and
 * the ack key ties the request to local rows keyed by CONVID. An exception is logged and, like a
 * refused request, broadcast as onInvalidOperation with the sending flag cleared.
 */
public class LeaveMessageThread extends Thread {
    /**
     * Sent as ack_key, and also used as the CONVID value that selects which rows are rewritten on
     * error 1420.
     */
    private String ackKey;
    private String departmentId;
    private String message;
    /**
     * Holds whichever body was last read, success or error, for the final log line; it stays "" if
     * an exception occurs before any read.
     */
    private String response = "";
    private String userId;

    public LeaveMessageThread(String userId, String message, String departmentId, String ackKey) {
        this.userId = userId;
        this.message = message;
        this.departmentId = departmentId;
        this.ackKey = ackKey;
    }

    @Override
    public void run() {
        try {
            // For example, screen name "acme" yields the base URL plus
            // "/visitor/v2/acme/conversations/leavemessage".
            String url = ApiUrls.getBaseUrl() + String.format("/visitor/v2/%1$s/conversations/leavemessage", ChatUtils.getScreenName());
            HttpURLConnection httpURLConnection = ChatUtils.prepareConnection((HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(url).openConnection()));
            // Both limits are 30000 ms; a timeout throws and ends in the catch block.
            httpURLConnection.setConnectTimeout(30000);
            httpURLConnection.setReadTimeout(30000);
            httpURLConnection.setInstanceFollowRedirects(true);
            httpURLConnection.setRequestMethod("PUT");
            // Output must be enabled before getOutputStream() is called, or the body cannot be
            // written.
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // Optional fields are added only when non-null, because Hashtable.put throws on a null
            // value. user_id is added unconditionally, so a null userId also ends in the catch
            // block.
            Hashtable visitor = new Hashtable();
            visitor.put("user_id", this.userId);
            if (!(ChatUtils.getVisitorName() == null || ChatUtils.isEmpty(ChatUtils.getVisitorName()))) {
                visitor.put("name", ChatUtils.getVisitorName());
            }
            if (LiveChatSdk.VisitorInfo.getEmail() != null) {
                visitor.put("email", LiveChatSdk.VisitorInfo.getEmail());
            }
            if (LiveChatSdk.VisitorInfo.getPhone() != null) {
                visitor.put("phone", LiveChatSdk.VisitorInfo.getPhone());
            }
            if (ChatUtils.getAvuid() != null) {
                visitor.put("avuid", ChatUtils.getAvuid());
            }
            if (ChatUtils.getCvuid() != null) {
                visitor.put("cvuid", ChatUtils.getCvuid());
            }
            String pageTitle = UiHelpers.PageTitles.fromActivity(LiveChatSdk.getInstance().getCurrentActivity());
            if (pageTitle != null) {
                visitor.put("page_title", pageTitle);
            }
            visitor.put("platform", "Android");
            HashMap body = new HashMap();
            body.put("visitor", visitor);
            body.put("app_id", ChatUtils.getAppId());
            body.put("message", this.message);
            body.put("department_id", this.departmentId);
            body.put("ack_key", this.ackKey);
            // Writing the body sends the request; getResponseCode() then waits for the server's
            // status.
            StreamUtils.writeMap(httpURLConnection.getOutputStream(), body);
            int responseCode = httpURLConnection.getResponseCode();
            Hashtable answer;
            if (responseCode == 200) {
                this.response = StreamUtils.readString(httpURLConnection.getInputStream());
                answer = (Hashtable) JsonParser.parse(this.response);
                // Only the 200 path reaches TimeUtils, which receives the parsed reply together
                // with the ack key.
                TimeUtils.getInstance().handleResponse(answer, this.ackKey);
            } else if (responseCode == 400) {
                this.response = StreamUtils.readString(httpURLConnection.getErrorStream());
                // The visitor variable is reused here to hold the "error" object of the reply.
                visitor = (Hashtable) ((Hashtable) JsonParser.parse(this.response)).get("error");
                // A missing "code" counts as 0. For example, {"error":{"code":1420}} takes the
                // recovery branch, while {"error":{"code":1000}} is reported as an invalid
                // operation.
                if ((visitor.containsKey("code") ? ChatUtils.getInteger(visitor.get("code")) : 0) == 1420) {
                    ContentValues values = new ContentValues();
                    ContentResolver contentResolver = LiveChatSdk.getInstance().getContext().getContentResolver();
                    values.put("CHATID", "temp_chid");
                    // Both the chat and conversation tables get CHATID "temp_chid" where CONVID
                    // equals the ack key, so getChat("temp_chid") below can find the chat.
                    contentResolver.update(MessageContract.ChatTableUri.CONTENT_URI, values, "CONVID=?", new String[]{this.ackKey});
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("CHATID", "temp_chid");
                    contentResolver.update(MessageContract.ConversationTableUri.CONTENT_URI, contentValues, "CONVID=?", new String[]{this.ackKey});
                    ChatItem chatItem = ChatUtils.getChat("temp_chid");
                    // If no chat was found, getChatId() throws on null and the catch block reports
                    // failure. This path does not clear the sending flag.
                    new AddVisitCallback(chatItem, ChatUtils.getLastMessage(chatItem.getChatId()), false, false).addVisit();
                } else {
                    Intent intent = new Intent("receivelivechat");
                    intent.putExtra("message", "onInvalidOperation");
                    LocalBroadcastManager.getInstance(LiveChatSdk.getInstance().getContext()).sendBroadcast(intent);
                    AppState.setSending(false);
                }
            } else {
                // Any status other than 200 or 400 (for example 500) has its error body read for
                // the log only, and is reported like a 400 without code 1420.
                this.response = StreamUtils.readString(httpURLConnection.getErrorStream());
                Intent intent = new Intent("receivelivechat");
                intent.putExtra("message", "onInvalidOperation");
                LocalBroadcastManager.getInstance(LiveChatSdk.getInstance().getContext()).sendBroadcast(intent);
                AppState.setSending(false);
            }
            // Every path that does not throw is logged here, including the 1420 recovery.
            ChatUtils.log("Mobilisten LeaveMessage API - Code = " + responseCode + " Response = " + this.response);
        } catch (Exception e) {
            // This also catches parse errors and the ClassCastException raised when the reply is
            // not a JSON object.
            ChatUtils.logException(e);
            Intent intent = new Intent("receivelivechat");
            intent.putExtra("message", "onInvalidOperation");
            LocalBroadcastManager.getInstance(LiveChatSdk.getInstance().getContext()).sendBroadcast(intent);
            AppState.setSending(false);
        }
    }
}
