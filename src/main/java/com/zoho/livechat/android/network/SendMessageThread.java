/*
 * Sends one visitor message to the screen's sendmessage.ls endpoint on its own thread, then
 * updates the stored chat and drives a form flow from the reply. run builds a URL with avuid, the
 * encoded message and optional serialized metadata, and reads the body only on HTTP 200. A string
 * reply of context_completed finishes the form, assigning a department if none is set. A map reply
 * without errorMessage becomes a FormMessage kept in AppState, saved through MessageSaveTask on
 * the connection executor and shown to the listener, or else used to pick a department. Listener
 * calls are posted to the SDK's main handler.
 */
package com.zoho.livechat.android.network;

import android.content.ContentResolver;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.zoho.livechat.android.LiveChatSdk;
import com.zoho.livechat.android.R;
import com.zoho.livechat.android.api.ApiUrls;
import com.zoho.livechat.android.country.AppState;
import com.zoho.livechat.android.country.DepartmentUtils;
import com.zoho.livechat.android.country.MessageSaveTask;
import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.model.DepartmentItem;
import com.zoho.livechat.android.model.ChatItem;
import com.zoho.livechat.android.model.FormMessage;
import com.zoho.livechat.android.provider.ChatDatabase;
import com.zoho.livechat.android.settings.TimeUtils;
import com.zoho.livechat.android.data.json.parser.JsonParser;
import com.zoho.livechat.android.ui.attachment.FormResultListener;

import common.util.io.stream.StreamUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;

public class SendMessageThread extends Thread {
    /**
     * May be null in some paths. run updates its last message time, message count, last message
     * and department, and writes it to the chat database.
     */
    private ChatItem conversation;
    /**
     * Sent as avuid. When it is null, run does nothing at all.
     */
    private String visitorId;
    /**
     * When null, run does nothing at all.
     */
    private String message;
    /**
     * May be null; each posted callback checks it before use.
     */
    private FormResultListener listener;
    /**
     * Read once when run builds the URL, so it must be set before start() to be sent. It is
     * serialized with JsonParser and URL-encoded into the meta parameter.
     */
    private Hashtable metadata;

    public SendMessageThread(ChatItem chat, String avuid, String msg) {
        super();
        conversation = chat;
        visitorId = avuid;
        message = msg;
    }

    public void setListener(FormResultListener listener) {
        this.listener = listener;
    }
    public void setMetadata(Hashtable meta){
        metadata = meta;
    }

