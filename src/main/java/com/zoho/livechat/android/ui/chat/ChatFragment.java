/*
 * Runs one chat screen. It loads a conversation from the "chid" and "convID" arguments and lists
 * its stored messages through ChatMessagesAdapter in a reversed RecyclerView. Typed text,
 * suggestion and option taps, files, photos and voice notes become stored message rows, which send
 * tasks, threads or UploadManager then deliver. Most paths write to ChatDatabase first and then
 * call refreshChatState, which re-queries the rows into the adapter, so the list shows what the
 * store holds. The chat field is shared by nearly every method and is reloaded whenever a local
 * "receivelivechat" broadcast, a callback or a lifecycle step may have changed it. onCreateView
 * must run before onActivityCreated, because readArguments and setupChat use the view holder and
 * mainHandler it builds; setupChat in turn creates the adapter and the three Handlers that later
 * code posts to, and onResume starts the countdowns and registers the receiver that onPause
 * cancels and unregisters.
 */
package com.zoho.livechat.android.ui.chat;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zoho.livechat.android.ChatSessionHelper;
import com.zoho.livechat.android.LiveChatSdk;
import com.zoho.livechat.android.R;
import com.zoho.livechat.android.ViewBotCardImageActivity;
import com.zoho.livechat.android.ViewChatImagesActivity;
import com.zoho.livechat.android.constants.ChatTransferError;
import com.zoho.livechat.android.country.AppState;
import com.zoho.livechat.android.country.AudioPlayer;
import com.zoho.livechat.android.country.VoiceRecorder;
import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.country.CustomTypefaceSpan;
import com.zoho.livechat.android.country.DepartmentUtils;
import com.zoho.livechat.android.country.FileStorage;
import com.zoho.livechat.android.country.MessageSaveTask;
import com.zoho.livechat.android.country.OptionStore;
import com.zoho.livechat.android.country.PermissionHelper;
import com.zoho.livechat.android.country.SwipeController;
import com.zoho.livechat.android.country.ThemeConfig;
import com.zoho.livechat.android.country.ThemeUtils;
import com.zoho.livechat.android.country.UploadManager;
import com.zoho.livechat.android.country.VisitorTranscriptThread;
import com.zoho.livechat.android.data.json.parser.JsonParser;
import com.zoho.livechat.android.emoji.EmojiManager;
import com.zoho.livechat.android.errors.ErrorCode;
import com.zoho.livechat.android.messaging.MessageSender;
import com.zoho.livechat.android.model.DepartmentItem;
import com.zoho.livechat.android.model.MessageAttachment;
import com.zoho.livechat.android.model.ChatForm;
import com.zoho.livechat.android.model.ChatItem;
import com.zoho.livechat.android.model.ChatMessage;
import com.zoho.livechat.android.model.FormMessage;
import com.zoho.livechat.android.model.ChatMessageBuilder;
import com.zoho.livechat.android.model.MessageMeta;
import com.zoho.livechat.android.model.MessagePayload;
import com.zoho.livechat.android.models.MenuOption;
import com.zoho.livechat.android.network.ConnectionManager;
import com.zoho.livechat.android.network.SendMessageThread;
import com.zoho.livechat.android.network.TranscriptFetcher;
import com.zoho.livechat.android.presence.ChatCloseTask;
import com.zoho.livechat.android.presence.ChatSendTask;
import com.zoho.livechat.android.presence.ChatTransferTask;
import com.zoho.livechat.android.presence.ConsentRequest;
import com.zoho.livechat.android.presence.DepartmentPresenceTask;
import com.zoho.livechat.android.presence.DraftSaveTask;
import com.zoho.livechat.android.presence.EndChatTask;
import com.zoho.livechat.android.presence.FormConfigFetcher;
import com.zoho.livechat.android.presence.LeaveMessageThread;
import com.zoho.livechat.android.presence.TranscriptMailThread;
import com.zoho.livechat.android.provider.ChatDatabase;
import com.zoho.livechat.android.provider.MessageContract;
import com.zoho.livechat.android.provider.MessageContract.MessageStatus;
import com.zoho.livechat.android.settings.TimeUtils;
import com.zoho.livechat.android.settings.UiUtils;
import com.zoho.livechat.android.tasks.FormSubmitTask;
import com.zoho.livechat.android.tasks.ProactiveQuestionThread;
import com.zoho.livechat.android.ui.WaitingTimer;
import com.zoho.livechat.android.ui.ChatInputHolder;
import com.zoho.livechat.android.ui.EndChatTimer;
import com.zoho.livechat.android.ui.QueueTimer;
import com.zoho.livechat.android.ui.OptionsDialog;
import com.zoho.livechat.android.ui.attachment.EndChatTimerListener;
import com.zoho.livechat.android.ui.attachment.CardActionListener;
import com.zoho.livechat.android.ui.attachment.CardClickListener;
import com.zoho.livechat.android.ui.attachment.WaitingTimerListener;
import com.zoho.livechat.android.ui.attachment.FormResultListener;
import com.zoho.livechat.android.ui.attachment.QueueTimerListener;
import com.zoho.livechat.android.ui.customviews.ZoomableImageView;
import com.zoho.livechat.android.ui.home.ChatMessagesAdapter;
import com.zoho.livechat.android.ui.home.DepartmentListAdapter;
import com.zoho.livechat.android.ui.home.OptionsAdapter;
import com.zoho.livechat.android.upload.PendingUpload;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * The fragment implements each listener interface itself. Adapters, timers, send threads and the
 * input views therefore all report back to this one object through setListener(this),
 * setItemListener(this) or the view listeners, and the chat status checks inside each callback
 * decide what happens.
 */
