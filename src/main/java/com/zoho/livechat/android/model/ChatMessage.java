/*
 * A chat message that moves between a database row and ContentValues using the same column names.
 * PAYLOAD, ATTACHMENT and META hold JSON text, which is parsed back into MessagePayload,
 * MessageAttachment and MessageMeta on read. The flag methods derive their answers from meta and
 * payload, and isBot also uses the chat that ChatUtils looks up by chatId.
 */
package com.zoho.livechat.android.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.data.json.parser.JsonParser;
import com.zoho.livechat.android.provider.MessageContract;

import java.util.Hashtable;

/**
 * A message of a chat as the SDK stores it. ChatMessageBuilder makes new ones.
 */
public class ChatMessage {

    String messageId, conversationId, chatId, sender, senderName, message;

    /**
     * Both are int codes; isPending compares status with the value of
     * MessageContract.MessageStatus.ONPROGRESS.
     */
    int messageType, status;

    long time, modifiedTime;

    /**
     * Stored in IS_VISITOR as 1 or 0; reading treats only 1 as true.
     */
    boolean visitor;

    MessagePayload payload;

    MessageAttachment attachment;

    MessageMeta meta;

    /**
     * Leaves every field at its default, so code in this package can fill the fields directly.
     */
    ChatMessage() {
    }

    public ChatMessage(Cursor cursor) {
        messageId = cursor.getString(cursor.getColumnIndex("MSGID"));
        conversationId = cursor.getString(cursor.getColumnIndex("CONVID"));
        chatId = cursor.getString(cursor.getColumnIndex("CHATID"));
        sender = cursor.getString(cursor.getColumnIndex("SENDER"));
        senderName = cursor.getString(cursor.getColumnIndex("DNAME"));
        message = cursor.getString(cursor.getColumnIndex("MESSAGE"));
        messageType = cursor.getInt(cursor.getColumnIndex("TYPE"));
        status = cursor.getInt(cursor.getColumnIndex("STATUS"));
        time = cursor.getLong(cursor.getColumnIndex("STIME"));
        modifiedTime = cursor.getLong(cursor.getColumnIndex("MTIME"));
        visitor = cursor.getInt(cursor.getColumnIndex("IS_VISITOR")) == 1;
        // Any parse result that is not a Hashtable, such as a list or a scalar, leaves that field
        // null instead of failing.
        Object value = JsonParser.parse(cursor.getString(cursor.getColumnIndex("PAYLOAD")));
        payload = value instanceof Hashtable ? new MessagePayload((Hashtable) value) : null;
        value = JsonParser.parse(cursor.getString(cursor.getColumnIndex("ATTACHMENT")));
        attachment = value instanceof Hashtable ? new MessageAttachment((Hashtable) value) : null;
        value = JsonParser.parse(cursor.getString(cursor.getColumnIndex("META")));
        meta = value instanceof Hashtable ? new MessageMeta((Hashtable) value) : null;
        // A "card" map in the payload is handed to meta, which is created empty if none was
        // stored, so getDisplayCard can fall back on it when meta has no "display_card". That card
        // is not part of meta's toHashtable, so it is not written to META; it is rebuilt from
        // PAYLOAD on each read.
        if (payload != null && payload.toHashtable().get("card") instanceof Hashtable) {
            meta = meta == null ? new MessageMeta(new Hashtable()) : meta;
            meta.setPayloadCard((Hashtable) payload.toHashtable().get("card"));
        }
    }

    /**
     * Mirrors the Cursor constructor. A missing payload, attachment or meta is written as a null
     * column, and otherwise as its toString JSON, which the constructor parses back.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("MSGID", messageId);
        values.put("CONVID", conversationId);
        values.put("CHATID", chatId);
        values.put("SENDER", sender);
        values.put("DNAME", senderName);
        values.put("MESSAGE", message);
        values.put("TYPE", messageType);
        values.put("STATUS", status);
        values.put("STIME", time);
        values.put("MTIME", modifiedTime);
        values.put("IS_VISITOR", visitor ? 1 : 0);
        values.put("PAYLOAD", payload == null ? null : payload.toString());
        values.put("ATTACHMENT", attachment == null ? null : attachment.toString());
        values.put("META", meta == null ? null : meta.toString());
        return values;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getChatId() {
        return chatId;
    }

    public String getSender() {
        return sender;
    }

    public String getDisplayName() {
        return senderName;
    }

    public String getMessage() {
        return message;
    }

    public int getMessageType() {
        return messageType;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public MessageAttachment getAttachment() {
        return attachment;
    }

    public MessageMeta getMeta() {
        return meta;
    }

    public void setMeta(MessageMeta meta) {
        this.meta = meta;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setAttachment(MessageAttachment attachment) {
        this.attachment = attachment;
    }

    public boolean isVisitor() {
        return visitor;
    }

    public MessagePayload getPayload() {
        return payload;
    }

    public boolean hasPayload() {
        return payload != null;
    }

    /**
     * Whether the message is still being worked on (a bot's reply in progress).
     */
    public boolean isPending() {
        return status == MessageContract.MessageStatus.ONPROGRESS.getValue();
    }

    /**
     * Whether the message asks the visitor to answer with its card's choices; a card that asks for
     * text is answered in the input bar.
     */
    public boolean isInputRequired() {
        // True only when meta has an input card whose "options" value is non-null; an empty
        // options list still counts.
        return meta != null && meta.getOptions() != null;
    }

    /**
     * Whether the message offers the visitor an action (its payload).
     */
    public boolean isActionable() {
        // Same test as hasPayload.
        return payload != null;
    }

    /**
     * The action a bot's message offers, as its meta gives it, or null.
     */
    public MessageMeta.Action getAction() {
        return meta == null ? null : meta.getAction();
    }

    /**
     * A bot's message: its sender is the chat's attender, and the chat records that attender as
     * a bot.
     */
    public boolean isBot() {
        // Looks up the chat on every call. The result is false when chatId is null, no chat is
        // found, the chat is not attended by a bot, or sender is null or differs from the attender
        // id; for example, sender "a1" with a bot attender "a1" gives true.
        ChatItem chat = chatId == null ? null : ChatUtils.getChat(chatId);
        return chat != null && chat.isBotAttender() && sender != null && sender.equals(chat.getAttenderId());
    }

}
