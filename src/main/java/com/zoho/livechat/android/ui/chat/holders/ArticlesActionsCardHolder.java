/*
 * Builds a chat card with a title, an optional description and rounded image, a list of article
 * links and a list of action buttons. bind fills these views from the message payload and creates
 * a new ArticlesAdapter and ActionsAdapter each time. URL actions open their link, and client
 * actions go through ArticlesActionClickListener. Client-action state is kept in ActionStore as a
 * list of one-entry tables keyed by message id and matched on action name, label and name.
 * ActionsAdapter reads that list on every row bind to show a spinner, resume a countdown or show a
 * result. Its timer and result callbacks rewrite the list and refresh rows through the holder's
 * actionsAdapter field.
 */
package com.zoho.livechat.android.ui.chat.holders;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.method.LinkMovementMethod;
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
import com.zoho.livechat.android.model.MessagePayload.CardData;
import com.zoho.livechat.android.settings.TimeUtils;
import com.zoho.livechat.android.settings.UiUtils;
import com.zoho.livechat.android.ui.activities.ArticlesActivity;
import com.zoho.livechat.android.ui.attachment.CardClickListener;
import com.zoho.livechat.android.ui.home.ChatMessagesAdapter;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class ArticlesActionsCardHolder extends MessageViewHolder {
    private LinearLayout articlesContainer;
    private ImageView image;
    private TextView title;
    private TextView description;
    private LinearLayout articlesListParent;
    private RecyclerView articlesList;
    private LinearLayoutManager articlesLayoutManager;
    private LinearLayout actionsParent;
    private RecyclerView actionsList;
    ActionsAdapter actionsAdapter;
    private LinearLayoutManager actionsLayoutManager;
    private CardClickListener cardClickListener;
    private TextView articlesTitle;

    public ArticlesActionsCardHolder(View itemView, boolean sender, CardClickListener listener) {
        super(itemView, sender);
        this.cardClickListener = listener;

        articlesContainer = itemView.findViewById(R.id.siq_chat_card_type_articles);
        // The card width is fixed to the maximum suggestion width, and its height follows its
        // content.
        articlesContainer.setLayoutParams(new RelativeLayout.LayoutParams(getMaxSuggestionWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));

        image = itemView.findViewById(R.id.siq_chat_card_image);

        title = itemView.findViewById(R.id.siq_chat_card_text);
        title.setTypeface(UiUtils.getMediumTypeface());
        enableLinkMovement(title);

        description = itemView.findViewById(R.id.siq_chat_card_description);
        description.setTypeface(UiUtils.getRegularTypeface());

        articlesListParent = itemView.findViewById(R.id.siq_chat_card_articles_list_parent);

        articlesTitle = itemView.findViewById(R.id.siq_chat_card_articles_title);
        articlesTitle.setTypeface(UiUtils.getMediumTypeface());

        articlesList = itemView.findViewById(R.id.siq_chat_card_articles_list);
        articlesLayoutManager = new LinearLayoutManager(articlesList.getContext());

        actionsParent = itemView.findViewById(R.id.siq_chat_card_links_actionlist_parent);
        // SRC_ATOP paints the theme's button colour only where the background drawable is opaque,
        // so the drawable keeps its shape.
        actionsParent.getBackground().setColorFilter(ThemeUtils.getAttrColor(actionsParent.getContext(), R.attr.siq_chat_card_button_backgroundcolor), PorterDuff.Mode.SRC_ATOP);
        actionsList = itemView.findViewById(R.id.siq_chat_card_links_actionlist);
        actionsList.getBackground().setColorFilter(ThemeUtils.getAttrColor(actionsList.getContext(), R.attr.siq_chat_card_button_backgroundcolor), PorterDuff.Mode.SRC_ATOP);
        actionsLayoutManager = new LinearLayoutManager(actionsList.getContext());

        // A link movement method is needed for links in the description to respond to taps.
        description.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void bind(ChatItem chatItem, final ChatMessage chatMessage, boolean isLastPosition) {
        super.bind(chatItem, chatMessage, isLastPosition);

        // The title shows the message's own text, not the card's.
        ChatMessagesAdapter.setMessageText(title, chatMessage.getMessage(), sender);

        MessagePayload payload = chatMessage.getPayload();

        // The payload and its card are read without null checks here, so this holder needs a
        // message that carries a card.
        String desc = payload.getCard().getDescription();
        if (desc != null) {
            description.setVisibility(View.VISIBLE);
            // The description goes through ChatUtils.formatText and is set as plain text.
            ChatMessagesAdapter.setMessageText(description, ChatUtils.formatText(desc).toString(), true);
        } else {
            description.setVisibility(View.GONE);
        }

        ArrayList articles = payload.getCard().getArticles();
        if (articles != null && articles.size() > 0) {
            articlesListParent.setVisibility(View.VISIBLE);
            // The card can ask for the article heading to be hidden while its list is still shown.
            if (payload.getCard().hideArticlesTitle()) {
                articlesTitle.setVisibility(View.GONE);
            } else {
                articlesTitle.setVisibility(View.VISIBLE);
            }

            articlesList.setLayoutManager(articlesLayoutManager);
            // A new adapter is made on every bind, so a recycled holder never shows a previous
            // message's articles.
            articlesList.setAdapter(new ArticlesAdapter(articles));
        } else {
            articlesListParent.setVisibility(View.GONE);
        }

        if (payload.getCard().getImage() != null) {
            image.setVisibility(View.VISIBLE);
            // The image is drawn with 12-pixel rounded corners.
            ImageLoader.loadRoundedImage(image, payload.getCard().getImage(), 12f);
        } else {
            image.setVisibility(View.GONE);
        }

        if (payload.getCard().getActions() != null) {
            ArrayList actions = payload.getCard().getActions();

            // Drop client actions that the app has not registered
            for (int i = actions.size() - 1; i >= 0; i--) {
                Hashtable action = (Hashtable) actions.get(i);
                if (action != null && "client_action".equalsIgnoreCase(ChatUtils.getString(action.get("type")))) {
                    String actionName = ChatUtils.getString(action.get("clientaction_name"));
                    // Only client actions are filtered. URL actions and others stay whatever their
                    // name.
                    if (!LiveChatSdk.ClientActionRegistry.getActionNames().contains(actionName)) {
                        actions.remove(i);
                    }
                }
            }

            // If every action was filtered out, the action area is hidden as if the card had none.
            if (actions.size() > 0) {
                actionsParent.setVisibility(View.VISIBLE);
                actionsList.setLayoutManager(actionsLayoutManager);
                // ArticlesActionClickListener and the adapter's callbacks refresh the list through this
                // field, so it must point to the adapter currently bound.
                actionsAdapter = new ActionsAdapter(actions, payload.getCard(), chatMessage);
                actionsList.setAdapter(actionsAdapter);
            } else {
                actionsParent.setVisibility(View.GONE);
            }
        } else {
            actionsParent.setVisibility(View.GONE);
        }

        // A tap on the image is passed on with the message that was bound.
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cardClickListener.onImageClick(chatMessage);
            }
        });

    }

    /**
     * Shows one row per article. Each row opens that article in ArticlesActivity.
     */
    public class ArticlesAdapter extends RecyclerView.Adapter<ArticlesAdapter.ArticleViewHolder>{

        private ArrayList articles;

        ArticlesAdapter(ArrayList articles) {
            this.articles = articles;
        }

        class ArticleViewHolder extends RecyclerView.ViewHolder {
            private RelativeLayout itemParent;
            private ImageView image;
            private TextView name;

            ArticleViewHolder(View itemView) {
                super(itemView);
                itemParent = itemView.findViewById(R.id.siq_chat_card_article_item_parent);
                image = itemView.findViewById(R.id.siq_chat_card_article_image);
                // Every article row shows the same fixed icon, tinted nowhere. The name takes the
                // theme accent colour.
                image.setImageDrawable(image.getContext().getResources().getDrawable(R.drawable.salesiq_widget_article));
                name = itemView.findViewById(R.id.siq_chat_card_article_name);
                name.setTypeface(UiUtils.getRegularTypeface());
                name.setTextColor(ThemeUtils.getAttrColor(name.getContext(), R.attr.colorAccent));
            }
        }

        @Override
        public ArticleViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return new ArticleViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.siq_widget_articles_item, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(ArticleViewHolder holder, int position) {
            Hashtable article  = (Hashtable)articles.get(position);
            // Only the first key is used. An empty table binds nothing and leaves the row as it
            // was.
            Iterator<String> iterator = article .keySet().iterator();
            // Each article entry maps its id to its title
            if (iterator.hasNext()) {
                final String articleId = iterator.next();
                holder.name.setText((String)article.get(articleId));
                holder.itemParent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The activity starts from the card's context and gets the article id
                        // under "article_id".
                        Intent intent = new Intent(ArticlesActionsCardHolder.this.itemView.getContext(), ArticlesActivity.class);
                        intent.putExtra("article_id", articleId);
                        ArticlesActionsCardHolder.this.itemView.getContext().startActivity(intent);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty rather than throwing.
            if(articles==null){
                return 0;
            }
            return articles.size();
        }

    }

    /**
     * Renders one row per card action and tracks client-action progress. It reads ActionStore on
     * each bind, drives a countdown per pending action, and writes results and time-outs back to
     * the store.
     */
    public class ActionsAdapter extends RecyclerView.Adapter<ActionsAdapter.ActionViewHolder> implements LoaderTimerListener {

        class ActionViewHolder extends RecyclerView.ViewHolder {
            private View divider;
            private LinearLayout parent;
            private TextView label;
            private ProgressBar progressBar;

            ActionViewHolder(View itemView) {
                super(itemView);
                parent = itemView.findViewById(R.id.siq_chat_card_actions_parent);
                label = itemView.findViewById(R.id.siq_chat_card_action_label);
                label.setTypeface(UiUtils.getMediumTypeface());
                divider = itemView.findViewById(R.id.siq_chat_card_actions_divider);
                progressBar = itemView.findViewById(R.id.siq_chat_card_action_progressbar);
            }
        }

        /**
         * ArticlesActionClickListener is a separate class, so it reaches the holder's current
         * actionsAdapter through this reference.
         */
        final ArticlesActionsCardHolder cardHolder = ArticlesActionsCardHolder.this;
        private ArrayList items;
        private CardData messageData;
        ChatMessage message;
        /**
         * Holds whichever timer the most recent matching bind found or started. It is shared by
         * all rows of this adapter.
         */
        private ActionCountDownTimer countDownTimer;

        ActionsAdapter(ArrayList items, CardData messageData, ChatMessage message) {
            this.items = items;
            this.messageData = messageData;
            this.message = message;
        }

        @Override
        public ActionViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return new ActionViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.siq_widget_actions_item, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(ActionViewHolder holder, int position) {
            try {
                Hashtable action = (Hashtable) items.get(position);

                String label = (String) action.get("label");
                String name = (String) action.get("name");
                String type = (String) action.get("type");

                // The message id is the key under which the store holds this message's actions.
                String id = message.getMessageId();

                holder.label.setText(label);
                holder.label.setVisibility(View.VISIBLE);
                holder.label.setTextColor(ThemeUtils.getAttrColor(holder.label.getContext(), R.attr.colorAccent));
                // The label and spinner are reset first, because a recycled row may still show a
                // previous action's state.
                holder.progressBar.setVisibility(View.GONE);
                // A row without a type throws here, and the catch below logs it. Any other type
                // gets no click handler.
                if (type.equalsIgnoreCase("url")) {
                    final String link = (String) action.get("link");
                    holder.parent.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ChatUtils.openUrl(link);
                        }
                    });
                } else if (type.equalsIgnoreCase("client_action")) {

                    boolean needToUpdate = false;

                    final String actionName = (String) action.get("clientaction_name");

                    // Each bind reads the store again, so the row reflects the latest pending
                    // state or result.
                    ArrayList<Hashtable> registeredActions = ActionStore.getActions();
                    if (registeredActions != null && registeredActions.size() > 0) {
                        for (int i = 0; i < registeredActions.size(); i++) {
                            Hashtable item = registeredActions.get(i);
                            if (item != null) {
                                ActionState actionState = (ActionState) item.get(id);
                                if (actionState != null && actionState.clientActionName.equals(actionName) && actionState.label.equals(label) && actionState.name.equals(name)) {
                                    countDownTimer = actionState.timer;
                                    // Resume the countdown of a pending action that has not timed out yet
                                    if (actionState.startTime != 0) {
                                        int remainingTimeInSec = getRemainingTimeout(actionState.startTime);
                                        // With the default 30 s timeout, an action started 12 s
                                        // ago gives 18, so an 18 s timer starts. One started 45 s
                                        // ago gives -15, which passes this test and becomes 1. One
                                        // started exactly 30 s ago gives 0, so no timer starts.
                                        if (remainingTimeInSec != 0) {
                                            if (countDownTimer != null) {
                                                countDownTimer.cancel();
                                            }
                                            // A time-out already past ends a second from now,
                                            // not in the middle of this bind
                                            remainingTimeInSec = Math.max(remainingTimeInSec, 1);
                                            // The timer counts in milliseconds and ticks once a
                                            // second. When it finishes it hands back this same
                                            // state to onFinish.
                                            countDownTimer = new ActionCountDownTimer(remainingTimeInSec * 1000, 1000, actionState);
                                            countDownTimer.setListener(this);
                                            countDownTimer.start();
                                            // The state keeps its timer, so the next bind or its
                                            // result stops it
                                            actionState.timer = countDownTimer;
                                            needToUpdate = true;
                                        }
                                    }
                                    // A status means the action has a result, either from
                                    // saveActionResult or from a time-out.
                                    if (actionState.status != null) {
                                        holder.label.setVisibility(View.VISIBLE);
                                        if (actionState.statusMessage != null) {
                                            // "Timeout" is the marker written by onFinish, and it
                                            // is replaced with the localized time-out text. Any
                                            // other message is shown as given.
                                            if (actionState.statusMessage.equalsIgnoreCase("Timeout")) {
                                                holder.label.setText(holder.label.getContext().getResources().getString(R.string.livechat_message_timedout));
                                            } else {
                                                holder.label.setText(actionState.statusMessage);
                                            }
                                            // Success turns the text green and failure or time-out
                                            // turns it red. Any other status keeps the accent
                                            // colour.
                                            if (actionState.status.equalsIgnoreCase("success")) {
                                                holder.label.setTextColor(Color.GREEN);
                                            } else if (actionState.status.equalsIgnoreCase("failure") || actionState.status.equalsIgnoreCase("timeout")) {
                                                holder.label.setTextColor(Color.RED);
                                            }
                                        }
                                        // clearedState is built but never stored.
                                        // updateStoredAction runs with isRemove true, so it only
                                        // deletes the matching entry. The result therefore shows
                                        // on this bind, and later binds show the plain label
                                        // again.
                                        ActionState clearedState = new ActionState(message.getMessageId(), message.getMessageId(), name, label, actionName, false, null, null, 0, needToUpdate ? countDownTimer : null);
                                        Hashtable clearedEntry = new Hashtable();
                                        clearedEntry.put(message.getMessageId(), clearedState);
                                        updateStoredAction(clearedEntry, message, name, label, actionName, true);
                                    } else {
                                        // A matching entry with no status is still pending, so the
                                        // spinner replaces the label.
                                        holder.progressBar.setVisibility(View.VISIBLE);
                                        holder.label.setVisibility(View.GONE);
                                    }
                                    // Only the first matching entry is used.
                                    break;
                                } else {
                                    holder.progressBar.setVisibility(View.GONE);
                                }
                            }
                        }
                    }

                    // The listener is recreated on each bind with this row's keys, so a recycled
                    // row never starts another row's action.
                    holder.parent.setOnClickListener(new ArticlesActionClickListener(this, message, actionName, label, name));
                }
                // Only the last row hides its divider, so no line appears below the final button.
                if (position == getItemCount() - 1) {
                    holder.divider.setVisibility(View.GONE);
                } else {
                    holder.divider.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                ChatUtils.logException(e);
            }
        }

        // Seconds left of the configured action timeout, counted from startTime
        public int getRemainingTimeout(long startTime) {
            // The timeout preference is in milliseconds, 30000 by default, and is turned into
            // whole seconds.
            int timeoutInSec = ((int)UiUtils.getPreferences().getLong("timeout", 30000l))/1000;
            int remainingTime = 0;
            // A start time of zero or less means there is nothing to count, and 0 is returned.
            // Past time-outs come back negative.
            if (startTime > 0) {
                long diff = TimeUtils.getCurrentTime() - startTime;
                remainingTime = timeoutInSec-(int)(diff /1000);
            }
            return remainingTime;
        }

        @Override
        public int getItemCount() {
            if(items==null){
                return 0;
            }
            return items.size();
        }

        @Override
        public void onTick(int seconds) {

        }

        @Override
        public void onFinish(ActionState actionState) {
            actionState.inProgress = false;
            actionState.status = "timeout";
            actionState.statusMessage = "Timeout";
            actionState.startTime = 0;
            Hashtable newEntry = new Hashtable();
            // The replacement is keyed by the state's chatId, the key that replaceStoredAction
            // looks up.
            newEntry.put(actionState.chatId, actionState);
            replaceStoredAction(newEntry, actionState);
            // The holder's current adapter is refreshed, so the row shows the time-out text in
            // red.
            if(actionsAdapter!=null){
                actionsAdapter.notifyDataSetChanged();
            }
        }

        /**
         * Deletes the stored entry that matches the message id, action name, label and name, and
         * appends the replacement only when isRemove is false. When nothing matches, nothing is
         * added. ActionStore.getActions() must return a list here.
         * The removed entry's time-out stops with it.
         */
        private void updateStoredAction(Hashtable newEntry, ChatMessage message, String name, String label, String clientActionName, boolean isRemove) {
            ArrayList<Hashtable> store = ActionStore.getActions();
            for (int i = 0; i < store.size(); i++) {
                Hashtable item = store.get(i);
                if (item != null) {
                    ActionState actionState = (ActionState) item.get(message.getMessageId());
                    if (actionState != null && actionState.clientActionName.equals(clientActionName) && actionState.label.equals(label) && actionState.name.equals(name)) {
                        if (actionState.timer != null) {
                            actionState.timer.cancel();
                        }
                        // The loop stops at the first match, so at most one entry is removed or
                        // replaced.
                        store.remove(i);
                        if (!isRemove) {
                            store.add(newEntry);
                        }
                        break;
                    }
                }
            }
            // The list is saved back even if nothing matched.
            ActionStore.saveActions(store);
        }

        /**
         * Swaps the stored entry that matches the given state's chatId, action name, label and
         * name for newEntry. A null store is skipped rather than read. No timer is cancelled here.
         */
        private void replaceStoredAction(Hashtable newEntry, ActionState actionState) {
            ArrayList<Hashtable> store = ActionStore.getActions();
            if (store != null) {
                for (int i = 0; i < store.size(); i++) {
                    Hashtable item = store.get(i);
                    if (item != null) {
                        ActionState storedState = (ActionState) item.get(actionState.chatId);
                        if (storedState != null && storedState.clientActionName.equals(actionState.clientActionName) && storedState.label.equals(actionState.label) && storedState.name.equals(actionState.name)) {
                            store.remove(i);
                            store.add(newEntry);
                            break;
                        }
                    }
                }
            }
            ActionStore.saveActions(store);
        }

        /**
         * Records the outcome of a client action as a finished state with a status and message.
         * The next bind shows it and then deletes it.
         */
        final void saveActionResult(ChatMessage message, ActionRequest actionRequest, String status, String statusMessage) {
            // inProgress is false and startTime is 0, so no countdown resumes for this entry.
            ActionState actionState = new ActionState(message.getMessageId(), actionRequest.id, actionRequest.name, actionRequest.label, actionRequest.clientActionName, false, status, statusMessage, 0, null);
            Hashtable newEntry = new Hashtable();
            newEntry.put(message.getMessageId(), actionState);
            // isRemove is false, so the pending entry is replaced and its running timer is
            // cancelled.
            updateStoredAction(newEntry, message, actionRequest.name, actionRequest.label, actionRequest.clientActionName, false);
            actionsAdapter.notifyDataSetChanged();
        }
    }
}
