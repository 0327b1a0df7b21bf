package com.zoho.livechat.android.api;

import android.net.Uri;

import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.settings.UiUtils;

/**
 * The chat server's address, as the host app gave it to LiveChatSdk.init.
 */
public class ApiUrls {

    public static String getBaseUrl() {
        return UiUtils.getPreferences().getString("server_url", null);
    }

    /**
     * The photo of an operator, or of a bot, named by its image id or by its own id.
     */
    public static String getImageUrl(String image, boolean isBot) {
        return getBaseUrl() + String.format("/visitor/v2/%1$s/%2$s/%3$s/photo", ChatUtils.getScreenName(), isBot ? "bots" : "operators", image);
    }

    /**
     * The chat server's host (and port), as an HTTP Host header names it.
     */
    public static String getHost() {
        return Uri.parse(getBaseUrl()).getEncodedAuthority();
    }

}
