package com.zoho.livechat.android.ui.chat;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zoho.livechat.android.LiveChatSdk;
import com.zoho.livechat.android.R;
import com.zoho.livechat.android.network.ConnectionManager;
import com.zoho.livechat.android.model.Agent;
import com.zoho.livechat.android.model.Attachment2;
import com.zoho.livechat.android.model.ChatItem;
import com.zoho.livechat.android.model.ChatMessage2;
import com.zoho.livechat.android.model.ChatMessageBuilder;
import com.zoho.livechat.android.model.MessagePayload;
import com.zoho.livechat.android.provider.ChatDatabase;
import com.zoho.livechat.android.provider.MessageContract;
import com.zoho.livechat.android.settings.TimeUtils;
import com.zoho.livechat.android.settings.UiUtils;
import com.zoho.livechat.android.country.AgentUtils;
import com.zoho.livechat.android.country.VisitorTranscriptThread;
import com.zoho.livechat.android.country.FileStorage;
import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.country.ThemeUtils;
import com.zoho.livechat.android.country.AppState;
import com.zoho.livechat.android.country.ChatSession;
import com.zoho.livechat.android.presence.ChatSendTask;
import com.zoho.livechat.android.ui.ChatInputHolder;
import com.zoho.livechat.android.ui.ChatTimer;
import com.zoho.livechat.android.ui.home.CardInputStore;
import com.zoho.livechat.android.ui.attachment.AttachmentListener;
import com.zoho.livechat.android.ui.attachment.ChatLinkListener;
import com.zoho.livechat.android.ui.attachment.ChatMenuListener;
import com.zoho.livechat.android.ui.attachment.CardClickListener;
import com.zoho.livechat.android.ui.attachment.CardActionListener;
import com.zoho.livechat.android.ui.attachment.ChatCardListener;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

/**
 * Chat screen: routes typed text by chat status, records voice messages and drives the countdown
 * timer, whose ticks it receives as listener.
 */
public class ChatFragment extends BaseArticleFragment implements View.OnClickListener, TextWatcher, CardClickListener, AttachmentListener, View.OnTouchListener, CardActionListener, ChatLinkListener, ChatCardListener, ChatMenuListener {

    private ChatInputHolder views;
    private ChatItem chat;
    private CardInputStore messageAdapter;
    private boolean isActive = true;
    private ActionBar actionBar;
    /**
     * Set to a random UUID when submitTextMessage creates a new chat.
     */
    private String conversationId;
    // Countdown with one-second ticks, started by startCountDown.
    private ChatTimer countDownTimer;
    // Active voice recorder, or null.
    private ChatSession chatSession;
    private MessageHandler timerHandler;

    /**
     * URI of the current voice recording file, set by startVoiceRecording.
     */
    private Uri attachmentUri = null;

    // True while a recording session is in progress.
    private boolean canSend = false;

