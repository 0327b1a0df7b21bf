/*
 * Displays a plain text chat bubble, or a thin divider when the base class reports actions as
 * enabled. For text, bind converts the message to display text, expands emoji and formats it
 * through ChatMessagesAdapter. It then makes web links, emails and phone numbers clickable and
 * hooks a long press that forwards the message to the CardClickListener. An indicator icon appears
 * for messages with the sender flag whose payload names a user.
 */
package com.zoho.livechat.android.ui.chat.holders;

import android.graphics.PorterDuff;
import android.text.SpannableStringBuilder;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.country.ThemeUtils;
import com.zoho.livechat.android.emoji.EmojiManager;
import com.zoho.livechat.android.model.ChatItem;
import com.zoho.livechat.android.model.ChatMessage;
import com.zoho.livechat.android.settings.UiUtils;
import com.zoho.livechat.android.ui.attachment.CardClickListener;
import com.zoho.livechat.android.ui.home.ChatMessagesAdapter;

public class TextMessageViewHolder extends MessageViewHolder {

    private TextView messageText;
    private LinearLayout abuseIconLayout;
    private ImageView abuseIcon;
    private View lineBreak;
    private CardClickListener listener;

    public TextMessageViewHolder(View view, boolean isSender, CardClickListener listener) {
        super(view, isSender);
        this.listener = listener;

        messageText = view.findViewById(R.id.siq_msg_text);
        messageText.setTypeface(UiUtils.getRegularTypeface());
        enableLinkMovement(messageText);

        lineBreak = view.findViewById(R.id.siq_line_break);
        abuseIconLayout = view.findViewById(R.id.siq_system_generated_indication_icon_layout);
        abuseIcon = view.findViewById(R.id.siq_system_generated_indication_icon);
    }

    /**
     * Returning true consumes the long press, so no regular click follows it. The listener is used
     * without a null check, so a holder that gets a long press needs one.
     */
    private boolean onLongClick(ChatMessage message, View view) {
        listener.onMessageLongClick(message);
        return true;
    }

    @Override
    public void bind(ChatItem chatItem, final ChatMessage message, boolean hasActions) {
        super.bind(chatItem, message, hasActions);

        // Each branch sets all three visibilities, because a recycled holder may have shown the
        // other layout before.
        if (!super.isActionsEnabled()) {
            messageText.setVisibility(View.VISIBLE);
            lineBreak.setVisibility(View.GONE);
            abuseIconLayout.setVisibility(View.GONE);
            String text = ChatUtils.toDisplayText(message.getMessage());

            // The sender flag picks the left-message style, and otherwise the right-message style.
            // setTextAppearance can replace the typeface from the style, so the regular typeface
            // is applied again right after.
            if (sender) {
                messageText.setTextAppearance(messageText.getContext(), R.style.Theme_SalesIQ_TextStyle_LeftMessage);
            } else {
                messageText.setTextAppearance(messageText.getContext(), R.style.Theme_SalesIQ_TextStyle_RightMessage);
            }
            messageText.setTypeface(UiUtils.getRegularTypeface());

            // When the display text is null, the emoji, formatting, link and long-press steps are
            // all skipped.
            if (text != null) {
                SpannableStringBuilder messageStr = new SpannableStringBuilder(EmojiManager.getInstance().getSpannable(text));
                SpannableStringBuilder builder = ChatMessagesAdapter.getFormattedText(messageText.getContext(), sender, messageStr);
                // The indicator needs all three conditions: the sender flag, a payload, and a user
                // on that payload. Its layout was set to GONE above, so other messages show no
                // icon.
                if (sender && message.getPayload() != null && message.getPayload().getUser() != null) {
                    abuseIconLayout.setVisibility(View.VISIBLE);
                    messageText.setTextColor(ThemeUtils.getAttrColor(messageText.getContext(), android.R.attr.textColorSecondary));
                    abuseIcon.setColorFilter(ThemeUtils.getAttrColor(abuseIcon.getContext(), R.attr.siq_chat_abusealert_iconcolor), PorterDuff.Mode.SRC_ATOP);
                }

                int color = ChatMessagesAdapter.getLinkColor(messageText.getContext(), sender);
                messageText.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return TextMessageViewHolder.this.onLongClick(message, v);
                    }
                });
                // The text is set before Linkify.addLinks because addLinks scans the TextView's
                // current text and adds link spans to it.
                messageText.setText(builder);
                Linkify.addLinks(messageText, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
                messageText.setLinkTextColor(color);
                // The maximum width is the suggestion width minus 28 dp, the same width used for
                // the divider below. Example: a 300 px suggestion width at 2x density gives 300 −
                // 56 = 244 px.
                messageText.setMaxWidth(getMaxSuggestionWidth() - UiUtils.dpToPx(28));
            }
        } else {
            messageText.setVisibility(View.GONE);
            lineBreak.setVisibility(View.VISIBLE);
            abuseIconLayout.setVisibility(View.GONE);
            // The divider is 2 dp tall with 10 dp margins above and below, and as wide as the text
            // would be.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(getMaxSuggestionWidth() - UiUtils.dpToPx(28), UiUtils.dpToPx(2));
            params.setMargins(0, UiUtils.dpToPx(10), 0, UiUtils.dpToPx(10));
            lineBreak.setLayoutParams(params);
        }
    }

}
