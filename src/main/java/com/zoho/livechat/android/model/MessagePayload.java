package com.zoho.livechat.android.model;

import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.data.json.parser.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;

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
         * The card's kind where one card shows several ("image" or "video"), or null.
         */
        public String getType() {
            return (String) card.get("type");
        }

        public String getImage() {
            return (String) card.get("image");
        }

        /**
         * How the image fills the card: "fit" or "fill".
         */
        public String getImageFit() {
            return (String) card.get("image_fit");
        }

        public String getTitle() {
            return (String) card.get("title");
        }

        public String getSubtitle() {
            return (String) card.get("subtitle");
        }

        public String getDescription() {
            return (String) card.get("description");
        }

        /**
         * The video's address, on a video card.
         */
        public String getLink() {
            return (String) card.get("link");
        }

        /**
         * A video's details: "url", "thumbnail_url", "provider_name", "provider_url", "title",
         * "favicon_link".
         */
        public Hashtable getData() {
            return (Hashtable) card.get("data");
        }

        /**
         * The buttons, each with "type" ("url" or "client_action"), "label", "name", "link" and
         * "clientaction_name".
         */
        public ArrayList getActions() {
            return (ArrayList) card.get("actions");
        }

        /**
         * The phrases offered, each with "text".
         */
        public ArrayList<Hashtable<String, String>> getSuggestions() {
            return (ArrayList<Hashtable<String, String>>) card.get("suggestions");
        }

        /**
         * The carousel's images, each with "image" and "id".
         */
        public ArrayList getImages() {
            return (ArrayList) card.get("images");
        }

        /**
         * The links, each with "text", "url" and "icon".
         */
        public ArrayList getLinks() {
            return (ArrayList) card.get("links");
        }

        /**
         * The articles, each a map of its id to its title.
         */
        public ArrayList getArticles() {
            return (ArrayList) card.get("articles");
        }

        public boolean hideArticlesTitle() {
            return ChatUtils.getBoolean(card.get("hide_articles_title"));
        }

        /**
         * The products, each with "image", "title", "subtitle", "id" and "actions".
         */
        public ArrayList<Hashtable<String, Object>> getCards() {
            return (ArrayList<Hashtable<String, Object>>) card.get("cards");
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


    /**
     * The kind of card the message carries (see README: bot cards), or null.
     */
    public String getType() {
        return (String) payload.get("type");
    }

    /**
     * What the card asks of the visitor ("input"), or null.
     */
    public Input getInput() {
        return payload.get("input") instanceof Hashtable ? new Input((Hashtable) payload.get("input")) : null;
    }

    /**
     * The picture an input card shows ("image", with "url"), or null.
     */
    public Image getImage() {
        return payload.get("image") instanceof Hashtable ? new Image((Hashtable) payload.get("image")) : null;
    }

    /**
     * The card shown above an input field ("display_card", with "image"), or null.
     */
    public MessageMeta.DisplayCard getDisplayCard() {
        return payload.get("display_card") instanceof Hashtable ? new MessageMeta.DisplayCard((Hashtable) payload.get("display_card")) : null;
    }

    /**
     * The place a location card proposes ("location", with "name"), or null.
     */
    public Location getLocation() {
        return payload.get("location") instanceof Hashtable ? new Location((Hashtable) payload.get("location")) : null;
    }

    /**
     * The dates or time slots a calendar card offers ("calendar"), or null.
     */
    public Calendar getCalendar() {
        return payload.get("calendar") instanceof Hashtable ? new Calendar((Hashtable) payload.get("calendar")) : null;
    }

    /**
     * What a shared location or resource carries ("data", its "values"), or null.
     */
    public Data getData() {
        return payload.get("data") instanceof Hashtable ? new Data((Hashtable) payload.get("data")) : null;
    }

    /**
     * A shared resource's title.
     */
    public String getTitle() {
        return (String) payload.get("title");
    }

    public String getArticleId() {
        return (String) payload.get("article_id");
    }

    public String getCategory() {
        return (String) payload.get("category");
    }

    public String getLanguage() {
        return (String) payload.get("language");
    }

    /**
     * Who made a shared resource, when a user did ("user_info": "id", "name"), or null.
     */
    public Hashtable getUserInfo() {
        return (Hashtable) payload.get("user_info");
    }

    /**
     * Who made a shared resource, when an operator did ("operator_info": "id", "name"), or null.
     */
    public Hashtable getOperatorInfo() {
        return (Hashtable) payload.get("operator_info");
    }

    public static class Input {

        private final Hashtable input;

        Input(Hashtable input) {
            this.input = input;
        }

        public String getPlaceholder() {
            return (String) input.get("placeholder");
        }

        /**
         * The value the field starts with, or null.
         */
        public String getValue() {
            return (String) input.get("value");
        }

        /**
         * The messages for a refused answer, or null.
         */
        public ArrayList getErrors() {
            return (ArrayList) input.get("errors");
        }

        /**
         * The choices: texts, or maps with "text"/"label", "id"/"value" and "selected".
         */
        public ArrayList getOptions() {
            return (ArrayList) input.get("options");
        }

        public boolean isMultiple() {
            return ChatUtils.getBoolean(input.get("multiple"));
        }

        /**
         * How many choices may be picked at most; 0 for no limit.
         */
        public int getMaxSelection() {
            return ChatUtils.getInteger(input.get("max_selection"));
        }

        public int getMinSelection() {
            return ChatUtils.getInteger(input.get("min_selection"));
        }

        public String getSubmitLabel() {
            return (String) input.get("submit_label");
        }

        /**
         * How many stars a rating card shows.
         */
        public int getCount() {
            return ChatUtils.getInteger(input.get("count"));
        }

        public String getButtonLabel() {
            return (String) input.get("label");
        }
    }

    public static class Image {

        private final Hashtable image;

        Image(Hashtable image) {
            this.image = image;
        }

        public String getUrl() {
            return (String) image.get("url");
        }
    }

    public static class Location {

        private final Hashtable location;

        Location(Hashtable location) {
            this.location = location;
        }

        public String getName() {
            return (String) location.get("name");
        }
    }

    public static class Data {

        private final Hashtable data;

        Data(Hashtable data) {
            this.data = data;
        }

        public Hashtable getValues() {
            return (Hashtable) data.get("values");
        }
    }

    /**
     * A calendar card: its "type" ("timeslots" for one day's slots, else slots by date),
     * "title", the button's "label", "slots", "slots_by_date" and whether the visitor picks a
     * timezone ("tz").
     */
    public static class Calendar {

        private final Hashtable calendar;

        Calendar(Hashtable calendar) {
            this.calendar = calendar;
        }

        public String getType() {
            return ChatUtils.getString(calendar.get("type"));
        }

        public String getTitle() {
            return (String) calendar.get("title");
        }

        public String getLabel() {
            return (String) calendar.get("label");
        }

        public ArrayList getSlots() {
            return (ArrayList) calendar.get("slots");
        }

        /**
         * The slots of each date ("dd/MM/yyyy"), in date order.
         */
        public Map<String, Object> getSlotsByDate() {
            TreeMap<String, Object> slots = new TreeMap<>(new Comparator<String>() {
                @Override
                public int compare(String a, String b) {
                    return toSortable(a).compareTo(toSortable(b));
                }
            });
            if (calendar.get("slots_by_date") instanceof Hashtable) {
                slots.putAll((Hashtable) calendar.get("slots_by_date"));
            }
            return slots;
        }

        private static String toSortable(String date) {
            String[] parts = date.split("/");
            return parts.length == 3 ? parts[2] + parts[1] + parts[0] : date;
        }

        public boolean isTimezoneEnabled() {
            return ChatUtils.getBoolean(calendar.get("tz"));
        }
    }

}
