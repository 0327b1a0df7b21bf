/*
 * Builds and posts an add-visit request for a conversation, then reacts to how that request ends.
 * addVisit gathers visitor, conversation, message and app-state values into string parameters. It
 * sends them as a POST to the screen's addvist.wms endpoint, but only while ConnectionManager
 * reports CONNECTED, and registers this object as the callback. onResponse branches on keys in the
 * first reply's objString map: CU_ID hands the reply to TimeUtils, exception marks the message
 * failed and broadcasts onInvalidOperation, and ERROR either starts a leave-message thread for
 * EMBEDOFFLINE or runs handleFailure. The exception, ERROR, failure and timeout paths all clear
 * the add-visit-in-progress flag that addVisit sets.
 */
package com.zoho.livechat.android.network;

import android.content.ContentResolver;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zoho.livechat.android.LiveChatSdk;
import com.zoho.livechat.android.LocationInfo;
import com.zoho.livechat.android.country.AppState;
import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.model.ChatForm;
import com.zoho.livechat.android.model.ChatItem;
import com.zoho.livechat.android.model.ChatMessage;
import com.zoho.livechat.android.presence.LeaveMessageThread;
import com.zoho.livechat.android.provider.ChatDatabase;
import com.zoho.livechat.android.provider.MessageContract;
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

import org.json.JSONObject;

public class AddVisitCallback implements ResponseCallback {

    /**
     * Supplies the department, question, visitor and attender ids, and the conversation id (also
     * used as the ack key). Its chat id is used to look up the last message on failure.
     */
    private ChatItem conversation;
    /**
     * Message whose status is changed on failure. It may be null: then no status is written and no
     * msgid or meta is sent.
     */
    private ChatMessage chatMessage;
    /**
     * When true, autotrigger=true is sent, and the flag is passed on to TimeUtils for a CU_ID
     * reply.
     */
    private boolean autoTrigger;
    /**
     * When true, onRequestNotSent and the exception branch leave the message status alone.
     * handleFailure does not check it.
     */
    private boolean silent;

    /**
     * Only stores the arguments; nothing is sent until addVisit is called.
     */
    public AddVisitCallback(ChatItem conversation,ChatMessage chatMessage, boolean autoTrigger, boolean silent){
        this.conversation = conversation;
        this.chatMessage = chatMessage;
        this.autoTrigger = autoTrigger;
        this.silent = silent;
    }

    /**
     * Left empty; the reply is processed in onResponse.
     */
    @Override
    public void onSuccess(Response response) {
    }

    @Override
    public void onRedirect(Response response) {
    }

    /**
     * Marks the message NOTSENT rather than FAILURE. This path neither broadcasts nor clears the
     * in-progress flag.
     */
    @Override
    public void onRequestNotSent(Request request) {
        if(!silent && chatMessage != null){
            ContentResolver contentResolver = LiveChatSdk.getInstance().getApplication().getContentResolver();
            chatMessage.setStatus(MessageContract.MessageStatus.NOTSENT.getValue());
            ChatDatabase.INSTANCE.updateMessage(contentResolver, chatMessage);
        }
    }

    /**
     * Picks the message to mark failed. With no current form, or a form whose type equals
     * "conversation" ignoring case (so "Conversation" also matches), it uses the chat's last
     * stored message instead of the one given to the constructor. It then broadcasts
     * onInvalidOperation and clears the in-progress flag, whatever silent is.
     */
    private void handleFailure(){
        AppState.reset();
        ContentResolver contentResolver = LiveChatSdk.getInstance().getApplication().getContentResolver();
        ChatForm formItem = AppState.getCurrentForm();
        ChatMessage chatMessage = this.chatMessage;
        if(formItem == null || "conversation".equalsIgnoreCase(formItem.getFormType())){
            chatMessage = ChatUtils.getLastMessage(conversation.getChatId());
        }
        if (chatMessage != null) {
            chatMessage.setStatus(MessageContract.MessageStatus.FAILURE.getValue());
            ChatDatabase.INSTANCE.updateMessage(contentResolver, chatMessage);
        }
        // A LocalBroadcastManager broadcast reaches only receivers registered with it inside this
        // app's process.
        Intent intent = new Intent("receivelivechat");
        intent.putExtra("message", "onInvalidOperation");
        LocalBroadcastManager.getInstance(LiveChatSdk.getInstance().getApplication()).sendBroadcast(intent);
        AppState.setAddVisitInProgress(false);
    }

    @Override
    public void onFailure(RequestError requestError) {
        ChatUtils.log("Mobilisten AddVisit API - onFailure");
        // Failures and timeouts end in the same handling.
        handleFailure();
    }

