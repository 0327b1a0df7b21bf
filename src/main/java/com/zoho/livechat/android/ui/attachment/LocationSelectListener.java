package com.zoho.livechat.android.ui.attachment;

import java.util.Hashtable;

/**
 * The place a location card's picker chose: its text and the answer's data.
 */
public interface LocationSelectListener {

    void onLocationSelected(String message, Hashtable params);

}
