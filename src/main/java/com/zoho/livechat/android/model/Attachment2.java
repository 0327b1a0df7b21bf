package com.zoho.livechat.android.model;

import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.data.json.parser.JsonParser;

import java.util.Hashtable;

/**
 * A file attached to a message, as the server describes it.
 */
public class Attachment2 {

    private final Hashtable attachment;

    public Attachment2(Hashtable attachment) {
        this.attachment = attachment;
    }

    public String getFileName() {
        return ChatUtils.getString(attachment.get("fname"));
    }

    @Override
    public String toString() {
        return JsonParser.serialize(attachment);
    }

}