    private void startVoiceRecording() {
        canSend = true;
        resetSendState();
        long mSec = TimeUtils.getCurrentTime();
        // Default name is the current time in milliseconds plus .mp3.
        String fileName = mSec + ".mp3";
        if (chat != null && chat.getAttenderId() != null) {
            // Chats with an attender get a readable name of the form
            // Voice_message-yyyyMMdd-hh_mm_ss plus AM/PM and .mp3. hh is a 12-hour clock, so the
            // marker keeps morning and evening names apart; it follows the default locale, and
            // names resolve only to the second.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-hh_mm_ssaaa'.mp3'");
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(mSec);
            fileName = "Voice_message-" + dateFormat.format(c.getTime());
        }
        File file = new File(FileStorage.INSTANCE.directories.getAudioDirectory(), fileName);
        // An existing file with the same name is reused; a failed create is only logged and
        // recording still goes ahead.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                ChatUtils.logException(e);
            }
        }
        // attachmentUri points at this file from here on, whether or not creation succeeded.
        attachmentUri = Uri.fromFile(file);

        // Create the recorder for the recording view and start capturing into the file.
        chatSession = ChatSession.create(views.getRecordingView(), O());
        // The output path is set and prepare called before start; the recorder stays in
        // chatSession so stopVoiceRecording can stop and release it.
        chatSession.setOutputPath(file.getAbsolutePath());
        chatSession.prepare();
        chatSession.setActive(true);
        chatSession.start();
    }
    private void sendProactiveReply(String text) {
        if (ChatUtils.isFormEnabled() && ChatUtils.isProactiveFlowEnabled()) {
            // With a form and proactive flow both enabled, only the form dialog is shown and the
            // text is not used on this path.
            showFormAlertDialog();
        } else if (ChatUtils.isProactiveFlowEnabled() && (chat == null || chat.getVisitorName() == null || !ChatUtils.isValidName(AppState.getVisitorName()))&&!ChatUtils.isValidEmail(AppState.getVisitorEmail())) {
            // Reached only when proactive flow is on, the visitor name is missing or invalid, and
            // the visitor email is invalid; the email test sits outside the parentheses and is
            // joined by &&.
            chat.setDraft("");
            // Status 1 when an agent triggered the proactive chat, otherwise 7.
            chat.setStatus(AppState.isTriggeredByAgent() ? 1 : 7);
            chat.setQuestion(text);
            ContentResolver contentResolver = O().getContentResolver();
            ChatDatabase.INSTANCE.saveChat(contentResolver, chat);
            long mSec = TimeUtils.getCurrentTime();
            ChatMessage2 m = new ChatMessageBuilder(chat.getConversationId(), chat.getChatId(), 1,
                    ChatUtils.getSenderId(), mSec, mSec, MessageContract.MessageStatus.NOTSENT.getValue())
                    .setMessage(chat.getQuestion()).setSenderName(ChatUtils.getSenderName())
                    .setMessageId(String.valueOf(mSec))
                    .build();
            // The message id and the proactive_question_time preference hold the same millisecond
            // value.
            String proactiveTime = String.valueOf(mSec);
            SharedPreferences.Editor editor = UiUtils.getPreferences().edit();
            editor.putString("proactive_question_time", proactiveTime);
            editor.apply();
            ChatDatabase.INSTANCE.insertMessage(contentResolver, m);
            // Agent-triggered flow: the flag is reset at once, and the first agent returned by
            // AgentUtils.getAgents becomes the attender before the question is sent.
            if (AppState.isTriggeredByAgent()) {
                AppState.setTriggeredByAgent(false);
                List<?> agents = AgentUtils.getAgents(false, null);
                Agent agent = (Agent) agents.get(0);
                chat.setAttenderId(agent.getAgentId());
                chat.setAttenderName(agent.getName());
                ChatDatabase.INSTANCE.saveChat(contentResolver, chat);
                sendProactiveQuestion(chat);
            } else if(ChatUtils.isBotEnabled()&&text!=null){
                submitVisitorInput(text, O().getContentResolver(), false);
            } else {
                ChatUtils.clearTriggerState();
                sendIntroMessages(false);
            }
        } else {
            // Otherwise the question is stored on the chat with status 1 and sent after the
            // consent check.
            chat.setDraft("");
            chat.setStatus(1);
            chat.setQuestion(text);
            handleConsentThenSend(chat, ChatUtils.getConsentStatus());
        }
    }

    /** Clears the activity-timer state and its pending messages. */
    private void resetTimerState() {
        lastActivityTime = 0L;
        hasPendingSend = false;
        timerHandler.removeMessages(0);
    }

    // Restarts the countdown with one-second ticks.
    private void startCountDown(long time, int minutes) {
        long mSeconds = ChatUtils.getRemainingSeconds(time, minutes);
        // Cancel the previous countdown first so two timers never tick at the same time.
        if(countDownTimer!=null)
            countDownTimer.cancel();

        // A negative remaining count fires onTimerFinished at once, but execution falls through
        // and a new countdown is still started below.
        if(mSeconds<0)
            onTimerFinished();

        // Converts whole seconds to the milliseconds ChatTimer expects, e.g. 90 remaining seconds
        // becomes 90,000 ms.
        mSeconds = mSeconds* DateUtils.SECOND_IN_MILLIS;
        // Any negative duration after conversion, including a deadline already passed, is replaced
        // with Long.MAX_VALUE, so ChatTimer never receives a negative length and simply keeps
        // ticking once per second.
        if(mSeconds<0)
            mSeconds = Long.MAX_VALUE;
        countDownTimer = new ChatTimer(mSeconds, DateUtils.SECOND_IN_MILLIS);
        countDownTimer.setListener(this);
        countDownTimer.start();
    }

    private void stopVoiceRecording() {
        // Timer state is cleared and canSend dropped even when no recorder exists.
        resetTimerState();
        canSend = false;
        if (chatSession != null) {
            // Stop and release the recorder.
            chatSession.stop();
            chatSession.release();
            // Nulling the field turns a repeated stop into a no-op and makes the next start create
            // a fresh recorder.
            chatSession = null;
        }
    }

    /**
     * Sends a text message from the input field (normal send path).
     * Handles GDPR credit-card masking and reopen-mode conversations.
     */
    private void sendTextMessage(String text) {
        // Any send marks the fragment active again and drops the saved draft.
        if (!isActive) {
            isActive = true;
        }
        draftText = "";
        ContentResolver resolver = O().getContentResolver();
        long mSec;

        // Routing by chat status: no chat starts a new one, 2 validates or masks, 7 is a proactive
        // reply, 6 goes to sendTextMessage2, 1 or 5 is a normal send, 4 or 3 reopens. Any other
        // status does nothing.
        if (chat == null) {
            startNewChat(text);
            refreshChatState();
            updateInputVisibility();
        } else if (chat.getStatus() == 2) {
            // Validation runs unless masking is enabled and the text contains a card number; in
            // that case the user chooses in the dialog below.
            if (!ChatUtils.isCreditCardMaskEnabled() || !ChatUtils.containsCreditCardNumber(text)) {
                MessagePayload.CardValidator validators;
                boolean val = true;
                String error = null;
                ChatMessage2 chatMessage2 = ChatUtils.getLastMessage(chat.getChatId());
                // Only the last message's card can carry a validator. With no last message, no
                // payload, no card or no validator, val stays true and the text goes out as is.
                if (chatMessage2 != null && chatMessage2.hasPayload()) {
                    MessagePayload p = chatMessage2.getPayload();
                    MessagePayload.CardData cardData;
                    if (p != null && (cardData = p.getCard()) != null) {
                        validators = cardData.getValidator();
                    } else {
                        validators = null;
                    }
                    if (validators != null) {
                        MessagePayload.CardValidator messageValidator = validators;
                        val = messageValidator.validate(text);
                        error = messageValidator.getErrorMessage();
                    }
                }
                if (val) {
                    chat.setDraft("");
                    ChatDatabase.INSTANCE.saveChat(resolver, chat);
                    views.getMessageInput().setText("");
                    sendText(text);
                }else {
                    // On failed validation the input is kept so the text can be corrected; the
                    // toast shows the validator's own error message.
                    Toast.makeText(V(), error, Toast.LENGTH_SHORT).show();
                }
            } else {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(O());
                alertDialog.setMessage(R.string.livechat_gdpr_creditcardmask);
                // Both buttons clear the input and send; OK sends the text with the card number
                // masked, cancel sends it unchanged.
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
                // Buttons are tinted in onShow because AlertDialog.getButton returns null until
                // the dialog has been shown.
                alert.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ThemeUtils.getAccentColor(O()));
                        alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ThemeUtils.getAccentColor(O()));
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
            sendTextMessage2(text);
            refreshChatState();
            updateInputVisibility();
        } else if (chat.getStatus() == 1 || chat.getStatus() == 5) {
            // With forms enabled, the text is checked against the last message's card validator
            // and then submitted as visitor input.
            if (ChatUtils.isFormEnabled()) {
                MessagePayload.CardValidator validators;

                boolean val = true;
                String error = null;
                ChatMessage2 chatMessage2 = ChatUtils.getLastMessage(chat.getChatId());
                // Unlike status 2 there is no hasPayload check here; a null payload or card still
                // leaves val true.
                if (chatMessage2 != null) {
                    MessagePayload p = chatMessage2.getPayload();
                    MessagePayload.CardData cardData;
                    if (p != null && (cardData = p.getCard()) != null) {
                        validators = cardData.getValidator();
                    } else {
                        validators = null;
                    }
                    if (validators != null) {
                        MessagePayload.CardValidator messageValidator = validators;
                        val = messageValidator.validate(text);
                        error = messageValidator.getErrorMessage();
                    }
                }
                if (val) {
                    chat.setDraft("");
                    ChatDatabase.INSTANCE.saveChat(resolver, chat);
                    views.getMessageInput().setText("");
                    submitVisitorInput(text, resolver, true);
                } else {
                    Toast.makeText(V(),
                            error, Toast.LENGTH_SHORT).show();
                }
            } else {
                chat.setDraft("");
                chat.setQuestion(text);
                ChatDatabase.INSTANCE.saveChat(resolver, chat);
                views.getMessageInput().setText("");
                long time = TimeUtils.getCurrentTime();
                // Message type 2 whose id is its own timestamp in milliseconds, stored as NOTSENT
                // until sent.
                ChatMessage2 message = new ChatMessageBuilder(chat.getConversationId(), chat.getChatId(), 2,
                        ChatUtils.getSenderId(), time, time, MessageContract.MessageStatus.NOTSENT.getValue())
                        .setMessage(text).setMessageId(time + "").setSenderName(ChatUtils.getSenderName()).build();
                // Direct send needs both a live connection and a real chat id. A chat still
                // holding the placeholder temp_chid or trigger_temp_chid (compared ignoring case)
                // goes through sendAfterConsentCheck, as does every send while disconnected.
                if (ConnectionManager.getConnectionState() == ConnectionManager.ConnectionState.CONNECTED && !chat.getChatId().equalsIgnoreCase("temp_chid") && !chat.getChatId().equalsIgnoreCase("trigger_temp_chid")) {
                    // The message is stored as NOTSENT and the list refreshed before ChatSendTask
                    // starts, so it is visible before the send completes.
                    ChatDatabase.INSTANCE.insertMessage(resolver, message);
                    refreshChatState();
                    new ChatSendTask(chat.getChatId(), message, null, chat.getSessionId()).start();
                } else
                    sendAfterConsentCheck(chat, message, false, true);
            }
        } else if (chat.getStatus() == 4 || chat.getStatus() == 3) {
            // Status 4 or 3: the chat is reopened, with attender details and department blanked
            // before it is saved.
            actionBar.setTitle(R.string.livechat_messages_title);
            chat.setDraft("");
            chat.setAttenderEmail("");
            chat.setAttenderInfo("");
            chat.setAttenderPhoto("");
            chat.setDepartmentName("");
            views.getMessageInput().setText("");
            ContentResolver appResolver = LiveChatSdk.getInstance().getApplication().getContentResolver();
            mSec = TimeUtils.getCurrentTime();
            // Reopen marker: a type 5 message with an empty sender and status DELIVERED, carrying
            // the attachment with mode REOPEN, upserted under id mSec.
            Hashtable<String, Object> json = new Hashtable<String, Object>();
            json.put("mode", "REOPEN");
            ChatMessageBuilder builder = new ChatMessageBuilder(chat.getConversationId(), chat.getChatId(), 5, "", mSec, 0, MessageContract.MessageStatus.DELIVERED.getValue());
            builder.setAttachment(new Attachment2(json));
            builder.setMessageId(mSec + "");
            if (json.containsKey("msg")) {
                builder.setMessage(ChatUtils.getString(json.get("msg")));
            }
            ChatDatabase.INSTANCE.upsertMessage(appResolver, builder.build());
            long m = TimeUtils.getCurrentTime();
            // The visitor's text follows the marker as a type 1 NOTSENT message; its id m is also
            // passed to submitFeedback below.
            ChatDatabase.INSTANCE.insertMessage(resolver, new ChatMessageBuilder(chat.getConversationId(), chat.getChatId(), 1,
                    ChatUtils.getSenderId(), m, m, MessageContract.MessageStatus.NOTSENT.getValue())
                    .setMessage(text).setSenderName(ChatUtils.getSenderName()).setMessageId(String.valueOf(m))
                    .build());
            chat.setLastModifiedTime(TimeUtils.getCurrentTime());
            // The chat goes back to status 1 and is saved before the refreshchat broadcast, so
            // receivers reloading the chat see it reopened.
            chat.setStatus(1);
            ChatDatabase.INSTANCE.saveChat(appResolver, chat);

            Intent intent = new Intent("receivelivechat");
            intent.putExtra("message", "refreshchat");
            intent.putExtra("chid", chat.getChatId());
            LocalBroadcastManager.getInstance(LiveChatSdk.getInstance().getApplication()).sendBroadcast(intent);
            // Removes this chat's feedback_message_id row from the conversation table.
            ChatDatabase.INSTANCE.delete(resolver, MessageContract.ConversationContract.CONTENT_URI,
                    "MSGID=? AND CHATID=?",
                    new String[]{"feedback_message_id", chat.getChatId()});

            submitFeedback(chat.getChatId(), text, String.valueOf(m));
        }
    }

    /**
     * Reloads the transcript when the list is empty or its last message
     * does not match the chat's last message time.
     */
    private void loadChatDetails() {
        ChatMessage2 m = ChatUtils.getLastMessage(chat.getChatId());
        if (messageAdapter.getItemCount() == 0 || m.getTime() != chat.getLastMessageTime()) {
            // Failures of the transcript fetch are reported to onChatFailed.
            new VisitorTranscriptThread(chat.getConversationId(), chat.getChatId(), chat.getSessionId(), null, 0L, true, (message, code) -> onChatFailed(message, code)).start();
        }
    }

    /**
     * Sends typed text with the same status routing as sendTextMessage. It differs by creating the
     * new chat itself, honoring deferred chat storage, and hiding the keyboard on reopen.
     */
    private void submitTextMessage(String text) {
        if (!isActive) {
            isActive = true;
        }
        draftText = "";
        ContentResolver resolver = O().getContentResolver();
        long mSec;

        if (chat == null) {
            // A new chat gets a random conversation id and the placeholder chat id temp_chid.
            conversationId = UUID.randomUUID().toString();
            ChatItem newChat = new ChatItem(conversationId, "temp_chid", null, TimeUtils.getCurrentTime().longValue(), 1);
            newChat.setQuestion(text);
            newChat.setLastModifiedTime(TimeUtils.getCurrentTime());

            // With deferred storage the new chat is kept only in memory as the current chat;
            // otherwise it is saved and the chat field stays unchanged here.
            if(!(ChatUtils.isChatStorageDeferred()))
                ChatDatabase.INSTANCE.saveChat(resolver, newChat);
            else
                chat = newChat;
            startChatSession(newChat, text, null);
            refreshChatState();
            updateInputVisibility();
        } else if (chat.getStatus() == 2) {
            if (!ChatUtils.isCreditCardMaskEnabled() || !ChatUtils.containsCreditCardNumber(text)) {
                MessagePayload.CardValidator validators;
                boolean val = true;
                String error = null;
                ChatMessage2 chatMessage2 = ChatUtils.getLastMessage(chat.getChatId());
                if (chatMessage2 != null && chatMessage2.hasPayload()) {
                    MessagePayload p = chatMessage2.getPayload();
                    MessagePayload.CardData cardData;
                    if (p != null && (cardData = p.getCard()) != null) {
                        validators = cardData.getValidator();
                    } else {
                        validators = null;
                    }
                    if (validators != null) {
                        MessagePayload.CardValidator messageValidator = validators;
                        val = messageValidator.validate(text);
                        error = messageValidator.getErrorMessage();
                    }
                }
                if (val) {
                    chat.setDraft("");
                    ChatDatabase.INSTANCE.saveChat(resolver, chat);
                    views.getMessageInput().setText("");
                    sendText(text);
                }else {
                    Toast.makeText(V(), error, Toast.LENGTH_SHORT).show();
                }
            } else {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(O());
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
                        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ThemeUtils.getAccentColor(O()));
                        alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ThemeUtils.getAccentColor(O()));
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
            sendTextMessage2(text);
            refreshChatState();
            updateInputVisibility();
        } else if (chat.getStatus() == 1 || chat.getStatus() == 5) {
            chat.setDraft("");
            if(!(ChatUtils.isChatStorageDeferred()))
                ChatDatabase.INSTANCE.saveChat(resolver, chat);
            long time = TimeUtils.getCurrentTime();
            ChatMessage2 message = new ChatMessageBuilder(chat.getConversationId(), chat.getChatId(), 2,
                    ChatUtils.getSenderId(), time, time, MessageContract.MessageStatus.NOTSENT.getValue())
                    .setMessage(text).setMessageId(time + "").setSenderName(ChatUtils.getSenderName()).build();
            // The question is set after the save above, so at this point only the in-memory chat
            // carries it.
            chat.setQuestion(message.getMessage());
            if (ConnectionManager.getConnectionState() == ConnectionManager.ConnectionState.CONNECTED && !chat.getChatId().equalsIgnoreCase("temp_chid") && !chat.getChatId().equalsIgnoreCase("trigger_temp_chid")) {
                ChatDatabase.INSTANCE.insertMessage(resolver, message);
                refreshChatState();
                // The input is cleared here only on the direct-send path.
                views.getMessageInput().setText("");
                new ChatSendTask(chat.getChatId(), message, null, chat.getSessionId()).start();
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
            builder.setAttachment(new Attachment2(json));
            builder.setMessageId(mSec + "");
            if (json.containsKey("msg")) {
                builder.setMessage(ChatUtils.getString(json.get("msg")));
            }
            ChatDatabase.INSTANCE.upsertMessage(appResolver, builder.build());
            long m = TimeUtils.getCurrentTime();
            ChatDatabase.INSTANCE.insertMessage(resolver, new ChatMessageBuilder(chat.getConversationId(), chat.getChatId(), 1,
                    ChatUtils.getSenderId(), m, m, MessageContract.MessageStatus.NOTSENT.getValue())
                    .setMessage(text).setSenderName(ChatUtils.getSenderName()).setMessageId(String.valueOf(m))
                    .build());
            chat.setLastModifiedTime(TimeUtils.getCurrentTime());
            chat.setStatus(1);
            ChatDatabase.INSTANCE.saveChat(appResolver, chat);

            Intent intent = new Intent("receivelivechat");
            intent.putExtra("message", "refreshchat");
            intent.putExtra("chid", chat.getChatId());
            LocalBroadcastManager.getInstance(LiveChatSdk.getInstance().getApplication()).sendBroadcast(intent);
            ChatDatabase.INSTANCE.delete(resolver, MessageContract.ConversationContract.CONTENT_URI,
                    "MSGID=? AND CHATID=?",
                    new String[]{"feedback_message_id", chat.getChatId()});

            submitFeedback(chat.getChatId(), text, String.valueOf(m));
        }
    }

    private int maxTickCount = 3600;


    // State

    private String draftText = "";

    /**
     * lastActivityTime and hasPendingSend are reset together by resetTimerState.
     */
    private long lastActivityTime = 0L;

    private boolean hasPendingSend = false;
    private AlertDialog attachmentDialog = null;
}
