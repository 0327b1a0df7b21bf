package com.zoho.livechat.android.country;

import com.zoho.livechat.android.R;

/**
 * The styles the SDK's screens use.
 */
public class ThemeConfig {

    public static int getDialogTheme() {
        return R.style.LiveChatTheme;
    }

}
