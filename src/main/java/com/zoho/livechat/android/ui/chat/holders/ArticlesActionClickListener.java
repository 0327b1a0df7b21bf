/*
 * Decides whether a tap on a client-action button in an articles card should start that action,
 * and starts it if so. onClick first scans ActionStore for an entry under the message id that
 * matches the action name, label and name. A match means the action is already pending or has a
 * result not yet shown, and the tap does nothing. Otherwise, if the app registered a handler and
 * this action name, it saves a new in-progress entry and then hands an ActionRequest and callback
 * to the handler. Last, it refreshes the card's action list.
 */
package com.zoho.livechat.android.ui.chat.holders;

import android.view.View;

import com.zoho.livechat.android.ActionRequest;
import com.zoho.livechat.android.ActionState;
import com.zoho.livechat.android.LiveChatSdk;
import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.model.ChatMessage;
import com.zoho.livechat.android.settings.TimeUtils;
import com.zoho.livechat.android.ui.chat.holders.ArticlesActionsCardHolder.ActionsAdapter;
import com.zoho.commons.ActionStore;

import java.util.ArrayList;
import java.util.Hashtable;

class ArticlesActionClickListener implements View.OnClickListener {
    final ChatMessage chatMessage;
    final String actionName, label, name;
    final ActionsAdapter adapter;

    /**
     * Every value is taken from one row's bind. The adapter and chatMessage wrap the same message,
     * so the key written in onClick is the one looked up here.
     */
    ArticlesActionClickListener(ActionsAdapter adapter, ChatMessage chatMessage, String actionName, String label, String name) {
        this.adapter = adapter;
        this.chatMessage = chatMessage;
        this.actionName = actionName;
        this.label = label;
        this.name = name;
    }

    @Override
    public void onClick(View v) {
        // Skip actions that are already stored as pending or finished
        boolean startAction = true;
        ArrayList<Hashtable> registeredActions = ActionStore.getActions();
        if (registeredActions != null && registeredActions.size() > 0) {
            for (int i = 0; i < registeredActions.size(); i++) {
                Hashtable item = registeredActions.get(i);
                if (item != null) {
                    ActionState actionState = (ActionState) item.get(chatMessage.getMessageId());
                    // An entry matches only on all three strings together. The same action name
                    // under another label or name counts as a separate action.
                    if (actionState != null && actionState.clientActionName.equals(actionName) && actionState.label.equals(label) && actionState.name.equals(name)) {
                        startAction = false;
                        break;
                    }
                }
            }
        }
        if (startAction) {
            // If there is no handler, or the action name is not registered, the tap is ignored and
            // the store is left untouched.
            if (LiveChatSdk.ClientActionRegistry.getActionHandler() != null) {
                if (LiveChatSdk.ClientActionRegistry.getActionNames().contains(actionName)) {
                    // The new state is marked in progress, with the current time as its start and
                    // no status. A later bind uses this to show a spinner and resume the
                    // countdown.
                    ActionState actionState = new ActionState(chatMessage.getMessageId(), chatMessage.getMessageId(), name, label, actionName, true, null, null, TimeUtils.getCurrentTime(), null);
                    if (registeredActions == null) {
                        registeredActions = new ArrayList<>();
                    }
                    Hashtable hashtable = new Hashtable();
                    hashtable.put(adapter.message.getMessageId(), actionState);
                    registeredActions.add(hashtable);
                    // The entry is saved before the handler runs, so a refresh triggered from the
                    // handler already sees the action as pending.
                    ActionStore.saveActions(registeredActions);

                    ActionRequest actionRequest = new ActionRequest(null, name, label, actionName);
                    try {
                        LiveChatSdk.ClientActionRegistry.getActionHandler().handleCustomAction(actionRequest, new ArticlesActionCallback(this, actionRequest));
                        if (adapter.cardHolder.actionsAdapter != null) {
                            // Rebinding reads the pending entry just saved, so the row swaps its
                            // label for a progress bar.
                            adapter.cardHolder.actionsAdapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        // A handler exception is only logged. The pending entry saved above stays
                        // in the store.
                        ChatUtils.logException(e);
                    }
                }
            }
        }
    }
}