public class ChatFragment extends BaseArticleFragment implements View.OnClickListener,
        TextWatcher, CardClickListener, EndChatTimerListener, View.OnTouchListener,
        CardActionListener, FormResultListener, WaitingTimerListener, QueueTimerListener {
    /**
     * Created in setupChat as a DraftSaveHandler. onTextChanged posts message 0 to it only while
     * the chat has status 2 and draftText is empty; after that the handler keeps re-posting
     * itself. The null check in onTextChanged covers edits made before setupChat has run.
     */
    public Handler draftHandler;
    /**
     * A RefreshHandler made in setupChat. shouldShowPendingPrompt schedules its message 0 for the
     * moment a pending bot action stops counting, and removes any earlier one first, so at most
     * one re-check of updateInputVisibility is queued.
     */
    private Handler pendingHandler;
    /**
     * Vertical with reverseLayout set to true, so adapter position 0 is drawn at the bottom of the
     * list; the send paths scroll to 0 after adding a row. It is replaced in setupChat and on an
     * endchat broadcast, and refreshChatState hands its getReverseLayout() value to the adapter.
     */
    private LinearLayoutManager layoutManager;
    /**
     * The conversation on screen, or null before one exists. Nearly every method reads it
     * directly, and many reassign it from ChatUtils lookups that fall back to the rows stored
     * under the fixed ids temp_chid and trigger_temp_chid; code that needs one stable object
     * copies it to a local first.
     */
    private ChatItem chat;
    /**
     * The last draft text sent by DraftSaveHandler. Every send path resets it to empty, and
     * onTextChanged only starts the draft loop while it is empty.
     */
    private String draftText = "";
    private ActionBar actionBar;
    /**
     * File Uri of the voice note being recorded. startVoiceRecording sets it, and the touch
     * handler reads it when the press on the send button ends.
     */
    private Uri attachmentUri = null;
    /**
     * Countdown built by startEndWaitingTimer; its ticks arrive in onTick(long) and its end in
     * onTimerFinish. Each start cancels the previous one, and onPause, the endchat broadcast and
     * the EndWaitingTimer broadcast cancel it too.
     */
    private WaitingTimer endWaitingTimer = null;
    /**
     * Recorder for the current voice note. startVoiceRecording creates it; stopVoiceRecording
     * stops it, releases it and sets the field back to null.
     */
    private VoiceRecorder voiceRecorder;
    /**
     * Ids read from the fragment arguments by readArguments. conversationId is also replaced with
     * a random UUID when a chat is created locally, and the receiver matches broadcasts against
     * both ids.
     */
    private String chatId = null, conversationId = null;
    /**
     * True from startVoiceRecording until stopVoiceRecording. While it is set,
     * updateInputVisibility leaves the bottom bar alone, and the touch handler sends or cancels
     * only a recording that is still running.
     */
    private boolean isRecording = false;
    /**
     * Raw screen X of the finger when the press started; the leftward swipe that cancels a
     * recording is measured from it.
     */
    private int touchStartX = 0;
    /**
     * A quarter of the send button's right edge, computed at ACTION_DOWN: a button at x 900 with
     * width 120 gives (900 + 120) / 4 = 255 pixels of swipe before the recording is cancelled.
     */
    private int maxSwipeDistance = 0;
    /**
     * Holder for every view in siq_fragment_chat, built in onCreateView. All UI access in this
     * class goes through it, so no method that touches views may run before onCreateView.
     */
    private ChatInputHolder views;
    /**
     * Wall-clock start of the record timer; RecordTimerHandler subtracts it from the current time
     * to show the elapsed time. Zero when no timer runs.
     */
    private long recordStartTime = 0;
    /**
     * Count of 100 ms record timer ticks so far; getRecordedSeconds divides it by ten, and
     * reaching maxTickCount ends the recording.
     */
    private int recordTicks = 0;
    /**
     * Main-looper Handler created in onCreateView. postSendButtonUpdate and the transfer failure
     * callback post through it, so their view changes run on the UI thread whatever thread calls
     * them.
     */
    private Handler mainHandler;
    private int maxTickCount = 60 * 60;
    /**
     * Set by startRecordTimer and cleared by stopRecordTimer; RecordTimerHandler only ticks and
     * re-posts itself while it is true.
     */
    private boolean recordTimerRunning = false;
    /**
     * Kept as a field so the item listener, which is created before the dialog exists, can dismiss
     * it; it is assigned right after the builder creates the dialog and before any item can be
     * tapped.
     */
    private androidx.appcompat.app.AlertDialog attachmentDialog = null;
    private String lastChatId = null;
    /**
     * True while updateInputVisibility may hide the input and offer reopening for a status 4 or 3
     * chat. The reopen button sets it false so later refreshes leave the input open; both send
     * methods set it true again.
     */
    private boolean isActive = true;
    /**
     * Receives every local "receivelivechat" broadcast while the screen is resumed. The "message"
     * extra picks the branch: refreshchat reloads and redraws the chat, refreshchatlist redraws
     * it, and the remaining actions are handled only when the chat is not in status 4.
     */
    private BroadcastReceiver chatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra("message");
            if (action != null && action.equalsIgnoreCase("refreshchat")) {
                String chatid = intent.getStringExtra("chid");
                String conversationIdExtra = intent.getStringExtra("conversation_id");
                // Stays -1 when no chat was loaded, so a chat that arrives in status 4 still
                // counts as a status change below and loads its transcript.
                int oldStatus = -1;
                if (chatid != null) {
                    if (chat != null) {
                        oldStatus = chat.getStatus();
                    }
                    // The chat is reloaded when the broadcast names the chat on screen, or when
                    // the screen still holds a temp_chid or trigger_temp_chid chat that the agent
                    // did not trigger; this lets such a chat pick up the id the broadcast carries.
                    // A broadcast with a sentmail extra never reloads here.
                    if (((chatId != null && chatId.equals(chatid)) || (chat != null && (chat.getChatId().equalsIgnoreCase("temp_chid") || chat.getChatId().equalsIgnoreCase("trigger_temp_chid")) && !AppState.isTriggeredByAgent())) && !intent.hasExtra("sentmail")) {
                        chat = ChatUtils.getChat(chatid);
                        ChatUtils.setCurrentChatId(chatid);
                        if (chat != null && chat.getChatId() != null) {
                            chatId = chat.getChatId();
                        }
                    }
                    // Matching by conversation id as well finds the chat even after its chat id
                    // changed; the reload then takes whatever row that conversation id now has.
                    if (conversationIdExtra != null && !conversationIdExtra.isEmpty() && ((conversationId != null && conversationId.equals(conversationIdExtra)) || (chat != null && chat.getConversationId().equalsIgnoreCase(conversationIdExtra)))) {
                        chat = ChatUtils.getChatByConversationId(conversationIdExtra);
                        if (chat != null && chat.getChatId() != null) {
                            chatId = chat.getChatId();
                        }
                    }
                    // The screen only updates when, after the reloads, the broadcast's id equals
                    // the chat's id. A broadcast about another chat falls through to the
                    // offlinecase branch or is ignored.
                    if (chat != null && chatid.equalsIgnoreCase(chat.getChatId())) {
                        // Entering status 4 from any other status, including the -1 used for no
                        // chat, fetches the transcript once through loadChatDetails.
                        if (chat.getStatus() == 4 && oldStatus != chat.getStatus()) {
                            loadChatDetails();
                        }
                        updateTitle();
                        // The chat is read again so the branches below see the stored row and not
                        // the object loaded before updateTitle.
                        chat = ChatUtils.getChat(chatid);
                        // An endchat broadcast stops all three countdowns and the banner, closes
                        // the keyboard, and rebuilds the list with a fresh reversed layout manager
                        // before redrawing.
                        if (intent.hasExtra("endchat")) {
                            views.getBannerView().setVisibility(View.GONE);
                            if (endWaitingTimer != null) {
                                endWaitingTimer.cancel();
                            }
                            if (endChatTimer != null) {
                                endChatTimer.cancel();
                            }
                            if (queueTimer != null) {
                                queueTimer.cancel();
                            }
                            ChatUtils.hideKeyboard(views.getMessageInput());
                            layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL,
                                    true);
                            views.getRecyclerView().setLayoutManager(layoutManager);
                            refreshChatView();
                            // The scroll to position 0 only runs once an adapter exists, which
                            // setupChat creates.
                            if (messageAdapter != null) {
                                layoutManager.scrollToPosition(0);
                            }
                        } else if (intent.hasExtra("sentmail")) {
                            // The sentmail extra carries the result of the transcript email
                            // started from showEmailDialog; either way a toast tells the visitor,
                            // and the list is refreshed.
                            boolean sent = intent.getBooleanExtra("sentmail", false);
                            if (sent) {
                                Toast.makeText(getContext(), R.string.livechat_messages_email_success, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getContext(), R.string.livechat_messages_email_failure, Toast.LENGTH_SHORT).show();
                            }
                            refreshChatState();
                        } else if (intent.hasExtra("StartWaitingTimer")) {
                            // A waiting countdown starts only when the chat has both a positive
                            // queue start time and a positive waiting duration. Otherwise, unless
                            // the chat reports a waiting timer of its own, the waiting view is
                            // hidden and the queue countdown stops.
                            if (chat != null) {
                                if ((chat.getQueueStartTime() > 0) && (chat.getWaitingDuration() > 0)) {
                                    startEndWaitingTimer(chat.getQueueStartTime(), chat.getWaitingDuration());
                                } else if (!chat.hasWaitingTimer()) {
                                    views.getWaitingTimerView().setVisibility(View.GONE);
                                    if (queueTimer != null) {
                                        queueTimer.cancel();
                                    }
                                }
                            }
                            refreshChatView();
                        } else if (intent.hasExtra("EndWaitingTimer")) {
                            if (endWaitingTimer != null) {
                                endWaitingTimer.cancel();
                            }
                            refreshChatView();
                        } else {
                            refreshChatView();
                        }
                        // istranslated asks the visitor about the translation of the chat; the
                        // lang extra is sent back with the answer in a ConsentRequest.
                        if (intent.getBooleanExtra("istranslated", false)) {
                            final String lang = intent.getStringExtra("lang");
                            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
                            View view = getActivity().getLayoutInflater().inflate(R.layout.siq_dialog_textview, null);
                            builder.setView(view);
                            builder.setTitle(getString(R.string.livechat_gdpr_googletranslate_concent_title));
                            final TextView text = (TextView) view.findViewById(R.id.siq_dialog_textview);
                            text.setTypeface(UiUtils.getRegularTypeface());
                            text.setMovementMethod(LinkMovementMethod.getInstance());
                            String concenttext = getString(R.string.livechat_gdpr_googletranslate_concent);
                            String learnmore = getString(R.string.livechat_gdpr_learnmore);
                            final String privacyURL = ChatUtils.getPrivacyUrl();
                            // Without a privacy URL only the consent text is shown. With one, the
                            // learn-more text is appended after a space and made a link; the span
                            // starts one character after the consent text, so a 40-character text
                            // links indices 41 to the end.
                            if (TextUtils.isEmpty(privacyURL)) {
                                text.setText(concenttext);
                            } else {
                                SpannableString spannableString = new SpannableString(concenttext + " " + learnmore);
                                ClickableSpan clickableSpan = new ClickableSpan() {
                                    @Override
                                    public void onClick(View textView) {
                                        ChatUtils.openUrl(privacyURL);
                                    }

                                    @Override
                                    public void updateDrawState(TextPaint ds) {
                                        super.updateDrawState(ds);
                                        ds.setColor(ThemeUtils.getAccentColor(getActivity()));
                                        ds.setUnderlineText(true);
                                    }
                                };
                                spannableString.setSpan(clickableSpan, concenttext.length() + 1, spannableString.length(),
                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                spannableString.setSpan(new ForegroundColorSpan(ThemeUtils.getAccentColor(getActivity())),
                                        concenttext.length() + 1, spannableString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                                text.setText(spannableString);
                            }
                            builder.setPositiveButton(R.string.livechat_gdpr_chatconsent_accept, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The answer is sent only in consent mode 2; in any other mode
                                    // the accept button just closes the dialog.
                                    if (ChatUtils.getConsentMode() == 2) {
                                        new ConsentRequest(chat.getConversationId(), lang, true).send();
                                    }
                                }
                            });
                            // In mode 2 the dialog cannot be dismissed with back and gains a
                            // decline button that sends a refusal, so the visitor has to answer
                            // one way or the other.
                            if (ChatUtils.getConsentMode() == 2) {
                                builder.setCancelable(false);
                                builder.setNegativeButton(R.string.livechat_gdpr_chatconsent_decline, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        new ConsentRequest(chat.getConversationId(), lang, false).send();
                                    }
                                });
                            }
                            final androidx.appcompat.app.AlertDialog alertDialog = builder.create();
                            // Button colors are set in the show listener because an AlertDialog's
                            // buttons exist only once it has been shown.
                            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                @Override
                                public void onShow(DialogInterface dialogInterface) {
                                    Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                    b.setTextColor(ThemeUtils.getAccentColor(getActivity()));
                                }
                            });
                            alertDialog.setCanceledOnTouchOutside(false);
                            alertDialog.show();
                        }
                    } else if (intent.hasExtra("offlinecase")) {
                        chat = ChatUtils.getChat(chatid);
                        refreshChatView();
                    }
                }
            } else if (action != null && action.equalsIgnoreCase("refreshchatlist")) {
                refreshChatState();
                updateInputVisibility();
            } else if (!(chat != null && chat.getStatus() == 4)) {
                if (action.equalsIgnoreCase("closeui")) {
                    try {
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                    } catch (Exception e) {
                        ChatUtils.logException(e);
                    }
                } else if (action.equalsIgnoreCase("checkandshareScreenshot")) {
                    // Sends the image waiting in PendingUpload, if there is one.
                    uploadPendingImage();
                } else if (action.equalsIgnoreCase("setTitle")) {
                    updateTitle();
                } else if (action.equalsIgnoreCase("chattimerstart")) {
                    // The timer values arrive as strings and are parsed with ChatUtils.getLong and
                    // getInteger. After the countdown starts, a refreshchat broadcast for the same
                    // chid is sent, so this receiver reloads and redraws the chat on a second
                    // pass.
                    long endtimerstart = ChatUtils.getLong(intent.getStringExtra("endtimerstart"));
                    int endtimertime = ChatUtils.getInteger(intent.getStringExtra("endtimertime"));
                    String chid = intent.getStringExtra("chid");
                    startEndChatTimer(endtimerstart, endtimertime);
                    Intent chiatintent = new Intent("receivelivechat");
                    chiatintent.putExtra("message", "refreshchat");
                    chiatintent.putExtra("chid", chid);
                    LocalBroadcastManager.getInstance(LiveChatSdk.getInstance().getContext()).sendBroadcast(chiatintent);
                } else if (action.equalsIgnoreCase("endchattimer")) {
                    // The end-chat countdown is stopped and its banner hidden before the list is
                    // refreshed.
                    views.getBannerView().setVisibility(View.GONE);
                    if (endChatTimer != null) {
                        endChatTimer.cancel();
                    }
                    refreshChatState();
                } else if (action.equalsIgnoreCase("ontyping")) {
                    String chid = intent.getStringExtra("chid");
                    boolean isTyping = intent.getBooleanExtra("typing", false);
                    // The event is matched against the chat's visitor chat id, not its local id.
                    // The subtitle shows typing only for a true typing flag on a chat in neither
                    // status 4 nor 3; any other typing event clears the subtitle.
                    if (chid != null && chat != null && chid.equalsIgnoreCase(chat.getVisitorChatId()) && isTyping && chat.getStatus() != 4 && chat.getStatus() != 3) {
                        actionBar.setSubtitle(R.string.livechat_messages_operator_typing);
                    } else {
                        actionBar.setSubtitle(null);
                    }
                } else if (action.equalsIgnoreCase("onInvalidOperation")) {
                    // resumeChat broadcasts this action when it cannot continue a chat; lastChatId
                    // is cleared and the visitor is told the request failed.
                    lastChatId = null;
                    Toast.makeText(LiveChatSdk.getInstance().getContext(), R.string.livechat_messages_alert_chatreqfailure, Toast.LENGTH_SHORT).show();
                    refreshChatState();
                } else if (action.equalsIgnoreCase("wmsconnect")) {
                    // After a connection event the send button is re-evaluated, since canSend
                    // depends on the connection state, and the typing subtitle is cleared.
                    postSendButtonUpdate(false);
                    postSendButtonUpdate(false);
                    actionBar.setSubtitle(null);
                    refreshChatState();
                } else if (action.equalsIgnoreCase("networkstatus")) {
                    updateInputVisibility();
                } else if (action.equalsIgnoreCase("appstatus")) {
                    // The departments' presence changed
                    updateStatusView();
                }
            }
        }
    };

    /**
     * Builds an unsent type 1 visitor message from the chat's question, using tempID for both time
     * arguments and as the message id; setupChat sends it when a question argument arrives with a
     * chat in status 1 or 5.
     */
    private ChatMessage createNotSentMessage(ChatItem chat, long tempID) {
        return new ChatMessageBuilder(chat.getConversationId(), chat.getChatId(),
                1, ChatUtils.getVisitorId(),
                tempID, tempID,
                MessageContract.MessageStatus.NOTSENT.getValue())
                .setMessage(chat.getQuestion())
                .setSenderName(ChatUtils.getVisitorName())
                .setMessageId(String.valueOf(tempID))
                .build();
    }

    // Checks whether the latest message still waits for the visitor's input.
    private boolean shouldShowPendingPrompt() {
        boolean show = false;
        // Without a chat, or before setupChat has built the layout manager, nothing is checked and
        // the result is false.
        if (chat != null && layoutManager != null) {
            // Only the first row of the cursor is examined: every pass of the loop ends in a
            // break, so it behaves like a single check of the last message.
            Cursor cursor = ChatUtils.getLastMessageCursor(chat.getChatId(), chat.getConversationId());
            boolean partialPending = false;
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    ChatMessage message = new ChatMessage(cursor);
                    // For a bot attender a type 5 row means nothing is pending. Otherwise the
                    // message counts when it is pending itself, has a pending action younger than
                    // three minutes, carries suggestions, requires input, or waits for user input
                    // not yet submitted.
                    if (chat.isBotAttender()) {
                        if (message.getMessageType() == 5) {
                            break;
                        }
                        boolean pending = message.isPending();
                        if (!pending && message.getMeta() != null) {
                            String action = message.getMeta().getActionStatus();
                            if (action != null && action.equalsIgnoreCase("pending")) {
                                // A pending action counts for three minutes; re-check when they run out
                                long elapsed = TimeUtils.getCurrentTime() - message.getTime();
                                // For example, an action stored 60 000 ms ago is pending, and the
                                // re-check is scheduled 180 000 - 60 000 = 120 000 ms ahead, when
                                // updateInputVisibility finds it expired and re-enables the input.
                                if (elapsed < 3 * 60 * 1000) {
                                    pending = true;
                                    pendingHandler.removeMessages(0);
                                    pendingHandler.sendEmptyMessageDelayed(0, 3 * 60 * 1000 - elapsed);
                                }
                            } else if (message.getMeta().hasSuggestions()) {
                                pending = true;
                            }
                        }
                        if (message.isInputRequired() || (message.getMeta() != null && message.getMeta().getInputState() != null && message.getMeta().getInputState().equalsIgnoreCase("wait_for_user_input") && !message.getMeta().isInputSubmitted())) {
                            pending = true;
                        }
                        partialPending = pending;
                    } else {
                        // Non-bot chats use the same tests, without the isPending flag and without
                        // the pending-action window.
                        partialPending = message.isInputRequired() ||
                                (message.getMeta() != null && message.getMeta().hasSuggestions()) ||
                                (message.getMeta() != null && message.getMeta().getInputState() != null && message.getMeta().getInputState().equalsIgnoreCase("wait_for_user_input") && !message.getMeta().isInputSubmitted());
                    }
                    break;
                }
                cursor.close();
            }
            show = partialPending;
        }

        // Whatever the last message says, nothing counts as pending in status 4 or 3.
        show = show
                && (chat == null
                || (chat.getStatus() != 4 && chat.getStatus() != 3));
        return show;
    }

    /**
     * Shows message in a themed dialog with a single positive button labelled buttonText.
     */
    private void showTextDialog(String message, String buttonText,
                                DialogInterface.OnClickListener onClickListener, DialogInterface.OnDismissListener dismissListener) {

        // The dialog and its text color both come from the dialog theme, so the color lookup uses
        // the same themed context as the builder.
        Context themeWrapper = new ContextThemeWrapper(getContext(), ThemeConfig.getDialogTheme());
        AlertDialog.Builder builder = new AlertDialog.Builder(themeWrapper);
        View view = getLayoutInflater().inflate(R.layout.siq_dialog_textview, null);
        builder.setView(view);
        TextView msg = (TextView) view.findViewById(R.id.siq_dialog_textview);
        msg.setMovementMethod(LinkMovementMethod.getInstance());
        msg.setTypeface(UiUtils.getRegularTypeface());
        msg.setText(message);
        msg.setTextColor(ThemeUtils.getAttrColor(themeWrapper, R.attr.siq_dialog_text_color));
        builder.setPositiveButton(buttonText, onClickListener);
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button b = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                b.setTextColor(ThemeUtils.getAttrColor(themeWrapper, R.attr.colorAccent));
                b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setTextColor(ThemeUtils.getAttrColor(themeWrapper, R.attr.colorAccent));
                b.setAllCaps(false);
            }
        });
        // The dismiss listener also runs after the positive button closes the dialog.
        dialog.setOnDismissListener(dismissListener);
        dialog.show();
    }

    /**
     * Uses chatItem, or else the stored temp_chid chat, or else the trigger_temp_chid chat, and
     * sets action as its question. The department then decides the next step: the chat's own
     * department or the only one listed goes straight to addMessage, several open a picker dialog,
     * and none rolls the chat back.
     */
    private void startChatSession(ChatItem chatItem, final String action, final Hashtable params) {
        final ContentResolver contentResolver = getActivity().getContentResolver();
        chat = chatItem;
        if (chat == null) {
            chat = ChatUtils.getChat("temp_chid");
        }

        if (chat == null) {
            chat = ChatUtils.getChat("trigger_temp_chid");
        }
        if (chat != null) {
            chat.setQuestion(action);
            // In user mode the chat row is not written here; submitTextMessage keeps such a chat
            // only in memory.
            final boolean userMode = ChatUtils.isUserMode();
            if (!userMode) {
                ChatDatabase.INSTANCE.updateChat(contentResolver, chat);
            }
            // The flag passed to getDepartments is true when the chat has status 6 or 5.
            final ArrayList<DepartmentItem> departments = DepartmentUtils.getDepartments((chat.getStatus() == 6) || (chat.getStatus() == 5), null);
            // A chat that already has a department skips the list entirely.
            if (chat.getDepartmentId() != null && chat.getDepartmentId().length() > 0) {
                DepartmentItem department = DepartmentUtils.getDepartment(chat.getDepartmentId());
                // Whether the department can take the chat decides, inside addMessage, between a
                // direct send and resumeChat.
                addMessage(chat, chat.getQuestion(), ChatUtils.getConsentStatus(), false, department.canTakeChat(), params);
            } else if (departments.size() == 1) {
                chat.setDepartmentId(departments.get(0).getId());
                chat.setDepartmentName(departments.get(0).getName());
                if (!userMode) {
                    ChatDatabase.INSTANCE.updateChat(getActivity().getContentResolver(), chat);
                }
                DepartmentItem department = DepartmentUtils.getDepartment(departments.get(0).getId());
                addMessage(chat, chat.getQuestion(), ChatUtils.getConsentStatus(), false, department.canTakeChat(), params);
            } else if (departments.size() > 1) {
                // Several departments: the visitor picks one from a list dialog, and the choice is
                // stored on the chat and then added as in the single-department case.
                final DepartmentListAdapter deptlistadapter = new DepartmentListAdapter(getActivity(), departments);

                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
                RelativeLayout relLayout = new RelativeLayout(getActivity());
                relLayout.setPadding(0, 0, 0, UiUtils.dpToPx(10));
                RelativeLayout.LayoutParams relLayoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                final ListView listView = new ListView(getActivity());
                listView.setLayoutParams(relLayoutParams);
                listView.setAdapter(deptlistadapter);
                listView.setDivider(null);
                relLayout.addView(listView);
                TextView listTextView = new TextView(getActivity());
                listTextView.setText(R.string.livechat_messages_department);
                listTextView.setPadding(UiUtils.dpToPx(10), UiUtils.dpToPx(20), UiUtils.dpToPx(10), 0);
                listTextView.setGravity(Gravity.CENTER);
                listTextView.setTextSize(20);
                builder.setCustomTitle(listTextView);
                builder.setView(relLayout);
                final androidx.appcompat.app.AlertDialog detDialog = builder.create();
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        DepartmentItem department = (DepartmentItem) listView.getItemAtPosition(position);
                        String departmentId = department.getId();
                        chat.setDepartmentId(departmentId);
                        chat.setDepartmentName(department.getName());
                        if (!userMode) {
                            ChatDatabase.INSTANCE.updateChat(getActivity().getContentResolver(), chat);
                        }
                        addMessage(chat, chat.getQuestion(), ChatUtils.getConsentStatus(), false, department.canTakeChat(), params);
                        detDialog.dismiss();
                    }
                });
                // Cancelling the picker: a status 6 chat only drops its question; any other chat
                // gives the question back to the input, deletes its chat row and leaves the screen
                // with no chat.
                detDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (chat.getStatus() == 6) {
                            chat.setQuestion("");
                        } else {
                            setTextAndCursorEnd(views.getMessageInput(), chat.getQuestion());
                            postSendButtonUpdate(false);
                            ChatDatabase.INSTANCE.delete(getActivity().getContentResolver(), MessageContract.ChatTableUri.CONTENT_URI, "CHATID=?", new String[]{chat.getChatId()});
                            chat = null;
                        }
                    }
                });
                detDialog.show();
            } else {
                // No department is listed. A status 5 chat moves to status 6 and loses its type 1
                // conversation rows; any other chat is deleted with all its rows and AppState is
                // reset. The screen is redrawn either way.
                if (chat.getStatus() == 5) {
                    chat.setQuestion("");
                    chat.setStatus(6);
                    ChatDatabase.INSTANCE.updateChat(getActivity().getContentResolver(), chat);
                    ChatDatabase.INSTANCE.delete(getActivity().getContentResolver(), MessageContract.ConversationTableUri.CONTENT_URI, "CHATID=? AND TYPE =? ", new String[]{chat.getChatId(), "1"});
                } else {
                    String removedChatId = chat.getChatId();
                    chat = null;
                    AppState.reset();
                    ChatDatabase.INSTANCE.delete(getActivity().getContentResolver(), MessageContract.ChatTableUri.CONTENT_URI, "CHATID=?", new String[]{removedChatId});
                    ChatDatabase.INSTANCE.delete(getActivity().getContentResolver(), MessageContract.ConversationTableUri.CONTENT_URI, "CHATID=?", new String[]{removedChatId});
                }
                refreshChatView();
            }
        }
    }

    /**
     * Status 2 and 7 hide the status text, and status 4 hides it too when
     * ChatUtils.hidesBannerForEndedChats() returns true. A hidden status setting or a disabled
     * chat hides it for any chat; with no chat and both settings off, the text is shown.
     */
    private void updateStatusView() {
        boolean hidden;
        if (ChatUtils.hidesBannerForEndedChats()) {
            hidden = chat != null && (chat.getStatus() == 2 || chat.getStatus() == 7 || chat.getStatus() == 4);
        } else {
            hidden = chat != null && (chat.getStatus() == 2 || chat.getStatus() == 7);
        }
        hidden = hidden || ChatUtils.isStatusHidden() || !ChatUtils.isChatEnabled();
        if (!hidden) {
            views.getStatusTextView().setVisibility(View.VISIBLE);
            views.getStatusTextView().setText(ChatUtils.getStatusMessage(getActivity().getApplicationContext()));
        } else {
            views.getStatusTextView().setVisibility(View.GONE);
        }
    }


    /**
     * Drives the record timer display; created in setupChat and started by startRecordTimer.
     */
    private RecordTimerHandler recordTimerHandler;
    /**
     * Countdown shown in the banner through onTick(int); startEndChatTimer replaces it, and
     * onPause and the end-chat broadcasts cancel it.
     */
    private EndChatTimer endChatTimer;

    /**
     * Result callback for TranscriptMailThread and FormSubmitTask. Only INVALID_CONVERSATION_ID
     * for the chat on screen has an effect: the stored conversation is cleared at once, then on
     * the UI thread the chat is set to status 4 and a dialog says the conversation was deleted.
     * Both its button and its dismissal finish the activity.
     */
    private void onConversationStatusChanged(final String chid, final int status) {
        if (chat != null && Objects.equals(chat.getChatId(), chid)) {
            if (status == ErrorCode.INVALID_CONVERSATION_ID.code) {
                ChatDatabase.INSTANCE.clearConversation(LiveChatSdk.getInstance().getApplication().getContentResolver(), chat.getReferenceNumber(), chid, true, false);
            }
            // The callback can arrive off the main thread, so all dialog work is posted with
            // runOnUiThread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String buttonText = "";
                    String dialogMsg = "";
                    if (status == ErrorCode.INVALID_CONVERSATION_ID.code) {
                        dialogMsg = getString(R.string.mobilisten_conversation_deleted);
                        buttonText = getString(R.string.mobilisten_common_okay);
                        chat.setStatus(4);
                    }
                    // Any other status code leaves both strings empty, so no dialog appears.
                    if (!dialogMsg.isEmpty() && !buttonText.isEmpty()) {
                        if (getView() != null) {
                            ChatUtils.hideKeyboard(getView());
                        }
                        showTextDialog(dialogMsg, buttonText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getActivity().finish();
                            }
                        }, new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                getActivity().finish();

                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Sets up the input area from the chat status. Status 4 or 3 hides the input and may offer
     * reopening; any other status shows it, but disables and dims it while shouldShowPendingPrompt
     * finds the last message waiting. The branding row is handled last in every case.
     */
    private void updateInputVisibility() {
        if (chat != null && (chat.getStatus() == 4 || chat.getStatus() == 3)) {
            // Hiding only happens while isActive is true; after the visitor taps reopen it stays
            // false, so a refresh does not hide the input they are typing in.
            if (isActive) {
                views.getBottomBar().setVisibility(View.GONE);
                views.getAttachmentMenu().setVisibility(View.GONE);
                views.getMessageInput().removeTextChangedListener(ChatFragment.this);
                ChatUtils.hideKeyboard(views.getBottomBar());
            }
            // Reopening is offered only when the settings allow it, the chat is not restricted,
            // and isActive is still true.
            if (ChatUtils.canReopenChat() && !ChatUtils.isChatRestricted() && isActive) {
                views.getReopenLayout().setVisibility(View.VISIBLE);
                views.getReopenButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        isActive = false;

                        // The connection is restored first so the reopening message can go out at
                        // once.
                        if (ConnectionManager.getConnectionState() != ConnectionManager.ConnectionState.CONNECTED) {
                            TimeUtils.reconnect();
                        }

                        views.getReopenLayout().setVisibility(View.GONE);
                        actionBar.setTitle(R.string.livechat_messages_title);
                        views.getBottomBar().setVisibility(View.VISIBLE);
                        views.getInputLayout().setVisibility(View.VISIBLE);
                        views.getInputLayout().setAlpha(1.0f);
                        views.getMessageInput().setEnabled(true);
                        views.getMessageInput().removeTextChangedListener(ChatFragment.this);
                        views.getMessageInput().addTextChangedListener(ChatFragment.this);
                        views.getMessageInput().setHint(R.string.livechat_message_input_hint);
                        // Both button updates are posted to mainHandler in order; the second one,
                        // not forced disabled, runs last and sets the final state from canSend.
                        ChatFragment.this.postSendButtonUpdate(true);
                        postSendButtonUpdate(false);

                        views.getMessageInput().requestFocus();

                        // The keyboard opens on the focused input so the visitor can type the
                        // reopening message.
                        ChatUtils.showKeyboard(views.getMessageInput().getContext());
                    }
                });
            } else {
                views.getReopenLayout().setVisibility(View.GONE);
            }
        } else {
            views.getReopenLayout().setVisibility(View.GONE);
            // During a recording the recording layout occupies the bottom bar, so the bar is left
            // as it is.
            if (!isRecording) {
                views.getBottomBar().setVisibility(View.VISIBLE);
                views.getAttachmentMenu().setVisibility(View.GONE);
                views.getInputLayout().setVisibility(View.VISIBLE);
            }

            // While the last message waits for a bot answer or action, the input is dimmed to 0.38
            // alpha, stops being watched and cannot be edited.
            if (shouldShowPendingPrompt()) {
                ChatUtils.hideKeyboard(views.getBottomBar());
                views.getInputLayout().setAlpha(0.38f);
                views.getMessageInput().removeTextChangedListener(ChatFragment.this);
                views.getMessageInput().setEnabled(false);

                // Forced true, so the send button stays dimmed while the input is locked.
                ChatFragment.this.postSendButtonUpdate(true);

                // The hint depends on the last message: a bot message asks for the bot's input, a
                // pending action asks the visitor to wait. In both cases the typed text is saved
                // as the draft before the field is cleared, so it comes back later.
                ChatMessage chatMessage = ChatUtils.getLastMessage(chat.getChatId());
                if (chatMessage != null) {
                    if (chatMessage.isBot()) {
                        saveDraft();
                        views.getMessageInput().setText("");
                        views.getMessageInput().setHint(R.string.livechat_bot_input_hint);
                    } else if (chatMessage.getAction() != null && "pending".equalsIgnoreCase(chatMessage.getAction().getStatus())) {
                        saveDraft();
                        views.getMessageInput().setText("");
                        views.getMessageInput().setHint(R.string.livechat_bot_action_pending_wait);
                    }
                }
            } else {
                views.getInputLayout().setAlpha(1f);
                views.getMessageInput().setEnabled(true);
                // A refresh finds the input already watched: it is watched once
                views.getMessageInput().removeTextChangedListener(ChatFragment.this);
                views.getMessageInput().addTextChangedListener(ChatFragment.this);
                if (chat != null) {
                    // A saved draft is put back once the input is usable again, except for a
                    // status 4 chat.
                    if (chat.getStatus() != 4 && chat.getDraft() != null && chat.getDraft().length() > 0) {
                        setTextAndCursorEnd(views.getMessageInput(), chat.getDraft());
                    }
                }

                views.getMessageInput().setHint(R.string.livechat_message_input_hint);
                ChatFragment.this.postSendButtonUpdate(false);
            }
            postSendButtonUpdate(false);
        }

        // The branding row is shown for a chat in neither status 4 nor 3, or when there is no
        // chat, and only if branding is enabled; the list then scrolls to position 0.
        if (chat != null && chat.getStatus() != 4 && chat.getStatus() != 3 && ChatUtils.shouldShowBranding()) {
            views.getBrandingLayout().setVisibility(View.VISIBLE);
            views.getBrandingView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChatUtils.openUrl("https://mobilisten.io/");
                }
            });
            if (views.getRecyclerView() != null)
                views.getRecyclerView().scrollToPosition(0);
        } else if (chat == null && ChatUtils.shouldShowBranding()) {
            views.getBrandingLayout().setVisibility(View.VISIBLE);
            views.getBrandingView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChatUtils.openUrl("https://mobilisten.io/");
                }
            });
            if (views.getRecyclerView() != null)
                views.getRecyclerView().scrollToPosition(0);
        } else {
            views.getBrandingLayout().setVisibility(View.GONE);
        }
    }

    /**
     * Tells the visitor a form must be completed first; OK closes the dialog and runs the
     * activity's back action.
     */
    private void showFormAlertDialog() {

        String errorMessage = getString(R.string.livechat_messages_form_alert_message);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(errorMessage);
        builder.setPositiveButton(com.zoho.livechat.android.R.string.livechat_common_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Button styling waits for the show listener because the buttons exist only once
                // the dialog is shown.
                dialog.getButton(-1)
                        .setTextColor(ThemeUtils.getAttrColor(ChatFragment.this.getContext(), R.attr.colorAccent));
                dialog.getButton(-1)
                        .setTypeface(UiUtils.getRegularTypeface());
            }
        });

        dialog.show();

        // The message view is looked up after show() for the same reason; a null result keeps the
        // default typeface.
        TextView textView = (TextView) dialog.findViewById(android.R.id.message);

        Typeface typeface = UiUtils.getRegularTypeface();
        if (textView != null) {
            textView.setTypeface(typeface);
        }

    }

    private void refreshChatView() {
        // The field is read once into a local, so the null check and getChatId see the same object.
        ChatItem chat = this.chat;
        // The window is marked open before the redraws; with no chat the id temp_chid is used, as
        // onResume does.
        UiUtils.setChatWindowOpen(true, chat != null ? chat.getChatId() : "temp_chid");
        updateInputVisibility();
        refreshChatState();
        postSendButtonUpdate(false);
        updateTitle();
        updateStatusView();
    }

    /**
     * Bottom sheet for a failed message, offering resend, copy and delete. Text messages of types
     * 1 and 2 resend through resendMessage and can be copied; any other type re-uploads its
     * attachment instead. Resend is hidden for a status 4 or 3 chat.
     */
    private void showMessageFailureSheet(final ChatMessage message) {

        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(getActivity());
        View content = getActivity().getLayoutInflater()
                .inflate(R.layout.siq_bottomsheet_message_faillure, null);

        LinearLayout resend = (LinearLayout) content.findViewById(R.id.siq_resend_layout);
        LinearLayout copy = (LinearLayout) content.findViewById(R.id.siq_copy_layout);
        LinearLayout delete = (LinearLayout) content.findViewById(R.id.siq_delete_layout);

        ImageView resentImg = content.findViewById(R.id.siq_resend_imageview);
        ImageView copyImg = content.findViewById(R.id.siq_copy_imageview);
        ImageView deleteImg = content.findViewById(R.id.siq_delete_imageview);
        // In the dark theme the resend and copy icons take the dropdown icon color; the delete
        // icon is red in every theme.
        if (ThemeUtils.getThemeName(resentImg.getContext()).equalsIgnoreCase("DARK")) {
            resentImg.setColorFilter(ThemeUtils.getAttrColor(resentImg.getContext(), R.attr.siq_dropdown_downarrow_iconcolor));
            copyImg.setColorFilter(ThemeUtils.getAttrColor(copyImg.getContext(), R.attr.siq_dropdown_downarrow_iconcolor));
        }

        deleteImg.setColorFilter(Color.RED);

        ((TextView) content.findViewById(R.id.siq_resend_textview)).setTypeface(UiUtils.getRegularTypeface());
        ((TextView) content.findViewById(R.id.siq_copy_textview)).setTypeface(UiUtils.getRegularTypeface());
        ((TextView) content.findViewById(R.id.siq_delete_textview)).setTypeface(UiUtils.getRegularTypeface());
        if (chat != null) {
            if (chat.getStatus() == 4 || chat.getStatus() == 3) {
                resend.setVisibility(View.GONE);
            }
        }


        if (message.getMessageType() == 1 || message.getMessageType() == 2) {
            copy.setVisibility(View.VISIBLE);
            resend.setOnClickListener(v -> resendMessage(message, bottomSheetDialog, v));
            copy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() != null) {
                        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText(message.getMessage(), message.getMessage());
                        if (clipboard != null) {
                            clipboard.setPrimaryClip(clip);
                        }
                    }
                    Toast.makeText(getContext(), R.string.livechat_messages_action_copy_success, Toast.LENGTH_SHORT).show();
                    bottomSheetDialog.dismiss();
                }
            });
        } else {
            copy.setVisibility(View.GONE);
            resend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no network nothing is retried and a toast explains why; the sheet
                    // closes in either case.
                    if (UiUtils.isNetworkAvailable()) {
                        MessageAttachment attachment = message.getAttachment();
                        // A retry goes ahead when the message has failed, or when no upload for
                        // this attachment's file is still running. finishUpload is always called for
                        // the file before startUpload begins a new one.
                        if (message.getStatus() == MessageContract.MessageStatus.FAILURE.getValue()
                                || !UploadManager.getInstance().isUploading(attachment.getFilePath())) {
                            UploadManager.getInstance().finishUpload(attachment.getFilePath());
                            if (chat != null && chat.getStatus() != 4) {
                                long uploadTime = TimeUtils.getCurrentTime();
                                // The message is marked SENDING with the current time before it is
                                // stored, so the list shows it as a send in progress.
                                message.setStatus(MessageContract.MessageStatus.SENDING.getValue());
                                message.setTime(uploadTime);

                                try {

                                    FileStorage fileStorage = FileStorage.INSTANCE;

                                    File tempFile = new File(attachment.getFilePath());

                                    // The stored file keeps the name that the message's rows find it by
                                    File uploadFile = new File(tempFile.getParent(), fileStorage.buildFileName(attachment.getFileName(), message.getMessageId()));

                                    tempFile.renameTo(uploadFile);
                                    attachment.setFilePath(uploadFile.getAbsolutePath());
                                    message.setAttachment(attachment);

                                    // The row is stored with the renamed path before the upload
                                    // starts, so the stored row and the upload refer to the same
                                    // file.
                                    ChatDatabase.INSTANCE.updateMessage(v.getContext().getContentResolver(), message);

                                    // The last argument is true for attachments whose file name
                                    // starts with log_, the prefix onRequestLogClicked gives its
                                    // log files.
                                    UploadManager.getInstance().startUpload(chat, uploadFile.getAbsolutePath(), message, attachment.getFileName().startsWith("log_"));
                                    // A refreshchat broadcast makes the receiver redraw the list
                                    // with the SENDING row.
                                    Intent intent = new Intent("receivelivechat");
                                    intent.putExtra("message", "refreshchat");
                                    intent.putExtra("chid", message.getChatId());
                                    LocalBroadcastManager.getInstance(LiveChatSdk.getInstance().getApplication()).sendBroadcast(intent);
                                    layoutManager.scrollToPosition(0);
                                } catch (Exception e) {
                                    ChatUtils.logException(e);
                                }
                            }
                        }
                    } else {
                        Toast.makeText(resend.getContext(), R.string.livechat_common_nointernet, Toast.LENGTH_SHORT).show();
                    }
                    bottomSheetDialog.dismiss();
                }
            });
        }

        // Delete removes only this message's row, matched by MSGID, then broadcasts refreshchat so
        // the list drops it.
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContentResolver resolver = LiveChatSdk.getInstance().getApplication().getContentResolver();
                ChatDatabase.INSTANCE.delete(resolver, MessageContract.ConversationTableUri.CONTENT_URI, "MSGID =? ", new String[]{message.getMessageId()});

                Intent intent = new Intent("receivelivechat");
                intent.putExtra("message", "refreshchat");
                intent.putExtra("chid", chat.getChatId());
                LocalBroadcastManager.getInstance(LiveChatSdk.getInstance().getApplication()).sendBroadcast(intent);
                bottomSheetDialog.dismiss();
            }
        });
        bottomSheetDialog.setContentView(content);
        bottomSheetDialog.show();

    }

    /**
     * Starts the end-chat banner countdown only when time remains: for 45 remaining seconds the
     * timer runs 45 000 ms with a tick each second, and onTick(int) shows the count. With no time
     * left, any countdown already running is left untouched.
     */
    private void startEndChatTimer(long startTime, int durationSeconds) {

        if (ChatUtils.getRemainingSeconds(startTime, durationSeconds) > 0) {
            if (endChatTimer != null) {
                endChatTimer.cancel();
            }
            endChatTimer = new EndChatTimer(ChatUtils.getRemainingSeconds(startTime, durationSeconds) * 1000, 1000L);
            endChatTimer.setListener(this);
            endChatTimer.start();
        }
    }

    /**
     * Department chosen from a department card. Without network only a toast appears and nothing
     * is stored.
     */
    private void sendMessage(DepartmentItem department) {
        if (UiUtils.isNetworkAvailable()) {
            if (views != null && views.getMessageInput() != null) {
                ChatUtils.hideKeyboard(views.getMessageInput());
            }

            // The chosen department is written onto the chat and saved before the message is sent.
            chat.setAttenderId(department.getId());
            chat.setAttenderName(department.getName());
            chat.setDepartmentId(department.getId());
            chat.setDepartmentName(department.getName());
            if (ChatFragment.this.getActivity() != null) {
                ChatDatabase.INSTANCE.updateChat(ChatFragment.this.getActivity().getContentResolver(), ChatFragment.this.chat);
            }

            ContentResolver resolver = getActivity().getContentResolver();
            long currentTime = TimeUtils.getCurrentTime();
            // The pending message is type 2, carries the department's name as its text and starts as
            // NOTSENT. Its uid is the current time as a string. It is stored before the send
            // thread starts, so it shows in the list right away.
            ChatMessage pendingMessage = new ChatMessageBuilder(chat.getConversationId(), chat.getChatId(), 2, ChatUtils.getVisitorId(), currentTime, currentTime, MessageContract.MessageStatus.NOTSENT.getValue())
                    .setMessage(department.getName())
                    .setMessageId(currentTime + "")
                    .setVisitorInfo(ChatUtils.getVisitorInfo())
                    .build();

            ChatDatabase.INSTANCE.insertMessage(resolver, pendingMessage);

            refreshChatState();

            // The thread sends the department's name as the visitor's answer and reports back to
            // this fragment.
            SendMessageThread sendMessage = new SendMessageThread(chat, ChatUtils.getVisitorId(), department.getName());
            sendMessage.setListener(this);
            sendMessage.start();
        } else {
            Toast.makeText(getContext(), R.string.livechat_common_nointernet, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Creates a local chat under temp_chid with a fresh conversation UUID and stores the question
     * as the visitor's first unsent message. If a trigger is pending or the intro message or form
     * is to be skipped, the chat gets the first department and is sent through the consent check;
     * otherwise sendIntroMessages posts the intro or form messages first.
     */
    private void startNewChat(String question) {
        final ContentResolver resolver = getActivity().getContentResolver();

        // The random UUID is also kept in the conversationId field so broadcasts can be matched by
        // it.
        conversationId = UUID.randomUUID().toString();
        ChatItem temp_chat = new ChatItem(conversationId, "temp_chid", null, TimeUtils.getCurrentTime(), 1);
        temp_chat.setQuestion(question);

        // The sender name used for a pending trigger comes from the intro message, else from the
        // form, else from a default string; a blank display name counts as missing.
        String name = null;
        FormMessage introMessage = AppState.getFormMessage();
        ChatForm form = AppState.getCurrentForm();
        if (introMessage != null) {
            name = introMessage.getDisplayName();
            if (name == null || name.trim().isEmpty()) {
                name = getString(R.string.livechat_messages_prechatform_introduction_name);
            }
        } else if (form != null) {
            name = form.getDisplayName();
            if (name == null || name.trim().isEmpty()) {
                name = getString(R.string.livechat_messages_prechatform_introduction_name);
            }
        }

        temp_chat.setLastMessageTime(TimeUtils.getCurrentTime());
        ChatDatabase chatDatabase = ChatDatabase.INSTANCE;
        chatDatabase.updateChat(resolver, temp_chat);

        // The chat is read back from the store so the field holds the stored row; the
        // trigger_temp_chid row is the fallback.
        chat = ChatUtils.getChat("temp_chid");

        if (chat == null) {
            chat = ChatUtils.getChat("trigger_temp_chid");
        }
        // The message id is the chat's last message time, so the first message and the chat share
        // one timestamp.
        ChatMessage visitorMessage = new ChatMessageBuilder(temp_chat.getConversationId(), "temp_chid", 1, ChatUtils.getVisitorId(), temp_chat.getLastMessageTime(), temp_chat.getLastMessageTime(), MessageContract.MessageStatus.NOTSENT.getValue())
                .setMessage(temp_chat.getQuestion())
                .setVisitorInfo(ChatUtils.getVisitorInfo())
                .setMessageId(String.valueOf(temp_chat.getLastMessageTime()))
                .build();
        chatDatabase.insertMessage(resolver, visitorMessage);

        if (AppState.hasPendingTrigger() || ChatUtils.shouldSkipIntroMessage(introMessage) || ChatUtils.shouldSkipForm(form)) {
            // Precondition: getDepartments must return at least one department here, or get(0) throws. The
            // first department in that list is assigned to the new conversation.
            DepartmentItem department = (DepartmentItem) DepartmentUtils.getDepartments(false, null).get(0);

            temp_chat.setAttenderId(department.getId());
            temp_chat.setAttenderName(department.getName());
            // Only a pending trigger gives the chat the sender name chosen above.
            if (AppState.hasPendingTrigger()) {
                temp_chat.setSenderName(name);
            }
            // The pending trigger is consumed here, so only the first new chat after it gets the
            // trigger's sender name.
            AppState.setPendingTrigger(false);
            temp_chat.setLastMessage(question);
            temp_chat.setLastMessageTime(TimeUtils.getCurrentTime());

            chatDatabase.updateChat(resolver, temp_chat);
            this.chat = ChatUtils.getChat("temp_chid");
            // The conversation's first message is the visitor message stored above; it is passed
            // on rather than rebuilt.
            ChatMessage chatVisitorMessage = ChatUtils.getFirstMessage(temp_chat.getConversationId());

            // saveMessage is false because the message is already stored.
            sendAfterConsentCheck(temp_chat, chatVisitorMessage, false, false);
        } else {
            sendIntroMessages(false);
        }
    }

    /**
     * The start time is restarted, the count is zeroed, the timer is marked running and the
     * warning text is cleared. Then message 0 goes to recordTimerHandler.
     */
    private void startRecordTimer() {
        recordStartTime = System.currentTimeMillis();
        recordTicks = 0;
        recordTimerRunning = true;
        views.getWarningView().setText("");
        recordTimerHandler.sendEmptyMessage(0);
    }

    // Posts the intro messages, taken from the configured intro message or else from the pre-chat form
    private void sendIntroMessages(boolean isPendingMessage) {
        // The input is cleared first, since the question has already been stored as a message.
        views.getMessageInput().setText("");

        FormMessage introMessage = AppState.getFormMessage();
        if (introMessage != null) {
            String senderName = null;
            String sender_id = "form_sender";
            boolean isTrigger = false;
            // For a pending message the sender details come from the chat; blank values fall back
            // to form_sender for the id, and to the intro message's display name and then a
            // default string for the name.
            if (isPendingMessage && chat != null) {
                senderName = chat.getSenderName();
                isTrigger = chat.isTriggered();
                sender_id = chat.getSenderId();
            }

            if (sender_id == null || sender_id.trim().isEmpty()) {
                sender_id = "form_sender";
            }

            if (senderName == null || senderName.trim().isEmpty()) {
                senderName = introMessage.getDisplayName();
            }
            if (senderName == null || senderName.trim().isEmpty()) {
                senderName = getString(R.string.livechat_messages_prechatform_introduction_name);
            }
            // The intro is marked as shown unless the chat has status 7.
            if (this.chat.getStatus() != 7) ChatUtils.markIntroShown();

            // Only an intro message with an input card or an action is saved, with a time of now
            // plus one millisecond so it is later than a question stored just before. An intro
            // message with neither saves nothing.
            if (introMessage.getMeta() != null && introMessage.getMeta().getInputCard() != null) {
                long time = TimeUtils.getCurrentTime() + 1L;
                MessagePayload payload = ChatUtils.toPayload(introMessage.getMeta());
                MessageSaveTask message = new MessageSaveTask(introMessage.getMessage(), time, this.chat.getConversationId(), this.chat.getChatId(), senderName, payload, 2, null, isTrigger, sender_id);
                ConnectionManager.getInstance().getExecutor().execute(message);
            } else if (introMessage.getMeta() != null && introMessage.getMeta().getAction() != null) {
                long time = TimeUtils.getCurrentTime() + 1L;
                String actionId = introMessage.getMeta().getAction().getId();
                MessagePayload payload = ChatUtils.toPayload(introMessage.getMeta());
                MessageSaveTask message = new MessageSaveTask(introMessage.getMessage(), time, this.chat.getConversationId(), this.chat.getChatId(), senderName, payload, 2, actionId, isTrigger, sender_id);
                ConnectionManager.getInstance().getExecutor().execute(message);
            }
        } else {
            // Without an intro message the form supplies the greeting: a welcome message at now +
            // 1 ms and the inline form message, type 31, at now + 2 ms, so the two keep that
            // order. Both carry a payload with hide_input set to true.
            ChatUtils.markIntroShown();
            ChatForm form = AppState.getCurrentForm();
            String senderName = null;
            String sender_id = "form_sender";
            boolean isTrigger = false;
            if (isPendingMessage && chat != null) {
                senderName = chat.getSenderName();
                isTrigger = chat.isTriggered();
                sender_id = chat.getSenderId();
            }

            if (sender_id == null || sender_id.trim().isEmpty()) {
                sender_id = "form_sender";
            }

            if (senderName == null || senderName.trim().isEmpty()) {
                if (form != null) {
                    senderName = form.getDisplayName();
                }
            }
            if (senderName == null || senderName.trim().isEmpty()) {
                senderName = getString(R.string.livechat_messages_prechatform_introduction_name);
            }

            long time = TimeUtils.getCurrentTime() + 1L;

            Hashtable<String, Boolean> hashTable = new Hashtable<>();
            hashTable.put("hide_input", true);
            MessagePayload messagePayload = new MessagePayload(hashTable);

            String welcomeTxt;
            // The welcome text is the form's title, or the default greeting when there is no form,
            // no title, or a blank title.
            if (form == null || form.getTitle() == null) {
                welcomeTxt = getString(R.string.livechat_messages_prechatform_introduction_greeting_message);
            } else {
                welcomeTxt = form.getTitle().trim().isEmpty() ? getString(R.string.livechat_messages_prechatform_introduction_greeting_message) : form.getTitle();
            }

            MessageSaveTask welcomeMessage = new MessageSaveTask(welcomeTxt, time, this.chat.getConversationId(), this.chat.getChatId(), senderName, messagePayload, 2, null, isTrigger, sender_id);
            MessageSaveTask queueMessage = new MessageSaveTask(getString(R.string.livechat_messages_prechatform_inline_message), time + 1, this.chat.getConversationId(), this.chat.getChatId(), senderName, messagePayload, 31, null, isTrigger, sender_id);
            ConnectionManager.getInstance().getExecutor().execute(welcomeMessage);
            ConnectionManager.getInstance().getExecutor().execute(queueMessage);
        }
    }


    /**
     * Adapter over the stored messages of the chat, created in setupChat; refreshChatState feeds
     * it a fresh query each time.
     */
    private ChatMessagesAdapter messageAdapter;
    // Countdown with one-second ticks, started by startQueueCountdown.
    private QueueTimer queueTimer;



    /**
     * Starts a voice note: timer first, then a file in the audio directory, then the recorder. The
     * file is named <millis>.mp3, or, once the chat has an attender, Voice_message- followed by
     * the date and time in the pattern yyyyMMdd-hh_mm_ssaaa and .mp3.
     */
    private void startVoiceRecording() {
        isRecording = true;
        startRecordTimer();
        long mSec = TimeUtils.getCurrentTime();
        String fileName = mSec + ".mp3";
        if (chat != null && chat.getAttenderId() != null) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-hh_mm_ssaaa'.mp3'");
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(mSec);
            fileName = "Voice_message-" + dateFormat.format(calendar.getTime());
        }
        File file = new File(FileStorage.INSTANCE.directories.getAudioDirectory(), fileName);
        // A file that cannot be created is only logged; recording still starts on that path.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                ChatUtils.logException(e);
            }
        }
        attachmentUri = Uri.fromFile(file);

        // Create the recorder for the recording view and start capturing into the file.
        voiceRecorder = VoiceRecorder.create(views.getRecordLevelView(), getActivity());
        // The output path is set and prepare called before start; the recorder stays in
        // voiceRecorder so stopVoiceRecording can stop and release it.
        voiceRecorder.setOutputPath(file.getAbsolutePath());
        voiceRecorder.prepare();
        voiceRecorder.setActive(true);
        voiceRecorder.start();
    }
    /**
     * Answers a proactive chat. With a form enabled the visitor is told to fill it first. Without
     * a valid name and email the answer is stored and sent by a path chosen by the trigger and bot
     * settings; with them, the chat goes to status 1 and through the consent check.
     */
    private void sendProactiveReply(String text) {
        if (ChatUtils.isFormEnabled() && ChatUtils.isProactiveChatActive()) {
            showFormAlertDialog();
        } else if (ChatUtils.isProactiveChatActive() && (chat == null || chat.getVisitorName() == null || !ChatUtils.isValidName(AppState.getVisitorName()))&&!ChatUtils.isValidEmail(AppState.getVisitorEmail())) {
            chat.setDraft("");
            // An agent-triggered chat becomes status 1 at once; any other stays in status 7.
            chat.setStatus(AppState.isTriggeredByAgent() ? 1 : 7);
            chat.setQuestion(text);
            ContentResolver contentResolver = getActivity().getContentResolver();
            ChatDatabase.INSTANCE.updateChat(contentResolver, chat);
            long mSec = TimeUtils.getCurrentTime();
            ChatMessage message = new ChatMessageBuilder(chat.getConversationId(), chat.getChatId(), 1,
                    ChatUtils.getVisitorId(), mSec, mSec, MessageContract.MessageStatus.NOTSENT.getValue())
                    .setMessage(chat.getQuestion()).setSenderName(ChatUtils.getVisitorName())
                    .setMessageId(String.valueOf(mSec))
                    .build();
            // The answer's time is saved as proactive_question_time; sendProactiveQuestion reads
            // it back and sends it with the question.
            String proactiveTime = String.valueOf(mSec);
            SharedPreferences.Editor editor = UiUtils.getPreferences().edit();
            editor.putString("proactive_question_time", proactiveTime);
            editor.apply();
            ChatDatabase.INSTANCE.insertMessage(contentResolver, message);
            // Agent-triggered flow: the flag is reset at once, and the first department returned by
            // DepartmentUtils.getDepartments becomes the attender before the question is sent.
            if (AppState.isTriggeredByAgent()) {
                AppState.setTriggeredByAgent(false);
                List<?> departments = DepartmentUtils.getDepartments(false, null);
                DepartmentItem department = (DepartmentItem) departments.get(0);
                chat.setAttenderId(department.getId());
                chat.setAttenderName(department.getName());
                ChatDatabase.INSTANCE.updateChat(contentResolver, chat);
                sendProactiveQuestion(chat);
            } else if(ChatUtils.isBotEnabled()&&text!=null){
                submitVisitorInput(text, getActivity().getContentResolver(), false);
            } else {
                // Otherwise the trigger state is cleared and the intro messages are posted.
                ChatUtils.clearTriggerState();
                sendIntroMessages(false);
            }
        } else {
            // Known visitor: the draft is cleared, the chat waits in status 1 with the text as its
            // question, and handleConsentThenSend asks for consent when needed before starting it.
            chat.setDraft("");
            chat.setStatus(1);
            chat.setQuestion(text);
            handleConsentThenSend(chat, ChatUtils.getConsentStatus());
        }
    }

    /** Clears the record-timer state and its pending messages. */
    private void stopRecordTimer() {
        recordStartTime = 0L;
        recordTimerRunning = false;
        recordTimerHandler.removeMessages(0);
    }

    // Restarts the countdown with one-second ticks.
    private void startQueueCountdown(long startTime, int durationSeconds) {
        long mSeconds = ChatUtils.getRemainingSeconds(startTime, durationSeconds);
        if(queueTimer!=null)
            queueTimer.cancel();

        // A negative remaining count fires onQueueTimerFinish at once, and no countdown is started:
        // onQueueTimerFinish starts the next one once the queue has been worked out again.
        if(mSeconds<0)
        {
            onQueueTimerFinish();
            return;
        }

        // Converts whole seconds to the milliseconds QueueTimer expects, e.g. 90 remaining seconds
        // becomes 90,000 ms.
        mSeconds = mSeconds* DateUtils.SECOND_IN_MILLIS;
        // Any negative duration after conversion is replaced
        // with Long.MAX_VALUE, so QueueTimer never receives a negative length and simply keeps
        // ticking once per second.
        if(mSeconds<0)
            mSeconds = Long.MAX_VALUE;
        queueTimer = new QueueTimer(mSeconds, DateUtils.SECOND_IN_MILLIS);
        queueTimer.setListener(this);
        queueTimer.start();
    }

    private void stopVoiceRecording() {
        // Timer state is cleared and isRecording dropped even when no recorder exists.
        stopRecordTimer();
        isRecording = false;
        if (voiceRecorder != null) {
            // Stop and release the recorder.
            voiceRecorder.stop();
            voiceRecorder.release();
            voiceRecorder = null;
        }
    }

    /**
     * Sends a text message from the input field (normal send path).
     * Handles GDPR credit-card masking and reopen-mode conversations.
     */
    private void sendTextMessage(String text) {
        if (!isActive) {
            isActive = true;
        }
        // Every send ends the current draft, so DraftSaveHandler starts afresh.
        draftText = "";
        ContentResolver resolver = getActivity().getContentResolver();
        long mSec;

        // Routing by chat status: no chat starts a new one, 2 validates or masks, 7 is a proactive
        // reply, 6 goes to sendChatMessage, 1 or 5 is a normal send, 4 or 3 reopens. Any other
        // status does nothing.
        if (chat == null) {
            startNewChat(text);
            refreshChatState();
            updateInputVisibility();
        } else if (chat.getStatus() == 2) {
            // The text goes out as typed unless masking is on and it contains a card number; then
            // a dialog lets the visitor send it masked or as typed.
            if (!ChatUtils.isCreditCardMaskEnabled() || !ChatUtils.containsCreditCardNumber(text)) {
                MessagePayload.CardValidator validator;
                boolean valid = true;
                String error = null;
                ChatMessage lastMessage = ChatUtils.getLastMessage(chat.getChatId());
                // Only the last message's card can carry a validator. With no last message, no
                // payload, no card or no validator, valid stays true and the text goes out as is.
                if (lastMessage != null && lastMessage.hasPayload()) {
                    MessagePayload payload = lastMessage.getPayload();
                    MessagePayload.CardData cardData;
                    if (payload != null && (cardData = payload.getCard()) != null) {
                        validator = cardData.getValidator();
                    } else {
                        validator = null;
                    }
                    if (validator != null) {
                        valid = validator.validate(text);
                        error = validator.getErrorMessage();
                    }
                }
                // A failing validator shows its error and leaves the text in the input to be
                // corrected.
                if (valid) {
                    chat.setDraft("");
                    ChatDatabase.INSTANCE.updateChat(resolver, chat);
                    // The input is cleared only after validation has passed.
                    views.getMessageInput().setText("");
                    sendText(text);
                }else {
                    Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
                }
            } else {
                // Positive sends the masked text, negative the original; both clear the input.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setMessage(R.string.livechat_gdpr_creditcardmask);
                alertDialog.setPositiveButton(R.string.livechat_gdpr_creditcardmask_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        views.getMessageInput().setText("");
                        sendText(ChatUtils.maskCreditCardNumber(text));
                    }
                });
                alertDialog.setNegativeButton(R.string.livechat_gdpr_creditcardmask_cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        views.getMessageInput().setText("");
                        sendText(text);
                    }
                });
                AlertDialog alert = alertDialog.create();
                alert.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ThemeUtils.getAccentColor(getActivity()));
                        alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ThemeUtils.getAccentColor(getActivity()));
                    }
                });

                alert.show();
            }
        } else if (chat.getStatus() == 7) {
            // The input is cleared before the reply is handled, since the reply is stored as a
            // message.
            views.getMessageInput().setText("");
            sendProactiveReply(text);
            refreshChatState();
            updateInputVisibility();
        } else if (chat.getStatus() == 6) {
            views.getMessageInput().setText("");
            sendChatMessage(text);
            refreshChatState();
            updateInputVisibility();
        } else if (chat.getStatus() == 1 || chat.getStatus() == 5) {
            // With a form enabled, the last card's validator checks the answer, which is then
            // submitted as form input; without one, the text is sent as a normal message.
            if (ChatUtils.isFormEnabled()) {
                MessagePayload.CardValidator validator;

                boolean valid = true;
                String error = null;
                ChatMessage lastMessage = ChatUtils.getLastMessage(chat.getChatId());
                // Unlike status 2 there is no hasPayload check here; a null payload or card still
                // leaves valid true.
                if (lastMessage != null) {
                    MessagePayload payload = lastMessage.getPayload();
                    MessagePayload.CardData cardData;
                    if (payload != null && (cardData = payload.getCard()) != null) {
                        validator = cardData.getValidator();
                    } else {
                        validator = null;
                    }
                    if (validator != null) {
                        valid = validator.validate(text);
                        error = validator.getErrorMessage();
                    }
                }
                if (valid) {
                    chat.setDraft("");
                    ChatDatabase.INSTANCE.updateChat(resolver, chat);
                    views.getMessageInput().setText("");
                    submitVisitorInput(text, resolver, true);
                } else {
                    Toast.makeText(getContext(),
                            error, Toast.LENGTH_SHORT).show();
                }
            } else {
                // Without a form the text becomes the chat's question and a type 2 unsent message.
                chat.setDraft("");
                chat.setQuestion(text);
                ChatDatabase.INSTANCE.updateChat(resolver, chat);
                views.getMessageInput().setText("");
                long time = TimeUtils.getCurrentTime();
                ChatMessage message = new ChatMessageBuilder(chat.getConversationId(), chat.getChatId(), 2,
                        ChatUtils.getVisitorId(), time, time, MessageContract.MessageStatus.NOTSENT.getValue())
                        .setMessage(text).setMessageId(time + "").setSenderName(ChatUtils.getVisitorName()).build();
                // When connected and the chat has a real id, the message is stored and sent at
                // once; otherwise sendAfterConsentCheck stores it and starts the chat, asking for
                // consent first when needed.
                if (ConnectionManager.getConnectionState() == ConnectionManager.ConnectionState.CONNECTED && !chat.getChatId().equalsIgnoreCase("temp_chid") && !chat.getChatId().equalsIgnoreCase("trigger_temp_chid")) {
                    ChatDatabase.INSTANCE.insertMessage(resolver, message);
                    refreshChatState();
                    new ChatSendTask(chat.getChatId(), message, null, chat.getVisitorChatId()).start();
                } else
                    sendAfterConsentCheck(chat, message, false, true);
            }
        } else if (chat.getStatus() == 4 || chat.getStatus() == 3) {
            // Reopening a chat in status 4 or 3: the attender details are cleared and a REOPEN
            // marker of type 5 is stored as DELIVERED before the visitor's text.
            actionBar.setTitle(R.string.livechat_messages_title);
            chat.setDraft("");
            chat.setAttenderEmail("");
            chat.setAttenderInfo("");
            chat.setAttenderPhoto("");
            chat.setDepartmentName("");
            views.getMessageInput().setText("");
            ContentResolver appResolver = LiveChatSdk.getInstance().getApplication().getContentResolver();
            mSec = TimeUtils.getCurrentTime();
            Hashtable<String, Object> json = new Hashtable<String, Object>();
            json.put("mode", "REOPEN");
            // mSec is both the marker's time and its message id; its second time argument is 0.
            ChatMessageBuilder builder = new ChatMessageBuilder(chat.getConversationId(), chat.getChatId(), 5, "", mSec, 0, MessageContract.MessageStatus.DELIVERED.getValue());
            builder.setAttachment(new MessageAttachment(json));
            builder.setMessageId(mSec + "");
            if (json.containsKey("msg")) {
                builder.setMessage(ChatUtils.getString(json.get("msg")));
            }
            // The marker is written with updateMessage; the visitor's text that follows is
            // inserted.
            ChatDatabase.INSTANCE.updateMessage(appResolver, builder.build());
            // At least a millisecond after the marker, so that the two never share a message id.
            long messageTime = Math.max(TimeUtils.getCurrentTime(), mSec + 1);
            // The visitor's text follows the marker as a type 1 NOTSENT message; its id messageTime is also
            // passed to sendReopenMessage below.
            ChatDatabase.INSTANCE.insertMessage(resolver, new ChatMessageBuilder(chat.getConversationId(), chat.getChatId(), 1,
                    ChatUtils.getVisitorId(), messageTime, messageTime, MessageContract.MessageStatus.NOTSENT.getValue())
                    .setMessage(text).setSenderName(ChatUtils.getVisitorName()).setMessageId(String.valueOf(messageTime))
                    .build());
            // The chat returns to status 1, and a refreshchat broadcast redraws it.
            chat.setUpdatedTime(TimeUtils.getCurrentTime());
            chat.setStatus(1);
            ChatDatabase.INSTANCE.updateChat(appResolver, chat);

            Intent intent = new Intent("receivelivechat");
            intent.putExtra("message", "refreshchat");
            intent.putExtra("chid", chat.getChatId());
            LocalBroadcastManager.getInstance(LiveChatSdk.getInstance().getApplication()).sendBroadcast(intent);
            // The row stored under the fixed id feedback_message_id is deleted for this chat only.
            ChatDatabase.INSTANCE.delete(resolver, MessageContract.ConversationTableUri.CONTENT_URI,
                    "MSGID=? AND CHATID=?",
                    new String[]{"feedback_message_id", chat.getChatId()});

            sendReopenMessage(chat.getChatId(), text, String.valueOf(messageTime));
        }
    }

    /**
     * Reloads the transcript when the list is empty or its last message
     * does not match the chat's last message time.
     */
    private void loadChatDetails() {
        ChatMessage lastMessage = ChatUtils.getLastMessage(chat.getChatId());
        if (messageAdapter.getItemCount() == 0 || lastMessage.getTime() != chat.getLastMessageTime()) {
            // The fetch starts from time 0, so the whole transcript is requested; a failure
            // reaches onChatFailed.
            new VisitorTranscriptThread(chat.getConversationId(), chat.getChatId(), chat.getVisitorChatId(), null, 0L, true, (message, code) -> onChatFailed(message, code)).start();
        }
    }

    /**
     * Same routing as sendTextMessage, with two differences: with no chat, a temp_chid chat is
     * built and passed through startChatSession, so the department is chosen first; and in status
     * 1 or 5 the text is sent as a normal message with no form or validator checks.
     */
    private void submitTextMessage(String text) {
        if (!isActive) {
            isActive = true;
        }
        draftText = "";
        ContentResolver resolver = getActivity().getContentResolver();
        long mSec;

        if (chat == null) {
            conversationId = UUID.randomUUID().toString();
            ChatItem newChat = new ChatItem(conversationId, "temp_chid", null, TimeUtils.getCurrentTime(), 1);
            newChat.setQuestion(text);
            newChat.setUpdatedTime(TimeUtils.getCurrentTime());

            // In user mode the new chat is not written to the store and lives only in the chat
            // field.
            if(!(ChatUtils.isUserMode()))
                ChatDatabase.INSTANCE.updateChat(resolver, newChat);
            else
                chat = newChat;
            startChatSession(newChat, text, null);
            refreshChatState();
            updateInputVisibility();
        } else if (chat.getStatus() == 2) {
            if (!ChatUtils.isCreditCardMaskEnabled() || !ChatUtils.containsCreditCardNumber(text)) {
                MessagePayload.CardValidator validator;
                boolean valid = true;
                String error = null;
                ChatMessage lastMessage = ChatUtils.getLastMessage(chat.getChatId());
                if (lastMessage != null && lastMessage.hasPayload()) {
                    MessagePayload payload = lastMessage.getPayload();
                    MessagePayload.CardData cardData;
                    if (payload != null && (cardData = payload.getCard()) != null) {
                        validator = cardData.getValidator();
                    } else {
                        validator = null;
                    }
                    if (validator != null) {
                        valid = validator.validate(text);
                        error = validator.getErrorMessage();
                    }
                }
                if (valid) {
                    chat.setDraft("");
                    ChatDatabase.INSTANCE.updateChat(resolver, chat);
                    views.getMessageInput().setText("");
                    sendText(text);
                }else {
                    Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
                }
            } else {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setMessage(R.string.livechat_gdpr_creditcardmask);
                alertDialog.setPositiveButton(R.string.livechat_gdpr_creditcardmask_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        views.getMessageInput().setText("");
                        sendText(ChatUtils.maskCreditCardNumber(text));
                    }
                });
                alertDialog.setNegativeButton(R.string.livechat_gdpr_creditcardmask_cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        views.getMessageInput().setText("");
                        sendText(text);
                    }
                });
                AlertDialog alert = alertDialog.create();
                alert.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ThemeUtils.getAccentColor(getActivity()));
                        alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ThemeUtils.getAccentColor(getActivity()));
                    }
                });

                alert.show();
            }
        } else if (chat.getStatus() == 7) {
            views.getMessageInput().setText("");
            sendProactiveReply(text);
            refreshChatState();
            updateInputVisibility();
        } else if (chat.getStatus() == 6) {
            views.getMessageInput().setText("");
            sendChatMessage(text);
            refreshChatState();
            updateInputVisibility();
        } else if (chat.getStatus() == 1 || chat.getStatus() == 5) {
            chat.setDraft("");
            if(!(ChatUtils.isUserMode()))
                ChatDatabase.INSTANCE.updateChat(resolver, chat);
            long time = TimeUtils.getCurrentTime();
            ChatMessage message = new ChatMessageBuilder(chat.getConversationId(), chat.getChatId(), 2,
                    ChatUtils.getVisitorId(), time, time, MessageContract.MessageStatus.NOTSENT.getValue())
                    .setMessage(text).setMessageId(time + "").setSenderName(ChatUtils.getVisitorName()).build();
            // The question is taken from the built message, which holds the same text.
            chat.setQuestion(message.getMessage());
            if (ConnectionManager.getConnectionState() == ConnectionManager.ConnectionState.CONNECTED && !chat.getChatId().equalsIgnoreCase("temp_chid") && !chat.getChatId().equalsIgnoreCase("trigger_temp_chid")) {
                ChatDatabase.INSTANCE.insertMessage(resolver, message);
                refreshChatState();
                views.getMessageInput().setText("");
                new ChatSendTask(chat.getChatId(), message, null, chat.getVisitorChatId()).start();
            } else
                sendAfterConsentCheck(chat, message, false, true);
        } else if (chat.getStatus() == 4 || chat.getStatus() == 3) {
            actionBar.setTitle(R.string.livechat_messages_title);
            chat.setDraft("");
            chat.setAttenderEmail("");
            chat.setAttenderInfo("");
            chat.setAttenderPhoto("");
            chat.setDepartmentName("");
            views.getMessageInput().setText("");
            ChatUtils.hideKeyboard(views.getMessageInput());
            ContentResolver appResolver = LiveChatSdk.getInstance().getApplication().getContentResolver();
            mSec = TimeUtils.getCurrentTime();
            Hashtable<String, Object> json = new Hashtable<>();
            json.put("mode", "REOPEN");
            ChatMessageBuilder builder = new ChatMessageBuilder(chat.getConversationId(), chat.getChatId(), 5, "", mSec, 0, MessageContract.MessageStatus.DELIVERED.getValue());
            builder.setAttachment(new MessageAttachment(json));
            builder.setMessageId(mSec + "");
            if (json.containsKey("msg")) {
                builder.setMessage(ChatUtils.getString(json.get("msg")));
            }
            ChatDatabase.INSTANCE.updateMessage(appResolver, builder.build());
            // At least a millisecond after the marker, so that the two never share a message id.
            long messageTime = Math.max(TimeUtils.getCurrentTime(), mSec + 1);
            ChatDatabase.INSTANCE.insertMessage(resolver, new ChatMessageBuilder(chat.getConversationId(), chat.getChatId(), 1,
                    ChatUtils.getVisitorId(), messageTime, messageTime, MessageContract.MessageStatus.NOTSENT.getValue())
                    .setMessage(text).setSenderName(ChatUtils.getVisitorName()).setMessageId(String.valueOf(messageTime))
                    .build());
            chat.setUpdatedTime(TimeUtils.getCurrentTime());
            chat.setStatus(1);
            ChatDatabase.INSTANCE.updateChat(appResolver, chat);

            Intent intent = new Intent("receivelivechat");
            intent.putExtra("message", "refreshchat");
            intent.putExtra("chid", chat.getChatId());
            LocalBroadcastManager.getInstance(LiveChatSdk.getInstance().getApplication()).sendBroadcast(intent);
            ChatDatabase.INSTANCE.delete(resolver, MessageContract.ConversationTableUri.CONTENT_URI,
                    "MSGID=? AND CHATID=?",
                    new String[]{"feedback_message_id", chat.getChatId()});

            sendReopenMessage(chat.getChatId(), text, String.valueOf(messageTime));
        }
    }


    /**
     * Sends text on a status 6 chat. It proceeds unless conversation mode is on and the chat is
     * restricted or unavailable, in which case the form alert appears. Without conversation mode
     * the chat goes through startChatSession; with a pending agent assignment the first department
     * is attached; otherwise the chat is reset to status 5 and its unsent last message sent.
     */
    private void sendChatMessage(final String message) {
        if ((!ChatUtils.isConversationMode()) || (!(ChatUtils.isChatRestricted() || !ChatUtils.isChatAvailable()))) {
            final ContentResolver contentResolver = getActivity().getContentResolver();
            if (!ChatUtils.isConversationMode()) {
                chat.setStatus(5);
                com.zoho.livechat.android.provider.ChatDatabase.INSTANCE.updateChat(contentResolver, chat);
                // Passing null makes startChatSession load the temp_chid or trigger_temp_chid
                // chat.
                startChatSession(null, message, null);
            } else if (AppState.isAgentAssignPending()) {
                AppState.setAgentAssignPending(false);
                // The first department returned becomes the attender. The list must hold at least one
                // department here, or get(0) throws.
                DepartmentItem department = (DepartmentItem) DepartmentUtils.getDepartments(true, null).get(0);
                chat.setAttenderId(department.getId());
                chat.setAttenderName(department.getName());
                chat.setQuestion(message);
                chat.setStatus(5);
                com.zoho.livechat.android.provider.ChatDatabase.INSTANCE.updateChat(contentResolver, chat);

                final long currentTime = TimeUtils.getCurrentTime();
                com.zoho.livechat.android.model.ChatMessage chatMessage = new ChatMessageBuilder(
                        chat.getConversationId(),
                        chat.getChatId(),
                        1,
                        ChatUtils.getVisitorName(),
                        currentTime,
                        currentTime,
                        MessageStatus.NOTSENT.getValue()).setMessage(message)
                        .setSenderId(ChatUtils.getVisitorId())
                        .setMessageId(String.valueOf(currentTime))
                        .build();
                com.zoho.livechat.android.provider.ChatDatabase.INSTANCE.insertMessage(contentResolver, chatMessage);

                // The message is read back from the store before it is sent.
                chatMessage = ChatUtils.getLastMessage(chat.getConversationId());

                sendAfterConsentCheck(chat, chatMessage, false, false);
            } else {
                // The attender email is cleared, and the text becomes both question and last
                // message before the row is saved.
                chat.setAttenderEmail("");
                chat.setStatus(5);
                chat.setQuestion(message);
                chat.setLastMessage(message);
                com.zoho.livechat.android.provider.ChatDatabase.INSTANCE.updateChat(contentResolver, chat);

                final long currentTime = TimeUtils.getCurrentTime();
                com.zoho.livechat.android.model.ChatMessage chatMessage = new ChatMessageBuilder(
                        chat.getConversationId(),
                        chat.getChatId(),
                        1,
                        ChatUtils.getVisitorName(),
                        currentTime,
                        currentTime,
                        MessageStatus.NOTSENT.getValue()).setMessage(message)
                        .setSenderId(ChatUtils.getVisitorId())
                        .setMessageId(String.valueOf(currentTime))
                        .build();
                com.zoho.livechat.android.provider.ChatDatabase.INSTANCE.insertMessage(contentResolver, chatMessage);
                // sendPendingMessage finds the message just stored as the chat's unsent last
                // message and sends it, forced.
                sendPendingMessage(true);
            }
        } else {
            showFormAlertDialog();
        }
    }

    // Moves the chat and its conversation rows over to a freshly generated chat id.
    private String replaceChatId(String oldChatId, String oldConversationId, String lastMessage) {
        String newChatId = UUID.randomUUID().toString();
        ContentValues contentValues = new ContentValues();
        ContentResolver contentResolver = LiveChatSdk.getInstance().getApplication().getContentResolver();
        contentValues.put("CHATID", newChatId);
        contentValues.put("LASTMSG", lastMessage);
        // The chat row is moved by its old chat id and gets lastMessage as LASTMSG; conversation
        // rows are moved by conversation id, so every row of that conversation follows whatever
        // chat id it had.
        contentResolver.update(MessageContract.ChatTableUri.CONTENT_URI, contentValues, "CHATID=?", new String[]{oldChatId});

        contentValues = new ContentValues();
        contentValues.put("CHATID", newChatId);
        contentResolver.update(MessageContract.ConversationTableUri.CONTENT_URI, contentValues, "CONVID=?", new String[]{oldConversationId});

        return newChatId;
    }

    /**
     * Works like sendChatMessage(String) but attaches meta to the stored message; in the first
     * branch meta is handed to startChatSession as the message parameters.
     */
    private void sendMessageWithMeta(final String message, Hashtable meta) {
        if ((!ChatUtils.isConversationMode()) || (!(ChatUtils.isChatRestricted() || !ChatUtils.isChatAvailable()))) {
            final ContentResolver contentResolver = getActivity().getContentResolver();
            if (!ChatUtils.isConversationMode()) {
                chat.setStatus(5);
                com.zoho.livechat.android.provider.ChatDatabase.INSTANCE.updateChat(contentResolver, chat);
                startChatSession(null, message, meta);
            } else if (AppState.isAgentAssignPending()) {
                AppState.setAgentAssignPending(false);
                DepartmentItem department = (DepartmentItem) DepartmentUtils.getDepartments(true, null).get(0);
                chat.setAttenderId(department.getId());
                chat.setAttenderName(department.getName());
                chat.setQuestion(message);
                chat.setStatus(5);
                com.zoho.livechat.android.provider.ChatDatabase.INSTANCE.updateChat(contentResolver, chat);

                final long currentTime = TimeUtils.getCurrentTime();
                com.zoho.livechat.android.model.ChatMessage chatMessage = new ChatMessageBuilder(
                        chat.getConversationId(),
                        chat.getChatId(),
                        1,
                        ChatUtils.getVisitorName(),
                        currentTime,
                        currentTime,
                        MessageStatus.NOTSENT.getValue()).setMessage(message)
                        .setSenderId(ChatUtils.getVisitorId())
                        .setMessageId(String.valueOf(currentTime))
                        .setMeta(meta)
                        .build();
                com.zoho.livechat.android.provider.ChatDatabase.INSTANCE.insertMessage(contentResolver, chatMessage);

                sendAfterConsentCheck(chat, chatMessage, false, false);
            } else {
                chat.setAttenderEmail("");
                chat.setStatus(5);
                chat.setQuestion(message);
                chat.setLastMessage(message);
                com.zoho.livechat.android.provider.ChatDatabase.INSTANCE.updateChat(contentResolver, chat);

                final long currentTime = TimeUtils.getCurrentTime();
                com.zoho.livechat.android.model.ChatMessage chatMessage = new ChatMessageBuilder(
                        chat.getConversationId(),
                        chat.getChatId(),
                        1,
                        ChatUtils.getVisitorName(),
                        currentTime,
                        currentTime,
                        MessageStatus.NOTSENT.getValue()).setMessage(message)
                        .setSenderId(ChatUtils.getVisitorId())
                        .setMessageId(String.valueOf(currentTime))
                        .setMeta(meta)
                        .build();
                com.zoho.livechat.android.provider.ChatDatabase.INSTANCE.insertMessage(contentResolver, chatMessage);
                sendPendingMessage(true);
            }
        } else {
            showFormAlertDialog();
        }
    }

    /**
     * The waiting duration arrives in milliseconds and is converted to seconds before the
     * remaining time is worked out. Any running countdown is cancelled first. With time left, a
     * WaitingTimer runs for it, 70 seconds becoming 70 000 ms with one-second ticks; with none
     * left, the chat is closed at once unless it has status 2.
     */
    private void startEndWaitingTimer(long startTime, long durationMillis) {
        int time = ChatUtils.getRemainingSeconds(startTime, ChatUtils.toSeconds(durationMillis));
        if (endWaitingTimer != null) {
            endWaitingTimer.cancel();
        }
        if (time > 0) {
            endWaitingTimer = new WaitingTimer(time * 1000, 1000);
            endWaitingTimer.setListener(this);
            endWaitingTimer.start();
        } else {
            if (chat != null && chat.getStatus() != 2) {
                new ChatCloseTask(chat.getVisitorChatId(), true).execute();
            }
        }
    }

    /**
     * A missing chid throws, which onActivityCreated catches and answers with showsBackButton.
     * Without convID the conversation id is taken from the stored chat, and stays null when no
     * chat is found.
     */
    private void readArguments() throws Exception {
        if (getArguments() != null) {
            chatId = getArguments().getString("chid", null);
            conversationId = getArguments().getString("convID", null);
        }
        if (chatId == null) {
            throw new Exception("Chat id is empty");
        } else if (conversationId == null) {
            this.chat = ChatUtils.getChat(chatId);
            if (chat != null) {
                conversationId = this.chat.getConversationId();
            }
        }
        setupChat(chatId, conversationId);
    }

    /**
     * Loads the chat, by conversation id when one is known, then builds the reversed layout
     * manager, the adapter and the three Handlers. The rest depends on status: 4 or 3 loads the
     * transcript, 1 or 5 resends an unsent start or fetches messages, an active chat fetches its
     * transcript, and a status 7 chat opened to join starts. With no chat, a question argument may
     * start a new one.
     */
    private void setupChat(String chatId, String conversationId) {
        if (conversationId != null)
            chat = ChatUtils.getChatByConversationId(conversationId);
        else
            chat = ChatUtils.getChat(chatId);

        boolean isNormal = true;
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, true);
        // The adapter gets null ids when no chat exists, and the same reverse flag as the layout
        // manager.
        messageAdapter = new ChatMessagesAdapter(ChatUtils.getMessages(chat != null ? chat.getChatId() : null, chat != null ? chat.getConversationId() : null), chat, layoutManager.getReverseLayout(), this);
        messageAdapter.setItemListener(this);

        views.getRecyclerView().setAdapter(messageAdapter);
        views.getRecyclerView().setLayoutManager(layoutManager);

        draftHandler = new DraftSaveHandler();
        recordTimerHandler = new RecordTimerHandler();
        pendingHandler = new RefreshHandler();

        // A pending file is dropped unless an upload is still using it.
        if (!PendingUpload.isUploading) {
            PendingUpload.pendingFile = null;
        }

        // An image waiting in PendingUpload from before the screen opened is sent now.
        uploadPendingImage();

        if (views.getRootLayout() != null) {
            // The divider is hidden in the dark theme only.
            if (ThemeUtils.getThemeName(views.getRootLayout().getContext()).equalsIgnoreCase("DARK")) {
                views.getDividerView().setVisibility(View.GONE);
            } else {
                views.getDividerView().setVisibility(View.VISIBLE);
            }
        }

        if (chat != null) {
            // The progress view stays only when the requested id is not temp_chid and no messages
            // are stored yet; refreshChatState hides it once messages arrive.
            if ("temp_chid".equals(chatId) || messageAdapter.getItemCount() != 0) {
                views.getProgressView().setVisibility(View.GONE);
                views.getMessagesLayout().setVisibility(View.VISIBLE);
            } else {
                views.getProgressView().setVisibility(View.VISIBLE);
                views.getMessagesLayout().setVisibility(View.GONE);
            }
            if (chat.getStatus() == 4 || chat.getStatus() == 3) {
                layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, true);
                views.getRecyclerView().setLayoutManager(layoutManager);
                loadChatDetails();
            } else if (chat.getStatus() == 1 || chat.getStatus() == 5) {
                ChatMessage chatMessage = ChatUtils.getLastMessage(chat.getConversationId());
                // A start that never reached the server: no visitor chat id, and a last message
                // still NOTSENT or FAILURE.
                if (chat.getVisitorChatId() == null && chatMessage != null && (chatMessage.getStatus() == MessageStatus.NOTSENT.getValue() || chatMessage.getStatus() == MessageStatus.FAILURE.getValue())) {
                    if (!ChatUtils.isChatRestricted()) {
                        // If the chat's department cannot take it while other chats are active,
                        // resumeChat continues it. A chat on a temp id with a department is sent
                        // again when no temp chat is pending. A chat with a real id re-sends its
                        // proactive question when no chat is starting.
                        if (!DepartmentUtils.getDepartment(chat.getDepartmentId()).canTakeChat() && ChatUtils.getActiveChatCount() > 0) {
                            resumeChat(chat.getChatId(), conversationId, chatMessage.getMessage());
                        } else if (chat.getChatId() == null || "temp_chid".equalsIgnoreCase(chat.getChatId()) || "trigger_temp_chid".equalsIgnoreCase(chat.getChatId())) {
                            if (TimeUtils.getPendingTempChat() == null && (!AppState.hasPendingTrigger() || "temp_chid".equalsIgnoreCase(chat.getChatId()) || "trigger_temp_chid".equalsIgnoreCase(chat.getChatId()))) {
                                if (chat.getDepartmentId() != null) {
                                    chat.setLastMessage(chatMessage.getMessage());
                                    final ContentResolver contentResolver = LiveChatSdk.getInstance().getApplication().getContentResolver();
                                    com.zoho.livechat.android.provider.ChatDatabase.INSTANCE.updateChat(contentResolver, chat);
                                    sendAfterConsentCheck(chat, chatMessage, false, false);
                                }
                            }
                        } else if (TimeUtils.getPendingTempChat() == null && !AppState.isChatStarting()) {
                            sendProactiveQuestion(chat);
                        }
                    }
                } else {
                    // A chat already known to the server: a question argument is sent as a new
                    // message, otherwise messages are fetched from time 0.
                    if (getArguments().getString("question") != null) {
                        final long currentTime = TimeUtils.getCurrentTime();
                        ChatMessage chatMsg = createNotSentMessage(chat, currentTime);
                        sendAfterConsentCheck(chat, chatMsg, false, true);
                    } else {
                        new TranscriptFetcher(chat.getConversationId(), chat.getChatId(), chat.getVisitorChatId(), ChatUtils.getUvid(), 0).fetchTranscript();
                    }
                }
            } else if (ChatUtils.isChatActive(chat.getChatId())) {
                // A status 2 chat reconnects first when offline; the transcript is fetched either
                // way.
                if (chat.getStatus() == 2 && !(ConnectionManager.getConnectionState() == ConnectionManager.ConnectionState.CONNECTED)) {
                    TimeUtils.connect();
                }
                new TranscriptFetcher(chat.getConversationId(), chat.getChatId(), chat.getVisitorChatId(), ChatUtils.getUvid(), 0).fetchTranscript();
            } else if (chat.getStatus() == 7 && getArguments().getBoolean("join_proactive_chat", false)) {
                // Joining makes the chat wait for the operator, as a reply does
                chat.setStatus(1);
                handleConsentThenSend(chat, ChatUtils.getConsentStatus());
            }
        } else {
            views.getProgressView().setVisibility(View.GONE);
            views.getMessagesLayout().setVisibility(View.VISIBLE);
            // The question comes from the arguments, else from VisitorInfo, and is put into the
            // input.
            String question = getArguments().getString("question", null);
            if (question == null) {
                question = LiveChatSdk.VisitorInfo.getQuestion();
            }

            if (question != null) {
                setTextAndCursorEnd(views.getMessageInput(), question);
            }
            refreshChatView();
            // Department presence is fetched when presence is enabled and the app is neither in
            // offline mode nor hidden.
            if (!(chat != null && (chat.getStatus() == 2 || chat.getStatus() == 7)) && (AppState.isPresenceEnabled()
                    && !ChatUtils.isOfflineModeEnabled() && !ChatUtils.isHidden())
            ) {
                DepartmentPresenceTask departmentPresenceTask = new DepartmentPresenceTask(ChatUtils.getAppId());
                departmentPresenceTask.start();
            }
            // The pre-chat form's current prompt, which the visitor's question starts
            new FormConfigFetcher(ChatUtils.getVisitorId(), ChatUtils.getAnnonId()).execute();

            final ChatForm form = AppState.getCurrentForm();
            final FormMessage formMessage = AppState.getFormMessage();
            // A form or intro message that is present and not empty marks the flow as not normal.
            if ((formMessage != null || form != null) && !ChatUtils.isMessageFormEmpty(formMessage) && !ChatUtils.isChatFormEmpty(form)) {
                isNormal = false;
            }

            // Only a question passed as an argument is sent automatically: conversation mode with
            // a form flow uses sendTextMessage and anything else submitTextMessage, after the
            // consent dialog when consent is required.
            if (getArguments().getString("question", null) != null) {
                if (ChatUtils.isConsentRequired()) {
                    boolean normalFlow = isNormal;
                    String message = question;
                    showConsentDialog(question, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            ChatFragment.this.saveGdprConsent();

                            if ((ChatUtils.isConversationMode()) && (normalFlow == false)) {
                                sendTextMessage(message);
                            } else {
                                submitTextMessage(message);
                            }
                        }
                    });
                } else {
                    if ((ChatUtils.isConversationMode()) && (isNormal == false)) {
                        sendTextMessage(question);
                    } else {
                        submitTextMessage(question);
                    }
                }
            }


        }

    }

    /**
     * True when the trimmed input is empty; false while the views do not exist yet.
     */
    private boolean isInputEmpty() {
        return views != null && (views.getMessageInput().getText().toString().trim().length() == 0);
    }

    /**
     * Must run on the main thread, which postSendButtonUpdate ensures. The icon is the mic in
     * record mode and the send arrow otherwise. Record mode with recording allowed installs the
     * press-and-hold touch listener, an enabled send installs the click listener, and anything
     * else removes both and dims the icon to 0.38; the attach button is updated last.
     */
    private void updateSendButton(boolean canRecord, boolean disabled, boolean isEnabled) {
        if (isRecordMode()) {
            views.getSendIcon().setImageResource(R.drawable.salesiq_vector_mic);
            // The icon is tinted only when getContext() is non-null. Otherwise it keeps the drawable's own
            // color.
            if (getContext() != null) {
                views.getSendIcon().getDrawable().setColorFilter(ThemeUtils.getAttrColor(getContext(), R.attr.siq_chat_input_recordiconcolor), PorterDuff.Mode.SRC_ATOP);
            }
        } else {
            views.getSendIcon().setImageDrawable(ChatUtils.getTintedDrawable(getContext(), R.drawable.salesiq_vector_send, ThemeUtils.getAttrColor(getContext(), R.attr.siq_message_send_button_icon_color)));
        }

        if (isRecordMode() && canRecord && !disabled) {
            views.getSendButton().setOnTouchListener(ChatFragment.this);
            ChatUtils.applyRipple(views.getSendButton());
            views.getSendIcon().setAlpha(0.6f);
        } else if (isEnabled && !disabled) {
            views.getSendButton().setOnClickListener(ChatFragment.this);
            ChatUtils.applyRipple(views.getSendButton());
            views.getSendIcon().setAlpha(1.0f);
        } else {
            views.getSendButton().setOnClickListener(null);
            views.getSendButton().setOnTouchListener(null);
            views.getSendButton().setBackgroundResource(0);
            views.getSendIcon().setAlpha(0.38f);
        }
        updateAttachButton();
    }

    /**
     * canSend and canCaptureMedia are evaluated now, on the calling thread, and the view changes
     * are posted to mainHandler; disabled set to true forces the dimmed state whatever canSend
     * says.
     */
    private void postSendButtonUpdate(boolean disabled) {
        final boolean isEnabled = canSend();
        final boolean canRecord = canCaptureMedia();

        mainHandler.post(() -> updateSendButton(canRecord, disabled, isEnabled));
    }

    /**
     * The message is stored as SENDING with a new time before either send route runs; afterwards
     * the list is refreshed, the sheet closed and the list scrolled to position 0.
     */
    private void resendMessage(final ChatMessage chatMsg, final BottomSheetDialog bottomSheetDialog, View view) {
        chatMsg.setStatus(MessageStatus.SENDING.getValue());
        chatMsg.setTime(TimeUtils.getCurrentTime());
        com.zoho.livechat.android.provider.ChatDatabase.INSTANCE.updateMessage(view.getContext().getContentResolver(), chatMsg);

        ChatForm form = AppState.getCurrentForm();
        // A chat that the server has taken gets any message straight. Before that:
        // Type 1 messages, and type 2 messages with no form or a "conversation" form, go through
        // the consent path. For type 2 the conversation's last message is sent instead of chatMsg.
        // All other messages are sent straight to the chat.
        if (chat.getVisitorChatId() == null && (chatMsg.getMessageType() == 1 || (chatMsg.getMessageType() == 2 && (form == null || "conversation".equalsIgnoreCase(form.getFormType()))))) {
            sendAfterConsentCheck(chat, chatMsg.getMessageType() != 1 ? ChatUtils.getLastMessage(chat.getConversationId()) : chatMsg, false, false);
        } else {
            new com.zoho.livechat.android.presence.ChatSendTask(chat.getChatId(), chatMsg, null, chat.getVisitorChatId()).start();
        }

        refreshChatState();
        bottomSheetDialog.dismiss();
        layoutManager.scrollToPosition(0);
    }

    /**
     * Hides the progress view and shows a generic failure toast; it must run on the UI thread.
     */
    private void showSendFailure() {
        views.getProgressView().setVisibility(View.GONE);
        Toast.makeText(getContext(), getString(R.string.mobilisten_general_failure_error), Toast.LENGTH_SHORT).show();
    }

    /**
     * Transcript failure callback from loadChatDetails. Only a failure for the chat on screen is
     * shown, and it is posted to the UI thread.
     */
    private void onChatFailed(String id, int statusCode) {
        if (chat.getChatId().equals(id)) {
            getActivity().runOnUiThread(() -> {
                showSendFailure();
            });
        }
    }

    /**
     * Re-queries the chat's messages into the adapter, then sets up the transfer button, the queue
     * banner and its countdown, and the options menu. Most write paths call it right after storing
     * a row.
     */
    private void refreshChatState() {
        String buttonText = null;
        String view = null;
        boolean showActionButton = false;

        if (messageAdapter != null) {
            if (chat != null) {
                messageAdapter.updateMessages(ChatUtils.getMessages(chat.getChatId(), chat.getConversationId()), chat, layoutManager.getReverseLayout());
            } else {
                // With no chat the adapter is emptied.
                messageAdapter.updateMessages(null, null, layoutManager.getReverseLayout());
            }

            if (messageAdapter.getItemCount() > 0) {
                views.getProgressView().setVisibility(View.GONE);
                views.getMessagesLayout().setVisibility(View.VISIBLE);
            }
        }

        // A transfer is offered only on a status 2 chat with a bot attender, when its last message
        // is actionable, carries a transfer-enabled payload, and no transfer was already requested
        // for the chat. The button's title and subtitle come from the payload's button when
        // present.
        if ((chat != null) && (chat.getStatus() == 2) && chat.isBotAttender()) {
            ChatMessage chatMessage = ChatUtils.getLastMessage(chat.getChatId());
            if ((chatMessage != null) && chatMessage.isActionable() && !AppState.isTransferRequested(chat.getChatId())) {
                MessagePayload messagePayload = chatMessage.getPayload();
                if ((messagePayload != null) && messagePayload.isTransferEnabled()) {
                    showActionButton = true;
                    MessagePayload.Button agentActionButton = messagePayload.getButton();
                    if (agentActionButton != null) {
                        buttonText = agentActionButton.getTitle();
                        view = agentActionButton.getSubtitle();
                    }
                }
            }
        }

        // The bottom layout shows outside bot mode; the transfer layout below shows only in bot
        // mode.
        if (!UiUtils.isBotMode()) {
            views.getBottomLayout().setVisibility(View.VISIBLE);
        } else {
            views.getBottomLayout().setVisibility(View.GONE);
        }
        if ((showActionButton) && UiUtils.isBotMode()) {
            views.getTransferLayout().setVisibility(View.VISIBLE);
            if ((buttonText != null) && (buttonText.length() > 0)) {
                views.getTransferTitleView().setText(buttonText);
            }
            if ((view != null) && (view.length() > 0)) {
                views.getTransferDescriptionView().setText(view);
            }

            views.getTransferButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Offline taps do nothing. When connected, the transfer task starts and the
                    // layout hides at once; a failure comes back through onTransferFailed.
                    if (ConnectionManager.getConnectionState() == ConnectionManager.ConnectionState.CONNECTED) {
                        new ChatTransferTask(chat.getVisitorChatId(), chat.getDepartmentId(), chat.getChatId(),
                                (chid, code) -> onTransferFailed(chid, code)).execute();
                        views.getTransferLayout().setVisibility(View.GONE);
                    }
                }

                private void onTransferFailed(final String chid, final int statusCode) {
                    mainHandler.post(() -> showTransferError(statusCode));
                }

                private void showTransferError(int statusCode) {
                    // No online user and a transfer already in progress have their own messages;
                    // any other code gets the generic failure text.
                    String status = statusCode == ChatTransferError.NO_ONLINE_USER_IN_DEPARTMENT.code ? getString(R.string.mobilisten_error_chat_transfer_no_online_user_failure) : (statusCode == ChatTransferError.CHAT_TRANSFER_ALREADY_IN_PROGRESS.code ? getString(R.string.mobilisten_error_chat_transfer_already_in_progress_failure) : getString(
                            R.string.mobilisten_general_failure_error));

                    Toast.makeText(getContext(), status, Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            views.getTransferLayout().setVisibility(View.GONE);
        }

        if ((chat != null) && chat.isQueueTimerEnabled()) {
            views.getQueueLayout().setVisibility(View.VISIBLE);

            // The position is shown with two digits, 3 becoming "03".
            final DecimalFormat counterFormat = new DecimalFormat("00");
            final String position = counterFormat.format(chat.getQueuePosition());
            views.getQueuePositionView().setText(position);

            final long startMillis = chat.getQueueStartTime();
            // Any non-positive start time, average wait or position hides the banner and stops the
            // countdown.
            if ((startMillis <= 0) || (chat.getAverageWaitTime() <= 0) || (chat.getQueuePosition() <= 0))  {
                views.getQueueLayout().setVisibility(View.GONE);
                if (queueTimer != null) {
                    queueTimer.cancel();
                }
            } else {
                // The wait is position times average wait, converted by ChatUtils.toSeconds, the
                // conversion startEndWaitingTimer applies to milliseconds; position 2 with an
                // average of 30 000 passes 60 000.
                final int waitSeconds = ChatUtils.toSeconds(chat.getQueuePosition() * chat.getAverageWaitTime());
                startQueueCountdown(startMillis, waitSeconds);
            }
        } else {
            views.getQueueLayout().setVisibility(View.GONE);
            if (queueTimer != null) {
                queueTimer.cancel();
            }
        }

        // The options menu is refreshed only when getActivity() is non-null.
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Zeroes the record timer values and clears its text; the running flag is cleared by
     * stopRecordTimer.
     */
    private void clearRecordTimer() {
        recordStartTime = 0;
        recordTicks = 0;
        views.getRecordTimerView().setText("");
    }

    /**
     * Puts the input back after a recording: the swiped label returns to x 0 and full alpha, the
     * recording layout hides, the input shows, and the record button is scaled back to 1 with zero
     * animation time.
     */
    private void resetInputView() {
        postSendButtonUpdate(false);
        views.getRecordSwipeView().setX(0);
        views.getRecordSwipeView().setAlpha(1.0f);
        views.getRecordingLayout().setVisibility(View.GONE);
        views.getInputLayout().setVisibility(View.VISIBLE);
        views.getRecordButton().animate().scaleX(1).setDuration(0).start();
        views.getRecordButton().animate().scaleY(1).setDuration(0).start();
    }

    // Pushes the typed text every 3 seconds whenever it has changed.
    private class DraftSaveHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Without a chat the loop keeps polling every three seconds without sending.
            if (chat == null) {
                this.sendEmptyMessageDelayed(0, 3000);
                return;
            }
            String newDraft = views.getMessageInput().getText().toString().trim();
            // Only a change sends a draft, and the trimmed texts are compared ignoring case, so a
            // change in letter case or trailing spaces alone is not sent.
            if (!(draftText.equalsIgnoreCase(newDraft))) {
                // The draft is sent with the chat's visitor chat id, ChatUtils.getAnnonId() and
                // the local chat id.
                new DraftSaveTask(chat.getVisitorChatId(), newDraft, ChatUtils.getAnnonId(), chat.getChatId()).send();
                draftText = newDraft;
            }
            this.sendEmptyMessageDelayed(0, 3000);
        }
    }

    /**
     * Runs updateInputVisibility when shouldShowPendingPrompt's scheduled re-check arrives, so the
     * input unlocks once a pending action's time is up.
     */
    private class RefreshHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            updateInputVisibility();
        }
    }

    /**
     * Conversation id of the last start handed to MessageSender; a second call for the same
     * conversation sends nothing.
     */
    private String lastConversationId = null;

    /**
     * Starts a chat with its first message. saveMessage stores the message and refreshes the list
     * first. The department of this.chat decides: one that cannot take chats, with a waiting
     * timeout set, resumes the chat; otherwise a chat with a department not yet sent from here
     * gets a MessageSender, sent now when connected or queued until the connection returns.
     */
    private void sendChatMessage(ChatItem chatItem, ChatMessage message, boolean forced, boolean saveMessage) {
        views.getMessageInput().setText("");
        TimeUtils.cancelTyping();
        if (saveMessage) {
            ContentResolver contentResolver = getActivity().getContentResolver();
            ChatDatabase.INSTANCE.insertMessage(contentResolver, message);
            refreshChatState();
        }
        DepartmentItem department = DepartmentUtils.getDepartment(chat.getDepartmentId());
        if (department != null && !department.canTakeChat() && ChatUtils.getWaitingTimeout() > 0L) {
            resumeChat(chat.getChatId(), chat.getConversationId(), message.getMessage());
        } else if (!Objects.equals(lastConversationId, chat.getConversationId()) && chatItem.getDepartmentId() != null) {
            int status = message.getStatus();
            // Nothing is sent while this message or the chat's last message has FAILURE status;
            // lastConversationId then stays unchanged, so a later call may try again.
            if (status != MessageStatus.FAILURE.getValue()
                    && ChatUtils.getLastMessage(chatItem.getChatId()).getStatus() != MessageStatus.FAILURE.getValue()) {
                // The third argument is true when the chat has status 5.
                MessageSender sender = new MessageSender(chatItem, message, chat.getStatus() == 5, forced);
                if (ConnectionManager.getConnectionState() == ConnectionManager.ConnectionState.CONNECTED) {
                    sender.send();
                } else {
                    // Not connected yet: the sender is queued and sent later
                    TimeUtils.addPendingTask(sender);
                }
                // Recorded after the send or queue, so a repeated call for this conversation is
                // skipped.
                lastConversationId = chat.getConversationId();
            }
        }
    }

    /**
     * Saves consent, then runs the same start as a completed form, by chat id.
     */
    private void acceptConsentAndStart(ChatItem chatItem) {
        saveGdprConsent();
        onFormCompleted(chatItem.getChatId());
    }

    /**
     * Stores the typed text as the chat's draft. Nothing is stored for a status 4 chat, while
     * consent is still required, or for blank text, so an older draft stays. The row is written
     * only while the fragment has a context.
     */
    private void saveDraft() {
        ChatItem chat = this.chat;
        if (chat != null && chat.getStatus() != 4 && !ChatUtils.isConsentRequired()) {
            String draft = views.getMessageInput().getText().toString();
            if (draft.trim().length() > 0) {
                this.chat.setDraft(draft);
                if (getContext() != null) {
                    ChatDatabase.INSTANCE.updateChat(getContext().getContentResolver(), this.chat);
                }
            }
        }
    }

    /**
     * Consent dialog shown before a send. Accept runs listener; cancelling or declining puts draft
     * back in the input with the cursor at its end, so nothing typed is lost. The learn-more link
     * is added only when a privacy URL is set.
     */
    private void showConsentDialog(String draft, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.siq_dialog_textview, null);
        builder.setView(view);
        builder.setTitle(getString(R.string.livechat_gdpr_chatconsent_title));
        TextView textView = (TextView) view.findViewById(R.id.siq_dialog_textview);
        textView.setTypeface(UiUtils.getRegularTypeface());
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        String consentText = getString(R.string.livechat_gdpr_chatconsent);
        String learnMoreText = getString(R.string.livechat_gdpr_learnmore);
        String policyUrl = ChatUtils.getPrivacyUrl();
        if (TextUtils.isEmpty(policyUrl)) {
            textView.setText(consentText);
        } else {
            SpannableString spannable = new SpannableString(consentText + " " + learnMoreText);
            spannable.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    ChatUtils.openUrl(policyUrl);
                }

                @Override
                public void updateDrawState(TextPaint paint) {
                    super.updateDrawState(paint);
                    paint.setColor(-16777216);
                    paint.setUnderlineText(true);
                }
            }, consentText.length() + 1, spannable.length(), 33);
            spannable.setSpan(new ForegroundColorSpan(ThemeUtils.getAccentColor(getActivity())),
                    consentText.length() + 1, spannable.length(), 18);
            textView.setText(spannable);
        }
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                ChatFragment fragment = ChatFragment.this;
                fragment.setTextAndCursorEnd(fragment.views.getMessageInput(), draft);
            }
        });
        builder.setPositiveButton(R.string.livechat_gdpr_chatconsent_accept, listener);
        builder.setNegativeButton(R.string.livechat_gdpr_chatconsent_decline, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                ChatFragment fragment = ChatFragment.this;
                fragment.setTextAndCursorEnd(fragment.views.getMessageInput(), draft);
                dialogInterface.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                Context context = ChatFragment.this.getContext();
                int colorAccent = R.attr.colorAccent;
                button.setTextColor(ThemeUtils.getAttrColor(context, colorAccent));
                dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setTextColor(ThemeUtils.getAttrColor(ChatFragment.this.getContext(), colorAccent));
            }
        });
        dialog.show();
    }

    /**
     * Answers the current form question. addMessage stores the answer as a type 2 unsent row
     * first. A question whose field is visitor_name, visitor_email or visitor_phone also sets that
     * visitor detail; any other field name sets none. The list is refreshed and a
     * SendMessageThread sends the answer.
     */
    private void submitVisitorInput(String answer, ContentResolver resolver, boolean addMessage) {
        long time = TimeUtils.getCurrentTime();
        if (addMessage) {
            ChatMessage message = new ChatMessageBuilder(chat.getConversationId(), chat.getChatId(), 2,
                    ChatUtils.getVisitorId(), time, time, MessageContract.MessageStatus.NOTSENT.getValue()).setMessage(answer)
                    .setMessageId("" + time).setSenderName(ChatUtils.getVisitorName()).build();
            ChatDatabase.INSTANCE.insertMessage(resolver, message);
        }
        FormMessage question = AppState.getFormMessage();
        if (question != null && question.getMeta().getFieldName() != null) {
            // The answered field's key decides which visitor detail is stored
            String fieldKey = question.getMeta().getFieldName();
            if (fieldKey.equalsIgnoreCase("visitor_name")) {
                LiveChatSdk.Visitor.setName(answer);
            } else if (fieldKey.equalsIgnoreCase("visitor_email")) {
                LiveChatSdk.Visitor.setEmail(answer);
            } else if (fieldKey.equalsIgnoreCase("visitor_phone")) {
                LiveChatSdk.Visitor.setContactNumber(answer);
            }
        }
        refreshChatState();
        SendMessageThread thread = new SendMessageThread(chat, ChatUtils.getVisitorId(), answer);
        thread.setListener(this);
        thread.start();
    }

    /**
     * Decides whether the attach button works. Chat must be enabled. Without an intro message the
     * chat must exist and not be in status 7, 6, 3 or 4; with one, that check passes. A pending
     * prompt, a restricted chat, a temp_chid chat or a last message of type 23 then blocks
     * attaching.
     */
    private boolean canAttach() {
        boolean chatEnabled = ChatUtils.isChatEnabled();
        boolean result = false;
        if (chatEnabled) {
            boolean allowed;
            if (AppState.getFormMessage() == null) {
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
                allowed = !shouldShowPendingPrompt();
            }
            if (allowed) {
                if (!ChatUtils.isChatRestricted()) {
                    ChatItem chat = this.chat;
                    if (chat != null && "temp_chid".equalsIgnoreCase(chat.getChatId())) {
                        allowed = false;
                    }
                } else {
                    allowed = false;
                }
                ChatItem chat = this.chat;
                if (chat != null) {
                    ChatMessage lastMessage = ChatUtils.getLastMessage(chat.getChatId());
                    // A last message of type 23 returns false even when the earlier checks allowed
                    // attaching.
                    if (lastMessage != null && lastMessage.getMessageType() == 23) {
                        return result;
                    }
                }
            }
            result = allowed;
        }
        return result;
    }

    private void sendText(String text) {
        sendMessage(text, null);
    }

    private boolean isAttachAllowed() {
        return canAttach();
    }

    /**
     * Sends text, with optional card data, in an ongoing chat. Nothing happens unless text is
     * non-null and the connection is up. Card data is wrapped as card_data meta whose type picks
     * the message type, 2 by default; the row is stored unsent, then ChatSendTask sends it with
     * the raw card data.
     */
    @Override
    public void sendMessage(String text, Hashtable cardData) {
        if (text != null && ConnectionManager.getConnectionState() == ConnectionManager.ConnectionState.CONNECTED) {
            if (views.getRecyclerView() != null) {
                views.getRecyclerView().scrollToPosition(0);
            }
            long time = TimeUtils.getCurrentTime();
            MessageMeta meta = null;
            int messageType;
            if (cardData != null) {
                try {
                    Hashtable metaData = new Hashtable<>();
                    Hashtable card = new Hashtable<>();
                    if (cardData.containsKey("type")) {
                        card.put("type", cardData.get("type"));
                    }
                    if (cardData.containsKey("value")) {
                        // The card value is a JSON string and is parsed; a parse failure is logged
                        // and the message falls back to type 2 with no meta, since meta is only
                        // set after the card is built.
                        card.put("value", JsonParser.parse(ChatUtils.getString(cardData.get("value"))));
                    }
                    metaData.put("card_data", card);
                    meta = new MessageMeta(metaData);
                    messageType = meta.getMessageType(2);
                } catch (Exception e) {
                    ChatUtils.logException(e);
                    messageType = 2;
                }
            } else {
                messageType = 2;
            }
            ChatMessage message = new ChatMessageBuilder(chat.getConversationId(), chat.getChatId(), messageType,
                    ChatUtils.getVisitorId(), time, time, MessageContract.MessageStatus.NOTSENT.getValue()).setMessage(text)
                    .setMessageId("" + time).setSenderName(ChatUtils.getVisitorName()).build();
            if (meta != null) {
                message.setMeta(meta);
            }
            // The chat's last message and time are updated only in memory here; what is stored is
            // the message row.
            chat.setLastMessage(text);
            chat.setLastMessageTime(time);
            ContentResolver contentResolver = getActivity().getContentResolver();
            ChatDatabase.INSTANCE.insertMessage(contentResolver, message);
            // The connection is checked again, so a drop during the store leaves the row unsent.
            if (ConnectionManager.getConnectionState() == ConnectionManager.ConnectionState.CONNECTED) {
                new ChatSendTask(chat.getChatId(), message, cardData, chat.getVisitorChatId()).start();
            }
        }
    }

    /**
     * Decides whether the send button is enabled. With a chat, outside restriction and status 6
     * the input must be non-blank and connected, otherwise only non-blank; a pending prompt
     * blocks, and so does a last message of type 23 or, in a restricted chat, a last message from
     * the visitor. A status 1 chat that failed these checks still sends non-blank text when a
     * visitor id exists, so an offline status 1 chat can send "hi". With no chat, non-blank text
     * and a visitor id suffice.
     */
    private boolean canSend() {
        boolean chatEnabled = ChatUtils.isChatEnabled();
        boolean result = false;
        if (chatEnabled) {
            if (chat != null) {
                boolean allowed;
                if (!ChatUtils.isChatRestricted() && chat.getStatus() != 6
                        ? ConnectionManager.getConnectionState() == ConnectionManager.ConnectionState.CONNECTED
                        && views.getMessageInput().getText().toString().trim().length() > 0
                        : views.getMessageInput().getText().toString().trim().length() > 0) {
                    allowed = true;
                } else {
                    allowed = false;
                }
                if (allowed) {
                    allowed = !shouldShowPendingPrompt();
                }
                if (allowed) {
                    ChatMessage lastMessage = ChatUtils.getLastMessage(chat.getChatId());
                    if (lastMessage != null && (ChatUtils.isChatRestricted()
                            && ChatUtils.getVisitorId().equalsIgnoreCase(lastMessage.getSender())
                            || lastMessage.getMessageType() == 23)) {
                        return result;
                    }
                    return allowed;
                }
                if (chat.getStatus() != 1) {
                    return allowed;
                }
                if (ChatUtils.getVisitorId() == null
                        || views.getMessageInput().getText().toString().trim().length() <= 0) {
                    return result;
                }
            } else if (ChatUtils.getVisitorId() == null
                    || views.getMessageInput().getText().toString().trim().length() <= 0) {
                return result;
            }
            result = true;
        }
        return result;
    }

    /**
     * Without file sharing the button collapses to zero width; with it, the button is 50 dp wide
     * and works only when canAttach allows, its icon dimmed to 0.38 otherwise.
     */
    private void updateAttachButton() {
        if (isFileSharingEnabled()) {
            views.getAttachButton().getLayoutParams().width = UiUtils.dpToPx(50.0F);
            if (canAttach()) {
                views.getAttachButton().setOnClickListener(this);
                ChatUtils.applyRipple(views.getAttachButton());
                views.getAttachIcon().setAlpha(1.0F);
            } else {
                views.getAttachButton().setOnClickListener(null);
                views.getAttachButton().setClickable(false);
                views.getAttachButton().setBackgroundResource(0);
                views.getAttachIcon().setAlpha(0.38F);
            }
        } else {
            views.getAttachButton().getLayoutParams().width = UiUtils.dpToPx(0.0F);
            views.getAttachButton().setOnClickListener(null);
            views.getAttachButton().setClickable(false);
            views.getAttachButton().setBackgroundResource(0);
        }
    }

    private boolean isFileSharingEnabled() {
        return ChatUtils.isFileSharingEnabled();
    }

    private void saveGdprConsent() {
        SharedPreferences.Editor editor = UiUtils.getPreferences().edit();
        editor.putBoolean("chat_gdpr_consent", true);
        // apply() writes the preference in the background. The in-memory value is visible at once
        // to the getBoolean check in handleConsentThenSend.
        editor.apply();
        if (chat != null) {
            // The chat row is written again after the consent is saved.
            ChatDatabase.INSTANCE.updateChat(getActivity().getContentResolver(), chat);
        }
    }

    /**
     * Voice notes need file sharing, a microphone and media capture all enabled.
     */
    private boolean canCaptureMedia() {
        return isFileSharingEnabled() && isCaptureSupported() && ChatUtils.isMediaCaptureEnabled();
    }

    /**
     * The cursor goes to the end so typing continues after the restored text.
     */
    private void setTextAndCursorEnd(EditText editText, String text) {
        editText.setText(text);
        editText.setSelection(editText.length());
    }

    /**
     * Runs syncMessages on the shared executor, off the calling thread.
     */
    private void syncMessagesAsync(boolean refresh) {
        ConnectionManager.getInstance().getExecutor().submit(() -> {
            syncMessages(refresh);
        });
    }

    /**
     * Starts a chat after consent. Accepting the dialog saves consent and calls onFormCompleted
     * through acceptConsentAndStart; declining puts chatItem back into status 7 with no question
     * and stores the chat.
     */
    private void handleConsentThenSend(ChatItem chatItem, int consentStatus) {
        boolean consentGiven = UiUtils.getPreferences().getBoolean("chat_gdpr_consent", false);
        // Only status 1 asks for consent, and only until the chat_gdpr_consent preference is set.
        // After that, the chat starts directly.
        if (consentStatus == 1 && !consentGiven) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View view = getActivity().getLayoutInflater().inflate(R.layout.siq_dialog_textview, null);
            builder.setView(view);
            builder.setTitle(getString(R.string.livechat_gdpr_chatconsent_title));
            TextView textView = (TextView) view.findViewById(R.id.siq_dialog_textview);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            String consentText = getString(R.string.livechat_gdpr_chatconsent);
            String learnMoreText = getString(R.string.livechat_gdpr_learnmore);
            String policyUrl = ChatUtils.getPrivacyUrl();
            if (TextUtils.isEmpty(policyUrl)) {
                textView.setText(consentText);
            } else {
                SpannableString spannable = new SpannableString(consentText + " " + learnMoreText);
                spannable.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        ChatUtils.openUrl(policyUrl);
                    }

                    @Override
                    public void updateDrawState(TextPaint paint) {
                        super.updateDrawState(paint);
                        paint.setColor(-16777216);
                        paint.setUnderlineText(true);
                    }
                }, consentText.length() + 1, spannable.length(), 33);
                spannable.setSpan(new ForegroundColorSpan(ThemeUtils.getAccentColor(getActivity())),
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
                            .setTextColor(ThemeUtils.getAccentColor(ChatFragment.this.getContext()));
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                            .setTextColor(ThemeUtils.getAccentColor(ChatFragment.this.getContext()));
                }
            });
            dialog.show();
        } else {
            acceptConsentAndStart(chatItem);
        }
    }

    /**
     * Sends message once consent is settled: with consent required the dialog comes first and
     * accepting saves consent before sending; otherwise sendChatMessage runs at once. The message
     * text is what cancelling or declining puts back in the input.
     */
    private void sendAfterConsentCheck(ChatItem chatItem, ChatMessage message, boolean forced, boolean saveMessage) {
        if (ChatUtils.isConsentRequired()) {
            showConsentDialog(message.getMessage(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    ChatFragment.this.saveGdprConsent();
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
            ChatUtils.hideKeyboard(views.getMessageInput());
            Intent intent = new Intent(getContext(), ViewBotCardImageActivity.class);
            // The display name is decoded and run through EmojiManager, and its plain string is
            // passed to the viewer.
            intent.putExtra("IMAGEDNAME",
                    EmojiManager.getInstance().getSpannable(ChatUtils.decodeText(message.getDisplayName())).toString());
            intent.putExtra("IMAGETIME", message.getTime());
            intent.putExtra("IMAGEID", message.getMessageId());
            // position indexes the display card's image list; a missing card or index throws and
            // is only logged.
            Hashtable image = (Hashtable) message.getMeta().getDisplayCard().getImages().get(position);
            intent.putExtra("IMAGEURI", ChatUtils.getString(image.get("image")));
            intent.putExtra("position", position);
            intent.putExtra("id", ChatUtils.getString(image.get("id")));
            startActivity(intent);
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
    }

    /**
     * A file URI gives an empty type; a content URI is queried for its mime_type column; any other
     * scheme, or any failure, gives an empty string.
     */
    public String getMimeTypeFromResolver(Uri uri) {
        if (uri.getScheme().equalsIgnoreCase("file")) {
            return "";
        }
        if (uri.getScheme().equalsIgnoreCase("content")) {
            String[] projection = {"mime_type"};
            Cursor cursor = null;
            try {
                cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
                // getColumnIndexOrThrow throwing, or a null cursor, ends in the catch and the
                // empty result.
                int columnIndex = cursor.getColumnIndexOrThrow("mime_type");
                cursor.moveToFirst();
                return cursor.getString(columnIndex);
            } catch (Exception e) {
                ChatUtils.logException(e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return "";
    }

    /**
     * Shares an image file of at most 50 000 000 bytes, renamed into chat storage and measured
     * without decoding pixels. With no chat, status 7 or status 6, the file waits as the pending
     * attachment while a share question starts or answers the chat; otherwise a type 3 SENDING row
     * is stored and UploadManager uploads it.
     */
    public void uploadFile(File file, String fileName, String mimeType, long size) {
        try {
            if (size <= 50000000L) {
                long time = TimeUtils.getCurrentTime();
                FileStorage fileStorage = FileStorage.INSTANCE;
                File target = fileStorage.getFile(fileStorage.buildFileName(fileName, time));
                file.renameTo(target);
                // Only the image bounds are read here, not the pixels
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                options.inInputShareable = false;
                options.inPurgeable = true;
                options.inPreferredConfig = Bitmap.Config.ALPHA_8;
                options.inDither = true;
                BitmapFactory.decodeFile(target.getAbsolutePath(), options);
                // Only the decoded bounds are used, to record the image's width and height.
                Hashtable<String, String> dimensions = fileStorage.getImageDimensions(options.outWidth, options.outHeight);
                MessageAttachment attachment = new MessageAttachment(mimeType, null, dimensions, size, fileName,
                        target.getAbsolutePath(), time);
                ContentResolver contentResolver = LiveChatSdk.getInstance().getContext().getContentResolver();
                ChatItem chat = this.chat;
                // The pending attachment is set after the chat is started, so the chat carries the
                // share question and the file follows it.
                if (chat == null) {
                    startNewChat(getString(R.string.livechat_messages_sharefile_ques));
                    TimeUtils.setPendingAttachment(attachment);
                    refreshChatState();
                } else if (chat.getStatus() == 7) {
                    sendProactiveReply(getString(R.string.livechat_messages_sharefile_ques));
                    TimeUtils.setPendingAttachment(attachment);
                    refreshChatState();
                    layoutManager.scrollToPosition(0);
                } else if (this.chat.getStatus() == 6) {
                    sendChatMessage(getString(R.string.livechat_messages_sharefile_ques));
                    TimeUtils.setPendingAttachment(attachment);
                    refreshChatState();
                } else {
                    ChatMessage message = new ChatMessageBuilder(this.chat.getConversationId(), this.chat.getChatId(),
                            3, ChatUtils.getVisitorId(), time, time, MessageContract.MessageStatus.SENDING.getValue())
                            .setSenderName(ChatUtils.getVisitorName()).setMessageId("" + time).setAttachment(attachment)
                            .build();
                    ChatDatabase.INSTANCE.insertMessage(contentResolver, message);
                    refreshChatState();
                    layoutManager.scrollToPosition(0);
                    UploadManager.getInstance().startUpload(this.chat, target.getAbsolutePath(), message, false);
                }
            } else {
                Toast.makeText(LiveChatSdk.getInstance().getContext(),
                        R.string.livechat_messages_alert_upload_filesizeexceed, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
    }

    @Override
    public void onMessageLongClick(ChatMessage message) {
        // Only text messages, types 2 and 1, are copied; other types ignore the long click.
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

    /**
     * The type comes from the URI's extension, lowercased, so ".../photo.JPG" gives "jpg" and
     * image/jpeg; an unknown extension falls back to the content resolver.
     */
    public String getMimeType(Uri uri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        return mimeType == null ? getMimeTypeFromResolver(uri) : mimeType;
    }


    // Sends an image captured before the chat screen was opened, if one is waiting.
    public void uploadPendingImage() {
        try {
            if (PendingUpload.hasImage && PendingUpload.image != null) {
                // The flag is cleared before the upload so a second call cannot send the same
                // image; the image reference is dropped afterwards.
                PendingUpload.hasImage = false;
                String name = PendingUpload.image.getName();
                uploadFile(FileStorage.INSTANCE.saveImage(PendingUpload.image, name), name, "image/jpg",
                        PendingUpload.image.length());
                PendingUpload.image = null;
            }
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
    }


    public int getRecordedSeconds(){
        // Integer division: 25 ticks give 2, and fewer than 10 give 0.
        return recordTicks / 10;
    }


    /**
     * Skips a form question: an unsent "-" answer is stored and a SendMessageThread sends "-" with
     * type skip metadata. Without network only a toast appears.
     */
    @Override
    public void onSkip() {
        if (UiUtils.isNetworkAvailable()) {
            if (views != null && views.getMessageInput() != null) {
                ChatUtils.hideKeyboard(views.getMessageInput());
            }
            ContentResolver contentResolver = getActivity().getContentResolver();
            chat.setDraft("");
            chat.setUpdatedTime(TimeUtils.getCurrentTime());

            ChatDatabase.INSTANCE.updateChat(contentResolver, chat);
            views.getMessageInput().setText("");

            long timeNow = TimeUtils.getCurrentTime();
            ChatMessageBuilder builder = new ChatMessageBuilder(chat.getConversationId(), chat.getChatId(),
                    2, ChatUtils.getVisitorId(), timeNow, timeNow, MessageContract.MessageStatus.NOTSENT.getValue())
                    .setMessage("-")
                    .setMessageId("" + timeNow)
                    .setSenderName(ChatUtils.getVisitorName());
            ChatMessage message = builder.build();
            ChatDatabase.INSTANCE.insertMessage(contentResolver, message);

            refreshChatState();

            SendMessageThread sendMessageThread = new SendMessageThread(chat, ChatUtils.getVisitorId(), "-");


            Hashtable<String, String> hashtable = new Hashtable<>();
            hashtable.put("type", "skip");
            hashtable.put("value", "-");

            sendMessageThread.setMetadata(hashtable);
            sendMessageThread.setListener(this);
            sendMessageThread.start();
        } else {
            Toast.makeText(getContext(), R.string.livechat_common_nointernet, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * When a form question with an input card asks for the name, email or phone, the stored value
     * is put into the input; a default visitor name counts as none.
     */
    @Override
    public void onFormMessage(FormMessage message) {
        if (message.getMeta().getInputCard() != null && message.getMeta().getFieldName() != null) {
            String question = message.getMeta().getFieldName();
            String text = null;
            if (question.equalsIgnoreCase("visitor_name")) {
                 text = UiUtils.getPreferences().getString("livechatname", null);
                 if(ChatUtils.isDefaultName(text)){
                     text = null;
                 }
            } else if (question.equalsIgnoreCase("visitor_email")) {
                text = UiUtils.getPreferences().getString("livechatemail", null);
            } else if (question.equalsIgnoreCase("visitor_phone")) {
                text = UiUtils.getPreferences().getString("livechatphone", null);
            }
            if (text != null) {
                setTextAndCursorEnd(views.getMessageInput(), text);
            }
        }
        refreshChatState();
    }

    public InputStream openUriStream(Uri uri) {
        try {
            return uri.toString().startsWith("content://") ? getActivity().getContentResolver().openInputStream(uri)
                    : new FileInputStream(uri.getPath());
        } catch (Exception e) {
            ChatUtils.logException(e);
            return null;
        }
    }

    /**
     * Files in the app's own data directory are refused when picked. Paths are made canonical so
     * dot segments and links are resolved before the prefix check: with data dir /data/user/0/pkg,
     * the file /data/user/0/pkg/files/a.txt is private while /data/user/0/pkg2/a.txt is not,
     * thanks to the added separator. Content URIs and URIs without a path never count; a path that
     * cannot be resolved counts as private.
     */
    private boolean isAppPrivateFile(Uri uri) {
        if (uri.toString().startsWith("content://") || uri.getPath() == null) {
            return false;
        }
        try {
            String path = new File(uri.getPath()).getCanonicalPath();
            String dataDir = new File(getActivity().getApplicationInfo().dataDir).getCanonicalPath();
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * A suggestion tap. Status 2 sends it at once with its data. Status 6 sends it with meta when
     * data exists and plainly otherwise, asking for consent first when GDPR is on and consent is
     * still required. Other statuses ignore it.
     */
    @Override
    public void onSuggestionSelected(String text, Hashtable data) {
        if (chat != null) {
            if (views != null && views.getMessageInput() != null) {
                ChatUtils.hideKeyboard(views.getMessageInput());
            }

            if (chat.getStatus() == 2) {
                sendMessage(text, data);
            } else if (chat.getStatus() == 6) {
                boolean showDailog = ChatUtils.isGdprEnabled();
                if (!showDailog) {
                    if (data != null) {
                        sendMessageWithMeta(text, data);
                    } else {
                        sendChatMessage(text);
                    }
                } else {
                    if (!ChatUtils.isConsentRequired()) {
                        if (data != null) {
                            sendMessageWithMeta(text, data);
                        } else {
                            sendChatMessage(text);
                        }
                        refreshChatState();
                    } else {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.siq_dialog_textview, null);
                        alertDialogBuilder.setView(dialogView);
                        alertDialogBuilder.setTitle(getString(R.string.livechat_gdpr_chatconsent_title));


                        TextView dialogText = dialogView.findViewById(R.id.siq_dialog_textview);
                        dialogText.setTypeface(UiUtils.getRegularTypeface());
                        dialogText.setMovementMethod(LinkMovementMethod.getInstance());


                        String consentText = getString(R.string.livechat_gdpr_chatconsent);
                        String learnmore = getString(R.string.livechat_gdpr_learnmore);

                        final String url = ChatUtils.getPrivacyUrl();
                        boolean showlearnmore = !TextUtils.isEmpty(url);
                        if (showlearnmore) {
                            SpannableString spannable = new SpannableString(consentText + " " + learnmore);
                            ClickableSpan clickableSpan = new ClickableSpan() {
                                @Override
                                public void onClick(View widget) {
                                    ChatUtils.openUrl(url);
                                }

                                @Override
                                public void updateDrawState(TextPaint textPaint) {
                                    super.updateDrawState(textPaint);
                                    if (getContext() != null) {
                                        textPaint.setColor(ThemeUtils.getAccentColor(getContext()));
                                    } else {
                                        textPaint.setColor(Color.BLACK);
                                    }
                                    textPaint.setUnderlineText(true);
                                }
                            };
                            spannable.setSpan(clickableSpan, consentText.length() + 1, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ThemeUtils.getAccentColor(getActivity()));

                            spannable.setSpan(foregroundColorSpan, consentText.length() + 1, spannable.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            dialogText.setText(spannable);
                        } else {
                            dialogText.setText(consentText);

                        }

                        alertDialogBuilder.setPositiveButton(R.string.livechat_gdpr_chatconsent_accept, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                saveGdprConsent();
                                if (data != null) {
                                    sendMessageWithMeta(text, data);
                                } else {
                                    sendChatMessage(text);
                                }
                                refreshChatState();
                            }
                        });

                        alertDialogBuilder.setNegativeButton(R.string.livechat_gdpr_chatconsent_decline, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        final AlertDialog alert = alertDialogBuilder.create();
                        alert.setOnShowListener(new DialogInterface.OnShowListener() {

                            @Override
                            public void onShow(DialogInterface dialog) {
                                Button negativeButton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                                negativeButton.setTextColor(ThemeUtils.getAttrColor(getContext(), R.attr.colorAccent));
                                Button positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                                positiveButton.setTextColor(ThemeUtils.getAttrColor(getContext(), R.attr.colorAccent));
                            }
                        });

                        alert.show();
                    }
                }
            }
        }
    }

    /**
     * A skip tap: handled like a suggestion but always sent as plain text; cancelling the consent
     * dialog puts the text back in the input.
     */
    @Override
    public void onSkipMessage(final String text, Hashtable data) {
        if (chat != null) {
            if (views != null && views.getMessageInput() != null) {
                ChatUtils.hideKeyboard(views.getMessageInput());
            }

            if (chat.getStatus() == 2) {
                sendMessage(text, data);
            } else if (chat.getStatus() == 6) {
                if (!ChatUtils.isConsentRequired()) {
                    sendChatMessage(text);
                    refreshChatState();
                } else {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    View dialogView = getActivity().getLayoutInflater().inflate(R.layout.siq_dialog_textview, null);
                    alertDialogBuilder.setView(dialogView);
                    alertDialogBuilder.setTitle(getString(R.string.livechat_gdpr_chatconsent_title));


                    TextView dialogText = dialogView.findViewById(R.id.siq_dialog_textview);
                    dialogText.setTypeface(UiUtils.getRegularTypeface());
                    dialogText.setMovementMethod(LinkMovementMethod.getInstance());


                    String consentText = getString(R.string.livechat_gdpr_chatconsent);
                    String learnmore = getString(R.string.livechat_gdpr_learnmore);

                    final String url = ChatUtils.getPrivacyUrl();
                    boolean showlearnmore = !TextUtils.isEmpty(url);
                    if (showlearnmore) {
                        SpannableString spannable = new SpannableString(consentText + " " + learnmore);
                        ClickableSpan clickableSpan = new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                ChatUtils.openUrl(url);
                            }

                            @Override
                            public void updateDrawState(TextPaint textPaint) {
                                super.updateDrawState(textPaint);
                                if (getContext() != null) {
                                    textPaint.setColor(ThemeUtils.getAccentColor(getContext()));
                                } else {
                                    textPaint.setColor(Color.BLACK);
                                }
                                textPaint.setUnderlineText(true);
                            }
                        };
                        spannable.setSpan(clickableSpan, consentText.length() + 1, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ThemeUtils.getAccentColor(getActivity()));

                        spannable.setSpan(foregroundColorSpan, consentText.length() + 1, spannable.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        dialogText.setText(spannable);
                    } else {
                        dialogText.setText(consentText);

                    }

                    alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            setTextAndCursorEnd(views.getMessageInput(), text);
                        }
                    });

                    alertDialogBuilder.setPositiveButton(R.string.livechat_gdpr_chatconsent_accept, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            saveGdprConsent();
                            sendChatMessage(text);
                            refreshChatState();
                        }
                    });

                    alertDialogBuilder.setNegativeButton(R.string.livechat_gdpr_chatconsent_decline, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    final AlertDialog alert = alertDialogBuilder.create();
                    alert.setOnShowListener(new DialogInterface.OnShowListener() {

                        @Override
                        public void onShow(DialogInterface dialog) {
                            Button negativeButton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                            negativeButton.setTextColor(ThemeUtils.getAttrColor(getContext(), R.attr.colorAccent));
                            Button positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                            positiveButton.setTextColor(ThemeUtils.getAttrColor(getContext(), R.attr.colorAccent));
                        }
                    });

                    alert.show();
                }
            }
        }
    }

    /**
     * Shows the multiple-select dialog over the shared OptionStore list, only for a status 2 chat;
     * submit sends the chosen options and refreshes, cancel only closes.
     */
    @Override
    public void showOptionsDialog() {
        try {
            if (chat != null && chat.getStatus() == 2) {


                final ArrayList<String> options = OptionStore.getOptions();
                OptionsDialog dialog = new OptionsDialog(getActivity(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {


                            OptionStore.submitOptions(chat.getConversationId(), chat.getChatId(), options);
                            refreshChatState();
                            dialog.dismiss();
                        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                            dialog.dismiss();
                        }
                    }
                });
                dialog.setOptions(options);
                dialog.show();
            }
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
    }


    /**
     * Applies the configured language, sets up the action bar, then reads the arguments and loads
     * the chat. A failure to read them runs showsBackButton. The chat ids are published to
     * ChatUtils last, temp_chid when no chat was loaded.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        try {
            String locale = ChatUtils.getLanguage();
            if (locale != null && locale.trim().length() > 0) {
                Locale myLocale;
                // zh_TW in either case becomes zh-TW, and id becomes in; any other code is used as
                // the language as given.
                if (locale.equalsIgnoreCase("zh_TW") || locale.equalsIgnoreCase(
                        "zh_tw")) {
                    myLocale = new Locale("zh", "TW");
                } else if (locale.equalsIgnoreCase("id")) {
                    myLocale = new Locale("in");
                } else {
                    myLocale = new Locale(locale);
                }
                Locale.setDefault(myLocale);
                Configuration newconfig = new Configuration();
                newconfig.locale = myLocale;
                // Both the default locale and the resources are switched, so strings loaded
                // afterwards use the configured language.
                getResources().updateConfiguration(newconfig, null);
            }

        } catch (Exception e) {
            ChatUtils.logException(e);
        }


        if (getActivity() != null) {
            actionBar = ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar();
        }
        if (actionBar != null) {
            if (getContext() != null) {
                actionBar.setBackgroundDrawable(new ColorDrawable(
                        ThemeUtils.getAttrColor(getContext(), R.attr.siq_toolbar_backgroundcolor)));
            }
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setSubtitle(null);
        }

        try {
            readArguments();
        } catch (Exception e) {
            showsBackButton();
        }

        if(chat != null) {
            // ChatUtils is given the visitor chat id and local id of the chat on screen.
            ChatUtils.setCurrentRemoteChatId(chat.getVisitorChatId());
            ChatUtils.setCurrentChatId(chat.getChatId());
        } else{
            ChatUtils.setCurrentChatId("temp_chid");
        }

    }

	/**
	 * Handles results by request code: 0 is the file picker, 1 the camera, and 301 and 302 follow
	 * the storage and camera permission prompts.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 0) {
			if (resultCode == Activity.RESULT_OK) {
				Uri uri = data.getData();
				// A picked file inside the app's data directory is ignored.
				if (isAppPrivateFile(uri)) {
					return;
				}
				String mimeType = getMimeType(uri);
				String fileName = FileStorage.INSTANCE.getFileName(uri);
				InputStream is;
				try {
					is = openUriStream(uri);
					// The picked file is shown in the share preview, which uploads it when the
					// visitor taps send.
					showSharePreview(fileName, mimeType, is, uri);
				} catch (Exception e) {
					ChatUtils.logException(e);
				}
			}
		} else if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
				if (AppState.cameraImageUri != null) {
					// Observers of the photo URI are told it changed.
					getActivity().getContentResolver().notifyChange(AppState.cameraImageUri, null);
					FileStorage fileStorage = FileStorage.INSTANCE;
					File photoFile;
					// From API 24 the camera wrote through a FileProvider URI, so the file is
					// found in storage by its name; older versions use the URI path directly.
					if (Build.VERSION.SDK_INT >= 24){photoFile = fileStorage.getFile(fileStorage.getFileName(AppState.cameraImageUri));
					}else{photoFile = new File(AppState.cameraImageUri.getPath());}

					MediaScannerConnection.scanFile(getContext(), new String[]{photoFile.getAbsolutePath()}, null,
							new MediaScannerConnection.OnScanCompletedListener() {
								public void onScanCompleted(String path, Uri uri) {
								}
							});

					try {
						String mimeType = getMimeType(AppState.cameraImageUri);
						long currenttime = TimeUtils.getCurrentTime();
						String name = photoFile.getName();
						String targetName = fileStorage.buildFileName(name, currenttime);
						// The photo is copied under a name built from its own name and the time,
						// and only its bounds are decoded, for the stored dimensions.
						File chatFile = fileStorage.copyFile(photoFile, targetName);
						BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
						bmpFactoryOptions.inJustDecodeBounds = true;
						bmpFactoryOptions.inInputShareable = false;
							bmpFactoryOptions.inPurgeable = true;
						bmpFactoryOptions.inPreferredConfig = Bitmap.Config.ALPHA_8;
						bmpFactoryOptions.inDither = true;

						BitmapFactory.decodeFile(chatFile.getAbsolutePath(), bmpFactoryOptions);

						long length = chatFile.length();
						// Over 50 000 000 bytes the copy is deleted and the visitor is told the
						// file is too large.
						if (length > 50000000L) {
							// 50 MB
							chatFile.delete();
							Toast.makeText(LiveChatSdk.getInstance().getApplication(), R.string.livechat_messages_alert_upload_filesizeexceed,
									Toast.LENGTH_SHORT).show();
						} else {
							Hashtable<String, String> metaData = fileStorage.getImageDimensions(bmpFactoryOptions.outWidth,
									bmpFactoryOptions.outHeight);
							MessageAttachment attachment = new MessageAttachment(mimeType, null, metaData, length, name,chatFile.getAbsolutePath(), currenttime);

							ContentResolver resolver = LiveChatSdk.getInstance().getApplication().getContentResolver();
							// No chat, status 7 and status 6 start or answer the chat with a share
							// question and keep the photo as the pending attachment; any other
							// status stores a type 3 SENDING row and uploads at once.
							if (chat == null) {
								startNewChat(getString(R.string.livechat_messages_sharefile_ques));
								TimeUtils.setPendingAttachment(attachment);
								refreshChatState();
								updateInputVisibility();
							} else if (chat.getStatus() == 7) {
								sendProactiveReply(getString(R.string.livechat_messages_sharefile_ques));
								TimeUtils.setPendingAttachment(attachment);
								refreshChatState();
								updateInputVisibility();
							} else if (chat.getStatus() == 6) {
								sendChatMessage(getString(R.string.livechat_messages_sharefile_ques));
								TimeUtils.setPendingAttachment(attachment);
								refreshChatState();
								updateInputVisibility();
							} else {
								ChatMessageBuilder builder = new ChatMessageBuilder(chat.getConversationId(), chat.getChatId(),
										3, ChatUtils.getVisitorId(), currenttime, currenttime, MessageContract.MessageStatus.SENDING.getValue());

								builder.setSenderName(ChatUtils.getVisitorName());

								builder.setMessageId("" + currenttime);
								builder.setAttachment(attachment);

								ChatMessage message = builder.build();

								// The photo row is written with updateMessage, and the upload
								// starts after the redraw.
								ChatDatabase.INSTANCE.updateMessage(resolver, message);

								refreshChatState();
								updateInputVisibility();


								UploadManager.getInstance().startUpload(chat, chatFile.getAbsolutePath(), message, false);

							}
						}
					} catch (Exception e) {
						ChatUtils.logException(e);
					}
				}
			}
		} else if (requestCode == 301) {
			// Request code 301 follows the storage permission prompt. On API 22 and below the
			// grant check is skipped and only the shouldShowRequestPermissionRationale branch can run.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				// Storage granted: the system picker opens for any openable file, and its result
				// comes back under request code 0.
				Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
				pickIntent.setType("*/*");
				pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
				try {
					startActivityForResult(Intent.createChooser(pickIntent, "Select a File to Upload"), 0);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(getActivity(), "Please install a File Manager.", Toast.LENGTH_SHORT).show();
				}
			} else if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
				PermissionHelper.showSettingsDialog(Manifest.permission.READ_EXTERNAL_STORAGE);
			}
		} else if (requestCode == 302) {
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                openCamera();
			} else if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
				PermissionHelper.showSettingsDialog(Manifest.permission.CAMERA);
			}
		}
	}


	/**
	 * Opens the camera on a new empty photo_<time>.jpg file. From API 24 the file is shared
	 * through the siqfileprovider authority of the app's package, earlier as a file URI. The URI
	 * is kept in AppState.cameraImageUri for onActivityResult. No camera app shows a toast; a
	 * SecurityException without camera permission asks for it.
	 */
	public void openCamera() {
		try {
			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			File imageFile = FileStorage.INSTANCE.getFile("photo_" + TimeUtils.getCurrentTime() + ".jpg");
			if (imageFile.exists()) {
				imageFile.delete();
			}
			imageFile.createNewFile();
			Uri imageUri = null;
			if (Build.VERSION.SDK_INT >= 24) {
				takePictureIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				takePictureIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				imageUri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".siqfileprovider", imageFile);
			} else {
				imageUri = Uri.fromFile(imageFile);
			}
			AppState.cameraImageUri = imageUri;
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			startActivityForResult(takePictureIntent, 1);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(getActivity(), R.string.livechat_messages_camera_notopen, Toast.LENGTH_SHORT).show();
		} catch (SecurityException e) {
			if (Build.VERSION.SDK_INT > 22 && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				requestCameraPermission();
			}
		} catch (Exception e) {
			ChatUtils.logException(e);
		}
	}


    @Override
    public void onFileClick(File file) {
        if (file != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = null;
            if (Build.VERSION.SDK_INT >= 24) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".siqfileprovider", file);
            } else {
                uri = Uri.fromFile(file);
            }
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            String ext = MimeTypeMap.getFileExtensionFromUrl(file.getName());
            String type = mime.getMimeTypeFromExtension(ext);
            if (type != null) {
                if (type.startsWith("text/")) {
                    type = "text/*";
                }
            } else {
                type = "*/*";
            }

            intent.setDataAndType(uri, type);
            try {
                getActivity().startActivity(intent);
            } catch (ActivityNotFoundException anf) {
                Toast.makeText(getActivity(), R.string.livechat_messages_attachment_notopen, Toast.LENGTH_SHORT).show();
            }
        }
    }





    private int chatTime = 0;


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater)
    {

        // The menu is rebuilt from scratch each time invalidateOptionsMenu runs.
        menu.clear();
        try
        {
            // End chat (id 2) is offered for any status other than 7, 6, 4 and 3, and only once a
            // visitor id exists. Status 4 may instead offer the email transcript (id 1), which
            // needs an attender email, a visitor id and both transcript settings. onOptionsItemSelected handles both
            // ids.
            if (chat != null && chat.getStatus() != 7 && chat.getStatus() != 6 && chat.getStatus() != 4 && chat.getStatus() != 3 && chat.getVisitorId() != null)
            {
                Typeface typeface = UiUtils.getRegularTypeface();
                SpannableString title = new SpannableString(getContext().getString(R.string.livechat_messages_option_endchat));
                CustomTypefaceSpan tfSpan = new CustomTypefaceSpan(typeface);
                title.setSpan(tfSpan, 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                menu.add(Menu.NONE, 2, Menu.NONE, title);
            }
            else if (chat!=null && chat.getStatus() == 4)
            {
                if (ChatUtils.getAttenderEmail(chat.getAttenderId()).length() > 0 && !TextUtils.isEmpty(chat.getVisitorId()))
                {
                    if(ChatUtils.isTranscriptEnabled() && ChatUtils.isTranscriptEmailAllowed())
                    {
                        menu.add(Menu.NONE, 1, Menu.NONE, R.string.livechat_messages_email_title);
                    }
                }
            }
            // The help articles, over the chat
            if (chat != null && ChatUtils.canFetchArticles())
            {
                menu.add(Menu.NONE, 3, Menu.NONE, R.string.articles_title);
            }
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                if (getActivity() != null)
                {
                    // The status bar and toolbar colors are reapplied with the menu so they follow
                    // the theme.
                    getActivity().getWindow().setStatusBarColor(ThemeUtils.getAttrColor(getActivity(), R.attr.siq_statusbar_color));
                }
            }
            if(getContext() != null)
            {
                actionBar.setBackgroundDrawable(new ColorDrawable(ThemeUtils.getAttrColor(getContext(), R.attr.siq_toolbar_backgroundcolor)));
            }
            updateTitle();
        }
        catch (Exception e) {
            // Any failure is logged so super.onCreateOptionsMenu still runs below.
            ChatUtils.logException(e);
        }
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Builds the view holder and mainHandler; both must exist before onActivityCreated reads
        // the arguments.
        View view = inflater.inflate(R.layout.siq_fragment_chat, container, false);
        views = new ChatInputHolder(view);
        mainHandler = new Handler(Looper.getMainLooper());

        RelativeLayout parent_layout = view.findViewById(R.id.siq_parent_layout);
        // Before Lollipop the parent layout's top margin is removed.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            ((RelativeLayout.LayoutParams) parent_layout.getLayoutParams()).topMargin = 0;
        }

        return view;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Running attachment downloads are cancelled when the fragment is destroyed.
        com.zoho.livechat.android.country.AttachmentDownloader.getInstance().cancelAll();
    }

    @Override
    public void onMessageClick(ChatMessage message)
    {
        try
        {
            ChatUtils.hideKeyboard(views.getMessageInput());
            // Opens the chat's image viewer on this message's image, identified by chat id and
            // message id.
            Intent chatImageIntent = new Intent(getContext(), ViewChatImagesActivity.class);
            chatImageIntent.putExtra("chid", chat.getChatId());
            chatImageIntent.putExtra("IMAGEID", message.getMessageId());
            // Senders whose id starts with "$" are labelled with the "you" string; the
            // name-formatting branch is used whenever getContext() is null.
            if(message.getSender().startsWith("$") && getContext() != null)
            {
                chatImageIntent.putExtra("IMAGEDNAME", getContext().getResources().getString(R.string.livechat_messages_you));
            }
            else
            {
                chatImageIntent.putExtra("IMAGEDNAME", EmojiManager.getInstance().getSpannable(ChatUtils.toDisplayText(message.getDisplayName())).toString());
            }
            chatImageIntent.putExtra("IMAGEFNAME", message.getAttachment().getFileName());
            chatImageIntent.putExtra("IMAGETIME", message.getTime());
            startActivity(chatImageIntent);
        }
        catch (Exception e)
        {
            ChatUtils.logException(e);
        }

    }

    /**
     * A received file could not be downloaded: the row offers the download again.
     */
    @Override
    public void onDownloadError() {
        Toast.makeText(LiveChatSdk.getInstance().getContext(), R.string.livechat_messages_attachment_downloadfailed, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Ids 1, 2 and 3 are the items added in onCreateOptionsMenu; the share image item is
        // consumed without any action.
        if (item.getItemId() == android.R.id.home)
        {
            if (getActivity() != null)
            {
                getActivity().onBackPressed();
            }
            return true;
        }
        else if (item.getItemId() == R.id.share_image)
        {
            return true;
        }
        else if(item.getItemId() == 2)
        {
            // End chat reloads the chat from the arguments when none is loaded, and asks for
            // confirmation only when one is found.
            if (chat == null)
            {
                String chid = null;
                String conversationId = null;
                if(getArguments() != null)
                {
                    chid = getArguments().getString("chid", null);
                    conversationId = getArguments().getString("convID", null);
                }

                if(conversationId != null)
                {
                    chat = ChatUtils.getChatByConversationId(conversationId);
                }
                else
                {
                    chat = ChatUtils.getChat(chid);
                }
            }
            if (chat != null)
            {
                showEndChatDialog();
            }
            return true;
        }
        else if(item.getItemId() == 1)
        {
            showEmailDialog();
            return true;
        }
        else if (item.getItemId() == 3)
        {
            openArticles();
            return true;
        }
        return false;
    }


    @Override
    public void onFormCompleted(String chatId)
    {
        // The chat is looked up by chatId, then by "temp_chid", then by "trigger_temp_chid"; the
        // first match wins, and nothing happens if all three are missing.
        chat = ChatUtils.getChat(chatId);

        if (chat == null)
        {
            chat = ChatUtils.getChat("temp_chid");
        }

        if (chat == null)
        {
            chat = ChatUtils.getChat("trigger_temp_chid");
        }

        if (chat != null)
        {
            String dept = chat.getDepartmentId();
            DepartmentItem department = DepartmentUtils.getDepartment(dept);
            // Status 7 goes through consent with the trigger code. Otherwise, when the
            // department's agent cannot take the chat and a response timeout is set, the chat is
            // resumed via resumeChat. Any other chat with a real id gets the proactive question,
            // and a chat still on a temp id sends its first message, the question.
            if (chat.getStatus() == 7)
            {
                handleConsentThenSend(chat, ChatUtils.getConsentStatus());
            }
            else if (!department.canTakeChat() && ChatUtils.getResponseTimeout()>0)
            {
                resumeChat(chat.getChatId(), chat.getConversationId(), chat.getQuestion());
            }
            else
            {
                if(chat.getChatId() != null && !chat.getChatId().equalsIgnoreCase("temp_chid") && !chat.getChatId().equalsIgnoreCase("trigger_temp_chid"))
                {
                    sendProactiveQuestion(chat);
                }
                else
                {
                    sendAfterConsentCheck(chat, ChatUtils.getFirstMessage(chat.getConversationId()), false, false);
                }

            }
        }
    }


    public void sendProactiveQuestion(ChatItem chat)
    {
        // A chat without a department sends nothing.
        if(chat.getDepartmentId() != null)
        {
            // The time saved by sendProactiveReply, or an empty string when none was saved.
            String time = UiUtils.getPreferences().getString("proactive_question_time", "");
            ProactiveQuestionThread proactiveQuestionThread = new ProactiveQuestionThread(chat.getQuestion(), time, chat.getChatId(), chat.getConversationId());
            if(ConnectionManager.getConnectionState() == ConnectionManager.ConnectionState.CONNECTED)
            {
                proactiveQuestionThread.start();
            }
            else
            {
                // Queue the question until the connection is back
                TimeUtils.connect();
                TimeUtils.addPendingTask(proactiveQuestionThread);
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // This teardown mirrors onResume: the receiver, all three timers and the draft are handled here
        // in turn.
        ChatUtils.hideKeyboard(views.getMessageInput());
        // The window is marked closed under temp_chid whatever chat is on screen.
        UiUtils.setChatWindowOpen(false, "temp_chid");

        if(getActivity() != null)
        {
            // Unregistering here pairs with the registration in onResume, so no broadcast reaches
            // a paused screen.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(chatReceiver);
        }

        if (endWaitingTimer != null)
        {
            endWaitingTimer.cancel();
        }
        if (endChatTimer != null)
        {
            endChatTimer.cancel();
        }
        if (queueTimer != null)
        {
            queueTimer.cancel();
        }

        // The draft is saved here and restored in onResume, after the timers above have been cancelled.
        saveDraft();
        // Any playing voice note is released with the screen.
        AudioPlayer.release();
    }


    public void resumeChat(String oldChid, String convId, String lastMessage)
    {

        // The chat is looked up again under the newChatId returned by replaceChatId, because the
        // old chid may no longer find it.
        String newChatId = replaceChatId(oldChid, convId, lastMessage);

        ChatItem chat = ChatUtils.getChat(newChatId);
        // Only a chat that has a department and is not in status 7 leaves its question as a
        // message; any other case broadcasts onInvalidOperation, which shows a failure toast, and
        // marks no chat active.
        if (chat != null && chat.getDepartmentId() != null && chat.getStatus() != 7)
        {
            views.getMessageInput().setText("");
            new LeaveMessageThread(ChatUtils.getAnnonId(), chat.getQuestion(), chat.getDepartmentId(), chat.getConversationId()).start();
        }
        else
        {
            Intent intent = new Intent("receivelivechat");
            intent.putExtra("message", "onInvalidOperation");
            LocalBroadcastManager.getInstance(LiveChatSdk.getInstance().getApplication()).sendBroadcast(intent);
            AppState.setChatActive(false);
        }
    }

    @Override
    public void openArticles()
    {
        // The articles screen replaces the content of the articles frame and receives this chat's
        // id, so a chat must be loaded.
        Fragment fragment = new ArticleHostFragment();
        Bundle bundle = new Bundle();
        bundle.putString("chid", chat.getChatId());
        fragment.setArguments(bundle);
        if (getActivity() != null)
        {
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.siq_articles_framelayout, fragment, ArticleHostFragment.class.getName())
                    .commit();
        }
    }

    /**
     * Asks for one or more addresses for the transcript, pre-filled with the visitor's email when
     * known. Each comma-separated part must be non-blank and contain an address; a confirmation
     * dialog then sends the transcript, and its change button reopens this dialog.
     */
    public void showEmailDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LinearLayout container = new LinearLayout(getActivity());
        container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        EditText emailInput = new EditText(getActivity());
        emailInput.setTypeface(UiUtils.getRegularTypeface());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(UiUtils.dpToPx(16.0F), UiUtils.dpToPx(16.0F), UiUtils.dpToPx(16.0F), 0);
        emailInput.setLayoutParams(params);
        if (LiveChatSdk.VisitorInfo.getEmail() != null)
        {
            setTextAndCursorEnd(emailInput, LiveChatSdk.VisitorInfo.getEmail());
        }
        container.addView(emailInput);
        builder.setView(container);
        builder.setTitle(R.string.livechat_messages_email_dialog_title);
        builder.setPositiveButton(R.string.livechat_messages_email_send, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                ChatUtils.hideKeyboard(emailInput);
                String emails = emailInput.getText().toString();

                // Several addresses may be given, separated by commas
                boolean invalid = false;
                if (emails.contains(","))
                {
                    for (String email : emails.split(","))
                    {
                        if (email.trim().length() <= 0 || !Patterns.EMAIL_ADDRESS.matcher(email).find())
                        {
                            invalid = true;
                            break;
                        }
                    }
                }
                else if (emails.trim().length() <= 0 || !Patterns.EMAIL_ADDRESS.matcher(emails).find())
                {
                    invalid = true;
                }

                if (!invalid)
                {
                    AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(getActivity());
                    confirmBuilder.setMessage(getString(R.string.livechat_gdpr_emailconfirm, emails));
                    confirmBuilder.setPositiveButton(R.string.livechat_gdpr_emailconfirm_send, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface confirmDialog, int confirmWhich)
                        {
                            // The same split builds the recipient list; the transcript thread
                            // reports problems to onConversationStatusChanged.
                            ArrayList<String> emailList = new ArrayList<>();
                            if (emails.contains(","))
                            {
                                emailList.addAll(Arrays.asList(emails.split(",")));
                            }
                            else
                            {
                                emailList.add(emails);
                            }
                            new TranscriptMailThread(chat.getChatId(), chat.getConversationId(), emailList,
                                    (message, code) -> onConversationStatusChanged(message, code)).start();
                        }
                    });
                    confirmBuilder.setNegativeButton(R.string.livechat_gdpr_emailconfirm_change, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface confirmDialog, int confirmWhich)
                        {
                            showEmailDialog();
                        }
                    });
                    AlertDialog confirmDialog = confirmBuilder.create();
                    confirmDialog.setOnShowListener(new DialogInterface.OnShowListener()
                    {
                        @Override
                        public void onShow(DialogInterface shownDialog)
                        {
                            Button positiveButton = confirmDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                            Context context = getContext();
                            int colorAccent = R.attr.colorAccent;
                            positiveButton.setTextColor(ThemeUtils.getAttrColor(context, colorAccent));
                            confirmDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ThemeUtils.getAttrColor(getContext(), colorAccent));
                        }
                    });
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                    {
                        confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                        {
                            @Override
                            public void onDismiss(DialogInterface dismissedDialog)
                            {
                            }
                        });
                    }
                    confirmDialog.show();
                }
                else
                {
                    Toast.makeText(getContext(), R.string.livechat_messages_email_wrong, Toast.LENGTH_SHORT).show();
                }
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            builder.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                }
            });
        }
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface shownDialog)
            {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ThemeUtils.getAttrColor(getContext(), R.attr.colorAccent));
            }
        });
        dialog.show();
        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public void submitFormInput(String messageId, String input, String value)
    {
        // The form answer is submitted with the chat's visitor id and ids; problems reach
        // onConversationStatusChanged.
        new FormSubmitTask(input, chat.getVisitorId(), value, chat.getChatId(), chat.getConversationId(),
                (message, code) -> onConversationStatusChanged(message, code)).execute();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (requestCode == 301)
        {
            // Request 301 opens the picker when storage was granted and 302 opens the camera when
            // the camera was granted; a refusal with no rationale left sends the visitor to the
            // app settings.
            if (permissions.length >= 1 && permissions[0].equalsIgnoreCase(Manifest.permission.READ_EXTERNAL_STORAGE) && grantResults[0] == 0)
            {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                try
                {
                    startActivityForResult(Intent.createChooser(intent, "Select a File to Upload"), 0);
                }
                catch (ActivityNotFoundException ex)
                {
                    Toast.makeText(getActivity(), "Please install a File Manager.", Toast.LENGTH_SHORT).show();
                }
            }
            else if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE))
            {
                PermissionHelper.showSettingsDialog(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        }
        else if (requestCode == 302)
        {
            if (permissions.length >= 1 && permissions[0].equalsIgnoreCase(Manifest.permission.CAMERA) && grantResults[0] == 0)
            {
                openCamera();
            }
            else if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA))
            {
                PermissionHelper.showSettingsDialog(Manifest.permission.CAMERA);
            }
        }
        // Once the microphone is allowed, holding the send button records; refused for good, it
        // can only be allowed in the app's settings.
        else if (requestCode == 305 && (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
                && !shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO))
        {
            PermissionHelper.showSettingsDialog(Manifest.permission.RECORD_AUDIO);
        }
    }



    @Override
    public void onImageClick(ChatMessage message)
    {
        try
        {
            ChatUtils.hideKeyboard(views.getMessageInput());
            Intent chatImageIntent = new Intent(getContext(), ViewBotCardImageActivity.class);
            chatImageIntent.putExtra("IMAGEDNAME", EmojiManager.getInstance().getSpannable(ChatUtils.toDisplayText(message.getDisplayName())).toString());
            chatImageIntent.putExtra("IMAGETIME", message.getTime());
            chatImageIntent.putExtra("IMAGEID", message.getMessageId());
            chatImageIntent.putExtra("IMAGEURI", ChatUtils.getCardImage(message));
            startActivity(chatImageIntent);
        }
        catch (Exception e)
        {
            ChatUtils.logException(e);
        }
    }

    /**
     * Formats the waiting countdown: hours (wrapped at 24), minutes and seconds in two digits,
     * seconds only under an hour, and one unit for the largest part. 3 725 000 ms gives "01:02 h",
     * 125 000 ms gives "02:05 m", and 0 gives " s".
     */
    @Override
    public void onTick(long time)
    {
        String hms = "";
        NumberFormat format = new DecimalFormat("00");
        long hours = (time / 3600000) % 24;
        long minutes = (time / 60000) % 60;
        long seconds = (time / 1000) % 60;

        if (hours != 0)
        {
            hms = hms + format.format(hours);
        }
        if (minutes != 0)
        {
            if (hours != 0)
            {
                hms += ":";
            }
            hms = hms + format.format(minutes);
        }
        if (seconds != 0 && hours == 0)
        {
            if (minutes != 0)
            {
                hms += ":";
            }
            hms = hms + format.format(seconds);
        }

        if (hours != 0)
        {
            hms += " h";
        }
        else if (minutes != 0)
        {
            hms += " m";
        }
        else
        {
            hms += " s";
        }
        views.getWaitingTimerView().setVisibility(View.VISIBLE);
        views.getWaitingTimerView().setText(hms);
    }

    @Override
    public void onTimerFinish()
    {
        // The chat is closed by its server id, off the main thread, so chat must be loaded.
        ChatCloseTask chatCloseTask = new ChatCloseTask(chat.getVisitorChatId(), true);
        ConnectionManager.getInstance().getExecutor().execute(chatCloseTask::execute);
        views.getWaitingTimerView().setVisibility(View.GONE);
    }

    @Override
    public void hideBanner()
    {
        views.getBannerView().setVisibility(View.GONE);
    }

    @Override
    public void onQueueTimerFinish()
    {
        // The banner shows the calculating text, and the queue start is reset to server time and
        // stored before the countdown restarts two seconds later.
        views.getQueueTimeView().setText(getResources().getString(R.string.livechat_chat_queue_banner_calculating));
        chat.setQueueStartTime(TimeUtils.getServerTime());
        ContentResolver contentResolver = LiveChatSdk.getInstance().getApplication().getContentResolver();
        ChatDatabase.INSTANCE.updateChat(contentResolver, chat);

        // Restart the queue countdown once the new position had time to arrive
        new Timer().schedule(new TimerTask()
        {
            // This runs on the Timer's own thread; the countdown is posted to the UI thread and
            // skipped if getActivity() has become null within the two seconds.
            @Override
            public void run()
            {
                if (getActivity() != null)
                {
                    // Wait time is queue position times average wait; for example, position 3 with
                    // an average of 40 passes 120 to toSeconds.
                    getActivity().runOnUiThread(() -> startQueueCountdown(chat.getQueueStartTime(), ChatUtils.toSeconds(chat.getQueuePosition() * chat.getAverageWaitTime())));
                }
            }
        }, 2000L);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // A chat that is not in status 4 and has a pkid is reloaded by that row id, escaped with
        // sqlEscapeString; when no row is found the old object stays.
        if (chat != null && chat.getStatus() != 4 && chat.getPkid()!= null && chat.getPkid().length() > 0)
        {
            ChatUtils.log("UI | ChatFragment | onresume: pkid is not null");
            Cursor cursor = null;
            String query = "SELECT * FROM SIQ_CONVERSATIONS WHERE _id = " + DatabaseUtils.sqlEscapeString(chat.getPkid());
            try
            {
                cursor = ChatDatabase.INSTANCE.rawQuery(query);
                if (cursor.moveToFirst())
                {
                    chat = new ChatItem(cursor);
                }
            }
            catch (Exception e)
            {
                ChatUtils.logException(e);
            }
            finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
            }
        }

        // The list, input and status text are redrawn before the receiver is registered.
        refreshChatState();
        updateInputVisibility();
        updateStatusView();

        if(chat == null || chat.getStatus() != 4)
        {
            // With no chat loaded, the window is marked open under "temp_chid", matching the id onPause
            // uses when marking it closed.
            UiUtils.setChatWindowOpen(true, chat!=null ? chat.getChatId() : "temp_chid");
        }
        if(getActivity() != null)
        {
            // Registered here and unregistered in onPause; the two must stay paired so the receiver is
            // never left registered or removed twice.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(chatReceiver, new IntentFilter("receivelivechat"));
        }

        if (chat != null)
        {
            if (chat.getStatus() != 4)
            {
                // For a chat in any status but 4, all rows under MessageContract.Conversation are
                // deleted, notifications are cancelled, and the unread count is zeroed and stored.
                ChatDatabase.INSTANCE.delete(LiveChatSdk.getInstance().getApplication().getContentResolver(), MessageContract.Conversation.CONTENT_URI, null, null);
                ChatSessionHelper.cancelNotifications(getContext());
                chat.setUnreadCount(0);
                ChatDatabase.INSTANCE.updateChat(LiveChatSdk.getInstance().getApplication().getContentResolver(), chat);
            }


            // Status 2 restarts the waiting countdown from its waiting start. Status 1, 5 or 2
            // restarts the queue countdown when queued; otherwise status 1 or 5 starts the
            // response countdown from the chat's creation time when a timeout is set.
            if (chat.getStatus() == 2)
            {
                startEndWaitingTimer(chat.getWaitingStartTime(), chat.getWaitingDuration());
            }
            if (chat.getStatus() == 1 || chat.getStatus() == 5 || chat.getStatus() == 2)
            {
                if (chat.isInQueue())
                {
                    startQueueCountdown(chat.getQueueStartTime(), ChatUtils.toSeconds(chat.getQueuePosition()  * chat.getAverageWaitTime()));
                }
                else if(chat.getStatus() != 2 && chat.getCreatedTime()  > 0  && ChatUtils.getResponseTimeout() > 0)
                {
                    startEndWaitingTimer(chat.getCreatedTime(), ChatUtils.getResponseTimeout());
                }
            }
            // The saved draft returns to the input with the cursor at its end.
            if (chat.getDraft() != null && chat.getDraft().length()>0)
            {
                setTextAndCursorEnd(views.getMessageInput(), chat.getDraft());
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void afterTextChanged(Editable editable)
    {
        // Each edit re-evaluates the send button, which switches between send and record.
        postSendButtonUpdate(false);
    }




    private SwipeController swipeHelper;



    @Override
    public void onClick(View v) {
        // The attach button opens an option list: screenshot when enabled and not already in
        // screenshot mode, photo always, and file sharing when enabled. Items are told apart by
        // their icon resource.
        if (v == views.getAttachButton()) {
            if (!ChatUtils.isAttachmentEnabled()) {
                return;
            }
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            OptionsAdapter adapter = new OptionsAdapter();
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
                    if (option.getIconRes() == R.drawable.salesiq_vector_screenshot) {
                        // The first screenshot tap enters screenshot mode and closes the chat
                        // view; in screenshot mode a tap takes the screenshot.
                        if (PendingUpload.screenshotMode) {
                            LiveChatSdk.getInstance().takeScreenshot();
                        } else {
                            PendingUpload.screenshotMode = true;
                            if (getActivity() != null) {
                                ChatUtils.triggerEvent("CHATVIEW_CLOSE", chat, null);
                                getActivity().finish();
                            }
                        }
                    } else if (option.getIconRes() == R.drawable.salesiq_vector_camera) {
                        openCamera();
                    } else if (option.getIconRes() == R.drawable.salesiq_vector_attach) {
                        // From API 23 the storage permission is asked first, with a rationale
                        // dialog when needed, whose dismissal runs the 301 result branch.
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
                                startActivityForResult(Intent.createChooser(intent, "Select a File to Upload"), 0);
                            } catch (ActivityNotFoundException ex) {
                                Toast.makeText(getActivity(), "Please install a File Manager.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    attachmentDialog.dismiss();
                }
            });
            attachmentDialog = dialogBuilder.create();
            attachmentDialog.show();
        } else if (v == views.getSendButton()) {
            // Only non-blank text is sent, trimmed.
            String text = views.getMessageInput().getText().toString().trim();
            if (text.length() > 0) {
                ChatForm form = AppState.getCurrentForm();
                FormMessage msg = AppState.getFormMessage();
                // noFlow is true when neither a form nor an intro message exists, or when either
                // is empty. An active chat with a flow sends through sendTextMessage, after the
                // consent dialog when GDPR is on; everything else goes to submitTextMessage.
                boolean isNoFlowUpdated = msg == null && form == null;
                boolean noFlow = isNoFlowUpdated || ChatUtils.isMessageFormEmpty(msg) || ChatUtils.isChatFormEmpty(form);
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
        // Offline typing cancels the typing status; in a status 2 chat the first edit after a send
        // restarts the draft loop, removing any queued tick so only one loop runs.
        if (ConnectionManager.getConnectionState() != ConnectionManager.ConnectionState.CONNECTED) {
            TimeUtils.cancelTyping();
        } else if (chat != null && chat.getStatus() == 2 && draftText.equals("")) {
            if (draftHandler != null) {
                draftHandler.removeMessages(0);
                draftHandler.sendEmptyMessage(0);
            }
        }
    }

    @Override
    public void onTick(int secondsRemaining) {
        // Shown only while the chat has a timer. The count replaces %1$s and is colored: with the
        // marker at index 12, 30 seconds gives a span from 12 to 14, covering both digits.
        if (chat != null && chat.getTimer() != 0) {
            views.getBannerView().setVisibility(View.VISIBLE);
            String stringFormatWithMarker = getResources().getString(R.string.livechat_messages_endchattimer);
            int markerStart = stringFormatWithMarker.indexOf("%1$s");
            int markerEnd = String.valueOf(secondsRemaining).length() + markerStart;
            SpannableString bannerText = new SpannableString(String.format(stringFormatWithMarker, String.valueOf(secondsRemaining)));
            int color = Color.parseColor("#D6473F"); //No i18n
            bannerText.setSpan(new ForegroundColorSpan(color), markerStart, markerEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            views.getTimerTextView().setText(bannerText);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The send button acts as a record button only while the input is empty; otherwise
        // returning false lets the click send.
        if (isInputEmpty()) {
            int action = event.getAction();
            int currentX = (int) event.getRawX();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // From API 23 a missing microphone permission is requested instead of
                    // recording, with a rationale dialog when needed; the press is consumed.
                    if (Build.VERSION.SDK_INT > 22 && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        if (PermissionHelper.shouldShowRationale(Manifest.permission.RECORD_AUDIO)) {
                            PermissionHelper.showRationaleDialog(getActivity(), 305, getResources().getString(R.string.livechat_permission_microphone))
                                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            onActivityResult(305, Activity.RESULT_CANCELED, null);
                                        }
                                    });
                        } else {
                            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.RECORD_AUDIO}, 305);
                        }
                        return true;
                    }
                    views.getRecordingLayout().setVisibility(View.VISIBLE);
                    views.getRecordIcon().setColorFilter(ThemeUtils.getAttrColor(views.getRecordIcon().getContext(), R.attr.siq_chat_input_active_recordiconcolor), PorterDuff.Mode.SRC_ATOP);
                    views.getInputLayout().setVisibility(View.INVISIBLE);
                    touchStartX = (int) event.getRawX();
                    maxSwipeDistance = (int) ((view.getX() + view.getWidth()) / 4f);
                    startVoiceRecording();
                    break;
                case MotionEvent.ACTION_UP:
                    // isRecording is read before stopVoiceRecording is called, so the send decision
                    // uses the state at the moment of release.
                    boolean wasRecording = isRecording;
                    stopVoiceRecording();
                    // Only a recording that was running and lasted at least one second, ten ticks,
                    // is sent; in a status 4 chat it is discarded.
                    if (wasRecording && getRecordedSeconds() >= 1) {
                        if (chat != null && chat.getStatus() == 4) {
                            resetInputView();
                            clearRecordTimer();
                            return true;
                        }
                        // The file is offered to the media scanner, then uploaded from a stream
                        // through the log-aware upload path, using available() as its size.
                        if (attachmentUri.getPath() != null) {
                            File file = new File(attachmentUri.getPath());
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
                            uploadFile(fileName, mimeType, in, in.available(), true);
                        } catch (Exception e) {
                            ChatUtils.logException(e);
                        }
                    }
                    clearRecordTimer();
                    resetInputView();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (swipeHelper != null) {
                        if ((currentX - touchStartX) > 0.5) {
                            swipeHelper.setSwipeEnabled(false);
                        } else {
                            swipeHelper.setSwipeEnabled(true);
                        }
                    }
                    int distance = (int) (touchStartX - event.getRawX());
                    // A leftward swipe moves the label and fades it: with maxSwipeDistance 200, a
                    // 50-pixel swipe sets alpha (200 - 50) / 200 = 0.75. A status 4 chat skips the
                    // fade.
                    if (distance > 0) {
                        views.getRecordSwipeView().setX(-distance);
                        float fadeRatio = (float) (maxSwipeDistance - distance) / maxSwipeDistance;
                        if (fadeRatio > 0 && (chat == null || chat.getStatus() != 4)) {
                            views.getRecordSwipeView().setAlpha(fadeRatio);
                            return true;
                        }
                        // Past the threshold a running recording is cancelled with a short
                        // vibration, and a synthetic ACTION_UP goes to the send button. That event
                        // re-enters onTouch with isRecording false, so nothing is sent and the
                        // input is reset.
                        if (!isRecording) {
                            return true;
                        }
                        // Swiped past the threshold: cancel the recording
                        try {
                            if (getActivity() != null) {
                                if (Build.VERSION.SDK_INT >= 26) {
                                    ((Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VibrationEffect.createOneShot(150, 10));
                                } else {
                                    ((Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(150);
                                }
                            }
                        } catch (Exception e) {
                            ChatUtils.logException(e);
                        }
                        stopVoiceRecording();
                        clearRecordTimer();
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
     * Asks for the camera, through a rationale dialog when needed, whose dismissal runs the 302
     * result branch, or directly.
     */
    public void requestCameraPermission() {
        if (PermissionHelper.shouldShowRationale(Manifest.permission.CAMERA)) {
            PermissionHelper.showRationaleDialog(getActivity(), 302, getActivity().getString(R.string.livechat_permission_camera))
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

    /**
     * A department picked on a card: the chat is looked up by id with the temp fallbacks, and the
     * department's name is sent as the answer. Without network only a toast appears.
     */
    @Override
    public void onDepartmentSelected(DepartmentItem department, String chatId) {
        if (UiUtils.isNetworkAvailable()) {
            chat = ChatUtils.getChat(chatId);
            if (chat == null) {
                chat = ChatUtils.getChat("temp_chid"); //No i18n
            }
            if (chat == null) {
                chat = ChatUtils.getChat("trigger_temp_chid"); //No i18n
            }
            SendMessageThread thread = new SendMessageThread(chat, ChatUtils.getVisitorId(), department.getName());
            thread.setListener(ChatFragment.this);
            thread.start();
            refreshChatState();
        } else {
            Toast.makeText(getContext(), R.string.livechat_common_nointernet, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Leaving the screen: the session is cleared and CHATVIEW_CLOSE triggered; a chat not in
     * status 4 gets its timer zeroed, is stored unless GDPR is on, and has its session saved. The
     * SDK's chat status refresh is posted last.
     */
    @Override
    public boolean showsBackButton() {
        try {
            ChatUtils.clearSession();
            ChatUtils.triggerEvent("CHATVIEW_CLOSE", chat, null);
            if (chat != null && chat.getStatus() != 4) {
                chat.setTimer(0);
                if (!ChatUtils.isGdprEnabled()) {
                    ChatDatabase.INSTANCE.updateChat(LiveChatSdk.getInstance().getContext().getContentResolver(), chat);
                }
                ChatUtils.saveSession(LiveChatSdk.getInstance().getAppKey(), LiveChatSdk.Config.getDeviceId());
            }
            try {
                ChatUtils.hideKeyboard(getView());
            } catch (Exception e) {
                ChatUtils.logException(e);
            }
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
        if (LiveChatSdk.getInstance() != null) {
            LiveChatSdk.getInstance().getMainHandler().post(() -> LiveChatSdk.getInstance().refreshChatStatus());
        }
        return false;
    }

    @Override
    public void onRetry(ChatMessage message, int position) {
        showMessageFailureSheet(message);
    }

    /**
     * With GDPR on, consent is asked before the department is sent.
     */
    @Override
    public void onDepartmentSelected(DepartmentItem department) {
        if (ChatUtils.isGdprEnabled()) {
            showConsentDialog("", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveGdprConsent();
                    sendMessage(department);
                }
            });
        } else {
            sendMessage(department);
        }
    }

    /**
     * Stores and sends the first visitor message of a chat, with meta attached when given.
     * consentStatus 1 without stored consent shows the consent dialog, whose text and button
     * labels come from settings with string fallbacks. Accepting stores the message and chat and
     * sends; cancelling or declining puts the text back in the input.
     */
    public void addMessage(ChatItem chatItem, String text, int consentStatus, boolean forced, boolean departmentAvailable, Hashtable meta) {
        boolean hasConsent = UiUtils.getPreferences().getBoolean("chat_gdpr_consent", false);
        ChatMessage message;
        if (meta != null) {
            message = new ChatMessageBuilder(chatItem.getConversationId(), chatItem.getChatId(), 1, ChatUtils.getVisitorId(), TimeUtils.getCurrentTime(), TimeUtils.getCurrentTime(), MessageContract.MessageStatus.NOTSENT.getValue()).setMessage(text).setSenderName(ChatUtils.getVisitorName()).setMessageId(String.valueOf(TimeUtils.getCurrentTime())).setMeta(meta).build();
        } else {
            message = new ChatMessageBuilder(chatItem.getConversationId(), chatItem.getChatId(), 1, ChatUtils.getVisitorId(), TimeUtils.getCurrentTime(), TimeUtils.getCurrentTime(), MessageContract.MessageStatus.NOTSENT.getValue()).setMessage(text).setSenderName(ChatUtils.getVisitorName()).setMessageId(String.valueOf(TimeUtils.getCurrentTime())).build();
        }
        // With status 1 and no consent stored, the message is only stored and sent after the user
        // accepts.
        if (consentStatus == 1 && !hasConsent) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View gdprMainView = getActivity().getLayoutInflater().inflate(R.layout.siq_dialog_textview, null);
            builder.setView(gdprMainView);
            builder.setTitle(getString(R.string.livechat_gdpr_chatconsent_title));
            TextView tv = (TextView) gdprMainView.findViewById(R.id.siq_dialog_textview);
            tv.setTypeface(UiUtils.getRegularTypeface());
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            String textMainBody = ChatUtils.getConsentText();
            if (textMainBody == null || textMainBody.length() <= 0) {
                textMainBody = getString(R.string.livechat_gdpr_chatconsent);
            }
            String textSubBody = getString(R.string.livechat_gdpr_learnmore);
            String learnMoreUrl = ChatUtils.getPrivacyUrl();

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
                    // Sends now if this department can take chats or nothing else is waiting.
                    // Otherwise the chat resumes from this message's id.
                    if (departmentAvailable || ChatUtils.getPendingSendCount() <= 0) {
                        sendAfterConsentCheck(chatItem, message, forced, false);
                    } else {
                        resumeChat(chatItem.getChatId(), chatItem.getConversationId(), message.getMessage());
                    }
                    refreshChatState();
                }
            });
            String messageId = message.getMessageId();

            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    setTextAndCursorEnd(views.getMessageInput(), text);
                }
            });
            builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    setTextAndCursorEnd(views.getMessageInput(), text);
                }
            });
            AlertDialog dialog = builder.create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                    Context context = getContext();
                    int colorAccent = R.attr.colorAccent;
                    negativeButton.setTextColor(ThemeUtils.getAttrColor(context, colorAccent));
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ThemeUtils.getAttrColor(getContext(), colorAccent));
                }
            });
            dialog.show();
        } else {
            // With consent settled the message is stored and the list refreshed before sending.
            ContentResolver contentResolver = LiveChatSdk.getInstance().getContext().getContentResolver();
            ChatDatabase.INSTANCE.updateMessage(contentResolver, message);
            refreshChatState();
            // The send goes ahead when the department can take the chat or
            // ChatUtils.getPendingSendCount() is zero or less; otherwise the chat is resumed with
            // this message's text.
            if (departmentAvailable || ChatUtils.getPendingSendCount() <= 0) {
                sendAfterConsentCheck(chatItem, message, forced, false);
            } else {
                resumeChat(chatItem.getChatId(), chatItem.getConversationId(), message.getMessage());
            }
        }
    }

    /**
     * Formats the queue's remaining time for the banner. Unlike onTick(long), hours are not
     * wrapped at 24, units are localized strings, and zero time shows nothing. 5 400 000 ms gives
     * "01:30" with the hour unit; 45 000 ms gives "45" with the second unit.
     */
    @Override
    public void onTimeUpdate(long remainingMillis) {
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
            // The time is made bold at its first position in the formatted banner text.
            int start = builder.toString().indexOf(time);
            builder.setSpan(new StyleSpan(Typeface.BOLD), start, time.length() + start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            int textColorAttr = R.attr.siq_chat_queuebanner_subtitle_textcolor;
            builder.setSpan(new ForegroundColorSpan(ThemeUtils.getAttrColor(views.getBannerView().getContext(), textColorAttr)),
                    builder.length() - time.length(), builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            views.getQueueTimeView().setText(builder);
            views.getQueueTimeView().setTextColor(ThemeUtils.getAttrColor(views.getQueueTimeView().getContext(), textColorAttr));
        }
    }




    /**
     * Status 3 or 4 shows "#reference | title" when a reference number exists. Otherwise the title
     * is, in order: the waiting-details title for a temp or active proactive chat in status 1 or 5
     * when enabled, the waiting-response title for a real status 1 or 5 chat without attender, the
     * attender's name, the configured chat title, or the default title.
     */
    public void updateTitle() {
        if (chat != null && (chat.getStatus() == 3 || chat.getStatus() == 4)) {
            Spannable spannable = EmojiManager.getInstance().getSpannable(ChatUtils.decodeText(chat.getTitle()));
            String title = (chat.getReferenceNumber() != null && chat.getReferenceNumber().length() > 0) ? ("#" + chat.getReferenceNumber() + " | " + spannable) : ("" + spannable);
            actionBar.setTitle(title);
        } else {
            if (ChatUtils.isWaitingDetailsEnabled() && chat != null && (chat.getStatus() == 5 || chat.getStatus() == 1) && (chat.getChatId().equals("temp_chid") || chat.getChatId().equals("trigger_temp_chid") || (chat.getChatId().equalsIgnoreCase(UiUtils.getPreferences().getString("proactive_chid", "")) && ChatUtils.isProactiveChatActive()))) {
                actionBar.setTitle(R.string.livechat_conversation_subtitle_waiting_details);
            } else if (chat != null && (chat.getStatus() == 1 || chat.getStatus() == 5) && (chat.getAttenderId() == null || (chat.getAttenderId() != null && chat.getAttenderId().length() == 0)) && !(chat.getChatId().equals("temp_chid") || chat.getChatId().equals("trigger_temp_chid"))) {
                actionBar.setTitle(R.string.livechat_operator_waiting_response);
            } else if (chat != null && ChatUtils.emptyIfNull(chat.getAttenderName()).length() > 0) {
                Spannable spannable = EmojiManager.getInstance().getSpannable(ChatUtils.decodeText(chat.getAttenderName()));
                actionBar.setTitle(spannable);
            } else {
                if (com.zoho.livechat.android.LiveChatSdk.AttenderInfo.getChatTitle() != null) {
                    actionBar.setTitle(com.zoho.livechat.android.LiveChatSdk.AttenderInfo.getChatTitle());
                } else {
                    actionBar.setTitle(R.string.livechat_messages_title);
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

    /**
     * Updates the record timer text every 100 ms and ends the recording when the tick cap is
     * reached.
     */
    private class RecordTimerHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {

            // Each tick is rescheduled 100 ms later, so the 3600-tick cap bounds the timer at
            // about 3600 × 100 ms = 360 s, or six minutes, plus any handler delay. Ticks stop once
            // recordTimerRunning turns false.
            if (recordTicks <= maxTickCount && recordTimerRunning) {

                // Elapsed time is formatted in UTC so it reads as a duration: 83 045 ms shows
                // 1:23.45.
                SimpleDateFormat formatter = new SimpleDateFormat("m:ss.SS", Locale.getDefault());     // Create a date formatter with the special pattern
                TimeZone timeZone = TimeZone.getTimeZone("UTC");               // Set the time zone to UTC
                formatter.setTimeZone(timeZone);
                String result = formatter.format(new Date(System.currentTimeMillis() - recordStartTime));
                views.getRecordTimerView().setText(result);
                recordTicks++;
                recordTimerHandler.sendEmptyMessageDelayed(0, 100);
            }

            // At the cap an ACTION_UP is dispatched to the record button, as if the visitor had
            // let go.
            if (recordTicks >= maxTickCount) {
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

    /**
     * Shows a full-screen preview window over the activity before a picked file is shared. Image
     * types are saved to storage first and displayed; any other type shows a file icon. The size
     * is read with stream.available() before anything is read from the stream.
     */
    public void showSharePreview(final String fileName, final String mimeType, final InputStream stream, final Uri uri) {
        try {

            final File[] previewFile = {null};
            final long[] size = {stream.available()};

            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View chatImagePreview = inflater.inflate(R.layout.siq_image_preview, null);
            ZoomableImageView siq_imagepreview = chatImagePreview.findViewById(R.id.siq_imagepreview);

            final ImageView back_button = chatImagePreview.findViewById(R.id.siq_imgpreview_back);
            FrameLayout send_frame = chatImagePreview.findViewById(R.id.siq_imagepreview_send_layout);
            send_frame.setBackground(ThemeUtils.createShapeDrawable(1, ThemeUtils.getAttrColor(send_frame.getContext(), R.attr.siq_chat_screenshot_preview_icon_background_color)));
            final ImageView send_button = chatImagePreview.findViewById(R.id.siq_imagepreview_send_icon);
            send_button.setImageDrawable(ChatUtils.getTintedDrawable(send_frame.getContext(), R.drawable.salesiq_vector_send, -1));
            TextView title = chatImagePreview.findViewById(R.id.siq_imgpreview_title);
            Typeface face = UiUtils.getRegularTypeface();
            CustomTypefaceSpan titleSpan = new com.zoho.livechat.android.country.CustomTypefaceSpan(face);
            SpannableString titleText = new SpannableString(title.getContext().getString(R.string.livechat_messages_sharescreenshot));
            titleText.setSpan(titleSpan, 0, titleText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            title.setText(titleText);

            if (mimeType.contains("image")) {

                titleSpan = new com.zoho.livechat.android.country.CustomTypefaceSpan(face);
                titleText = new SpannableString(title.getContext().getString(R.string.livechat_messages_shareimage));
                titleText.setSpan(titleSpan, 0, titleText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                title.setText(titleText);

                previewFile[0] = FileStorage.INSTANCE.saveImage(stream, FileStorage.INSTANCE.buildFileName(fileName, TimeUtils.getCurrentTime()));
                siq_imagepreview.setImageDrawable(Drawable.createFromPath(previewFile[0].getAbsolutePath()));
            } else {
                titleSpan = new com.zoho.livechat.android.country.CustomTypefaceSpan(face);
                titleText = new SpannableString(title.getContext().getString(R.string.livechat_messages_option_sharefile));
                titleText.setSpan(titleSpan, 0, titleText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                title.setText(titleText);

                siq_imagepreview.setImageDrawable(AppCompatResources.getDrawable(siq_imagepreview.getContext(), R.drawable.salesiq_fileicon));

            }

            // The window is an application window the size of the screen, neither focusable nor
            // touch-modal.
            WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
            wmParams.height = UiUtils.getScreenHeight();
            wmParams.width = UiUtils.getScreenWidth();
            wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
            int flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            wmParams.flags = flags;

            WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            windowManager.addView(chatImagePreview, wmParams);

            back_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    windowManager.removeViewImmediate(chatImagePreview);
                    // Nothing is sent, so the stream kept for the upload is closed here
                    try {
                        stream.close();
                    } catch (Exception e) {
                        ChatUtils.logException(e);
                    }
                }
            });
            send_frame.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Images upload from the saved copy, since their stream was already read;
                    // other files upload from the stream, which uploadFile closes.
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
    public void onOptionSelected(String message, boolean showTimer) {
        ChatMessage card = chat == null ? null : ChatUtils.getLastMessage(chat.getChatId());
        if (card != null && card.getMeta() != null && card.getMeta().isInputCard() && "multiple-select".equalsIgnoreCase(card.getMeta().getInputCard().getType())) {
            // The bot's card lets the visitor choose several of its options, in the dialog
            OptionStore.getOptions().clear();
            OptionStore.getOptions().addAll(card.getMeta().getOptions());
            showOptionsDialog();
            return;
        }
        if (!UiUtils.isNetworkAvailable()) {
            Toast.makeText(getContext(), R.string.livechat_common_nointernet, Toast.LENGTH_SHORT).show();
            return;
        }
        if (this.views != null && views.getMessageInput() != null) {
            ChatUtils.hideKeyboard(views.getMessageInput());
        }
        if (chat != null && chat.getStatus() == 2) {
            // In an ongoing chat the option answers the bot's card, as a suggestion does; the
            // send thread below answers the pre-chat form
            sendMessage(message, null);
            return;
        }
        // Outside status 2 the option is stored as a type 2 unsent answer and the list refreshed
        // before the thread starts.
        ContentResolver cr = getActivity().getContentResolver();
        long time = TimeUtils.getCurrentTime();
        ChatMessage msg = new ChatMessageBuilder(chat.getConversationId(), chat.getChatId(), 2, ChatUtils.getVisitorId(), time, time, MessageContract.MessageStatus.NOTSENT.getValue()).setMessage(message).setMessageId("" + time).setSenderName(ChatUtils.getVisitorName()).build();
        ChatDatabase.INSTANCE.insertMessage(cr, msg);
        refreshChatState();

        String chid = UiUtils.getPreferences().getString("proactive_chid", null);
        // The send thread gets the screen's chat, whose ids the stored message carries; without
        // one, it gets the proactive chat if that is enabled, else the temp_chid chat, else the
        // trigger_temp_chid chat. The chat passed on can still be null.
        ChatItem chat = null;
        if (this.chat != null) {
            chat = this.chat;
        } else if (chid != null && ChatUtils.isProactiveChatActive()) {
            chat = ChatUtils.getChat(chid);
        }
        if (chat == null) {
            chat = ChatUtils.getChat("temp_chid");
        }
        if (chat == null) {
            chat = ChatUtils.getChat("trigger_temp_chid");
        }

        SendMessageThread thread = new SendMessageThread(chat, ChatUtils.getVisitorId(), message);
        thread.setListener(this);
        thread.start();
    }

    /**
     * Confirms ending the chat. With network, screenshot mode is cleared and, on the executor,
     * status 2 runs EndChatTask while any other status runs ChatCloseTask; the menu is rebuilt
     * afterwards.
     */
    public void showEndChatDialog() {
        String message = getString(R.string.livechat_messages_endchat_confirmation);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(ThemeUtils.getAttrColor(getContext(), android.R.attr.textColorPrimary));
        SpannableStringBuilder spannableString = new SpannableStringBuilder(message);
        spannableString.setSpan(colorSpan, 0, message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
        mBuilder.setMessage(spannableString);
        mBuilder.setPositiveButton(R.string.livechat_messages_option_endchat, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (!UiUtils.isNetworkAvailable()) {
                    Toast.makeText(LiveChatSdk.getInstance().getContext(), R.string.livechat_common_nointernet, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (chat != null) {
                    if (PendingUpload.screenshotMode) {
                        LiveChatSdk.getInstance().clearPendingState();
                    }
                    ConnectionManager.getInstance().getExecutor().submit(new Runnable() {
                        public void run() {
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
                if (getActivity() != null) {
                    getActivity().invalidateOptionsMenu();
                }
                dialog.dismiss();
            }
        });
        mBuilder.setNegativeButton(R.string.livechat_requestlog_negative_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
                dialog.dismiss();
            }
        });
        final AlertDialog dialog = mBuilder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override

            public void onShow(DialogInterface dialogInterface) {

                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ThemeUtils.getAttrColor(getContext(), R.attr.colorAccent));

                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ThemeUtils.getAttrColor(getContext(), R.attr.colorAccent));

                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTypeface(UiUtils.getRegularTypeface());

                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(UiUtils.getRegularTypeface());

            }

        });
        dialog.show();
        TextView textView = (TextView) dialog.findViewById(android.R.id.message);
        Typeface face = UiUtils.getRegularTypeface();
        if (textView != null) {
            textView.setTypeface(face);
        }
    }

    /**
     * Saves a stream to chat storage and shares it, up to 50 000 000 bytes. The message type comes
     * from the content type: audio/mpeg gives 7, video/mp4 gives 38, anything else 4. The stream
     * is closed in every case, oversized files included.
     */
    public void uploadFile(String fileName, String contentType, InputStream stream, long size, boolean withLogs) {
        try {

            if (size <= 50000000L) {
                long time = TimeUtils.getCurrentTime();
                String path = FileStorage.INSTANCE.saveFile(stream, FileStorage.INSTANCE.buildFileName(fileName, time));
                MessageAttachment attachment = new MessageAttachment(contentType, null, null, size, fileName, path, time);
                ContentResolver cr = LiveChatSdk.getInstance().getApplication().getContentResolver();
                // No chat, status 7 or status 6 start or answer the chat with a share question and
                // keep the file as the pending attachment.
                if (chat == null) {
                    startNewChat(getString(R.string.livechat_messages_sharefile_ques));
                    TimeUtils.setPendingAttachment(attachment);
                    refreshChatState();
                } else if (chat.getStatus() == 7) {
                    sendProactiveReply(getString(R.string.livechat_messages_sharefile_ques));
                    TimeUtils.setPendingAttachment(attachment);
                    refreshChatState();
                    updateInputVisibility();
                } else if (chat.getStatus() == 6) {
                    sendChatMessage(getString(R.string.livechat_messages_sharefile_ques));
                    TimeUtils.setPendingAttachment(attachment);
                    refreshChatState();
                } else {
                    int type = contentType.contains("audio") ? 7 : contentType.contains("video") ? 38 : 4;
                    ChatMessage msg;
                    msg = new ChatMessageBuilder(chat.getConversationId(), chat.getChatId(), type, ChatUtils.getVisitorId(), time, time, MessageContract.MessageStatus.SENDING.getValue()).setSenderName(ChatUtils.getVisitorName()).setMessageId("" + time).setAttachment(attachment).build();
                    ChatDatabase.INSTANCE.updateMessage(cr, msg);
                    refreshChatState();
                    updateInputVisibility();
                    // withLogs only picks the upload variant that carries logs. The message
                    // has already been saved as SENDING either way.
                    if (withLogs) {
                        UploadManager.getInstance().startUploadWithLogs(chat, path, msg, fileName.startsWith("log_"));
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
            try {
                stream.close();
            } catch (Exception e) {
                ChatUtils.logException(e);
            }
        }
    }

    /**
     * Whether the device has a microphone for voice messages.
     */
    private boolean isCaptureSupported() {
        return getContext() != null && getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }

    /**
     * The send button records a voice message (mic icon) while the input is empty and voice
     * messages can be captured; otherwise it sends what was typed.
     */
    private boolean isRecordMode() {
        return isInputEmpty() && canCaptureMedia();
    }

    /**
     * Sends the chat's latest message when it has not been sent yet.
     */
    private void sendPendingMessage(boolean forced) {
        // Only a NOTSENT last message is sent; a FAILURE or sent message is left alone.
        ChatMessage message = ChatUtils.getLastMessage(chat.getChatId());
        if (message != null && message.getStatus() == MessageContract.MessageStatus.NOTSENT.getValue()) {
            sendAfterConsentCheck(chat, message, forced, false);
        }
    }

    /**
     * Sends the visitor's message that reopens an ended chat: the server takes the chat back.
     */
    private void sendReopenMessage(String chatId, String text, String messageId) {
        // The message is read back by its id, and chatId is passed both as the chat id and as the
        // visitor chat id.
        new ChatSendTask(chatId, ChatUtils.getMessage(messageId), null, chatId).start();
    }

    /**
     * Fetches the chat's messages from the server, after the stored ones unless refresh is set.
     */
    private void syncMessages(boolean refresh) {
        if (chat != null && chat.getVisitorChatId() != null) {
            ChatMessage last = refresh ? null : ChatUtils.getLastMessage(chat.getChatId());
            // For a last message at time T the fetch starts at T; refresh, or no stored message,
            // fetches from 0.
            new TranscriptFetcher(chat.getConversationId(), chat.getChatId(), chat.getVisitorChatId(), ChatUtils.getUvid(), last == null ? 0 : last.getTime()).fetchTranscript();
        }
    }

    /**
     * The button of the pre-chat form's inline message: the chat that waited for the form starts
     * with the visitor's question.
     */
    @Override
    public void onLogClick() {
        if (chat != null) {
            sendAfterConsentCheck(chat, ChatUtils.getFirstMessage(chat.getConversationId()), false, false);
        }
    }

    /**
     * The visitor agrees to send the app's log that the operator asked for: it goes to the chat
     * as a file.
     */
    @Override
    public void onRequestLogClicked() {
        try {
            // The log is encoded as UTF-8 and named log_<time>.txt, the prefix the upload marks as
            // a log.
            byte[] log = ChatUtils.getLogs().getBytes("UTF-8");
            uploadFile("log_" + TimeUtils.getCurrentTime() + ".txt", "text/plain", new ByteArrayInputStream(log), log.length, true);
        } catch (IOException e) {
            ChatUtils.logException(e);
        }
    }

}
