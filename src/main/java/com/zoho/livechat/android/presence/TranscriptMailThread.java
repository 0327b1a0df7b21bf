/*
 * Mails a conversation's transcript on a background thread by sending one POST request. A 204
 * reply leads to a local broadcast that asks the UI to refresh the chat and carries a sentmail
 * flag. Any other reply has its error body read, turned into a status by ResponseCodeParser,
 * passed to the listener and logged. If an exception is thrown, the listener gets status 0
 * instead. The listener is not called on the success path, so it hears only about failed sends.
 */
package com.zoho.livechat.android.presence;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.zoho.livechat.android.LiveChatSdk;
import com.zoho.livechat.android.api.ApiUrls;
import com.zoho.livechat.android.country.ChatUtils;

import common.util.io.stream.StreamUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class TranscriptMailThread extends Thread {
    private String chatId;
    private String conversationId;
    private ArrayList<String> emailAddresses;
    private MailExportListener listener;
    private String lastResponse = "";

    public TranscriptMailThread(String chatId, String conversationId, ArrayList<String> emailAddresses, MailExportListener listener) {
        this.chatId = chatId;
        this.conversationId = conversationId;
        this.emailAddresses = emailAddresses;
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            // The path puts the portal name first and the conversation ID second, matching %1$s
            // and %2$s; the chat ID is not part of the URL.
            String url = ApiUrls.getBaseUrl() + String.format("/visitor/v2/%1$s/conversations/%2$s/mail", ChatUtils.getPortalName(), conversationId);

            HttpURLConnection connection = ChatUtils.prepareConnection((HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(url).openConnection()));
            // With both timeouts at 5000 ms, a stalled connect or read throws and ends in the
            // catch block with status 0.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);

            connection.setRequestMethod("POST");
            // Output must be enabled before getOutputStream is requested below, or the request
            // body cannot be written.
            connection.setDoOutput(true);
            HashMap<String, String> params = new HashMap<String, String>();
            // The list is sent through ArrayList.toString, so two entries become one bracketed
            // string like "[first, second]" rather than separate values.
            params.put("to_address", emailAddresses.toString());
            params.put("data", "messages");
            StreamUtils.writeParams(connection.getOutputStream(), params);

            // Only 204 No Content counts as success; any other code, 200 included, goes to the
            // error branch.
            if(connection.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT) {
                Intent intent = new Intent("receivelivechat");
                intent.putExtra("message", "refreshchat");
                intent.putExtra("chid", chatId);
                intent.putExtra("sentmail", true);
                LocalBroadcastManager.getInstance(LiveChatSdk.getInstance().getContext()).sendBroadcast(intent);
            }
            else {
                lastResponse = StreamUtils.readString(connection.getErrorStream());
                int result = ResponseCodeParser.parse(lastResponse);
                // The listener is optional; without one, a failed send is only logged.
                if(listener != null) {
                    listener.onMailResult(chatId, result);
                }
                ChatUtils.log("ChatTranscriptEmailExport | response | " + lastResponse);
            }
        } catch (Exception e) {
            // An exception is logged, and the listener is told with no error code.
            ChatUtils.logException(e);
            if (listener != null) {
                listener.onMailResult(chatId, 0);
            }
        }
    }
}
