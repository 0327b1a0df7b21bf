/*
 * Shows a list of ChatItem objects as RecyclerView rows. Each row is inflated from
 * siq_item_conversation and is given the same click listener, and the holder's bind fills in the
 * row. setConversations replaces the whole list and redraws every row.
 */
package com.zoho.livechat.android.ui.home;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.model.ChatItem;
import com.zoho.livechat.android.ui.chat.holders.ConversationViewHolder;
import com.zoho.livechat.android.ui.listeners.conversation.ConversationClickListener;

import java.util.ArrayList;

/**
 * The stored chats of the conversations tab, one ConversationViewHolder row each.
 */
public class ConversationsAdapter extends RecyclerView.Adapter<ConversationViewHolder> {

    private ArrayList<ChatItem> conversations;
    private final ConversationClickListener listener;

    public ConversationsAdapter(ArrayList<ChatItem> conversations, ConversationClickListener listener) {
        // The caller's list is kept by reference, so later changes to it appear only after the
        // next notify.
        this.conversations = conversations;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so the adapter can be attached before any chats are
        // loaded.
        return conversations != null ? conversations.size() : 0;
    }

    @Override
    public ConversationViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new ConversationViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.siq_item_conversation, viewGroup, false), listener);
    }

    @Override
    public void onBindViewHolder(ConversationViewHolder holder, int position) {
        holder.bind(conversations.get(position));
    }

    public void setConversations(ArrayList<ChatItem> conversations) {
        this.conversations = conversations;
        // Every row is redrawn because the new list may share nothing with the old one.
        notifyDataSetChanged();
    }
}
