package com.zoho.livechat.android.ui;

import android.os.CountDownTimer;

import com.zoho.livechat.android.ui.attachment.WaitingTimerListener;

/**
 * The countdown of a waiting chat. It runs on the thread that starts it (the main thread) and
 * reports each tick and its end to the listener.
 */
public class WaitingTimer extends CountDownTimer {

    private WaitingTimerListener listener;

    public WaitingTimer(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }

    public void setListener(WaitingTimerListener listener) {
        this.listener = listener;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        listener.onTick(millisUntilFinished);
    }

    @Override
    public void onFinish() {
        listener.onTimerFinish();
    }

}
