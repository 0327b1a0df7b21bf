/*
 * Static helpers that the chat UI calls without holding state of its own, apart from the open
 * chat's id. Preferences and connectivity come from the context of the LiveChatSdk singleton, the
 * device text from Build fields, and pixel sizes from the system's display metrics. getPexAgent
 * joins the OS and device strings, and isBotMode reads a flag from the channel map that ChatUtils
 * holds.
 */
package com.zoho.livechat.android.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.zoho.livechat.android.LiveChatSdk;
import com.zoho.livechat.android.country.ChatUtils;

/**
 * The SDK's helper for its preferences, the device's description and the screen.
 */
public class UiUtils {

    /**
     * The SDK's own preferences, or null before LiveChatSdk.init.
     */
    public static SharedPreferences getPreferences() {
        LiveChatSdk sdk = LiveChatSdk.getInstance();
        // Every call asks the context again for the private "livechat_sdk" file.
        return sdk == null ? null : sdk.getContext().getSharedPreferences("livechat_sdk", Context.MODE_PRIVATE);
    }

    public static String getDeviceModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getPexAgent() {
        // For example, release "14" on a "Google" "Pixel 7" gives "Android/14 (Google Pixel 7)".
        return "Android/" + getOsVersion() + " (" + getDeviceModel() + ")";
    }

    public static String getLogTag() {
        return "LiveChat";
    }

    public static int dpToPx(float dp) {
        // Math.round rounds to the nearest pixel: 16dp at density 2.75 gives 44, and 1.5dp at
        // density 1.5 gives 2.25, which becomes 2.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static Typeface getRegularTypeface() {
        return Typeface.create("sans-serif", Typeface.NORMAL);
    }

    public static Typeface getMediumTypeface() {
        return Typeface.create("sans-serif-medium", Typeface.NORMAL);
    }

    public static Typeface getBoldTypeface() {
        return Typeface.create("sans-serif", Typeface.BOLD);
    }

    public static boolean isNetworkAvailable() {
        // Needs the SDK initialised, because getInstance is dereferenced here with no null check,
        // unlike in getPreferences.
        ConnectivityManager manager = (ConnectivityManager) LiveChatSdk.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // With no active network the info is null, so this returns false.
        return network != null && network.isConnected();
    }

    /**
     * The chat whose screen is open, or null.
     */
    private static String openChatId;

    public static void setChatWindowOpen(boolean open, String chatId) {
        // Closing clears the id, whatever chatId is passed.
        openChatId = open ? chatId : null;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    /**
     * Whether the app's chats are answered by a bot only, which the visitor answers with cards
     * rather than typed text.
     */
    public static boolean isBotMode() {
        // The channel's "bot_mode" entry is turned into a boolean by ChatUtils.
        return ChatUtils.getBoolean(ChatUtils.getChannel().get("bot_mode"));
    }

}
