package com.zoho.livechat.android.ui.attachment;

/**
 * The chat screen's end-chat countdown (EndChatTimer) and its voice recorder.
 */
public interface EndChatTimerListener {

    /**
     * The chat ends in that many seconds.
     */
    void onTick(int secondsRemaining);

    /**
     * The end-chat countdown ran out.
     */
    void hideBanner();

    /**
     * The voice recorder stopped.
     */
    void onStopped();

}
