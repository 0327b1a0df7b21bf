package com.zoho.livechat.android.model;

import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.data.json.parser.JsonParser;

import java.util.ArrayList;
import java.util.Hashtable;

public class MessageMeta {

    private String format, fieldName;

    private boolean skippable;

    private InputCard inputCard;

    private ArrayList suggestions, departments;

    /**
     * Only "input_card" is checked for presence. suggestions, format and field name are read
     * directly and stay null when absent.
     */
    public MessageMeta(Hashtable message) {
        if (message.containsKey("input_card")) {
            this.inputCard = new InputCard((Hashtable) message.get("input_card"));
        }
        this.suggestions = (ArrayList) message.get("suggestions");
        this.format = (String) message.get("format");
        this.fieldName = (String) message.get("field_name");
        this.departments = (ArrayList) message.get("departments");
        if (message.containsKey("skippable")) {
            // The value must be a Boolean. A stored null under this key throws on unboxing, while
            // an absent key leaves skippable false.
            this.skippable = (Boolean) message.get("skippable");
        }
        readChatFields(message);
    }

    public String getFieldName() {
        return fieldName;
    }

    public InputCard getInputCard() {
        return inputCard;
    }

    public ArrayList getSuggestions() {
        return suggestions;
    }

    /**
     * The departments a department prompt offers, or null for other prompts.
     */
    public ArrayList getDepartments() {
        return departments;
    }

    public boolean isSkippable() {
        return skippable;
    }

    public Hashtable toHashtable() {
        Hashtable hash = new Hashtable<>();
        if (format != null) {
            hash.put("format", format);
        }
        // Always written, even when false, so output carries "skippable" even if the input had no
        // such key.
        hash.put("skippable", skippable);
        if (fieldName != null) {
            hash.put("field_name", fieldName);
        }
        if (inputCard != null) {
            hash.put("input_card", inputCard.toHashtable());
        }
        if (suggestions != null) {
            hash.put("suggestions", suggestions);
        }
        if (departments != null) {
            hash.put("departments", departments);
        }
        hash.putAll(chatFields);
        return hash;
    }

    @Override
    public String toString() {
        return JsonParser.serialize(toHashtable());
    }

    /**
     * InputCard is an inner, non-static class. Every instance holds its enclosing MessageMeta and
     * can only be created through one.
     */
    public class InputCard {

        private String visibility, placeholder, type;

        private int maxLength;

        private ArrayList options;

        public InputCard(Hashtable inputCard) {
            this.visibility = (String) inputCard.get("visibility");
            // maxlength must arrive as an Integer; a Long or Double throws ClassCastException.
            // When absent it stays 0.
            if (inputCard.containsKey("maxlength")) {
                this.maxLength = (Integer) inputCard.get("maxlength");
            }
            this.options = (ArrayList) inputCard.get("options");
            this.placeholder = (String) inputCard.get("placeholder");
            this.type = (String) inputCard.get("type");
        }

        public int getMaxLength() {
            return maxLength;
        }

        public String getType() {
            return type;
        }

        public Hashtable toHashtable() {
            Hashtable hash = new Hashtable<>();
            if (visibility != null) {
                hash.put("visibility", visibility);
            }
            // Always written, so a card without a length gains "maxlength": 0 after a round trip.
            hash.put("maxlength", maxLength);
            if (options != null) {
                hash.put("options", options);
            }
            if (placeholder != null) {
                hash.put("placeholder", placeholder);
            }
            if (type != null) {
                hash.put("type", type);
            }
            return hash;
        }

        @Override
        public String toString() {
            return JsonParser.serialize(toHashtable());
        }

    }

    // The members below serve the chat's message rows.

    private static final String[] CHAT_KEYS = {"system_message", "input", "action"};

    /**
     * The values of CHAT_KEYS that the meta has, kept as read so toHashtable gives them back.
     */
    private final Hashtable chatFields = new Hashtable();

    private void readChatFields(Hashtable message) {
        for (String key : CHAT_KEYS) {
            if (message.get(key) != null) {
                chatFields.put(key, message.get(key));
            }
        }
    }

    /**
     * What marks a message the system made, or null for others.
     */
    public Object getSystemMessage() {
        return chatFields.get("system_message");
    }

    /**
     * The input a bot's message waits for, or null.
     */
    public Object getInput() {
        return chatFields.get("input");
    }

    public boolean isInputCard() {
        return inputCard != null;
    }

    /**
     * The choices of the input card, or null.
     */
    public ArrayList getOptions() {
        return inputCard == null ? null : inputCard.options;
    }

    public Action getAction() {
        return chatFields.get("action") instanceof Hashtable ? new Action((Hashtable) chatFields.get("action")) : null;
    }

    /**
     * An action a bot's message offers: its type and its label.
     */
    public static class Action {

        private final Hashtable action;

        Action(Hashtable action) {
            this.action = action;
        }

        public int getType() {
            return ChatUtils.getInteger(action.get("type"));
        }

        public String getText() {
            return ChatUtils.getString(action.get("text"));
        }

    }

}
