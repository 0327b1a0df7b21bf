package com.zoho.livechat.android.ui.attachment;

import com.zoho.livechat.android.model.Agent;
import com.zoho.livechat.android.model.ChatMessage;

/**
 * What the pre-chat form's answers lead to, for the chat screen.
 */
public interface ChatLinkListener {

    void onFormCompleted(String chatId);

    void onDepartmentSelected(Agent department, String chatId);

    void onFormMessage(ChatMessage message);

}
