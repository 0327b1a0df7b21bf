package com.zoho.livechat.android.ui.attachment;

import com.zoho.livechat.android.model.ChatMessage2;

/**
 * Taps on the chat's message rows. The chat screen implements it.
 */
public interface CardClickListener {

    void onMessageLongClick(ChatMessage2 message);

    /** The button of the pre-chat form's inline message. */
    void onLogClick();

    /** The button under an operator's request for the app's logs. */
    void onRequestLogClicked();

}
