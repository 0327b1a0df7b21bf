package com.zoho.livechat.android.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.zoho.livechat.android.LiveChatSdk;

/**
 * The SDK's helper for its preferences, the device's description and the screen.
 */
public class UiUtils {

    /**
     * The SDK's own preferences, or null before LiveChatSdk.init.
     */
    public static SharedPreferences getPreferences() {
        LiveChatSdk sdk = LiveChatSdk.getInstance();
        return sdk == null ? null : sdk.getContext().getSharedPreferences("livechat_sdk", Context.MODE_PRIVATE);
    }

}
