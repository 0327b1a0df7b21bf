/*
 * Callback that receives a chat's transcript mail outcome as an integer status.
 */
package com.zoho.livechat.android.presence;

public interface MailExportListener {
    void onMailResult(String chatId, int status);
}
