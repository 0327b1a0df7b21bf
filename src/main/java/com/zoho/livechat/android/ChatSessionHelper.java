package com.zoho.livechat.android;

import android.app.NotificationManager;
import android.content.Context;

/**
 * The notifications of the visitor's chats.
 */
public class ChatSessionHelper {

    /**
     * The tag the SDK posts its chat notifications under.
     */
    static final String NOTIFICATION_TAG = "livechat";

    /**
     * Removes the SDK's chat notification: the visitor sees the chat now.
     */
    public static void cancelNotifications(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_TAG, 0);
    }

}
