package com.zoho.livechat.android.country;

import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;

/**
 * The movement method that opens the links of a card's texts on a tap.
 */
public class LinkMovementUtils {

    public static MovementMethod getInstance() {
        return LinkMovementMethod.getInstance();
    }

}
