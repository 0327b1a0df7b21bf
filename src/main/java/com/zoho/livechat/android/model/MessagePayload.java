package com.zoho.livechat.android.model;

import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.data.json.parser.JsonParser;

import java.util.Hashtable;

/**
 * The structured part of a message (a form prompt's context, a bot card), as the server sends it.
 */
public class MessagePayload {

    private final Hashtable payload;

    public MessagePayload(Hashtable payload) {
        this.payload = payload;
    }

    @Override
    public String toString() {
        return JsonParser.serialize(payload);
    }

    public Hashtable toHashtable() {
        return payload;
    }

    /**
     * The user a message names, such as the one an abuse alert is about, or null.
     */
    public Object getUser() {
        return payload.get("user");
    }

    /**
     * The card the message asks the visitor to answer, or null.
     */
    public CardData getCard() {
        return payload.get("card") instanceof Hashtable ? new CardData((Hashtable) payload.get("card")) : null;
    }

    /**
     * Whether the bot offers to hand the chat over to an operator ("transfer").
     */
    public boolean isTransferEnabled() {
        return payload.get("transfer") instanceof Hashtable;
    }

    /**
     * The hand-over button's texts, or null.
     */
    public Button getButton() {
        return isTransferEnabled() ? new Button((Hashtable) payload.get("transfer")) : null;
    }

    public static class CardData {

        private final Hashtable card;

        CardData(Hashtable card) {
            this.card = card;
        }

        /**
         * The rule an answer to the card must follow ("validation": a "regex" and its "error"),
         * or null.
         */
        public CardValidator getValidator() {
            return card.get("validation") instanceof Hashtable ? new CardValidator((Hashtable) card.get("validation")) : null;
        }
    }

    public static class CardValidator {

        private final Hashtable validation;

        CardValidator(Hashtable validation) {
            this.validation = validation;
        }

        public boolean validate(String text) {
            return text.trim().matches(ChatUtils.getString(validation.get("regex")));
        }

        public String getErrorMessage() {
            return ChatUtils.getString(validation.get("error"));
        }
    }

    public static class Button {

        private final Hashtable button;

        Button(Hashtable button) {
            this.button = button;
        }

        public String getTitle() {
            return ChatUtils.getString(button.get("title"));
        }

        public String getSubtitle() {
            return ChatUtils.getString(button.get("subtitle"));
        }
    }

}
