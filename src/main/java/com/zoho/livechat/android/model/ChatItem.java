package com.zoho.livechat.android.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.zoho.livechat.android.country.AppState;
import com.zoho.livechat.android.country.ChatUtils;

/**
 * A chat as the SDK stores it. The conversation id (CONVID) is the ack key that the chat was
 * started with, and stays while the chat id moves from a placeholder to the server's.
 */
public class ChatItem {

    private String chatId, conversationId, visitorId, question, departmentId, departmentName, attenderId, attenderName, attenderEmail, lastMessage, draft;

    private long lastMessageTime;

    private int status, messageCount;

    private boolean visitor;

    /**
     * The attender's photo (its image id), and whether the attender is a bot.
     */
    private String attenderImage;

    private boolean botAttender;

    /**
     * The number the chat server gave the chat, shown on finished chats.
     */
    private String referenceNumber;

    /**
     * The chat's place in its department's queue, while it is in one.
     */
    private int queuePosition;

    private boolean inQueue;

    private int unreadCount;

    /**
     * When the chat began to wait for an operator, and when it last changed (ms).
     */
    private long waitingStartTime, updatedTime;

    /**
     * The end-chat timer: when it started (ms) and how long it runs (s); 0 when there is none.
     */
    private long timerStartTime;

    private int timer;

    /**
     * When the chat joined its department's queue (ms), and the department's average wait (ms).
     */
    private long queueStartTime, averageWaitTime;

    /**
     * When the chat was made (ms), and the row's own id.
     */
    private long createdTime;

    private String pkid;

    /**
     * Who started a proactive chat: the operator's id and name; and the attender's details.
     */
    private String senderId, senderName, attenderInfo;

    public ChatItem(String conversationId, String chatId, String visitorId, long lastMessageTime, int status) {
        this.conversationId = conversationId;
        this.chatId = chatId;
        this.visitorId = visitorId;
        this.lastMessageTime = lastMessageTime;
        this.status = status;
        this.createdTime = lastMessageTime;
    }

    public ChatItem(Cursor cursor) {
        chatId = cursor.getString(cursor.getColumnIndex("CHATID"));
        conversationId = cursor.getString(cursor.getColumnIndex("CONVID"));
        visitorId = cursor.getString(cursor.getColumnIndex("VISITORID"));
        question = cursor.getString(cursor.getColumnIndex("QUESTION"));
        departmentId = cursor.getString(cursor.getColumnIndex("DEPTID"));
        departmentName = cursor.getString(cursor.getColumnIndex("DEPTNAME"));
        attenderId = cursor.getString(cursor.getColumnIndex("ATTENDER_ID"));
        attenderName = cursor.getString(cursor.getColumnIndex("ATTENDER_NAME"));
        attenderEmail = cursor.getString(cursor.getColumnIndex("ATTENDER_EMAIL"));
        lastMessage = cursor.getString(cursor.getColumnIndex("LASTMSG"));
        lastMessageTime = cursor.getLong(cursor.getColumnIndex("LMTIME"));
        draft = cursor.getString(cursor.getColumnIndex("DRAFT"));
        status = cursor.getInt(cursor.getColumnIndex("STATUS"));
        messageCount = cursor.getInt(cursor.getColumnIndex("MSGCOUNT"));
        visitor = cursor.getInt(cursor.getColumnIndex("IS_VISITOR")) == 1;
        attenderImage = cursor.getString(cursor.getColumnIndex("ATTENDER_IMAGE"));
        botAttender = cursor.getInt(cursor.getColumnIndex("IS_BOT_ATTENDER")) == 1;
        referenceNumber = cursor.getString(cursor.getColumnIndex("REFERENCE_NO"));
        queuePosition = cursor.getInt(cursor.getColumnIndex("QUEUE_POSITION"));
        inQueue = cursor.getInt(cursor.getColumnIndex("IN_QUEUE")) == 1;
        unreadCount = cursor.getInt(cursor.getColumnIndex("UNREAD_COUNT"));
        waitingStartTime = cursor.getLong(cursor.getColumnIndex("WAITING_START_TIME"));
        updatedTime = cursor.getLong(cursor.getColumnIndex("UPDATED_TIME"));
        timerStartTime = cursor.getLong(cursor.getColumnIndex("TIMER_START_TIME"));
        timer = cursor.getInt(cursor.getColumnIndex("TIMER"));
        queueStartTime = cursor.getLong(cursor.getColumnIndex("QUEUE_START_TIME"));
        averageWaitTime = cursor.getLong(cursor.getColumnIndex("AVG_WAIT_TIME"));
        createdTime = cursor.getLong(cursor.getColumnIndex("CREATED_TIME"));
        senderId = cursor.getString(cursor.getColumnIndex("SENDER_ID"));
        senderName = cursor.getString(cursor.getColumnIndex("SENDER_NAME"));
        pkid = cursor.getString(cursor.getColumnIndex("_id"));
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("CHATID", chatId);
        values.put("CONVID", conversationId);
        values.put("VISITORID", visitorId);
        values.put("QUESTION", question);
        values.put("DEPTID", departmentId);
        values.put("DEPTNAME", departmentName);
        values.put("ATTENDER_ID", attenderId);
        values.put("ATTENDER_NAME", attenderName);
        values.put("ATTENDER_EMAIL", attenderEmail);
        values.put("LASTMSG", lastMessage);
        values.put("LMTIME", lastMessageTime);
        values.put("DRAFT", draft);
        values.put("STATUS", status);
        values.put("MSGCOUNT", messageCount);
        values.put("IS_VISITOR", visitor ? 1 : 0);
        values.put("ATTENDER_IMAGE", attenderImage);
        values.put("IS_BOT_ATTENDER", botAttender ? 1 : 0);
        values.put("REFERENCE_NO", referenceNumber);
        values.put("QUEUE_POSITION", queuePosition);
        values.put("IN_QUEUE", inQueue ? 1 : 0);
        values.put("UNREAD_COUNT", unreadCount);
        values.put("WAITING_START_TIME", waitingStartTime);
        values.put("UPDATED_TIME", updatedTime);
        values.put("TIMER_START_TIME", timerStartTime);
        values.put("TIMER", timer);
        values.put("QUEUE_START_TIME", queueStartTime);
        values.put("AVG_WAIT_TIME", averageWaitTime);
        values.put("CREATED_TIME", createdTime);
        values.put("SENDER_ID", senderId);
        values.put("SENDER_NAME", senderName);
        return values;
    }

