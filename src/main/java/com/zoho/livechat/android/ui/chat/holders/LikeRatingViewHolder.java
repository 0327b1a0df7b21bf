/*
 * A chat message view holder that shows a card with message text, an optional image and a
 * like/dislike pair. The constructor looks up and styles the views once, and bind fills them for
 * each message, shows or hides the rating row and sizes the card. onClick stores the chosen rating
 * on the bound message, writes it to the chat database and passes it to the action listener. The
 * message from the latest bind is kept in a field, so a click always acts on the message most
 * recently bound.
 */
package com.zoho.livechat.android.ui.chat.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.country.ThemeUtils;
import com.zoho.livechat.android.image.ImageLoader;
import com.zoho.livechat.android.model.ChatItem;
import com.zoho.livechat.android.model.ChatMessage;
import com.zoho.livechat.android.model.MessageMeta;
import com.zoho.livechat.android.model.MessagePayload;
import com.zoho.livechat.android.provider.ChatDatabase;
import com.zoho.livechat.android.settings.UiUtils;
import com.zoho.livechat.android.ui.attachment.CardActionListener;
import com.zoho.livechat.android.ui.attachment.CardClickListener;
import com.zoho.livechat.android.ui.home.ChatMessagesAdapter;

import java.util.Hashtable;

public class LikeRatingViewHolder extends MessageViewHolder implements View.OnClickListener {
    private CardActionListener actionListener;
    private CardClickListener clickListener;
    /**
     * Set by bind and read by onClick. If it is still null, onClick skips the database update but
     * still sends the action.
     */
    private ChatMessage chatMessage;
    private LinearLayout likeRatingLayout;
    private ImageView cardImage;
    private TextView cardText;
    private LinearLayout ratingParent;
    private LinearLayout likeParent;
    private LinearLayout dislikeParent;
    private ImageView likeIcon;
    private ImageView dislikeIcon;
    private TextView likeText;
    private TextView dislikeText;

    public LikeRatingViewHolder(View view, boolean sender, CardActionListener listener, CardClickListener cardClickListener) {
        super(view, sender);
        setListener(listener);

        actionListener = listener;
        clickListener = cardClickListener;
        likeRatingLayout = (LinearLayout) view.findViewById(R.id.siq_chat_card_type_rating_like);

        // Sets the initial card width to the maximum suggestion width. bind sets the width again
        // on every call.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(getMaxSuggestionWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT);
        likeRatingLayout.setLayoutParams(layoutParams);

        cardImage = (ImageView) view.findViewById(R.id.siq_chat_card_image);
        cardText = (TextView) view.findViewById(R.id.siq_chat_card_text);
        cardText.setTypeface(UiUtils.getRegularTypeface());

        enableLinkMovement(cardText);

        ratingParent = (LinearLayout) view.findViewById(R.id.siq_chat_card_like_rating_parent);
        likeParent = (LinearLayout) view.findViewById(R.id.siq_chat_card_like_parent);
        dislikeParent = (LinearLayout) view.findViewById(R.id.siq_chat_card_dislike_parent);

        likeIcon = (ImageView) view.findViewById(R.id.siq_chat_card_like_icon);
        dislikeIcon = (ImageView) view.findViewById(R.id.siq_chat_card_dislike_icon);

        // Both icons start with the unselected tint, and nothing in this holder tints them again
        // after a click.
        likeIcon.setImageDrawable(ChatUtils.getTintedDrawable(likeIcon.getContext(), R.drawable.salesiq_vector_like_flat, ThemeUtils.getAttrColor(likeIcon.getContext(), R.attr.siq_chat_card_rating_like_unselected_icon_color)));
        dislikeIcon.setImageDrawable(ChatUtils.getTintedDrawable(dislikeIcon.getContext(), R.drawable.salesiq_vector_dislike_flat, ThemeUtils.getAttrColor(dislikeIcon.getContext(), R.attr.siq_chat_card_rating_like_unselected_icon_color)));

        likeText = (TextView) view.findViewById(R.id.siq_chat_card_like_text);
        likeText.setTypeface(UiUtils.getRegularTypeface());

        dislikeText = (TextView) view.findViewById(R.id.siq_chat_card_dislike_text);
        dislikeText.setTypeface(UiUtils.getRegularTypeface());

    }

    @Override
    public void bind(ChatItem chatItem, ChatMessage message, boolean showRating) {
        super.bind(chatItem, message, showRating);
        chatMessage = message;
        ChatMessagesAdapter.setMessageText(cardText, message.getMessage(), sender);
        // Keeps 28dp of the card width free for the text. For example, with an 800px maximum and a
        // 2x density, 28dp is 56px, so the text is limited to 744px.
        cardText.setMaxWidth(getMaxSuggestionWidth() - UiUtils.dpToPx(28f));
        MessagePayload messagePayload = message.getPayload();
        boolean wrapContent = false;
        boolean noImage;
        // The image shows only when the payload, its image and the image URL are all non-null. A
        // payload image without a URL hides the image.
        if (messagePayload != null && messagePayload.getImage() != null && messagePayload.getImage().getUrl() != null) {
            cardImage.setVisibility(View.VISIBLE);
            ImageLoader.loadRoundedImage(cardImage, messagePayload.getImage().getUrl(), 12F);
            noImage = false;
        } else {
            cardImage.setVisibility(View.GONE);
            noImage = true;
        }
        if (showRating) {
            // Listeners are attached only while the rating row is shown. A recycled holder may
            // keep them, but the row is hidden when showRating is false.
            likeParent.setOnClickListener(this);
            dislikeParent.setOnClickListener(this);
            ratingParent.setVisibility(View.VISIBLE);
        } else {
            ratingParent.setVisibility(View.GONE);
            // Without rating buttons and image the card only wraps its text
            wrapContent = noImage;
        }
        if (wrapContent) {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            likeRatingLayout.setLayoutParams(lp);
        } else {
            // The width is set again on every bind because a recycled holder may still carry
            // wrap-content params from an earlier message.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(getMaxSuggestionWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT);
            likeRatingLayout.setLayoutParams(lp);
        }
        // A new listener is created on each bind so that it captures the message being bound now.
        cardImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onImageClick(message);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (actionListener != null) {
            // If the clicked view is neither parent, no value is put in the map and selectedIcon
            // stays null. Only "type" is then sent.
            String selectedIcon = null;
            Hashtable<String, String> actionData = new Hashtable<>();
            actionData.put("type", "like");
            if (v.getId() == likeParent.getId()) {
                actionData.put("value", "true");
                selectedIcon = ":thumbsup:";
            } else if (v.getId() == dislikeParent.getId()) {
                actionData.put("value", "false");
                selectedIcon = ":thumbsdown:";
            }
            if (chatMessage != null) {
                // Replaces the message meta with the rating data before saving, so the stored
                // message keeps the chosen like or dislike.
                chatMessage.setMeta(new MessageMeta(actionData));
                ChatDatabase database = ChatDatabase.INSTANCE;
                ChatMessage msg = chatMessage;
                database.updateMessage(itemView.getContext().getContentResolver(), msg);
            }
            // The action is sent even when no message has been bound, but that case skips the
            // database write.
            actionListener.sendMessage(selectedIcon, actionData);
        }
    }

}
