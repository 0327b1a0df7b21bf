/*
 * Renders a chat card that asks for a star rating of 3 to 10 stars and sends the chosen value back
 * through the card action listener. The constructor caches ten fixed star slots. bind shows the
 * first N of them, tints them as unselected, sizes them for N and wires their clicks to this
 * holder. A click recolours the stars up to the tapped one and, after a short delay, sends the
 * rating as both the message text and the action data. The star arrays are shared between bind and
 * onClick.
 */
package com.zoho.livechat.android.ui.chat.holders;

import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.image.ImageLoader;
import com.zoho.livechat.android.model.ChatItem;
import com.zoho.livechat.android.model.ChatMessage;
import com.zoho.livechat.android.model.MessagePayload;
import com.zoho.livechat.android.settings.UiUtils;
import com.zoho.livechat.android.ui.home.ChatMessagesAdapter;
import com.zoho.livechat.android.ui.attachment.CardActionListener;
import com.zoho.livechat.android.ui.attachment.CardClickListener;
import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.country.ThemeUtils;

import java.util.Arrays;
import java.util.Hashtable;

public class RatingCardViewHolder extends MessageViewHolder implements View.OnClickListener {

    /**
     * Slot i of each array belongs to star i+1. The layouts receive clicks and carry the tag, and
     * the images are what gets tinted.
     */
    private LinearLayout starParent;
    private RelativeLayout[] starLayouts = new RelativeLayout[10];
    private ImageView[] starImages = new ImageView[10];
    private ImageView imageView;
    private LinearLayout typeLayout;
    private TextView textView;
    private CardActionListener chatListener;
    private CardClickListener clickListener;

    /**
     * The listener is both handed to the base class and kept here, because onClick sends the
     * rating through it directly.
     */
    public RatingCardViewHolder(View itemView, boolean sender, CardActionListener listener, CardClickListener clickListener) {
        super(itemView, sender);
        super.setListener(listener);
        this.chatListener = listener;
        this.clickListener = clickListener;
        typeLayout = (LinearLayout) itemView.findViewById(R.id.siq_chat_card_type_rating_star);
        // The card starts at the full suggestion width, and bind may later switch it to wrap
        // content.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getMaxSuggestionWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT);
        typeLayout.setLayoutParams(params);
        imageView = (ImageView) itemView.findViewById(R.id.siq_chat_card_image);
        textView = itemView.findViewById(R.id.siq_chat_card_text);
        textView.setTypeface(UiUtils.getRegularTypeface());
        enableLinkMovement(textView);

        starParent = (LinearLayout) itemView.findViewById(R.id.siq_chat_card_star_parent);
        starLayouts[0] = itemView.findViewById(R.id.siq_star_1_parent);
        starLayouts[1] = itemView.findViewById(R.id.siq_star_2_parent);
        starLayouts[2] = itemView.findViewById(R.id.siq_star_3_parent);
        starLayouts[3] = itemView.findViewById(R.id.siq_star_4_parent);
        starLayouts[4] = itemView.findViewById(R.id.siq_star_5_parent);
        starLayouts[5] = itemView.findViewById(R.id.siq_star_6_parent);
        starLayouts[6] = itemView.findViewById(R.id.siq_star_7_parent);
        starLayouts[7] = itemView.findViewById(R.id.siq_star_8_parent);
        starLayouts[8] = itemView.findViewById(R.id.siq_star_9_parent);
        starLayouts[9] = itemView.findViewById(R.id.siq_star_10_parent);

        starImages[0] = (ImageView) itemView.findViewById(R.id.siq_star_1);
        starImages[1] = (ImageView) itemView.findViewById(R.id.siq_star_2);
        starImages[2] = (ImageView) itemView.findViewById(R.id.siq_star_3);
        starImages[3] = (ImageView) itemView.findViewById(R.id.siq_star_4);
        starImages[4] = (ImageView) itemView.findViewById(R.id.siq_star_5);
        starImages[5] = (ImageView) itemView.findViewById(R.id.siq_star_6);
        starImages[6] = (ImageView) itemView.findViewById(R.id.siq_star_7);
        starImages[7] = (ImageView) itemView.findViewById(R.id.siq_star_8);
        starImages[8] = (ImageView) itemView.findViewById(R.id.siq_star_9);
        starImages[9] = (ImageView) itemView.findViewById(R.id.siq_star_10);
    }

