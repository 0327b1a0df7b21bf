/*
 * Renders a chat message shown as a card with text, an optional rounded image, a list of links and
 * a list of action buttons. bind fills the text and builds a LinksAdapter for the card's links. It
 * also builds an ActionsAdapter for the card's actions, after dropping client actions whose names
 * are not registered, and hides each list that ends up empty. Client-action buttons keep their
 * state in ActionStore, a cached list of one-entry Hashtables that map a message ID to an
 * ActionState. LinksActionClickListener adds a loading entry, LinksActionCallback or a count-down
 * time-out writes a result into it, and the next bind shows that result once and removes the
 * entry.
 */
package com.zoho.livechat.android.ui.chat.holders;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.commons.ActionCountDownTimer;
import com.zoho.commons.ActionStore;
import com.zoho.livechat.android.ActionRequest;
import com.zoho.livechat.android.ActionState;
import com.zoho.livechat.android.LiveChatSdk;
import com.zoho.livechat.android.R;
import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.country.ThemeUtils;
import com.zoho.livechat.android.image.ImageLoader;
import com.zoho.livechat.android.listeners.LoaderTimerListener;
import com.zoho.livechat.android.model.ChatItem;
import com.zoho.livechat.android.model.ChatMessage;
import com.zoho.livechat.android.model.MessagePayload;
import com.zoho.livechat.android.settings.TimeUtils;
import com.zoho.livechat.android.settings.UiUtils;
import com.zoho.livechat.android.ui.attachment.CardClickListener;
import com.zoho.livechat.android.ui.home.ChatMessagesAdapter;

import java.util.ArrayList;
import java.util.Hashtable;

public class LinksCardViewHolder extends MessageViewHolder {
    private LinearLayout linksContainer;
    private LinearLayout linksLayout;
    private ImageView cardImage;
    private TextView cardText;
    private RecyclerView linksList;
    private LinearLayoutManager linksLayoutManager;

    private LinearLayout actionListContainer;
    private LinearLayout actionListLayout;
    private RecyclerView actionList;
    private LinearLayoutManager actionListLayoutManager;
    private LinearLayout linksHolder;
    private CardClickListener clickListener;

    /**
     * Set by bind to the adapter it attaches; it stays null until a bind finds at least one action
     * to show.
     */
    ActionsAdapter actionsAdapter;

