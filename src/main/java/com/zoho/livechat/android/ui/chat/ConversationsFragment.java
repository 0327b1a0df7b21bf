/*
 * Lists the stored chats for the home screen. onCreateView builds the adapter with no data. Each
 * onResume registers the receiver and calls updateViews, which queries the chat table, wraps each
 * row in a ChatItem, hands the whole list to the adapter and switches between the list and the
 * empty-state text. The receiver runs the same reload for the two refresh messages, and onPause
 * unregisters it.
 */
package com.zoho.livechat.android.ui.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.model.ChatItem;
import com.zoho.livechat.android.provider.MessageContract;
import com.zoho.livechat.android.settings.UiUtils;
import com.zoho.livechat.android.ui.activities.ChatActivity;
import com.zoho.livechat.android.ui.home.ConversationsAdapter;
import com.zoho.livechat.android.ui.listeners.conversation.ConversationClickListener;

import java.util.ArrayList;

/**
 * The home screen's conversations tab: the stored chats, newest first, or a line saying there are
 * none. A tap on a chat opens it in the chat screen. The list is read again on every resume and
 * whenever the SDK tells that its chats changed.
 */
public class ConversationsFragment extends Fragment {
    private ConversationsAdapter conversationsAdapter;
    private RecyclerView conversationsView;
    private TextView emptyStateView;

    /**
     * This receiver is only registered between onResume and onPause, so no updates arrive while
     * the tab is paused.
     */
    private BroadcastReceiver chatReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            // Other messages sent under the same action are ignored.
            if ("refreshchatlist".equals(message) || "refreshchat".equals(message)) {
                updateViews();
            }
        }
    };

    /**
     * The stored chats, the latest message first.
     */
    private ArrayList<ChatItem> getConversations() {
        ArrayList<ChatItem> conversations = new ArrayList<>();
        // The null projection reads every column. Try-with-resources closes the cursor even if
        // building a ChatItem throws. Only call this while the fragment is attached, since it
        // needs getActivity().
        try (Cursor cursor = getActivity().getContentResolver().query(MessageContract.ChatTableUri.CONTENT_URI, null, null, null, "LMTIME DESC")) {
            while (cursor.moveToNext()) {
                conversations.add(new ChatItem(cursor));
            }
        }
        return conversations;
    }

    private void updateViews() {
        ArrayList<ChatItem> conversations = getConversations();
        // Each call gives the adapter the full list, which replaces its previous contents.
        conversationsAdapter.setConversations(conversations);
        // An empty result hides the list and shows the empty-state text instead, and any other
        // result does the reverse.
        if (conversations.isEmpty()) {
            conversationsView.setVisibility(View.GONE);
            emptyStateView.setVisibility(View.VISIBLE);
        } else {
            conversationsView.setVisibility(View.VISIBLE);
            emptyStateView.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.siq_fragment_conversations, container, false);
        conversationsView = view.findViewById(R.id.siq_conversations_list);
        emptyStateView = view.findViewById(R.id.siq_conversations_emptystate);
        emptyStateView.setTypeface(UiUtils.getRegularTypeface());
        // The adapter starts with a null list, which the first onResume fills.
        conversationsAdapter = new ConversationsAdapter(null, new ConversationClickListener() {

            @Override
            public void onConversationClick(ChatItem conversation) {
                Intent intent = new Intent(getActivity(), ChatActivity.class);
                // Only the chat id is passed; ChatActivity forwards the intent extras to
                // ChatFragment as its arguments.
                intent.putExtra("chid", conversation.getChatId());
                startActivity(intent);
            }
        });
        conversationsView.setLayoutManager(new LinearLayoutManager(getActivity()));
        conversationsView.setAdapter(conversationsAdapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume also shows changes made while paused, for example in the chat
        // screen.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(chatReceiver, new IntentFilter("receivelivechat"));
        updateViews();
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(chatReceiver);
    }
}
