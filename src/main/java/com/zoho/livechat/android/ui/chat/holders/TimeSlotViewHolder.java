/*
 * Renders a card that offers time slots: the message text, an optional card image from the
 * payload, and a button that opens TimeSlotFragment over the activity content. bind stores the
 * message in a field that onClick reads later, so the button acts on the message bound last. A
 * chosen slot returns through CardActionListener.sendMessage with the option id and parameters the
 * fragment reports. The holder is itself the button's click listener. bind also sets the card
 * width by whether an image or a button is shown.
 */
package com.zoho.livechat.android.ui.chat.holders;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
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
import com.zoho.livechat.android.ui.attachment.TimeSlotCallback;
import com.zoho.livechat.android.ui.home.ChatMessagesAdapter;
import com.zoho.livechat.android.ui.chat.TimeSlotFragment;

import java.util.Hashtable;

public class TimeSlotViewHolder extends MessageViewHolder implements View.OnClickListener {
    private final int position;
    private final CardClickListener clickListener;
    private LinearLayout timeSlotsParent, cardButton;
    private TextView cardText, cardButtonText;
    private ImageView cardImage;
    private final CardActionListener actionListener;
    /**
     * Null until the first bind. The delayed runnable in onClick reads it when it runs, not when
     * the tap happens.
     */
    private ChatMessage message;

    public TimeSlotViewHolder(View itemView, boolean sender, final CardActionListener cardListener, int position, CardClickListener listener) {
        super(itemView, sender);
        // The card listener goes to the base holder and is also kept here for sending the chosen
        // slot.
        super.setListener(cardListener);
        this.actionListener = cardListener;
        this.position = position;
        this.clickListener = listener;

        timeSlotsParent = itemView.findViewById(R.id.siq_chat_card_type_timeslots);
        // Initial width only. bind replaces these layout params on every binding.
        timeSlotsParent.setLayoutParams(new RelativeLayout.LayoutParams(getMaxSuggestionWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT));
        cardImage = itemView.findViewById(R.id.siq_chat_card_image);
        cardText = itemView.findViewById(R.id.siq_chat_card_text);
        cardText.setTypeface(UiUtils.getRegularTypeface());
        enableLinkMovement(cardText);

        cardButton = itemView.findViewById(R.id.siq_chat_card_button);
        cardButton.getBackground().setColorFilter(ThemeUtils.getAttrColor(cardButton.getContext(), R.attr.siq_chat_card_button_backgroundcolor), PorterDuff.Mode.SRC_ATOP);
        cardButtonText = itemView.findViewById(R.id.siq_chat_card_button_text);
        cardButtonText.setTypeface(UiUtils.getBoldTypeface());
    }

    @Override
    public void bind(ChatItem chatItem, final ChatMessage chatMessage, boolean hasActions) {
        super.bind(chatItem, chatMessage, hasActions);
        message = chatMessage;
        boolean showImageLayout = false;
        ChatMessagesAdapter.setMessageText(cardText, chatMessage.getMessage(), sender);
        // Leaves 28 dp of the card width for padding. Example: a 800 px maximum on a 2x screen
        // gives 800 - 56 = 744 px.
        cardText.setMaxWidth(getMaxSuggestionWidth() - UiUtils.dpToPx(28));
        MessagePayload payload = chatMessage.getPayload();
        if (payload != null && payload.getCard() != null && payload.getCard().getImage() != null) {
            showImageLayout = true;
            cardImage.setVisibility(View.VISIBLE);
            ImageLoader.loadRoundedImage(cardImage, payload.getCard().getImage(), 12);
        } else {
            cardImage.setVisibility(View.GONE);
        }
        // Set even when the image is hidden. A view with GONE visibility gets no taps, so the
        // listener matters only when an image is shown.
        cardImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onImageClick(chatMessage);
            }
        });

        // The button appears only when hasActions is true. Here the payload and its time slots
        // must be non-null. Without a label, a default string is used.
        if (hasActions) {
            cardButton.setVisibility(View.VISIBLE);
            String title = payload.getCalendar().getLabel();
            if (title == null) {
                cardButtonText.setText(R.string.livechat_widgets_timeslot_button);
            } else {
                cardButtonText.setText(title);
            }
            // Button taps go to this holder's onClick, which checks the view id.
            cardButton.setOnClickListener(this);
        } else {
            cardButton.setVisibility(View.GONE);
        }

        // with neither image nor button the card only wraps its text
        if (!showImageLayout && !hasActions) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            timeSlotsParent.setLayoutParams(params);
        } else {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getMaxSuggestionWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT);
            timeSlotsParent.setLayoutParams(params);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == cardButton.getId()) {
            // Opens the fragment 200 ms after the tap through a Handler on the current thread's
            // looper. If the row is rebound in that gap, the newer message's payload is used.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The fragment receives the payload as its string form under the argument key
                    // data.
                    String payloadJson = message.getPayload().toString();
                    // The view's context must be an AppCompatActivity, or this cast throws.
                    FragmentManager manager = ((AppCompatActivity) cardButton.getContext()).getSupportFragmentManager();
                    TimeSlotFragment fragment = new TimeSlotFragment();
                    fragment.setCallback(new TimeSlotCallback() {
                        @Override
                        public void onSlotSelected(String optionId, Hashtable<String, String> params) {
                            // Without an action listener the chosen slot is dropped.
                            if (actionListener != null) {
                                actionListener.sendMessage(optionId, params);
                            }
                        }
                    });
                    Bundle bundle = new Bundle();
                    bundle.putString("data", payloadJson);
                    fragment.setArguments(bundle);
                    // Added over the activity's content view and put on the back stack, so Back
                    // removes it.
                    manager.beginTransaction().add(android.R.id.content, fragment).addToBackStack(null).commit();
                }
            }, 200);
        }
    }
}
