package com.zoho.livechat.android.country;

import android.media.MediaPlayer;

/**
 * Plays the chat's voice messages, one at a time.
 */
public class AudioPlayer {

    private static MediaPlayer player;

    /**
     * Stops what plays and frees the player.
     */
    public static void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

}