    @Override
    public void onResponse(Response response, boolean primary) {
        // Runs for every response. A non-primary or null response gets only this reset and is
        // otherwise ignored.
        AppState.reset();
        if (response != null && primary) {
            ChatUtils.log("Mobilisten AddVisit API - " + primary+ " Response = " + response);
            // Expects data shaped like {"d": [{"objString": {...}}, ...]}. Only the first list
            // element is read, so an empty "d" list would throw from get(0).
            ArrayList<Hashtable<String, Object>> jsonData = (ArrayList<Hashtable<String, Object>>) ((Hashtable) response.getData()).get("d");
            Hashtable<String, Object> currentObj = jsonData.get(0);
            Hashtable<String, Object> dataObject = (Hashtable<String, Object>) currentObj.get("objString");

            // Keys are tested in the order CU_ID, exception, ERROR. A reply with none of them
            // causes nothing beyond the reset above.
            if (dataObject.containsKey("CU_ID")) {
                TimeUtils.getInstance().handleAddVisitResponse(currentObj, conversation.getConversationId(), autoTrigger);
            } else if (dataObject.containsKey("exception")) {
                if(!silent && chatMessage != null){
                    ContentResolver contentResolver = LiveChatSdk.getInstance().getApplication().getContentResolver();
                    chatMessage.setStatus(MessageContract.MessageStatus.FAILURE.getValue());
                    ChatDatabase.INSTANCE.updateMessage(contentResolver, chatMessage);
                }
                Intent intent = new Intent("receivelivechat");
                intent.putExtra("message", "onInvalidOperation");
                LocalBroadcastManager.getInstance(LiveChatSdk.getInstance().getApplication()).sendBroadcast(intent);
                AppState.setAddVisitInProgress(false);
            }else if(dataObject.containsKey("ERROR")){
                String errorCode = ChatUtils.getString(dataObject.get("ERROR"));
                // The comparison ignores case, so "embedoffline" also takes this branch. Any other
                // code goes through handleFailure.
                if(errorCode.equalsIgnoreCase("EMBEDOFFLINE")){
                    // An offline embed does not mark the message failed or broadcast. It clears
                    // the flag and hands the question, department and conversation id to a
                    // LeaveMessageThread.
                    AppState.setAddVisitInProgress(false);
                    LeaveMessageThread leaveMessageThread = new LeaveMessageThread(ChatUtils.getAnnonId(), conversation.getQuestion(), conversation.getDepartmentId(), conversation.getConversationId());
                    leaveMessageThread.start();
                } else {
                    handleFailure();
                }
            }
        }
    }

    @Override
    public void onTimeout(Request request) {
        ChatUtils.log("Mobilisten AddVisit API - onTimeOut");
        handleFailure();
    }

