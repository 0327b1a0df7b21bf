package com.zoho.livechat.android.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.R;

/**
 * The views of the chat screen (siq_fragment_chat): the message list, the input bar with its
 * attach, send and record controls, and the banners above and below the list.
 */
public class ChatInputHolder {

    private final View root;

    public ChatInputHolder(View root) {
        this.root = root;
    }

    private <T extends View> T find(int id) {
        return root.findViewById(id);
    }

    public View getRootLayout() {
        return root;
    }

    public View getDividerView() {
        return find(R.id.siq_chat_divider);
    }

    public View getProgressView() {
        return find(R.id.siq_chat_progress);
    }

    public View getMessagesLayout() {
        return find(R.id.siq_chat_messages);
    }

    public RecyclerView getRecyclerView() {
        return find(R.id.siq_chat_list);
    }

    public TextView getStatusTextView() {
        return find(R.id.siq_chat_status);
    }

    /**
     * The end-chat countdown's banner, and its text.
     */
    public View getBannerView() {
        return find(R.id.siq_chat_banner);
    }

    public TextView getTimerTextView() {
        return find(R.id.siq_chat_banner_text);
    }

    /**
     * The time a waiting chat has left for an operator to answer.
     */
    public TextView getWaitingTimerView() {
        return find(R.id.siq_chat_waiting_timer);
    }

    /**
     * The queue banner: the chat's place in the queue, and the time left.
     */
    public View getQueueLayout() {
        return find(R.id.siq_chat_queue);
    }

    public TextView getQueuePositionView() {
        return find(R.id.siq_chat_queue_position);
    }

    public TextView getQueueTimeView() {
        return find(R.id.siq_chat_queue_time);
    }

    /**
     * The bot's offer to hand the chat over to an operator.
     */
    public View getTransferLayout() {
        return find(R.id.siq_chat_transfer);
    }

    public TextView getTransferTitleView() {
        return find(R.id.siq_chat_transfer_title);
    }

    public TextView getTransferDescriptionView() {
        return find(R.id.siq_chat_transfer_description);
    }

    public View getTransferButton() {
        return find(R.id.siq_chat_transfer_button);
    }

    public View getReopenLayout() {
        return find(R.id.siq_chat_reopen);
    }

    public View getReopenButton() {
        return find(R.id.siq_chat_reopen_button);
    }

    public View getBrandingLayout() {
        return find(R.id.siq_chat_branding);
    }

    public View getBrandingView() {
        return find(R.id.siq_chat_branding);
    }

    /**
     * The reopen button and the input bar, under the bot's hand-over offer; hidden when the
     * visitor answers a bot only with its cards.
     */
    public View getBottomLayout() {
        return find(R.id.siq_chat_bottom);
    }

    /**
     * The input bar at the bottom, and the part of it that holds the text field.
     */
    public View getBottomBar() {
        return find(R.id.siq_chat_input_bar);
    }

    public View getInputLayout() {
        return find(R.id.siq_chat_input_layout);
    }

    public View getAttachmentMenu() {
        return find(R.id.siq_chat_attachment_menu);
    }

    public TextView getWarningView() {
        return find(R.id.siq_chat_warning);
    }

    public EditText getMessageInput() {
        return find(R.id.siq_chat_input);
    }

    public View getAttachButton() {
        return find(R.id.siq_chat_attach);
    }

    public ImageView getAttachIcon() {
        return find(R.id.siq_chat_attach_icon);
    }

    public View getSendButton() {
        return find(R.id.siq_chat_send);
    }

    public ImageView getSendIcon() {
        return find(R.id.siq_chat_send_icon);
    }

    /**
     * Holding the send button while the input is empty records a voice message, so it is the
     * record button too.
     */
    public View getRecordButton() {
        return find(R.id.siq_chat_send);
    }

    /**
     * What shows while a voice message is recorded: its icon, its time, the level the recorder
     * hears, and the hint that a swipe cancels it.
     */
    public View getRecordingLayout() {
        return find(R.id.siq_chat_recording);
    }

    public ImageView getRecordIcon() {
        return find(R.id.siq_chat_record_icon);
    }

    public TextView getRecordTimerView() {
        return find(R.id.siq_chat_record_timer);
    }

    public View getRecordLevelView() {
        return find(R.id.siq_chat_record_level);
    }

    public View getRecordSwipeView() {
        return find(R.id.siq_chat_record_swipe);
    }

}
