package com.zoho.livechat.android.listeners;

import com.zoho.livechat.android.ActionState;

/**
 * A pending client action's countdown (ActionCountDownTimer).
 */
public interface LoaderTimerListener {

    void onTick(int secondsLeft);

    void onFinish(ActionState state);

}
