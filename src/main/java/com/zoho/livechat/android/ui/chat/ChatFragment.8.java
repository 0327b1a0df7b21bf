package com.zoho.livechat.android.ui.chat;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.LiveChatSdk;
import com.zoho.livechat.android.R;
import com.zoho.livechat.android.network.ConnectionManager;
import com.zoho.livechat.android.network.SendMessageThread;
import com.zoho.livechat.android.model.Agent;
import com.zoho.livechat.android.model.ChatForm;
import com.zoho.livechat.android.model.ChatItem;
import com.zoho.livechat.android.model.ChatMessage;
import com.zoho.livechat.android.model.ChatMessage2;
import com.zoho.livechat.android.model.ChatMessageBuilder;
import com.zoho.livechat.android.models.MenuOption;
import com.zoho.livechat.android.provider.ChatContract;
import com.zoho.livechat.android.provider.ChatDatabase;
import com.zoho.livechat.android.settings.TimeUtils;
import com.zoho.livechat.android.settings.UiUtils;
import com.zoho.livechat.android.country.FileStorage;
import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.country.PermissionHelper;
import com.zoho.livechat.android.country.ThemeUtils;
import com.zoho.livechat.android.country.AppState;
import com.zoho.livechat.android.country.SwipeController;
import com.zoho.livechat.android.ui.ChatInputHolder;
import com.zoho.livechat.android.ui.home.OptionsAdapter;
import com.zoho.livechat.android.ui.attachment.AttachmentListener;
import com.zoho.livechat.android.ui.attachment.ChatLinkListener;
import com.zoho.livechat.android.ui.attachment.ChatMenuListener;
import com.zoho.livechat.android.ui.attachment.CardClickListener;
import com.zoho.livechat.android.ui.attachment.CardActionListener;
import com.zoho.livechat.android.ui.attachment.ChatCardListener;
import com.zoho.livechat.android.upload.PendingUpload;

import java.io.File;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Hashtable;

/**
 * Chat screen: message input, attachments, voice recording and chat consent handling.
 */
public class ChatFragment extends BaseArticleFragment implements View.OnClickListener, TextWatcher, CardClickListener, AttachmentListener, View.OnTouchListener, CardActionListener, ChatLinkListener, ChatCardListener, ChatMenuListener {

    private ChatInputHolder views;
    private ChatItem chat;
    /**
     * draftText starts empty, and the typing signal in onTextChanged depends on it being empty.
     */
    private String draftText = "", conversationId;
    public Handler handler;
    private Uri attachmentUri = null;

    private boolean canSend = false;

    private SwipeController swipeHelper;

    /**
     * Both values are set on ACTION_DOWN and used by ACTION_MOVE to track the record swipe.
     */
    private int touchStartX = 0, maxSwipeDistance = 0;

    /**
     * A new dialog is built each time the attach button is tapped.
     */
    private AlertDialog attachmentDialog = null;

