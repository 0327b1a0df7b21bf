/*
 * Shows a chat card with message text, an optional image or video thumbnail and tappable option
 * chips, and reports the user's pick through a CardActionListener. bind resets the selection
 * state, fills in the text and image, and builds one chip per input option through
 * createOptionView. With cardType 9 a chip tap sends its value at once. Otherwise taps toggle
 * entries in selectedOptions, or in selectedChoices when the option has an id, and the submit
 * button is active while anything is selected. onClick handles that button: it sends the joined
 * texts as the message and the serialized selection as the payload.
 */
package com.zoho.livechat.android.ui.chat.holders;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.country.ThemeUtils;
import com.zoho.livechat.android.data.json.parser.JsonParser;
import com.zoho.livechat.android.image.ImageLoader;
import com.zoho.livechat.android.model.ChatItem;
import com.zoho.livechat.android.model.ChatMessage;
import com.zoho.livechat.android.model.MessagePayload;
import com.zoho.livechat.android.settings.UiUtils;
import com.zoho.livechat.android.ui.home.ChatMessagesAdapter;
import com.zoho.livechat.android.ui.customviews.FlowLayout;
import com.zoho.livechat.android.ui.attachment.CardClickListener;
import com.zoho.livechat.android.ui.attachment.CardActionListener;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Serves as the click listener for the submit button. The listener is attached only while at least
 * one option is selected, so tapping the dimmed button does nothing.
 */
public class SelectionCardViewHolder extends MessageViewHolder implements View.OnClickListener {

    private FlowLayout optionsLayout;
    private LinearLayout typeSelectionLayout;
    private ImageView cardImage;

    private LinearLayout buttonLayout;
    private TextView buttonText;
    private TextView cardText;
    /**
     * Texts of plain options picked so far, in tap order, used when options have no id. Emptied on
     * every bind.
     */
    private ArrayList<String> selectedOptions = new ArrayList<>();
    /**
     * Picked options that have an id, each stored as a map with id and text keys. The list is
     * serialized into the payload value on submit.
     */
    private ArrayList<Hashtable<String, String>> selectedChoices = new ArrayList<>();
    // Set once options arrive as id/text maps instead of plain strings
    private boolean hasRichOptions = false;
    private CardActionListener selectionListener;
    /**
     * Sets chip behaviour. With 9 a tap sends the option at once, and with 13 the submit button is
     * shown. Any other value still toggles selections but leaves the button hidden.
     */
    private int cardType;
    /**
     * Overlay over the image that is made visible only for video cards. It holds a play icon that
     * opens the card's url.
     */
    private final RelativeLayout attachmentView;
    private final RelativeLayout imageActionView;
    private ImageView imageActionImage;
    /**
     * Receives taps on the card image. When it is null, image taps and the video play action do
     * nothing.
     */
    private CardClickListener clickListener;

    /**
     * The same listener serves the base holder and option sends, so both report through one
     * CardActionListener.
     */
    public SelectionCardViewHolder(View itemView, boolean sender, CardActionListener listener, int cardType, CardClickListener cardClickListener) {
        super(itemView, sender);
        super.setListener(listener);
        this.selectionListener = listener;
        this.cardType = cardType;
        clickListener = cardClickListener;
        LinearLayout card = itemView.findViewById(R.id.siq_chat_card_type_selection);
        typeSelectionLayout = card;
        card.setOnClickListener(null);

        cardImage = itemView.findViewById(R.id.siq_chat_card_image);
        cardText = itemView.findViewById(R.id.siq_chat_card_text);
        cardText.setTypeface(UiUtils.getRegularTypeface());
        enableLinkMovement(cardText);
        optionsLayout = itemView.findViewById(R.id.siq_chat_card_options);
        attachmentView = itemView.findViewById(R.id.siq_msg_att_img_middleview);
        imageActionView = itemView.findViewById(R.id.siq_imgactionview);
        imageActionImage = itemView.findViewById(R.id.siq_imgactionimage);
        buttonLayout = itemView.findViewById(R.id.siq_chat_card_button);
        // Tints the button's background drawable with the themed button color. SRC_ATOP keeps the
        // drawable's shape and replaces its color.
        buttonLayout.getBackground().setColorFilter(ThemeUtils.getAttrColor(buttonLayout.getContext(), R.attr.siq_chat_card_button_backgroundcolor), PorterDuff.Mode.SRC_ATOP);
        buttonText = itemView.findViewById(R.id.siq_chat_card_button_text);
        buttonText.setTypeface(UiUtils.getMediumTypeface());
    }

