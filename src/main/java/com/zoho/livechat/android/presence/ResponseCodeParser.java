package com.zoho.livechat.android.presence;

import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.data.json.parser.JsonParser;

import java.util.Hashtable;

/**
 * Reads the error code from the chat server's error body {"error":{"code":N,...}}.
 */
public class ResponseCodeParser {

    /**
     * The error's code, or 0 when the body carries none.
     */
    public static int parse(String body) {
        Object parsed = JsonParser.parse(body);
        Object error = parsed instanceof Hashtable ? ((Hashtable) parsed).get("error") : null;
        return error instanceof Hashtable ? ChatUtils.getInteger(((Hashtable) error).get("code")) : 0;
    }

}
