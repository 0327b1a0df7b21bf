/*
 * Renders a chat card message: a text body, an optional image or a video preview with provider
 * name, title and favicon, and a list of action rows. bind first hides every optional view and
 * then shows parts according to the message's card payload. It also builds a ChatActionsAdapter
 * for the actions left after unregistered client actions are removed. Client action rows keep
 * their state in ActionStore, keyed by chat id. A tap adds a pending entry, and the app's result
 * or a countdown timeout replaces it with a finished one. The next bind shows that outcome once
 * and deletes it.
 */
package com.zoho.livechat.android.ui.chat.holders;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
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

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;

public class ImageCardViewHolder extends MessageViewHolder {
    private final ImageView cardImage;
    private final TextView cardText;
    /**
     * Replaced on each bind that has actions left, but not cleared otherwise. Listeners and timers
     * refresh through this field, so it may already belong to a later message than the one they
     * started for.
     */
    ChatActionsAdapter actionsAdapter;
    private final CardView backgroundCard;
    private final RelativeLayout imageActionParent;
    private final LinearLayout fileProviderParent;
    private final LinearLayout fileProviderTextParent;
    private final TextView fileProviderText;
    private final RelativeLayout fileProviderTitleParent;
    private final TextView fileProviderTitle;
    private final ImageView fileProviderIcon;
    private final RecyclerView actionsList;
    private final LinearLayoutManager actionsLayoutManager;
    private final LinearLayout linksParent;
    private final CardClickListener clickListener;
    private final LinearLayout typeImageParent;
    /**
     * cardType is replaced only when a payload carries a type. Otherwise the value from an earlier
     * card is not kept, since bind starts it at "type".
     */
    private String cardType = "type", videoUrl = null;
    /**
     * Data map of the last video card bound, read only while that bind fills the provider row.
     */
    private Hashtable cardData;

    public ImageCardViewHolder(View view, boolean isSender, CardClickListener clickListener) {
        super(view, isSender);
        this.clickListener = clickListener;
        typeImageParent = view.findViewById(R.id.siq_chat_card_type_image);
        typeImageParent.setLayoutParams(new RelativeLayout.LayoutParams(getMaxSuggestionWidth(), LinearLayout.LayoutParams.WRAP_CONTENT));
        backgroundCard = view.findViewById(R.id.siq_cardview_background);
        backgroundCard.setCardBackgroundColor(ThemeUtils.getAttrColor(backgroundCard.getContext(), R.attr.siq_chat_image_bordercolor_operator));

        cardImage = view.findViewById(R.id.siq_chat_card_image);
        cardText = view.findViewById(R.id.siq_chat_card_text);
        cardText.setTypeface(UiUtils.getRegularTypeface());
        enableLinkMovement(cardText);

        linksParent = view.findViewById(R.id.siq_chat_card_links_actionlist_parent);
        // SRC_ATOP tints the existing background drawable with the theme's button color and keeps
        // the drawable's shape.
        linksParent.getBackground().setColorFilter(ThemeUtils.getAttrColor(linksParent.getContext(), R.attr.siq_chat_card_button_backgroundcolor), PorterDuff.Mode.SRC_ATOP);
        actionsList = view.findViewById(R.id.siq_chat_card_links_actionlist);
        actionsList.getBackground().setColorFilter(ThemeUtils.getAttrColor(actionsList.getContext(), R.attr.siq_chat_card_button_backgroundcolor), PorterDuff.Mode.SRC_ATOP);
        // Created once per holder and reattached on each bind that shows actions.
        actionsLayoutManager = new LinearLayoutManager(actionsList.getContext());

        imageActionParent = view.findViewById(R.id.siq_image_action_parent);
        fileProviderParent = view.findViewById(R.id.siq_chat_fileprovider_parent);
        fileProviderParent.setBackgroundColor(ThemeUtils.getAttrColor(fileProviderParent.getContext(), R.attr.siq_backgroundcolor));
        fileProviderTextParent = view.findViewById(R.id.siq_chat_fileprovider_text_parent);
        fileProviderText = view.findViewById(R.id.siq_chat_fileprovider_text);
        fileProviderText.setTypeface(UiUtils.getRegularTypeface());
        fileProviderText.setTextColor(ThemeUtils.getAttrColor(fileProviderText.getContext(), R.attr.siq_chat_card_video_fileprovider_textcolor));
        fileProviderTitleParent = view.findViewById(R.id.siq_chat_fileprovider_title_parent);
        fileProviderTitle = view.findViewById(R.id.siq_chat_fileprovider_title);
        fileProviderTitle.setTypeface(UiUtils.getRegularTypeface(), Typeface.BOLD);
        fileProviderTitle.setTextColor(ThemeUtils.getAttrColor(fileProviderTitle.getContext(), R.attr.siq_chat_card_video_fileprovider_title_textcolor));
        fileProviderIcon = view.findViewById(R.id.siq_chat_fileprovider_icon);
    }

