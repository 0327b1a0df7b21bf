package com.zoho.livechat.android.country;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Styles the light markup of chat messages: links and list items.
 */
public class SpanUtils {

    /** [label](address) */
    private static final Pattern LABELLED_LINK = Pattern.compile("\\[([^\\]\\n]+)\\]\\((\\S+?)\\)");

    private static final Pattern WEB_ADDRESS = Pattern.compile("(https?://|www\\.)[^\\s\\]\\)]+");

    /** A list item: a line that starts with "* " or "- ". */
    private static final Pattern LIST_ITEM = Pattern.compile("(?m)^[*-] ");

    /**
     * Styles text from index start on, in place, and returns it. A [label](address) link is shown
     * as its label; the label and each web address take linkColor and open on a tap. A line that
     * starts with "* " or "- " becomes a list item with a bullet in bulletColor. With singleLine,
     * for one-line previews such as the conversation list, the bullet is a "•" character and line
     * breaks become spaces.
     */
    public static SpannableStringBuilder applyFormatting(Context context, SpannableStringBuilder text, int linkColor, int start, int bulletColor, boolean singleLine) {
        Matcher link = LABELLED_LINK.matcher(text);
        int from = start;
        while (from <= text.length() && link.find(from)) {
            String label = link.group(1);
            String address = link.group(2);
            text.replace(link.start(), link.end(), label);
            setLinkSpans(text, link.start(), link.start() + label.length(), address, linkColor);
            from = link.start() + label.length();
            link = LABELLED_LINK.matcher(text);
        }

        Matcher address = WEB_ADDRESS.matcher(text);
        while (address.find()) {
            if (address.start() >= start && text.getSpans(address.start(), address.end(), URLSpan.class).length == 0) {
                String url = address.group();
                setLinkSpans(text, address.start(), address.end(), url.startsWith("www.") ? "http://" + url : url, linkColor);
            }
        }

        Matcher item = LIST_ITEM.matcher(text);
        from = start;
        while (from <= text.length() && item.find(from)) {
            int lineEnd = text.toString().indexOf('\n', item.start());
            if (singleLine) {
                text.replace(item.start(), item.start() + 1, "\u2022");
                text.setSpan(new ForegroundColorSpan(bulletColor), item.start(), item.start() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                text.delete(item.start(), item.end());
                lineEnd = text.toString().indexOf('\n', item.start());
                int gap = Math.round(8 * context.getResources().getDisplayMetrics().density);
                text.setSpan(new BulletSpan(gap, bulletColor), item.start(), lineEnd < 0 ? text.length() : lineEnd + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            from = lineEnd < 0 ? text.length() + 1 : lineEnd + 1;
            item = LIST_ITEM.matcher(text);
        }

        if (singleLine) {
            for (int index = text.toString().indexOf('\n', start); index >= 0; index = text.toString().indexOf('\n', index)) {
                text.replace(index, index + 1, " ");
            }
        }
        return text;
    }

    private static void setLinkSpans(SpannableStringBuilder text, int start, int end, String url, int linkColor) {
        text.setSpan(new URLSpan(url), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new ForegroundColorSpan(linkColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Removes every occurrence of marker from text, in place, keeping the styles of the rest, and
     * returns it.
     */
    public static SpannableStringBuilder removeMarker(SpannableStringBuilder text, String marker) {
        for (int index = text.toString().indexOf(marker); index >= 0; index = text.toString().indexOf(marker, index)) {
            text.delete(index, index + marker.length());
        }
        return text;
    }

}
