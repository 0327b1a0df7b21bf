package com.zoho.livechat.android.ui.attachment;

import com.zoho.livechat.android.model.Agent;

import java.util.Hashtable;

/**
 * What the visitor answers through the chips and the skip button under a bot's or the form's
 * latest message. The chat screen implements it.
 */
public interface CardActionListener {

    /** The visitor skipped an input card. */
    void onSkip();

    void onDepartmentSelected(Agent department);

    /** A suggestion chip: its text, and {type:"suggestions", value, id?} or null. */
    void onSuggestionSelected(String text, Hashtable data);

    /** The visitor skipped a bot's input: "-" and {type:"skip", value:"-"}. */
    void onSkipMessage(String text, Hashtable data);

    /** An option chip of an input card; first is true for the first option. */
    void onOptionSelected(String option, boolean first);

}
