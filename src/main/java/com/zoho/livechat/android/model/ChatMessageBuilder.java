package com.zoho.livechat.android.model;

/**
 * Builds a new ChatMessage2.
 */
public class ChatMessageBuilder {

    private final ChatMessage2 message = new ChatMessage2();

    public ChatMessageBuilder(String conversationId, String chatId, int messageType, String sender, long time, long modifiedTime, int status) {
        message.conversationId = conversationId;
        message.chatId = chatId;
        message.messageType = messageType;
        message.sender = sender;
        message.time = time;
        message.modifiedTime = modifiedTime;
        message.status = status;
    }

    public ChatMessageBuilder setMessage(String text) {
        message.message = text;
        return this;
    }

    public ChatMessageBuilder setSenderName(String senderName) {
        message.senderName = senderName;
        return this;
    }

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

    public ChatMessage2 build() {
        return message;
    }

}
