/*
 * Displays a log message row: the message text above a button that reports taps through
 * CardClickListener.onLogClick. The constructor fixes the row width, sets fonts and tints the
 * button background. bind fills the text and decides whether the button shows.
 */
package com.zoho.livechat.android.ui.chat.holders;

import android.graphics.PorterDuff;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.country.ThemeUtils;
import com.zoho.livechat.android.model.ChatItem;
import com.zoho.livechat.android.model.ChatMessage;
import com.zoho.livechat.android.settings.UiUtils;
import com.zoho.livechat.android.ui.attachment.CardClickListener;

public class LogMessageViewHolder extends MessageViewHolder {
    private LinearLayout logLayout;
    private TextView infoText;
    private LinearLayout logButtonParent;
    private LinearLayout logButton;
    private final CardClickListener clickListener;
    private TextView logButtonText;

    public LogMessageViewHolder(View itemView, boolean sender, final CardClickListener clickListener) {
        super(itemView, sender);
        this.clickListener = clickListener;
        logLayout = itemView.findViewById(R.id.siq_msg_log);
        // The row is always as wide as getMaxSuggestionWidth(), whatever the text length.
        logLayout.setLayoutParams(new RelativeLayout.LayoutParams(getMaxSuggestionWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT));
        infoText = itemView.findViewById(R.id.siq_log_info);
        infoText.setTypeface(UiUtils.getRegularTypeface());

        logButton = itemView.findViewById(R.id.siq_log_button);
        logButtonParent = itemView.findViewById(R.id.siq_log_button_parent);
        // The colour is resolved from the button's context but applied to the background of the
        // button's parent layout.
        logButtonParent.getBackground().setColorFilter(ThemeUtils.getAttrColor(logButton.getContext(), R.attr.siq_chat_log_buttonlayout_background_color), PorterDuff.Mode.SRC_ATOP);
        logButtonText = itemView.findViewById(R.id.siq_log_button_text);
        logButtonText.setTypeface(UiUtils.getBoldTypeface());
    }

    @Override
    public void bind(ChatItem chatItem, final ChatMessage message, boolean hasActions) {
        super.bind(chatItem, message, hasActions);
        infoText.setText(message.getMessage());
        // The label is a fixed string resource, not text from the message.
        logButtonText.setText(R.string.livechat_messages_prechatform_inline_button);
        // The button is shown only when hasActions is true. Without a click listener, taps do
        // nothing.
        if (hasActions) {
            logButton.setVisibility(View.VISIBLE);
            // The listener is attached again on each bind with actions. When hasActions is false
            // the button is hidden but keeps any earlier listener.
            logButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onLogClick();
                    }
                }
            });
        } else {
            logButton.setVisibility(View.GONE);
        }
    }
}
