/*
 * Holds an attachment's id, encoded file name, URL, and created and modified times, all set once
 * by the constructor.
 */
package com.zoho.livechat.android.model;

import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.emoji.EmojiManager;

public class Attachment {

    int id;

    String encodedName, url;

    long createdTime, modifiedTime;

    public Attachment(int id, String encodedName, long createdTime, long modifiedTime, String url) {
        super();
        this.createdTime = createdTime;
        this.encodedName = encodedName;
        this.id = id;
        this.url = url;
        this.modifiedTime = modifiedTime;
    }

    public String getUrl() {
        return url;
    }

    public int getId() {
        return id;
    }

    /**
     * The name is decoded on each call with ChatUtils.decodeText, passed through EmojiManager's
     * spannable, and returned as plain text.
     */
    public String getDecodedName() {
        return EmojiManager.getInstance().getSpannable(ChatUtils.decodeText(encodedName)).toString();
    }

    public long getModifiedTime() {
        return modifiedTime;
    }

    public long getCreatedTime() {
        return createdTime;
    }

}
