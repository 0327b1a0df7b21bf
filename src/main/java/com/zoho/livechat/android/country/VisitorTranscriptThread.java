/*
 * Fetches a visitor's chat transcript over HTTP on a background thread and stores it. The
 * constructor fills the fields, and run builds a GET URL from the portal base, the device
 * timezone, the stored anonymous id and whichever optional ids and start time are set. It then
 * opens an instrumented connection and, on a 200 response, parses the JSON body into a list handed
 * to TimeUtils.saveTranscript. A null parse result instead yields a zero result to the listener.
 * Other statuses only log the error body, and exceptions are caught and logged.
 */
package com.zoho.livechat.android.country;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.zoho.livechat.android.presence.MailExportListener;
import com.zoho.livechat.android.settings.UiUtils;
import com.zoho.livechat.android.api.ApiUrls;
import com.zoho.livechat.android.data.json.parser.JsonParser;
import com.zoho.livechat.android.settings.TimeUtils;
import common.util.io.stream.StreamUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.TimeZone;

public class VisitorTranscriptThread extends Thread {
    private String chatId;
    private String conversationId;
    private String uniqueVisitorId;
    private String visitorId;
    /**
     * Zero means no start time: only a nonzero value is sent as ftime.
     */
    private long fromTime;
    /**
     * When true, the request carries conversation=true and asks for JSON. When false, it carries
     * type=mobile instead.
     */
    private boolean isConversation;
    /**
     * May be null. run calls it only when the parsed body is null.
     */
    private MailExportListener listener;

    public VisitorTranscriptThread(String conversationId, String chatId, String visitorId, String uniqueVisitorId, long fromTime, boolean isConversation, MailExportListener listener) {
        this.chatId = chatId;
        this.conversationId = conversationId;
        this.visitorId = visitorId;
        this.uniqueVisitorId = uniqueVisitorId;
        this.fromTime = fromTime;
        this.isConversation = isConversation;
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            String uid = UiUtils.getPreferences().getString("annonid", null);
            // The timezone offset is the device's, in minutes. A missing "annonid" preference is
            // concatenated as the text "null".
            String apiUrl = ApiUrls.getBaseUrl() + "/" + ChatUtils.getPortalName() + "/getvisitortranscript.ls?tzoffset=" + TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000 + "&uid=" + uid;
            if (!this.isConversation) {
                apiUrl = apiUrl + "&type=mobile";
            } else {
                apiUrl += "&conversation=true";
            }
            // A null id is left out of the query rather than appended.
            if (this.visitorId != null) {
                apiUrl += "&visitorid=" + this.visitorId;
            }
            if (this.uniqueVisitorId != null) {
                apiUrl += "&uvid=" + this.uniqueVisitorId;
            }
            if (this.fromTime != 0) {
                apiUrl += "&ftime=" + this.fromTime;
            }
            URL url = new URL(apiUrl);
            HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            // Both limits are 30 seconds. A timeout throws and ends in the catch below.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(true);
            if (this.isConversation) {
                connection.setRequestProperty("Accept", "application/json");
            }
            // Sending happens here and blocks. Any code other than 200, such as 404, takes the
            // else branch.
            int responseCode = connection.getResponseCode();
            ChatUtils.log("Visitor Transcript | code : " + responseCode);
            if (responseCode == 200) {
                String output = StreamUtils.readString(connection.getInputStream());
                ChatUtils.log("Visitor Transcript | response" + " : " + output);
                // If parse returns something other than a list, the cast throws
                // ClassCastException, which the catch logs.
                ArrayList transcriptItems = (ArrayList) JsonParser.parse(output);
                if (transcriptItems != null) {
                    if (this.chatId != null) {
                        TimeUtils.getInstance().saveTranscript(this.conversationId, this.chatId, transcriptItems, false);
                    } else {
                        // No chat id given: resolve it from the conversation
                        TimeUtils.getInstance().saveTranscript(this.conversationId, ChatUtils.getChatByConversationId(this.conversationId).getChatId(), transcriptItems, false);
                    }
                } else if (this.listener != null) {
                    // Reports code 0 with the chatId as given, which may be null.
                    this.listener.onMailResult(this.chatId, 0);
                }
            } else {
                ChatUtils.log("Visitor Transcript | response " + StreamUtils.readString(connection.getErrorStream()));
            }
        } catch (Exception e) {
            // Failures in URL building, I/O, parsing or the chat lookup all end here, and the
            // listener is not notified.
            ChatUtils.logException(e);
        }
    }
}
