package com.zoho.livechat.android.errors;

/**
 * The chat server's error codes that the chat screen acts on.
 */
public enum ErrorCode {

    /**
     * The conversation no longer exists on the server.
     */
    INVALID_CONVERSATION_ID(1404);

    public final int code;

    ErrorCode(int code) {
        this.code = code;
    }

}
