package com.zoho.livechat.android.ui;

import android.os.CountDownTimer;

import com.zoho.livechat.android.ui.attachment.QueueTimerListener;

/**
 * The countdown to a queued chat's turn. It reports the time left each tick, and its end, when
 * the wait is worked out again.
 */
public class QueueTimer extends CountDownTimer {

    private QueueTimerListener listener;

    public QueueTimer(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }

    public void setListener(QueueTimerListener listener) {
        this.listener = listener;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        listener.onTimeUpdate(millisUntilFinished);
    }

    @Override
    public void onFinish() {
        listener.onQueueTimerFinish();
    }

}
