/*
 * Binds one chat conversation to a row of a RecyclerView list: the avatar, title, subtitle, time,
 * unread badge, end-chat clock and status label. bind is the entry point. It picks a layout by
 * status: 3 and 4 are finished, 1 and 5 are waiting, and 2 has an attender. It fills the title and
 * subtitle through bindLastMessage or bindDepartmentAndAgent and starts an asynchronous avatar
 * load. A waiting chat may start a WaitingTimer whose onTimerFinish callback closes the chat on a
 * background thread. The bound conversation and the timer are fields shared by bind and the timer
 * callbacks, and the callbacks read the conversation that the last bind stored.
 */
package com.zoho.livechat.android.ui.chat.holders;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.zoho.livechat.android.LiveChatSdk;
import com.zoho.livechat.android.R;
import com.zoho.livechat.android.api.ApiUrls;
import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.country.TimeFormatter;
import com.zoho.livechat.android.country.DateUtils.MessageFormatter;
import com.zoho.livechat.android.country.DepartmentUtils;
import com.zoho.livechat.android.country.SpanUtils;
import com.zoho.livechat.android.country.ThemeUtils;
import com.zoho.livechat.android.data.json.parser.JsonParser;
import com.zoho.livechat.android.emoji.EmojiManager;
import com.zoho.livechat.android.image.ImageLoader;
import com.zoho.livechat.android.model.DepartmentItem;
import com.zoho.livechat.android.model.MessageAttachment;
import com.zoho.livechat.android.model.ChatItem;
import com.zoho.livechat.android.presence.ChatCloseTask;
import com.zoho.livechat.android.provider.ChatDatabase;
import com.zoho.livechat.android.settings.TimeUtils;
import com.zoho.livechat.android.settings.UiUtils;
import com.zoho.livechat.android.ui.WaitingTimer;
import com.zoho.livechat.android.ui.attachment.WaitingTimerListener;
import com.zoho.livechat.android.ui.attachment.QueueTimerListener;
import com.zoho.livechat.android.ui.listeners.conversation.ConversationClickListener;

import theme.view.color.util.BackgroundColorHelper;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Hashtable;

public class ConversationViewHolder extends RecyclerView.ViewHolder implements WaitingTimerListener, QueueTimerListener {
    /**
     * Receives the bound conversation when the row is tapped.
     */
    private ConversationClickListener listener;
    private ImageView avatarView;
    private TextView titleView;
    private TextView subtextView;
    private TextView timeView;
    private ImageView clockView;
    private ProgressBar progressBar;
    private TextView badgeView;
    private TextView statusView;
    private RelativeLayout parentLayout;
    /**
     * Set by every bind and read later by the timer callbacks, which run after bind has returned.
     */
    private ChatItem conversation;
    /**
     * At most one countdown per holder. bind and startCountdown cancel the previous one before a
     * new conversation can use it.
     */
    private WaitingTimer countDownTimer;

    /**
     * Looks up each child view once per holder and applies the regular typeface. The badge
     * background is built here once, coloured from a theme attribute, and is not rebuilt per bind.
     */
    public ConversationViewHolder(View itemView, ConversationClickListener listener) {
        super(itemView);
        this.listener = listener;
        this.parentLayout = itemView.findViewById(R.id.siq_conversationlist_parent);

        // A failure to colour the row background is only logged, so the holder is still built and
        // usable.
        try {
            BackgroundColorHelper.setBackgroundColor(this.parentLayout, R.attr.siq_conversation_listitem_backgroundcolor);
        } catch (Exception e) {
            ChatUtils.logException(e);
        }

        avatarView = itemView.findViewById(R.id.siq_conversation_imageview);
        titleView = itemView.findViewById(R.id.siq_conversation_title);
        titleView.setTypeface(UiUtils.getRegularTypeface());
        subtextView = itemView.findViewById(R.id.siq_conversation_subtext);
        subtextView.setTypeface(UiUtils.getRegularTypeface());
        timeView = itemView.findViewById(R.id.siq_conversation_time);
        timeView.setTypeface(UiUtils.getRegularTypeface());
        progressBar = itemView.findViewById(R.id.siq_conversation_progressbar);
        clockView = itemView.findViewById(R.id.sessionclock);
        badgeView = itemView.findViewById(R.id.siq_conversation_badge);
        badgeView.setTypeface(UiUtils.getRegularTypeface());
        badgeView.setBackground(ThemeUtils.createShapeDrawable(1, ThemeUtils.getAttrColor(badgeView.getContext(), R.attr.siq_conversation_unreadbadge_backgroundcolor)));
        statusView = itemView.findViewById(R.id.siq_conversation_status);
        statusView.setTypeface(UiUtils.getRegularTypeface());
    }

