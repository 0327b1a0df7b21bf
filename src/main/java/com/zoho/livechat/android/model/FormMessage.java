/*
 * Holds a message's text, display name, sender and optional meta, read from a parsed JSON
 * Hashtable (msg, dname, sender, meta) and written back under the same keys; toString gives that
 * table as JSON.
 */
package com.zoho.livechat.android.model;

import com.zoho.livechat.android.data.json.parser.JsonParser;

import java.util.Hashtable;

public class FormMessage {

    private String message, displayName, sender;

    private boolean flagged;

    private MessageMeta meta;

    public FormMessage(Hashtable message) {
        flagged = false;
        this.message = (String) message.get("msg");
        this.displayName = (String) message.get("dname");
        this.sender = (String) message.get("sender");
        // Without a meta key, meta stays null and getMeta returns null.
        if (message.containsKey("meta")) {
            this.meta = new MessageMeta((Hashtable) message.get("meta"));
        }
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getSender() {
        return sender;
    }

    public MessageMeta getMeta() {
        return meta;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Hashtable toHashtable() {
        Hashtable hash = new Hashtable<>();
        // Null fields are skipped because a Hashtable rejects null values.
        if (message != null) {
            hash.put("msg", message);
        }
        if (displayName != null) {
            hash.put("dname", displayName);
        }
        if (sender != null) {
            hash.put("sender", sender);
        }
        if (meta != null) {
            hash.put("meta", meta.toHashtable());
        }
        return hash;
    }

    @Override
    public String toString() {
        // JsonParser writes inline any non-String object whose text parses as a JSON object, so a
        // nested FormMessage serializes as an object, not a quoted string.
        return JsonParser.serialize(toHashtable());
    }

}
