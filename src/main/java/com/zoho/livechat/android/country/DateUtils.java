package com.zoho.livechat.android.country;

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

}