    /**
     * Chooses one size and margin per star count so that larger counts still fit one row: 3 to 5
     * stars get 27 dp with 9 dp margins, 6 get 25/8, 7 get 23/6, 8 get 22/6, and 9 or more get
     * 18/4. Counts below 3 change nothing.
     */
    private void setStarSizes(int ratingCount) {
        int starSizeDp = 0;
        int margin = 0;
        if (ratingCount >= 3 && ratingCount <= 5) {
            starSizeDp = 27;
            margin = 9;
            for (int i = 0; i < ratingCount; i++) {
                ImageView star = starImages[i];
                // Each star gets new params with equal width and height and the same margin on all
                // four sides, all converted from dp.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(UiUtils.dpToPx(starSizeDp), UiUtils.dpToPx(starSizeDp));
                params.setMargins(UiUtils.dpToPx(margin), UiUtils.dpToPx(margin), UiUtils.dpToPx(margin), UiUtils.dpToPx(margin));
                star.setLayoutParams(params);
            }
        } else if (ratingCount == 6) {
            starSizeDp = 25;
            margin = 8;
            for (int i = 0; i < ratingCount; i++) {
                ImageView star = starImages[i];
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(UiUtils.dpToPx(starSizeDp), UiUtils.dpToPx(starSizeDp));
                params.setMargins(UiUtils.dpToPx(margin), UiUtils.dpToPx(margin), UiUtils.dpToPx(margin), UiUtils.dpToPx(margin));
                star.setLayoutParams(params);
            }
        } else if (ratingCount == 7) {
            starSizeDp = 23;
            margin = 6;
            for (int i = 0; i < ratingCount; i++) {
                ImageView star = starImages[i];
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(UiUtils.dpToPx(starSizeDp), UiUtils.dpToPx(starSizeDp));
                params.setMargins(UiUtils.dpToPx(margin), UiUtils.dpToPx(margin), UiUtils.dpToPx(margin), UiUtils.dpToPx(margin));
                star.setLayoutParams(params);
            }
        } else if (ratingCount == 8) {
            starSizeDp = 22;
            margin = 6;
            for (int i = 0; i < ratingCount; i++) {
                ImageView star = starImages[i];
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(UiUtils.dpToPx(starSizeDp), UiUtils.dpToPx(starSizeDp));
                params.setMargins(UiUtils.dpToPx(margin), UiUtils.dpToPx(margin), UiUtils.dpToPx(margin), UiUtils.dpToPx(margin));
                star.setLayoutParams(params);
            }
        } else if (ratingCount >= 9) {
            starSizeDp = 18;
            margin = 4;
            for (int i = 0; i < ratingCount; i++) {
                ImageView star = starImages[i];
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(UiUtils.dpToPx(starSizeDp), UiUtils.dpToPx(starSizeDp));
                params.setMargins(UiUtils.dpToPx(margin), UiUtils.dpToPx(margin), UiUtils.dpToPx(margin), UiUtils.dpToPx(margin));
                star.setLayoutParams(params);
            }
        }
    }

    /**
     * Hides all ten slots first, so a recycled holder never keeps stars from a previous bind, then
     * shows only the leading ones.
     */
    private void showStars(int ratingCount) {
        for (RelativeLayout layout : starLayouts) {
            // The tag is the 1-based position, found by identity in the array, so the third slot
            // carries 3. onClick turns this tag back into the rating.
            layout.setTag(((Arrays.asList(starLayouts).indexOf(layout)) + 1));
            layout.setVisibility(View.GONE);
        }

        // The cases fall through on purpose. Count 4 enters at case 4 and makes slots 3, 2, 1 and
        // 0 visible. Counts below 3 or above 10 hit default, and then every slot stays hidden.
        switch (ratingCount) {
            case 10:
                starLayouts[9].setVisibility(View.VISIBLE);
            case 9:
                starLayouts[8].setVisibility(View.VISIBLE);
            case 8:
                starLayouts[7].setVisibility(View.VISIBLE);
            case 7:
                starLayouts[6].setVisibility(View.VISIBLE);
            case 6:
                starLayouts[5].setVisibility(View.VISIBLE);
            case 5:
                starLayouts[4].setVisibility(View.VISIBLE);
            case 4:
                starLayouts[3].setVisibility(View.VISIBLE);
            case 3:
                starLayouts[2].setVisibility(View.VISIBLE);
                starLayouts[1].setVisibility(View.VISIBLE);
                starLayouts[0].setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    @Override
    public void bind(final ChatItem chatItem, final ChatMessage chatMessage, boolean hasActions) {
        super.bind(chatItem, chatMessage, hasActions);
        ChatMessagesAdapter.setMessageText(textView, chatMessage.getMessage(), sender);
        // The text is capped 28 dp narrower than the card so that it fits inside the card's
        // padding.
        textView.setMaxWidth(getMaxSuggestionWidth() - UiUtils.dpToPx(28.0f));
        MessagePayload payload = chatMessage.getPayload();
        boolean isImageHidden = true;
        // The image is shown only when the payload, its card and the card's image are all present.
        // Otherwise it is removed from the layout, and this also feeds the width choice below.
        if (payload != null && payload.getCard() != null && payload.getCard().getImage() != null) {
            isImageHidden = false;
            imageView.setVisibility(View.VISIBLE);
            ImageLoader.loadRoundedImage(imageView, payload.getCard().getImage(), 12.0f);
        } else {
            imageView.setVisibility(View.GONE);
        }
        // The image click is wired even when the image is hidden, but a GONE view receives no
        // taps.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onImageClick(chatMessage);
            }
        });

