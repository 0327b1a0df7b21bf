package com.zoho.livechat.android.ui.attachment;

/**
 * An upload's progress: step of steps.
 */
public interface UploadProgressListener {

    void onProgress(int step, int steps);

}
