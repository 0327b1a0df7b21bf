package com.zoho.livechat.android.country;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads the files the chat receives, one thread a file, keyed by the file's address.
 */
public class AttachmentDownloader {

    private static final AttachmentDownloader INSTANCE = new AttachmentDownloader();

    private final Map<String, Thread> downloads = new ConcurrentHashMap<>();

    public static AttachmentDownloader getInstance() {
        return INSTANCE;
    }

    /**
     * Stops every download that runs.
     */
    public void cancelAll() {
        for (Thread download : downloads.values()) {
            download.interrupt();
        }
        downloads.clear();
    }

}