    @Override
    public void onClick(View v) {
        if (v == views.getAttachButton()) {
            if (!ChatUtils.isAttachmentEnabled()) {
                return;
            }
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            OptionsAdapter adapter = new OptionsAdapter();
            // The screenshot option is hidden while screenshot mode is on.
            if (ChatUtils.isScreenshotEnabled() && !PendingUpload.screenshotMode) {
                adapter.addOption(new MenuOption(getString(R.string.livechat_messages_option_takescreenshot), R.drawable.salesiq_vector_screenshot));
            }
            adapter.addOption(new MenuOption(getString(R.string.livechat_messages_option_takephoto), R.drawable.salesiq_vector_camera));
            if (ChatUtils.isFileSharingEnabled()) {
                adapter.addOption(new MenuOption(getString(R.string.livechat_messages_option_sharefile), R.drawable.salesiq_vector_attach));
            }
            RecyclerView recyclerView = new RecyclerView(getContext());
            recyclerView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            recyclerView.setAdapter(adapter);
            dialogBuilder.setView(recyclerView);
            adapter.setOnItemClickListener(new OptionsAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    MenuOption option = adapter.getOption(position);
                    // Options are told apart by icon resource, so each option's icon must stay
                    // distinct.
                    if (option.getIconRes() == R.drawable.salesiq_vector_screenshot) {
                        // If screenshot mode is already on, a screenshot is taken now. Otherwise
                        // the mode is set and the chat screen closes.
                        if (PendingUpload.screenshotMode) {
                            LiveChatSdk.getInstance().takeScreenshot();
                        } else {
                            PendingUpload.screenshotMode = true;
                            if (getActivity() != null) {
                                ChatUtils.trackEvent("CHATVIEW_CLOSE", chat);
                                getActivity().finish();
                            }
                        }
                    } else if (option.getIconRes() == R.drawable.salesiq_vector_camera) {
                        openCamera();
                    } else if (option.getIconRes() == R.drawable.salesiq_vector_attach) {
                        // Reading shared files needs runtime storage permission from API 23.
                        // Request code 301 marks this request.
                        if (Build.VERSION.SDK_INT > 22 && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            if (PermissionHelper.shouldShowRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                PermissionHelper.showRationaleDialog(getActivity(), 301, getActivity().getString(R.string.livechat_permission_file))
                                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                onActivityResult(301, Activity.RESULT_CANCELED, null);
                                            }
                                        });
                            } else {
                                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 301);
                            }
                        } else {
                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                            intent.setType("*/*");
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            try {
                                // Request code 0 identifies the file pick result.
                                startActivityForResult(Intent.createChooser(intent, "Select a File to Upload"), 0);
                            } catch (ActivityNotFoundException ex) {
                                Toast.makeText(getActivity(), "Please install a File Manager.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    // The dialog is closed after any option. It is assigned below, before any item
                    // can be clicked.
                    attachmentDialog.dismiss();
                }
            });
            attachmentDialog = dialogBuilder.create();
            attachmentDialog.show();
        } else if (v == views.getSendButton()) {
            String text = views.getMessageEditText().getText().toString().trim();
            if (text.length() > 0) {
                ChatForm form = AppState.getCurrentForm();
                ChatMessage msg = AppState.getCurrentMessage();
                // No flow is assumed when both the current form and message are absent, or when
                // either one is empty.
                boolean isNoFlowUpdated = msg == null && form == null;
                boolean noFlow = isNoFlowUpdated || ChatUtils.isMessageEmpty(msg) || ChatUtils.isFormEmpty(form);
                // Messages go out directly only while a chat is active and a flow exists.
                // Otherwise the text is submitted instead. With GDPR enabled, consent is saved
                // before sending.
                if (ChatUtils.isChatActive() && !noFlow) {
                    if (ChatUtils.isGdprEnabled()) {
                        showConsentDialog(text, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                saveGdprConsent();
                                sendTextMessage(text);
                            }
                        });
                    } else {
                        sendTextMessage(text);
                    }
                } else {
                    submitTextMessage(text);
                }
            }
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Typing is cancelled whenever the connection is not CONNECTED.
        if (ConnectionManager.getConnectionState() != ConnectionManager.ConnectionState.CONNECTED) {
            TimeUtils.cancelTyping();
        } else if (chat != null && chat.getStatus() == 2 && draftText.equals("")) {
            if (handler != null) {
                // Clears any queued message 0 before posting a new one, so at most one is pending.
                handler.removeMessages(0);
                handler.sendEmptyMessage(0);
            }
        }
    }

    @Override
    public void onTick(int secondsRemaining) {
        // A timer value of 0 means no countdown, so the banner is left as it is.
        if (chat != null && chat.getTimer() != 0) {
            views.getBannerView().setVisibility(View.VISIBLE);
            String stringFormatWithMarker = getResources().getString(R.string.livechat_messages_endchattimer);
            // The highlight covers only the inserted seconds. With the marker at index 10 and 45
            // seconds left, the span is 10 to 12.
            int CURRENT_TIME_MARKER_BEGIN_INDEX = stringFormatWithMarker.indexOf("%1$s");
            int CURRENT_TIME_MARKER_END_INDEX = String.valueOf(secondsRemaining).length() + CURRENT_TIME_MARKER_BEGIN_INDEX;
            SpannableString string = new SpannableString(String.format(stringFormatWithMarker, String.valueOf(secondsRemaining)));
            int color = Color.parseColor("#D6473F"); //No i18n
            string.setSpan(new ForegroundColorSpan(color), CURRENT_TIME_MARKER_BEGIN_INDEX, CURRENT_TIME_MARKER_END_INDEX, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            views.getTimerTextView().setText(string);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Recording gestures are handled only while the text input is empty. Otherwise false is
        // returned so the touch reaches other handlers.
        if (isInputEmpty()) {
            int action = event.getAction();
            int currentX = (int) event.getRawX();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // Runtime permissions apply from API 23. Without microphone permission the
                    // touch is consumed and no recording starts.
                    if (Build.VERSION.SDK_INT > 22 && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        if (PermissionHelper.shouldShowRationale(Manifest.permission.RECORD_AUDIO)) {
                            PermissionHelper.showRationaleDialog(getActivity(), 305, getResources().getString(R.string.livechat_permission_microphone))
                                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            // Dismissing the rationale is reported as a cancelled
                                            // result with the same request code, so declining
                                            // follows the usual result path.
                                            onActivityResult(305, Activity.RESULT_CANCELED, null);
                                        }
                                    });
                        } else {
                            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.RECORD_AUDIO}, 305);
                        }
                        return true;
                    }
                    views.getRecordingLayout().setVisibility(View.VISIBLE);
                    views.getRecordIcon().setColorFilter(ThemeUtils.getThemeColor(views.getRecordIcon().getContext(), R.attr.siq_chat_input_active_recordiconcolor), PorterDuff.Mode.SRC_ATOP);
                    views.getMessageInputLayout().setVisibility(View.INVISIBLE);
                    touchStartX = (int) event.getRawX();
                    // The cancel threshold is a quarter of the touched view's right edge, measured
                    // from its parent's left. A view at x = 600 with width 200 gives 200 px.
                    maxSwipeDistance = (int) ((view.getX() + view.getWidth()) / 4f);
                    startVoiceRecording();
                    break;
                case MotionEvent.ACTION_UP:
                    // canSend is read before stopVoiceRecording is called, so the send decision
                    // uses the state at the moment of release.
                    boolean couldSend = canSend;
                    stopVoiceRecording();
                    if (couldSend && getProgress() >= 1) {
                        // When the chat status is 4 the recording is not uploaded; the input and
                        // timer are just reset.
                        if (chat != null && chat.getStatus() == 4) {
                            resetInputView();
                            resetTimer();
                            return true;
                        }
                        if (attachmentUri.getPath() != null) {
                            File file = new File(attachmentUri.getPath());
                            // Asks the media scanner to index the recorded file. The completion
                            // callback is left empty.
                            MediaScannerConnection.scanFile(getActivity(), new String[]{file.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String path, Uri uri) {
                                }
                            });
                        }
                        String mimeType = getMimeType(attachmentUri);
                        String fileName = FileStorage.INSTANCE.getFileName(attachmentUri);
                        try {
                            InputStream in = openUriStream(attachmentUri);
                            // The stream's available() count is passed as the upload length. Any
                            // exception is logged and the input is still reset below.
                            uploadFile(fileName, mimeType, in, in.available(), true);
                        } catch (Exception e) {
                            ChatUtils.logError(e);
                        }
                    }
                    resetTimer();
                    resetInputView();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (swipeHelper != null) {
                        if ((event.getRawX() - currentX) > 0.5) {
                            swipeHelper.setSwipeEnabled(false);
                        } else {
                            swipeHelper.setSwipeEnabled(true);
                        }
                    }
                    // Positive only for a leftward drag. A rightward or zero drag restores the
                    // swipe view's position and alpha below.
                    int distance = (int) (touchStartX - event.getRawX());
                    if (distance > 0) {
                        views.getRecordSwipeView().setX(-distance);
                        // Alpha falls linearly with the swipe. With maxSwipeDistance 200 and a 50
                        // px drag it is (200 - 50) / 200 = 0.75. At or past 200 it is 0 or below,
                        // and the recording is cancelled.
                        float fadeRatio = (float) (maxSwipeDistance - distance) / maxSwipeDistance;
                        // When the chat status is 4 the fade is skipped, so any leftward drag goes
                        // straight to the cancel check.
                        if (fadeRatio > 0 && (chat == null || chat.getStatus() != 4)) {
                            views.getRecordSwipeView().setAlpha(fadeRatio);
                            return true;
                        }
                        if (!canSend) {
                            return true;
                        }
                        // Swiped past the threshold: cancel the recording
                        try {
                            if (getActivity() != null) {
                                // VibrationEffect exists only from API 26. Older devices use the
                                // duration-only call. Both vibrate for 150 ms, and a failure is
                                // only logged.
                                if (Build.VERSION.SDK_INT >= 26) {
                                    ((Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VibrationEffect.createOneShot(150, 10));
                                } else {
                                    ((Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(150);
                                }
                            }
                        } catch (Exception e) {
                            ChatUtils.logError(e);
                        }
                        stopVoiceRecording();
                        resetTimer();
                        // Ends the gesture by delivering a synthetic ACTION_UP, 100 ms long at
                        // 0,0, to the send button after the recording has been stopped and the
                        // timer reset.
                        MotionEvent motionEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 100,
                                MotionEvent.ACTION_UP, 0f, 0f, 0);
                        views.getSendButton().dispatchTouchEvent(motionEvent);
                        return true;
                    }
                    views.getRecordSwipeView().setX(0);
                    views.getRecordSwipeView().setAlpha(1);
                    break;
            }
            return true;
        }
        return false;
    }

    /**
     * Camera permission goes through the same rationale flow as files and microphone.
     */
    public void requestCameraPermission() {
        if (PermissionHelper.shouldShowRationale(Manifest.permission.CAMERA)) {
            PermissionHelper.showRationaleDialog(getActivity(), 301, getActivity().getString(R.string.livechat_permission_camera))
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            onActivityResult(302, Activity.RESULT_CANCELED, null);
                        }
                    });
        } else {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 302);
        }
    }

    @Override
    public void startUpload(Agent agent, String chatId) {
        if (UiUtils.isNetworkAvailable()) {
            // Falls back from the given chat id to the temporary ids in turn. chat may still be
            // null if none exists.
            chat = ChatUtils.getChatItem(chatId);
            if (chat == null) {
                chat = ChatUtils.getChatItem("temp_chid"); //No i18n
            }
            if (chat == null) {
                chat = ChatUtils.getChatItem("trigger_temp_chid"); //No i18n
            }
            SendMessageThread thread = new SendMessageThread(chat, ChatUtils.getVisitorUvid(), agent.getName());
            thread.setListener(ChatFragment.this);
            thread.start();
            refreshChatState();
        } else {
            Toast.makeText(getContext(), R.string.livechat_common_nointernet, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean showsBackButton() {
        try {
            ChatUtils.clearSession();
            ChatUtils.trackEvent("CHATVIEW_CLOSE", chat);
            // For any status other than 4, the timer is cleared and the session saved. The chat
            // row is written only when GDPR is disabled.
            if (chat != null && chat.getStatus() != 4) {
                chat.setTimer(0);
                if (!ChatUtils.isGdprEnabled()) {
                    ChatDatabase.INSTANCE.updateChat(LiveChatSdk.getInstance().getContext().getContentResolver(), chat);
                }
                ChatUtils.saveSession(LiveChatSdk.getInstance().getAppKey(), LiveChatSdk.Config.getDeviceId());
            }
            try {
                ChatUtils.cleanupView(getView());
            } catch (Exception e) {
                ChatUtils.logError(e);
            }
        } catch (Exception e) {
            ChatUtils.logError(e);
        }
        if (LiveChatSdk.getInstance() != null) {
            // The chat list refresh is posted to the main handler so it runs after this call
            // returns.
            LiveChatSdk.getInstance().getMainHandler().post(() -> LiveChatSdk.getInstance().refreshChats());
        }
        // Always returns false, whether or not the teardown above failed.
        return false;
    }

    @Override
    public void onRetry(ChatMessage2 message, int position) {
        retryMessage(message);
    }

    @Override
    public void sendWithConsent(Agent agent) {
        if (ChatUtils.isGdprEnabled()) {
            showConsentDialog("", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveGdprConsent();
                    sendMessage(agent);
                }
            });
        } else {
            sendMessage(agent);
        }
    }

    public void addMessage(ChatItem chatItem, String text, int input, boolean callSMART, boolean pendingMessages, Hashtable meta) {
        // Consent is read from the stored "chat_gdpr_consent" preference. Once true, no dialog is
        // shown.
        boolean hasConsent = UiUtils.getPrefs().getBoolean("chat_gdpr_consent", false);
        ChatMessage2 message;
        if (meta != null) {
            // The message id is the current time as a string, and the message starts in NOTSENT
            // status.
            message = new ChatMessageBuilder(chatItem.getVisitorId(), chatItem.getChatId(), 1, ChatUtils.getUserId(), TimeUtils.getCurrentTime().longValue(), TimeUtils.getCurrentTime().longValue(), ChatContract.MessageStatus.NOTSENT.getValue()).setText(text).setSenderName(ChatUtils.getSenderName()).setMessageId(String.valueOf(TimeUtils.getCurrentTime())).setMetadata(meta).build();
        } else {
            message = new ChatMessageBuilder(chatItem.getVisitorId(), chatItem.getChatId(), 1, ChatUtils.getUserId(), TimeUtils.getCurrentTime().longValue(), TimeUtils.getCurrentTime().longValue(), ChatContract.MessageStatus.NOTSENT.getValue()).setText(text).setSenderName(ChatUtils.getSenderName()).setMessageId(String.valueOf(TimeUtils.getCurrentTime())).build();
        }
        // With input 1 and no consent stored, the message is only stored and sent after the user
        // accepts.
        if (input == 1 && !hasConsent) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View gdprMainView = getActivity().getLayoutInflater().inflate(R.layout.siq_dialog_textview, null);
            builder.setView(gdprMainView);
            builder.setTitle(getString(R.string.livechat_gdpr_chatconsent_title));
            TextView tv = (TextView) gdprMainView.findViewById(R.id.siq_dialog_textview);
            tv.setTypeface(UiUtils.getTypeface());
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            String textMainBody = ChatUtils.getConsentText();
            if (textMainBody == null || textMainBody.length() <= 0) {
                textMainBody = getString(R.string.livechat_gdpr_chatconsent);
            }
            String textSubBody = getString(R.string.livechat_gdpr_learnmore);
            String learnMoreUrl = ChatUtils.getLearnMoreUrl();

            if (TextUtils.isEmpty(learnMoreUrl)) {
                tv.setText(textMainBody);
            } else {
                SpannableString spannableString = new SpannableString(textMainBody + " " + textSubBody); //No i18n
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        ChatUtils.openUrl(learnMoreUrl);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        if (getContext() != null) {
                            ds.setColor(ThemeUtils.getAccentColor(getContext()));
                        } else {
                            ds.setColor(Color.BLACK);
                        }
                        ds.setUnderlineText(true);
                    }
                };
                // The span starts one past the main text to skip the joining space. A 5-character
                // main text gives a span from 6 to the end.
                spannableString.setSpan(clickableSpan, textMainBody.length() + 1, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new ForegroundColorSpan(ThemeUtils.getAccentColor(getActivity())), textMainBody.length() + 1, spannableString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                tv.setText(spannableString);
            }

            String positiveText = ChatUtils.getConsentAcceptText();
            String negativeText = ChatUtils.getConsentDeclineText();

            if (positiveText == null || positiveText.length() <= 0) {
                positiveText = getActivity().getString(R.string.livechat_gdpr_chatconsent_accept);
            }

            if (negativeText == null || negativeText.length() <= 0) {
                negativeText = getActivity().getString(R.string.livechat_gdpr_chatconsent_decline);
            }
            builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveGdprConsent();
                    ContentResolver contentResolver = LiveChatSdk.getInstance().getContext().getContentResolver();
                    ChatDatabase chatDatabase = ChatDatabase.INSTANCE;
                    chatDatabase.insertMessage(contentResolver, message);
                    chatDatabase.updateChat(contentResolver, chat);
                    // Sends now if this call carries pending messages or nothing else is waiting.
                    // Otherwise the chat resumes from this message's id.
                    if (pendingMessages || ChatUtils.getPendingSendCount() <= 0) {
                        sendAfterConsentCheck(chatItem, message, callSMART, false);
                    } else {
                        resumeChat(chatItem.getChatId(), chatItem.getVisitorId(), message.getMessageId());
                    }
                    refreshChatState();
                }
            });
            String messageId = message.getMessageId();

            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    setTextAndCursorEnd(views.getMessageEditText(), messageId);
                }
            });
            builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    setTextAndCursorEnd(views.getMessageEditText(), messageId);
                }
            });
            AlertDialog dialog = builder.create();
            // Dialog buttons exist only once the dialog is shown, so their colours are set here.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                    Context context = getContext();
                    int colorAccent = R.attr.colorAccent;
                    negativeButton.setTextColor(ThemeUtils.getThemeColor(context, colorAccent));
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ThemeUtils.getThemeColor(getContext(), colorAccent));
                }
            });
            dialog.show();
        } else {
            // Without a consent prompt the message is stored and the UI refreshed before sending.
            ContentResolver contentResolver = LiveChatSdk.getInstance().getContext().getContentResolver();
            ChatDatabase.INSTANCE.insertMessage(contentResolver, message);
            refreshChatState();
            if (pendingMessages || ChatUtils.getPendingSendCount() <= 0) {
                sendAfterConsentCheck(chatItem, message, callSMART, false);
            } else {
                resumeChat(chatItem.getChatId(), chatItem.getVisitorId(), message.getMessageId());
            }
        }
    }

    @Override
    public void onQueueTimeUpdated(long remainingMillis) {
        // Splits the remaining time into units. For 125,000 ms: hours 0, minutes 2, seconds 5,
        // giving "02:05" plus the minute unit. For 3,725,000 ms: 1 h, 2 min, 5 s, giving "01:02"
        // plus the hour unit.
        NumberFormat format = new DecimalFormat("00");
        long hours = remainingMillis / 3600000L;
        long minutes = remainingMillis / 60000L % 60L;
        long seconds = remainingMillis / 1000L % 60L;
        String time = "";
        if (hours != 0L) {
            time = "" + format.format(hours);
        }
        if (minutes != 0L) {
            if (hours != 0L) {
                time = time + ":";
            }
            time = time + format.format(minutes);
        }
        // Seconds are only shown when the wait is under an hour
        if (seconds != 0L && hours == 0L) {
            if (minutes != 0L) {
                time = time + ":";
            }
            time = time + format.format(seconds);
        }
        // The unit label follows the largest non-zero unit. Under one second nothing is built and
        // the banner text is left unchanged.
        Context appContext = LiveChatSdk.getInstance().getContext().getApplicationContext();
        if (hours != 0L) {
            time = time + " " + appContext.getString(R.string.time_unit_hour_h);
        } else if (minutes != 0L) {
            time = time + " " + appContext.getString(R.string.time_unit_minute_m);
        } else if (seconds != 0L) {
            time = time + " " + appContext.getString(R.string.time_unit_second_s);
        }
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (time.length() > 0) {
            builder.append(views.getBannerView().getContext().getResources()
                    .getString(R.string.livechat_chat_queue_banner_timeremaining, time));
            // Bolds the first occurrence of the time string in the formatted banner text.
            int start = builder.toString().indexOf(time);
            builder.setSpan(new StyleSpan(Typeface.BOLD), start, time.length() + start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            int textColorAttr = R.attr.siq_chat_queuebanner_subtitle_textcolor;
            // The colour span assumes the time is the last part of the formatted banner text.
            builder.setSpan(new ForegroundColorSpan(ThemeUtils.getThemeColor(views.getBannerView().getContext(), textColorAttr)),
                    builder.length() - time.length(), builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            views.getQueueTimeTextView().setText(builder);
            views.getQueueTimeTextView().setTextColor(ThemeUtils.getThemeColor(views.getQueueTimeTextView().getContext(), textColorAttr));
        }
    }
}
