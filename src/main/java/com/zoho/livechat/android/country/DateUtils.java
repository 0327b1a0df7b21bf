package com.zoho.livechat.android.country;

import android.content.Context;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.model.MessageAttachment;

import java.util.ArrayList;
import java.util.List;

import sdk.core.api.SdkSettings;

/**
 * Order and time helpers for the SDK's screens.
 */
public class DateUtils {

    /**
     * The home screen's tabs in the order the app's configuration gives under "tab_order" (tab
     * names, comma-separated), conversations first by default.
     */
    public static List<SdkSettings.Tab> getTabOrder() {
        List<SdkSettings.Tab> order = new ArrayList<>();
        for (String name : ChatUtils.getString(ChatUtils.getChannel().get("tab_order")).split(",")) {
            for (SdkSettings.Tab tab : SdkSettings.Tab.values()) {
                if (tab.name().equalsIgnoreCase(name.trim()) && !order.contains(tab)) {
                    order.add(tab);
                }
            }
        }
        for (SdkSettings.Tab tab : SdkSettings.Tab.values()) {
            if (!order.contains(tab)) {
                order.add(tab);
            }
        }
        return order;
    }

    /**
     * The lines that a chat shows for its events, each an info message whose attachment names
     * the event under "mode".
     */
    public static class MessageFormatter {

        /**
         * The line for the event: REOPEN, the visitor reopened the chat. Null for an event it
         * does not know.
         */
        public static String format(Context context, MessageAttachment attachment) {
            if ("REOPEN".equals(attachment.getMode())) {
                return context.getString(R.string.livechat_messages_info_reopened);
            }
            return null;
        }

    }

}
