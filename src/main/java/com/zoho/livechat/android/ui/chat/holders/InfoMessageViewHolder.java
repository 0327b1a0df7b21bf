/*
 * Shows a plain info line in the chat list, with text built from the message's attachment by
 * DateUtils.MessageFormatter.
 */
package com.zoho.livechat.android.ui.chat.holders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.country.DateUtils;
import com.zoho.livechat.android.model.MessageAttachment;
import com.zoho.livechat.android.model.ChatMessage;
import com.zoho.livechat.android.settings.UiUtils;

public class InfoMessageViewHolder extends RecyclerView.ViewHolder {
    public TextView infoText;

    public InfoMessageViewHolder(View itemView) {
        super(itemView);
        infoText = itemView.findViewById(R.id.siq_info_msg);
        infoText.setTypeface(UiUtils.getRegularTypeface());
    }

    /**
     * The text is cleared first. If the attachment or the formatted text is null, a recycled row
     * stays empty and does not keep the text of the message it showed before.
     */
    public void bindData(ChatMessage message) {
        infoText.setText(null);
        MessageAttachment attachment = message.getAttachment();
        if (attachment != null) {
            String formattedText = DateUtils.MessageFormatter.format(infoText.getContext(), attachment);
            if (formattedText != null) {
                infoText.setText(formattedText);
            }
        }
    }
}
