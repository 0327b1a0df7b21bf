package com.zoho.livechat.android.ui.attachment;

import java.util.Hashtable;

/**
 * The slot a time-slot card's picker chose: its text and the answer's data.
 */
public interface TimeSlotCallback {

    void onSlotSelected(String text, Hashtable<String, String> data);

}
