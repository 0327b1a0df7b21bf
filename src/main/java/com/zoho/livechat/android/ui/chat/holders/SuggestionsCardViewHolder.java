/*
 * Shows a bot card message: its text, an optional rounded image, and a row of tappable suggestion
 * chips built from the message payload. bind sets the text, shows or hides the image, and rebuilds
 * the chips from scratch each time. It then sizes the card to wrap its content only when there is
 * neither an image nor any suggestion. Tapping a chip passes its phrase to the card action
 * listener as a drop-down selection; tapping the image passes the whole message to the click
 * listener.
 */
package com.zoho.livechat.android.ui.chat.holders;

import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.country.ThemeUtils;
import com.zoho.livechat.android.image.ImageLoader;
import com.zoho.livechat.android.model.ChatItem;
import com.zoho.livechat.android.model.ChatMessage;
import com.zoho.livechat.android.model.MessagePayload;
import com.zoho.livechat.android.settings.UiUtils;
import com.zoho.livechat.android.ui.attachment.CardActionListener;
import com.zoho.livechat.android.ui.attachment.CardClickListener;
import com.zoho.livechat.android.ui.home.ChatMessagesAdapter;
import com.zoho.livechat.android.ui.customviews.FlowLayout;

import java.util.ArrayList;
import java.util.Hashtable;

public class SuggestionsCardViewHolder extends MessageViewHolder implements View.OnClickListener {
    private CardClickListener clickListener;
    private ImageView cardImage;
    private LinearLayout phrasesParent;
    private LinearLayout textParent;
    private TextView cardText;
    private FlowLayout phrasesLayout;
    private CardActionListener cardListener;

    public SuggestionsCardViewHolder(View itemView, boolean isOperator, CardActionListener listener, CardClickListener clickListener) {
        super(itemView, isOperator);
        // The action listener goes to the superclass and is also kept here, because the chip taps
        // call it directly.
        super.setListener(listener);
        this.cardListener = listener;
        this.clickListener = clickListener;
        cardImage = (ImageView) itemView.findViewById(R.id.siq_chat_card_image);
        phrasesParent = (LinearLayout) itemView.findViewById(R.id.siq_chat_card_type_phrases);
        // The card body gets a background in the operator message colour once, at construction,
        // whatever the side.
        phrasesParent.setBackground(ThemeUtils.createBackground(0, ThemeUtils.getAttrColor(phrasesParent.getContext(), R.attr.siq_chat_message_backgroundcolor_operator), UiUtils.dpToPx(12f), 0, 0));
        textParent = (LinearLayout) itemView.findViewById(R.id.siq_chat_card_text_parent);
        cardText = (TextView) itemView.findViewById(R.id.siq_chat_card_text);
        cardText.setTypeface(UiUtils.getRegularTypeface());
        enableLinkMovement(cardText);
        phrasesLayout = (FlowLayout) itemView.findViewById(R.id.siq_phrases_flowlayout);


    }

    /**
     * Builds a new chip view on each call. It is inflated without a parent, so its layout params
     * are set here explicitly as wrap-content. The phrase is captured for the tap handler.
     */
    private View createSuggestionView(final String phrase) {
        View convertView = LayoutInflater.from(itemView.getContext()).inflate(R.layout.siq_item_bot_suggestions, null);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout suggestionParent = (LinearLayout) convertView.findViewById(R.id.siq_suggestion_parent);
        suggestionParent.setLayoutParams(params);
        suggestionParent.setBackground(ThemeUtils.createBackground(0, ThemeUtils.getAttrColor(suggestionParent.getContext(), R.attr.siq_chat_card_suggestionview_backgroundcolor), UiUtils.dpToPx(20f), UiUtils.dpToPx(1.5f), ThemeUtils.getAttrColor(suggestionParent.getContext(), R.attr.siq_chat_card_suggestionview_strokecolor)));
        RelativeLayout suggestionView = (RelativeLayout) convertView.findViewById(R.id.siq_suggestion_view);
        TextView suggestionText = (TextView) convertView.findViewById(R.id.siq_suggestion_text);
        suggestionText.setTypeface(UiUtils.getRegularTypeface());
        suggestionText.setText(phrase);
        suggestionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For the phrase "Yes", the listener receives "Yes" together with the map
                // {type=drop-down, value=Yes}. cardListener must be non-null when a chip is
                // tapped.
                Hashtable<String, String> value = new Hashtable<>();
                value.put("type", "drop-down");
                value.put("value", phrase);
                cardListener.onSuggestionSelected(phrase, value);
            }
        });
        return convertView;
    }

    @Override
    public void bind(final ChatItem chatItem, final ChatMessage chatMessage, final boolean hasActions) {
        super.bind(chatItem, chatMessage, hasActions);
        ChatMessagesAdapter.setMessageText(cardText, chatMessage.getMessage(), sender);
        // Leaves 28dp of the maximum width for padding. At density 2 with a 600px maximum, the
        // text is capped at 600 − 56 = 544px.
        cardText.setMaxWidth(getMaxSuggestionWidth() - UiUtils.dpToPx(28f));
        MessagePayload payload = chatMessage.getPayload();
        // Only a card with neither an image nor suggestions wraps its content
        boolean wrapContent = false;
        boolean noImage;
        // A missing payload, card or image at any level counts as no image.
        if (payload == null || payload.getCard() == null || payload.getCard().getImage() == null) {
            noImage = true;
            cardImage.setVisibility(View.GONE);
        } else {
            noImage = false;
            cardImage.setVisibility(View.VISIBLE);
            ImageLoader.loadRoundedImage(cardImage, payload.getCard().getImage(), 12f);
        }
        // Set on every bind, even while the image is hidden. A view set to GONE receives no taps,
        // so clickListener is reached only when an image is shown.
        cardImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onImageClick(chatMessage);
            }
        });
        // Chips from the message this holder showed before are removed on every bind, so a reused
        // row never shows stale suggestions.
        phrasesLayout.removeAllViews();
        if (payload != null && payload.getCard() != null) {
            phrasesLayout.removeAllViews();
            ArrayList<Hashtable<String, String>> phrases = payload.getCard().getSuggestions();
            if (phrases != null && phrases.size() > 0) {
                phrasesLayout.setVisibility(View.VISIBLE);
                for (int i = 0; i < phrases.size(); i++) {
                    // Each chip's label is read from the "text" key of its map; a map without that
                    // key gives a chip with null text.
                    View phraseView = createSuggestionView(phrases.get(i).get("text"));
                    phrasesLayout.addView(phraseView);
                }
            } else {
                // An empty or missing suggestion list alone is not enough; the card wraps only
                // when it also has no image.
                wrapContent = noImage;
            }
        } else {
            wrapContent = noImage;
        }
        // wrapContent is true only for a card with no image and no suggestions. In that case the
        // parent wraps its content. In every other case it takes the full suggestion width, and
        // the text background is tinted with the operator colour.
        if (wrapContent) {
            // Fresh params replace any width set by an earlier bind, in both branches.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            phrasesParent.setLayoutParams(layoutParams);
        } else {
            textParent.getBackground().setColorFilter(ThemeUtils.getAttrColor(textParent.getContext(), R.attr.siq_chat_message_backgroundcolor_operator), PorterDuff.Mode.SRC_ATOP);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(getMaxSuggestionWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
            phrasesParent.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void onClick(View view) {

    }
}