    /**
     * Parameters are put into a Hashtable, and Hashtable.put throws NullPointerException on a null
     * value. So the optional values are guarded with null checks, while the visitor name,
     * department id, question, anon id and conversation id must be non-null. These puts run before
     * the try below, so such an exception is not caught here.
     */
    @SuppressWarnings("unchecked")
    public void addVisit(){
        Hashtable<String, String> params = new Hashtable<String, String>();

        params.put("name", ChatUtils.getVisitorName());
        if (LiveChatSdk.VisitorInfo.getEmail() != null) {
            params.put("email", LiveChatSdk.VisitorInfo.getEmail());
        }
        if (LiveChatSdk.VisitorInfo.getPhone() != null) {
            params.put("phone", LiveChatSdk.VisitorInfo.getPhone());
        }

        params.put("deptid", conversation.getDepartmentId());
        params.put("ques", conversation.getQuestion());
        Hashtable<String, Object> meta = null;
        // meta is the message's meta converted to a Hashtable and sent as a JSON string.
        if(chatMessage != null)
            meta = chatMessage.getMeta() == null ? null : chatMessage.getMeta().toHashtable();
        if(meta != null)
            params.put("meta", new JSONObject(meta).toString());
        params.put("annonid", ChatUtils.getAnnonId());
        if(ChatUtils.getUvid() != null)
            params.put("uvid", ChatUtils.getUvid());
        if (ChatUtils.getEmbedName() != null) {
            params.put("embeduname", ChatUtils.getEmbedName());
        }
        if (ChatUtils.getLsid() != null) {
            params.put("lsid", ChatUtils.getLsid());
        }
        if (conversation.getVisitorId() != null) {
            params.put("visitorid", conversation.getVisitorId());
        }
        // cinfo is serialized with JsonParser and is sent only when the custom info map is
        // non-empty.
        if (!LiveChatSdk.VisitorInfo.getCustomInfo().isEmpty()) {
            params.put("cinfo", JsonParser.serialize(LiveChatSdk.VisitorInfo.getCustomInfo()));
        }
        // The conversation's attender email wins; the global AttenderInfo email is the fallback.
        if (conversation.getAttenderEmail() != null) {
            params.put("attenderemail", conversation.getAttenderEmail());
        } else if (LiveChatSdk.AttenderInfo.getEmail() != null) {
            params.put("attenderemail", LiveChatSdk.AttenderInfo.getEmail());
        }
        if (conversation.getAttenderId() != null) {
            params.put("attender", conversation.getAttenderId());
        }
        if (autoTrigger) {
            params.put("autotrigger", "true");
        }

        if(ChatUtils.getAvuid() != null){
            params.put("avuid", ChatUtils.getAvuid());
        }
        if(ChatUtils.getCvuid() != null){
            params.put("cvuid", ChatUtils.getCvuid());
        }

        if(ChatUtils.getZldp() != null){
            params.put("_zldp", ChatUtils.getZldp());
        }
        // The subscribe state is cleared as soon as it is added. This happens before the
        // connection check, so even a call made while disconnected consumes it.
        if(AppState.hasSubscribeState()){
            params.put("subscribe", String.valueOf(AppState.getSubscribeState()));
            AppState.clearSubscribeState();
        }

        params.put("includebots", "true");
        params.put("isbotchat", "true");

        if (chatMessage != null) {
            params.put("msgid", chatMessage.getMessageId());
        }
        params.put("questionasmessage", "true");
        // The conversation id doubles as ack_key and is compared with AppState's last ack key
        // before sending.
        params.put("ack_key" , conversation.getConversationId());

        // Latitude and longitude are always included; the other address fields only when non-null.
        // Unlike meta, the address is sent as Hashtable.toString() text in the form {key=value,
        // ...}.
        if(LiveChatSdk.VisitorInfo.getLocation()!=null){
            LocationInfo locationInfo = LiveChatSdk.VisitorInfo.getLocation();
            Hashtable<String, Object> address = new Hashtable<>();
            address.put("latitude" , locationInfo.getLatitude());
            address.put("longitude", locationInfo.getLongitude());

            if(locationInfo.getCountry()!= null)
                address.put("country" , locationInfo.getCountry());
            if(locationInfo.getCity() != null)
                address.put("city", locationInfo.getCity());
            if(locationInfo.getState() != null)
                address.put("state", locationInfo.getState());
            if(locationInfo.getCountryCode() != null)
                address.put("country_code", locationInfo.getCountryCode());
            if(locationInfo.getZip() != null)
                address.put("zip", locationInfo.getZip());

            params.put("address",address.toString());
        }

        // When not connected, nothing is sent, no callback fires and app state is left unchanged.
        if (ConnectionManager.getConnectionState() == ConnectionManager.ConnectionState.CONNECTED) {
            try {
                ApiRequest request = new ApiRequest(ServiceType.API, ChatUtils.getScreenName() + "/addvist.wms", params);
                request.addHeader("X-Pex-Agent", UiUtils.getPexAgent());
                request.addHeader("X-appkey", ChatUtils.getAppKey());
                request.addHeader("X-accesskey", ChatUtils.getAccessKey());
                request.addHeader("X-bundleid", LiveChatSdk.getInstance().getApplication().getPackageName());
                request.addHeader("X-Mobilisten-Version", ChatUtils.getVersionCode() + "");
                request.addHeader("X-Mobilisten-Version-Name", ChatUtils.getVersionName());
                request.addHeader("X-Mobilisten-Platform", ChatUtils.getPlatform());
                request.addHeader("X-SIQ-Channel", "android");
                request.setMethod("POST");
                // The callback is set before sending so that every outcome routes back to this
                // instance.
                request.setCallback(this);
                // a visit already requested with this ack key is not sent again
                if(!conversation.getConversationId().equals(AppState.getLastAckKey())){
                    ConnectionManager.send(request);
                }
                // The ack key and the in-progress flag are set whether or not the send above was
                // skipped.
                AppState.setLastAckKey(conversation.getConversationId());
                AppState.setAddVisitInProgress(true);
            } catch (RequestException e) {
                AppState.reset();
                ChatUtils.log("Add Visitor PEX Exception: " + e.getMessage());
            } catch (EventException e) {
                AppState.reset();
                ChatUtils.log("Add Visitor WMS Event exception " + e.getMessage());
            }
        }
    }
}
