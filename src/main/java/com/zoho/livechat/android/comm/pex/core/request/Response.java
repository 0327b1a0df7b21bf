package com.zoho.livechat.android.comm.pex.core.request;

import com.zoho.livechat.android.data.json.parser.JsonParser;

/**
 * The chat server's answer to a request: its status code and its parsed JSON body.
 */
public class Response {

    private final int code;

    private final Object data;

    public Response(int code, Object data) {
        this.code = code;
        this.data = data;
    }

    public Object getData() {
        return data;
    }

    @Override
    public String toString() {
        return code + " " + JsonParser.serialize(data);
    }

}
