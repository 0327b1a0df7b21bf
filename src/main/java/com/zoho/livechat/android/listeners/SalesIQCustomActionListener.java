package com.zoho.livechat.android.listeners;

/**
 * What the host app's handler of a client action calls when the action is done; the message, if
 * given, is shown on the card's button.
 */
public interface SalesIQCustomActionListener {

    void onSuccess();

    void onSuccess(String message);

    void onFailure();

    void onFailure(String message);

}
