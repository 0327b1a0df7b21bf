package com.zoho.livechat.android.presence;

import com.zoho.livechat.android.country.AppState;
import com.zoho.livechat.android.country.ChatUtils;

import java.util.HashMap;

/**
 * A bot chat asks the chat server, on its own thread, to hand it over to a human of the
 * department. The chat then waits for one, as the realtime channel reports. A refusal reaches
 * onFailure with the stored chat's id and the error's code (a constants.ChatTransferError code),
 * or 0 when the server could not be reached.
 */
public class ChatTransferTask {

    private final String visitorChatId, departmentId, chatId;

    private final MailExportListener onFailure;

    public ChatTransferTask(String visitorChatId, String departmentId, String chatId, MailExportListener onFailure) {
        this.visitorChatId = visitorChatId;
        this.departmentId = departmentId;
        this.chatId = chatId;
        this.onFailure = onFailure;
    }

    public void execute() {
        new Thread(() -> {
            int code = 0;
            try {
                HashMap<String, String> params = new HashMap<>();
                if (departmentId != null) {
                    params.put("department_id", departmentId);
                }
                ChatServerCall call = ChatServerCall.post("/chats/" + visitorChatId + "/transfer", params);
                if (call.code == 200) {
                    AppState.setTransferRequested(chatId);
                    return;
                }
                code = ResponseCodeParser.parse(call.body);
            } catch (Exception e) {
                ChatUtils.logException(e);
            }
            onFailure.onMailResult(chatId, code);
        }).start();
    }

}
