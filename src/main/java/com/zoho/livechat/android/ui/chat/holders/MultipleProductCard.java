/*
 * Renders a chat message that carries several product cards: a text bubble above a horizontal list
 * of cards, each with an image, title, subtitle and a vertical list of action buttons. bind()
 * counts the shown actions of every card to get maxActionCount, then hands the card list to
 * ProductsAdapter, whose rows each build an ActionsAdapter that pads shorter action lists with
 * blank rows up to that count. URL actions open their link; client actions go to the registered
 * handler, and their progress and result are kept in ActionStore as entries keyed by chat id and
 * matched on id, client action name, label and name. A click saves an in-progress entry, the
 * handler's callback or a countdown timeout replaces it with a result, and the next bind shows
 * that result once and then drops the entry.
 */
package com.zoho.livechat.android.ui.chat.holders;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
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
import com.zoho.livechat.android.LiveChatSdk.ClientActionRegistry;
import com.zoho.livechat.android.R;
import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.country.ThemeUtils;
import com.zoho.livechat.android.image.ImageLoader;
import com.zoho.livechat.android.listeners.LoaderTimerListener;
import com.zoho.livechat.android.listeners.SalesIQCustomActionListener;
import com.zoho.livechat.android.model.ChatItem;
import com.zoho.livechat.android.model.ChatMessage;
import com.zoho.livechat.android.model.MessagePayload;
import com.zoho.livechat.android.settings.TimeUtils;
import com.zoho.livechat.android.settings.UiUtils;
import com.zoho.livechat.android.ui.attachment.CardClickListener;
import com.zoho.livechat.android.ui.home.ChatMessagesAdapter;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Holder for the multiple-product card; its maxActionCount and adapter fields are read by the
 * inner adapters, so one bound message shares them across all its cards.
 */
public class MultipleProductCard extends MessageViewHolder {
    private LinearLayout multipleProductParent;
    private LinearLayout productLayout;
    private LinearLayout imagesParent;
    private LinearLayoutManager imagesLayoutManager;
    private RecyclerView imagesList;
    private LinearLayoutManager innerLayoutManager;
    /**
     * Holds the ActionsAdapter most recently built by a product row; the action callbacks and
     * saveActionResult refresh through this field.
     */
    ActionsAdapter actionsAdapter;
    /**
     * Set by the latest bind; click, callback and timeout paths call notifyDataSetChanged on it to
     * rebind every card and so pick up stored action states.
     */
    ProductsAdapter productsAdapter;
    private TextView textView;
    private LinearLayout textParent;
    /**
     * Receives card image taps together with the message and the tapped card's position.
     */
    private CardClickListener clickListener;
    /**
     * Largest number of shown actions on any card of the bound message; every ActionsAdapter
     * reports this as its item count so all cards get the same number of action rows.
     */
    private int maxActionCount = 0;



