package com.zoho.livechat.android.ui;

import android.os.CountDownTimer;

import com.zoho.livechat.android.ui.attachment.EndChatTimerListener;

/**
 * The countdown before the chat is ended: it reports the whole seconds left each tick, and its
 * end, when the banner goes.
 */
public class EndChatTimer extends CountDownTimer {

    private EndChatTimerListener listener;

    public EndChatTimer(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }

    public void setListener(EndChatTimerListener listener) {
        this.listener = listener;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        listener.onTick((int) (millisUntilFinished / 1000));
    }

    @Override
    public void onFinish() {
        listener.hideBanner();
    }

}
