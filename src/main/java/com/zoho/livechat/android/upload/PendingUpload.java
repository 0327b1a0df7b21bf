package com.zoho.livechat.android.upload;

import java.io.File;

/**
 * A photo or screenshot taken for the chat while it was closed, waiting to be sent.
 */
public class PendingUpload {

    /**
     * The visitor chose to share a screenshot: the chat screen closes so that the screen to share
     * can be taken.
     */
    public static boolean screenshotMode;

    public static boolean hasImage;

    public static File image;

    /**
     * An upload of the pending file is running, and the file it sends.
     */
    public static boolean isUploading;

    public static File pendingFile;

}
