package com.zoho.livechat.android.ui.attachment;

import com.zoho.livechat.android.model.DepartmentItem;

import java.util.Hashtable;

/**
 * The visitor's answers to the form's and the bot's cards: the chat screen (ChatFragment) sends
 * them.
 */
public interface CardActionListener {

    /**
     * Skips the pre-chat form's question.
     */
    void onSkip();

    /**
     * The department picked in the pre-chat form.
     */
    void onDepartmentSelected(DepartmentItem department);

    /**
     * A bot's suggestion picked; data describes it for the bot, or is null.
     */
    void onSuggestionSelected(String text, Hashtable data);

    /**
     * Skips the bot's question.
     */
    void onSkipMessage(String text, Hashtable data);

    /**
     * An option of the pre-chat form's question picked.
     */
    void onOptionSelected(String text, boolean first);

    /**
     * The dialog that picks several of the bot's options.
     */
    void showOptionsDialog();

    /**
     * The help articles, over the chat.
     */
    void openArticles();

    /**
     * The visitor's answer to a bot's card: its text, and data describing it for the bot
     * ("type" and "value").
     */
    void sendMessage(String text, Hashtable data);

}
