package com.zoho.livechat.android.ui.attachment;

/**
 * The queue countdown's callbacks (QueueTimer): the time left until the chat's turn, and the
 * countdown running out, when the stored chat is stamped and its wait worked out again.
 */
public interface QueueTimerListener {

    void onTimeUpdate(long millisUntilFinished);

    void onQueueTimerFinish();

}
