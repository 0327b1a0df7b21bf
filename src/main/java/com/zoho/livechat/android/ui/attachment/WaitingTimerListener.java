package com.zoho.livechat.android.ui.attachment;

/**
 * The waiting countdown's callbacks (WaitingTimer): a chat that no one answers in time is closed.
 */
public interface WaitingTimerListener {

    void onTick(long millisUntilFinished);

    void onTimerFinish();

}
