package com.zoho.livechat.android.country;

import com.zoho.livechat.android.LiveChatSdk;
import com.zoho.livechat.android.ui.attachment.DownloadCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Downloads the files the chat receives, one thread a file, keyed by the file's address.
 */
public class AttachmentDownloader {

    private static final AttachmentDownloader INSTANCE = new AttachmentDownloader();

    private final Map<String, Thread> downloads = new ConcurrentHashMap<>();

    private final Map<String, DownloadCallback> callbacks = new ConcurrentHashMap<>();

    public static AttachmentDownloader getInstance() {
        return INSTANCE;
    }

    public boolean isDownloading(String url) {
        return downloads.containsKey(url);
    }

    /**
     * The callback hears of the download of url from now on, instead of an earlier one.
     */
    public void registerListener(String url, DownloadCallback callback) {
        callbacks.put(url, callback);
    }

    /**
     * Downloads url into the stored file of that name (FileStorage), of size bytes, unless it
     * downloads already; callback, when not null, hears of it.
     */
    public void startDownload(final String url, final String fileName, final long size, DownloadCallback callback) {
        if (callback != null) {
            registerListener(url, callback);
        }
        if (downloads.containsKey(url)) {
            return;
        }
        Thread download = new Thread(() -> download(url, FileStorage.INSTANCE.getFile(fileName), size), "attachment-download");
        downloads.put(url, download);
        download.start();
    }

    /**
     * Stops the download of url; what it stored so far is dropped.
     */
    public void cancelDownload(String url) {
        Thread download = downloads.remove(url);
        if (download != null) {
            download.interrupt();
            post(url, DownloadCallback::onCancel);
        }
    }

    /**
     * Stops every download that runs, and forgets the rows that listened (their screen is gone).
     */
    public void cancelAll() {
        for (Thread download : downloads.values()) {
            download.interrupt();
        }
        downloads.clear();
        callbacks.clear();
    }

    private void download(String url, File file, long size) {
        post(url, DownloadCallback::onStart);
        boolean stored = false;
        try {
            HttpURLConnection connection = ChatUtils.prepareConnection((HttpURLConnection) new URL(url).openConnection());
            ChatUtils.log("Attachment download | status code: " + connection.getResponseCode());
            if (connection.getResponseCode() == 200) {
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    long total = 0;
                    int step = 0;
                    for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                        if (downloads.get(url) != Thread.currentThread()) {
                            throw new InterruptedIOException("download cancelled");
                        }
                        out.write(buffer, 0, n);
                        total += n;
                        // Progress is told in 20 steps of the file's size, each step once.
                        int reached = size > 0 ? (int) Math.min(20, total * 20 / size) : 0;
                        if (reached > step) {
                            step = reached;
                            final int current = step;
                            post(url, callback -> callback.onProgress(current, 20));
                        }
                    }
                }
                stored = true;
            }
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
        if (!stored) {
            file.delete();
        }
        final Thread download = Thread.currentThread();
        final Consumer<DownloadCallback> end = stored ? DownloadCallback::onComplete : DownloadCallback::onFailure;
        // The download ends on the main thread, so a row bound before then hears of the end. A
        // cancelled download has been told already.
        LiveChatSdk.getInstance().getMainHandler().post(() -> {
            DownloadCallback callback = callbacks.get(url);
            if (downloads.remove(url, download) && callback != null) {
                end.accept(callback);
            }
        });
    }

    private void post(final String url, final Consumer<DownloadCallback> event) {
        LiveChatSdk.getInstance().getMainHandler().post(() -> {
            DownloadCallback callback = callbacks.get(url);
            if (callback != null) {
                event.accept(callback);
            }
        });
    }

}
