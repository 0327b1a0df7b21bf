/*
 * Each instance ties one click listener to one ActionRequest. Whichever result method the app's
 * handler calls, updateResult saves the outcome in that listener's adapter against that listener's
 * chat message.
 */
package com.zoho.livechat.android.ui.chat.holders;

import com.zoho.livechat.android.ActionRequest;
import com.zoho.livechat.android.listeners.SalesIQCustomActionListener;

/**
 * Passes the app handler's result to the adapter, which stores it as "success" or "failure" with
 * an optional message.
 */
class ArticlesActionCallback implements SalesIQCustomActionListener {
    /**
     * Identifies which action the saved result belongs to.
     */
    final ActionRequest request;

    private final ArticlesActionClickListener clickListener;

    ArticlesActionCallback(ArticlesActionClickListener clickListener, ActionRequest request) {
        this.clickListener = clickListener;
        this.request = request;
    }

    @Override
    public void onFailure() {
        // The variants without a message pass null as the message.
        updateResult("failure", null);
    }

    @Override
    public void onSuccess() {
        updateResult("success", null);
    }

    @Override
    public void onFailure(String message) {
        updateResult("failure", message);
    }

    @Override
    public void onSuccess(String message) {
        updateResult("success", message);
    }

    private void updateResult(String result, String message) {
        clickListener.adapter.saveActionResult(clickListener.chatMessage, request, result, message);
    }
}
