/*
 * Passes the app's answer to a client action back to the card adapter. Each of the four callbacks
 * stores the outcome for the tapped message and action as "success" or "failure", along with the
 * custom response text or null when there is none.
 */
package com.zoho.livechat.android.ui.chat.holders;

import com.zoho.livechat.android.ActionRequest;
import com.zoho.livechat.android.listeners.SalesIQCustomActionListener;

class ImageCardActionCallback implements SalesIQCustomActionListener {
    /**
     * Kept so the callback can reach the adapter and message at the moment the app replies.
     */
    final ImageCardActionClickListener clickListener;
    /**
     * The same request object that was handed to the app, so the stored result matches the tapped
     * row.
     */
    final ActionRequest action;
    ImageCardActionCallback(ImageCardActionClickListener clickListener, ActionRequest action) {
        this.clickListener = clickListener;
        this.action = action;
    }

    @Override
    public void onFailure() {
        clickListener.adapter.storeActionResult(clickListener.chatMessage, action, "failure", null);
    }
    @Override
    public void onSuccess() {
        clickListener.adapter.storeActionResult(clickListener.chatMessage, action, "success", null);
    }
    @Override
    public void onFailure(String customResponse) {
        clickListener.adapter.storeActionResult(clickListener.chatMessage, action, "failure", customResponse);
    }
    @Override
    public void onSuccess(String customResponse) {
        clickListener.adapter.storeActionResult(clickListener.chatMessage, action, "success", customResponse);
    }
}
