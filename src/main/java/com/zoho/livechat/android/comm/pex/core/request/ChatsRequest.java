/*
 * Sends its parameter table by POST to the chats path under the current screen name.
 */
package com.zoho.livechat.android.comm.pex.core.request;

import com.zoho.livechat.android.country.ChatUtils;

import java.util.Hashtable;

/**
 * Asks the chat server about the chats whose ids it carries.
 */
public class ChatsRequest extends Request {

    private final Hashtable<String, Object> params;

    public ChatsRequest(RequestType requestType, Hashtable<String, Object> params) {
        this.params = params;
    }

    @Override
    public String getPath() {
        // Rebuilt on each call, so a changed screen name takes effect on the next send.
        return "visitor/v2/" + ChatUtils.getScreenName() + "/chats";
    }

    @Override
    public String getMethod() {
        return "POST";
    }

    @Override
    public Hashtable<String, ?> getParams() {
        return params;
    }

}
