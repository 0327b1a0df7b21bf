/*
 * Fills one ChatMessage: the constructor sets the required fields, and each setter writes one
 * optional field and returns the builder so calls can be chained. The visitor flag follows the
 * sender: a sender starting with "$" marks the message as the visitor's. The constructor and
 * setSenderId both derive it this way, and setVisitor overrides it, so the last of these calls
 * wins.
 */
package com.zoho.livechat.android.model;

import java.util.Hashtable;

/**
 * Builds a new ChatMessage.
 */
public class ChatMessageBuilder {

    /**
     * Created once per builder and never replaced, so setter calls made after build still change
     * the message that build returned.
     */
    private final ChatMessage message = new ChatMessage();

    public ChatMessageBuilder(String conversationId, String chatId, int messageType, String sender, long time, long modifiedTime, int status) {
        message.conversationId = conversationId;
        message.chatId = chatId;
        message.messageType = messageType;
        message.sender = sender;
        message.time = time;
        message.modifiedTime = modifiedTime;
        message.status = status;
        // The visitor's own messages are sent as "$" and an id.
        message.visitor = sender != null && sender.startsWith("$");
    }

    public ChatMessageBuilder setMessage(String text) {
        message.message = text;
        return this;
    }

    public ChatMessageBuilder setSenderName(String senderName) {
        message.senderName = senderName;
        return this;
    }

    /**
     * A later setSenderId recomputes this flag from the sender id.
     */
    public ChatMessageBuilder setVisitor(boolean visitor) {
        message.visitor = visitor;
        return this;
    }

    public ChatMessageBuilder setMessageId(String messageId) {
        message.messageId = messageId;
        return this;
    }

    public ChatMessageBuilder setPayload(MessagePayload payload) {
        message.payload = payload;
        return this;
    }

    public ChatMessageBuilder setSenderId(String senderId) {
        message.sender = senderId;
        message.visitor = senderId != null && senderId.startsWith("$");
        return this;
    }

    public ChatMessageBuilder setMeta(Hashtable meta) {
        // Passing null clears any meta set before, including visitor info.
        message.meta = meta == null ? null : new MessageMeta(meta);
        return this;
    }

    /**
     * The visitor's name, email and phone, which go to the server with the message's meta.
     */
    public ChatMessageBuilder setVisitorInfo(Hashtable visitorInfo) {
        // Merges into the current meta, or into an empty table when there is none. A later setMeta
        // replaces the whole meta and drops the visitor info.
        Hashtable meta = message.meta == null ? new Hashtable() : message.meta.toHashtable();
        meta.put("visitor_info", visitorInfo);
        message.meta = new MessageMeta(meta);
        return this;
    }

    public ChatMessageBuilder setAttachment(MessageAttachment attachment) {
        message.attachment = attachment;
        return this;
    }

    /**
     * Returns the same object on every call, without copying it.
     */
    public ChatMessage build() {
        return message;
    }

}
