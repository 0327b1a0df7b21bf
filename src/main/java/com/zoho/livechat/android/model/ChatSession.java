/*
 * Holds a chat session's ids and details as strings. Each of the two constructors fills its own
 * subset of fields, and the fields it leaves out stay null, so a getter can return null depending
 * on which constructor was used.
 */
package com.zoho.livechat.android.model;

public class ChatSession {

    private String sessionId, visitorId, status, chatType, startTime, endTime, departmentId, queueId;
    /**
     * visitorName and visitorPhone have no getters here and are reachable only from this package.
     */
    String visitorName, visitorEmail, visitorPhone;

    /**
     * Leaves status, chat type, start and end times, department and queue null.
     */
    public ChatSession(String sessionId, String visitorId, String visitorName, String visitorEmail, String visitorPhone) {
        super();
        this.sessionId = sessionId;
        this.visitorId = visitorId;
        this.visitorName = visitorName;
        this.visitorEmail = visitorEmail;
        this.visitorPhone = visitorPhone;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getDepartmentId() {
        return departmentId;
    }

    public String getQueueId() {
        return queueId;
    }

    public String getEndTime() {
        return endTime;
    }

    /**
     * Parameters take endTime before startTime. The visitor name, email and phone stay null, so
     * getVisitorEmail returns null for sessions built this way.
     */
    public ChatSession(String sessionId, String visitorId, String endTime, String startTime, String chatType, String departmentId, String status, String queueId) {
        super();
        this.sessionId = sessionId;
        this.visitorId = visitorId;
        this.chatType = chatType;
        this.departmentId = departmentId;
        this.status = status;
        this.queueId = queueId;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getVisitorId() {
        return visitorId;
    }

    public String getVisitorEmail() {
        return visitorEmail;
    }

    public String getStatus() {
        return status;
    }


}
