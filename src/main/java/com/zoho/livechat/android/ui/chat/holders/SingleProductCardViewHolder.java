/*
 * Renders a chat message whose payload carries a product card: message text, a horizontally paged
 * list of images with a scroll indicator, a title, a subtitle and a list of action buttons. bind
 * fills the views and builds a fresh images adapter and actions adapter for each message, and the
 * images list reports the image that settles in view through currentImagePosition, which client
 * actions read to send that image's id. Url actions open their link, while client actions go to
 * the handler registered with LiveChatSdk. The progress, time-out and result of a client action
 * live in ActionStore as ActionState entries keyed by chat id. A click stores an in-progress state
 * and calls the handler, a bind shows that state and resumes its countdown, and the timer or the
 * handler's callback turns it into a result, which the next bind shows once and then removes.
 */
package com.zoho.livechat.android.ui.chat.holders;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.PagerSnapHelper;

import com.zoho.commons.ActionCountDownTimer;
import com.zoho.commons.ActionStore;
import com.zoho.commons.PagerScrollingIndicator;
import com.zoho.livechat.android.ActionRequest;
import com.zoho.livechat.android.ActionState;
import com.zoho.livechat.android.LiveChatSdk;
import com.zoho.livechat.android.R;
import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.country.ThemeUtils;
import com.zoho.livechat.android.image.ImageLoader;
import com.zoho.livechat.android.listeners.LoaderTimerListener;
import com.zoho.livechat.android.listeners.SalesIQCustomActionListener;
import com.zoho.livechat.android.model.ChatItem;
import com.zoho.livechat.android.model.ChatMessage;
import com.zoho.livechat.android.model.MessagePayload;
import com.zoho.livechat.android.model.MessagePayload.CardData;
import com.zoho.livechat.android.settings.TimeUtils;
import com.zoho.livechat.android.settings.UiUtils;
import com.zoho.livechat.android.ui.attachment.CardClickListener;
import com.zoho.livechat.android.ui.home.ChatMessagesAdapter;

import java.util.ArrayList;
import java.util.Hashtable;

public class SingleProductCardViewHolder extends MessageViewHolder {
    private LinearLayout textParent, imagesListParent,scrollingIndicatorParent;
    private FrameLayout imagesListLayout;
    private RecyclerView actionsRecycler;
    private LinearLayout singleProductLayout;
    private TextView textView, titleText, subtitleText;
    /**
     * Receives taps on card images, with the message and the index of the tapped image.
     */
    private CardClickListener clickListener;
    private LinearLayoutManager imagesLayoutManager, actionsLayoutManager;
    private RecyclerView imagesRecycler;
    private ImagesAdapter imagesAdapter;
    /**
     * The adapter made by the last bind that had actions. Time-outs and handler callbacks refresh
     * through this field, not through the adapter they started from.
     */
    ActionsAdapter actionsAdapter;
    /**
     * Index into the card's image list of the image shown once scrolling settles. Client actions
     * send that image's "id"; bind starts it at the first image.
     */
    int currentImagePosition = 0;
    /**
     * Whether the images list already reports the image in view; one listener serves every bind.
     */
    private boolean imagePositionTracked;

