/*
 * Maps chat messages, stored newest first, onto RecyclerView positions in either direction. It
 * picks a view type from each message's id, attachment, message type or bot-card payload, then
 * creates and binds the matching holder. Binding passes index == 0 as the holder's actions flag.
 * Card holders receive the adapter itself, and getInputData and setInputData keep typed text in
 * the inputs table under the newest message's id. updateMessages, called directly or through the
 * constructor, must run before anything else, because every lookup reads messages.
 */
package com.zoho.livechat.android.ui.home;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.country.SpanUtils;
import com.zoho.livechat.android.country.ThemeUtils;
import com.zoho.livechat.android.emoji.EmojiManager;
import com.zoho.livechat.android.model.ChatItem;
import com.zoho.livechat.android.model.ChatMessage;
import com.zoho.livechat.android.ui.attachment.CardActionListener;
import com.zoho.livechat.android.ui.attachment.CardClickListener;
import com.zoho.livechat.android.ui.chat.holders.ArticlesActionsCardHolder;
import com.zoho.livechat.android.ui.chat.holders.AudioMessageViewHolder;
import com.zoho.livechat.android.ui.chat.holders.CalendarCardHolder;
import com.zoho.livechat.android.ui.chat.holders.SingleProductCardViewHolder;
import com.zoho.livechat.android.ui.chat.holders.SuggestionsCardViewHolder;
import com.zoho.livechat.android.ui.chat.holders.SelectionCardViewHolder;
import com.zoho.livechat.android.ui.chat.holders.ImageCardViewHolder;
import com.zoho.livechat.android.ui.chat.holders.DropdownCardViewHolder;
import com.zoho.livechat.android.ui.chat.holders.EmailInputCard;
import com.zoho.livechat.android.ui.chat.holders.FeedbackCardViewHolder;
import com.zoho.livechat.android.ui.chat.holders.FileViewHolder;
import com.zoho.livechat.android.ui.chat.holders.ImageMessageViewHolder;
import com.zoho.livechat.android.ui.chat.holders.LikeRatingViewHolder;
import com.zoho.livechat.android.ui.chat.holders.LinksCardViewHolder;
import com.zoho.livechat.android.ui.chat.holders.LocationCardViewHolder;
import com.zoho.livechat.android.ui.chat.holders.LocationViewHolder;
import com.zoho.livechat.android.ui.chat.holders.MultipleProductCard;
import com.zoho.livechat.android.ui.chat.holders.NameInputCard;
import com.zoho.livechat.android.ui.chat.holders.PasswordInputCard;
import com.zoho.livechat.android.ui.chat.holders.PhoneCardViewHolder;
import com.zoho.livechat.android.ui.chat.holders.RatingCardViewHolder;
import com.zoho.livechat.android.ui.chat.holders.ResourceViewHolder;
import com.zoho.livechat.android.ui.chat.holders.SliderCardViewHolder;
import com.zoho.livechat.android.ui.chat.holders.TimeSlotViewHolder;
import com.zoho.livechat.android.ui.chat.holders.UrlCardViewHolder;
import com.zoho.livechat.android.ui.chat.holders.InfoMessageViewHolder;
import com.zoho.livechat.android.ui.chat.holders.LogMessageViewHolder;
import com.zoho.livechat.android.ui.chat.holders.MessageViewHolder;
import com.zoho.livechat.android.ui.chat.holders.RequestLogViewHolder;
import com.zoho.livechat.android.ui.chat.holders.TextMessageViewHolder;
import com.zoho.livechat.android.ui.chat.holders.TypingViewHolder;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The chat's message list: each message in the row its kind needs. Only the latest message offers
 * its cards and buttons, and the store keeps what the visitor types into a card, by message, so a
 * rebound card shows it again. It also holds the text helpers that the rows share.
 */
