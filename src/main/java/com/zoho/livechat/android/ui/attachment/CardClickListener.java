package com.zoho.livechat.android.ui.attachment;

import com.zoho.livechat.android.model.ChatMessage;

import java.io.File;

/**
 * Taps on the chat's messages: the chat screen (ChatFragment) acts on them.
 */
public interface CardClickListener {

    /**
     * A long press on a text message copies it.
     */
    void onMessageLongClick(ChatMessage message);

    /**
     * The button of the pre-chat form's inline message.
     */
    void onLogClick();

    /**
     * The visitor agrees to send the app's log that the operator asked for.
     */
    void onRequestLogClicked();

    /**
     * A failed message: the sheet that resends, copies or deletes it.
     */
    void onRetry(ChatMessage message, int position);

    /**
     * A tap on a chat image opens it full screen.
     */
    void onMessageClick(ChatMessage message);

    /**
     * A bot card's image: full screen.
     */
    void onImageClick(ChatMessage message);

    void onCardImageClick(ChatMessage message, int position);

    /**
     * Opens a received file (or a video) with an app that can show it.
     */
    void onFileClick(File file);

    /**
     * A received file could not be downloaded.
     */
    void onDownloadError();

}