    /**
     * Copies the text into a new builder and applies link and bullet colours from the theme. It
     * then strips the "___" marker from the result.
     */
    private SpannableStringBuilder formatMessageText(Context context, Spannable messageText) {
        return SpanUtils.removeMarker(SpanUtils.applyFormatting(context, new SpannableStringBuilder(messageText), ThemeUtils.getAttrColor(context, R.attr.siq_chat_message_linkcolor), 0, ThemeUtils.getAttrColor(context, R.attr.siq_chat_message_bulletcolor), true), "___");
    }

    /**
     * Bolds the department and attender names inside their localized phrases. Each bold range is
     * computed backwards from the end of the builder, so it is right only when the resource text
     * ends with the name. For example, if the department phrase renders as "in Sales", deptEnd is
     * 8 and deptStart is 8 - 5 = 3, which bolds "Sales". When both names are empty, the view gets
     * empty text.
     */
    private void bindDepartmentAndAgent(TextView textView, ChatItem conversation) {
        int deptStart;
        int deptEnd;
        int attenderStart;
        int attenderEnd;
        String dept = conversation.getDepartmentName();
        int deptLength = (dept != null) ? dept.length() : 0;

        SpannableStringBuilder deptSpan = new SpannableStringBuilder();
        if (deptLength > 0) {
            deptSpan.append(textView.getContext().getString(R.string.livechat_conversation_in_dept, dept));
            deptEnd = deptSpan.length();
            deptStart = deptEnd - deptLength;
            deptSpan.setSpan(new StyleSpan(Typeface.BOLD), deptStart, deptEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // The attender phrase is appended after the department phrase, so its range is measured
        // from the new end of the builder and the department span stays where it is.
        if (!TextUtils.isEmpty(conversation.getAttenderName())) {
            deptSpan.append(textView.getContext().getString(R.string.livechat_conversation_with_attender, conversation.getAttenderName()));
            attenderEnd = deptSpan.length();
            attenderStart = attenderEnd - conversation.getAttenderName().length();
            deptSpan.setSpan(new StyleSpan(Typeface.BOLD), attenderStart, attenderEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        textView.setText(deptSpan);
    }

    /**
     * Shows a one-line preview of the conversation. Waiting chats and chats with no last message
     * show the original question. Otherwise the last message is parsed as JSON and shown by its
     * type: text, attachment, app-log request or a formatted "mode" message. Any exception is
     * logged, and the view then keeps whatever it showed before.
     */
    private void bindLastMessage(TextView textView, ChatItem conversation) {
        SpannableStringBuilder builder = new SpannableStringBuilder();

        try {
            if (conversation.getLastMessage() == null || conversation.getStatus() == 1 || conversation.getStatus() == 5) {
                Spannable lastMessage = EmojiManager.getInstance().getSpannable(ChatUtils.decodeText(conversation.getQuestion()));
                textView.setText(lastMessage);
                return;
            }

            // A payload that parses to a String is shown from the raw last-message text, not from
            // the parsed object.
            Object object = JsonParser.parse(conversation.getLastMessage());
            if (object instanceof String) {
                builder.append(ChatUtils.getString(EmojiManager.getInstance().getSpannable(conversation.getLastMessage())));
                textView.setText(builder);
                return;
            }

            // Anything else is assumed to be a map. A failed cast is caught below and leaves the
            // view unchanged.
            Hashtable last = (Hashtable) object;
            int type = ChatUtils.getInteger(last.get("mtype"));
            String sender = ChatUtils.getString(last.get("sender"));
            if (type == 12) {
                String rawText = ChatUtils.decodeText(ChatUtils.getString(last.get("msg")));
                Spannable spannableText = EmojiManager.getInstance().getSpannable(rawText);
                // A sender id that begins with "$" gets the localized you-prefix followed by the
                // raw emoji text. Other senders get the link and bullet formatting instead.
                if (sender.startsWith("$")) {
                    builder.append(textView.getContext().getString(R.string.livechat_messages_you) + ": ");
                    builder.append(spannableText);
                } else {
                    builder.append(formatMessageText(itemView.getContext(), spannableText));
                }
            } else if (type == 20) {
                Hashtable attachment = (Hashtable) last.get("msg");
                MessageAttachment attachmentMessage = new MessageAttachment(attachment);
                if (sender.startsWith("$")) {
                    builder.append(textView.getContext().getString(R.string.livechat_messages_you) + ": ");
                }
                Drawable attachDrawable;
                String attachTypeText;
                if (attachmentMessage.getContentType() != null && attachmentMessage.getContentType().contains("gif")) {
                    attachDrawable = AppCompatResources.getDrawable(textView.getContext(), R.drawable.ic_gif_box_black);
                    if (attachDrawable != null) {
                        attachDrawable.setColorFilter(new PorterDuffColorFilter(ThemeUtils.getAttrColor(textView.getContext(), R.attr.siq_chat_image_gif_icon_color), PorterDuff.Mode.SRC_ATOP));
                    }
                    attachTypeText = textView.getContext().getString(R.string.livechat_conversation_filetype_gif);
                } else if (attachmentMessage.getDimension() != null) {
                    attachDrawable = AppCompatResources.getDrawable(textView.getContext(), R.drawable.salesiq_vector_image);
                    attachTypeText = textView.getContext().getString(R.string.livechat_conversation_filetype_image);
                } else if (attachmentMessage.getContentType() != null && attachmentMessage.getContentType().contains("audio")) {
                    attachDrawable = AppCompatResources.getDrawable(textView.getContext(), R.drawable.salesiq_vector_audio_icon);
                    attachTypeText = textView.getContext().getString(R.string.livechat_conversation_filetype_audio);
                } else if (attachmentMessage.getContentType() != null && attachmentMessage.getContentType().contains("video")) {
                    attachDrawable = AppCompatResources.getDrawable(textView.getContext(), R.drawable.salesiq_vector_video);
                    attachTypeText = textView.getContext().getString(R.string.livechat_conversation_filetype_video);
                } else {
                    attachDrawable = AppCompatResources.getDrawable(textView.getContext(), R.drawable.salesiq_vector_attach);
                    attachTypeText = textView.getContext().getString(R.string.livechat_conversation_filetype_others);
                }
                // An ImageSpan draws nothing without bounds, so the icon is fixed at 18 dp square.
                attachDrawable.setBounds(0, 0, UiUtils.dpToPx(18f), UiUtils.dpToPx(18f));
                // The ImageSpan replaces only the first of the two leading spaces. The second
                // space separates the icon from the label.
                SpannableStringBuilder spannable = new SpannableStringBuilder("  " + attachTypeText);
                ImageSpan icon = new ImageSpan(attachDrawable, ImageSpan.ALIGN_BOTTOM);
                spannable.setSpan(icon, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.append(spannable);
            } else if ("applogs".equals(last.get("type"))) {
                builder.append(textView.getContext().getString(R.string.mobilisten_operator_has_requested_for_app_log));
            } else if (last.containsKey("mode")) {
                try {
                    MessageAttachment attObj = new MessageAttachment(last);
                    String formattedMessage = MessageFormatter.format(textView.getContext(), attObj);
                    if (formattedMessage != null) {
                        builder.append(formattedMessage);
                    }
                } catch (Exception ex) {
                }
            }

            textView.setText(builder);
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
    }

    /**
     * Replaces any running countdown with one for the time left. The remaining seconds come from
     * ChatUtils, and a timer starts only if that value is positive. If it returns 75, the timer
     * runs 75000 ms and ticks every 1000 ms. When nothing is left, the cancelled timer stays in
     * the field.
     */
    private void startCountdown(long start, long duration) {
        int remainingSeconds = ChatUtils.getRemainingSeconds(start, ChatUtils.getInteger(duration));
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (remainingSeconds > 0) {
            countDownTimer = new WaitingTimer(remainingSeconds * 1000, 1000);
            countDownTimer.setListener(this);
            countDownTimer.start();
        }
    }

    /**
     * Shows a placeholder at once, then asks ImageLoader for the attender's picture. The
     * placeholder is a bot icon for bot attenders and otherwise depends on whether the theme name
     * is "DARK".
     */
    private void loadAvatar(final ChatItem conversation) {
        Drawable placeholder;
        if (conversation.isBotAttender()) {
            placeholder = AppCompatResources.getDrawable(avatarView.getContext(), R.drawable.salesiq_vector_bot_default);
        } else if ("DARK".equalsIgnoreCase(ThemeUtils.getThemeName(avatarView.getContext()))) {
            placeholder = AppCompatResources.getDrawable(avatarView.getContext(), R.drawable.salesiq_operator_default_dark);
        } else {
            placeholder = AppCompatResources.getDrawable(avatarView.getContext(), R.drawable.salesiq_operator_default_light);
        }

        // A fresh oval background is set on each bind, so the avatar is drawn on a round shape.
        GradientDrawable avatarShape = new GradientDrawable();
        avatarShape.setShape(GradientDrawable.OVAL);
        ViewCompat.setBackground(avatarView, avatarShape);
        avatarView.setImageDrawable(placeholder);

        // The stored attender image is preferred, then the attender id. With neither, no request
        // is made and the placeholder stays.
        String image = "";
        if (conversation.getAttenderImage() != null && !conversation.getAttenderImage().isEmpty()) {
            image = conversation.getAttenderImage();
        } else if (conversation.getAttenderId() != null) {
            image = conversation.getAttenderId();
        }
        if (image != null && !image.isEmpty()) {
            final String urlForCheck = ApiUrls.getImageUrl(image, conversation.isBotAttender());
            final Drawable finalPlaceholder = placeholder;
            ImageLoader.loadImage(avatarView, urlForCheck, null, false, true, new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    // The result is applied only when the model reported is the same String
                    // instance as urlForCheck. Otherwise the view is left untouched.
                    if (model == urlForCheck) {
                        avatarView.setImageDrawable(finalPlaceholder);
                    }
                    // Returning true tells Glide that the listener handled the result, so the view
                    // is changed only by the lines above.
                    return true;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    if (model == urlForCheck) {
                        avatarView.setImageDrawable(resource);
                    }
                    return true;
                }
            }, placeholder, image);
        }
    }

    /**
     * Holders are recycled, so every view this method touches is reset or set on each path. For
     * example, the subtitle and the progress bar are cleared first.
     */
    public void bind(ChatItem conversation) {
        this.conversation = conversation;
        // A countdown left from the conversation this holder showed before is stopped, so it can
        // not close the one bound now; a waiting conversation starts its own below.
        if (this.countDownTimer != null) {
            this.countDownTimer.cancel();
        }
        loadAvatar(conversation);

        this.subtextView.setText(null);
        this.progressBar.setVisibility(View.GONE);

        if (isOngoingStatus(conversation.getStatus())) {
            this.statusView.setVisibility(View.VISIBLE);
            this.statusView.setBackground(ThemeUtils.createBackground(0, ThemeUtils.getAttrColor(this.statusView.getContext(), R.attr.siq_conversation_status_backgroundcolor), UiUtils.dpToPx(10f), 0, 0));
            this.statusView.setText(R.string.livechat_conversation_status);

            // A chat with an attender shows the attender name as the title and the last message
            // underneath.
            if (conversation.getStatus() == 2) {
                this.titleView.setText(ChatUtils.decodeText(conversation.getAttenderName()));
                bindLastMessage(subtextView, conversation);
            } else if (conversation.getStatus() == 1 || conversation.getStatus() == 5) {
                bindLastMessage(titleView, conversation);
                String proactiveChatId = UiUtils.getPreferences().getString("proactive_chid", null);
                // A progress bar and the waiting-details text are shown for the two temporary chat
                // ids. They are also shown for the stored proactive chat id while a proactive chat
                // is active. Any other waiting chat shows the waiting-for-response text.
                if (conversation.getChatId() != null && (conversation.getChatId().equalsIgnoreCase("temp_chid") || conversation.getChatId().equalsIgnoreCase("trigger_temp_chid") || ((proactiveChatId != null && conversation.getChatId().equalsIgnoreCase(proactiveChatId)) && ChatUtils.isProactiveChatActive()))) {
                    progressBar.setVisibility(View.VISIBLE);
                    subtextView.setText(subtextView.getContext().getString(R.string.livechat_conversation_subtitle_waiting_details));
                } else {
                    subtextView.setText(subtextView.getContext().getString(R.string.livechat_operator_waiting_response));
                }
            } else {
                bindLastMessage(subtextView, conversation);
                if (conversation.getAttenderName() != null && conversation.getAttenderName().length() > 0) {
                    this.titleView.setText(ChatUtils.decodeText(conversation.getAttenderName()));
                } else if (conversation.getDepartmentName() != null && conversation.getDepartmentName().length() > 0) {
                    bindDepartmentAndAgent(titleView, conversation);
                } else {
                    bindLastMessage(titleView, conversation);
                }
            }

            // The end-chat timer takes priority over the unread badge. It overwrites the subtitle
            // set above and hides the badge.
            if (conversation.getStatus() == 2 && ChatUtils.getEndChatTimerSeconds(conversation.getChatId()) > 0) {
                this.clockView.setVisibility(View.VISIBLE);
                this.clockView.setColorFilter(ThemeUtils.getAttrColor(this.clockView.getContext(), R.attr.siq_conversation_timer_iconcolor));
                this.subtextView.setText(this.subtextView.getContext().getString(R.string.livechat_conversation_endchat_timer, TimeFormatter.formatDuration(ChatUtils.getEndChatTimerSeconds(conversation.getChatId())).trim()));
                this.subtextView.setTextColor(ThemeUtils.getAttrColor(this.subtextView.getContext(), R.attr.siq_conversation_timer_textcolor));
                this.badgeView.setVisibility(View.GONE);
            } else if (conversation.getUnreadCount() > 0) {
                this.clockView.setVisibility(View.GONE);
                this.badgeView.setVisibility(View.VISIBLE);
                this.badgeView.setText(String.valueOf(conversation.getUnreadCount()));
                this.subtextView.setTextColor(ThemeUtils.getAttrColor(this.subtextView.getContext(), R.attr.siq_conversation_subtitle_textcolor));
            } else {
                this.clockView.setVisibility(View.GONE);
                this.badgeView.setVisibility(View.GONE);
                this.subtextView.setTextColor(ThemeUtils.getAttrColor(this.subtextView.getContext(), R.attr.siq_conversation_subtitle_textcolor));
            }

            // Queue position and waiting countdown apply only to waiting and attended chats. A
            // positive queue position is shown instead of starting a countdown.
            if (conversation.getStatus() == 1 || conversation.getStatus() == 5 || conversation.getStatus() == 2) {
                if (conversation.isInQueue() && conversation.getQueuePosition() > 0) {
                    // Pads the position to at least two digits. For example, 3 becomes "03" and 12
                    // stays "12".
                    NumberFormat positionFormat = new DecimalFormat("00");
                    ArrayList<DepartmentItem> agentArrayList = DepartmentUtils.getDepartments(conversation.getStatus() == 5, null);
                    // The department name is prefixed only when more than one agent is returned;
                    // otherwise the plain position is shown in the accent colour.
                    // A chat without a department name also gets the plain position.
                    if (agentArrayList != null && agentArrayList.size() > 1 && !TextUtils.isEmpty(conversation.getDepartmentName())) {
                        String content = conversation.getDepartmentName() + " | " + this.subtextView.getContext().getResources().getString(R.string.livechat_conversation_subtitle_queue_position, positionFormat.format(conversation.getQueuePosition()));
                        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(content);
                        // The bold part starts after the department name plus the three characters
                        // of " | ". For example, with "Sales" the bold covers index 8 to the end,
                        // which is the queue-position text.
                        spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), conversation.getDepartmentName().length() + 3, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        this.subtextView.setText(spannableStringBuilder);
                        this.subtextView.setTextColor(ThemeUtils.getAttrColor(this.subtextView.getContext(), R.attr.siq_conversation_subtitle_textcolor));
                    } else {
                        this.subtextView.setText(this.subtextView.getContext().getResources().getString(R.string.livechat_conversation_subtitle_queue_position, positionFormat.format(conversation.getQueuePosition())));
                        this.subtextView.setTextColor(ThemeUtils.getAttrColor(this.subtextView.getContext(), R.attr.colorAccent));
                    }
                } else if ((ChatUtils.getWaitingTimeout() > 0 && conversation.getStatus() == 1) || conversation.getStatus() == 5) {
                    startCountdown(conversation.getWaitingStartTime(), ChatUtils.getWaitingTimeout());
                }

                // A chat with an attender never keeps a countdown running, including one left from
                // an earlier bind.
                if (conversation.getStatus() == 2 && this.countDownTimer != null) {
                    this.countDownTimer.cancel();
                }
            }
        } else {
            // Finished chats hide the status label, badge and clock, and show the question as the
            // title.
            this.statusView.setVisibility(View.GONE);
            Spannable lastSpannableText = EmojiManager.getInstance().getSpannable(ChatUtils.decodeText(conversation.getQuestion()));
            CharSequence lastMessage;
            // String concatenation turns the spannable into plain text. For example, reference
            // "42" with question "Hi" gives "#42 | Hi".
            if (conversation.getReferenceNumber() != null && conversation.getReferenceNumber().length() > 0) {
                lastMessage = "#" + conversation.getReferenceNumber() + " | " + lastSpannableText;
            } else {
                lastMessage = "" + lastSpannableText;
            }
            this.titleView.setText(lastMessage);
            // Status 3 is always shown as missed. Other finished chats show the attender name, or
            // the missed text when there is no attender.
            if (conversation.getStatus() == 3) {
                this.subtextView.setText(this.subtextView.getContext().getString(R.string.livechat_conversation_subtitle_missed));
                this.subtextView.setTextColor(ThemeUtils.getAttrColor(this.subtextView.getContext(), R.attr.siq_conversation_subtitle_textcolor));
            } else {
                if (conversation.getAttenderName() != null && conversation.getAttenderName().length() > 0) {
                    Spannable spannable = EmojiManager.getInstance().getSpannable(ChatUtils.decodeText(conversation.getAttenderName()));
                    this.subtextView.setText(ChatUtils.getString(spannable));
                    this.subtextView.setTextColor(ThemeUtils.getAttrColor(this.subtextView.getContext(), R.attr.siq_conversation_subtitle_textcolor));
                } else {
                    this.subtextView.setText(this.subtextView.getContext().getString(R.string.livechat_conversation_subtitle_missed));
                    this.subtextView.setTextColor(ThemeUtils.getAttrColor(this.subtextView.getContext(), R.attr.siq_conversation_subtitle_textcolor));
                }
            }

            this.badgeView.setVisibility(View.GONE);
            this.clockView.setVisibility(View.GONE);
        }
        // The time text is set only for a positive timestamp. Otherwise the view keeps the text
        // from the previous binding.
        if (conversation.getLastMessageTime() > 0) {
            this.timeView.setText(TimeFormatter.formatTime(conversation.getLastMessageTime()).trim());
        }

        // The listener captures this bind's conversation, so a tap reports the chat the row
        // currently shows.
        this.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onConversationClick(conversation);
            }
        });
    }