    public String getChatId() {
        return chatId;
    }

    public String getConversationId() {
        return conversationId;
    }

    public String getVisitorId() {
        return visitorId;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getDepartmentId() {
        return departmentId;
    }

    public void setDepartmentId(String departmentId) {
        this.departmentId = departmentId;
    }

    public String getDepartmentName() {
        return departmentName;
    }

    public void setDepartmentName(String departmentName) {
        this.departmentName = departmentName;
    }

    public String getAttenderId() {
        return attenderId;
    }

    public String getAttenderName() {
        return attenderName;
    }

    public String getAttenderEmail() {
        return attenderEmail;
    }

    /**
     * The last message: JSON with mtype, sender, dname and msg, or plain text.
     */
    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public long getLastMessageTime() {
        return lastMessageTime;
    }

    public void setLastMessageTime(long lastMessageTime) {
        this.lastMessageTime = lastMessageTime;
    }

    public String getDraft() {
        return draft;
    }

    public void setDraft(String draft) {
        this.draft = draft;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getMessageCount() {
        return messageCount;
    }

    public void setMessageCount(int messageCount) {
        this.messageCount = messageCount;
    }

    /**
     * Whether the last message came from the visitor.
     */
    public boolean isVisitor() {
        return visitor;
    }

    public String getAttenderImage() {
        return attenderImage;
    }

    public boolean isBotAttender() {
        return botAttender;
    }

    public String getReferenceNumber() {
        return referenceNumber;
    }

    public int getQueuePosition() {
        return queuePosition;
    }

    public boolean isInQueue() {
        return inQueue;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public long getWaitingStartTime() {
        return waitingStartTime;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }

    public long getTimerStartTime() {
        return timerStartTime;
    }

    public int getTimer() {
        return timer;
    }

    /**
     * The server's id of the chat, or null while the chat still has a placeholder id.
     */
    public String getVisitorChatId() {
        return "temp_chid".equals(chatId) || "trigger_temp_chid".equals(chatId) ? null : chatId;
    }

    public void setAttenderId(String attenderId) {
        this.attenderId = attenderId;
    }

    public void setAttenderName(String attenderName) {
        this.attenderName = attenderName;
    }

    public void setAttenderEmail(String attenderEmail) {
        this.attenderEmail = attenderEmail;
    }

    public void setAttenderPhoto(String attenderImage) {
        this.attenderImage = attenderImage;
    }

    public void setAttenderInfo(String attenderInfo) {
        this.attenderInfo = attenderInfo;
    }

    public void setTimer(int timer) {
        this.timer = timer;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public long getQueueStartTime() {
        return queueStartTime;
    }

    public void setQueueStartTime(long queueStartTime) {
        this.queueStartTime = queueStartTime;
    }

    public long getAverageWaitTime() {
        return averageWaitTime;
    }

    /**
     * Whether the chat shows its place in the queue and the time left.
     */
    public boolean isQueueTimerEnabled() {
        return inQueue && ChatUtils.isQueueEnabled();
    }

    /**
     * How long a waiting chat waits for an operator (ms), as the app's configuration sets it.
     */
    public long getWaitingDuration() {
        return ChatUtils.getWaitingTimeout() * 1000L;
    }

    public boolean hasWaitingTimer() {
        return waitingStartTime > 0;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public String getPkid() {
        return pkid;
    }

    public String getSenderId() {
        return senderId;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    /**
     * Whether an operator started the chat (a proactive chat).
     */
    public boolean isTriggered() {
        return status == 7 || "trigger_temp_chid".equals(chatId);
    }

    /**
     * The ended chat's title: its attender, or the question it began with.
     */
    public String getTitle() {
        return attenderName != null && !attenderName.isEmpty() ? attenderName : question;
    }

    /**
     * The name the visitor gave, or null.
     */
    public String getVisitorName() {
        return AppState.getVisitorName();
    }

}