    /**
     * Builds one chip as RelativeLayout, then CardView (16dp corners, flat, transparent), then
     * LinearLayout with ripple and background, then TextView. The click handler captures the inner
     * layout and text view so it can recolor them when the selection changes. maxSelect comes from
     * the payload input, and 0 means no limit.
     */
    private View createOptionView(final String value, final String id, int maxSelect) {

        RelativeLayout option = new RelativeLayout(optionsLayout.getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        option.setLayoutParams(params);

        CardView cardView = new CardView(optionsLayout.getContext());
        RelativeLayout.LayoutParams cardParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardView.setLayoutParams(cardParams);
        cardView.setRadius(UiUtils.dpToPx(16f));
        cardView.setCardElevation(0);
        cardView.setCardBackgroundColor(Color.TRANSPARENT);

        LinearLayout linearLayout = new LinearLayout(optionsLayout.getContext());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        linearLayout.setLayoutParams(layoutParams);
        ChatUtils.applyRipple(linearLayout);

        linearLayout.setMinimumWidth(UiUtils.dpToPx(42f));
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        // Chips for cardType 9 use the single-selection colors and never change them. All other
        // chips start in the unselected colors.
        if (cardType == 9) {
            linearLayout.setBackgroundColor(ThemeUtils.getAttrColor(linearLayout.getContext(), R.attr.siq_chat_card_singleselection_backgroundcolor));
        } else {
            linearLayout.setBackgroundColor(ThemeUtils.getAttrColor(linearLayout.getContext(), R.attr.siq_chat_card_multipleselection_unselected_backgroundcolor));
        }
        linearLayout.setClickable(true);

        TextView textView = new TextView(optionsLayout.getContext());
        textView.setTypeface(UiUtils.getRegularTypeface());
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.setMargins(UiUtils.dpToPx(12f), UiUtils.dpToPx(8f), UiUtils.dpToPx(12f), UiUtils.dpToPx(8f));
        textView.setLayoutParams(textParams);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        if (cardType == 9) {
            textView.setTextColor(ThemeUtils.getAttrColor(textView.getContext(), R.attr.siq_chat_card_single_selection_chip_textcolor));
        } else {
            textView.setTextColor(ThemeUtils.getAttrColor(textView.getContext(), R.attr.siq_chat_card_multipleselection_unselected_textcolor));
        }

        textView.setText(value);
        // Each chip's handler reads the shared selection lists, so chips on the same card together
        // make up one selection.
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cardType == 9) {
                    if (selectionListener != null) {
                        Hashtable<String, String> hashtable = new Hashtable<>();
                        hashtable.put("type", "select");
                        hashtable.put("value", value);
                        // The id key is added only when the option has one. Plain string options
                        // send just type and value.
                        if (id != null) {
                            hashtable.put("id", id);
                        }
                        selectionListener.sendMessage(value, hashtable);
                    }
                } else {
                    // Options with an id are tracked in selectedChoices as id/text maps, and plain
                    // options in selectedOptions as strings.
                    if (id != null) {
                        boolean isNewChoice = true;
                        // Looks up the tapped chip by text, ignoring case. On a match the entry is
                        // removed and the chip reverts to unselected. The break right after remove
                        // stops the loop, so the shifted indices are never read.
                        for (int i = 0; i < selectedChoices.size(); i++) {
                            Hashtable<String, String> data = selectedChoices.get(i);
                            if (data != null) {
                                String choiceText = ChatUtils.getString(data.get("text"));
                                if (value.equalsIgnoreCase(choiceText)) {
                                    isNewChoice = false;
                                    selectedChoices.remove(i);
                                    linearLayout.setBackgroundColor(ThemeUtils.getAttrColor(linearLayout.getContext(), R.attr.siq_chat_card_multipleselection_unselected_backgroundcolor));
                                    textView.setTextColor(ThemeUtils.getAttrColor(textView.getContext(), R.attr.siq_chat_card_multipleselection_unselected_textcolor));
                                    break;
                                }
                            }
                        }
                        if (isNewChoice) {
                            // With maxSelect 2 and two choices already held, a third new tap shows
                            // the limit toast and adds nothing. Tapping a chip that is already
                            // selected always removes it, whatever the limit.
                            if (maxSelect == 0 || selectedChoices.size() != maxSelect) {
                                Hashtable<String, String> hashtable = new Hashtable<>();
                                hashtable.put("id", id);
                                hashtable.put("text", value);
                                selectedChoices.add(hashtable);
                                linearLayout.setBackgroundColor(ThemeUtils.getAttrColor(linearLayout.getContext(), R.attr.siq_chat_card_multipleselection_selected_backgroundcolor));
                                textView.setTextColor(ThemeUtils.getAttrColor(textView.getContext(), R.attr.siq_chat_card_multipleselection_selected_textcolor));
                            } else {
                                Toast.makeText(cardView.getContext(), R.string.livechat_widgets_select_limit_exceed, Toast.LENGTH_SHORT).show();
                            }
                        }
                        // The button state is worked out again after every tap. With nothing
                        // selected the text drops to 0.38 alpha and the listener is removed, so
                        // submitting is blocked.
                        if (selectedChoices.isEmpty()) {
                            buttonText.setAlpha(0.38f);
                            buttonLayout.setOnClickListener(null);
                        } else {
                            buttonText.setAlpha(1f);
                            buttonLayout.setOnClickListener(SelectionCardViewHolder.this);
                        }

                    } else {
                        // Plain options are matched by exact string, so two chips with the same
                        // text share one entry.
                        if (selectedOptions.contains(value)) {
                            selectedOptions.remove(value);
                            linearLayout.setBackgroundColor(ThemeUtils.getAttrColor(linearLayout.getContext(), R.attr.siq_chat_card_multipleselection_unselected_backgroundcolor));
                            textView.setTextColor(ThemeUtils.getAttrColor(textView.getContext(), R.attr.siq_chat_card_multipleselection_unselected_textcolor));
                        } else {
                            if (maxSelect == 0 || selectedOptions.size() != maxSelect) {
                                selectedOptions.add(value);
                                linearLayout.setBackgroundColor(ThemeUtils.getAttrColor(linearLayout.getContext(), R.attr.siq_chat_card_multipleselection_selected_backgroundcolor));
                                textView.setTextColor(ThemeUtils.getAttrColor(textView.getContext(), R.attr.siq_chat_card_multipleselection_selected_textcolor));
                            } else {
                                Toast.makeText(cardView.getContext(), R.string.livechat_widgets_select_limit_exceed, Toast.LENGTH_SHORT).show();
                            }

                        }
                        if (selectedOptions.isEmpty()) {
                            buttonText.setAlpha(0.38f);
                            buttonLayout.setOnClickListener(null);
                        } else {
                            buttonText.setAlpha(1f);
                            buttonLayout.setOnClickListener(SelectionCardViewHolder.this);
                        }

                    }
                }
            }
        });
        // Nests the views into the chip; only the outer RelativeLayout is returned to be added to
        // optionsLayout.
        linearLayout.addView(textView);
        cardView.addView(linearLayout);
        option.addView(cardView);
        return option;
    }

    /**
     * Opens the url from the card data through ChatUtils.openUrl. It does so only when a click
     * listener is set and the url entry is present.
     */
    private void openAttachmentUrl(final MessagePayload payload, final View view) {
        if (clickListener != null) {
            if (payload.getCard().getData().get("url") != null)
                ChatUtils.openUrl(ChatUtils.getString(payload.getCard().getData().get("url")));
        }
    }

    @Override
    public void bind(ChatItem chatItem, final ChatMessage chatMessage, boolean isOptionEnabled) {
        // The base bind runs first, then this holder's own state is reset.
        super.bind(chatItem, chatMessage, isOptionEnabled);
        // Clears selections and the rich-option flag, so nothing from an earlier bind of this
        // holder carries over to the new message.
        selectedOptions.clear();
        selectedChoices.clear();
        hasRichOptions = false;
        ChatMessagesAdapter.setMessageText(cardText, chatMessage.getMessage(), sender);
        // Caps the text 28dp below the maximum suggestion width.
        int maxWidth = getMaxSuggestionWidth() - UiUtils.dpToPx(28f);
        cardText.setMaxWidth(maxWidth);
        final MessagePayload payload = chatMessage.getPayload();
        String imageUrl = null;
        // True when the card shows no image
        boolean noImage = false;
        attachmentView.setVisibility(View.GONE);

        if (payload != null && payload.getCard() != null) {
            // The card counts as having an image when it has an image or its data holds
            // thumbnail_url. For video cards the thumbnail url replaces the image url and the play
            // overlay is shown.
            if (payload.getCard().getImage() != null || payload.getCard().getData().containsKey("thumbnail_url")) {
                imageUrl = payload.getCard().getImage();
                if ("video".equalsIgnoreCase(payload.getCard().getType())) {
                    imageUrl = ChatUtils.getString(payload.getCard().getData().get("thumbnail_url"));
                    attachmentView.setVisibility(View.VISIBLE);
                    imageActionImage.setImageResource(R.drawable.salesiq_vector_play);
                    imageActionImage.setPadding(0, 0, 0, 0);
                    // Tapping the play overlay opens the card url instead of treating the tap as
                    // an image click.
                    imageActionView.setOnClickListener(v -> openAttachmentUrl(payload, v));
                }
                cardImage.setVisibility(View.VISIBLE);
                ImageLoader.loadRoundedImage(cardImage, imageUrl, 12f);
            } else {
                noImage = true;
                cardImage.setVisibility(View.GONE);
            }
        } else {
            noImage = true;
            cardImage.setVisibility(View.GONE);
        }

        // Attached on every bind, even when the image is hidden. clickListener is null-checked at
        // tap time.
        cardImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onImageClick(chatMessage);
                }
            }
        });

        // Options and button start hidden and are shown only when the input has at least one
        // option.
        optionsLayout.setVisibility(View.GONE);
        buttonLayout.setVisibility(View.GONE);

        // With no payload, no input, or options disabled, no chips are built. The card wraps its
        // content when there is no image and takes the full suggestion width when there is one.
        if (payload == null || !isOptionEnabled || payload.getInput() == null) {
            RelativeLayout.LayoutParams params;
            if (noImage) {
                params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                params = new RelativeLayout.LayoutParams(getMaxSuggestionWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            typeSelectionLayout.setLayoutParams(params);
        } else {
            // Removes chips from the previous bind before new ones are added, so they do not stack
            // up.
            optionsLayout.removeAllViews();
            ArrayList suggestions = payload.getInput().getOptions();
            if (suggestions != null && suggestions.size() > 0) {
                optionsLayout.setVisibility(View.VISIBLE);
                if (cardType == 13) {
                    buttonLayout.setVisibility(View.VISIBLE);
                    // Since both lists were just cleared, the button always starts dimmed and
                    // without a listener.
                    if (selectedOptions.isEmpty()) {
                        buttonText.setAlpha(0.38f);
                        buttonLayout.setOnClickListener(null);
                    } else {
                        buttonText.setAlpha(1f);
                        buttonLayout.setOnClickListener(SelectionCardViewHolder.this);
                    }
                }
                for (int i = 0; i < suggestions.size(); i++) {
                    View option;
                    // Options are either id/text maps or plain strings. Any entry that is not a
                    // Hashtable is cast to String.
                    if (suggestions.get(i) instanceof Hashtable) {
                        // A single map entry is enough to set the flag, which makes onClick submit
                        // selectedChoices instead of selectedOptions.
                        hasRichOptions = true;
                        Hashtable<String, String> map = (Hashtable<String, String>) suggestions.get(i);
                        final String value = map.get("text");
                        String id = map.get("id");

                        option = createOptionView(value, id, payload.getInput().getMaxSelection());

                    } else {
                        final String value = (String) suggestions.get(i);
                        option = createOptionView(value, null, payload.getInput().getMaxSelection());
                    }
                    optionsLayout.addView(option);

                }
                // When chips are shown, the card always takes the full suggestion width, with or
                // without an image.
                typeSelectionLayout.setLayoutParams(new RelativeLayout.LayoutParams(getMaxSuggestionWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
            } else {
                // An input with an empty or null option list gets the same sizing as a card with
                // no options.
                RelativeLayout.LayoutParams params;
                if (noImage) {
                    params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                } else {
                    params = new RelativeLayout.LayoutParams(getMaxSuggestionWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                typeSelectionLayout.setLayoutParams(params);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the submit button is handled here; any other view passed in is ignored.
        if (v.getId() == buttonLayout.getId()) {
            if (hasRichOptions) {
                if (!selectedChoices.isEmpty()) {
                    if (selectionListener != null) {
                        Hashtable hashtable = new Hashtable<>();
                        hashtable.put("type", "multiple-select");
                        // The value holds the selected maps serialized by JsonParser, while the
                        // message text lists only their texts. For example, choices Red and Blue
                        // give the message "Red, Blue".
                        hashtable.put("value", JsonParser.serialize(selectedChoices));
                        ArrayList<String> selectedValues = new ArrayList<>();
                        for (int i = 0; i < selectedChoices.size(); i++) {
                            selectedValues.add(selectedChoices.get(i).get("text"));
                        }
                        selectionListener.sendMessage(TextUtils.join(", ",selectedValues), hashtable);
                    }
                }
            } else {
                if (!selectedOptions.isEmpty()) {
                    if (selectionListener != null) {
                        Hashtable hashtable = new Hashtable<>();
                        hashtable.put("type", "multiple-select");
                        // Plain options send the serialized string list as the value and the same
                        // strings joined with ", " as the message text.
                        hashtable.put("value", JsonParser.serialize(selectedOptions));
                        selectionListener.sendMessage(TextUtils.join(", ",selectedOptions), hashtable);
                    }
                }
            }
        }
    }
}
