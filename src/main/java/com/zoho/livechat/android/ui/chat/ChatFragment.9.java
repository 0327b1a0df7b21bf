package com.zoho.livechat.android.ui.chat;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;

import com.zoho.livechat.android.LiveChatSdk;
import com.zoho.livechat.android.R;
import com.zoho.livechat.android.api.PendingUpload;
import com.zoho.livechat.android.common.TimeUtils;
import com.zoho.livechat.android.common.UiUtils;
import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.country.CustomTypefaceSpan;
import com.zoho.livechat.android.country.FileStorage;
import com.zoho.livechat.android.country.ThemeUtils;
import com.zoho.livechat.android.country.UploadManager;
import com.zoho.livechat.android.emoji.EmojiManager;
import com.zoho.livechat.android.network.ConnectionManager;
import com.zoho.livechat.android.network.SendMessageThread;
import com.zoho.livechat.android.model.Attachment2;
import com.zoho.livechat.android.model.ChatItem;
import com.zoho.livechat.android.model.ChatMessage2;
import com.zoho.livechat.android.model.ChatMessageBuilder;
import com.zoho.livechat.android.presence.ChatCloseTask;
import com.zoho.livechat.android.presence.DraftSaveTask;
import com.zoho.livechat.android.presence.EndChatTask;
import com.zoho.livechat.android.provider.ChatDatabase;
import com.zoho.livechat.android.provider.MessageContract;
import com.zoho.livechat.android.ui.ChatInputHolder;
import com.zoho.livechat.android.ui.attachment.AttachmentListener;
import com.zoho.livechat.android.ui.attachment.CardActionListener;
import com.zoho.livechat.android.ui.attachment.CardClickListener;
import com.zoho.livechat.android.ui.attachment.ChatCardListener;
import com.zoho.livechat.android.ui.attachment.ChatLinkListener;
import com.zoho.livechat.android.ui.attachment.ChatMenuListener;
import com.zoho.livechat.android.ui.customviews.ZoomableImageView;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ChatFragment extends BaseArticleFragment implements View.OnClickListener, TextWatcher, CardClickListener, AttachmentListener, View.OnTouchListener, CardActionListener, ChatLinkListener, ChatCardListener, ChatMenuListener {

    public Handler handler;
    private ActionBar actionBar;
    private ChatItem chat;
    private ChatInputHolder views;
    private MessageHandler timerHandler;
    private String draftText = "";

    private long lastActivityTime = 0;

    private int messageCount = 0;
    private int maxTickCount = 3600;
    private boolean hasPendingSend = false;

    public void updateTitle() {
        // The "#ref | " prefix appears only when a reference id is set. For example, reference 123
        // with title Help shows "#123 | Help".
        if (chat != null && (chat.getStatus() == 3 || chat.getStatus() == 4)) {
            Spannable spannable = EmojiManager.getInstance().parse(ChatUtils.decodeText(chat.getTitle()));
            String title = (chat.getReferenceId() != null && chat.getReferenceId().length() > 0) ? ("#" + chat.getReferenceId() + " | " + spannable) : ("" + spannable);
            actionBar.D(title);
        } else {
            // The waiting-details subtitle applies only to the placeholder chat ids, or to the
            // proactive id while proactive chat is enabled.
            if (ChatUtils.isWaitingDetailsEnabled() && chat != null && (chat.getStatus() == 5 || chat.getStatus() == 1) && (chat.getChatId().equals("temp_chid") || chat.getChatId().equals("trigger_temp_chid") || (chat.getChatId().equalsIgnoreCase(UiUtils.getPreferences().getString("proactive_chid", "")) && ChatUtils.isProactiveChatEnabled()))) {
                actionBar.C(R.string.livechat_conversation_subtitle_waiting_details);
            } else if (chat != null && (chat.getStatus() == 1 || chat.getStatus() == 5) && (chat.getAttenderId() == null || (chat.getAttenderId() != null && chat.getAttenderId().length() == 0)) && !(chat.getChatId().equals("temp_chid") || chat.getChatId().equals("trigger_temp_chid"))) {
                actionBar.C(R.string.livechat_operator_waiting_response);
            } else if (chat != null && ChatUtils.emptyIfNull(chat.getAttenderName()).length() > 0) {
                Spannable spannable = EmojiManager.getInstance().parse(ChatUtils.decodeText(chat.getAttenderName()));
                actionBar.D(spannable);
            } else {
                if (com.zoho.livechat.android.LiveChatSdk.AttenderInfo.getChatTitle() != null) {
                    actionBar.D(com.zoho.livechat.android.LiveChatSdk.AttenderInfo.getChatTitle());
                } else {
                    actionBar.C(R.string.livechat_messages_title);
                }
            }
        }
    }

    @Override
    public void onStopped() {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    private class MessageHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {

            // Each tick is rescheduled 100 ms later, so the 3600-tick cap bounds the timer at
            // about 3600 × 100 ms = 360 s, or six minutes, plus any handler delay. Ticks stop once
            // hasPendingSend turns false.
            if (messageCount <= maxTickCount && hasPendingSend) {

                // The elapsed milliseconds are formatted as a Date counted from the epoch. UTC
                // keeps the local offset from being added. For example, 83450 ms shows as
                // "1:23.450", because SS pads milliseconds to two digits but never cuts them
                // short.
                SimpleDateFormat formatter = new SimpleDateFormat("m:ss.SS", Locale.getDefault());     // Create a date formatter with the special pattern
                TimeZone timeZone = TimeZone.getTimeZone("UTC");               // Set the time zone to UTC
                formatter.setTimeZone(timeZone);
                String result = formatter.format(new Date(System.currentTimeMillis() - lastActivityTime));
                views.getTimerView().setText(result);
                messageCount++;
                timerHandler.sendEmptyMessageDelayed(0, 100);
            }

            // When the counter reaches the cap, a synthetic ACTION_UP is sent to the record button
            // so recording ends as if the user had let go.
            if (messageCount >= maxTickCount) {
                try {
                    MotionEvent motionEvent = MotionEvent.obtain(
                            SystemClock.uptimeMillis(),
                            SystemClock.uptimeMillis() + 100,
                            MotionEvent.ACTION_UP,
                            0,
                            0,
                            0
                    );
                    views.getRecordButton().dispatchTouchEvent(motionEvent);
                } catch (Exception e) {
                    ChatUtils.logException(e);
                }
            }
        }
    }

    private class DraftSaveHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // With no chat yet, polling goes on every 3 s without saving, so a chat that appears
            // later is picked up.
            if (chat == null) {
                sendEmptyMessageDelayed(0, 3000);
                return;
            }
            String text = views.getMessageInput().getText().toString().trim();
            // A save happens only when the trimmed text differs from the last saved draft,
            // ignoring case. Edits that change only case are therefore never saved.
            if (!draftText.equalsIgnoreCase(text)) {
                new DraftSaveTask(chat.getVisitorChatId(), text, ChatUtils.getSessionId(), chat.getChatId()).execute();
                draftText = text;
            }
            sendEmptyMessageDelayed(0, 3000);
        }
    }

    private class RefreshHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            updateInputVisibility();
        }
    }

    public void showSharePreview(final String fileName, final String mimeType, final InputStream stream, final Uri uri) {
        try {

            // These are one-element arrays so the click listener can read values set after the
            // listener is created, since captured locals must be effectively final.
            final File[] previewFile = {null};
            // The size is read before anything consumes the stream. available() gives only the
            // bytes readable without blocking, so it is an estimate.
            final long[] size = {stream.available()};

            LayoutInflater inflater = (LayoutInflater) O().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View chatImagePreview = inflater.inflate(R.layout.siq_image_preview, null);
            ZoomableImageView siq_imagepreview = chatImagePreview.findViewById(R.id.siq_imagepreview);

            final ImageView back_button = chatImagePreview.findViewById(R.id.siq_imgpreview_back);
            FrameLayout send_frame = chatImagePreview.findViewById(R.id.siq_imagepreview_send_layout);
            send_frame.setBackground(ThemeUtils.createBackground(1, ThemeUtils.getAttrColor(send_frame.getContext(), R.attr.siq_chat_screenshot_preview_icon_background_color)));
            final ImageView send_button = chatImagePreview.findViewById(R.id.siq_imagepreview_send_icon);
            send_button.setImageDrawable(ChatUtils.getColoredDrawable(send_frame.getContext(), R.drawable.salesiq_vector_send, -1));
            TextView title = chatImagePreview.findViewById(R.id.siq_imgpreview_title);
            Typeface face = UiUtils.getTypeface();
            CustomTypefaceSpan boldSpan = new com.zoho.livechat.android.country.CustomTypefaceSpan(face);
            SpannableString boldString = new SpannableString(title.getContext().getString(R.string.livechat_messages_sharescreenshot));
            boldString.setSpan(boldSpan, 0, boldString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            title.setText(boldString);

            if (mimeType.contains("image")) {

                boldSpan = new com.zoho.livechat.android.country.CustomTypefaceSpan(face);
                boldString = new SpannableString(title.getContext().getString(R.string.livechat_messages_shareimage));
                boldString.setSpan(boldSpan, 0, boldString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                title.setText(boldString);

                // Images are copied to a file now, and both the preview and the later upload use
                // that file. Other types keep the open stream until send.
                previewFile[0] = FileStorage.INSTANCE.saveImage(stream, FileStorage.INSTANCE.buildFileName(fileName, TimeUtils.currentTime()));
                siq_imagepreview.setImageDrawable(Drawable.createFromPath(previewFile[0].getAbsolutePath()));
            } else {
                boldSpan = new com.zoho.livechat.android.country.CustomTypefaceSpan(face);
                boldString = new SpannableString(title.getContext().getString(R.string.livechat_messages_option_sharefile));
                boldString.setSpan(boldSpan, 0, boldString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                title.setText(boldString);

                siq_imagepreview.setImageDrawable(AppCompatResources.getDrawable(siq_imagepreview.getContext(), R.drawable.salesiq_fileicon));

            }

            WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
            wmParams.height = UiUtils.getScreenHeight();
            wmParams.width = UiUtils.getScreenWidth();
            wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
            // NOT_FOCUSABLE together with NOT_TOUCH_MODAL keeps key focus off the overlay and
            // passes touches outside it to the windows behind.
            int flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            wmParams.flags = flags;

            WindowManager windowManager = (WindowManager) O().getSystemService(Context.WINDOW_SERVICE);
            windowManager.addView(chatImagePreview, wmParams);

            back_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    windowManager.removeViewImmediate(chatImagePreview);
                }
            });
            send_frame.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The overlay is removed before uploading, so it is gone even if the upload
                    // throws.
                    windowManager.removeViewImmediate(chatImagePreview);
                    try {
                        if (mimeType.contains("image"))
                            uploadFile(previewFile[0], fileName, mimeType, size[0]);
                        else
                            uploadFile(fileName, mimeType, stream, size[0], false);
                    } catch (Exception e) {
                        ChatUtils.logException(e);
                    }
                }
            });

        } catch (Exception e) {
            ChatUtils.logException(e);
        }
    }

    @Override
    public void sendTextMessage(String message, boolean showTimer) {
        if (!UiUtils.isConnected()) {
            Toast.makeText(V(), R.string.livechat_common_nointernet, Toast.LENGTH_SHORT).show();
            return;
        }
        if (this.views != null && views.getMessageInput() != null) {
            ChatUtils.hideKeyboard(views.getMessageInput());
        }
        ContentResolver cr = O().getContentResolver();
        long time = TimeUtils.currentTime();
        // The message is stored as NOTSENT before any network call, with an id built from the
        // current time, so it shows at once and the send thread can find it.
        ChatMessage2 msg = new ChatMessageBuilder(chat.getConversationId(), chat.getChatId(), 2, ChatUtils.getSender(), time, time, MessageContract.MessageStatus.NOTSENT.getValue()).setMessage(message).setMessageId("" + time).setSenderName(ChatUtils.getVisitorName()).build();
        ChatDatabase.INSTANCE.insertMessage(cr, msg);
        refreshChatState();

        String chid = UiUtils.getPreferences().getString("proactive_chid", null);
        // This local chat hides the field. The stored message uses the field's ids, while the send
        // thread gets the proactive chat if that is enabled, else the temp_chid chat, else the
        // trigger_temp_chid chat. The chat passed on can still be null.
        ChatItem chat = null;
        if (chid != null && ChatUtils.isProactiveChatEnabled()) {
            chat = ChatUtils.getChat(chid);
        }
        if (chat == null) {
            chat = ChatUtils.getChat("temp_chid");
        }
        if (chat == null) {
            chat = ChatUtils.getChat("trigger_temp_chid");
        }

        SendMessageThread smt = new SendMessageThread(chat, ChatUtils.getVisitorId(), String.valueOf(showTimer));
        smt.setListener(this);
        smt.start();
    }

    public void showEndChatDialog() {
        String message = s0(R.string.livechat_messages_endchat_confirmation);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(ThemeUtils.getAttrColor(V(), android.R.attr.textColorPrimary));
        SpannableStringBuilder spannableString = new SpannableStringBuilder(message);
        spannableString.setSpan(colorSpan, 0, message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        AlertDialog.Builder mBuilder = new AlertDialog.Builder(O());
        mBuilder.i(spannableString);
        mBuilder.o(R.string.livechat_messages_option_endchat, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Connectivity is checked when the button is pressed, not when the dialog opens.
                if (!UiUtils.isConnected()) {
                    Toast.makeText(LiveChatSdk.getInstance().getContext(), R.string.livechat_common_nointernet, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (chat != null) {
                    if (PendingUpload.enabled) {
                        LiveChatSdk.getInstance().clearPendingState();
                    }
                    // The end or close request runs on the connection executor to stay off the
                    // main thread. The chat field is read when the runnable runs.
                    ConnectionManager.getInstance().getExecutor().submit(new Runnable() {
                        public void run() {
                            // Status 2 ends the chat. Every other status closes it instead.
                            if (chat.getStatus() == 2) {
                                EndChatTask task = new EndChatTask();
                                task.execute(chat.getVisitorChatId());
                            } else {
                                ChatCloseTask task = new ChatCloseTask(chat.getVisitorChatId(), false);
                                task.execute();
                            }
                        }
                    });
                }
                if (O() != null) {
                    O().invalidateOptionsMenu();
                }
                dialog.dismiss();
            }
        });
        mBuilder.j(R.string.livechat_requestlog_negative_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
                dialog.dismiss();
            }
        });
        final AlertDialog dialog = mBuilder.a();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override

            public void onShow(DialogInterface dialogInterface) {

                // The buttons are styled in onShow because AlertDialog creates them only when the
                // dialog is shown.
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ThemeUtils.getAttrColor(V(), R.attr.colorAccent));

                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ThemeUtils.getAttrColor(V(), R.attr.colorAccent));

                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTypeface(UiUtils.getTypeface());

                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(UiUtils.getTypeface());

            }

        });
        dialog.show();
        // The message view exists only after show(), so it is looked up here and null-checked.
        TextView textView = (TextView) dialog.findViewById(android.R.id.message);
        Typeface face = UiUtils.getTypeface();
        if (textView != null) {
            textView.setTypeface(face);
        }
    }

    public void uploadFile(String fileName, String contentType, InputStream stream, long size, boolean showSnapScreen) {
        try {

            // The limit is inclusive and counted in decimal bytes. A file of 50,000,000 bytes
            // passes, and one of 50,000,001 is refused.
            if (size <= 50000000L) {
                long time = TimeUtils.currentTime();
                String path = FileStorage.INSTANCE.saveFile(stream, FileStorage.INSTANCE.buildFileName(fileName, time));
                Attachment2 attachment = new Attachment2(contentType, null, null, size, fileName, path, time);
                ContentResolver cr = LiveChatSdk.getInstance().getApplication().getContentResolver();
                // When the chat is missing or in status 7 or 6, a question text is sent first and
                // the attachment is parked as pending. It is uploaded later, not here.
                if (chat == null) {
                    startNewChat(s0(R.string.livechat_messages_sharefile_ques));
                    TimeUtils.setPendingAttachment(attachment);
                    refreshChatState();
                } else if (chat.getStatus() == 7) {
                    sendProactiveReply(s0(R.string.livechat_messages_sharefile_ques));
                    TimeUtils.setPendingAttachment(attachment);
                    refreshChatState();
                    updateInputVisibility();
                } else if (chat.getStatus() == 6) {
                    sendTextMessage2(s0(R.string.livechat_messages_sharefile_ques));
                    TimeUtils.setPendingAttachment(attachment);
                    refreshChatState();
                } else {
                    // "audio" is checked before "video". Any other content type falls back to 4.
                    int type = contentType.contains("audio") ? 7 : contentType.contains("video") ? 38 : 4;
                    ChatMessage2 msg;
                    msg = new ChatMessageBuilder(chat.getConversationId(), chat.getChatId(), type, ChatUtils.getSender(), time, time, MessageContract.MessageStatus.SENDING.getValue()).setSenderName(ChatUtils.getVisitorName()).setMessageId("" + time).setAttachment(attachment).build();
                    ChatDatabase.INSTANCE.saveMessage(cr, msg);
                    refreshChatState();
                    updateInputVisibility();
                    // showSnapScreen only picks the upload variant that carries logs. The message
                    // has already been saved as SENDING either way.
                    if (showSnapScreen) {
                        UploadManager.getInstance().startUploadWithLogs(chat, path, msg, false);
                    } else {
                        UploadManager.getInstance().startUpload(chat, path, msg, false);
                    }
                }
            } else {
                Toast.makeText(LiveChatSdk.getInstance().getApplication(), R.string.livechat_messages_alert_upload_filesizeexceed, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            ChatUtils.logException(e);
        } finally {
            // The stream is closed on every path, including the oversize and failure paths, so
            // callers must not reuse it afterwards.
            try {
                stream.close();
            } catch (Exception e) {
                ChatUtils.logException(e);
            }
        }
    }

}