    /**
     * Looks up and themes the card views once per holder, so bind only has to fill them.
     */
    public SingleProductCardViewHolder(View view, boolean sender, CardClickListener clickListener) {
        super(view, sender);
        this.clickListener = clickListener;
        singleProductLayout = itemView.findViewById(R.id.siq_chat_card_type_single_product);
        singleProductLayout.setLayoutParams(new RelativeLayout.LayoutParams(getMaxSuggestionWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));

        textParent = itemView.findViewById(R.id.siq_chat_card_text_parent);
        textParent.setBackground(ThemeUtils.createBackground(0, ThemeUtils.getAttrColor(textParent.getContext(), R.attr.siq_chat_message_backgroundcolor_operator), UiUtils.dpToPx(12), 0, 0));
        imagesListParent = itemView.findViewById(R.id.siq_chat_card_images_list_parent);
        imagesListParent.setBackground(ThemeUtils.createBackground(0, ThemeUtils.getAttrColor(imagesListParent.getContext(), R.attr.siq_chat_message_backgroundcolor_operator), UiUtils.dpToPx(12), 0, 0));

        // Replaces the params set above, so the card ends up 20dp wider than
        // getMaxSuggestionWidth().
        singleProductLayout.setLayoutParams(new RelativeLayout.LayoutParams(getMaxSuggestionWidth() + UiUtils.dpToPx(20), ViewGroup.LayoutParams.WRAP_CONTENT));

        imagesListLayout = itemView.findViewById(R.id.siq_chat_card_images_list_layout);
        scrollingIndicatorParent = itemView.findViewById(R.id.scrollingIndicatorParent);
        scrollingIndicatorParent.setBackground(ThemeUtils.createBackground(0, ThemeUtils.getAttrColor(scrollingIndicatorParent.getContext(), R.attr.siq_scrollingindicator_backgroundcolor), UiUtils.dpToPx(12), 0, 0));

        imagesRecycler = itemView.findViewById(R.id.siq_chat_card_images_list);
        // Made once here and reattached on each bind that has images.
        imagesLayoutManager = new LinearLayoutManager(imagesRecycler.getContext(), LinearLayoutManager.HORIZONTAL,false);
        // PagerSnapHelper makes a fling stop with one image aligned, so the position read when
        // scrolling settles names a single image.
        new PagerSnapHelper().attachToRecyclerView(imagesRecycler);


        textView = itemView.findViewById(R.id.siq_chat_card_text);
        textView.setTypeface(UiUtils.getRegularTypeface());
        enableLinkMovement(textView);

        titleText = itemView.findViewById(R.id.siq_chat_card_title_text);
        titleText.setTypeface(UiUtils.getMediumTypeface());

        subtitleText = itemView.findViewById(R.id.siq_chat_card_subtitle_text);
        subtitleText.setTypeface(UiUtils.getRegularTypeface());

        actionsRecycler = itemView.findViewById(R.id.siq_chat_card_actions_list);
        // Tints the actions list background with the theme's card button colour.
        actionsRecycler.getBackground().setColorFilter(ThemeUtils.getAttrColor(actionsRecycler.getContext(), R.attr.siq_chat_card_button_backgroundcolor), PorterDuff.Mode.SRC_ATOP);
        // Vertical by default, so actions stack one per row.
        actionsLayoutManager = new LinearLayoutManager(actionsRecycler.getContext());
        enableLinkMovement(textView);
        enableLinkMovement(subtitleText);
    }

    @Override
    public void bind(ChatItem currentItem, ChatMessage chatMessage, boolean hasActions) {
        super.bind(currentItem, chatMessage, hasActions);
        // A recycled holder shows no image or action of the message it showed before
        currentImagePosition = 0;
        imagesRecycler.setAdapter(null);
        actionsRecycler.setAdapter(null);
        // The sender flag comes from MessageViewHolder and is set once per holder.
        ChatMessagesAdapter.setMessageText(textView, chatMessage.getMessage(), sender);

        MessagePayload payload = chatMessage.getPayload();
        if (payload != null) {
            CardData data = payload.getCard();
            if (data != null) {
                ArrayList images = data.getImages();
                // A card with no images leaves the images list with no adapter after the reset
                // above, so it shows nothing and the indicator is not attached.
                if (images != null && images.size() >  0) {
                    imagesRecycler.setLayoutManager(imagesLayoutManager);
                    imagesAdapter = new ImagesAdapter(payload.getCard(), chatMessage);
                    imagesRecycler.setAdapter(imagesAdapter);
                    // The indicator is reattached on every bind so it follows the new adapter.
                    PagerScrollingIndicator scrollingIndicator = itemView.findViewById(R.id.scrollingIndicator);
                    scrollingIndicator.attachToRecyclerView(imagesRecycler);
                }
                String titleData = payload.getCard().getTitle();
                titleText.setText(titleData);

                ChatMessagesAdapter.setMessageText(subtitleText, payload.getCard().getSubtitle(), true);

                ArrayList actionsData = payload.getCard().getActions();
                if (actionsData != null) {
                    // Drop client actions that are not registered with the SDK
                    for (int i = actionsData.size() -1; i >= 0; i--) {
                        // Walking from the end means a removal at i only shifts entries already
                        // checked; with three actions, removing index 2 leaves indexes 0 and 1
                        // where they were.
                        Hashtable item = (Hashtable) actionsData.get(i);
                        if (item != null) {
                            String type = ChatUtils.getString(item.get("type"));
                            if ("client_action".equalsIgnoreCase(type)) {
                                String clientActionName = ChatUtils.getString(item.get("clientaction_name"));
                                if (!LiveChatSdk.ClientActionRegistry.getActionNames().contains(clientActionName)) {
                                    // The removal is made in the list getActions returned, which
                                    // is the list handed to the adapter below.
                                    actionsData.remove(i);
                                }
                            }
                        }
                    }
                    // When every action was dropped, no adapter is set and the list stays empty.
                    if (actionsData.size() > 0) {
                        actionsRecycler.setLayoutManager(actionsLayoutManager);
                        actionsAdapter = new ActionsAdapter(actionsData, payload.getCard(), chatMessage);
                        actionsRecycler.setAdapter(actionsAdapter);
                    }
                }
            }
        }
    }

