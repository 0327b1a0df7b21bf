/*
 * Handles a tap on a client-action button in a links card. It first scans the cached action states
 * in ActionStore. If an entry for this message with the same action name, label and name already
 * exists, the tap does nothing. Otherwise, when a handler is registered and lists this action
 * name, it caches a loading state stamped with the current time. It then hands an ActionRequest to
 * the handler, with a LinksActionCallback that later records the result, and refreshes the card's
 * current actions adapter so the row shows progress.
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

class LinksActionClickListener implements View.OnClickListener {
    LinksActionClickListener(LinksCardViewHolder.ActionsAdapter actionsAdapter, ChatMessage message, String actionName, String label, String name) {
        this.actionsAdapter = actionsAdapter;
        this.chatMessage = message;
        this.clientActionName = actionName;
        this.label = label;
        this.name = name;
    }

    final LinksCardViewHolder.ActionsAdapter actionsAdapter;
    final ChatMessage chatMessage;
    final String clientActionName;
    final String label;
    final String name;

    @Override
    public void onClick(View v) {
        // Starts true; any matching cached entry turns it false. A repeat tap while loading, or
        // before a result has been shown and cleared, is therefore ignored.
        boolean isClientActionReady = true;
        ArrayList<Hashtable> cachedActions = ActionStore.getActions();
        if (cachedActions != null && cachedActions.size() > 0) {
            for (int i = 0; i < cachedActions.size(); i++) {
                Hashtable cachedAction = cachedActions.get(i);
                if (cachedAction != null) {
                    ActionState cachedState = (ActionState) cachedAction.get(chatMessage.getMessageId());
                    if (cachedState != null && cachedState.clientActionName.equals(clientActionName) && cachedState.label.equals(label) && cachedState.name.equals(name)) {
                        isClientActionReady = false;
                    }
                }
            }
        }

        if (isClientActionReady) {
            if (LiveChatSdk.ClientActionRegistry.getActionHandler() != null && LiveChatSdk.ClientActionRegistry.getActionNames().contains(clientActionName)) {
                // In progress, with a null status and the current time as start time.
                // onBindViewHolder shows a progress bar for a null status and counts the time-out
                // from this start time.
                ActionState state = new ActionState(chatMessage.getMessageId(), chatMessage.getMessageId(), name, label, clientActionName, true, null, null, TimeUtils.getCurrentTime(), null);
                // When nothing is cached yet, a fresh list is started that holds only this entry.
                if (cachedActions == null) {
                    cachedActions = new ArrayList<>();
                }
                Hashtable loadingAction = new Hashtable();
                // Keyed by the adapter's message ID, which is the same message this listener was
                // built with, so later lookups by message ID find it.
                loadingAction.put(actionsAdapter.message.getMessageId(), state);
                cachedActions.add(loadingAction);
                ActionStore.saveActions(cachedActions);

                ActionRequest actionRequest = new ActionRequest(null, name, label, clientActionName);
                try {
                    // An exception thrown by the handler is logged, not rethrown, and the refresh
                    // below is then skipped.
                    LiveChatSdk.ClientActionRegistry.getActionHandler().handleCustomAction(actionRequest, new LinksActionCallback(this, actionRequest));
                    // Goes through the holder's field rather than the adapter this listener was
                    // built with, so the adapter attached at the time is refreshed.
                    if (actionsAdapter.cardHolder.actionsAdapter != null) {
                        actionsAdapter.cardHolder.actionsAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    ChatUtils.logException(e);
                }
            }
        }
    }
}
