package com.zoho.livechat.android.country;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;

import com.zoho.livechat.android.R;

/**
 * The colours and shapes of the SDK's screens, read from the theme's siq_ attributes.
 */
public class ThemeUtils {

    /**
     * The colour that the context's theme gives the attribute.
     */
    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId, context.getTheme()) : value.data;
    }

    public static int getAccentColor(Context context) {
        return getAttrColor(context, androidx.appcompat.R.attr.colorAccent);
    }

    /**
     * "DARK" in night mode, else "LIGHT".
     */
    public static String getThemeName(Context context) {
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES ? "DARK" : "LIGHT";
    }

    /**
     * A plain shape (GradientDrawable's RECTANGLE, OVAL...) filled with color.
     */
    public static GradientDrawable createShapeDrawable(int shape, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(shape);
        drawable.setColor(color);
        return drawable;
    }

    /**
     * A shape (GradientDrawable's RECTANGLE, OVAL...) filled with color, with rounded corners and a
     * stroke when strokeWidth is above 0.
     */
    public static Drawable createBackground(int shape, int color, int radius, int strokeWidth, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(shape);
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        if (strokeWidth > 0) {
            drawable.setStroke(strokeWidth, strokeColor);
        }
        return drawable;
    }

    // The members below serve the chat's message rows.

    /**
     * How suggestion chips are laid out, as the theme's siq_chat_suggestion_orientation gives it:
     * "VERTICAL" wraps them in rows, any other value puts them in one scrolling line.
     */
    public static String getSuggestionOrientation(Context context) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.siq_chat_suggestion_orientation, value, true);
        return value.string == null ? null : value.string.toString();
    }

    /**
     * The typing indicator's style, as the theme's siq_chat_typing_indicator_style gives it: 1
     * shows a "Typing" text beside the dots.
     */
    public static int getTypingIndicatorStyle(Context context) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.siq_chat_typing_indicator_style, value, true);
        return value.data;
    }


    /**
     * The colour with the given opacity, in percent.
     */
    public static int getColorWithAlpha(int color, int percent) {
        return (color & 0x00FFFFFF) | (Math.round(percent * 255 / 100f) << 24);
    }

    /**
     * The colour of the icons on bot cards' buttons.
     */
    public static int getIconTint(Context context) {
        return getAttrColor(context, R.attr.siq_chat_card_button_iconcolor);
    }

    /**
     * The colour of the texts on bot cards' buttons.
     */
    public static int getButtonTextColor(Context context) {
        return getAttrColor(context, R.attr.siq_chat_card_button_textcolor);
    }

    public static int getBackgroundColor(Context context) {
        return getAttrColor(context, R.attr.siq_backgroundcolor);
    }

}
