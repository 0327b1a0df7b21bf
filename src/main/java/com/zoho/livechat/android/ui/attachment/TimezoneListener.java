package com.zoho.livechat.android.ui.attachment;

import java.util.Map;

/**
 * The timezone picked in the timezone picker (TimezoneUtils' map).
 */
public interface TimezoneListener {

    void onTimezoneSelected(Map<String, Object> timezone);

}
