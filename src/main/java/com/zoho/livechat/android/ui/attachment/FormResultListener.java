package com.zoho.livechat.android.ui.attachment;

import com.zoho.livechat.android.model.DepartmentItem;
import com.zoho.livechat.android.model.FormMessage;

/**
 * What the pre-chat form's answers lead to, for the chat screen.
 */
public interface FormResultListener {

    void onFormCompleted(String chatId);

    void onDepartmentSelected(DepartmentItem department, String chatId);

    void onFormMessage(FormMessage message);

}
