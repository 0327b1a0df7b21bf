package com.zoho.livechat.android.constants;

/**
 * Why the chat server refused to hand a bot chat over to a human: the code of its error body
 * {"error":{"code":N}}.
 */
public enum ChatTransferError {
    NO_ONLINE_USER_IN_DEPARTMENT(1451), CHAT_TRANSFER_ALREADY_IN_PROGRESS(1452);

    public final int code;

    ChatTransferError(int code) {
        this.code = code;
    }
}
