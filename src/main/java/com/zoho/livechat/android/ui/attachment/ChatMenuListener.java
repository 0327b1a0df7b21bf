package com.zoho.livechat.android.ui.attachment;

/**
 * The queue countdown's callbacks: the time left until the chat's turn, and the countdown running
 * out, when the stored chat is stamped and its wait worked out again. The chat screen's
 * onQueueTimeUpdated(long) and recalculateQueue() are these two under other names.
 */
public interface ChatMenuListener {

    void onTimeUpdate(long millisUntilFinished);

    void onTimerUpdate();

}
