package com.zoho.livechat.android.country;

import android.media.MediaPlayer;
import android.net.Uri;

import com.zoho.livechat.android.LiveChatSdk;

import java.io.IOException;

/**
 * Plays the chat's voice messages, one at a time, each by its key; tells AudioProgressTracker
 * where it stands about every 100 ms.
 */
public class AudioPlayer {

    private static MediaPlayer player;

    private static String currentKey;

    private static final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (player != null && player.isPlaying()) {
                report(currentKey, player.getCurrentPosition(), false);
                LiveChatSdk.getInstance().getMainHandler().postDelayed(this, 100);
            }
        }
    };

    public static boolean isPlaying(String key) {
        return player != null && key.equals(currentKey) && player.isPlaying();
    }

    /**
     * The key of the message that plays or was paused last, or null.
     */
    public static String getCurrentKey() {
        return currentKey;
    }

    /**
     * Plays the key's file from positionMs, or pauses it when positionMs is -1. A message that
     * played before stops.
     */
    public static void updatePlayback(final String key, Uri file, int positionMs) {
        LiveChatSdk.getInstance().getMainHandler().removeCallbacks(tick);
        if (positionMs == -1) {
            if (player != null && key.equals(currentKey)) {
                player.pause();
                AudioProgressTracker.setProgress(key, player.getCurrentPosition());
            }
            return;
        }
        try {
            if (player == null || !key.equals(currentKey)) {
                release();
                player = new MediaPlayer();
                player.setDataSource(LiveChatSdk.getInstance().getContext(), file);
                player.prepare();
                currentKey = key;
                player.setOnCompletionListener(mediaPlayer -> {
                    LiveChatSdk.getInstance().getMainHandler().removeCallbacks(tick);
                    report(key, 0, true);
                });
            }
            player.seekTo(positionMs);
            player.start();
            tick.run();
        } catch (IOException e) {
            ChatUtils.logException(e);
            release();
        }
    }

    private static void report(String key, int progressMs, boolean hasCompleted) {
        AudioProgressTracker.setProgress(key, progressMs);
        AudioProgressTracker.ProgressListener listener = AudioProgressTracker.getListener(key);
        if (listener != null) {
            listener.onProgress(progressMs, hasCompleted);
        }
    }

    /**
     * Stops what plays and frees the player.
     */
    public static void release() {
        LiveChatSdk.getInstance().getMainHandler().removeCallbacks(tick);
        if (player != null) {
            player.release();
            player = null;
        }
        currentKey = null;
    }

}
