package com.zoho.livechat.android.country;

import java.util.HashMap;
import java.util.Map;

/**
 * Where each voice message of the chat stands (ms played), by its key, and the row that shows
 * it; kept while its row is recycled. Used on the main thread.
 */
public class AudioProgressTracker {

    public interface ProgressListener {

        /**
         * The message has played to progressMs; hasCompleted when it has stopped (ended, or
         * another message plays).
         */
        void onProgress(int progressMs, boolean hasCompleted);
    }

    private static final Map<String, Integer> progress = new HashMap<>();

    private static final Map<String, ProgressListener> listeners = new HashMap<>();

    public static int getProgress(String key) {
        Integer progressMs = progress.get(key);
        return progressMs == null ? 0 : progressMs;
    }

    public static void setProgress(String key, int progressMs) {
        progress.put(key, progressMs);
    }

    public static void setListener(String key, ProgressListener listener) {
        listeners.put(key, listener);
    }

    public static ProgressListener getListener(String key) {
        return listeners.get(key);
    }

}
