package com.zoho.livechat.android.ui.listeners.conversation;

import com.zoho.livechat.android.model.ChatItem;

/**
 * A tap on a row of the conversation list.
 */
public interface ConversationClickListener {

    void onConversationClick(ChatItem conversation);

}