        // The card keeps its full width while the stars are shown
        boolean wrapContent = false;
        if (hasActions) {
            starParent.setVisibility(View.VISIBLE);
            // payload and its input must be non-null whenever hasActions is true.
            int ratingCount = payload.getInput().getCount();
            showStars(ratingCount);
            // Each bind resets the shown stars to the unselected tint, so a previous selection on
            // a recycled row does not carry over.
            for (int i = 0; i < ratingCount; i++) {
                ImageView star = starImages[i];
                int color = ThemeUtils.getAttrColor(itemView.getContext(), R.attr.siq_chat_card_rating_star_unselected_color);
                star.setImageDrawable(ChatUtils.getTintedDrawable(itemView.getContext(), R.drawable.salesiq_vector_star, color));
            }
            // Sizing runs after the slots are shown, and it only touches the first ratingCount
            // images.
            setStarSizes(ratingCount);
            // Only visible slots get this holder as their listener. Hidden slots cannot be tapped
            // while they are GONE.
            for (RelativeLayout layout : starLayouts) {
                if (layout.getVisibility() == View.VISIBLE) {
                    layout.setOnClickListener(this);
                }
            }

        } else {
            starParent.setVisibility(View.GONE);
            // Without stars, the card shrinks to its content only if there is no image either. An
            // image keeps the full width.
            wrapContent = isImageHidden;
        }

        // Both branches build fresh RelativeLayout params, so the result of an earlier bind is
        // always overwritten.
        if (wrapContent) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            typeLayout.setLayoutParams(params);
        } else {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getMaxSuggestionWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT);
            typeLayout.setLayoutParams(params);
        }
    }

    @Override
    public void onClick(View v) {
        // Views without a tag are ignored. Only the star layouts get one, in showStars.
        if (v.getTag() == null) {
            return;
        }
        // For the third star, the tag is 3, so the rating is 3.
        final int rating = ChatUtils.getRatingFromTag(v.getTag());
        // Stars before the tapped one, and the tapped one itself, get the selected tint. For
        // rating 3, images 0 to 2 are selected.
        for (int i = 0; i < rating; i++) {
            ImageView star = starImages[i];
            int color = ThemeUtils.getAttrColor(itemView.getContext(), R.attr.siq_chat_card_rating_star_selected_color);
            star.setImageDrawable(ChatUtils.getTintedDrawable(itemView.getContext(), R.drawable.salesiq_vector_star, color));
        }
        // Every remaining slot up to the tenth is reset to unselected, hidden ones included. For
        // rating 10 there are none left.
        if (rating != 10) {
            for (int i = rating; i < 10; i++) {
                ImageView star = starImages[i];
                int color = ThemeUtils.getAttrColor(itemView.getContext(), R.attr.siq_chat_card_rating_star_unselected_color);
                star.setImageDrawable(ChatUtils.getTintedDrawable(itemView.getContext(), R.drawable.salesiq_vector_star, color));
            }
        }
        if (chatListener != null) {
            // A Handler built here posts to the looper of the calling thread, which is the UI
            // thread for a click. The rating is sent 100 ms after the tints above have been set.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Hashtable<String, String> actionData = new Hashtable<>();
                    // The message text and the "value" entry are the same decimal string, for
                    // example "3", with the type "star-rating".
                    actionData.put("type", "star-rating");
                    actionData.put("value", String.valueOf(rating));
                    chatListener.sendMessage(String.valueOf(rating), actionData);
                }
            }, 100L);
        }

    }
}
