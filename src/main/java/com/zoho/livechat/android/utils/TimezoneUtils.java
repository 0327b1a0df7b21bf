package com.zoho.livechat.android.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The device's timezones for the time-slot picker, each a map: "id" (such as "Asia/Kolkata"),
 * "name" (its display name), "gmt" (its offset now, such as "GMT+05:30") and "tz_name" (its
 * short name).
 */
public class TimezoneUtils {

    public static Map<String, Object> getCurrentTimezone() {
        return toMap(TimeZone.getDefault());
    }

    /**
     * Every zone, by offset, or those whose id, name or offset holds query (lower case; null for
     * all).
     */
    public static ArrayList<Map<String, Object>> getTimezones(String query) {
        ArrayList<Map<String, Object>> zones = new ArrayList<>();
        for (String id : TimeZone.getAvailableIDs()) {
            if (id.contains("/") && !id.startsWith("Etc/") && !id.startsWith("SystemV/")) {
                Map<String, Object> zone = toMap(TimeZone.getTimeZone(id));
                if (query == null || (id + " " + zone.get("name") + " " + zone.get("gmt")).toLowerCase(Locale.ROOT).contains(query)) {
                    zones.add(zone);
                }
            }
        }
        Collections.sort(zones, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                return Integer.compare((Integer) a.get("offset"), (Integer) b.get("offset"));
            }
        });
        return zones;
    }

    /**
     * The position of the zone with the id, or 0.
     */
    public static int getTimezonePosition(ArrayList<Map<String, Object>> zones, String id) {
        for (int i = 0; i < zones.size(); i++) {
            if (id.equalsIgnoreCase((String) zones.get(i).get("id"))) {
                return i;
            }
        }
        return 0;
    }

    private static Map<String, Object> toMap(TimeZone zone) {
        int offset = zone.getOffset(System.currentTimeMillis());
        int minutes = Math.abs(offset) / 60000;
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", zone.getID());
        map.put("name", zone.getDisplayName(Locale.getDefault()));
        map.put("gmt", String.format(Locale.ROOT, "GMT%s%02d:%02d", offset < 0 ? "-" : "+", minutes / 60, minutes % 60));
        map.put("tz_name", zone.getDisplayName(zone.inDaylightTime(new java.util.Date()), TimeZone.SHORT, Locale.getDefault()));
        map.put("offset", offset);
        return map;
    }

}