    /**
     * Every exception, including parse and cast errors, is caught at the end and logged, so any
     * failure ends the thread quietly.
     */
    public void run() {
        try {
            if(visitorId != null && message != null){
                // URLEncoder.encode uses form encoding, so "hi there" becomes "hi+there".
                // visitorId is appended without encoding.
                String urlString = ApiUrls.getBaseUrl()+"/"+ChatUtils.getScreenName()+"/sendmessage.ls?avuid="+visitorId+"&msg="+ URLEncoder.encode(message, "UTF-8");
                if(metadata != null) {
                    String meta = JsonParser.serialize(metadata);
                    meta = URLEncoder.encode(meta, "UTF-8");
                    urlString = urlString+"&meta="+meta;
                }
                ChatUtils.log("Form: SendMessage.ls url: " + urlString);
                URL url = new URL(urlString);
                // The connection is wrapped by Firebase performance instrumentation, and the value
                // returned by ChatUtils.prepareConnection replaces it.
                HttpURLConnection con = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                con = ChatUtils.prepareConnection(con);
                // 30000 ms gives 30 seconds each for connecting and for reading.
                con.setConnectTimeout(30000);
                con.setReadTimeout(30000);
                con.setInstanceFollowRedirects(true);
                // Any code other than 200 ends run with nothing updated.
                int code = con.getResponseCode();
                ChatUtils.log("Form: SendMessage.ls | code : "+ code);
                if(code == HttpURLConnection.HTTP_OK) {
                    String response = StreamUtils.readString(con.getInputStream());
                    ContentResolver contentResolver = LiveChatSdk.getInstance().getApplication().getContentResolver();
                    // The body must parse to a list; only the first element's objString is used.
                    ArrayList<Hashtable<String, Object>> replies = (ArrayList<Hashtable<String, Object>>) JsonParser.parse(response);
                    Hashtable reply = replies.get(0);
                    Object objString = reply.get("objString");
                    // Each map reply adds one to the message count, error replies included, and
                    // sets the last message time when mtime is present.
                    if(!(objString instanceof String)){
                        Hashtable chatMap = (Hashtable) objString;
                        if(chatMap.containsKey("mtime")){
                            if(conversation != null)
                                conversation.setLastMessageTime(ChatUtils.getLong(chatMap.get("mtime")));
                        }
                        if(conversation != null)
                            conversation.setMessageCount(conversation.getMessageCount()+1);
                    }
                    // For both string and map replies, the last message becomes the conversation's
                    // question before the chat is saved.
                    if(conversation != null)
                        conversation.setLastMessage(conversation.getQuestion());
                    ChatDatabase.INSTANCE.updateChat(contentResolver, conversation);
                    if(objString instanceof String) {
                        // Matched ignoring case. Any other string reply causes nothing further.
                        if ("context_completed".equalsIgnoreCase("" + objString)) {
                            // The first department in the list is assigned only when the
                            // conversation has no department. An empty list leaves it unset.
                            if (conversation != null && conversation.getDepartmentId() == null) {
                                ArrayList<DepartmentItem> departments = DepartmentUtils.getDepartments(false, null);
                                if (departments.size() > 0) {
                                    DepartmentItem department = departments.get(0);
                                    conversation.setDepartmentId(department.getId());
                                    conversation.setDepartmentName(department.getName());
                                    ChatDatabase.INSTANCE.updateChat(contentResolver, conversation);
                                }
                            }
                            // Form completion is handled before the listener is told. The listener
                            // call runs later on the main handler.
                            ChatUtils.handleFormCompletion();
                            LiveChatSdk.getInstance().getMainHandler().post(new Runnable() {
                                public void run() {
                                    if (listener != null) {
                                        listener.onFormCompleted(conversation.getChatId());
                                    }
                                }
                            });
                        }
                    } else {
                        Hashtable formReply = (Hashtable) objString;
                        // An error reply (a map holding an "errorMessage" key) is not a form message.
                        if(!formReply.containsKey("errorMessage")) {
                            FormMessage formMessage = new FormMessage(formReply);
                            // Only when meta is present and the text is blank after trim is a
                            // default prompt chosen. The field names visitor_name, visitor_email,
                            // visitor_phone and campaign are matched ignoring case, and any other
                            // field name leaves the prompt empty. With no field name, a
                            // departments list picks the department prompt.
                            if(formMessage.getMeta() != null && formMessage.getMessage().trim().length()==0){
                                String defaultPrompt = "";
                                if(formMessage.getMeta().getFieldName()!=null){
                                    String fieldName = formMessage.getMeta().getFieldName();
                                    if(fieldName.equalsIgnoreCase("visitor_name")) {
                                        defaultPrompt = LiveChatSdk.getInstance().getApplication().getString(R.string.livechat_messages_prechatform_conversation_name);
                                    }
                                    else if(fieldName.equalsIgnoreCase("visitor_email")){
                                        defaultPrompt = LiveChatSdk.getInstance().getApplication().getString(R.string.livechat_messages_prechatform_conversation_email);
                                    }
                                    else if(fieldName.equalsIgnoreCase("visitor_phone")){
                                        defaultPrompt = LiveChatSdk.getInstance().getApplication().getString(R.string.livechat_messages_prechatform_conversation_phone);
                                    } else if(fieldName.equalsIgnoreCase("campaign")){
                                        defaultPrompt = LiveChatSdk.getInstance().getApplication().getString(R.string.livechat_messages_prechatform_conversation_campaign);
                                    }
                                } else if(formMessage.getMeta().getDepartments()!=null){
                                    defaultPrompt = LiveChatSdk.getInstance().getApplication().getString(R.string.livechat_messages_prechatform_conversation_dept);
                                }
                                formMessage.setMessage(defaultPrompt);
                            }
                            // Stored in AppState before any sender is resolved. This happens even
                            // when there is no meta and so nothing is saved or shown below.
                            AppState.setFormMessage(formMessage);
                            ChatUtils.log("Form: SendMessage.ls resp: "+formMessage.toString());
                            String senderName = null;
                            boolean isVisitor = false;
                            String senderId = null;
                            // Only status 5 takes the sender name, visitor flag and id from the
                            // conversation's attender; otherwise defaults apply.
                            if(conversation.getStatus() == 5){
                                senderName = conversation.getAttenderName();
                                isVisitor = conversation.isVisitor();
                                senderId = conversation.getAttenderId();
                            }
                            // Without an attender id, the message is saved with "form_sender" as
                            // its sender id.
                            if(senderId == null || senderId.trim().isEmpty()){
                                senderId = "form_sender";
                            }
                            // Sender name falls back in order: the attender name (status 5), then
                            // the form message's sender, then the introduction-name string
                            // resource.
                            if(senderName == null || senderName.trim().isEmpty())
                                senderName = formMessage.getSender();
                            if(senderName == null || senderName.trim().isEmpty())
                                senderName = (LiveChatSdk.getInstance().getApplication().getString(R.string.livechat_messages_prechatform_introduction_name));
                            if(formMessage.getMeta() != null){
                                // The reply asks for a department.
                                if(formMessage.getMeta().getDepartments()!=null){
                                    final ArrayList<DepartmentItem> departments = DepartmentUtils.getDepartments(false, null);
                                    // If the conversation already names a department, every listed
                                    // department whose name matches it ignoring case is reported
                                    // through onDepartmentSelected. No message is saved.
                                    if(conversation !=null && conversation.getDepartmentName()!=null){
                                        for(int i = 0; i<departments.size(); i++){
                                            final DepartmentItem department = departments.get(i);
                                            if(department.getName().equalsIgnoreCase(conversation.getDepartmentName())) {
                                                LiveChatSdk.getInstance().getMainHandler().post(new Runnable() {
                                                    public void run() {
                                                        if (listener != null) {
                                                            listener.onDepartmentSelected(department, conversation.getChatId());
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    } else if(departments.size()>1) {
                                        // More than one department with none chosen: the prompt is
                                        // saved with a null field name and shown through
                                        // onFormMessage.
                                        final long messageTime = TimeUtils.getCurrentTime();
                                        ConnectionManager.getInstance().getExecutor().execute(new MessageSaveTask(formMessage.getMessage(), (messageTime), conversation.getConversationId(), conversation.getChatId(), senderName, ChatUtils.toPayload(formMessage.getMeta()), 2, null, isVisitor, senderId));
                                        LiveChatSdk.getInstance().getMainHandler().post(new Runnable() {
                                            public void run() {
                                                if (listener != null) {
                                                    listener.onFormMessage(formMessage);
                                                }
                                            }
                                        });
                                    } else if(departments.size() == 1){
                                        // Exactly one department is selected automatically, saved
                                        // to the chat and reported, and no prompt is saved. With
                                        // zero departments nothing happens.
                                        final DepartmentItem department = departments.get(0);
                                        conversation.setDepartmentId(department.getId());
                                        conversation.setDepartmentName(department.getName());
                                        ChatDatabase.INSTANCE.updateChat(contentResolver, conversation);
                                        LiveChatSdk.getInstance().getMainHandler().post(new Runnable() {
                                            public void run() {
                                                if (listener != null) {
                                                    listener.onDepartmentSelected(department, conversation.getChatId());
                                                }
                                            }
                                        });
                                    }
                                } else {
                                    // A field prompt is saved with its field name, queued on
                                    // ConnectionManager's executor rather than run on this thread,
                                    // then shown through onFormMessage.
                                    final long messageTime = TimeUtils.getCurrentTime();
                                    ConnectionManager.getInstance().getExecutor().execute(new MessageSaveTask(formMessage.getMessage(), (messageTime), conversation.getConversationId(), conversation.getChatId(), senderName, ChatUtils.toPayload(formMessage.getMeta()), 2, formMessage.getMeta().getFieldName() , isVisitor, senderId));
                                    LiveChatSdk.getInstance().getMainHandler().post(new Runnable() {
                                        public void run() {
                                            if (listener != null) {
                                                listener.onFormMessage(formMessage);
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception exception) {
            ChatUtils.logException(exception);
        }
    }
}
