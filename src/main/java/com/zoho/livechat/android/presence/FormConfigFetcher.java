/*
 * Runs as a background thread that fetches visitor configurations for a visitor id and session id
 * and reads the pre-chat form from the first entry's "objString". An empty form is only flagged in
 * AppState. Otherwise a ChatForm is built, its blank field prompts are filled with localized
 * default strings, and either its last message or the whole form is stored in AppState, depending
 * on the form type. Call execute(), not start(), so that missing ids skip the request, and the
 * listener's onComplete is posted to the main thread after a successful fetch.
 */
package com.zoho.livechat.android.presence;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.zoho.livechat.android.LiveChatSdk;
import com.zoho.livechat.android.R;
import com.zoho.livechat.android.api.ApiUrls;
import com.zoho.livechat.android.data.json.parser.JsonParser;
import com.zoho.livechat.android.country.AppState;
import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.model.ChatForm;
import com.zoho.livechat.android.model.FormMessage;

import common.util.io.stream.StreamUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;

public class FormConfigFetcher extends Thread {

    /**
     * Called on the main thread only after a 200 reply is processed without an exception, never on
     * failure.
     */
    public interface FormConfigListener {
        void onComplete();
    }

    private String visitorId, sessionId;
    private FormConfigListener listener;

    public FormConfigFetcher(String visitorId, String sessionId) {
        this.visitorId = visitorId;
        this.sessionId = sessionId;
    }

    /**
     * Does nothing when either id is null, and then the listener is never called.
     */
    public void execute() {
        if(this.visitorId != null && this.sessionId != null) {
            start();
        }
    }

    /**
     * Read when the posted runnable runs, so it can be set any time before then; a null listener
     * is skipped.
     */
    public void setListener(FormConfigListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        String baseUrl = ApiUrls.getBaseUrl() + "/" + ChatUtils.getScreenName() + "/fetchvisitorconfigurations.ls";
        // The ids are appended to the query string as they are, without URL encoding.
        String url = baseUrl + "?avuid=" + this.visitorId + "&lsid=" + this.sessionId;
        // Appends clear_context=true whenever context is not to be kept.
        if(!ChatUtils.shouldKeepContext()) {
            url+="&clear_context=true";
        }
        ChatUtils.log("Form: API url: "+url);
        try {
            HttpURLConnection conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(url).openConnection());
            conn = ChatUtils.prepareConnection(conn);
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(true);
            // The request is sent here using the default GET method.
            int responseCode = conn.getResponseCode();
            ChatUtils.log("Form: API resp code: "+responseCode);
            if (responseCode == HttpURLConnection.HTTP_OK) {
                String response = StreamUtils.readString(conn.getInputStream());
                ChatUtils.log("Form: API resp: "+response);
                ArrayList<Hashtable<String, Object>> configurations = (ArrayList<Hashtable<String, Object>>) JsonParser.parse(response);
                // Only the first configuration in the returned array is used.
                Hashtable<String, Object> item = configurations.get(0);
                item = (Hashtable<String, Object>) item.get("objString");
                Hashtable<String, Object> formHash = (Hashtable<String, Object>) item.get("form");
                if(formHash != null && formHash.isEmpty()) {
                    AppState.setFormEmpty(true);
                } else {
                    AppState.setFormEmpty(false);
                    ChatForm form = new ChatForm(formHash);
                    ArrayList<FormMessage> messages = form.getMessages();
                    // Fill in a default prompt for form fields that came without text
                    for(FormMessage formMessage : messages) {
                        // Only fields with meta whose text is blank after trimming get a default
                        // prompt.
                        if(formMessage.getMeta() != null && formMessage.getMessage().trim().length() == 0) {
                            String text = "";
                            // The field name takes priority; the department prompt applies only
                            // when there is no field name, and an unrecognized name leaves the
                            // text as an empty string.
                            if(formMessage.getMeta().getFieldName() != null) {
                                String name = formMessage.getMeta().getFieldName();
                                if(name.equalsIgnoreCase("visitor_name")) {
                                    text = LiveChatSdk.getInstance().getContext().getString(R.string.livechat_messages_prechatform_conversation_name);
                                } else if(name.equalsIgnoreCase("visitor_email")) {
                                    text = LiveChatSdk.getInstance().getContext().getString(R.string.livechat_messages_prechatform_conversation_email);
                                } else if(name.equalsIgnoreCase("visitor_phone")) {
                                    text = LiveChatSdk.getInstance().getContext().getString(R.string.livechat_messages_prechatform_conversation_phone);
                                } else if(name.equalsIgnoreCase("campaign")) {
                                    text = LiveChatSdk.getInstance().getContext().getString(R.string.livechat_messages_prechatform_conversation_campaign);
                                }
                            } else if(formMessage.getMeta().getDepartments() != null) {
                                text = LiveChatSdk.getInstance().getContext().getString(R.string.livechat_messages_prechatform_conversation_dept);
                            }
                            formMessage.setMessage(text);
                        }
                    }
                    // A "conversation" form stores only its last message, and any other type
                    // stores the whole form.
                    if(form.getFormType().equalsIgnoreCase("conversation")) {
                        AppState.setFormMessage(messages.get(messages.size()-1));
                    } else {
                        AppState.setForm(form);
                    }
                }
                // Posted even when the form was empty, so the listener fires for both outcomes.
                LiveChatSdk.getInstance().getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if(listener != null) {
                            listener.onComplete();
                        }
                    }
                });
            }
        } catch (Exception e) {
            // Errors such as a bad cast or an empty array are logged here, and onComplete is not
            // called.
            ChatUtils.logException(e);
        }
    }
}