    public LinksCardViewHolder(View itemView, boolean sender, CardClickListener listener) {
        super(itemView, sender);
        this.clickListener = listener;
        linksContainer = itemView.findViewById(R.id.siq_chat_card_type_links);
        // The card's width is fixed at getMaxSuggestionWidth and its height wraps the content.
        linksContainer.setLayoutParams(new RelativeLayout.LayoutParams(getMaxSuggestionWidth(), LinearLayout.LayoutParams.WRAP_CONTENT));
        linksLayout = itemView.findViewById(R.id.siq_chat_card_type_links_layout);
        linksLayout.setBackground(linksLayout.getContext().getResources().getDrawable(R.drawable.salesiq_actions_card_bg));
        // SRC_ATOP paints the theme colour only over the drawable's own pixels, so the card keeps
        // the drawable's shape in the operator bubble colour.
        linksLayout.getBackground().setColorFilter(ThemeUtils.getAttrColor(linksLayout.getContext(), R.attr.siq_chat_message_backgroundcolor_operator), PorterDuff.Mode.SRC_ATOP);
        cardImage = itemView.findViewById(R.id.siq_chat_card_image);
        cardText = itemView.findViewById(R.id.siq_chat_card_text);
        cardText.setTypeface(UiUtils.getRegularTypeface());
        enableLinkMovement(cardText);

        linksList = itemView.findViewById(R.id.siq_chat_card_links_list);
        linksList.getBackground().setColorFilter(ThemeUtils.getAttrColor(linksList.getContext(), R.attr.siq_chat_card_button_backgroundcolor), PorterDuff.Mode.SRC_ATOP);
        // Each list gets its own layout manager, created once here and reused on every bind of
        // this holder.
        linksLayoutManager = new LinearLayoutManager(linksList.getContext());

        // The actions list
        actionListContainer = itemView.findViewById(R.id.siq_chat_card_links_actionlist_parent);
        actionListContainer.setBackground(actionListContainer.getContext().getResources().getDrawable(R.drawable.salesiq_actions_card_bg));
        actionListContainer.getBackground().setColorFilter(ThemeUtils.getAttrColor(actionListContainer.getContext(), R.attr.siq_chat_message_backgroundcolor_operator), PorterDuff.Mode.SRC_ATOP);
        actionListLayout = itemView.findViewById(R.id.siq_chat_card_links_actionlist_layout);
        actionListLayout.getBackground().setColorFilter(ThemeUtils.getAttrColor(actionListLayout.getContext(), R.attr.siq_chat_message_backgroundcolor_operator), PorterDuff.Mode.SRC_ATOP);
        actionList = itemView.findViewById(R.id.siq_chat_card_links_actionlist);
        actionList.getBackground().setColorFilter(ThemeUtils.getAttrColor(actionList.getContext(), R.attr.siq_chat_card_button_backgroundcolor), PorterDuff.Mode.SRC_ATOP);
        actionListLayoutManager = new LinearLayoutManager(actionList.getContext());

        linksHolder = itemView.findViewById(R.id.siq_links_holder);
        linksHolder.setBackground(linksHolder.getContext().getResources().getDrawable(R.drawable.salesiq_actions_card_bg));
        linksHolder.getBackground().setColorFilter(ThemeUtils.getAttrColor(linksHolder.getContext(), R.attr.siq_chat_message_backgroundcolor_operator), PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    public void bind(ChatItem chatItem, final ChatMessage chatMessage, boolean hasActions) {
        super.bind(chatItem, chatMessage, hasActions);
        ChatMessagesAdapter.setMessageText(cardText, chatMessage.getMessage(), sender);

        MessagePayload messagePayload = chatMessage.getPayload();

        // Both lists start hidden so that a recycled holder does not keep the lists of a previous
        // message; each reappears only when this message has entries for it.
        linksList.setVisibility(View.GONE);
        actionListContainer.setVisibility(View.GONE);
        if (messagePayload != null && messagePayload.getCard() != null) {
            ArrayList links = messagePayload.getCard().getLinks();
            if (links != null && links.size() > 0) {
                linksList.setVisibility(View.VISIBLE);
                linksList.setLayoutManager(linksLayoutManager);
                LinksAdapter linksAdapter = new LinksAdapter(links);
                linksList.setAdapter(linksAdapter);
            }

            // A missing payload, card or action list leaves the action container hidden from the
            // reset above.
            if (messagePayload.getCard().getActions() != null) {
                ArrayList actions = messagePayload.getCard().getActions();
                // Drop client actions that have no registered handler
                for (int i = actions.size() - 1; i >= 0; i--) {
                    // Walking from the last index down means a removal never shifts an element
                    // that has not been checked yet.
                    Hashtable data = (Hashtable) actions.get(i);
                    // The type is compared ignoring case. Null entries and entries of any other
                    // type are always kept.
                    if (data != null && "client_action".equalsIgnoreCase(ChatUtils.getString(data.get("type")))) {
                        String clientActionName = ChatUtils.getString(data.get("clientaction_name"));
                        if (!LiveChatSdk.ClientActionRegistry.getActionNames().contains(clientActionName)) {
                            actions.remove(i);
                        }
                    }
                }
                // When nothing is left after filtering, the container is hidden. For example, a
                // card whose only action is an unregistered client action shows no action list.
                if (actions.size() > 0) {
                    actionListContainer.setVisibility(View.VISIBLE);
                    actionList.setLayoutManager(actionListLayoutManager);
                    ActionsAdapter actionsAdapter = new ActionsAdapter(actions, messagePayload.getCard(), chatMessage);
                    // ActionsAdapter, LinksActionClickListener and the timer callbacks refresh through
                    // this field, so they always notify the adapter currently attached to this
                    // holder, even when the callback came from an older adapter.
                    this.actionsAdapter = actionsAdapter;
                    actionList.setAdapter(actionsAdapter);
                } else {
                    actionListContainer.setVisibility(View.GONE);
                }
            }
        }

        // The image is shown only when payload, card and image are all set; it loads with a corner
        // radius of 12.
        if (messagePayload != null && messagePayload.getCard() != null && messagePayload.getCard().getImage() != null) {
            cardImage.setVisibility(View.VISIBLE);
            ImageLoader.loadRoundedImage(cardImage, messagePayload.getCard().getImage(), 12);
        } else
            cardImage.setVisibility(View.GONE);

        // Set even when the image is hidden; clickListener must be non-null by the time the image
        // is tapped.
        cardImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onImageClick(chatMessage);
            }
        });
    }

    /**
     * Binds the card's action buttons: "url" actions open their link, and "client_action" actions
     * show their state from the ActionStore cache. As the LoaderTimerListener of the count-down
     * timers it starts, it also turns an expired loading state into a "timeout" result.
     */
    public class ActionsAdapter extends RecyclerView.Adapter<ActionsAdapter.ActionViewHolder> implements LoaderTimerListener {
        /**
         * Lets LinksActionClickListener reach the outer holder's current adapter.
         */
        final LinksCardViewHolder cardHolder = LinksCardViewHolder.this;
        private ArrayList actions;
        private MessagePayload.CardData cardData;
        /**
         * Holds the timer taken from, or started for, the last matched cached state; all rows of
         * this adapter share it.
         */
        private ActionCountDownTimer timer;
        /**
         * The chat message whose ID keys every cache entry this adapter reads or writes.
         */
        ChatMessage message;

        ActionsAdapter(ArrayList actions, MessagePayload.CardData cardData, ChatMessage message) {
            this.actions = actions;
            this.cardData = cardData;
            this.message = message;
        }

        // Removes the matching cached action; unless remove is set, newEntry takes its place
        private void updateCachedAction(Hashtable newEntry, ChatMessage message, final String name, final String label, final String clientActionName, boolean remove) {
            // Only the first matching entry is changed, and the store is saved only when an entry
            // matches. A replacement is appended at the end of the list rather than kept at the
            // old position.
            ArrayList<Hashtable> cachedActions = ActionStore.getActions();
            for (int i = 0; i < cachedActions.size(); i++) {
                Hashtable cachedAction = cachedActions.get(i);
                if (cachedAction != null) {
                    ActionState cachedState = (ActionState) cachedAction.get(message.getMessageId());
                    // An entry matches when it is keyed by this message's ID and has equal
                    // clientActionName, label and name. The click listener and onBindViewHolder
                    // use the same four-part match.
                    if (cachedState != null && cachedState.clientActionName.equals(clientActionName) && cachedState.label.equals(label) && cachedState.name.equals(name)) {
                        // The removed entry's time-out stops with it
                        if (cachedState.timer != null) {
                            cachedState.timer.cancel();
                        }
                        cachedActions.remove(i);
                        if (!remove) {
                            cachedActions.add(newEntry);
                        }
                        ActionStore.saveActions(cachedActions);
                        // Stopping here matters because the removal shifted the indices of the
                        // entries still to be checked.
                        break;
                    }
                }
            }
        }

        /**
         * Swaps the entry that matches the given state for updatedAction, looking it up by
         * state.chatId. Unlike updateCachedAction it cancels no timer; onFinish calls it once the
         * count-down has ended.
         */
        private void replaceCachedAction(Hashtable updatedAction, ActionState state) {
            ArrayList<Hashtable> cachedActions = ActionStore.getActions();
            if (cachedActions != null) {
                for (int i = 0; i < cachedActions.size(); i++) {
                    Hashtable cachedAction = cachedActions.get(i);
                    if (cachedAction != null) {
                        ActionState cachedState = (ActionState) cachedAction.get(state.chatId);
                        if (cachedState != null && cachedState.clientActionName.equals(state.clientActionName) && cachedState.label.equals(state.label) && cachedState.name.equals(state.name)) {
                            cachedActions.remove(i);
                            cachedActions.add(updatedAction);
                            ActionStore.saveActions(cachedActions);
                            break;
                        }
                    }
                }
            }
        }

        /**
         * Builds a finished state with the given status and message: not in progress, start time 0
         * and no timer. It puts that state in place of the matching cached entry and refreshes the
         * card's current adapter. If no matching entry remains, for example after a bind has
         * already shown and removed it, nothing is written.
         */
        final void saveActionResult(ChatMessage message, ActionRequest actionRequest, String status, String statusMessage) {
            ActionState updatedState = new ActionState(message.getMessageId(), actionRequest.id, actionRequest.name, actionRequest.label, actionRequest.clientActionName, false, status, statusMessage, 0L, null);
            Hashtable updatedCache = new Hashtable();
            updatedCache.put(message.getMessageId(), updatedState);
            updateCachedAction(updatedCache, message, actionRequest.name, actionRequest.label, actionRequest.clientActionName, false);
            // Inside this inner class the name resolves to the outer holder's field, so the
            // refresh reaches the adapter attached now, which may not be this one.
            if (actionsAdapter != null) {
                actionsAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public int getItemCount() {
            if (actions == null)
                return 0;
            return actions.size();
        }

        @Override
        public void onTick(int remainingSeconds) {
        }

        @Override
        public void onFinish(final ActionState state) {
            state.inProgress = false;
            state.status = "timeout";
            state.statusMessage = "Timeout";
            state.startTime = 0L;
            Hashtable timeoutCache = new Hashtable();
            timeoutCache.put(state.chatId, state);
            replaceCachedAction(timeoutCache, state);
            if (actionsAdapter != null) {
                actionsAdapter.notifyDataSetChanged();
            }
        }

        /**
         * Reads the time-out in milliseconds from the "timeout" preference (30000 by default),
         * truncates it to whole seconds, and subtracts the whole seconds passed since loadingTime.
         * For example, with the default and a start 12,500 ms ago the result is 30 - 12 = 18; a
         * start 40 s ago gives -10. A loadingTime of 0 or less returns 0.
         */
        public int getRemainingSeconds(long loadingTime) {
            SharedPreferences preferences = UiUtils.getPreferences();
            int timeoutDurationMillis = (int) preferences.getLong("timeout", 30000);
            int timeoutDuration = timeoutDurationMillis / 1000;
            int passedTime = 0;
            if (loadingTime > 0) {
                passedTime = (int) ((TimeUtils.getCurrentTime() - loadingTime) / 1000);
            }
            return loadingTime > 0 ? timeoutDuration - passedTime : 0;
        }

        @Override
        public void onBindViewHolder(ActionViewHolder holder, int position) {
            // Any exception while binding a row, such as a missing "type" leaving type null, is
            // logged, and the row keeps whatever it showed before.
            try {
                Hashtable data = (Hashtable) actions.get(position);

                final String label = (String) data.get("label");
                final String name = (String) data.get("name");
                String type = (String) data.get("type");
                final ChatMessage message = this.message;

                // The row is reset to its label, accent colour and no progress before the type
                // branches run, because a recycled row may still show an earlier status.
                holder.labelView.setText(label);
                holder.labelView.setVisibility(View.VISIBLE);
                holder.labelView.setTextColor(ThemeUtils.getAttrColor(holder.labelView.getContext(), R.attr.colorAccent));
                holder.progressBar.setVisibility(View.GONE);
                // Types other than "url" and "client_action" set no click listener on this bind.
                if (type.equalsIgnoreCase("url")) {
                    final String url = (String) data.get("link");
                    holder.actionsParent.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ChatUtils.openUrl(url);
                        }
                    });
                } else if (type.equalsIgnoreCase("client_action")) {
                    final String clientActionName = (String) data.get("clientaction_name");
                    ArrayList<Hashtable> cachedActions = ActionStore.getActions();
                    if (cachedActions != null && cachedActions.size() > 0) {
                        for (int i = 0; i < cachedActions.size(); i++) {
                            Hashtable cachedAction = cachedActions.get(i);
                            if (cachedAction != null) {
                                ActionState cachedState = (ActionState) cachedAction.get(message.getMessageId());
                                if (cachedState != null && cachedState.clientActionName.equals(clientActionName) && cachedState.label.equals(label) && cachedState.name.equals(name)) {
                                    // The adapter's shared timer takes over the matched state's
                                    // timer so it can be cancelled below.
                                    timer = cachedState.timer;
                                    long startTime = cachedState.startTime;
                                    int remainingSeconds;
                                    boolean timerStarted = false;
                                    // A timer is restarted only while a start time is set and the
                                    // remaining time is not exactly zero. A negative value,
                                    // meaning the time-out has already passed, still enters. For
                                    // example, with a 30 s time-out and a start 45 s ago, -15
                                    // becomes a 1 s timer. Result states carry start time 0, so
                                    // they never get a timer.
                                    if (startTime != 0 && (remainingSeconds = getRemainingSeconds(startTime)) != 0) {
                                        // Cancelling the old timer first keeps a rebind from
                                        // leaving two count-downs that would both call onFinish
                                        // for the same state.
                                        if (timer != null) {
                                            timer.cancel();
                                        }
                                        // A time-out already past ends a second from now, not
                                        // in the middle of this bind
                                        remainingSeconds = Math.max(remainingSeconds, 1);
                                        timer = new ActionCountDownTimer(remainingSeconds * 1000, 1000, cachedState);
                                        timer.setListener(this);
                                        timer.start();
                                        // The state keeps its timer, so the next bind or its
                                        // result stops it
                                        cachedState.timer = timer;
                                        timerStarted = true;
                                    }
                                    // A null status means the action is still loading. The
                                    // progress bar replaces the label and the entry stays cached.
                                    if (cachedState.status == null) {
                                        holder.progressBar.setVisibility(View.VISIBLE);
                                        holder.labelView.setVisibility(View.GONE);
                                        break;
                                    } else {
                                        holder.labelView.setVisibility(View.VISIBLE);
                                        // With a status but no status message, as stored by
                                        // onSuccess() or onFailure(), the label keeps its original
                                        // text and accent colour.
                                        if (cachedState.statusMessage != null) {
                                            if (cachedState.statusMessage.equalsIgnoreCase("Timeout"))
                                                holder.labelView.setText(holder.labelView.getContext().getResources().getString(R.string.livechat_message_timedout));
                                            else
                                                holder.labelView.setText(cachedState.statusMessage);
                                            // Any status other than these three leaves the accent
                                            // colour in place.
                                            if (cachedState.status.equalsIgnoreCase("success"))
                                                holder.labelView.setTextColor(Color.GREEN);
                                            else if (cachedState.status.equalsIgnoreCase("failure") || cachedState.status.equalsIgnoreCase("timeout"))
                                                holder.labelView.setTextColor(Color.RED);
                                        }
                                        // With remove true, updateCachedAction only removes the
                                        // matching entry. The result shows on this bind, and
                                        // afterwards LinksActionClickListener finds no entry, so the
                                        // button can be tapped again.
                                        ActionState clearedState = new ActionState(message.getMessageId(), message.getMessageId(), name, label, clientActionName, false, null, null, 0, timerStarted ? timer : null);
                                        Hashtable clearedEntry = new Hashtable();
                                        clearedEntry.put(message.getMessageId(), clearedState);
                                        updateCachedAction(clearedEntry, message, name, label, clientActionName, true);
                                        break;
                                    }
                                } else {
                                    // An entry that does not match hides the progress bar. A later
                                    // match can still show it, since the loop only stops on a
                                    // match.
                                    holder.progressBar.setVisibility(View.GONE);
                                }
                            }
                        }
                    }

                    // Attached even while loading. LinksActionClickListener itself ignores taps while a
                    // matching entry is cached.
                    holder.actionsParent.setOnClickListener(new LinksActionClickListener(this, message, clientActionName, label, name));
                }
                // Only the last row hides its divider.
                if (position == getItemCount() - 1) {
                    holder.dividerView.setVisibility(View.GONE);
                } else {
                    holder.dividerView.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                ChatUtils.logException(e);
            }
        }

        @Override
        public ActionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The row is inflated without attaching it to the parent, because RecyclerView
            // attaches rows itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.siq_widget_actions_item, parent, false);
            return new ActionViewHolder(view);
        }

        class ActionViewHolder extends RecyclerView.ViewHolder {
            private LinearLayout actionsParent;
            private TextView labelView;
            private View dividerView;
            private ProgressBar progressBar;

            ActionViewHolder(View itemView) {
                super(itemView);
                actionsParent = itemView.findViewById(R.id.siq_chat_card_actions_parent);
                labelView = itemView.findViewById(R.id.siq_chat_card_action_label);
                labelView.setTypeface(UiUtils.getMediumTypeface());
                dividerView = itemView.findViewById(R.id.siq_chat_card_actions_divider);
                progressBar = itemView.findViewById(R.id.siq_chat_card_action_progressbar);
            }
        }
    }

    /**
     * Builds one row per card link. Each link is a Hashtable that may hold "text", "url" and
     * "icon".
     */
    public class LinksAdapter extends RecyclerView.Adapter<LinksAdapter.LinkViewHolder> {
        private ArrayList links;

        LinksAdapter(ArrayList links) {
            this.links = links;
        }

        @Override
        public int getItemCount() {
            if (links == null)
                return 0;
            return links.size();
        }

        @Override
        public void onBindViewHolder(LinkViewHolder holder, int position) {
            Hashtable data = (Hashtable) links.get(position);

            String linkText = (String) data.get("text");
            final String linkUrl = (String) data.get("url");
            String linkIcon = (String) data.get("icon");

            // Blank or whitespace-only text falls back to the URL. For example, text "  " with a
            // URL set shows the URL.
            if (linkText != null && linkText.trim().length() > 0) {
                holder.textView.setText(linkText);
            } else {
                holder.textView.setText(linkUrl);
            }

            if (linkIcon != null) {
                // A reused row drops the default icon's tint
                holder.iconView.clearColorFilter();
                ImageLoader.loadImage(holder.iconView, linkIcon);
            } else {
                // The bundled default icon is tinted with the theme's link icon colour.
                holder.iconView.setImageDrawable(holder.iconView.getContext().getResources().getDrawable(R.drawable.salesiq_linkicon_default));
                holder.iconView.setColorFilter(ThemeUtils.getAttrColor(holder.iconView.getContext(), R.attr.siq_chat_card_links_iconcolor));
            }

            // The listener is cleared first, so a recycled row whose link has no URL does nothing
            // when tapped.
            holder.linkContainer.setOnClickListener(null);
            if (linkUrl != null)
                holder.linkContainer.setOnClickListener((View v) -> {
                    Context context = holder.itemView.getContext();
                    ChatUtils.openUrl(linkUrl);
                });

            // Only the last link row hides its divider.
            if (position == getItemCount() - 1) {
                holder.dividerView.setVisibility(View.GONE);
            } else {
                holder.dividerView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public LinkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.siq_widget_links_item, parent, false);
            return new LinkViewHolder(view);
        }

        class LinkViewHolder extends RecyclerView.ViewHolder {
            private LinearLayout linkContainer;
            private ImageView iconView;
            private TextView textView;
            private View dividerView;

            LinkViewHolder(View itemView) {
                super(itemView);
                linkContainer = itemView.findViewById(R.id.siq_chat_card_link_parent);
                iconView = itemView.findViewById(R.id.siq_chat_card_link_image);
                textView = itemView.findViewById(R.id.siq_chat_card_link_text);
                textView.setTypeface(UiUtils.getMediumTypeface());
                dividerView = itemView.findViewById(R.id.siq_chat_card_link_divider);
            }
        }
    }
}
