package com.zoho.livechat.android.ui.chat;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.zoho.livechat.android.LiveChatSdk;
import com.zoho.livechat.android.R;
import com.zoho.livechat.android.country.AppState;
import com.zoho.livechat.android.country.ChatSession;
import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.country.DepartmentUtils;
import com.zoho.livechat.android.country.ThemeConfig;
import com.zoho.livechat.android.country.ThemeUtils;
import com.zoho.livechat.android.model.Agent;
import com.zoho.livechat.android.model.ChatItem;
import com.zoho.livechat.android.model.ChatMessage2;
import com.zoho.livechat.android.model.ChatMessageBuilder;
import com.zoho.livechat.android.presence.ConsentRequest;
import com.zoho.livechat.android.provider.ChatDatabase;
import com.zoho.livechat.android.provider.MessageContract;
import com.zoho.livechat.android.settings.TimeUtils;
import com.zoho.livechat.android.settings.UiUtils;
import com.zoho.livechat.android.ui.ChatDialog;
import com.zoho.livechat.android.ui.ChatInputHolder;
import com.zoho.livechat.android.ui.ChatTimer;
import com.zoho.livechat.android.ui.WaitingTimer;
import com.zoho.livechat.android.ui.attachment.CardActionListener;
import com.zoho.livechat.android.ui.attachment.CardClickListener;
import com.zoho.livechat.android.ui.attachment.ChatCardListener;
import com.zoho.livechat.android.ui.attachment.ChatLinkListener;
import com.zoho.livechat.android.ui.attachment.ChatMenuListener;
import com.zoho.livechat.android.ui.attachment.AttachmentListener;
import com.zoho.livechat.android.ui.home.CardInputStore;
import com.zoho.livechat.android.ui.home.DepartmentListAdapter;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Chat screen fragment. It reacts to local broadcasts through chatReceiver and implements the
 * click, card, link, menu and attachment callbacks listed here.
 */
