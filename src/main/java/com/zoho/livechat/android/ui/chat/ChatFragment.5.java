package com.zoho.livechat.android.ui.chat;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.zoho.livechat.android.LiveChatSdk;
import com.zoho.livechat.android.R;
import com.zoho.livechat.android.ViewBotCardImageActivity;
import com.zoho.livechat.android.core.AppConfig;
import com.zoho.livechat.android.core.SessionStore;
import com.zoho.livechat.android.formatting.MessageFormatter;
import com.zoho.livechat.android.json.JsonParser;
import com.zoho.livechat.android.network.ConnectionManager;
import com.zoho.livechat.android.messaging.FormResponseThread;
import com.zoho.livechat.android.messaging.MessageSender;
import com.zoho.livechat.android.model.Attachment;
import com.zoho.livechat.android.model.ChatItem;
import com.zoho.livechat.android.model.ChatMessage;
import com.zoho.livechat.android.model.ChatMessageBuilder;
import com.zoho.livechat.android.model.Department;
import com.zoho.livechat.android.model.FormQuestion;
import com.zoho.livechat.android.model.MessageMeta;
import com.zoho.livechat.android.provider.ChatDatabase;
import com.zoho.livechat.android.provider.MessageContract;
import com.zoho.livechat.android.network.SendMessageThread;
import com.zoho.livechat.android.ui.ChatInputHolder;
import com.zoho.livechat.android.ui.attachment.AttachmentListener;
import com.zoho.livechat.android.ui.attachment.CardActionListener;
import com.zoho.livechat.android.ui.attachment.CardClickListener;
import com.zoho.livechat.android.ui.attachment.ChatCardListener;
import com.zoho.livechat.android.ui.attachment.ChatLinkListener;
import com.zoho.livechat.android.ui.attachment.ChatMenuListener;
import com.zoho.livechat.android.utils.DepartmentUtil;
import com.zoho.livechat.android.utils.FileUtil;
import com.zoho.livechat.android.utils.FormUtil;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.ThemeUtil;
import com.zoho.livechat.android.country.UploadManager;

import java.io.File;
import java.util.Hashtable;
import java.util.Objects;

/**
 * Chat screen fragment: it sends text, card and form messages, asks for chat consent, and shares
 * files into the current chat.
 */
