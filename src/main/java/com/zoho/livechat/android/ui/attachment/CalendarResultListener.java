package com.zoho.livechat.android.ui.attachment;

import java.util.Hashtable;

/**
 * The date a calendar card's picker chose: its text and the answer's data.
 */
public interface CalendarResultListener {

    void onResult(String text, Hashtable data);

}
