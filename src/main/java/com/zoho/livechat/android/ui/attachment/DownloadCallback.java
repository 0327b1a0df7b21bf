package com.zoho.livechat.android.ui.attachment;

/**
 * What a download of a received file (AttachmentDownloader) tells the row that shows it, on the
 * main thread.
 */
public interface DownloadCallback {

    /**
     * The download has reached step of steps (20).
     */
    void onProgress(int step, int steps);

    /**
     * The whole file is stored.
     */
    void onComplete();

    void onFailure();

    default void onStart() {
    }

    /**
     * The visitor stopped the download.
     */
    default void onCancel() {
    }

}
