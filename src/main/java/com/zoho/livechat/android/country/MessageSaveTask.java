/*
 * Saves a message after a short typing delay and refreshes the chat screens. The constructor
 * builds the message as DELIVERED, with the timestamp as its id, and adds it to AppState's pending
 * list at once. run adds a typing entry, updates the chat's last message and broadcasts a list
 * refresh, then waits 1.5 seconds. It then removes the typing entry, saves the message, takes it
 * off the pending list, may set a form draft and broadcasts a chat refresh. run sleeps twice for
 * 1.5 seconds, blocking whichever thread calls it.
 */
package com.zoho.livechat.android.country;

import android.content.ContentResolver;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zoho.livechat.android.LiveChatSdk;
import com.zoho.livechat.android.model.ChatItem;
import com.zoho.livechat.android.model.ChatMessage;
import com.zoho.livechat.android.model.ChatMessageBuilder;
import com.zoho.livechat.android.model.MessagePayload;
import com.zoho.livechat.android.provider.ChatDatabase;
import com.zoho.livechat.android.provider.MessageContract;
import com.zoho.livechat.android.settings.UiUtils;

public class MessageSaveTask implements Runnable {

    private long timestamp;
    private String chatId;
    private String senderName;
    private MessagePayload payload;
    private int messageType;
    private String draftField;
    private boolean isVisitor;
    private Intent broadcastIntent;
    private String conversationId;
    private String messageText;
    private ChatMessage pendingMessage;

    public MessageSaveTask(String messageText, long timestamp, String conversationId, String chatId,  String senderName, MessagePayload payload, int messageType, String draftField, boolean isVisitor, String senderId) {
        this.timestamp = timestamp;
        this.conversationId = conversationId;
        this.chatId = chatId;
        this.senderName = senderName;
        this.payload = payload;
        this.messageType = messageType;
        this.draftField = draftField;
        this.isVisitor = isVisitor;
        this.messageText = messageText;

        // The id is the timestamp as text, so two messages with equal timestamps get equal ids;
        // meta is null when there is no payload.
        this.pendingMessage = new ChatMessageBuilder(conversationId, chatId, messageType, senderId, timestamp, timestamp, MessageContract.MessageStatus.DELIVERED.getValue())
                .setMessage(messageText)
                .setSenderName(senderName)
                .setVisitor(isVisitor)
                .setMessageId(String.valueOf(timestamp))
                .setPayload(payload)
                .setMeta(payload == null ? null : payload.toHashtable())
                .build();
        // Added before run, so the message counts as pending from the moment the task is built
        // until run saves it.
        AppState.addPendingMessage(this.pendingMessage);
    }

    @Override
    public void run() {
        ChatUtils.addTypingMessage(conversationId, chatId, senderName, timestamp);
        ChatUtils.updateLastMessage(conversationId, chatId, timestamp, messageText, senderName, payload, isVisitor);

        this.broadcastIntent = new Intent("receivelivechat");
        this.broadcastIntent.putExtra("message", "refreshchatlist");
        this.broadcastIntent.putExtra("chid", this.chatId);
        // The first broadcast asks for a chat list refresh; the one after the delay asks for the
        // chat itself.
        LocalBroadcastManager.getInstance(LiveChatSdk.getInstance().getContext()).sendBroadcast(broadcastIntent);

        try {
            // If this sleep is interrupted, the rest of the block is skipped: the typing entry
            // stays, and the message is neither saved nor removed from the pending list.
            Thread.sleep(1500L);
            ChatUtils.removeTypingMessage(this.chatId);

            ContentResolver contentResolver = LiveChatSdk.getInstance().getContext().getContentResolver();
            ChatDatabase.INSTANCE.updateMessage(contentResolver, this.pendingMessage);

            AppState.removePendingMessage(this.pendingMessage);

            // Only these three field names are handled, in any letter case. An empty name is
            // treated as unset, while email and phone are used as stored, so an empty string still
            // becomes the draft for them.
            if (draftField != null) {
                String draftValue = null;
                if (draftField.equalsIgnoreCase("visitor_name")) {
                    draftValue = UiUtils.getPreferences().getString("livechatname", null);
                    if (ChatUtils.isEmpty(draftValue)) {
                        draftValue = null;
                    }
                } else if (draftField.equalsIgnoreCase("visitor_email")) {
                    draftValue = UiUtils.getPreferences().getString("livechatemail", null);
                } else if (draftField.equalsIgnoreCase("visitor_phone")) {
                    draftValue = UiUtils.getPreferences().getString("livechatphone", null);
                }

                if (draftValue != null) {
                    // A missing chat leaves the draft unset.
                    ChatItem chatItem = ChatUtils.getChat(chatId);
                    if (chatItem != null) {
                        chatItem.setDraft(draftValue);
                        ChatDatabase.INSTANCE.updateChat(contentResolver , chatItem);

                        ChatUtils.log("Form Draft | Updated draft in Runnable");
                    }
                }
            }

            this.broadcastIntent = new Intent("receivelivechat");
            this.broadcastIntent.putExtra("message", "refreshchat");
            this.broadcastIntent.putExtra("chid", this.chatId);
            LocalBroadcastManager.getInstance(LiveChatSdk.getInstance().getContext()).sendBroadcast(broadcastIntent);

        } catch (InterruptedException e) {
            ChatUtils.logException(e);
        }

        try {
            // A second pause after the last broadcast that holds this thread for another 1.5
            // seconds.
            Thread.sleep(1500L);
        } catch (InterruptedException e) {
            ChatUtils.logException(e);
        }

    }
}
