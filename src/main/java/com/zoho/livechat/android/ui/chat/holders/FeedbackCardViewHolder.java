/*
 * Renders a chat feedback card in one of three states, chosen each time a message is bound: a
 * rating reply with an icon, a "submitted" note after a comment, or a prompt with a button that
 * opens the feedback dialog. The constructor looks up the views and styles them once. bind reads
 * the rating and comment from the message attachment, picks the state and sets the text, the icon
 * and the button's visibility. The rating wins over the comment when both are present.
 */
package com.zoho.livechat.android.ui.chat.holders;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.model.MessageAttachment;
import com.zoho.livechat.android.model.ChatItem;
import com.zoho.livechat.android.model.ChatMessage;
import com.zoho.livechat.android.settings.UiUtils;
import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.country.ThemeUtils;

public class FeedbackCardViewHolder extends MessageViewHolder {

    private LinearLayout feedbackButtonParent;
    private LinearLayout feedbackParent;
    private TextView feedbackButtonText;
    private TextView feedbackText;

    public FeedbackCardViewHolder(View itemView, boolean sender) {
        super(itemView, sender);

        feedbackParent = itemView.findViewById(R.id.siq_msg_feedback_layout_parent);
        // The card is given wrap-content size in both directions, replacing whatever params the
        // layout declared, so it sizes to its text.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        feedbackParent.setLayoutParams(params);
        feedbackButtonParent = itemView.findViewById(R.id.siq_feedback_button_parent);

        Drawable feedbackButtonBg = feedbackButtonParent.getBackground();
        // SRC_ATOP keeps the background's shape but paints it in the theme's feedback button
        // colour.
        feedbackButtonBg.setColorFilter(ThemeUtils.getAttrColor(feedbackButtonParent.getContext(), R.attr.siq_chat_feedback_buttonlayout_background_color), PorterDuff.Mode.SRC_ATOP);
        feedbackText = itemView.findViewById(R.id.siq_msg_feedback);
        feedbackText.setTypeface(UiUtils.getRegularTypeface());

        // The text is capped 28 dp narrower than the widest suggestion the holder allows. For
        // example, a 300 px limit at density 2 leaves 244 px.
        feedbackText.setMaxWidth(getMaxSuggestionWidth() - UiUtils.dpToPx(28.0f));

        feedbackButtonText = itemView.findViewById(R.id.siq_feedback_button_text);
        feedbackButtonText.setTypeface(UiUtils.getBoldTypeface());
    }

    @Override
    public void bind(final ChatItem chatItem, final ChatMessage chatMessage, boolean hasActions) {
        super.bind(chatItem, chatMessage, hasActions);
        // A message with no attachment keeps rating 0 and a null comment, which falls through to
        // the prompt branch below.
        int rating = 0;
        String comment = null;
        MessageAttachment attachment = chatMessage.getAttachment();
        Drawable ratingDrawable = null;
        if (attachment != null) {
            rating = chatMessage.getAttachment().getRating();
            comment = chatMessage.getAttachment().getComment();
        }
        // The listener is set again on every bind, so it captures the item currently shown rather
        // than one from a recycled row.
        feedbackButtonParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatUtils.openFeedbackDialog(feedbackButtonParent.getContext(), chatItem);
            }
        });
        // Ratings 1, 2 and 3 map to the sad, neutral and excited icons. Any other non-zero rating
        // leaves the drawable null but still takes the rating branch.
        switch (rating) {
            case 1: {
                ratingDrawable = feedbackButtonParent.getContext().getResources().getDrawable(R.drawable.salesiq_vector_sad);
                break;
            }
            case 2: {
                ratingDrawable = feedbackButtonParent.getContext().getResources().getDrawable(R.drawable.salesiq_vector_neutral);
                break;
            }
            case 3: {
                ratingDrawable = feedbackButtonParent.getContext().getResources().getDrawable(R.drawable.salesiq_vector_excited);
                break;
            }
        }
        // A rating takes precedence. The button is hidden once feedback exists, and it is only
        // shown again by the prompt branch.
        if (rating != 0) {
            feedbackText.setText(ChatUtils.getFeedbackResponseText(feedbackButtonParent.getContext(), rating));
            showRatingIcon(ratingDrawable);
            feedbackButtonParent.setVisibility(View.GONE);
        } else if (comment != null && comment.length() > 0) {
            feedbackText.setText(ChatUtils.getFeedbackSubmittedText(chatItem, feedbackText.getContext()));
            feedbackButtonParent.setVisibility(View.GONE);
        } else {
            feedbackText.setText(ChatUtils.getFeedbackPromptText(chatItem, feedbackText.getContext()));
            feedbackButtonParent.setVisibility(View.VISIBLE);
        }
    }
}