    /**
     * Shows the card's images one page each; the image list is read once when the adapter is
     * built.
     */
    public class ImagesAdapter extends RecyclerView.Adapter<ImagesAdapter.ImageViewHolder> {
        private ArrayList images;
        private CardData cardData;
        private ChatMessage chatMessage;

        ImagesAdapter(CardData cardData, ChatMessage chatMessage) {
            this.cardData = cardData;
            this.images = cardData.getImages();
            this.chatMessage = chatMessage;
        }

        @Override
        public void onBindViewHolder(final ImageViewHolder holder, int position) {
            try {
                // Each entry is a Hashtable whose "image" value is the URL to load.
                Hashtable map = (Hashtable) images.get(holder.getAdapterPosition());
                String url = (String) map.get("image");
                holder.imageView.setVisibility(View.VISIBLE);
                // An entry without "image" leaves the view visible with nothing newly loaded into
                // it.
                if (url != null) {
                    ImageLoader.loadImage(holder.imageView, url);
                }
                // Remember which image is shown once scrolling settles
                if (!imagePositionTracked) {
                    imagePositionTracked = true;
                    // The listener reads the outer imagesRecycler rather than this adapter, so it
                    // keeps working after bind swaps in a new adapter.
                    imagesRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                            super.onScrollStateChanged(recyclerView, newState);
                            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                                // E.g. with pages as wide as the list, swiping from image 0 to
                                // image 1 leaves image 1 first visible, and currentImagePosition
                                // becomes 1.
                                currentImagePosition = ((LinearLayoutManager) imagesRecycler.getLayoutManager()).findFirstVisibleItemPosition();
                            }
                        }
                    });
                }
            } catch (Exception e) {
                // A failure here is only logged; the click listener below is still set.
                ChatUtils.logException(e);
            }
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at click time, so it names where the image sits then.
                    clickListener.onCardImageClick(chatMessage, holder.getAdapterPosition());
                }
            });
        }

        @Override
        public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ImageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.siq_widget_images_item, parent, false));
        }

        @Override
        public int getItemCount() {
            // A null image list shows no pages.
            if (images == null) {
                return 0;
            }
            return images.size();
        }

        class ImageViewHolder extends RecyclerView.ViewHolder {
            private LinearLayout imageParent;
            private CardView cardLayout;
            private ProgressBar progressBar;
            private ImageView imageView;

            ImageViewHolder(View itemView) {
                super(itemView);
                imageParent = itemView.findViewById(R.id.siq_chat_card_type_image);
                imageParent.setBackgroundColor(ThemeUtils.getAttrColor(imageParent.getContext(), R.attr.siq_backgroundcolor));
                cardLayout = itemView.findViewById(R.id.siq_chat_card_type_image_layout);
                cardLayout.getBackground().setColorFilter(ThemeUtils.getAttrColor(cardLayout.getContext(), R.attr.siq_chat_message_backgroundcolor_operator), PorterDuff.Mode.SRC_ATOP);
                progressBar = itemView.findViewById(R.id.siq_chat_card_image_progressBar);
                imageView = itemView.findViewById(R.id.siq_chat_card_image);
            }
        }
    }

    /**
     * Stored action state is a list of single-entry Hashtables keyed by chat id. An entry belongs
     * to a row when its clientActionName, label and name all equal the row's values.
     */
    public class ActionsAdapter extends RecyclerView.Adapter<ActionsAdapter.ActionViewHolder> implements LoaderTimerListener {
        /**
         * Shared by every row: it holds the timer of the last row bound with a stored state, and
         * is cancelled before a new countdown replaces it.
         */
        private ActionCountDownTimer countDownTimer;
        CardData cardData;
        ChatMessage chatMessage;
        /**
         * The action maps left after bind's filter; each has label, name and type, plus link or
         * clientaction_name depending on the type.
         */
        private ArrayList items;

        ActionsAdapter(ArrayList items, CardData cardData, ChatMessage chatMessage) {
            this.items = items;
            this.cardData = cardData;
            this.chatMessage = chatMessage;
        }
        @Override
        public ActionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ActionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.siq_widget_actions_item, parent, false));
        }

        @Override
        public int getItemCount() {
            if (items == null) {
                return 0;
            }
            return items.size();
        }

        @Override
        public void onBindViewHolder(final ActionViewHolder holder, int position) {
            try {
                // Values are cast to String; a value of another type throws and the catch below
                // only logs it.
                Hashtable map = (Hashtable) items.get(position);
                String label = (String) map.get("label");
                String name = (String) map.get("name");
                String type = (String) map.get("type");
                final String id = getCurrentImageId(cardData);
                holder.labelView.setText(label);
                holder.labelView.setVisibility(View.VISIBLE);
                // Colour and spinner are reset first so a recycled row keeps no result colour or
                // spinner from its last use.
                int accentColor = ThemeUtils.getAttrColor(holder.labelView.getContext(), R.attr.colorAccent);
                holder.labelView.setTextColor(accentColor);
                holder.progressBar.setVisibility(View.GONE);
                // A map without "type" throws here; the catch logs it, and the row keeps its label
                // without getting a click handler or divider setting in this bind.
                if (type.equalsIgnoreCase("url")) {
                    // The link is read at bind and opened on click.
                    final String link = (String) map.get("link");

                    holder.actionsParent.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ChatUtils.openUrl(link);
                        }
                    });
                } else if (type.equalsIgnoreCase("client_action")) {
                    String clientActionName = (String) map.get("clientaction_name");
                    // Stored states across all chats; entries for other chats give null below and
                    // are skipped.
                    ArrayList clientActions = ActionStore.getActions();
                    if (clientActions != null && clientActions.size() > 0) {
                        for (int i = 0; i < clientActions.size(); i++) {
                            Hashtable entry = (Hashtable) clientActions.get(i);
                            if (entry != null) {
                                ActionState actionState = (ActionState) entry.get(chatMessage.getChatId());
                                if (actionState != null && actionState.clientActionName.equals(clientActionName) && actionState.label.equals(label) && actionState.name.equals(name)) {
                                    // The row adopts the state's timer so it can be cancelled
                                    // before a new one replaces it.
                                    countDownTimer = actionState.timer;
                                    boolean isTimerRendered = false;
                                    int remainingSeconds;
                                    // Resume the countdown of an action that is still waiting for its result
                                    if ((actionState.startTime != 0) && ((remainingSeconds = remainingSeconds(actionState.startTime)) != 0)) {
                                        // With the default 30-second time-out, an action started
                                        // 12.4 s ago leaves 30 - 12 = 18 seconds; one started 40 s
                                        // ago leaves -10, which becomes 1 below; exactly 0 skips
                                        // this block. Cancelling the earlier timer first keeps two
                                        // countdowns from both reaching onFinish.
                                        if (countDownTimer != null) {
                                            countDownTimer.cancel();
                                        }
                                        // A time-out already past ends a second from now, not in
                                        // the middle of this bind
                                        remainingSeconds = Math.max(remainingSeconds, 1);
                                        // Milliseconds in total, with a tick each second; the
                                        // timer carries actionState so onFinish gets the state to
                                        // update.
                                        countDownTimer = new ActionCountDownTimer(remainingSeconds *1000, 1000, actionState);
                                        // This adapter receives the tick and finish calls.
                                        countDownTimer.setListener(this);
                                        countDownTimer.start();
                                        // The state keeps its timer, so the next bind or its
                                        // result stops it
                                        actionState.timer = countDownTimer;
                                        isTimerRendered = true;
                                    }
                                    // A stored status means a result or time-out, which is shown
                                    // once and then removed below.
                                    if (actionState.status != null) {
                                        holder.labelView.setVisibility(View.VISIBLE);
                                        // Without a statusMessage the row keeps its plain label
                                        // and accent colour, even for a result.
                                        if (actionState.statusMessage != null) {
                                            // "Timeout" is the message onFinish stores; it is
                                            // swapped for the localised text.
                                            if (actionState.statusMessage.equalsIgnoreCase("Timeout")) {
                                                holder.labelView.setText(holder.labelView.getContext().getResources().getString(R.string.livechat_message_timedout));
                                            } else {
                                                holder.labelView.setText(actionState.statusMessage);
                                            }
                                            // Statuses other than these three keep the accent
                                            // colour.
                                            if (actionState.status.equalsIgnoreCase("success")){
                                                holder.labelView.setTextColor(Color.GREEN);
                                            } else if (actionState.status.equalsIgnoreCase("failure") || actionState.status.equalsIgnoreCase("timeout")){
                                                holder.labelView.setTextColor(Color.RED);
                                            }
                                        }
                                        actionState = new ActionState(chatMessage.getChatId(), id, name, label, clientActionName, false, null, null, 0, isTimerRendered ? countDownTimer :null);
                                        Hashtable clearedAction = new Hashtable();
                                        clearedAction.put(chatMessage.getChatId(), actionState);
                                        // remove is true, so the matching entry is only removed
                                        // and the state built above is not stored. The next bind
                                        // shows the plain label, and the action can be clicked
                                        // again.
                                        updateStoredAction(clearedAction, chatMessage, name, label, clientActionName, true);
                                        break;
                                    } else {
                                        // No status means the action is still waiting, so the
                                        // spinner replaces the label until a result or the
                                        // time-out rebinds the row.
                                        holder.progressBar.setVisibility(View.VISIBLE);
                                        holder.labelView.setVisibility(View.GONE);
                                        break;
                                    }
                                }
                                // Runs only for entries that don't match, since a match always
                                // breaks out of the loop.
                                holder.progressBar.setVisibility(View.GONE);
                            }
                        }
                    }

                    // Set whether or not a state was found; the listener itself declines to start
                    // while a matching state is stored.
                    holder.actionsParent.setOnClickListener(new ActionClickListener(chatMessage, clientActionName, label, name));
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

        /**
         * Removes the first stored entry for this chat whose clientActionName, label and name equal clientActionName,
         * label and name. Unless remove is set, it appends the given replacement, so
         * the entry moves to the end of the list. Nothing is saved when no entry matches.
         * The removed entry's time-out stops with it.
         */
        private void updateStoredAction(Hashtable<String, ActionState> newEntry, ChatMessage chatMessage, String name, String label, String clientActionName, boolean remove) {
            ArrayList clientActions = ActionStore.getActions();
            for (int i = 0; i < clientActions.size(); i++) {
                Hashtable entry = (Hashtable) clientActions.get(i);
                if (entry != null) {
                    ActionState existingAction = (ActionState) entry.get(chatMessage.getChatId());
                    if (existingAction != null && existingAction.clientActionName.equals(clientActionName) && existingAction.label.equals(label) && existingAction.name.equals(name)) {
                        // onFinish finds entries by the same chat id, clientActionName, label and
                        // name, so a timer left running would find the replacement and turn it
                        // into a time-out.
                        if (existingAction.timer != null) {
                            existingAction.timer.cancel();
                        }
                        // The method returns right after this change, so the shifted indexes are
                        // never used.
                        clientActions.remove(i);
                        if (!remove) clientActions.add(newEntry);
                        ActionStore.saveActions(clientActions);
                        return;
                    }
                }
            }
        }

        /**
         * Ticks change nothing on screen; the row shows its spinner until onFinish or a result
         * rebinds it.
         */
        @Override
        public void onTick(int remainingSeconds) {

        }

        /**
         * Runs when a countdown started in bind ends with no result stored in the meantime,
         * because a stored result cancels the timer.
         */
        @Override
        public void onFinish(ActionState actionState) {
            actionState.inProgress = false;
            actionState.status = "timeout";
            actionState.statusMessage = "Timeout";
            // A zero startTime keeps the next bind from starting another countdown for this state.
            actionState.startTime = 0;
            Hashtable entry = new Hashtable();
            entry.put(actionState.chatId, actionState);
            replaceStoredAction(entry, actionState);
            // The rebind shows the time-out message once and then removes the state.
            actionsAdapter.notifyDataSetChanged();
        }

        /**
         * Works like updateStoredAction with remove false, but it cancels no timer, accepts a null
         * list, and saves the list as loaded even when nothing matched.
         */
        private void replaceStoredAction(Hashtable<String, ActionState> newEntry, ActionState actionState) {
            ArrayList clientActions = ActionStore.getActions();
            if (clientActions != null) {
                for (int i = 0; i < clientActions.size(); i++) {
                    Hashtable entry = (Hashtable) clientActions.get(i);
                    if (entry != null) {
                        ActionState existingAction = (ActionState) entry.get(actionState.chatId);
                        if (existingAction != null && existingAction.clientActionName.equals(actionState.clientActionName) && existingAction.label.equals(actionState.label) && existingAction.name.equals(actionState.name)) {
                            clientActions.remove(i);
                            clientActions.add(newEntry);
                            break;
                        }
                    }
                }
            }
            ActionStore.saveActions(clientActions);
        }

        /**
         * Whole seconds left of the client action time-out for an action started at actionTime.
         * Returns 0 when actionTime is not positive, and a negative count once the time-out has
         * passed.
         */
        public int remainingSeconds(long actionTime) {
            int remainingSeconds = 0;
            SharedPreferences preferences = UiUtils.getPreferences();
            // Stored in milliseconds under "timeout", with 30000 when absent.
            long timeoutMillis = preferences.getLong("timeout", 30000);
            // The cast applies to timeoutMillis before the division, so 30000 gives 30.
            int timeOut = (int) timeoutMillis/1000;
            if (actionTime > 0) {
                Long currentTime = TimeUtils.getCurrentTime();
                long diff = currentTime - actionTime;
                // Both times come from TimeUtils.getCurrentTime and diff/1000 counts them as
                // milliseconds, truncated; 12400 ms elapsed counts as 12, leaving 18 of 30.
                remainingSeconds = timeOut - (int) (diff / 1000);
            }
            return remainingSeconds;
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

        /**
         * Keeps the row's identity from bind time; the image id is read only when the click
         * happens.
         */
        class ActionClickListener implements View.OnClickListener {
            final String clientActionName;
            final String label;
            final String name;
            final ChatMessage chatMessage;

            ActionClickListener(ChatMessage chatMessage, String clientActionName, String label, String name) {
                this.chatMessage = chatMessage;
                this.clientActionName = clientActionName;
                this.label = label;
                this.name = name;
            }

            @Override
            public void onClick(View v) {
                // Any stored state for this chat and action, whether waiting or holding a result
                // not yet shown, blocks a new start, so a second click while waiting does nothing.
                boolean startAction = true;
                ArrayList clientActions = ActionStore.getActions();
                if (clientActions != null && clientActions.size() > 0) {
                    for (int i = 0; i < clientActions.size(); i++) {
                        Hashtable entry = (Hashtable) clientActions.get(i);
                        if (entry != null)
                        {
                            ActionState actionState = (ActionState) entry.get(chatMessage.getChatId());
                            if (actionState != null && actionState.clientActionName.equals(clientActionName) && actionState.label.equals(label) && actionState.name.equals(name)) {
                                startAction = false;
                                break;
                            }
                        }
                    }
                }
                // With no handler registered, a click does nothing.
                if (startAction && LiveChatSdk.ClientActionRegistry.getActionHandler() != null) {
                    // The image in view at click time, or null for a card without images.
                    final String id = getCurrentImageId(cardData);
                    // Marked in progress with no status and the current time as startTime; the
                    // nonzero startTime makes the next bind show the spinner and start the
                    // countdown.
                    ActionState actionState = new ActionState(chatMessage.getChatId(), id, name, label, clientActionName, true, null, null, TimeUtils.getCurrentTime(), null);
                    if (clientActions == null) {
                        clientActions = new ArrayList();
                    }
                    Hashtable entry = new Hashtable();
                    entry.put(chatMessage.getChatId(), actionState);
                    clientActions.add(entry);
                    // Stored before the handler is called, so a callback that answers at once
                    // finds the entry to update.
                    ActionStore.saveActions(clientActions);

                    final ActionRequest actionRequest = new ActionRequest(id, name, label, clientActionName);
                    try {
                        CustomActionCallback actionCallBack = new CustomActionCallback(actionRequest);
                        LiveChatSdk.ClientActionRegistry.getActionHandler().handleCustomAction(actionRequest, actionCallBack);
                        // The rebind shows the spinner for this row.
                        actionsAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        // If the handler throws, the in-progress state stays stored without a
                        // refresh; the next bind shows the spinner and starts the countdown, and
                        // the time-out ends it.
                        ChatUtils.logException(e);
                    }
                }
            }

            /**
             * Each of the four callbacks stores this request's result, with the handler's message
             * when one is given, and refreshes the rows.
             */
            class CustomActionCallback implements SalesIQCustomActionListener {
                final ActionRequest actionRequest;

                CustomActionCallback(ActionRequest actionRequest) {
                    this.actionRequest = actionRequest;
                }

                @Override
                public void onFailure() {
                    saveActionResult(chatMessage, actionRequest, "failure", null);
                    actionsAdapter.notifyDataSetChanged();
                }

                @Override
                public void onSuccess() {
                    saveActionResult(chatMessage, actionRequest, "success", null);
                    actionsAdapter.notifyDataSetChanged();
                }

                @Override
                public void onFailure(String message) {
                    saveActionResult(chatMessage, actionRequest, "failure", message);
                    actionsAdapter.notifyDataSetChanged();
                }

                @Override
                public void onSuccess(String message) {
                    saveActionResult(chatMessage, actionRequest, "success", message);
                    actionsAdapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Builds a state with inProgress false, startTime 0 and no timer, and lets
         * updateStoredAction put it in place of the matching entry and stop its countdown. A
         * result that comes after a time-out but before the next bind replaces the time-out. Once
         * a bind has shown and removed the state, nothing matches and nothing is saved.
         */
        final void saveActionResult( ChatMessage chatMessage, ActionRequest actionRequest, String actionStatus, String message) {
            long actionStartTime = 0;
            ActionCountDownTimer countDownTimer = null;
            ActionState actionState = new ActionState(chatMessage.getChatId(), actionRequest.id, actionRequest.name, actionRequest.label, actionRequest.clientActionName, false, actionStatus, message, actionStartTime, countDownTimer);
            Hashtable entry = new Hashtable();
            entry.put(chatMessage.getChatId(), actionState);
            updateStoredAction(entry, chatMessage, actionRequest.name, actionRequest.label, actionRequest.clientActionName, false);
            actionsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The "id" of the image in view, or null for a card without images.
     */
    String getCurrentImageId(CardData cardData) {
        ArrayList images = cardData.getImages();
        // Also null when the position is past the end of the list, e.g. position 2 with two
        // images.
        return images == null || images.size() <= currentImagePosition ? null : (String) ((Hashtable) images.get(currentImagePosition)).get("id");
    }
}
