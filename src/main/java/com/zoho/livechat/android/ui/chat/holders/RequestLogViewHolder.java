/*
 * Builds the chat bubble that asks the user for a log: a fixed info text plus a send button. The
 * constructor styles the views once. bind sets the text and then either shows the button, with a
 * click handler that calls the listener's onRequestLogClicked, or hides it.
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

/**
 * Bubble asking the user for a log. The send button is offered only while the chat is attended (status 2).
 */
public class RequestLogViewHolder extends MessageViewHolder {

    private LinearLayout logLayout;
    private LinearLayout logButton;
    private TextView logInfo;
    private TextView logButtonText;
    private LinearLayout logButtonParent;
    /**
     * May be null; the click handler checks it at click time rather than when bind runs.
     */
    private CardClickListener listener;

    public RequestLogViewHolder(View view, boolean isSender, CardClickListener listener) {
        super(view, isSender);
        this.listener = listener;

        logLayout = view.findViewById(R.id.siq_msg_log);
        // The bubble takes the base class's maximum suggestion width and wraps its height.
        logLayout.setLayoutParams(new RelativeLayout.LayoutParams(getMaxSuggestionWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT));
        logInfo = view.findViewById(R.id.siq_log_info);
        logInfo.setTypeface(UiUtils.getRegularTypeface());

        logButton = view.findViewById(R.id.siq_log_button);
        logButtonParent = view.findViewById(R.id.siq_log_button_parent);
        // Tints the parent's existing background drawable with a theme attribute colour; SRC_ATOP
        // keeps the drawable's shape and replaces its colour. getBackground must return a drawable
        // here, so the layout needs a background.
        logButtonParent.getBackground().setColorFilter(ThemeUtils.getAttrColor(logButton.getContext(), R.attr.siq_chat_log_buttonlayout_background_color), PorterDuff.Mode.SRC_ATOP);
        logButtonText = view.findViewById(R.id.siq_log_button_text);
        logButtonText.setTypeface(UiUtils.getBoldTypeface());

    }


    @Override
    public void bind(ChatItem chatItem, ChatMessage message, boolean hasActions) {
        super.bind(chatItem, message, hasActions);
        // The info text is the same string resource for every message; the message's own content
        // is not shown in this bubble.
        logInfo.setText(R.string.livechat_requestlog_info);
        // A null chat item or any other status hides the button. The explicit GONE matters because a
        // recycled holder may have shown it before.
        if (chatItem != null && chatItem.getStatus() == 2) {
            logButton.setVisibility(View.VISIBLE);
            logButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onRequestLogClicked();
                    }
                }
            });
        } else {
            logButton.setVisibility(View.GONE);
        }
    }


}
