package com.zoho.livechat.android.api;

import com.zoho.livechat.android.settings.UiUtils;

/**
 * The chat server's address, as the host app gave it to LiveChatSdk.init.
 */
public class ApiUrls {

    public static String getBaseUrl() {
        return UiUtils.getPreferences().getString("server_url", null);
    }

}
