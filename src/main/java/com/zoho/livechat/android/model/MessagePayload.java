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

    // The members below serve the chat's message rows.

    /**
     * The user a message names, such as the one an abuse alert is about, or null.
     */
    public Object getUser() {
        return payload.get("user");
    }

}
