/*
 * Holds a form that a chat sends, built from a parsed map whose "msglist" entries each become a
 * FormMessage. toHashtable rebuilds a map with the same keys, and toString serializes that map to
 * JSON with JsonParser.
 */
package com.zoho.livechat.android.model;

import com.zoho.livechat.android.data.json.parser.JsonParser;

import java.util.ArrayList;
import java.util.Hashtable;

public class ChatForm {

    /**
     * visitorQuestion has no getter; it is kept only so that toHashtable writes "visitor_question"
     * back.
     */
    private String visitorQuestion, formType, displayName, title;

    private ArrayList<FormMessage> messages;

    /**
     * Each key is read with a direct cast, so a value that is not a String throws
     * ClassCastException, and an absent key gives null.
     */
    public ChatForm(Hashtable formHash) {
        visitorQuestion = (String) formHash.get("visitor_question");
        formType = (String) formHash.get("form_type");
        displayName = (String) formHash.get("dname");
        title = (String) formHash.get("title");
        ArrayList msglist = (ArrayList) formHash.get("msglist");
        // messages stays null, not empty, when the map has no "msglist", so getMessages can return
        // null.
        if (msglist != null) {
            messages = new ArrayList<>();
            // Each list entry must be a Hashtable, and each becomes its own FormMessage in the
            // same order.
            for (int index = 0; index < msglist.size(); index++) {
                Hashtable message = (Hashtable) msglist.get(index);
                messages.add(new FormMessage(message));
            }
        }
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getFormType() {
        return formType;
    }

    public ArrayList<FormMessage> getMessages() {
        return messages;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Only non-null fields are written, so a parsed form keeps its original keys. "msglist" holds
     * FormMessage objects, not their toHashtable maps.
     */
    public Hashtable toHashtable() {
        Hashtable hash = new Hashtable<>();
        if (visitorQuestion != null) {
            hash.put("visitor_question", visitorQuestion);
        }
        if (formType != null) {
            hash.put("form_type", formType);
        }
        if (displayName != null) {
            hash.put("dname", displayName);
        }
        if (title != null) {
            hash.put("title", title);
        }
        if (messages != null) {
            hash.put("msglist", messages);
        }
        return hash;
    }

    @Override
    public String toString() {
        return JsonParser.serialize(toHashtable());
    }

}