    /**
     * Ticks do not change the row. Only finishing matters.
     */
    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onTimeUpdate(long millisUntilFinished) {
    }

    @Override
    public void onTimerFinish() {
        // Closes the chat if it is still waiting when the countdown runs out
        new Thread() {
            @Override
            public void run() {
                // Looks the chat up by chat id but closes it by conversation id, and only when it
                // is still in status 1 or 5.
                ChatItem storedChat = ChatUtils.getChat(conversation.getChatId());
                if (storedChat != null && (storedChat.getStatus() == 1 || storedChat.getStatus() == 5)) {
                    ChatCloseTask task = new ChatCloseTask(conversation.getConversationId(), true);
                    task.execute();
                }
            }
        }.start();
    }

    /**
     * Stamps the current time as the conversation's updated time and writes it back through the
     * application's content resolver, on the thread that calls this method.
     */
    @Override
    public void onQueueTimerFinish() {
        conversation.setUpdatedTime(TimeUtils.getCurrentTime());
        ContentResolver resolver = LiveChatSdk.getInstance().getApplication().getContentResolver();
        ChatDatabase.INSTANCE.updateChat(resolver, conversation);
    }

    // Statuses 4 and 3 are finished conversations; everything else is ongoing
    private boolean isOngoingStatus(int conversationStatus) {
        return conversationStatus != 4 && conversationStatus != 3;
    }
}
