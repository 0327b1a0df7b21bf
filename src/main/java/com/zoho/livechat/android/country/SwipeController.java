package com.zoho.livechat.android.country;

/**
 * Whether a swipe on the chat's input may act, such as cancelling a voice message.
 */
public class SwipeController {

    private boolean swipeEnabled = true;

    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
    }

}
