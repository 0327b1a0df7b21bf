/*
 * Renders a location card in the chat and lets the user pick a location from it. bind fills the
 * text and image and decides whether the button shows. It also stores the message for the later
 * button click. onClick opens a LocationFragment over the activity's content, passing the message
 * payload as a string. It forwards the chosen location through the CardActionListener.
 */
package com.zoho.livechat.android.ui.chat.holders;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.country.ThemeUtils;
import com.zoho.livechat.android.image.ImageLoader;
import com.zoho.livechat.android.model.ChatItem;
import com.zoho.livechat.android.model.ChatMessage;
import com.zoho.livechat.android.model.MessagePayload;
import com.zoho.livechat.android.settings.UiUtils;
import com.zoho.livechat.android.ui.attachment.CardActionListener;
import com.zoho.livechat.android.ui.attachment.CardClickListener;
import com.zoho.livechat.android.ui.attachment.LocationSelectListener;
import com.zoho.livechat.android.ui.home.ChatMessagesAdapter;
import com.zoho.livechat.android.ui.fragments.LocationFragment;

import java.util.Hashtable;

/**
 * Chat bubble for a location card with an optional image, the card text, and a button that opens
 * the location picker when the message is shown in hasActions mode.
 */
public class LocationCardViewHolder extends MessageViewHolder implements View.OnClickListener {
    private LinearLayout locationTypeLayout;
    private ImageView cardImage;
    private TextView cardText;
    private LinearLayout buttonLayout;
    private TextView buttonText;
    private ImageView buttonIcon;
    /**
     * This is the same listener passed to the superclass. A location chosen in the picker is sent
     * through it.
     */
    private CardActionListener cardListener;
    private CardClickListener clickListener;
    /**
     * This is the message from the latest bind. onClick reads its payload, so bind must run before
     * the button can be clicked.
     */
    private ChatMessage message;

    public LocationCardViewHolder(View itemView, boolean sender, CardActionListener listener, int position, CardClickListener clickListener) {
        super(itemView, sender);
        super.setListener(listener);
        this.cardListener = listener;
        this.clickListener = clickListener;
        locationTypeLayout = itemView.findViewById(R.id.siq_chat_card_type_location);
        cardImage = itemView.findViewById(R.id.siq_chat_card_image);
        cardText = itemView.findViewById(R.id.siq_chat_card_text);
        cardText.setTypeface(UiUtils.getRegularTypeface());
        enableLinkMovement(cardText);
        buttonLayout = itemView.findViewById(R.id.siq_chat_card_button);
        buttonLayout.getBackground().setColorFilter(ThemeUtils.getAttrColor(buttonLayout.getContext(), R.attr.siq_chat_card_button_backgroundcolor), PorterDuff.Mode.SRC_ATOP);
        buttonText = itemView.findViewById(R.id.siq_chat_card_button_text);
        buttonText.setTypeface(UiUtils.getBoldTypeface());
        buttonIcon = itemView.findViewById(R.id.siq_chat_card_button_icon);
        buttonIcon.setColorFilter(ThemeUtils.getIconTint(itemView.getContext()));
    }

    @Override
    public void bind(ChatItem chatItem, ChatMessage currentMessage, boolean hasActions) {
        super.bind(chatItem, currentMessage, hasActions);
        this.message = currentMessage;
        ChatMessagesAdapter.setMessageText(cardText, currentMessage.getMessage(), sender);
        // The text gets 28dp less than the card's maximum width.
        cardText.setMaxWidth(getMaxSuggestionWidth() - UiUtils.dpToPx(28.0F));
        MessagePayload payload = currentMessage.getPayload();
        boolean wrapContent = true;
        if (payload != null && payload.getCard() != null && payload.getCard().getImage() != null) {
            wrapContent = false;
            cardImage.setVisibility(View.VISIBLE);
            // A card with an image must not wrap its content, so the image gets the card's full
            // maximum width.
            ImageLoader.loadRoundedImage(cardImage, payload.getCard().getImage(), 12.0F);
         } else {
            cardImage.setVisibility(View.GONE);
        }
        // This is set even when the image is hidden. The click then has no visible target.
        cardImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onImageClick(currentMessage);
            }
        });
        // The picker is handed the payload, so a card without one shows no button
        hasActions = hasActions && payload != null;
        if (hasActions) {
            buttonLayout.setVisibility(View.VISIBLE);
            // When the payload has no location name, or no location at all, the button shows the
            // default select-location label. Otherwise it shows the chosen address.
            String addressText = payload.getLocation() != null ? payload.getLocation().getName() : null;
           if(addressText==null){
               buttonText.setText(R.string.livechat_widgets_location_select);
           }
            else{
               buttonText.setText(addressText);
           }
            // The picker is reachable only for a non-null chat item whose state is neither 3 nor
            // 4. When the button is hidden here, the card still takes full width, because
            // wrapContent is cleared below either way.
            if (chatItem != null && chatItem.getStatus() != 4 && chatItem.getStatus() != 3) {
                // The holder itself handles the click. onClick checks the view id, so only this
                // button opens the picker.
                buttonLayout.setOnClickListener(this);
            } else {
                buttonLayout.setVisibility(View.GONE);
            }
            wrapContent = false;
        } else {
            buttonLayout.setVisibility(View.GONE);
        }
        // The card only wraps its content when it shows neither the button nor an image
        if (wrapContent) {
            // These fresh layout params replace any width set on this recycled view by an earlier
            // bind.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            locationTypeLayout.setLayoutParams(layoutParams);
        } else {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(getMaxSuggestionWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT);
            locationTypeLayout.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void onClick(View v) {
        // The button can only be clicked when bind made it visible, which requires a non-null
        // payload. This keeps the payload read below from failing on a null.
        if (v.getId() == buttonLayout.getId()) {

            String payload = message.getPayload().toString();

            // The view's context must be an AppCompatActivity, otherwise this cast throws.
            FragmentManager manager = ((AppCompatActivity) buttonLayout.getContext()).getSupportFragmentManager();
            LocationFragment fragment = new LocationFragment();
            Bundle bundle = new Bundle();
            bundle.putString("data", payload);
            fragment.setArguments(bundle);
            // The picker is added over android.R.id.content and put on the back stack, so pressing
            // back removes it and returns to the chat.
            manager.beginTransaction().add(android.R.id.content, fragment).addToBackStack(LocationFragment.class.getName()).commit();
            fragment.setLocationSelectListener(new LocationSelectListener() {

                @Override
                public void onLocationSelected(String message, Hashtable params) {
                    // A selection is forwarded only when the listener exists and both the message
                    // text and its parameters are non-null. Anything else is dropped silently.
                    if (cardListener != null) {
                        if (message != null && params != null) {
                            cardListener.sendMessage(message, params);
                        }
                    }
                }
            });
        }
    }
}