public class ChatFragment extends BaseArticleFragment implements View.OnClickListener,
        TextWatcher, CardClickListener, AttachmentListener, View.OnTouchListener,
        CardActionListener, ChatLinkListener, ChatCardListener, ChatMenuListener {
    private UiHandler messageHandler;
    public Handler handler;
    private Handler pendingHandler;
    private CardInputStore adapter;
    private LinearLayoutManager layoutManager;
    private ChatItem chat;
    private String draftText = "";
    private ActionBar actionBar;
    private Uri attachmentUri = null;
    private ChatTimer chatTimer = null;
    private WaitingTimer countDownTimer = null;
    private ChatDialog endWaitingTimer = null;
    private ChatSession chatSession;
    private String chatId = null, conversationId = null;
    private boolean canSend = false;
    private int touchStartX = 0;
    private int maxSwipeDistance = 0;
    private ChatInputHolder views;
    private long lastActivityTime = 0;
    private int messageCount = 0;
    private Handler mainHandler;
    private int maxTickCount = 60 * 60;
    private boolean hasPendingSend = false;
    private androidx.appcompat.app.AlertDialog attachmentDialog = null;
    private String lastChatId = null;
    private boolean isActive = true;
    /**
     * Dispatches on the "message" extra. "refreshchat" and "refreshchatlist" are always handled,
     * and other actions only while the chat's status is not 4.
     */
    private BroadcastReceiver chatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra("message");
            if (action != null && action.equalsIgnoreCase("refreshchat")) {
                String chatid = intent.getStringExtra("chid");
                String conversationIdExtra = intent.getStringExtra("conversation_id");
                // Starting at -1 makes the check below treat any status as a change when there was
                // no chat before.
                int oldStatus = -1;
                if (chatid != null) {
                    if (chat != null) {
                        oldStatus = chat.getStatus();
                    }
                    // Adopt the broadcast's chat id when it matches the current one. Also adopt it
                    // when the current chat still carries a temporary id ("temp_chid" or
                    // "trigger_temp_chid") and it is not an agent chat. A "sentmail" broadcast
                    // never rebinds the chat.
                    if (((chatId != null && chatId.equals(chatid)) || (chat != null && (chat.getChatId().equalsIgnoreCase("temp_chid") || chat.getChatId().equalsIgnoreCase("trigger_temp_chid")) && !ChatUtils.isAgentChat())) && !intent.hasExtra("sentmail")) {
                        chat = ChatUtils.getChat(chatid);
                        ChatUtils.updateCurrentChat(chatid);
                        if (chat != null && chat.getChatId() != null) {
                            chatId = chat.getChatId();
                        }
                    }
                    // A matching non-empty conversation id also rebinds the chat, even when the
                    // chat id check above did not.
                    if (conversationIdExtra != null && !conversationIdExtra.isEmpty() && ((conversationId != null && conversationId.equals(conversationIdExtra)) || (chat != null && chat.getConversationId().equalsIgnoreCase(conversationIdExtra)))) {
                        chat = ChatUtils.getChatByConversationId(conversationIdExtra);
                        if (chat != null && chat.getChatId() != null) {
                            chatId = chat.getChatId();
                        }
                    }
                    // Only broadcasts for the chat now shown, after any rebinding above, update
                    // the screen. Others fall through to the "offlinecase" check.
                    if (chat != null && chatid.equalsIgnoreCase(chat.getChatId())) {
                        // Details reload only on the transition into status 4, not on every
                        // refresh while the status stays 4.
                        if (chat.getStatus() == 4 && oldStatus != chat.getStatus()) {
                            loadChatDetails();
                        }
                        updateTitle();
                        // The chat is re-read after the title update, so the branches below see
                        // the latest stored row.
                        chat = ChatUtils.getChat(chatid);
                        // On "endchat" all three timers are cancelled and the keyboard is hidden
                        // before the list is rebuilt.
                        if (intent.hasExtra("endchat")) {
                            views.getEndChatTimerView().setVisibility(View.GONE);
                            if (endWaitingTimer != null) {
                                endWaitingTimer.cancel();
                            }
                            if (chatTimer != null) {
                                chatTimer.cancel();
                            }
                            if (countDownTimer != null) {
                                countDownTimer.cancel();
                            }
                            ChatUtils.hideKeyboard(views.getMessageEditText());
                            // A fresh reversed vertical layout manager replaces the old one before
                            // the view is refreshed.
                            layoutManager = new LinearLayoutManager(O(), LinearLayoutManager.VERTICAL,
                                    true);
                            views.getRecyclerView().setLayoutManager(layoutManager);
                            refreshChatView();
                            if (adapter != null) {
                                layoutManager.x1(0);
                            }
                        } else if (intent.hasExtra("sentmail")) {
                            boolean sent = intent.getBooleanExtra("sentmail", false);
                            if (sent) {
                                Toast.makeText(V(), R.string.livechat_messages_email_success, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(V(), R.string.livechat_messages_email_failure, Toast.LENGTH_SHORT).show();
                            }
                            refreshChatState();
                        } else if (intent.hasExtra("StartWaitingTimer")) {
                            if (chat != null) {
                                // The waiting timer starts only when both the queue start time and
                                // the waiting duration are positive. Otherwise its view is hidden,
                                // unless the chat still has a waiting timer.
                                if ((chat.getQueueStartTime() > 0) && (ChatUtils.getWaitingDuration() > 0)) {
                                    startWaitingTimer(chat.getQueueStartTime(), ChatUtils.getWaitingDuration());
                                } else if (!chat.hasWaitingTimer()) {
                                    views.getWaitingTimerView().setVisibility(View.GONE);
                                    if (countDownTimer != null) {
                                        countDownTimer.cancel();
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
                        // This consent dialog is shown on top of whichever refresh ran above.
                        if (intent.getBooleanExtra("istranslated", false)) {
                            final String lang = intent.getStringExtra("lang");
                            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(O());
                            View view = O().getLayoutInflater().inflate(R.layout.siq_dialog_textview, null);
                            builder.t(view);
                            builder.s(s0(R.string.livechat_gdpr_googletranslate_concent_title));
                            final TextView text = (TextView) view.findViewById(R.id.siq_dialog_textview);
                            text.setTypeface(UiUtils.getTypeface());
                            text.setMovementMethod(LinkMovementMethod.getInstance());
                            String concenttext = s0(R.string.livechat_gdpr_googletranslate_concent);
                            String learnmore = s0(R.string.livechat_gdpr_learnmore);
                            final String privacyURL = ChatUtils.getPrivacyUrl();
                            // Without a privacy URL the plain consent text is shown. Otherwise the
                            // "learn more" text is appended and made clickable.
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
                                        ds.setColor(ThemeUtils.getAccentColor(O()));
                                        ds.setUnderlineText(true);
                                    }
                                };
                                // The span starts one past the consent text, skipping the joining
                                // space. For example, with a 40-character consent text the link
                                // covers index 41 to the end.
                                spannableString.setSpan(clickableSpan, concenttext.length() + 1, spannableString.length(),
                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                spannableString.setSpan(new ForegroundColorSpan(ThemeUtils.getAccentColor(O())),
                                        concenttext.length() + 1, spannableString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                                text.setText(spannableString);
                            }
                            builder.o(R.string.livechat_gdpr_chatconsent_accept, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Accepting sends a consent request only in consent mode 2. In
                                    // other modes the button just closes the dialog.
                                    if (ChatUtils.getConsentMode() == 2) {
                                        new ConsentRequest(chat.getVisitId(), lang, true).send();
                                    }
                                }
                            });
                            // Only mode 2 adds a decline button, which sends a refusal for the
                            // same visit and language.
                            if (ChatUtils.getConsentMode() == 2) {
                                builder.d(false);
                                builder.j(R.string.livechat_gdpr_chatconsent_decline, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        new ConsentRequest(chat.getVisitId(), lang, false).send();
                                    }
                                });
                            }
                            final androidx.appcompat.app.AlertDialog alertDialog = builder.a();
                            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                @Override
                                public void onShow(DialogInterface dialogInterface) {
                                    Button b = alertDialog.e(AlertDialog.BUTTON_POSITIVE);
                                    b.setTextColor(ThemeUtils.getAccentColor(O()));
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
                        if (O() != null) {
                            O().finish();
                        }
                    } catch (Exception e) {
                        ChatUtils.logException(e);
                    }
                } else if (action.equalsIgnoreCase("checkandshareScreenshot")) {
                    uploadPendingImage();
                } else if (action.equalsIgnoreCase("setTitle")) {
                    updateTitle();
                } else if (action.equalsIgnoreCase("chattimerstart")) {
                    // After the end-chat timer starts, a "refreshchat" broadcast is re-posted for
                    // the same chat id, so the refresh path runs for it.
                    long endtimerstart = ChatUtils.parseLong(intent.getStringExtra("endtimerstart"));
                    int endtimertime = ChatUtils.parseInt(intent.getStringExtra("endtimertime"));
                    String chid = intent.getStringExtra("chid");
                    startEndChatTimer(endtimerstart, endtimertime);
                    Intent chiatintent = new Intent("receivelivechat");
                    chiatintent.putExtra("message", "refreshchat");
                    chiatintent.putExtra("chid", chid);
                    LocalBroadcastManager.getInstance(LiveChatSdk.getInstance().getContext()).d(chiatintent);
                } else if (action.equalsIgnoreCase("endchattimer")) {
                    views.getEndChatTimerView().setVisibility(View.GONE);
                    if (chatTimer != null) {
                        chatTimer.cancel();
                    }
                    refreshChatState();
                } else if (action.equalsIgnoreCase("ontyping")) {
                    String chid = intent.getStringExtra("chid");
                    boolean isTyping = intent.getBooleanExtra("typing", false);
                    // The typing text is shown only for the current visitor chat id, with typing
                    // set, and while the status is neither 4 nor 3.
                    if (chid != null && chat != null && chid.equalsIgnoreCase(chat.getVisitorChatId()) && isTyping && chat.getStatus() != 4 && chat.getStatus() != 3) {
                        actionBar.A(R.string.livechat_messages_operator_typing);
                    } else {
                        actionBar.B(null);
                    }
                } else if (action.equalsIgnoreCase("onInvalidOperation")) {
                    lastChatId = null;
                    Toast.makeText(LiveChatSdk.getInstance().getContext(), R.string.livechat_messages_alert_chatreqfailure, Toast.LENGTH_SHORT).show();
                    refreshChatState();
                } else if (action.equalsIgnoreCase("wmsconnect")) {
                    postBooleanUpdate(false);
                    updateSendButton();
                    actionBar.B(null);
                    refreshChatState();
                } else if (action.equalsIgnoreCase("networkstatus")) {
                    updateInputVisibility();
                }
            }
        }
    };

    /**
     * Builds a NOTSENT type 1 message from the chat's question. The same tempID fills two builder
     * slots and, as a string, the message uid. chat must not be null.
     */
    private ChatMessage2 createNotSentMessage(ChatItem chat, long tempID) {
        return new ChatMessageBuilder(chat.getConversationId(), chat.getChatId(),
                1, ChatUtils.getVisitorId(),
                tempID, tempID,
                MessageContract.MessageStatus.NOTSENT.getValue())
                .setMessage(chat.getQuestion())
                .setSenderName(ChatUtils.getVisitorName())
                .setMessageUid(String.valueOf(tempID))
                .build();
    }

    // Checks whether the latest message still waits for the visitor's input.
    private boolean shouldShowPendingPrompt() {
        boolean show = false;
        if (chat != null && layoutManager != null) {
            Cursor cursor = ChatUtils.getLastMessageCursor(chat.getChatId(), chat.getConversationId());
            boolean partialPending = false;
            if (cursor != null) {
                cursor.moveToFirst();
                // Every path through this loop ends in a break, so only the first row of the
                // cursor is ever examined.
                while (!cursor.isAfterLast()) {
                    ChatMessage2 message = new ChatMessage2(cursor);
                    if (chat.hasBot()) {
                        // In a bot chat, a latest message of type 5 means nothing is pending.
                        if (message.getMessageType() == 5) {
                            break;
                        }
                        boolean pending = message.isPending();
                        if (!pending && message.getMeta() != null) {
                            String action = message.getMeta().getActionStatus();
                            if (action != null && action.equalsIgnoreCase("pending")) {
                                // A pending action counts for three minutes; re-check when they run out
                                long elapsed = TimeUtils.now() - message.getTime();
                                // 3 * 60 * 1000 = 180000 ms. For example, an action that went
                                // pending 60000 ms ago stays pending, and a re-check is scheduled
                                // in 120000 ms.
                                if (elapsed < 3 * 60 * 1000) {
                                    pending = true;
                                    // Any earlier re-check is dropped first, so at most one
                                    // delayed message 0 is queued at a time.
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
                        partialPending = message.isInputRequired() ||
                                (message.getMeta() != null && message.getMeta().hasSuggestions()) ||
                                (message.getMeta() != null && message.getMeta().getInputState() != null && message.getMeta().getInputState().equalsIgnoreCase("wait_for_user_input") && !message.getMeta().isInputSubmitted());
                    }
                    break;
                }
            }
            show = partialPending;
        }

        // Whatever the messages say, nothing is pending while the chat has status 4 or 3.
        show = show
                && (chat == null
                || (chat.getStatus() != 4 && chat.getStatus() != 3));
        return show;
    }

    /**
     * Shows message in a themed dialog with a single positive button labelled str.
     */
    private void showTextDialog(String message, String str,
                                DialogInterface.OnClickListener onClickListener, DialogInterface.OnDismissListener dismissListener) {

        Context themeWrapper = new ContextThemeWrapper(V(), ThemeConfig.getDialogTheme());
        AlertDialog.Builder builder = new AlertDialog.Builder(themeWrapper);
        View view = d0().inflate(R.layout.siq_dialog_textview, null);
        builder.setView(view);
        TextView msg = (TextView) view.findViewById(R.id.siq_dialog_textview);
        msg.setMovementMethod(LinkMovementMethod.getInstance());
        msg.setTypeface(UiUtils.getTypeface());
        msg.setText(message);
        msg.setTextColor(ThemeUtils.getAttributeColor(themeWrapper, R.attr.siq_dialog_text_color));
        builder.setPositiveButton(str, onClickListener);
        final AlertDialog dialog = builder.create();
        // AlertDialog buttons exist only once the dialog is shown, so the colors are set in the
        // show listener.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button b = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                b.setTextColor(ThemeUtils.getAttributeColor(themeWrapper, R.attr.colorAccent));
                b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setTextColor(ThemeUtils.getAttributeColor(themeWrapper, R.attr.colorAccent));
                b.setAllCaps(false);
            }
        });
        dialog.setOnDismissListener(dismissListener);
        dialog.show();
    }

    /**
     * Uses the given chat, falling back first to the "temp_chid" row and then to the
     * "trigger_temp_chid" row. Nothing happens if none exists.
     */
    private void startChatSession(ChatItem chatItem, final String action, final Hashtable params) {
        final ContentResolver contentResolver = O().getContentResolver();
        chat = chatItem;
        if (chat == null) {
            chat = ChatUtils.getChat("temp_chid");
        }

        if (chat == null) {
            chat = ChatUtils.getChat("trigger_temp_chid");
        }
        if (chat != null) {
            chat.setQuestion(action);
            final boolean userMode = ChatUtils.isUserMode();
            // In user mode the chat row is not written to the database.
            if (!userMode) {
                ChatDatabase.INSTANCE.updateChat(contentResolver, chat);
            }
            // The flag passed is true only for status 6 or 5.
            final ArrayList<Agent> departments = DepartmentUtils.getDepartments((chat.getStatus() == 6) || (chat.getStatus() == 5), null);
            // A department already set on the chat wins. A single department is picked
            // automatically, several open a picker, and none ends the request.
            if (chat.getDepartmentId() != null && chat.getDepartmentId().length() > 0) {
                Agent agent = DepartmentUtils.getDepartment(chat.getDepartmentId());
                addMessage(chat, chat.getQuestion(), ChatUtils.getChatSource(), false, agent.isOnline(), params);
            } else if (departments.size() == 1) {
                chat.setDepartmentId(departments.get(0).getId());
                chat.setDepartmentName(departments.get(0).getName());
                if (!userMode) {
                    ChatDatabase.INSTANCE.updateChat(O().getContentResolver(), chat);
                }
                Agent agent = DepartmentUtils.getDepartment(departments.get(0).getId());
                addMessage(chat, chat.getQuestion(), ChatUtils.getChatSource(), false, agent.isOnline(), params);
            } else if (departments.size() > 1) {
                final DepartmentListAdapter deptlistadapter = new DepartmentListAdapter(O(), departments);

                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(O());
                RelativeLayout relLayout = new RelativeLayout(O());
                relLayout.setPadding(0, 0, 0, UiUtils.dpToPx(10));
                RelativeLayout.LayoutParams relLayoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                final ListView listView = new ListView(O());
                listView.setLayoutParams(relLayoutParams);
                listView.setAdapter(deptlistadapter);
                listView.setDivider(null);
                relLayout.addView(listView);
                TextView listTextView = new TextView(O());
                listTextView.setText(R.string.livechat_messages_department);
                listTextView.setPadding(UiUtils.dpToPx(10), UiUtils.dpToPx(20), UiUtils.dpToPx(10), 0);
                listTextView.setGravity(Gravity.CENTER);
                listTextView.setTextSize(20);
                builder.e(listTextView);
                builder.t(relLayout);
                final androidx.appcompat.app.AlertDialog detDialog = builder.a();
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        Agent agent = (Agent) listView.getItemAtPosition(position);
                        String department = agent.getId();
                        chat.setDepartmentId(department);
                        chat.setDepartmentName(agent.getName());
                        if (!userMode) {
                            ChatDatabase.INSTANCE.updateChat(O().getContentResolver(), chat);
                        }
                        addMessage(chat, chat.getQuestion(), ChatUtils.getChatSource(), false, agent.isOnline(), params);
                        detDialog.dismiss();
                    }
                });
                detDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the picker keeps a status 6 chat and only clears its
                        // question. Any other chat gets its question put back in the input box,
                        // and its chat row is deleted.
                        if (chat.getStatus() == 6) {
                            chat.setQuestion("");
                        } else {
                            setTextAndCursorEnd(views.getMessageEditText(), chat.getQuestion());
                            postBooleanUpdate(false);
                            ChatDatabase.INSTANCE.delete(O().getContentResolver(), MessageContract.ChatTable.CONTENT_URI, "CHATID=?", new String[]{chat.getChatId()});
                            chat = null;
                        }
                    }
                });
                detDialog.show();
            } else {
                // With no department, a status 5 chat moves to status 6 and loses its type "1"
                // messages. Any other chat loses its chat row and all its messages, and the
                // request is reset.
                if (chat.getStatus() == 5) {
                    chat.setQuestion("");
                    chat.setStatus(6);
                    ChatDatabase.INSTANCE.updateChat(O().getContentResolver(), chat);
                    ChatDatabase.INSTANCE.delete(O().getContentResolver(), MessageContract.MessageTable.CONTENT_URI, "CHATID=? AND TYPE =? ", new String[]{chat.getChatId(), "1"});
                } else {
                    // The id is kept before chat is nulled, because both deletes need it.
                    String removedChatId = chat.getChatId();
                    chat = null;
                    ChatUtils.resetChatRequest();
                    ChatDatabase.INSTANCE.delete(O().getContentResolver(), MessageContract.ChatTable.CONTENT_URI, "CHATID=?", new String[]{removedChatId});
                    ChatDatabase.INSTANCE.delete(O().getContentResolver(), MessageContract.MessageTable.CONTENT_URI, "CHATID=?", new String[]{removedChatId});
                }
                refreshChatView();
            }
        }
    }

    /**
     * The status banner is hidden for status 2 or 7, and also for 4 when ended chats hide it. It
     * is also hidden when status display is off or the app state is disabled.
     */
    private void updateStatusView() {
        boolean hidden;
        if (ChatUtils.hidesBannerForEndedChats()) {
            hidden = chat != null && (chat.getStatus() == 2 || chat.getStatus() == 7 || chat.getStatus() == 4);
        } else {
            hidden = chat != null && (chat.getStatus() == 2 || chat.getStatus() == 7);
        }
        hidden = hidden || ChatUtils.isStatusHidden() || !AppState.isEnabled();
        if (!hidden) {
            views.getStatusTextView().setVisibility(View.VISIBLE);
            views.getStatusTextView().setText(ChatUtils.getStatusMessage(O().getApplicationContext()));
        } else {
            views.getStatusTextView().setVisibility(View.GONE);
        }
    }


}