    /**
     * Finds the views once per holder and fixes their layout: the bubble and card layout fill the
     * width, the text bubble is as wide as getMaxSuggestionWidth(), both get a 12dp rounded
     * background in the operator message color, and the image list scrolls horizontally with 4dp
     * above it and 16dp below.
     */
    public MultipleProductCard(View itemView, boolean sender, CardClickListener listener) {
        super(itemView, sender);
        clickListener = listener;
        multipleProductParent = itemView.findViewById(R.id.siq_chat_card_type_multiple_product_parent);
        multipleProductParent.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        multipleProductParent.setBackground(ThemeUtils.createBackground(Color.TRANSPARENT, ThemeUtils.getAttrColor(multipleProductParent.getContext(), R.attr.siq_chat_message_backgroundcolor_operator), UiUtils.dpToPx(12.0f), Color.TRANSPARENT, 0));
        productLayout = itemView.findViewById(R.id.siq_chat_card_type_multiple_product_layout);
        productLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textParent = itemView.findViewById(R.id.siq_chat_card_text_parent);
        textParent.setLayoutParams(new LinearLayout.LayoutParams(getMaxSuggestionWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
        textParent.setBackground(ThemeUtils.createBackground(Color.TRANSPARENT, ThemeUtils.getAttrColor(textParent.getContext(), R.attr.siq_chat_message_backgroundcolor_operator), UiUtils.dpToPx(12.0f), Color.TRANSPARENT, 0));
        textView = itemView.findViewById(R.id.siq_chat_card_text);
        textView.setTypeface(UiUtils.getRegularTypeface());
        enableLinkMovement(textView);
        imagesParent = itemView.findViewById(R.id.siq_chat_card_images_recyclerview_parent);
        LinearLayout.LayoutParams imagesParentParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        imagesParentParams.setMargins(0, UiUtils.dpToPx(4.0f), 0, UiUtils.dpToPx(16.0f));
        imagesParent.setLayoutParams(imagesParentParams);
        imagesList = itemView.findViewById(R.id.siq_chat_card_images_list);
        imagesLayoutManager = new LinearLayoutManager(imagesList.getContext(), RecyclerView.HORIZONTAL, false);
        imagesList.setLayoutManager(imagesLayoutManager);
    }

    /**
     * Shows the message text, then sizes the action lists and shows the cards. A payload with no
     * card, or a card with a null or empty list, leaves the card list's adapter as it was.
     */
    @Override
    public void bind(ChatItem chatItem, ChatMessage chatMessage, boolean hasActions) {
        super.bind(chatItem, chatMessage, hasActions);
        ChatMessagesAdapter.setMessageText(textView, chatMessage.getMessage(), sender);
        MessagePayload payload = chatMessage.getPayload();
        // Reset so a recycled holder does not keep the count of the message it showed before.
        maxActionCount = 0;
        if (payload != null && payload.getCard() != null) {

            ArrayList<Hashtable<String, Object>> cards = payload.getCard().getCards();
            if (cards != null && cards.size() > 0) {
                for (int i = 0; i < cards.size(); i++) {
                    Hashtable<String, Object> cardsObject = cards.get(i);
                    ArrayList<Hashtable<String, Object>> actions = (ArrayList<Hashtable<String, Object>>) cardsObject.get("actions");

                    // A card without an actions key adds nothing to the count.
                    if (actions == null) {
                        continue;
                    }

                    int count = 0;
                    for (int j = 0; j < actions.size(); j++) {
                        Hashtable<String, Object> action = actions.get(j);
                        String type = ChatUtils.getString(action.get("type"));
                        // Client actions count only when their name is registered in
                        // ClientActionRegistry, the same rule ProductsAdapter uses to drop them,
                        // so the count agrees with the rows shown. Example: a url action, a
                        // registered client action and an unregistered one count 2.
                        if ("client_action".equalsIgnoreCase(type)) {
                            String clientActionName = ChatUtils.getString(action.get("clientaction_name"));
                            if (ClientActionRegistry.getActionNames().contains(clientActionName)) {
                                count++;
                            }
                        } else {
                            count++;
                        }
                    }
                    // Example: cards with 1, 3 and 2 shown actions give maxActionCount 3.
                    if (maxActionCount < count) {
                        maxActionCount = count;
                    }
                }
                for (int i = 0; i < cards.size(); i++) {
                    // The adapter gets the whole card list and the message, whose chat id the
                    // action rows use to find stored states.
                    productsAdapter = new ProductsAdapter(payload.getCard().getCards(), chatMessage);
                    imagesList.setAdapter(productsAdapter);
                    productsAdapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Binds one card per row from the list of card Hashtables, reading the image, title, subtitle,
     * actions and id keys of each.
     */
    public class ProductsAdapter extends RecyclerView.Adapter<ProductsAdapter.ProductViewHolder> {

        private ArrayList items;
        private final ChatMessage message;


        ProductsAdapter(ArrayList items, ChatMessage message) {
            this.items = items;
            this.message = message;

        }

        @Override
        public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.siq_item_innerview_mutiple_product, parent, false);
            ProductViewHolder holder = new ProductViewHolder(view);
            holder.subtitleText.setMovementMethod(LinkMovementMethod.getInstance());
            return holder;
        }

        @Override
        public int getItemCount() {
            // A null card list shows no cards.
            if (items == null) return 0;
            return items.size();
        }


        @Override
        public void onBindViewHolder(ProductViewHolder holder, final int pos) {


            // Only the first card shows the padding layer; every other row hides it, which a
            // recycled row needs reset either way.
            if (holder.getAdapterPosition() == 0) {
                holder.paddingLayer.setVisibility(View.VISIBLE);
            } else {
                holder.paddingLayer.setVisibility(View.GONE);
            }
            Hashtable<String, Object> item = ((Hashtable<String, Object>) items.get(pos));
            String image = (String) item.get("image");
            // A card without an image key skips the loader call.
            if (image != null) {
                ImageLoader.loadImage(holder.image, image);
            }
            String title = ChatUtils.getString(item.get("title"));
            holder.titleText.setText(title);

            String subtitle = ChatUtils.getString(item.get("subtitle"));
            // The subtitle goes through the same text formatter as messages with the sender flag
            // true; its links are clickable through the movement method set in onCreateViewHolder.
            ChatMessagesAdapter.setMessageText(holder.subtitleText, subtitle, true);

            ArrayList actions = (ArrayList) item.get("actions");
            // A reused row shows no action of the card it showed before
            holder.actionsList.setAdapter(null);
            if (actions != null) {
                // Walks backward so a removal does not shift the items still to check. Client
                // actions whose name is not registered are removed from the card's own actions
                // list, so they stay gone on later binds; null items are skipped and kept.
                for (int i = actions.size() - 1; i >= 0; i--) {
                    Hashtable action = (Hashtable) actions.get(i);
                    if (action == null) continue;
                    String type = ChatUtils.getString(action.get("type"));
                    if ("client_action".equalsIgnoreCase(type)) {
                        String actionName = ChatUtils.getString(action.get("clientaction_name"));
                        if (!ClientActionRegistry.getActionNames().contains(actionName)) {
                            actions.remove(action);
                        }
                    }
                }

                // If every action was removed, no adapter is set and the row shows an empty action
                // list. Each row gets its own layout manager and an adapter tied to the card's id.
                if (actions.size() > 0) {
                    innerLayoutManager = new LinearLayoutManager(holder.actionsList.getContext());
                    holder.actionsList.setLayoutManager(innerLayoutManager);
                    actionsAdapter = new ActionsAdapter(ChatUtils.getString(item.get("id")), actions, message);
                    holder.actionsList.setAdapter(actionsAdapter);
                }

            }

          // The listener reads getAdapterPosition() at tap time, so it reports the card's current
          // position rather than the one it was bound at.
          holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    clickListener.onCardImageClick(message, holder.getAdapterPosition());

                }
            });

        }

        /**
         * One card: image, bold title, regular subtitle, padding layer and the nested list of
         * action rows.
         */
        class ProductViewHolder extends RecyclerView.ViewHolder {
            private ImageView image;
            private TextView titleText;
            private TextView subtitleText;

            private LinearLayout paddingLayer;

            private RecyclerView actionsList;
            private LinearLayout imagesParent;

            ProductViewHolder(View itemView) {
                super(itemView);
                imagesParent = itemView.findViewById(R.id.siq_chat_card_images_parent);
                // Each card is 30dp wider than the text bubble, with an 8dp gap before the next
                // card.
                LinearLayout.LayoutParams imagesParentLayoutParams = new LinearLayout.LayoutParams(getMaxSuggestionWidth()+ UiUtils.dpToPx(30.0f), ViewGroup.LayoutParams.WRAP_CONTENT);
                imagesParentLayoutParams.setMargins(0, 0, UiUtils.dpToPx(8.0f), 0);
                imagesParent.setLayoutParams(imagesParentLayoutParams);
                imagesParent.setBackground(ThemeUtils.createBackground(Color.TRANSPARENT, ThemeUtils.getAttrColor(imagesParent.getContext(), R.attr.siq_chat_message_backgroundcolor_operator), UiUtils.dpToPx(12.0f), Color.TRANSPARENT, 0));

                paddingLayer = itemView.findViewById(R.id.paddingLayer);

                image = itemView.findViewById(R.id.siq_chat_card_image);

                titleText = itemView.findViewById(R.id.siq_chat_card_title_text);
                titleText.setTypeface(UiUtils.getBoldTypeface());
                subtitleText = itemView.findViewById(R.id.siq_chat_card_subtitle_text);
                subtitleText.setTypeface(UiUtils.getRegularTypeface());
                actionsList = itemView.findViewById(R.id.siq_chat_card_actions_list);
                // Tints the action list's background drawable with the theme's card button color;
                // SRC_ATOP keeps the drawable's shape and replaces only its color.
                actionsList.getBackground().setColorFilter( ThemeUtils.getAttrColor(actionsList.getContext(), R.attr.siq_chat_card_button_backgroundcolor), PorterDuff.Mode.SRC_ATOP);

            }
        }


    }


    /**
     * Shows one card's actions, padded with blank rows up to maxActionCount, and tracks client
     * action progress for that card; it listens to the countdowns it starts so a timeout turns
     * into a stored result.
     */
    public class ActionsAdapter extends RecyclerView.Adapter<ActionsAdapter.ActionViewHolder>
            implements LoaderTimerListener {

        private ArrayList actions;
        /**
         * The card's id, part of the identity that matches ActionStore entries to this card's
         * actions.
         */
        private String id;
        /**
         * The countdown for the client action row bound most recently; a single field serves all
         * rows of this adapter.
         */
        private ActionCountDownTimer countDownTimer;
        ChatMessage message;

        ActionsAdapter(String id, ArrayList actions, ChatMessage message) {
            this.id = id;
            this.actions = actions;
            this.message = message;
        }


        /**
         * Seconds left before a client action started at startTime times out. The preference
         * timeout, 30000 ms if unset, becomes whole seconds and elapsed whole seconds are
         * subtracted. Example: started 12 s ago gives 30 - 12 = 18; started 45 s ago gives -15. A
         * startTime of 0 or less gives 0.
         */
        public int getRemainingSeconds(long startTime) {
            int timeout = (int) UiUtils.getPreferences().getLong("timeout", 30000) / 1000;
            if (startTime > 0) {
                timeout = timeout - (int) ((TimeUtils.getCurrentTime() - startTime) / 1000);
            } else {
                timeout = 0;
            }
            return timeout;
        }

        @Override
        public ActionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.siq_widget_actions_item, parent, false);
            return new ActionViewHolder(view);
        }

