/*
 * Binds one chat message row in a RecyclerView, for one of two layouts fixed per holder by the
 * sender flag. With sender true the row gets an avatar, a coloured name and optional reply chips
 * or a skip card. With sender false it is the visitor's row, with a name and a delivery state. The
 * owning adapter should call the visibility and margin setters and setListener before bind, and
 * showRatingIcon after it, because bind reads bottomMargin and the avatar's visibility and hides
 * the rating bubble each time it runs. Chips come either from three inner RecyclerView adapters or
 * from views inflated into a FlowLayout, and every tap is forwarded to the single
 * CardActionListener held here.
 */
package com.zoho.livechat.android.ui.chat.holders;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.cardview.widget.CardView;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.zoho.livechat.android.R;
import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.country.DepartmentUtils;
import com.zoho.livechat.android.api.ApiUrls;
import com.zoho.livechat.android.image.ImageLoader;
import com.zoho.livechat.android.model.DepartmentItem;
import com.zoho.livechat.android.model.ChatItem;
import com.zoho.livechat.android.model.ChatMessage;
import com.zoho.livechat.android.provider.MessageContract;
import com.zoho.livechat.android.emoji.EmojiManager;
import com.zoho.livechat.android.settings.UiUtils;
import com.zoho.livechat.android.ui.attachment.CardActionListener;
import com.zoho.livechat.android.ui.customviews.FlowLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Looks up every child view once, in the constructor, so bind only changes them. Because
 * RecyclerView reuses holders, each bind must reset any view state an earlier message may have
 * left on the row.
 */
public class MessageViewHolder extends RecyclerView.ViewHolder {
    private RelativeLayout mainLayout;
    private ImageView senderAvatar;
    private RelativeLayout msgContainer;
    private LinearLayout senderTimeContainer;
    private TextView timeView;
    private LinearLayout senderNameContainer;
    private TextView senderNameView;
    private RecyclerView suggestionsList;
    /**
     * One horizontal manager per holder, created once and attached to suggestionsList again on
     * each bind that shows chips, so the list never gets a second manager.
     */
    private LinearLayoutManager layoutManager;
    private FlowLayout suggestionFlowLayout;
    private CardView skipCard;
    private LinearLayout skipParent;
    private RelativeLayout skipView;
    private TextView skipText;
    private RelativeLayout ratingLayout;
    private ImageView ratingIcon;
    private LinearLayout stateLayout;
    private TextView stateTextView;
    private ImageView failedStatusIcon;
    /**
     * Bottom margin in pixels for mainLayout, applied on every bind. It stays 0 until
     * setBottomMargin is called, and a change only shows on the next bind.
     */
    private int bottomMargin;
    /**
     * Fixed at construction. True selects the avatar, name and reply-chip branch of bind; false
     * selects the visitor branch with the delivery state.
     */
    boolean sender;
    /**
     * Only stored and read back through the accessors; bind takes its own hasActions argument
     * instead of reading this field.
     */
    private boolean actionsEnabled;

    /**
     * Null until setListener is called. Every click handler below checks for null first, so taps
     * before then are ignored.
     */
    private CardActionListener listener;

    /**
     * Caches child views and sets the regular typeface on the text views once per holder, so bind
     * never repeats these lookups.
     */
    MessageViewHolder(View itemView, boolean sender) {
        super(itemView);

        this.sender = sender;

        mainLayout = itemView.findViewById(R.id.siq_main_msg_layout);
        senderAvatar = itemView.findViewById(R.id.siq_sender_avatar);
        msgContainer = itemView.findViewById(R.id.siq_msg_container);
        senderTimeContainer = itemView.findViewById(R.id.siq_sender_time_container);
        timeView = itemView.findViewById(R.id.siq_timetextview);
        timeView.setTypeface(UiUtils.getRegularTypeface());
        senderNameContainer = itemView.findViewById(R.id.siq_sender_name_container);
        senderNameView = itemView.findViewById(R.id.siq_sender_name);
        senderNameView.setTypeface(UiUtils.getRegularTypeface());

        suggestionsList = itemView.findViewById(R.id.siq_suggestions_list);
        // Only created here. bind attaches it to suggestionsList whenever the horizontal chip
        // layout is used.
        layoutManager = new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false);

        suggestionFlowLayout = itemView.findViewById(R.id.siq_suggestion_flowlayout);
        // Replaces the flow layout's inflated params with full-width, wrap-height params carrying
        // a 15dp bottom margin below the chips.
        LinearLayout.LayoutParams flowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        flowParams.setMargins(0, 0, 0, UiUtils.dpToPx(15));
        suggestionFlowLayout.setLayoutParams(flowParams);

        skipCard = itemView.findViewById(R.id.siq_chat_card_bot_skip_layout);
        skipParent = itemView.findViewById(R.id.siq_skip_parent);
        skipView = itemView.findViewById(R.id.siq_skip_view);
        skipText = itemView.findViewById(R.id.siq_skip_text);
        skipText.setTypeface(UiUtils.getRegularTypeface());

