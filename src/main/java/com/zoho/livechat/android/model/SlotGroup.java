package com.zoho.livechat.android.model;

import java.util.ArrayList;

/**
 * One date of a time-slot card ("dd/MM/yyyy") and its slots' times.
 */
public class SlotGroup {

    private final String date;

    private final ArrayList slots;

    public SlotGroup(String date, ArrayList slots) {
        this.date = date;
        this.slots = slots == null ? new ArrayList() : slots;
    }

    public String getDate() {
        return date;
    }

    public ArrayList getSlots() {
        return slots;
    }

}