        @Override
        public int getItemCount() {

            // Every card with actions reports the same count so rows line up across cards; a null
            // list shows none.
            if (actions == null)
                return 0;
            else
                return maxActionCount;
        }


        @Override
        public void onBindViewHolder(ActionViewHolder holder, int pos) {
            // Any failure while binding, such as a missing type, is logged and the row keeps
            // whatever was set before it.
            try {

                // Leading rows are blank fillers so every card shows as many rows as the card with the most actions
                if (holder.getAdapterPosition() < maxActionCount - actions.size()) {
                    holder.divider.setVisibility(View.GONE);
                    holder.actionsParent.setBackgroundColor(ThemeUtils.getAttrColor(holder.actionsParent.getContext(), R.attr.siq_chat_message_backgroundcolor_operator));
                    return;
                }
                // Maps the row to an action after the fillers. Example: maxActionCount 3 and one
                // action give fillers at rows 0 and 1, and row 2 reads action 0.
                int position = pos - (maxActionCount - actions.size());
                Hashtable<String, String> item = (Hashtable<String, String>) actions.get(position);
                final String label = item.get("label");
                String name = item.get("name");
                String type = item.get("type");
                final ChatMessage chatMessage = message;
                final String id = this.id;
                // Starts from the plain label in the accent color with no spinner; the client
                // action branch overrides this when a stored state applies.
                holder.labelText.setText(label);
                holder.labelText.setVisibility(View.VISIBLE);
                holder.labelText.setTextColor(ThemeUtils.getAttrColor(holder.labelText.getContext(), R.attr.colorAccent));
                holder.progressBar.setVisibility(View.GONE);
                if (type.equalsIgnoreCase("url")) {
                    final String link = item.get("link");
                    holder.actionsParent.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ChatUtils.openUrl(link);
                        }
                    });
                } else if (type.equalsIgnoreCase("client_action")) {
                    final String clientActionName = item.get("clientaction_name");
                    // Looks for the stored state of this exact action in this chat; the first
                    // match decides the row and ends the scan.
                    ArrayList<Hashtable> actions = ActionStore.getActions();
                    if (actions != null && actions.size() > 0) {
                        for (int i = 0; i < actions.size(); i++) {
                            Hashtable<String, ActionState> entry = actions.get(i);
                            if (entry == null) continue;
                            ActionState state = entry.get(chatMessage.getChatId());
                            if (state != null
                                    && state.id.equals(id) && state.clientActionName.equals(clientActionName)
                                    && state.label.equals(label)
                                    && state.name.equals(name)) {
                                countDownTimer = state.timer;

                                int remainTime = getRemainingSeconds(state.startTime);
                                boolean isCountDownExists = false;
                                // A running action, with its start time set and time left not 0,
                                // gets a fresh countdown for what remains, replacing the timer the
                                // state held. Example: 18 s left starts an 18000 ms timer ticking
                                // every 1000 ms.
                                if (state.startTime != 0 && remainTime != 0) {
                                    if (countDownTimer != null) {
                                        countDownTimer.cancel();
                                    }
                                    isCountDownExists = true;
                                    // A time-out already past ends a second from now, not in the
                                    // middle of this bind
                                    remainTime = Math.max(remainTime, 1);
                                    countDownTimer = new ActionCountDownTimer(remainTime * 1000, 1000, state);
                                    countDownTimer.setListener(this);
                                    countDownTimer.start();
                                    // The state keeps its timer, so the next bind or its result stops it
                                    state.timer = countDownTimer;
                                }

                                // No status yet means the handler has not answered, so the spinner
                                // takes the label's place.
                                if (state.status == null) {
                                    holder.progressBar.setVisibility(View.VISIBLE);
                                    holder.labelText.setVisibility(View.GONE);
                                } else {
                                    holder.labelText.setVisibility(View.VISIBLE);
                                    // A status with a null message keeps the plain label in the
                                    // accent color.
                                    if(state.statusMessage!=null) {
                                        // The stored Timeout message shows as the localized
                                        // timed-out string; any other message shows as given.
                                        if (state.statusMessage.equalsIgnoreCase("Timeout")) {
                                            holder.labelText.setText(holder.labelText.getContext().getResources().getString(R.string.livechat_message_timedout));
                                        } else {
                                            holder.labelText.setText(state.statusMessage);
                                        }
                                        // Green for success, red for failure or timeout; any other
                                        // status keeps the accent color.
                                        if (state.status.equalsIgnoreCase("success")) {
                                            holder.labelText.setTextColor(Color.GREEN);
                                        } else if (state.status.equalsIgnoreCase("failure") || state.status.equalsIgnoreCase("timeout")) {
                                            holder.labelText.setTextColor(Color.RED);
                                        }
                                    }
                                    // The result shows once: with removeOnly true the action's
                                    // entry is only removed, its timer cancelled, so the next bind
                                    // finds no entry, shows the plain label and lets the action be
                                    // clicked again.
                                    ActionState newState = new ActionState(chatMessage.getChatId(), id, name, label, clientActionName, false, null, null, 0, isCountDownExists ? countDownTimer : null);
                                    Hashtable<String, ActionState> clearedEntry = new Hashtable<>();
                                    clearedEntry.put(chatMessage.getChatId(), newState);
                                    updateActionEntry(clearedEntry, chatMessage, id, name, label, clientActionName, true);
                                }

                                break;
                            }
                            // Reached only for entries that do not match this action.
                            holder.progressBar.setVisibility(View.GONE);

                        }
                    }


                    // Every client action row clicks through ActionClickListener, which ignores
                    // the tap while a stored entry for this action exists.
                    holder.actionsParent.setOnClickListener(new ActionClickListener(this, chatMessage, id, clientActionName, label, name));
                }

                // The last row has no divider below it.
                if (pos == getItemCount() - 1) {
                    holder.divider.setVisibility(View.GONE);
                } else {
                    holder.divider.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                ChatUtils.logException(e);
            }
        }

        // Removes the stored entry of this action; unless removeOnly is set, the given newEntry takes its place
        // The removed entry's time-out stops with it
        private void updateActionEntry(Hashtable<String, ActionState> newEntry, ChatMessage chatMessage, String id, String name, String label, String clientActionName, boolean removeOnly) {
            // Entries are keyed by chat id and matched on id, client action name, label and name;
            // only the first match changes, then the store is saved.
            ArrayList<Hashtable> actions = ActionStore.getActions();

            for (int i = 0; i < actions.size(); i++) {
                Hashtable<String, ActionState> entry = actions.get(i);
                if (entry == null) continue;
                ActionState storedState = entry.get(chatMessage.getChatId());
                if (storedState != null) {
                    if (storedState.id.equals(id)
                            && storedState.clientActionName.equals(clientActionName)
                            && storedState.label.equals(label)
                            && storedState.name.equals(name)) {
                        if (storedState.timer != null) {
                            storedState.timer.cancel();
                        }
                        // A replacement goes to the end of the list, so order changes, but every
                        // lookup scans the whole list.
                        actions.remove(i);
                        if (!removeOnly) {
                            actions.add(newEntry);
                        }
                        ActionStore.saveActions(actions);
                        break;
                    }
                }
            }
        }


        /**
         * Captures the action's identity when the row is bound, so a tap acts on that row's
         * action.
         */
        class ActionClickListener implements View.OnClickListener {

            final ActionsAdapter adapter;
            final ChatMessage message;
            final String id;
            final String clientActionName;
            final String label;
            final String name;

            ActionClickListener(ActionsAdapter adapter, ChatMessage chatMessage, String id, String clientActionName, String label, String name) {
                this.adapter = adapter;
                message = chatMessage;
                this.id = id;
                this.clientActionName = clientActionName;
                this.label = label;
                this.name = name;
            }

            @Override
            public void onClick(View view) {
                // A tap on an action that already has a stored entry, in progress or with a result
                // not yet shown, does nothing.
                boolean isExist = false;
                ArrayList<Hashtable> actions = ActionStore.getActions();
                if (actions != null && actions.size() > 0) {
                    for (int i = 0; i < actions.size(); i++) {
                        Hashtable<String, ActionState> entry = actions.get(i);
                        if (entry == null) continue;
                        ActionState state = entry.get(message.getChatId());
                        if (state != null) {
                            if (state.id.equals(id) && state.clientActionName.equals(clientActionName)
                                    && state.label.equals(label)
                                    && state.name.equals(name)) {
                                isExist = true;
                                break;
                            }
                        }

                    }
                }
                // Nothing happens either when no handler is registered. Otherwise an in-progress
                // entry starting now is saved before the handler is called, so the rebind shows
                // the spinner and starts the countdown.
                if (!isExist && ClientActionRegistry.getActionHandler() != null) {
                    ActionState state = new ActionState(adapter.message.getChatId(), id, name, label, clientActionName, true, null, null, TimeUtils.getCurrentTime(), null);
                    // A null store starts a new list.
                    if (actions == null) {
                        actions = new ArrayList();
                    }
                    Hashtable<String, ActionState> hashtable = new Hashtable<>();
                    hashtable.put(adapter.message.getChatId(), state);
                    actions.add(hashtable);
                    ActionStore.saveActions(actions);
                    ActionRequest actionRequest = new ActionRequest(id, name, label, clientActionName);

                    try {
                        ClientActionRegistry.getActionHandler().handleCustomAction(actionRequest, new ActionCallback(this, actionRequest));
                        // Rebinding all cards makes this row pick up the new entry; a handler
                        // exception is logged and the saved entry stays until its countdown ends
                        // it.
                        productsAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        ChatUtils.logException(e);
                    }
                }
            }

            /**
             * Carries the handler's answer: each variant saves a success or failure result with
             * its optional message, then rebinds the action rows and all cards.
             */
            class ActionCallback implements SalesIQCustomActionListener {

                final ActionClickListener clickListener;
                final ActionRequest request;

                ActionCallback(ActionClickListener clickListener, ActionRequest request) {
                    this.clickListener = clickListener;
                    this.request = request;
                }

                @Override
                public void onFailure() {
                    // Without a message the bind shows the plain label in its normal color and
                    // then drops the entry.
                    clickListener.adapter.saveActionResult(clickListener.message, request, "failure", null);
                    actionsAdapter.notifyDataSetChanged();
                    productsAdapter.notifyDataSetChanged();
                }

                @Override
                public void onSuccess() {
                    clickListener.adapter.saveActionResult(clickListener.message, request, "success", null);
                    actionsAdapter.notifyDataSetChanged();
                    productsAdapter.notifyDataSetChanged();
                }

                @Override
                public void onFailure(String message) {
                    clickListener.adapter.saveActionResult(clickListener.message, request, "failure", message);
                    actionsAdapter.notifyDataSetChanged();
                    productsAdapter.notifyDataSetChanged();
                }

                @Override
                public void onSuccess(String message) {
                    clickListener.adapter.saveActionResult(clickListener.message, request, "success", message);
                    actionsAdapter.notifyDataSetChanged();
                    productsAdapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Replaces the action's entry with a finished state (not in progress, start time 0, no
         * timer) carrying status and message; updateActionEntry cancels the old entry's timer, so
         * the countdown does not also report a timeout.
         */
        final void saveActionResult(ChatMessage message, ActionRequest request, String status, String statusMessage) {
            final ActionState state = new ActionState(message.getChatId(), request.id, request.name, request.label, request.clientActionName, false, status, statusMessage, 0, null);
            Hashtable<String, ActionState> newEntry = new Hashtable<>();
            newEntry.put(message.getChatId(), state);
            updateActionEntry(newEntry, message, request.id, request.name, request.label, request.clientActionName, false);
            actionsAdapter.notifyDataSetChanged();
        }



        /**
         * Ticks need no work; only the finish changes the stored state.
         */
        @Override
        public void onTick(int tick) {

        }

        /**
         * Runs when a countdown reaches zero: turns the timer's own state into a timeout result,
         * which the next bind shows in red with the timed-out text. The state is changed in place
         * and stored again through replaceActionEntry.
         */
        @Override
        public void onFinish(ActionState state) {

            state.inProgress = false;
            state.status = "timeout";
            state.statusMessage = "Timeout";
            state.startTime = 0;
            Hashtable<String, ActionState> hashtable = new Hashtable<>();
            hashtable.put(state.chatId, state);
            replaceActionEntry(hashtable, state);
            productsAdapter.notifyDataSetChanged();
        }

        /**
         * Like updateActionEntry but without cancelling any timer, as it runs from the timer that
         * has just finished; a null store or no matching entry leaves the store unchanged.
         */
        private void replaceActionEntry(Hashtable<String, ActionState> hashtable, ActionState state) {
            ArrayList<Hashtable> actions = ActionStore.getActions();
            if (actions != null) {
                for (int i = 0; i < actions.size(); i++) {
                    Hashtable<String, ActionState> entry = actions.get(i);
                    if (entry == null) continue;
                    ActionState oldState = entry.get(state.chatId);
                    if (oldState != null
                            && oldState.id.equals(state.id)
                            && oldState.clientActionName.equals(state.clientActionName)
                            && oldState.label.equals(state.label)
                            && oldState.name.equals(state.name)) {
                        actions.remove(i);
                        actions.add(hashtable);
                        ActionStore.saveActions(actions);
                        break;
                    }
                }
            }
        }

        /**
         * One action row: a clickable parent holding the label, or the spinner in its place, with
         * a divider below.
         */
        class ActionViewHolder extends RecyclerView.ViewHolder {


            private LinearLayout actionsParent;
            private TextView labelText;

            private View divider;
            private ProgressBar progressBar;

            ActionViewHolder(View itemView) {
                super(itemView);
                actionsParent = itemView.findViewById(R.id.siq_chat_card_actions_parent);

                labelText = itemView.findViewById(R.id.siq_chat_card_action_label);
                labelText.setTypeface(UiUtils.getBoldTypeface());

                divider = itemView.findViewById(R.id.siq_chat_card_actions_divider);
                progressBar = itemView.findViewById(R.id.siq_chat_card_action_progressbar);

            }
        }

    }


}
