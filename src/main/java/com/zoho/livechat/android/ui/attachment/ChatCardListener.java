package com.zoho.livechat.android.ui.attachment;

/**
 * The waiting countdown's callbacks (ChatDialog): a chat that no one answers in time is closed.
 * The chat screen's onTimerTick(long) and onEndChat() are these two under other names.
 */
public interface ChatCardListener {

    void onTick(long millisUntilFinished);

    void onTimerFinish();

}
