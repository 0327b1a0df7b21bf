package com.zoho.livechat.android.ui.attachment;

/**
 * The chat screen's end-chat countdown (ChatListAdapter) and its voice recorder.
 */
public interface AttachmentListener {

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
