package com.zoho.commons;

import android.os.CountDownTimer;

import com.zoho.livechat.android.ActionState;
import com.zoho.livechat.android.listeners.LoaderTimerListener;

/**
 * Counts down what is left of a pending client action's time-out; at the end its listener marks
 * the action timed out.
 */
public class ActionCountDownTimer extends CountDownTimer {

    private final ActionState state;

    private LoaderTimerListener listener;

    public ActionCountDownTimer(long millisInFuture, long interval, ActionState state) {
        super(millisInFuture, interval);
        this.state = state;
    }

    public void setListener(LoaderTimerListener listener) {
        this.listener = listener;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        if (listener != null) {
            listener.onTick((int) (millisUntilFinished / 1000));
        }
    }

    @Override
    public void onFinish() {
        if (listener != null) {
            listener.onFinish(state);
        }
    }

}
