package com.zoho.livechat.android.model;

import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.data.json.parser.JsonParser;

import java.util.Hashtable;

/**
 * A file attached to a message, as the server describes it.
 */
public class MessageAttachment {

    private final Hashtable attachment;

    public MessageAttachment(Hashtable attachment) {
        this.attachment = attachment;
    }

    /**
     * A file the visitor sends: its MIME type, an image's width and height (or null), its size,
     * name, where it is stored on the device, and when it was picked (ms). The second argument is
     * its address on the server, which a file not yet uploaded does not have.
     */
    public MessageAttachment(String contentType, String url, Hashtable<String, String> dimension, long size, String fileName, String filePath, long time) {
        this(new Hashtable());
        attachment.put("type", contentType);
        if (url != null) {
            attachment.put("url", url);
        }
        if (dimension != null) {
            attachment.put("dim", dimension);
        }
        attachment.put("size", size);
        attachment.put("fname", fileName);
        attachment.put("path", filePath);
        attachment.put("time", time);
    }

    /**
     * A feedback card's rating of the chat (1 unhappy, 2 neutral, 3 happy), or 0 for none.
     */
    public int getRating() {
        return ChatUtils.getInteger(attachment.get("rating"));
    }

    /**
     * A feedback card's comment on the chat, or null.
     */
    public String getComment() {
        return (String) attachment.get("comment");
    }

    /**
     * Where the file is stored on the device, or "".
     */
    public String getFilePath() {
        return ChatUtils.getString(attachment.get("path"));
    }

    public void setFilePath(String filePath) {
        attachment.put("path", filePath);
    }

    public String getFileName() {
        return ChatUtils.getString(attachment.get("fname"));
    }

    /**
     * The file's size in bytes.
     */
    public long getSize() {
        return ChatUtils.getLong(attachment.get("size"));
    }

    /**
     * The file's address on the server; for a file the visitor sends, until the server has it,
     * where it is stored on the device.
     */
    public String getUrl() {
        return attachment.containsKey("url") ? ChatUtils.getString(attachment.get("url")) : getFilePath();
    }

    /**
     * A small blurred preview of an image (Base64 of its bytes), or null.
     */
    public String getBlurData() {
        return (String) attachment.get("blur_data");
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
