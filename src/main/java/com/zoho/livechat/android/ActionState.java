package com.zoho.livechat.android;

import com.zoho.commons.ActionCountDownTimer;

/**
 * A client action started from a bot card: in progress since startTime, or finished with status
 * ("success", "failure" or "timeout") and the message to show.
 */
public class ActionState {

    public String chatId, id, name, label, clientActionName, status, statusMessage;

    public boolean inProgress;

    public long startTime;

    public ActionCountDownTimer timer;

    public ActionState(String chatId, String id, String name, String label, String clientActionName, boolean inProgress, String status, String statusMessage, long startTime, ActionCountDownTimer timer) {
        this.chatId = chatId;
        this.id = id;
        this.name = name;
        this.label = label;
        this.clientActionName = clientActionName;
        this.inProgress = inProgress;
        this.status = status;
        this.statusMessage = statusMessage;
        this.startTime = startTime;
        this.timer = timer;
    }

}
