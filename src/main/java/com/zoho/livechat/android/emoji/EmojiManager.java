package com.zoho.livechat.android.emoji;

import android.text.Spannable;
import android.text.SpannableString;

/**
 * Turns message text into the CharSequence the SDK's views show. Emoji are Unicode and drawn by
 * the platform's font, so processing keeps the text as it is, save the codes the SDK itself sends
 * for a like card's answer, and makes it spannable.
 */
public class EmojiManager {

    private static final EmojiManager INSTANCE = new EmojiManager();

    public static EmojiManager getInstance() {
        return INSTANCE;
    }

    public Spannable getSpannable(String text) {
        return new SpannableString(text == null ? "" : text.replace(":thumbsup:", "\uD83D\uDC4D").replace(":thumbsdown:", "\uD83D\uDC4E"));
    }

}
