package com.zoho.livechat.android.settings;

/**
 * Time for the SDK, and the handlers that store what the chat server answers.
 */
public class TimeUtils {

    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

}
