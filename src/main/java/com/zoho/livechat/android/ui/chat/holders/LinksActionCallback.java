/*
 * Receives the outcome of a client action from the SDK's custom-action handler. It records that
 * outcome through the click listener's actions adapter as a "success" or "failure" result for that
 * listener's chat message and this request. The overloads without a message store a null status
 * message.
 */
package com.zoho.livechat.android.ui.chat.holders;

import com.zoho.livechat.android.ActionRequest;
import com.zoho.livechat.android.listeners.SalesIQCustomActionListener;

class LinksActionCallback implements SalesIQCustomActionListener {
    LinksActionCallback(LinksActionClickListener listener, ActionRequest actionRequest) {
        this.clickListener = listener;
        this.actionRequest = actionRequest;
    }

    /**
     * Supplies both the adapter that saves the result and the chat message the result is stored
     * against.
     */
    final LinksActionClickListener clickListener;
    final ActionRequest actionRequest;

    @Override
    public void onFailure() {
        clickListener.actionsAdapter.saveActionResult(clickListener.chatMessage, actionRequest, "failure", null);
    }

    @Override
    public void onSuccess() {
        clickListener.actionsAdapter.saveActionResult(clickListener.chatMessage, actionRequest, "success", null);
    }

    @Override
    public void onFailure(String message) {
        clickListener.actionsAdapter.saveActionResult(clickListener.chatMessage, actionRequest, "failure", message);
    }

    @Override
    public void onSuccess(String message) {
        clickListener.actionsAdapter.saveActionResult(clickListener.chatMessage, actionRequest, "success", message);
    }
}
