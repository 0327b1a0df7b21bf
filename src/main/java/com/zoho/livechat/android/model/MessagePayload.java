package com.zoho.livechat.android.model;

import com.zoho.livechat.android.data.json.parser.JsonParser;

import java.util.Hashtable;

/**
 * The structured part of a message (a form prompt's context, a bot card), as the server sends it.
 */
public class MessagePayload {

    private final Hashtable payload;

    public MessagePayload(Hashtable payload) {
        this.payload = payload;
    }

    @Override
    public String toString() {
        return JsonParser.serialize(payload);
    }

}