public class ChatMessagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The view types. A text row's side is part of its type, because a holder's side is fixed.
     */
    private static final int TEXT_VISITOR = 0, TEXT_OPERATOR = 1, INFO = 2, LOG = 3, REQUEST_LOG = 4, TYPING = 5, FEEDBACK = 6;

    /** The attachment rows: a kind's type is the visitor's row, and one more the other side's. */
    private static final int FILE = 200, IMAGE = 202, AUDIO = 204;

    /** Newest first. */
    private List<ChatMessage> messages;

    /**
     * The chat passed to every bind call; updateMessages replaces it.
     */
    private ChatItem chat;

    /**
     * Set by the caller to match the layout manager; getIndex depends on it.
     */
    private boolean reverseLayout;

    private final CardClickListener clickListener;

    /**
     * Not final: card holders receive it when they are created, and every holder receives it again
     * on each bind.
     */
    private CardActionListener itemListener;

    /** What was typed into a card, by the id of its message. */
    private final Hashtable<String, Hashtable<String, String>> inputs = new Hashtable<>();

    /**
     * messages come newest first. With reverseLayout (the list's layout manager draws position 0
     * at the bottom), position 0 is the newest; without it, the last position is.
     */
    public ChatMessagesAdapter(List<ChatMessage> messages, ChatItem chat, boolean reverseLayout, CardClickListener clickListener) {
        this.clickListener = clickListener;
        // updateMessages does the rest of the setup, including replacing a null list with an empty
        // one.
        updateMessages(messages, chat, reverseLayout);
    }

    public void setItemListener(CardActionListener listener) {
        this.itemListener = listener;
    }

    public void updateMessages(List<ChatMessage> messages, ChatItem chat, boolean reverseLayout) {
        // The given list is kept, not copied, so changes the caller makes to it later need another
        // notify.
        this.messages = messages == null ? new ArrayList<ChatMessage>() : messages;
        this.chat = chat;
        this.reverseLayout = reverseLayout;
        // The direction may also have changed, so every position is invalid and a full refresh is
        // used.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    /** The index in messages (0 the newest) of the message at a position. */
    private int getIndex(int position) {
        // For example, with 5 messages and no reverseLayout, position 0 maps to index 4 (the
        // oldest) and position 4 to index 0 (the newest).
        return reverseLayout ? position : messages.size() - 1 - position;
    }

    @Override
    public int getItemViewType(int position) {
        ChatMessage message = messages.get(getIndex(position));
        // The order of these checks sets the priority: a typing placeholder is recognised by the
        // id "typing_" plus the chat id, before any type or attachment test.
        if (("typing_" + message.getChatId()).equals(message.getMessageId())) {
            return TYPING;
        } else if ("feedback_message_id".equals(message.getMessageId())) {
            return FEEDBACK;
        } else if (message.getAttachment() != null && "applogs".equals(message.getAttachment().getContentType())) {
            return REQUEST_LOG;
        } else if (message.getMessageType() == 5) {
            return INFO;
        } else if (message.getMessageType() == 31) {
            return LOG;
        } else if (getAttachmentKind(message) != 0) {
            // Attachment kinds are even and the operator side adds 1, so an operator's audio
            // message is 204 + 1 = 205.
            return getAttachmentKind(message) + (message.isVisitor() ? 0 : 1);
        }
        // Card types start at 100 and attachments at 200, so neither range overlaps the other or
        // the small fixed types.
        int card = getCardType(message);
        if (card >= 0) {
            return card;
        }
        // Text, and every kind whose row is yet to come
        return message.isVisitor() ? TEXT_VISITOR : TEXT_OPERATOR;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Card types are checked first because they form a range rather than fixed cases.
        if (viewType >= CARD_TYPES_START && viewType < CARD_TYPES_START + CARD_TYPES.length) {
            return createCardHolder(inflater, parent, viewType);
        }
        switch (viewType) {
            case INFO:
                return new InfoMessageViewHolder(inflater.inflate(R.layout.siq_item_msg_info, parent, false));
            case LOG:
                return new LogMessageViewHolder(inflater.inflate(R.layout.siq_item_msg_log, parent, false), true, clickListener);
            case REQUEST_LOG:
                return new RequestLogViewHolder(inflater.inflate(R.layout.siq_item_msg_log, parent, false), true, clickListener);
            case TYPING:
                return new TypingViewHolder(inflater.inflate(R.layout.siq_item_msg_typing, parent, false), true);
            case FEEDBACK:
                return new FeedbackCardViewHolder(inflater.inflate(R.layout.siq_item_msg_feedback, parent, false), true);
            case FILE:
            case FILE + 1:
                // The + 1 type tells both the row inflation and the holder that this is the
                // operator side.
                return new FileViewHolder(inflateAttachmentRow(inflater, parent, viewType == FILE + 1, R.layout.siq_msg_file), viewType == FILE + 1, clickListener);
            case IMAGE:
            case IMAGE + 1:
                return new ImageMessageViewHolder(inflateAttachmentRow(inflater, parent, viewType == IMAGE + 1, R.layout.siq_msg_image), viewType == IMAGE + 1, clickListener);
            case AUDIO:
            case AUDIO + 1:
                return new AudioMessageViewHolder(inflateAttachmentRow(inflater, parent, viewType == AUDIO + 1, R.layout.siq_msg_audio), viewType == AUDIO + 1, clickListener);
            case TEXT_OPERATOR:
                return new TextMessageViewHolder(inflater.inflate(R.layout.siq_item_msg_text_operator, parent, false), true, clickListener);
            // TEXT_VISITOR reaches the default, as does any unknown type.
            default:
                return new TextMessageViewHolder(inflater.inflate(R.layout.siq_item_msg_text_visitor, parent, false), false, clickListener);
        }
    }

    /**
     * FILE, IMAGE (an image or a video) or AUDIO for a message that carries a file of that type,
     * else 0.
     */
    private static int getAttachmentKind(ChatMessage message) {
        // Without an attachment, even a message of an image type does not get an attachment row.
        if (message.getAttachment() == null) {
            return 0;
        }
        // Types 3 and 38 share the image row. Any other type with an attachment returns 0 and goes
        // on to the card and text checks.
        switch (message.getMessageType()) {
            case 3:
            case 38:
                return IMAGE;
            case 7:
                return AUDIO;
            case 4:
                return FILE;
            default:
                return 0;
        }
    }

    /**
     * A message row of the other side (operator) or the visitor's, with the attachment's body in
     * its bubble.
     */
    private static View inflateAttachmentRow(LayoutInflater inflater, ViewGroup parent, boolean operator, int body) {
        // The operator flag only picks the row layout; the body layout is the same for both sides.
        View row = inflater.inflate(operator ? R.layout.siq_item_msg_attachment_operator : R.layout.siq_item_msg_attachment_visitor, parent, false);
        // The body is inflated straight into the bubble's container (attachToRoot true), so the
        // holder finds its views under the row.
        inflater.inflate(body, row.findViewById(R.id.siq_msg_container), true);
        return row;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every lookup goes through getIndex, so the same position shows a different message when
        // reverseLayout changes.
        int index = getIndex(position);
        // Info rows take only the message and return before the cast below.
        if (holder instanceof InfoMessageViewHolder) {
            ((InfoMessageViewHolder) holder).bindData(messages.get(index));
            return;
        }
        // The cast requires every holder other than the info row to extend MessageViewHolder.
        MessageViewHolder row = (MessageViewHolder) holder;
        // Set on every bind because holders are recycled across messages and the listener may have
        // changed since the holder was created.
        row.setListener(itemListener);
        // The avatar shows only on sender rows, and only when avatars are enabled; the state
        // layout is shown on the other rows.
        row.setAvatarVisibility(row.isSender() && ChatUtils.isAvatarEnabled() ? View.VISIBLE : View.GONE);
        row.setStateLayoutVisibility(row.isSender() ? View.GONE : View.VISIBLE);
        if (row instanceof DropdownCardViewHolder) {
            ((DropdownCardViewHolder) row).bindCardData(chat, messages.get(index), index == 0, true);
        } else {
            // index == 0 is the hasActions argument: it is true only for the newest message, in
            // either layout direction.
            row.bind(chat, messages.get(index), index == 0);
        }
        // A failed message's icon opens the sheet that resends, copies or deletes it
        ChatMessage message = messages.get(index);
        // The message is captured now, but the position is read at tap time through
        // getAdapterPosition, because the row may have moved; during a change it can be
        // NO_POSITION (-1).
        row.getFailedStatusIcon().setOnClickListener(v -> clickListener.onRetry(message, holder.getAdapterPosition()));
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // A typing row stops its animation before the holder is reused.
        if (holder instanceof TypingViewHolder) {
            ((TypingViewHolder) holder).stopAnimation();
        }
    }

    /**
     * What was typed into the latest message's card, or null.
     */
    public Hashtable<String, String> getInputData() {
        // Keyed by the newest message (index 0), so typed text survives rebinds but is returned
        // only while that message is still the newest.
        return messages.isEmpty() || messages.get(0).getMessageId() == null ? null : inputs.get(messages.get(0).getMessageId());
    }

    /**
     * Keeps what was typed into the latest message's card; null forgets it.
     */
    public void setInputData(Hashtable<String, String> data) {
        // Without a newest message or a message id there is no key, so the data is dropped.
        if (messages.isEmpty() || messages.get(0).getMessageId() == null) {
            return;
        }
        if (data == null) {
            inputs.remove(messages.get(0).getMessageId());
        } else {
            inputs.put(messages.get(0).getMessageId(), data);
        }
    }

    /**
     * Shows a message's text, from the server, in a bubble: its marks turned to styles and its
     * links coloured for the side and made to open on a tap.
     */
    public static void setMessageText(TextView textView, String text, boolean sender) {
        // Converts the server text for display, swaps in emoji spans, then wraps the result in a
        // builder so that getFormattedText can add its spans in place.
        SpannableStringBuilder builder = new SpannableStringBuilder(EmojiManager.getInstance().getSpannable(ChatUtils.toDisplayText(text)));
        textView.setText(getFormattedText(textView.getContext(), sender, builder));
        // LinkMovementMethod makes the link spans respond to taps; without it, links are drawn but
        // do nothing.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Styles a bubble's text in place (SpanUtils: links, list items) and returns it.
     */
    public static SpannableStringBuilder getFormattedText(Context context, boolean sender, SpannableStringBuilder text) {
        return SpanUtils.applyFormatting(context, text, getLinkColor(context, sender), 0, ThemeUtils.getAttrColor(context, R.attr.siq_chat_message_bulletcolor), false);
    }

    /**
     * The colour of links in the other side's bubbles (sender) or in the visitor's.
     */
    public static int getLinkColor(Context context, boolean sender) {
        return ThemeUtils.getAttrColor(context, sender ? R.attr.siq_chat_message_linkcolor : R.attr.siq_chat_message_linkcolor_visitor);
    }

    // ---- bot cards ----

    /**
     * A bot card's kind, its payload's "type", and the view type of its row; a shared location
     * or article is a row of the same table.
     */
    private static final String[] CARD_TYPES = {"name", "email", "phone", "password", "url", "dropdown", "suggestions",
            "single-select", "multiple-select", "image", "video", "slider", "range-slider", "star-rating", "like",
            "calendar", "timeslots", "location", "shared-location", "links", "single-product", "multiple-product",
            "articles", "article"};

    /**
     * Card view types are 100 plus the index in CARD_TYPES, so reordering or inserting entries
     * changes the view types; the last entry, "article", is 123.
     */
    private static final int CARD_TYPES_START = 100;

    private static int getCardType(ChatMessage message) {
        // Only the other side's messages that carry a payload can be cards; a visitor's payload
        // falls through to the text row.
        String type = message.isVisitor() || message.getPayload() == null ? null : message.getPayload().getType();
        // An unknown type gives -1 and so a text row. For example, "slider" is at index 11 and
        // gives view type 111.
        int index = type == null ? -1 : java.util.Arrays.asList(CARD_TYPES).indexOf(type);
        return index < 0 ? -1 : CARD_TYPES_START + index;
    }

    private RecyclerView.ViewHolder createCardHolder(LayoutInflater inflater, ViewGroup parent, int viewType) {
        // The caller has already range-checked viewType, so the index is within CARD_TYPES.
        String type = CARD_TYPES[viewType - CARD_TYPES_START];
        switch (type) {
            case "name":
                return new NameInputCard(inflater.inflate(R.layout.siq_item_msg_card_name, parent, false), true, itemListener, this, clickListener);
            case "email":
                return new EmailInputCard(inflater.inflate(R.layout.siq_item_msg_card_email, parent, false), true, itemListener, this, clickListener);
            case "phone":
                return new PhoneCardViewHolder(inflater.inflate(R.layout.siq_item_msg_card_phone, parent, false), true, itemListener, this, clickListener);
            case "password":
                return new PasswordInputCard(inflater.inflate(R.layout.siq_item_msg_card_password, parent, false), true, itemListener, this, clickListener);
            case "url":
                return new UrlCardViewHolder(inflater.inflate(R.layout.siq_item_msg_card_url, parent, false), true, itemListener, this, clickListener);
            case "dropdown":
                return new DropdownCardViewHolder(inflater.inflate(R.layout.siq_item_msg_card_dropdown, parent, false), true, itemListener, this, clickListener);
            case "suggestions":
                return new SuggestionsCardViewHolder(inflater.inflate(R.layout.siq_item_msg_card_phrases, parent, false), true, itemListener, clickListener);
            case "single-select":
            case "multiple-select":
                // Both selection kinds share one holder; only the number passed in (9 or 13)
                // differs.
                return new SelectionCardViewHolder(inflater.inflate(R.layout.siq_item_msg_card_selection, parent, false), true, itemListener, type.equals("single-select") ? 9 : 13, clickListener);
            case "image":
            case "video":
                return new ImageCardViewHolder(inflater.inflate(R.layout.siq_item_msg_card_image, parent, false), true, clickListener);
            case "slider":
            case "range-slider":
                // Both slider kinds share one holder, told apart by the number passed in (20 or
                // 21).
                return new SliderCardViewHolder(inflater.inflate(R.layout.siq_item_msg_card_slider, parent, false), true, itemListener, type.equals("slider") ? 20 : 21, clickListener);
            case "star-rating":
                return new RatingCardViewHolder(inflater.inflate(R.layout.siq_item_msg_card_rating, parent, false), true, itemListener, clickListener);
            case "like":
                return new LikeRatingViewHolder(inflater.inflate(R.layout.siq_item_msg_card_like, parent, false), true, itemListener, clickListener);
            case "calendar":
                return new CalendarCardHolder(inflater.inflate(R.layout.siq_item_msg_card_calendar, parent, false), true, itemListener, 0, clickListener);
            case "timeslots":
                return new TimeSlotViewHolder(inflater.inflate(R.layout.siq_item_msg_card_timeslots, parent, false), true, itemListener, 0, clickListener);
            case "location":
                return new LocationCardViewHolder(inflater.inflate(R.layout.siq_item_msg_card_location, parent, false), true, itemListener, 0, clickListener);
            case "shared-location":
                return new LocationViewHolder(inflater.inflate(R.layout.siq_item_msg_location, parent, false), true);
            case "links":
                return new LinksCardViewHolder(inflater.inflate(R.layout.siq_item_msg_card_links, parent, false), true, clickListener);
            case "single-product":
                return new SingleProductCardViewHolder(inflater.inflate(R.layout.siq_item_msg_card_single_product, parent, false), true, clickListener);
            case "multiple-product":
                return new MultipleProductCard(inflater.inflate(R.layout.siq_item_msg_card_multiple_product, parent, false), true, clickListener);
            case "articles":
                return new ArticlesActionsCardHolder(inflater.inflate(R.layout.siq_item_msg_card_articles, parent, false), true, clickListener);
            // Only "article" reaches the default, because every other entry in the table has its
            // own case.
            default:
                return new ResourceViewHolder(inflater.inflate(R.layout.siq_item_msg_resource, parent, false), true, itemListener, clickListener);
        }
    }

    /**
     * An input card keeps what is typed in the store while it shows.
     */
    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        // Each watcher added here has a matching removal in onViewDetachedFromWindow, so a card
        // that scrolls off screen stops writing to the store.
        if (holder instanceof NameInputCard) {
            ((NameInputCard) holder).addTextWatcher();
        } else if (holder instanceof EmailInputCard) {
            ((EmailInputCard) holder).addTextWatcher();
        } else if (holder instanceof PasswordInputCard) {
            ((PasswordInputCard) holder).addTextWatcher();
        } else if (holder instanceof PhoneCardViewHolder) {
            ((PhoneCardViewHolder) holder).addInputWatcher();
        } else if (holder instanceof UrlCardViewHolder) {
            ((UrlCardViewHolder) holder).addInputWatcher();
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        // Mirrors onViewAttachedToWindow: a type added to one method must be added to the other,
        // or its watcher would be added twice or never removed.
        if (holder instanceof NameInputCard) {
            ((NameInputCard) holder).removeTextWatcher();
        } else if (holder instanceof EmailInputCard) {
            ((EmailInputCard) holder).removeTextWatcher();
        } else if (holder instanceof PasswordInputCard) {
            ((PasswordInputCard) holder).removeTextWatcher();
        } else if (holder instanceof PhoneCardViewHolder) {
            ((PhoneCardViewHolder) holder).removeInputWatcher();
        } else if (holder instanceof UrlCardViewHolder) {
            ((UrlCardViewHolder) holder).removeInputWatcher();
        }
    }

}