        ratingLayout = itemView.findViewById(R.id.siq_msg_rating_layout);
        ratingIcon = itemView.findViewById(R.id.siq_msg_rating_icon);

        stateLayout = itemView.findViewById(R.id.siq_msg_state_layout);
        stateTextView = itemView.findViewById(R.id.siq_msg_state_textview);
        stateTextView.setTypeface(UiUtils.getRegularTypeface());
        failedStatusIcon = itemView.findViewById(R.id.siq_message_status_failed);

    }

    /**
     * Builds the bubble behind the rating icon. GradientDrawable reads the eight radii as x/y
     * pairs for top-left, top-right, bottom-right and bottom-left, so every corner is 20dp except
     * bottom-right at 3dp. The fill and the 0.67dp stroke come from theme attributes. A new
     * drawable is made on each call, so no two rows share one mutable instance.
     */
    private GradientDrawable createBubbleBackground(Context context) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        float radius = UiUtils.dpToPx(20);
        gradientDrawable.setCornerRadii(new float[]{radius, radius, radius, radius, UiUtils.dpToPx(3), UiUtils.dpToPx(3), radius, radius});
        gradientDrawable.setColor(com.zoho.livechat.android.country.ThemeUtils.getAttrColor(context, com.zoho.livechat.android.R.attr.siq_chat_card_rattedview_background_color));
        gradientDrawable.setStroke(UiUtils.dpToPx(0.67f), com.zoho.livechat.android.country.ThemeUtils.getAttrColor(context, com.zoho.livechat.android.R.attr.siq_chat_message_backgroundcolor_operator));
        return gradientDrawable;
    }

    /**
     * Does nothing unless the avatar is already visible, so setAvatarVisibility must run before
     * bind. The fallback image goes in first so a recycled row does not show the previous sender's
     * image while a load is pending. The bundled or network image then replaces it.
     */
    private void bindSenderAvatar(final ChatMessage message) {
        if (senderAvatar.getVisibility() == View.VISIBLE) {
            // Tints the avatar's background drawable with the theme background colour. SRC_ATOP
            // keeps the drawable's shape and replaces its colour.
            senderAvatar.getBackground().setColorFilter(com.zoho.livechat.android.country.ThemeUtils.getAttrColor(senderAvatar.getContext(), R.attr.siq_backgroundcolor), PorterDuff.Mode.SRC_ATOP);

            final Drawable fallbackDrawable;

            // Bots get the bot vector. Everyone else gets the operator icon: the dark one when the
            // theme name is "DARK" in any case, the light one for any other theme name.
            if (message.isBot()) {
                fallbackDrawable = AppCompatResources.getDrawable(msgContainer.getContext(), R.drawable.salesiq_vector_bot_default);
            } else {
                if ("DARK".equalsIgnoreCase(com.zoho.livechat.android.country.ThemeUtils.getThemeName(msgContainer.getContext())))
                    fallbackDrawable = AppCompatResources.getDrawable(msgContainer.getContext(), R.drawable.salesiq_operator_default_dark);
                else
                    fallbackDrawable = AppCompatResources.getDrawable(msgContainer.getContext(), R.drawable.salesiq_operator_default_light);
            }
            senderAvatar.setImageDrawable(fallbackDrawable);
            // Senders whose id starts with "$" on a system message get the bundled system icon and
            // no network load. The name in bind is coloured by the same rule.
            if (message.getMeta() != null && message.getMeta().getSystemMessage() != null && message.getSender() != null && message.getSender().startsWith("$")) {
                Drawable drawable;
                if (com.zoho.livechat.android.country.ThemeUtils.getThemeName(senderAvatar.getContext()).equalsIgnoreCase("DARK")) {
                    drawable = AppCompatResources.getDrawable(msgContainer.getContext(), R.drawable.siq_system_generated_dark);
                } else {
                    drawable = AppCompatResources.getDrawable(msgContainer.getContext(), R.drawable.siq_system_generated);
                }
                senderAvatar.setImageDrawable(drawable);
            } else if (message.getSender() != null && !message.getSender().equals("form_sender")) {
                // The image URL is built by ApiUrls from the sender id and the bot flag, so bots
                // and operators resolve to different image addresses.
                final String avatarUrl = ApiUrls.getImageUrl(message.getSender(), message.isBot());
                ImageLoader.loadImage(senderAvatar, avatarUrl, null, false, true, new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        senderAvatar.setImageDrawable(fallbackDrawable);
                        return true;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Returning true below also stops Glide from setting the resource itself,
                        // so only this branch puts the image on screen. The identity check against
                        // avatarUrl applies the result only when the request model is this bind's
                        // own URL object.
                        if (model == avatarUrl) {
                            senderAvatar.setImageDrawable(resource);
                        }
                        return true;
                    }
                }, fallbackDrawable, message.getSender());
            }
        }
    }

    /**
     * Width cap for a suggestion chip. The vertical layout in bind subtracts dpToPx(10) from it to
     * get the text view's maximum width.
     */
    public int getMaxSuggestionWidth() {
        return UiUtils.dpToPx(270);
    }

    public RelativeLayout getMainLayout() {
        return this.mainLayout;
    }

    public ImageView getFailedStatusIcon() {
        return failedStatusIcon;
    }

    public boolean isActionsEnabled() {
        return actionsEnabled;
    }

    public boolean isSender() {
        return this.sender;
    }

    /**
     * Resets the optional blocks, fills the branch chosen by sender, then sets the timestamp for
     * both sides. hasActions gates every chip and skip view. A null chatItem only suppresses them.
     */
    public void bind(ChatItem chatItem, final ChatMessage message, boolean hasActions) {
        // Hides every optional block up front, and each branch below shows again only what this
        // message needs. Without this, a recycled row would keep chips, a skip card or a rating
        // bubble from an earlier message.
        suggestionsList.setVisibility(View.GONE);
        suggestionFlowLayout.setVisibility(View.GONE);
        skipCard.setVisibility(View.GONE);
        ratingLayout.setVisibility(View.GONE);

        // The cast requires mainLayout's parent to hand out LinearLayout params. On API 17+ start
        // and end are cleared too, because relative margins left from an earlier bind would take
        // precedence over the left and right values reset here.
        LinearLayout.LayoutParams mainLayoutParams = (LinearLayout.LayoutParams) mainLayout.getLayoutParams();
        mainLayoutParams.setMargins(0, 0, 0, bottomMargin);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mainLayoutParams.setMarginStart(0);
            mainLayoutParams.setMarginEnd(0);
        }

        RelativeLayout.LayoutParams senderTimeParams = (RelativeLayout.LayoutParams) senderTimeContainer.getLayoutParams();
        RelativeLayout.LayoutParams nameParams = (RelativeLayout.LayoutParams) senderNameContainer.getLayoutParams();
        if (sender) {

            bindSenderAvatar(message);

            senderNameView.setVisibility(View.VISIBLE);
            // The display name is decoded by ChatUtils and then turned into an emoji-aware
            // Spannable before display.
            Spannable emojiText = EmojiManager.getInstance().getSpannable(ChatUtils.decodeText(message.getDisplayName()));
            senderNameView.setText(emojiText);

            if (message.getMeta() != null && message.getMeta().getSystemMessage() != null && message.getSender() != null && message.getSender().startsWith("$")) {
                senderNameView.setTextColor(Color.RED);
            } else {
                senderNameView.setTextColor(com.zoho.livechat.android.country.ThemeUtils.getAttrColor(senderNameView.getContext(), R.attr.siq_chat_message_sendername_textcolor));
            }

            // Left inset for the name and time rows: 10dp, or 10dp plus 40dp (50dp in total) when
            // avatars are enabled, so both line up past the avatar.
            int margin = UiUtils.dpToPx(10);
            if (ChatUtils.isAvatarEnabled()) {
                margin = margin + UiUtils.dpToPx(40);
            }

            nameParams.setMargins(margin, 0, 0, UiUtils.dpToPx(4));
            senderTimeParams.setMargins(margin, UiUtils.dpToPx(4), 0, 0);

            // On API 17+ the same inset is written as start and end margins so it follows the
            // layout direction.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                nameParams.setMarginStart(margin);
                nameParams.setMarginEnd(0);
                senderTimeParams.setMarginStart(margin);
                senderTimeParams.setMarginEnd(0);
            }

            // Only for messages with a non-zero action type. A short action label gives the time
            // container a 70-pixel bottom margin.
            if (message.getAction() != null && message.getAction().getType() != 0) {

                // Worked case: a 12-character display name and the time "10:30 AM" (8 characters)
                // give 8 + 12 - 5 = 15, so an action label of 15 characters or fewer gets the
                // margin. Names longer than 18 characters count as 18.
                int length = message.getDisplayName().length() <= 18 ? message.getDisplayName().length() : 18;
                SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
                String timeText = dateFormat.format(message.getTime());

                // Uses the action's own text when it is non-empty, otherwise the label
                // ChatUtils.getActionText gives for the action type.
                String actionName = message.getAction().getText() != null && message.getAction().getText().length() > 0 ? message.getAction().getText() : ChatUtils.getActionText(timeView.getContext(), message.getAction().getType());

                int maxActionLength = timeText.length() + length - 5;
                if (actionName.length() <= maxActionLength) {
                    // setMargins replaces all four values, so the left inset and the 4dp top
                    // margin set above become zero. The 70 is raw pixels, not dp.
                    senderTimeParams.setMargins(0, 0, 0, 70);
                }

            }

            // All five conditions must hold before any chip or skip UI is shown: a non-null chat
            // item whose status is not 4, hasActions true, non-null meta, and a message type other
            // than 23. Otherwise the row shows only the name, avatar and time.
            if (chatItem != null && chatItem.getStatus() != 4 && hasActions && message.getMeta() != null && message.getMessageType() != 23) {
                // Input cards show one of three things, checked in this order: a skip card
                // (skippable with no options), department chips (suggestions non-null), or option
                // chips (options non-null). So a skippable card with no options never reaches the
                // suggestion branch.
                if (message.getMeta().isInputCard()) {
                    if (message.getMeta().isSkippable() && message.getMeta().getOptions() == null) {
                        skipCard.setVisibility(View.VISIBLE);
                        skipParent.setBackground(com.zoho.livechat.android.country.ThemeUtils.createBackground(0, com.zoho.livechat.android.country.ThemeUtils.getAttrColor(skipParent.getContext(), R.attr.siq_chat_card_skiplayout_backgroundcolor), UiUtils.dpToPx(20), UiUtils.dpToPx(1.5f), com.zoho.livechat.android.country.ThemeUtils.getAttrColor(skipCard.getContext(), R.attr.siq_chat_card_skiplayout_strokecolor)));
                        // This skip calls onSkip with no arguments, unlike the non-input skip
                        // further down, which sends a payload.
                        skipView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (listener != null) {
                                    listener.onSkip();
                                }
                            }
                        });
                    } else if (message.getMeta().getSuggestions() != null) {
                        // The suggestions list only acts as a switch here. The chips are the
                        // departments returned by DepartmentUtils.getDepartments(false, null), and
                        // an empty result shows no chips at all.
                        final ArrayList<DepartmentItem> departments = DepartmentUtils.getDepartments(false, null);


                        if (departments.size() > 0) {
                            // A "VERTICAL" orientation, in any case, inflates one view per item
                            // into the wrapping FlowLayout. Any other value uses the horizontal
                            // RecyclerView and an adapter.
                            if ("VERTICAL".equalsIgnoreCase(com.zoho.livechat.android.country.ThemeUtils.getSuggestionOrientation(mainLayout.getContext()))) {
                                suggestionFlowLayout.setVisibility(View.VISIBLE);
                                // Needed because the flow layout is reused across binds. Without
                                // it, this message's chips would be appended after the previous
                                // message's.
                                suggestionFlowLayout.removeAllViews();
                                for (int i = 0; i < departments.size(); i++) {
                                    final DepartmentItem department = departments.get(i);
                                    // Inflated with a null parent, so the layout root keeps no
                                    // params from XML. The FrameLayout params set next give
                                    // wrap-content size and 6dp gaps to the right and below each
                                    // chip.
                                    View v = LayoutInflater.from(itemView.getContext()).inflate(R.layout.siq_item_dept_selection, null);
                                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                                    params.setMargins(UiUtils.dpToPx(0), UiUtils.dpToPx(0), UiUtils.dpToPx(6), UiUtils.dpToPx(6));
                                    final LinearLayout parentLayout = v.findViewById(R.id.siq_dept_suggestion_parent);
                                    parentLayout.setLayoutParams(params);
                                    parentLayout.setBackground(com.zoho.livechat.android.country.ThemeUtils.createBackground(0, com.zoho.livechat.android.country.ThemeUtils.getAttrColor(parentLayout.getContext(), R.attr.siq_backgroundcolor), UiUtils.dpToPx(20), UiUtils.dpToPx(1.5f), com.zoho.livechat.android.country.ThemeUtils.getAttrColor(parentLayout.getContext(), R.attr.siq_chat_card_department_suggestion_bordercolor)));
                                    final LinearLayout suggestionView = v.findViewById(R.id.siq_dept_suggestion_view);
                                    View statusView = (View) v.findViewById(R.id.siq_dept_suggestion_status);
                                    GradientDrawable drawable = new GradientDrawable();
                                    drawable.setShape(GradientDrawable.OVAL);
                                    // The status dot is a new oval whose colour comes from the
                                    // available or unavailable theme attribute, depending on
                                    // canTakeChat.
                                    if (department.canTakeChat()) {
                                        drawable.setColor(com.zoho.livechat.android.country.ThemeUtils.getAttrColor(statusView.getContext(), R.attr.siq_chat_department_suggestion_available_statusviewcolor));
                                    } else {
                                        drawable.setColor(com.zoho.livechat.android.country.ThemeUtils.getAttrColor(statusView.getContext(), R.attr.siq_chat_department_suggestion_unavailable_statusviewcolor));
                                    }
                                    ViewCompat.setBackground(statusView, drawable);
                                    TextView textView = v.findViewById(R.id.siq_dept_suggestion_text);
                                    // When decodeText returns null, the raw department name is
                                    // shown instead.
                                    String name = ChatUtils.decodeText(department.getName());
                                    if (name != null) {
                                        textView.setText(name);
                                    } else {
                                        textView.setText(department.getName());
                                    }
                                    suggestionFlowLayout.addView(v);
                                    // Each listener captures its own final department, so a tap
                                    // reports that chip's department, not the last one in the
                                    // loop.
                                    suggestionView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if (listener != null) {
                                                listener.onDepartmentSelected(department);
                                            }
                                        }
                                    });
                                }
                            } else {
                                suggestionsList.setVisibility(View.VISIBLE);
                                // 44dp left padding with clipToPadding off indents the first chip
                                // while letting scrolled chips draw across the padded strip.
                                suggestionsList.setPadding(UiUtils.dpToPx(44), 0, 0, 0);
                                suggestionsList.setClipToPadding(false);
                                suggestionsList.setLayoutManager(layoutManager);
                                // A new adapter on each bind, so the list shows only this
                                // message's departments even when the holder is reused.
                                suggestionsList.setAdapter(new DepartmentAdapter(departments));
                            }

                        }
                    } else if (message.getMeta().getOptions() != null) {
                        // The options are taken as a raw ArrayList. BotSuggestionAdapter casts
                        // each element to String when binding it.
                        ArrayList options = (ArrayList) message.getMeta().getOptions();
                        if (options != null) {
                            suggestionsList.setVisibility(View.VISIBLE);
                            suggestionsList.setPadding(UiUtils.dpToPx(44), 0, 0, 0);
                            suggestionsList.setClipToPadding(false);
                            suggestionsList.setLayoutManager(layoutManager);
                            suggestionsList.setAdapter(new BotSuggestionAdapter(options));
                        }
                    }
                } else {
                    // For non-input messages, chips come from the message's own suggestions. The
                    // skip card further down is checked independently, so both can show at once.
                    if (message.getMeta().getSuggestions() != null) {
                        final ArrayList rawSuggestions = message.getMeta().getSuggestions();

                        if (rawSuggestions.size() > 0) {

                            if ("VERTICAL".equalsIgnoreCase(com.zoho.livechat.android.country.ThemeUtils.getSuggestionOrientation(mainLayout.getContext()))) {
                                suggestionFlowLayout.setVisibility(View.VISIBLE);
                                suggestionFlowLayout.removeAllViews();
                                for (int i = 0; i < rawSuggestions.size(); i++) {
                                    final String suggestionText;
                                    final String suggestionId;
                                    // An element may be a Hashtable with "text" and "id" entries,
                                    // or a plain value. A plain value gets an empty id, which
                                    // keeps "id" out of the tap payload below.
                                    if (rawSuggestions.get(i) instanceof Hashtable) {
                                        Hashtable hashtable = (Hashtable) rawSuggestions.get(i);
                                        suggestionText = ChatUtils.getString(hashtable.get("text"));
                                        suggestionId = ChatUtils.getString(hashtable.get("id"));
                                    } else {
                                        suggestionText = ChatUtils.getString(rawSuggestions.get(i));
                                        suggestionId = "";

                                    }
                                    View v = LayoutInflater.from(itemView.getContext()).inflate(R.layout.siq_item_bot_suggestions, null);
                                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                                    final LinearLayout parentLayout = v.findViewById(R.id.siq_suggestion_parent);
                                    parentLayout.setLayoutParams(params);
                                    parentLayout.setBackground(com.zoho.livechat.android.country.ThemeUtils.createBackground(0, com.zoho.livechat.android.country.ThemeUtils.getAttrColor(parentLayout.getContext(), R.attr.siq_chat_card_suggestionview_backgroundcolor), UiUtils.dpToPx(20), UiUtils.dpToPx(1.5f), com.zoho.livechat.android.country.ThemeUtils.getAttrColor(parentLayout.getContext(), R.attr.siq_chat_card_suggestionview_strokecolor)));
                                    final RelativeLayout suggestionView = v.findViewById(R.id.siq_suggestion_view);
                                    final TextView suggestionTextView = v.findViewById(R.id.siq_suggestion_text);
                                    suggestionTextView.setTypeface(UiUtils.getRegularTypeface());
                                    // The text is capped at the chip width minus 10dp, so long
                                    // suggestions wrap inside the chip instead of widening it.
                                    suggestionTextView.setMaxWidth(getMaxSuggestionWidth() - UiUtils.dpToPx(10));
                                    suggestionTextView.setText(suggestionText);
                                    suggestionFlowLayout.addView(v);
                                    suggestionView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if (listener != null) {
                                                // Example: an entry with text "Yes" and id "y1"
                                                // sends type "suggestions", value "Yes" and id "y1".
                                                // A plain "No" sends only type and value.
                                                Hashtable payload = new Hashtable();
                                                payload.put("type", "suggestions");
                                                payload.put("value", suggestionText);
                                                if (suggestionId != null && suggestionId.length() > 0) {
                                                    payload.put("id", suggestionId);
                                                }
                                                listener.onSuggestionSelected(suggestionText, payload);
                                            }
                                        }
                                    });
                                }
                            } else {
                                suggestionsList.setVisibility(View.VISIBLE);
                                suggestionsList.setPadding(UiUtils.dpToPx(44), 0, 0, 0);
                                suggestionsList.setClipToPadding(false);
                                suggestionsList.setLayoutManager(layoutManager);
                                // RawSuggestionAdapter casts each element to String and sends a
                                // null payload when a chip is tapped. Map entries give it their
                                // "text", as in the vertical layout above.
                                ArrayList<String> suggestionTexts = new ArrayList<>();
                                for (Object suggestion : rawSuggestions) {
                                    suggestionTexts.add(ChatUtils.getString(suggestion instanceof Hashtable ? ((Hashtable) suggestion).get("text") : suggestion));
                                }
                                suggestionsList.setAdapter(new RawSuggestionAdapter(suggestionTexts));
                            }
                        }

                    }

                    // Shown when the message expects input and is skippable. A tap sends a payload
                    // with type "skip" and value "-", and passes "-" as the text to onSkipMessage.
                    if (message.getMeta().getInput() != null && message.getMeta().isSkippable()) {
                        skipCard.setVisibility(View.VISIBLE);
                        skipParent.setBackground(com.zoho.livechat.android.country.ThemeUtils.createBackground(0, com.zoho.livechat.android.country.ThemeUtils.getAttrColor(skipCard.getContext(), R.attr.siq_chat_card_skiplayout_backgroundcolor), UiUtils.dpToPx(20), UiUtils.dpToPx(1.5f), com.zoho.livechat.android.country.ThemeUtils.getAttrColor(skipCard.getContext(), R.attr.siq_chat_card_skiplayout_strokecolor)));
                        skipView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (listener != null) {
                                    Hashtable payload = new Hashtable();
                                    payload.put("type", "skip");
                                    payload.put("value", "-");
                                    listener.onSkipMessage("-", payload);
                                }
                            }
                        });
                    }
                }
            }

        } else {
            // The failed icon is hidden first, so on a recycled row it shows again only when the
            // status below is FAILURE.
            senderNameView.setVisibility(View.VISIBLE);
            failedStatusIcon.setVisibility(View.GONE);
            // Shows the visitor's decoded, emoji-aware name only when visitor names are enabled
            // and ChatUtils does not treat this name as the default. Otherwise the
            // livechat_messages_you string is shown.
            if (ChatUtils.isVisitorNameEnabled() && !ChatUtils.isDefaultName(message.getDisplayName())) {
                Spannable emojiText = EmojiManager.getInstance().getSpannable(ChatUtils.decodeText(message.getDisplayName()));
                senderNameView.setText(emojiText);
            } else {
                senderNameView.setText(senderNameView.getContext().getResources().getString(R.string.livechat_messages_you));
            }

            RelativeLayout.LayoutParams stateParams = (RelativeLayout.LayoutParams) stateLayout.getLayoutParams();
            // Mirrors the sender side with a 10dp right inset for time and name. On API 17+ the
            // 5dp end margins set next take precedence over those right values, and the state
            // layout gets its end margin only there.
            senderTimeParams.setMargins(0, UiUtils.dpToPx(4), UiUtils.dpToPx(10), 0);
            nameParams.setMargins(0, 0, UiUtils.dpToPx(10), UiUtils.dpToPx(4));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                senderTimeParams.setMarginStart(0);
                senderTimeParams.setMarginEnd(UiUtils.dpToPx(5));
                nameParams.setMarginStart(0);
                nameParams.setMarginEnd(UiUtils.dpToPx(5));
                stateParams.setMarginStart(0);
                stateParams.setMarginEnd(UiUtils.dpToPx(5));
            }


            // Delivered or sent shows the sent label. In progress, sending or not sent shows the
            // sending label plus "...". Failure hides the state text and shows the failed icon.
            // The first two branches set the text visible explicitly because a failure on this
            // recycled row would have hidden it.
            if (message.getStatus() == MessageContract.MessageStatus.DELIVERED.getValue() || message.getStatus() == MessageContract.MessageStatus.SENT.getValue()) {
                stateTextView.setVisibility(View.VISIBLE);
                stateTextView.setText(stateTextView.getContext().getResources().getString(R.string.livechat_message_status_sent));
            } else if (message.getStatus() == MessageContract.MessageStatus.ONPROGRESS.getValue() || message.getStatus() == MessageContract.MessageStatus.SENDING.getValue() || message.getStatus() == MessageContract.MessageStatus.NOTSENT.getValue()) {
                stateTextView.setVisibility(View.VISIBLE);
                stateTextView.setText(stateTextView.getContext().getResources().getString(R.string.livechat_message_status_sending) + "...");
            } else if (message.getStatus() == MessageContract.MessageStatus.FAILURE.getValue()) {
                stateTextView.setVisibility(View.GONE);
                failedStatusIcon.setVisibility(View.VISIBLE);
            }
        }

        // When the day label equals the livechat_day_today string, only the time is shown.
        // Otherwise the day label, a comma and a space, then the time.
        String day = ChatUtils.getDayText(timeView.getContext(), message.getTime());
        String time = ChatUtils.getTimeText(message.getTime());
        if (day.equals(timeView.getContext().getResources().getString(R.string.livechat_day_today))) {
            timeView.setText(time);
        } else {
            timeView.setText(day + ", " + time);
        }
    }

    /**
     * Must be called before bind for the avatar image to load, since bindSenderAvatar skips an
     * avatar that is not visible.
     */
    public void setAvatarVisibility(int visibility) {
        senderAvatar.setVisibility(visibility);
    }

    /**
     * Shows the rating bubble with the given icon on a freshly built bubble background. Call it
     * after bind, which hides ratingLayout on every run.
     */
    void showRatingIcon(Drawable drawable) {
        ratingLayout.setVisibility(View.VISIBLE);
        ratingIcon.setImageDrawable(drawable);
        ViewCompat.setBackground(ratingLayout, createBubbleBackground(ratingLayout.getContext()));
    }

    public void setActionsEnabled(boolean actionsEnabled) {
        this.actionsEnabled = actionsEnabled;
    }

    /**
     * Value is in pixels and takes effect on the next bind, which writes it into mainLayout's
     * params.
     */
    public void setBottomMargin(int bottomMargin) {
        this.bottomMargin = bottomMargin;
    }

    /**
     * Toggles the whole name container. bind only makes the inner name view visible, so hiding the
     * container here wins.
     */
    public void setSenderNameVisibility(int visibility) {
        senderNameContainer.setVisibility(visibility);
    }

    /**
     * bind never changes stateLayout's own visibility, only the text and icon inside it.
     */
    public void setStateLayoutVisibility(int visibility) {
        stateLayout.setVisibility(visibility);
    }

    /**
     * LinkMovementMethod makes ClickableSpans in the content text respond to taps. Without it,
     * links are drawn but do nothing.
     */
    void enableLinkMovement(TextView contentView) {
        contentView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * bind never changes this container's visibility, so the last value set here persists across
     * reuses of the holder.
     */
    public void setSenderTimeVisibility(int visibility) {
        senderTimeContainer.setVisibility(visibility);
    }

    /**
     * Inner adapters and click handlers read this field at tap time, so replacing it also affects
     * chips already on screen.
     */
    public void setListener(CardActionListener listener) {
        this.listener = listener;
    }

    /**
     * Horizontal list of department chips. It is an inner class, so taps go through the enclosing
     * holder's current listener.
     */
    class DepartmentAdapter extends RecyclerView.Adapter<MessageViewHolder.DepartmentAdapter.DepartmentHolder> {

        DepartmentAdapter(ArrayList<DepartmentItem> model) {
            this.items = model;
        }

        public class DepartmentHolder extends RecyclerView.ViewHolder {
            LinearLayout parentLayout;
            LinearLayout suggestionView;
            TextView textView;
            View statusView;

            /**
             * The background is the same for every department, so it is set once when the holder
             * is created rather than on each bind.
             */
            public DepartmentHolder(View view) {
                super(view);
                this.parentLayout = view.findViewById(R.id.siq_dept_suggestion_parent);
                this.parentLayout.setBackground(com.zoho.livechat.android.country.ThemeUtils.createBackground(0, com.zoho.livechat.android.country.ThemeUtils.getAttrColor(parentLayout.getContext(), R.attr.siq_backgroundcolor), UiUtils.dpToPx(20), UiUtils.dpToPx(1.5f), com.zoho.livechat.android.country.ThemeUtils.getAttrColor(parentLayout.getContext(), R.attr.siq_chat_card_department_suggestion_bordercolor)));
                this.suggestionView = view.findViewById(R.id.siq_dept_suggestion_view);
                this.textView = view.findViewById(R.id.siq_dept_suggestion_text);
                this.textView.setTypeface(UiUtils.getRegularTypeface());
                this.statusView = view.findViewById(R.id.siq_dept_suggestion_status);
            }
        }

        ArrayList<DepartmentItem> items;

        @Override
        public DepartmentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.siq_item_dept_selection, parent, false);
            return new DepartmentHolder(view);
        }

        @Override
        public void onBindViewHolder(DepartmentHolder holder, int position) {
            final DepartmentItem department = items.get(position);

            // Same fallback as the flow layout: the raw name is shown when decodeText returns
            // null.
            String name = ChatUtils.decodeText(department.getName());
            if (name != null) {
                holder.textView.setText(name);
            } else {
                holder.textView.setText(department.getName());
            }

            // A new oval per bind, since the dot colour depends on whether the department can take
            // a chat.
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.OVAL);
            if (department.canTakeChat()) {
                drawable.setColor(com.zoho.livechat.android.country.ThemeUtils.getAttrColor(holder.statusView.getContext(), R.attr.siq_chat_department_suggestion_available_statusviewcolor));
            } else {
                drawable.setColor(com.zoho.livechat.android.country.ThemeUtils.getAttrColor(holder.statusView.getContext(), R.attr.siq_chat_department_suggestion_unavailable_statusviewcolor));
            }
            ViewCompat.setBackground(holder.statusView, drawable);

            // The listener captures this position's department, so a recycled holder reports the
            // department it is currently bound to.
            holder.suggestionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onDepartmentSelected(department);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // A null list shows no items instead of failing.
            return items == null ? 0 : items.size();
        }
    }

    /**
     * Used only for the horizontal layout of non-input suggestions; bind converts the elements to
     * text before passing them here.
     */
    class RawSuggestionAdapter extends RecyclerView.Adapter<MessageViewHolder.RawSuggestionAdapter.RawSuggestionHolder> {

        RawSuggestionAdapter(ArrayList model) {
            this.items = model;
        }

        public class RawSuggestionHolder extends RecyclerView.ViewHolder {
            LinearLayout parentLayout;
            RelativeLayout suggestionView;
            TextView textView;

            /**
             * The background does not depend on the item, so it is set once per holder, as in
             * DepartmentAdapter.
             */
            public RawSuggestionHolder(View view) {
                super(view);
                this.parentLayout = view.findViewById(R.id.siq_suggestion_parent);
                this.parentLayout.setBackground(com.zoho.livechat.android.country.ThemeUtils.createBackground(0, com.zoho.livechat.android.country.ThemeUtils.getAttrColor(parentLayout.getContext(), R.attr.siq_chat_card_suggestionview_backgroundcolor), UiUtils.dpToPx(20), UiUtils.dpToPx(1.5f), com.zoho.livechat.android.country.ThemeUtils.getAttrColor(parentLayout.getContext(), R.attr.siq_chat_card_suggestionview_strokecolor)));
                this.suggestionView = view.findViewById(R.id.siq_suggestion_view);
                this.textView = view.findViewById(R.id.siq_suggestion_text);
                this.textView.setTypeface(UiUtils.getRegularTypeface());
            }
        }

        ArrayList items;

        @Override
        public RawSuggestionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.siq_item_bot_suggestions, parent, false);
            return new RawSuggestionHolder(view);
        }

        @Override
        public void onBindViewHolder(RawSuggestionHolder holder, int position) {
            final String text = (String) items.get(position);
            holder.textView.setText(text);
            holder.suggestionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onSuggestionSelected(text, null);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero items.
            return this.items == null ? 0 : this.items.size();
        }
    }

    /**
     * Option chips for input cards. Each tap reports the option text and whether it was the first
     * option.
     */
    class BotSuggestionAdapter extends RecyclerView.Adapter<BotSuggestionAdapter.BotSuggestionHolder> {

        BotSuggestionAdapter(ArrayList model) {
            this.items = model;
        }

        public class BotSuggestionHolder extends RecyclerView.ViewHolder {
            LinearLayout parentLayout;
            RelativeLayout suggestionView;
            TextView textView;

            public BotSuggestionHolder(View view) {
                super(view);
                this.parentLayout = view.findViewById(R.id.siq_suggestion_parent);
                // Same themed chip background as the suggestion chips, set once per holder.
                this.parentLayout.setBackground(com.zoho.livechat.android.country.ThemeUtils.createBackground(0, com.zoho.livechat.android.country.ThemeUtils.getAttrColor(parentLayout.getContext(), R.attr.siq_chat_card_suggestionview_backgroundcolor), UiUtils.dpToPx(20), UiUtils.dpToPx(1.5f), com.zoho.livechat.android.country.ThemeUtils.getAttrColor(parentLayout.getContext(), R.attr.siq_chat_card_suggestionview_strokecolor)));
                this.suggestionView = view.findViewById(R.id.siq_suggestion_view);
                this.textView = view.findViewById(R.id.siq_suggestion_text);
                this.textView.setTypeface(UiUtils.getRegularTypeface());
            }
        }

        private ArrayList items;

        @Override
        public BotSuggestionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.siq_item_bot_suggestions, parent, false);
            return new BotSuggestionHolder(view);
        }

        @Override
        public void onBindViewHolder(BotSuggestionHolder holder, final int position) {
            // Elements must be Strings; anything else fails at this cast when the chip is bound.
            final String text = (String) items.get(position);
            holder.textView.setText(text);
            holder.suggestionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        // The flag is true only for the chip at position 0. With three options,
                        // tapping the second reports false. The position is the one captured when
                        // this holder was bound.
                        listener.onOptionSelected(text, position == 0);
                    }
                }
            });

        }

        @Override
        public int getItemCount() {
            // A null list counts as zero items.
            return items == null ? 0 : items.size();
        }
    }

}
