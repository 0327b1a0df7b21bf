/*
 * Keeps the file paths being uploaded and their progress listeners, and starts one
 * AttachmentUploader thread per path. A path stays in activeUploads from a start call until
 * finishUpload. While it is there, a second start for that path does nothing. The uploader checks
 * the list before each chunk, so calling finishUpload from outside stops a running upload.
 */
package com.zoho.livechat.android.country;

import com.zoho.livechat.android.model.ChatItem;
import com.zoho.livechat.android.model.ChatMessage;
import com.zoho.livechat.android.ui.attachment.UploadProgressListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class UploadManager {


    private static UploadManager instance;

    /**
     * Weak keys: an entry can be dropped once nothing else holds its key string, so getListener
     * may return null, which the uploader checks.
     */
    private Map<String, UploadProgressListener> progressListeners;
    /**
     * Every method here reads or changes this list only while holding its monitor.
     */
    private ArrayList<String> activeUploads;

    public UploadManager() {
        this.progressListeners = Collections.synchronizedMap(new WeakHashMap<>());
        this.activeUploads = new ArrayList<>();
    }

    public static UploadManager getInstance() {
        if (instance == null) {
            instance = new UploadManager();
        }
        return instance;
    }

    UploadProgressListener getListener(String key) {
        return progressListeners.get(key);
    }

    public boolean isUploading(String key) {
        synchronized (activeUploads) {
            return activeUploads.contains(key);
        }
    }

    public void finishUpload(String key) {
        synchronized (activeUploads) {
            activeUploads.remove(key);
        }
    }

    /**
     * A listener is stored only while an upload for key is active. Registering before startUpload
     * is ignored. The entry is keyed by the active upload's own path, so it lasts while the upload runs.
     */
    public void registerListener(ChatMessage message, String key, UploadProgressListener listener) {
        synchronized (activeUploads) {
            if (isUploading(key)) {
                // isUploading takes the same lock again, which Java allows because monitors are
                // reentrant.
                progressListeners.put(activeUploads.get(activeUploads.indexOf(key)), listener);
            }
        }
    }

    public void startUpload(ChatItem conversation, String filePath, ChatMessage message, boolean appLogs) {
        synchronized (activeUploads) {
            // The check and the add happen under one lock, so two callers with the same path start
            // only one thread.
            if (!isUploading(filePath)) {
                activeUploads.add(filePath);
                AttachmentUploader uploader = new AttachmentUploader(filePath, message, appLogs, conversation, false);
                uploader.start();
            }
        }
    }

    /**
     * Does the same as startUpload except that the last constructor argument is true.
     */
    public void startUploadWithLogs(ChatItem conversation, String filePath, ChatMessage message, boolean appLogs) {
        synchronized (activeUploads) {
            if (!isUploading(filePath)) {
                activeUploads.add(filePath);
                AttachmentUploader uploader = new AttachmentUploader(filePath, message, appLogs, conversation, true);
                uploader.start();
            }
        }
    }
}