public class ChatFragment extends BaseArticleFragment implements View.OnClickListener, TextWatcher, CardClickListener,
        AttachmentListener, View.OnTouchListener, CardActionListener, ChatLinkListener, ChatCardListener,
        ChatMenuListener {
    private ChatInputHolder views;
    private ChatItem chat;
    public Handler handler;
    /**
     * Conversation id of the last message handed to a MessageSender. It starts as null.
     */
    private String lastConversationId = null;

    private void sendChatMessage(ChatItem chatItem, ChatMessage message, boolean forced, boolean saveMessage) {
        // The input is cleared before anything else, even when the message ends up queued or not
        // sent.
        views.getMessageInput().setText("");
        LiveChatUtil.onInputCleared();
        if (saveMessage) {
            ContentResolver contentResolver = getActivity().getContentResolver();
            ChatDatabase.INSTANCE.insertMessage(contentResolver, message);
            // Insert before refresh, so the refreshed list contains the new message.
            refreshMessageList();
        }
        Department department = DepartmentUtil.getDepartment(chat.getDepartmentId());
        // An offline department with a positive waiting time gets the text queued for that
        // department instead of a sender. This check comes before the send branch, so the send
        // branch is skipped in that case.
        if (department != null && !department.isOnline() && LiveChatUtil.getWaitingTime() > 0L) {
            queueForOfflineDepartment(chat.getChatId(), chat.getConversationId(), message.getMessage());
        } else if (!Objects.equals(lastConversationId, chat.getConversationId()) && chatItem.getDepartmentId() != null) {
            int status = message.getStatus();
            MessageContract.Status failure = MessageContract.Status.FAILURE;
            // Neither this message nor the last stored message of the chat may be in FAILURE;
            // otherwise nothing is sent, and lastConversationId stays unchanged so a later call
            // can still send.
            if (status != failure.value()
                    && LiveChatUtil.getLastMessage(chatItem.getChatId()).getStatus() != failure.value()) {
                MessageSender sender = new MessageSender(chatItem, message, chat.getStatus() == 5, forced);
                if (ConnectionManager.getStatus() == ConnectionManager.State.CONNECTED) {
                    sender.send();
                } else {
                    // Not connected yet: the sender is queued and sent later
                    SessionStore.ensureQueue();
                    SessionStore.enqueue(sender);
                }
                lastConversationId = chat.getConversationId();
            }
        }
    }

    private void acceptConsentAndStart(ChatItem chatItem) {
        saveConsent();
        startChat(chatItem);
    }

    private void saveDraft() {
        ChatItem chat = this.chat;
        if (chat != null && chat.getStatus() != 4 && !LiveChatUtil.isChatConsentRequired()) {
            String draft = views.getMessageInput().getText().toString();
            // Blank drafts are not stored, so an existing draft is not overwritten by whitespace.
            if (draft.trim().length() > 0) {
                this.chat.setDraft(draft);
                // The database is written only while the fragment still has a context.
                if (getContext() != null) {
                    ChatDatabase.INSTANCE.updateChat(getContext().getContentResolver(), this.chat);
                }
            }
        }
    }

    private void showConsentDialog(String draft, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.siq_dialog_textview, null);
        builder.setView(view);
        builder.setTitle(getString(R.string.livechat_gdpr_chatconsent_title));
        TextView textView = (TextView) view.findViewById(R.id.siq_dialog_textview);
        textView.setTypeface(AppConfig.getRegularFont());
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        String consentText = getString(R.string.livechat_gdpr_chatconsent);
        String learnMoreText = getString(R.string.livechat_gdpr_learnmore);
        String policyUrl = LiveChatUtil.getGdprPolicyUrl();
        if (TextUtils.isEmpty(policyUrl)) {
            textView.setText(consentText);
        } else {
            // The link covers only the learn-more part. It starts one past the consent text to
            // skip the joining space: with a 6-character consent text, the link runs from index 7
            // to the end.
            SpannableString spannable = new SpannableString(consentText + " " + learnMoreText);
            spannable.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    LiveChatUtil.openUrl(policyUrl);
                }

                @Override
                public void updateDrawState(TextPaint paint) {
                    super.updateDrawState(paint);
                    // -16777216 is 0xFF000000 as an ARGB color int.
                    paint.setColor(-16777216);
                    paint.setUnderlineText(true);
                }
            }, consentText.length() + 1, spannable.length(), 33);
            spannable.setSpan(new ForegroundColorSpan(ThemeUtil.getAccentColor(getActivity())),
                    consentText.length() + 1, spannable.length(), 18);
            textView.setText(spannable);
        }
        // Cancelling and declining both put the draft back into the input, so the visitor's text
        // is not lost when consent is refused.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                ChatFragment fragment = ChatFragment.this;
                fragment.restoreText(fragment.views.getMessageInput(), draft);
            }
        });
        builder.setPositiveButton(R.string.livechat_gdpr_chatconsent_accept, listener);
        builder.setNegativeButton(R.string.livechat_gdpr_chatconsent_decline, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                ChatFragment fragment = ChatFragment.this;
                fragment.restoreText(fragment.views.getMessageInput(), draft);
                dialogInterface.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        // The buttons are colored in onShow because AlertDialog.getButton returns null until the
        // dialog is shown.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                Context context = ChatFragment.this.getContext();
                int colorAccent = R.attr.colorAccent;
                button.setTextColor(ThemeUtil.getColorFromAttr(context, colorAccent));
                dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setTextColor(ThemeUtil.getColorFromAttr(ChatFragment.this.getContext(), colorAccent));
            }
        });
        dialog.show();
    }

    private void sendFormAnswer(String answer, ContentResolver resolver, boolean addMessage) {
        long time = SessionStore.currentTimeMillis();
        if (addMessage) {
            ChatMessage message = new ChatMessageBuilder(chat.getConversationId(), chat.getChatId(), 2,
                    LiveChatUtil.getVisitorId(), time, time, MessageContract.Status.NOTSENT.value()).message(answer)
                    .messageUid("" + time).senderName(LiveChatUtil.getSenderName()).build();
            ChatDatabase.INSTANCE.insertMessage(resolver, message);
        }
        FormQuestion question = FormUtil.getCurrentQuestion();
        if (question != null) {
            // The answered field's key decides which visitor detail is stored
            String fieldKey = question.getInput().getField().getName();
            if (fieldKey.equalsIgnoreCase("visitor_name")) {
                LiveChatSdk.Visitor.setName(answer);
            } else if (fieldKey.equalsIgnoreCase("visitor_email")) {
                LiveChatSdk.Visitor.setEmail(answer);
            } else if (fieldKey.equalsIgnoreCase("visitor_phone")) {
                LiveChatSdk.Visitor.setContactNumber(answer);
            }
        }
        refreshMessageList();
        // The fragment is the thread's listener, so the result comes back to this fragment.
        FormResponseThread thread = new FormResponseThread(chat, LiveChatUtil.getAccessKey(), answer);
        thread.setListener(this);
        thread.start();
    }

    private boolean canAttach() {
        boolean chatEnabled = AppConfig.isChatEnabled();
        boolean result = false;
        if (chatEnabled) {
            boolean allowed;
            // An active form skips the chat-status check, so attaching is offered during a form
            // even with no chat.
            if (!FormUtil.isFormActive()) {
                ChatItem chat = this.chat;
                if (chat == null || chat.getStatus() == 7 || this.chat.getStatus() == 6 || this.chat.getStatus() == 3
                        || this.chat.getStatus() == 4) {
                    allowed = false;
                } else {
                    allowed = true;
                }
            } else {
                allowed = true;
            }
            if (allowed) {
                allowed = !isInputBlocked();
            }
            if (allowed) {
                if (!LiveChatUtil.isInputRestricted()) {
                    ChatItem chat = this.chat;
                    // A chat whose id is still "temp_chid" cannot take attachments.
                    if (chat != null && "temp_chid".equalsIgnoreCase(chat.getChatId())) {
                        allowed = false;
                    }
                } else {
                    allowed = false;
                }
                ChatItem chat = this.chat;
                if (chat != null) {
                    ChatMessage lastMessage = LiveChatUtil.getLastMessage(chat.getChatId());
                    // A last message of type 23 blocks attaching. result is still false at this
                    // point.
                    if (lastMessage != null && lastMessage.getMessageType() == 23) {
                        return result;
                    }
                }
            }
            result = allowed;
        }
        return result;
    }

    private void sendMessage(String text) {
        sendMessage(text, null);
    }

    private boolean isAttachAllowed() {
        return canAttach();
    }

    private void sendMessage(String text, Hashtable cardData) {
        // Nothing happens for null text or when not CONNECTED. The connection is checked again
        // before the thread starts, because it can drop while the message is stored.
        if (text != null && ConnectionManager.getStatus() == ConnectionManager.State.CONNECTED) {
            if (views.getRecyclerView() != null) {
                views.getRecyclerView().h1(0);
            }
            long time = SessionStore.currentTimeMillis();
            MessageMeta meta = null;
            int messageType;
            if (cardData != null) {
                try {
                    Hashtable metaData = new Hashtable<>();
                    Hashtable card = new Hashtable<>();
                    // Only "type" and "value" are copied into card_data. "value" is read as a
                    // string and parsed as JSON.
                    if (cardData.containsKey("type")) {
                        card.put("type", cardData.get("type"));
                    }
                    if (cardData.containsKey("value")) {
                        card.put("value", JsonParser.parse(LiveChatUtil.getString(cardData.get("value"))));
                    }
                    metaData.put("card_data", card);
                    meta = new MessageMeta(metaData);
                    messageType = meta.getMessageType(2);
                } catch (Exception e) {
                    LiveChatUtil.log(e);
                    messageType = 2;
                }
            } else {
                messageType = 2;
            }
            ChatMessage message = new ChatMessageBuilder(chat.getConversationId(), chat.getChatId(), messageType,
                    LiveChatUtil.getVisitorId(), time, time, MessageContract.Status.NOTSENT.value()).message(text)
                    .messageUid("" + time).senderName(LiveChatUtil.getSenderName()).build();
            if (meta != null) {
                message.setMeta(meta);
            }
            chat.setLastMessage(text);
            chat.setLastMessageTime(time);
            ContentResolver contentResolver = getActivity().getContentResolver();
            // The message is written as NOTSENT before the send thread starts, so it is kept even
            // if the send never happens.
            ChatDatabase.INSTANCE.insertMessage(contentResolver, message);
            if (ConnectionManager.getStatus() == ConnectionManager.State.CONNECTED) {
                new SendMessageThread(chat.getChatId(), message, cardData, chat.getAttenderId()).start();
            }
        }
    }

    private boolean canSend() {
        boolean chatEnabled = AppConfig.isChatEnabled();
        boolean result = false;
        if (chatEnabled) {
            if (chat != null) {
                boolean allowed;
                // Outside input restriction and status 6, the text must be non-blank and the
                // connection CONNECTED. Otherwise non-blank text is enough here.
                if (!LiveChatUtil.isInputRestricted() && chat.getStatus() != 6
                        ? ConnectionManager.getStatus() == ConnectionManager.State.CONNECTED
                        && views.getMessageInput().getText().toString().trim().length() > 0
                        : views.getMessageInput().getText().toString().trim().length() > 0) {
                    allowed = true;
                } else {
                    allowed = false;
                }
                if (allowed) {
                    allowed = !isInputBlocked();
                }
                if (allowed) {
                    ChatMessage lastMessage = LiveChatUtil.getLastMessage(chat.getChatId());
                    // Even when allowed, sending is refused if the last message has type 23, or if
                    // input is restricted and the last message came from this visitor.
                    if (lastMessage != null && (LiveChatUtil.isInputRestricted()
                            && LiveChatUtil.getVisitorId().equalsIgnoreCase(lastMessage.getSender())
                            || lastMessage.getMessageType() == 23)) {
                        return result;
                    }
                    return allowed;
                }
                // When the checks above fail, status 1 still allows sending, but only with a
                // visitor id and non-blank text. Every other status returns false.
                if (chat.getStatus() != 1) {
                    return allowed;
                }
                if (LiveChatUtil.getVisitorId() == null
                        || views.getMessageInput().getText().toString().trim().length() <= 0) {
                    return result;
                }
            } else if (LiveChatUtil.getVisitorId() == null
                    || views.getMessageInput().getText().toString().trim().length() <= 0) {
                return result;
            }
            result = true;
        }
        return result;
    }

    private void updateAttachButton() {
        if (isAttachmentEnabled()) {
            // The button is 50 dp wide when file sharing is on and 0 dp when it is off. Setting
            // the width to 0 hides it without removing it from the layout.
            views.getAttachButton().getLayoutParams().width = AppConfig.dpToPx(50.0F);
            if (canAttach()) {
                views.getAttachButton().setOnClickListener(this);
                LiveChatUtil.applySelectableBackground(views.getAttachButton());
                views.getAttachIcon().setAlpha(1.0F);
            } else {
                views.getAttachButton().setOnClickListener(null);
                views.getAttachButton().setClickable(false);
                views.getAttachButton().setBackgroundResource(0);
                views.getAttachIcon().setAlpha(0.38F);
            }
        } else {
            views.getAttachButton().getLayoutParams().width = AppConfig.dpToPx(0.0F);
            views.getAttachButton().setOnClickListener(null);
            views.getAttachButton().setClickable(false);
            views.getAttachButton().setBackgroundResource(0);
        }
    }

    private boolean isAttachmentEnabled() {
        return LiveChatUtil.isFileSharingEnabled();
    }

    private void saveConsent() {
        SharedPreferences.Editor editor = AppConfig.getPreferences().edit();
        editor.putBoolean("chat_gdpr_consent", true);
        // apply() writes the preference in the background. The in-memory value is visible at once
        // to the getBoolean check in checkConsentAndStart.
        editor.apply();
        if (chat != null) {
            ChatDatabase.INSTANCE.updateChat(getActivity().getContentResolver(), chat);
        }
    }

    private boolean canCaptureMedia() {
        // Media capture needs all three conditions: file sharing, device support, and capture
        // enabled.
        return isAttachmentEnabled() && isCaptureSupported() && LiveChatUtil.isMediaCaptureEnabled();
    }

    private void restoreText(EditText editText, String text) {
        editText.setText(text);
        // The cursor is placed after the restored text.
        editText.setSelection(editText.length());
    }

    private void syncMessagesAsync(boolean refresh) {
        // syncMessages runs on the shared executor, not on the calling thread.
        LiveChatUtil.getExecutor().submit(() -> {
            syncMessages(refresh);
        });
    }

    private void checkConsentAndStart(ChatItem chatItem, int type) {
        boolean consentGiven = AppConfig.getPreferences().getBoolean("chat_gdpr_consent", false);
        // Only type 1 asks for consent, and only until the chat_gdpr_consent preference is set.
        // After that, the chat starts directly.
        if (type == 1 && !consentGiven) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View view = getActivity().getLayoutInflater().inflate(R.layout.siq_dialog_textview, null);
            builder.setView(view);
            builder.setTitle(getString(R.string.livechat_gdpr_chatconsent_title));
            TextView textView = (TextView) view.findViewById(R.id.siq_dialog_textview);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            String consentText = getString(R.string.livechat_gdpr_chatconsent);
            String learnMoreText = getString(R.string.livechat_gdpr_learnmore);
            String policyUrl = LiveChatUtil.getGdprPolicyUrl();
            if (TextUtils.isEmpty(policyUrl)) {
                textView.setText(consentText);
            } else {
                SpannableString spannable = new SpannableString(consentText + " " + learnMoreText);
                spannable.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        LiveChatUtil.openUrl(policyUrl);
                    }

                    @Override
                    public void updateDrawState(TextPaint paint) {
                        super.updateDrawState(paint);
                        paint.setColor(-16777216);
                        paint.setUnderlineText(true);
                    }
                }, consentText.length() + 1, spannable.length(), 33);
                spannable.setSpan(new ForegroundColorSpan(ThemeUtil.getAccentColor(getActivity())),
                        consentText.length() + 1, spannable.length(), 18);
                textView.setText(spannable);
            }
            builder.setPositiveButton(R.string.livechat_gdpr_chatconsent_accept, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    ChatFragment.this.acceptConsentAndStart(chatItem);
                }
            });
            builder.setNegativeButton(R.string.livechat_gdpr_chatconsent_decline, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // Declining marks the chat status 7 and clears its question instead of
                    // starting it.
                    chatItem.setStatus(7);
                    chatItem.setQuestion("");
                    ContentResolver contentResolver = LiveChatSdk.getInstance().getContext().getContentResolver();
                    ChatDatabase.INSTANCE.updateChat(contentResolver, ChatFragment.this.chat);
                    dialogInterface.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                            .setTextColor(ThemeUtil.getAccentColor(ChatFragment.this.getContext()));
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                            .setTextColor(ThemeUtil.getAccentColor(ChatFragment.this.getContext()));
                }
            });
            dialog.show();
        } else {
            acceptConsentAndStart(chatItem);
        }
    }

    private void sendWithConsent(ChatItem chatItem, ChatMessage message, boolean forced, boolean saveMessage) {
        if (LiveChatUtil.isChatConsentRequired()) {
            // Consent is saved and the message sent only from the positive button. Declining
            // leaves the message unsent.
            showConsentDialog(message.getMessage(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    ChatFragment.this.saveConsent();
                    ChatFragment.this.sendChatMessage(chatItem, message, forced, saveMessage);
                }
            });
        } else {
            sendChatMessage(chatItem, message, forced, saveMessage);
        }
    }

    @Override
    public void onCardImageClick(ChatMessage message, int position) {
        try {
            LiveChatUtil.hideKeyboard(views.getMessageInput());
            Intent intent = new Intent(getContext(), ViewBotCardImageActivity.class);
            intent.putExtra("IMAGEDNAME",
                    MessageFormatter.getInstance().format(LiveChatUtil.decodeText(message.getDisplayName())).toString());
            intent.putExtra("IMAGETIME", message.getTime());
            intent.putExtra("IMAGEID", message.getMessageId());
            // A bad position, or a message without card meta or images, throws. The exception is
            // logged and no activity opens.
            Hashtable image = (Hashtable) message.getMeta().getDisplayCard().getImages().get(position);
            intent.putExtra("IMAGEURI", LiveChatUtil.getString(image.get("image")));
            intent.putExtra("position", position);
            intent.putExtra("id", LiveChatUtil.getString(image.get("id")));
            startActivity(intent);
        } catch (Exception e) {
            LiveChatUtil.log(e);
        }
    }

    public String getMimeTypeFromResolver(Uri uri) {
        if (uri.getScheme().equalsIgnoreCase("file")) {
            return uri.getLastPathSegment();
        }
        if (uri.getScheme().equalsIgnoreCase("content")) {
            String[] projection = {"mime_type"};
            Cursor cursor = null;
            try {
                cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
                // getColumnIndexOrThrow and a null cursor both throw. Both are caught and logged,
                // and the method then falls through to "".
                int columnIndex = cursor.getColumnIndexOrThrow("mime_type");
                cursor.moveToFirst();
                return cursor.getString(columnIndex);
            } catch (Exception e) {
                LiveChatUtil.log(e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        // Any scheme other than file or content, or a failed query, gives "" rather than null.
        return "";
    }

    public void shareFile(File file, String fileName, String mimeType, long size) {
        try {
            // Files over 50,000,000 bytes (50 MB, about 47.7 MiB) only get a toast and are neither
            // moved nor uploaded.
            if (size <= 50000000L) {
                long time = SessionStore.currentTimeMillis();
                FileUtil fileUtil = FileUtil.INSTANCE;
                // The target name is made unique with the current time, and the same time is used
                // for the attachment and the message uid.
                File target = fileUtil.getFile(fileUtil.getUniqueFileName(fileName, time));
                file.renameTo(target);
                // Only the image bounds are read here, not the pixels
                BitmapFactory.Options options = new BitmapFactory.Options();
                // With inJustDecodeBounds, decodeFile returns no bitmap and only fills outWidth
                // and outHeight. For a file it cannot decode, both stay -1.
                options.inJustDecodeBounds = true;
                options.inInputShareable = false;
                options.inPurgeable = true;
                options.inPreferredConfig = Bitmap.Config.ALPHA_8;
                options.inDither = true;
                BitmapFactory.decodeFile(target.getAbsolutePath(), options);
                Hashtable<String, String> dimensions = fileUtil.getImageDimensions(options.outWidth, options.outHeight);
                Attachment attachment = new Attachment(mimeType, null, dimensions, size, fileName,
                        target.getAbsolutePath(), time);
                ContentResolver contentResolver = LiveChatSdk.getInstance().getContext().getContentResolver();
                ChatItem chat = this.chat;
                // Without a usable chat (none, status 7 or status 6), the attachment is held as
                // pending and the visitor is asked first. Only the last branch uploads.
                if (chat == null) {
                    askFileShareWithoutChat(getString(R.string.livechat_messages_sharefile_ques));
                    SessionStore.setPendingFile(attachment);
                    refreshMessageList();
                } else if (chat.getStatus() == 7) {
                    askFileShareAfterEnded(getString(R.string.livechat_messages_sharefile_ques));
                    SessionStore.setPendingFile(attachment);
                    refreshMessageList();
                    scrollToLatest();
                } else if (this.chat.getStatus() == 6) {
                    askFileShareAfterMissed(getString(R.string.livechat_messages_sharefile_ques));
                    SessionStore.setPendingFile(attachment);
                    refreshMessageList();
                } else {
                    ChatMessage message = new ChatMessageBuilder(this.chat.getConversationId(), this.chat.getChatId(),
                            3, LiveChatUtil.getVisitorId(), time, time, MessageContract.Status.SENDING.value())
                            .senderName(LiveChatUtil.getSenderName()).messageUid("" + time).attachment(attachment)
                            .build();
                    // The message is stored as SENDING before the upload starts, so the list shows
                    // it at once.
                    ChatDatabase.INSTANCE.syncMessage(contentResolver, message);
                    refreshMessageList();
                    scrollToLatest();
                    UploadManager.getInstance().upload(this.chat, target.getAbsolutePath(), message, false);
                }
            } else {
                Toast.makeText(LiveChatSdk.getInstance().getContext(),
                        R.string.livechat_messages_alert_upload_filesizeexceed, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            LiveChatUtil.log(e);
        }
    }

    @Override
    public void onCopyMessage(ChatMessage message) {
        // Only message types 2 and 1 are copied. The message text serves as both the clip label
        // and the clip content.
        if (message.getMessageType() == 2 || message.getMessageType() == 1) {
            if (getActivity() != null) {
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService("clipboard");
                ClipData data = ClipData.newPlainText(message.getMessage(), message.getMessage());
                if (clipboard != null) {
                    clipboard.setPrimaryClip(data);
                }
            }
            Toast.makeText(getContext(), R.string.livechat_messages_action_copy_success, Toast.LENGTH_SHORT).show();
        }
    }

    public String getMimeType(Uri uri) {
        // The extension is taken from the URI text and lowercased, so ".../photo.JPG" becomes
        // "jpg". With no extension the lookup yields null and the content resolver is asked
        // instead.
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        return mimeType == null ? getMimeTypeFromResolver(uri) : mimeType;
    }
}