    @Override
    public void bind(ChatItem item, ChatMessage chatMessage, boolean hasActions) {
        super.bind(item, chatMessage, hasActions);
        // Every optional view is hidden first because holders are reused, and a view shown for one
        // message would otherwise stay visible for the next.
        imageActionParent.setVisibility(View.GONE);
        fileProviderTitleParent.setVisibility(View.GONE);
        fileProviderIcon.setVisibility(View.GONE);
        fileProviderParent.setVisibility(View.GONE);
        cardImage.setVisibility(View.GONE);

        ChatMessagesAdapter.setMessageText(cardText, chatMessage.getMessage(), true);

        MessagePayload payload = chatMessage.getPayload();
        cardType = "type";
        if (payload != null && payload.getCard() != null && payload.getCard().getType() != null) {
            cardType = payload.getCard().getType();
        }
        if (payload != null && payload.getCard() != null) {
            // An image URL takes priority, so a card that has both an image and type video shows
            // only the image, with the action overlay and provider row left hidden.
            if(payload.getCard().getImage() != null) {
                cardImage.setVisibility(View.VISIBLE);
                String scaleType = payload.getCard().getImageFit();
                // Any other imageFit value, or none, keeps whatever scale type the view already
                // had, which on a reused holder may come from a previous card.
                if (scaleType != null) {
                    if (scaleType.equals("fit"))
                        cardImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    else if (scaleType.equals("fill"))
                        cardImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                ImageLoader.loadImage(cardImage, payload.getCard().getImage());
            } else if(cardType.equalsIgnoreCase("video")) {
                cardImage.setVisibility(View.VISIBLE);
                imageActionParent.setVisibility(View.VISIBLE);
                MessagePayload.CardData card = payload.getCard();
                videoUrl = card.getLink();
                cardData = card.getData();
                String imageUrl = ChatUtils.getString(cardData.get("thumbnail_url"));
                // An empty thumbnail string means nothing is loaded into the image view, even
                // though the view is visible.
                if (imageUrl.length() > 0) {
                    ImageLoader.loadImage(cardImage, imageUrl);
                }
                String providerName = ChatUtils.getString(cardData.get("provider_name"));
                // With no provider name, the host of the video link is used. A malformed link
                // leaves the name empty, so the provider row stays hidden.
                if (providerName.length() <= 0) {
                    try {
                        providerName = new URL(videoUrl).getHost();
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                }
                String providerUrl = ChatUtils.getString(cardData.get("provider_url"));
                if (providerName.length() > 0) {
                    fileProviderParent.setVisibility(View.VISIBLE);
                    fileProviderText.setText(providerName);
                    // The provider click listener is set or cleared on every video bind, so a
                    // reused holder never opens an earlier card's provider page.
                    if (providerUrl.length() > 0) {
                        fileProviderTextParent.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ChatUtils.openUrl(providerUrl);
                            }
                        });
                    } else {
                        fileProviderTextParent.setOnClickListener(null);
                    }
                }
                // Title and favicon were hidden at the top of bind, so each appears only when this
                // card has a non-empty value for it.
                if (cardData.containsKey("title")) {
                    String title = ChatUtils.getString(cardData.get("title"));
                    if (title.length() > 0) {
                        fileProviderTitleParent.setVisibility(View.VISIBLE);
                        fileProviderTitle.setText(title);
                    }
                }
                if (cardData.containsKey("favicon_link")) {
                    String faviconLink = ChatUtils.getString(cardData.get("favicon_link"));
                    if (faviconLink.length() > 0) {
                        fileProviderIcon.setVisibility(View.VISIBLE);
                        ImageLoader.loadImage(fileProviderIcon, faviconLink);
                    }
                }
            }
        } else {
            cardImage.setVisibility(View.GONE);
        }
        if (payload != null && payload.getCard() != null && payload.getCard().getActions() != null) {
            ArrayList actions = payload.getCard().getActions();
            // Drop client actions that the app has not registered
            for (int i = actions.size() - 1; i >= 0; i--) {
                Hashtable action = (Hashtable) actions.get(i);
                if (action != null) {
                    String type = ChatUtils.getString(action.get("type"));
                    if ("client_action".equalsIgnoreCase(type)) {
                        String clientactionName = ChatUtils.getString(action.get("clientaction_name"));
                        if (!LiveChatSdk.ClientActionRegistry.getActionNames().contains(clientactionName)) {
                            actions.remove(i);
                        }
                    }
                }
            }
            // A new adapter is built on every bind, so its actionTimer starts empty, and the
            // shared layout manager is reattached to the list.
            if (actions.size() > 0) {
                linksParent.setVisibility(View.VISIBLE);
                actionsList.setLayoutManager(actionsLayoutManager);
                actionsAdapter = new ChatActionsAdapter(actions, payload.getCard(), chatMessage);
                actionsList.setAdapter(actionsAdapter);
            }else linksParent.setVisibility(View.GONE);
        }else linksParent.setVisibility(View.GONE);
        // The listener reads cardType and videoUrl at click time. Because it is set on every bind,
        // those values belong to the message this holder was last bound to.
        cardImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    // The image viewer wins when the type is images or the card has an image, and
                    // only a video card without an image opens its link.
                    if (cardType.equalsIgnoreCase("images") || chatMessage.getPayload().getCard().getImage() != null) {
                        clickListener.onImageClick(chatMessage);
                    } else if(cardType.equalsIgnoreCase("video")) {
                        ChatUtils.openUrl(videoUrl);
                    }
                }
            }
        });
    }

    /**
     * Removes the loaded drawable; bind only hides the image view and does not clear what it
     * shows.
     */
    public void clearCardImage() {
        cardImage.setImageDrawable(null);
    }

    /**
     * Renders one row per action. A client action row is matched to a stored ActionState by chat
     * id plus equal clientActionName, label and name. The same four-part match is used in
     * replaceActionEntry, replaceFinishedEntry and ImageCardActionClickListener, so all of them must change
     * together.
     */
    public class ChatActionsAdapter extends RecyclerView.Adapter<ChatActionsAdapter.ChatActionViewHolder> implements LoaderTimerListener {
        private ArrayList actions;
        private MessagePayload.CardData cardContent;
        ChatMessage message;
        /**
         * Holds the timer of whichever matching row was bound last, so each binding row overwrites
         * it.
         */
        private ActionCountDownTimer actionTimer;
        // Enclosing holder, reachable from listeners declared outside this file
        final ImageCardViewHolder cardViewHolder = ImageCardViewHolder.this;

        ChatActionsAdapter(ArrayList actions, MessagePayload.CardData cardContent, ChatMessage message) {
            this.actions = actions;
            this.cardContent = cardContent;
            this.message = message;
        }

        @Override
        public ChatActionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ChatActionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.siq_widget_actions_item, parent, false));
        }

        @Override
        public void onBindViewHolder(final ChatActionViewHolder holder, int position) {
            try {
                Hashtable action = (Hashtable) actions.get(position);
                final String labelToDisplay = (String) action.get("label");
                final String name = (String) action.get("name");
                String type = (String) action.get("type");

                final ChatMessage chatMessage = message;

                // These are the defaults for a plain row, and the client action branch below may
                // replace the label with a status or a progress bar.
                holder.labelText.setText(labelToDisplay);
                holder.labelText.setVisibility(View.VISIBLE);
                holder.labelText.setTextColor(ThemeUtils.getAttrColor(holder.labelText.getContext(), R.attr.colorAccent));
                holder.progressBar.setVisibility(View.GONE);
                if (type.equalsIgnoreCase("url")) {
                    final String link = (String) action.get("link");
                    holder.actionsParent.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ChatUtils.openUrl(link);
                        }
                    });
                } else if (type.equalsIgnoreCase("client_action")) {
                    final String clientactionName = (String) action.get("clientaction_name");
                    // The scan looks for the first stored entry under this chat id that matches
                    // the row's name, label and client action name, and the break stops at that
                    // entry.
                    ArrayList<Hashtable> actions = ActionStore.getActions();
                    if (actions != null && actions.size() > 0) {
                        for (int i = 0; i < actions.size(); i++) {
                            Hashtable entry = actions.get(i);
                            if (entry != null) {
                                ActionState state = (ActionState) entry.get(chatMessage.getChatId());
                                if (state != null) {
                                    if (state.clientActionName.equals(clientactionName) && state.label.equals(labelToDisplay) && state.name.equals(name)) {
                                        int remainingTime = 0;
                                        boolean timerStarted = false;
                                        actionTimer = state.timer;

                                        long lastStartedAt = state.startTime;
                                        // A start time of 0 marks a state that already has a
                                        // result or timed out, so only a pending state restarts
                                        // its countdown.
                                        if(lastStartedAt != 0) {
                                            // Example: with the default 30000 ms timeout and a
                                            // start 12 s ago, remainingSeconds returns 30 - 12 =
                                            // 18, so an 18000 ms countdown ticking each second is
                                            // started.
                                            remainingTime = remainingSeconds(lastStartedAt);
                                            if (remainingTime != 0) {
                                                // The state's earlier timer is cancelled before the
                                                // new one replaces it, so rebinding the same row
                                                // does not leave two countdowns that could both call
                                                // onFinish.
                                                if (actionTimer != null) {
                                                    actionTimer.cancel();
                                                }
                                                actionTimer = new ActionCountDownTimer(remainingTime * 1000, 1000, state);
                                                actionTimer.setListener(this);
                                                actionTimer.start();
                                                timerStarted = true;
                                            }
                                        }
                                        // A status means a result or a timeout has arrived. Text
                                        // and color change only when a status message is also
                                        // present; with a status but no message, the row keeps its
                                        // label and accent color.
                                        if (state.status != null) {
                                            holder.labelText.setVisibility(View.VISIBLE);
                                            if (state.statusMessage != null) {
                                                // "Timeout" is the marker that onFinish writes and
                                                // is shown as the localized timed-out string. Any
                                                // other message is the app's custom response and is
                                                // shown as is.
                                                if (state.statusMessage.equalsIgnoreCase("Timeout")) {
                                                    holder.labelText.setText(holder.labelText.getContext().getResources().getString(R.string.livechat_message_timedout));
                                                } else {
                                                    holder.labelText.setText(state.statusMessage);
                                                }
                                                if (state.status.equalsIgnoreCase("success")) {
                                                    holder.labelText.setTextColor(Color.GREEN);
                                                } else if (state.status.equalsIgnoreCase("failure") || state.status.equalsIgnoreCase("timeout")) {
                                                    holder.labelText.setTextColor(Color.RED);
                                                }
                                            }

                                            ActionState newActionState = new ActionState(chatMessage.getChatId(), chatMessage.getChatId(), name, labelToDisplay, clientactionName, false, null, null,0, timerStarted ? actionTimer : null);
                                            Hashtable clearedEntry = new Hashtable();
                                            clearedEntry.put(chatMessage.getChatId(), newActionState);
                                            // With remove set to true, clearedEntry is never stored. The
                                            // finished entry is deleted after it has been shown
                                            // once, so the next bind shows the plain label and a
                                            // tap can start the action again.
                                            replaceActionEntry(clearedEntry, chatMessage, name, labelToDisplay, clientactionName, true);
                                        } else {
                                            // No status yet means the action is still pending, so
                                            // the label gives way to a progress bar until a result
                                            // or timeout rebinds the row.
                                            holder.progressBar.setVisibility(View.VISIBLE);
                                            holder.labelText.setVisibility(View.GONE);
                                        }
                                        break;
                                    }
                                }
                                // This runs for each non-null entry that does not match. A
                                // matching entry leaves through the break before this line, so it
                                // keeps the progress bar it set.
                                holder.progressBar.setVisibility(View.GONE);
                            }
                        }
                    }

                    // Every client action row gets a fresh listener, which checks the store again
                    // before starting the action.
                    holder.actionsParent.setOnClickListener(new ImageCardActionClickListener(this, chatMessage, clientactionName, labelToDisplay, name));
                }
                // The last row hides its divider, so separators appear only between rows.
                if (position == getItemCount() - 1) holder.divider.setVisibility(View.GONE);
                else holder.divider.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                ChatUtils.logException(e);
            }
        }

        @Override
        public int getItemCount() {
            if (actions != null) {
                return actions.size();
            }
            // A null action list gives an empty row list.
            return 0;
        }

        @Override
        public void onFinish(ActionState state) {
            {
                state.inProgress = false;
                state.status = "timeout";
                state.statusMessage = "Timeout";
                state.startTime = 0;

                Hashtable newEntry = new Hashtable();
                newEntry.put(state.chatId, state);
                replaceFinishedEntry(newEntry, state);
                // This is the holder's current adapter, which may not be this adapter if the
                // holder has been rebound to another message since the timer started.
                if (actionsAdapter != null) {
                    actionsAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onTick(int secondsLeft) {

        }

        /**
         * Called from ImageCardActionCallback with the app's result. The pending entry is replaced by a
         * finished state with startTime 0 and no timer. If no matching entry is stored, nothing is
         * saved.
         */
        final void storeActionResult(ChatMessage message, ActionRequest action, String result, String customResponse) {
            ActionState newActionState = new ActionState(message.getChatId(), action.id, action.name, action.label, action.clientActionName, false, result, customResponse, 0, null);
            Hashtable newEntry = new Hashtable();
            newEntry.put(message.getChatId(), newActionState);
            replaceActionEntry(newEntry, message, action.name, action.label, action.clientActionName, false);
            // The refresh goes through the holder's current adapter field, while the stored entry
            // is replaced by chat id whichever message the holder now shows.
            actionsAdapter.notifyDataSetChanged();
        }

        /**
         * Removes the first stored entry under the message's chat id whose state matches the three
         * strings. It appends newEntry at the end unless remove is true, then saves. Position does
         * not matter, because readers take the first match. If nothing matches, the store is not
         * saved.
         */
        private void replaceActionEntry(Hashtable newEntry, ChatMessage chatMessage, String name, String label, String clientactionName, boolean remove) {
            ArrayList<Hashtable> actions = ActionStore.getActions();
            for (int i = 0; i < actions.size(); i++) {
                Hashtable entry = actions.get(i);
                if (entry != null) {
                    ActionState state = (ActionState) entry.get(chatMessage.getChatId());
                    if (state != null) {
                        if (state.clientActionName.equals(clientactionName) && state.label.equals(label) && state.name.equals(name)) {
                            actions.remove(i);
                            if (!remove) {
                                actions.add(newEntry);
                            }
                            // Returning right after the removal keeps the loop from running on
                            // over indices that remove(i) has shifted.
                            ActionStore.saveActions(actions);
                            return;
                        }
                    }
                }
            }
        }

        /**
         * Uses the same matching as replaceActionEntry but keyed on the timed-out state's own
         * fields, and it always re-adds the entry. A null store or no match leaves storage
         * untouched.
         */
        private void replaceFinishedEntry(Hashtable newEntry, ActionState state) {
            ArrayList<Hashtable> actions = ActionStore.getActions();
            if(actions != null) {
                for (int i = 0; i < actions.size(); i++) {
                    Hashtable entry = actions.get(i);
                    if (entry != null) {
                        ActionState actionState = (ActionState) entry.get(state.chatId);
                        if (actionState != null) {
                            if (actionState.clientActionName.equals(state.clientActionName) && actionState.label.equals(state.label) && actionState.name.equals(state.name)) {
                                actions.remove(i);
                                actions.add(newEntry);
                                ActionStore.saveActions(actions);
                                return;
                            }
                        }
                    }
                }
            }
        }

        // Seconds left of the configured action timeout, counted from the action's start time
        public int remainingSeconds(long lastStartedAt) {
            // The timeout is read from preferences in milliseconds, with a default of 30000, and
            // turned into whole seconds. A start time of 0 or less returns 0, which callers treat
            // as no countdown.
            int timeout = (int) (UiUtils.getPreferences().getLong("timeout", 30 * 1000)) / 1000;
            if (lastStartedAt > 0) {
                // Elapsed time is truncated, so 12.9 s counts as 12. Once the timeout has passed,
                // the result is negative; for example, 30 - 35 = -5.
                int diff = (int) ((TimeUtils.getCurrentTime() - lastStartedAt) / 1000);
                timeout -= diff;
                return timeout;
            }
            return 0;
        }

        /**
         * One action row: a label that can turn into a status text, a progress bar shown while the
         * action is pending, and a divider.
         */
        class ChatActionViewHolder extends RecyclerView.ViewHolder {
            private LinearLayout actionsParent;
            private TextView labelText;
            private View divider;
            private ProgressBar progressBar;

            ChatActionViewHolder(View view) {
                super(view);
                actionsParent = view.findViewById(R.id.siq_chat_card_actions_parent);
                labelText = view.findViewById(R.id.siq_chat_card_action_label);
                labelText.setTypeface(UiUtils.getMediumTypeface());
                divider = view.findViewById(R.id.siq_chat_card_actions_divider);
                progressBar = view.findViewById(R.id.siq_chat_card_action_progressbar);
            }
        }
    }
}
