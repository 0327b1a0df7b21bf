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

    /**
     * The file's MIME type, such as "image/gif", or "" when not given.
     */
    public String getContentType() {
        return ChatUtils.getString(attachment.get("type"));
    }

    /**
     * An image's or a video's width and height ({"width","height"}), or null for other files.
     */
    public Object getDimension() {
        return attachment.get("dim");
    }

    /**
     * For an info message, the event it stands for, such as "REOPEN"; else "".
     */
    public String getMode() {
        return ChatUtils.getString(attachment.get("mode"));
    }

    @Override
    public String toString() {
        return JsonParser.serialize(attachment);
    }

}
