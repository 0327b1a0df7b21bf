package com.zoho.livechat.android.comm.pex.core.request;

/**
 * The chat server's answer to a request that it refused: its status code and body.
 */
public class RequestError {

    private final int code;

    private final String body;

    public RequestError(int code, String body) {
        this.code = code;
        this.body = body;
    }

    @Override
    public String toString() {
        return code + " " + body;
    }

}
