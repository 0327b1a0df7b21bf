/*
 * Starts a client action when its card row is tapped, unless an entry for that action is already
 * stored. The method scans the stored action list for an ActionState under this message's chat id
 * with equal client action name, label and name. Only when none matches and the app has a handler
 * registered for that name does it do more. It then saves a new state stamped with the current
 * time, hands an ActionRequest to the handler with an ImageCardActionCallback, and refreshes the
 * holder's action list.
 */
package com.zoho.livechat.android.ui.chat.holders;

import android.view.View;

import com.zoho.commons.ActionStore;
import com.zoho.livechat.android.ActionRequest;
import com.zoho.livechat.android.ActionState;
import com.zoho.livechat.android.LiveChatSdk;
import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.model.ChatMessage;
import com.zoho.livechat.android.settings.TimeUtils;

import java.util.ArrayList;
import java.util.Hashtable;

class ImageCardActionClickListener implements View.OnClickListener {
    final String clientActionName;
    final String label;
    final String name;
    final ImageCardViewHolder.ChatActionsAdapter adapter;
    final ChatMessage chatMessage;

    ImageCardActionClickListener(ImageCardViewHolder.ChatActionsAdapter adapter, ChatMessage chatMessage, String clientActionName, String label, String name) {
        this.adapter = adapter;
        this.chatMessage = chatMessage;
        this.clientActionName = clientActionName;
        this.label = label;
        this.name = name;
    }

    @Override
    public void onClick(View view) {
        // A matching entry means the action is either pending or finished but not yet shown, and
        // in both cases a second tap does nothing.
        boolean startAction = true;
        ArrayList<Hashtable> actions = ActionStore.getActions();
        if (actions != null && actions.size() > 0) {
            for(int i=0; i<actions.size(); i++) {
                Hashtable entry = actions.get(i);
                if(entry != null) {
                    ActionState state = (ActionState) entry.get(chatMessage.getChatId());
                    if (state != null && state.clientActionName.equals(clientActionName) && state.label.equals(label) && state.name.equals(name)) {
                        startAction = false;
                    }
                }
            }
        }
        if (startAction) {
            if (LiveChatSdk.ClientActionRegistry.getActionHandler() != null && LiveChatSdk.ClientActionRegistry.getActionNames().contains(clientActionName)) {
                // The new state has no status, which onBindViewHolder reads as pending, and
                // carries the current time as the start of its timeout countdown.
                ActionState actionState = new ActionState(chatMessage.getChatId(), chatMessage.getChatId(), name, label, clientActionName, true, null, null, TimeUtils.getCurrentTime(), null);
                if (actions == null) {
                    actions = new ArrayList<>();
                }
                Hashtable newEntry = new Hashtable();
                // adapter.message is the same message as chatMessage here, since onBindViewHolder
                // builds this listener from the adapter's own message.
                newEntry.put(adapter.message.getChatId(), actionState);
                actions.add(newEntry);
                ActionStore.saveActions(actions);
                ActionRequest action = new ActionRequest(null, name, label, clientActionName);
                try {
                    LiveChatSdk.ClientActionRegistry.getActionHandler().handleCustomAction(action, new ImageCardActionCallback(this, action));
                    // The refresh makes the row rebind, find the pending entry just saved, and
                    // swap its label for the progress bar.
                    if (adapter.cardViewHolder.actionsAdapter != null) {
                        adapter.cardViewHolder.actionsAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    // An exception thrown by the handler is only logged, and the pending entry
                    // saved above stays in the store.
                    ChatUtils.logException(e);
                }
            }
        }
    }
}
