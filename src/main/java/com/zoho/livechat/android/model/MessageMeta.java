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
     * Every key the meta came with, so that what the SDK does not model survives a round trip.
     */
    private final Hashtable values;

    /**
     * Only "input_card" is checked for presence. suggestions, format and field name are read
     * directly and stay null when absent.
     */
    public MessageMeta(Hashtable meta) {
        this.values = meta;
        if (meta.containsKey("input_card")) {
            this.inputCard = new InputCard((Hashtable) meta.get("input_card"));
        }
        this.suggestions = (ArrayList) meta.get("suggestions");
        this.format = (String) meta.get("format");
        this.fieldName = (String) meta.get("field_name");
        this.departments = (ArrayList) meta.get("departments");
        if (meta.containsKey("skippable")) {
            // The value must be a Boolean. A stored null under this key throws on unboxing, while
            // an absent key leaves skippable false.
            this.skippable = (Boolean) meta.get("skippable");
        }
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
        Hashtable hash = new Hashtable<>(values);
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


    /**
     * What marks a message the system made, or null for others.
     */
    public Object getSystemMessage() {
        return values.get("system_message");
    }

    /**
     * The input a bot's message waits for, or null.
     */
    public Object getInput() {
        return values.get("input");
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

    /**
     * The state of the bot's action this message asks for, such as "pending", or null.
     */
    public String getActionStatus() {
        return getAction() == null ? null : getAction().getStatus();
    }

    public boolean hasSuggestions() {
        return suggestions != null && !suggestions.isEmpty();
    }

    /**
     * "wait_for_user_input" while the bot waits for the visitor's answer, or null.
     */
    public String getInputState() {
        return (String) values.get("input_state");
    }

    public boolean isInputSubmitted() {
        return ChatUtils.getBoolean(values.get("input_submitted"));
    }

    /**
     * The card the bot shows with the message (its images), or null.
     */
    public DisplayCard getDisplayCard() {
        Object card = values.containsKey("display_card") ? values.get("display_card") : payloadCard;
        return card instanceof Hashtable ? new DisplayCard((Hashtable) card) : null;
    }

    /**
     * The card of the message's payload (a bot's card), which is the display card of a meta that
     * names none.
     */
    private Hashtable payloadCard;

    void setPayloadCard(Hashtable card) {
        this.payloadCard = card;
    }

    /**
     * The action a bot's message carries (its id, type, label and state), or null.
     */
    public Action getAction() {
        return values.get("action") instanceof Hashtable ? new Action((Hashtable) values.get("action")) : null;
    }

    /**
     * The type of the message the visitor's answer to a card makes: the card's own "mtype", or
     * the given type.
     */
    public int getMessageType(int type) {
        Object card = values.get("card_data");
        return card instanceof Hashtable && ((Hashtable) card).containsKey("mtype") ? ChatUtils.getInteger(((Hashtable) card).get("mtype")) : type;
    }

    public static class DisplayCard {

        private final Hashtable card;

        DisplayCard(Hashtable card) {
            this.card = card;
        }

        public String getImage() {
            return ChatUtils.getString(card.get("image"));
        }

        /**
         * The card's images, each a map with "image" (its address) and "id"; a products card's
         * images are its products, which hold both.
         */
        public ArrayList getImages() {
            Object images = card.containsKey("images") ? card.get("images") : card.get("cards");
            return images instanceof ArrayList ? (ArrayList) images : new ArrayList();
        }
    }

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

        public String getId() {
            return ChatUtils.getString(action.get("id"));
        }

        public String getStatus() {
            return ChatUtils.getString(action.get("status"));
        }
    }

}
