package com.zoho.livechat.android.ui.chat;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Message;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zoho.livechat.android.LiveChatSdk;
import com.zoho.livechat.android.R;
import com.zoho.livechat.android.network.ConnectionManager;
import com.zoho.livechat.android.network.TranscriptFetcher;
import com.zoho.livechat.android.constants.ChatTransferError;
import com.zoho.livechat.android.constants.PendingUpload;
import com.zoho.livechat.android.country.AppState;
import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.country.DepartmentUtils;
import com.zoho.livechat.android.country.ThemeUtils;
import com.zoho.livechat.android.model.Agent;
import com.zoho.livechat.android.model.ChatForm;
import com.zoho.livechat.android.model.ChatItem;
import com.zoho.livechat.android.model.ChatMessage;
import com.zoho.livechat.android.model.ChatMessage2;
import com.zoho.livechat.android.model.ChatMessageBuilder;
import com.zoho.livechat.android.model.MessagePayload;
import com.zoho.livechat.android.presence.ChatCloseTask;
import com.zoho.livechat.android.presence.ChatTransferTask;
import com.zoho.livechat.android.presence.DepartmentPresenceTask;
import com.zoho.livechat.android.presence.DraftSaveTask;
import com.zoho.livechat.android.provider.MessageContract;
import com.zoho.livechat.android.provider.MessageContract.MessageStatus;
import com.zoho.livechat.android.settings.TimeUtils;
import com.zoho.livechat.android.settings.UiUtils;
import com.zoho.livechat.android.ui.ChatDialog;
import com.zoho.livechat.android.ui.ChatInputHolder;
import com.zoho.livechat.android.ui.ChatTimer;
import com.zoho.livechat.android.ui.home.CardInputStore;
import com.zoho.livechat.android.ui.attachment.AttachmentListener;
import com.zoho.livechat.android.ui.attachment.CardActionListener;
import com.zoho.livechat.android.ui.attachment.CardClickListener;
import com.zoho.livechat.android.ui.attachment.ChatCardListener;
import com.zoho.livechat.android.ui.attachment.ChatLinkListener;
import com.zoho.livechat.android.ui.attachment.ChatMenuListener;
import java.text.DecimalFormat;
import java.util.Hashtable;
import java.util.UUID;

public class ChatFragment extends BaseArticleFragment implements View.OnClickListener, TextWatcher, CardClickListener,
        AttachmentListener, View.OnTouchListener,
        CardActionListener, ChatLinkListener, ChatCardListener, ChatMenuListener {

    private String chatId;
    private String conversationId;
    private ChatInputHolder views;
    private LinearLayoutManager layoutManager;
    private CardInputStore messageAdapter;
    private ChatItem chat;
    public Handler handler;
    private Handler handler2;
    private Handler mainHandler;
    private ChatTimer countDownTimer;
    private ChatDialog endWaitingTimer;
    private int maxSwipeDistance = 0;
    private long lastActivityTime = 0;
    private int messageCount = 0;
    private boolean hasPendingSend = false;
    private MessageHandler timerHandler;

    private void sendTextMessage2(final String message) {
        // Sending goes ahead when not in conversation mode, or when the chat is neither blocked
        // nor unavailable. Otherwise only the form alert is shown.
        if ((!ChatUtils.isConversationMode()) || (!(ChatUtils.isChatBlocked() || ChatUtils.isChatUnavailable()))) {
            final ContentResolver contentResolver = O().getContentResolver();
            if (!ChatUtils.isConversationMode()) {
                // Status 5 is stored before the session starts, so the saved chat already reflects
                // the send.
                chat.setStatus(5);
                com.zoho.livechat.android.provider.ChatDatabase.INSTANCE.updateChat(contentResolver, chat);
                startChatSession(null, message, null);
            } else if (AppState.isAgentAssignPending()) {
                AppState.setAgentAssignPending(false);
                // The first agent returned becomes the attender. The list must hold at least one
                // agent here, or get(0) throws.
                Agent agent = (Agent) DepartmentUtils.getAgents(true, null).get(0);
                chat.setAttenderId(agent.getAgentId());
                chat.setAttenderName(agent.getName());
                chat.setQuestion(message);
                chat.setStatus(5);
                com.zoho.livechat.android.provider.ChatDatabase.INSTANCE.updateChat(contentResolver, chat);

                final long currentTime = TimeUtils.getCurrentTime();
                // The id and both timestamps come from one reading of the current time. A send at
                // 1700000000000 ms gets message id "1700000000000", so two sends in the same
                // millisecond share an id.
                com.zoho.livechat.android.model.ChatMessage2 chatMessage = new ChatMessageBuilder(
                        chat.getConversationId(),
                        chat.getChatId(),
                        1,
                        ChatUtils.getSenderName(),
                        currentTime,
                        currentTime,
                        MessageStatus.NOTSENT.getValue()).setMessage(message)
                        .setSenderId(ChatUtils.getSenderId())
                        .setMessageId(String.valueOf(currentTime))
                        .build();
                com.zoho.livechat.android.provider.ChatDatabase.INSTANCE.insertMessage(contentResolver, chatMessage);

                // The message is read back from storage after the insert, so the consent check
                // gets the stored last message of the conversation rather than the builder's
                // object. sendMessageWithMeta passes the built object directly.
                chatMessage = ChatUtils.getLastMessage(chat.getConversationId());

                sendAfterConsentCheck(chat, chatMessage, false, false);
            } else {
                // The attender email is cleared and the question and last message are set before
                // the message row is written. This way the chat row and the NOTSENT message agree
                // when sendPendingMessage picks them up.
                chat.setAttenderEmail("");
                chat.setStatus(5);
                chat.setQuestion(message);
                chat.setLastMessage(message);
                com.zoho.livechat.android.provider.ChatDatabase.INSTANCE.updateChat(contentResolver, chat);

                final long currentTime = TimeUtils.getCurrentTime();
                com.zoho.livechat.android.model.ChatMessage2 chatMessage = new ChatMessageBuilder(
                        chat.getConversationId(),
                        chat.getChatId(),
                        1,
                        ChatUtils.getSenderName(),
                        currentTime,
                        currentTime,
                        MessageStatus.NOTSENT.getValue()).setMessage(message)
                        .setSenderId(ChatUtils.getSenderId())
                        .setMessageId(String.valueOf(currentTime))
                        .build();
                com.zoho.livechat.android.provider.ChatDatabase.INSTANCE.insertMessage(contentResolver, chatMessage);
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
        // Only chat rows carrying the old chat id are moved, and their last message is overwritten
        // in the same update.
        contentResolver.update(MessageContract.ChatTableUri.CONTENT_URI, contentValues, "CHATID=?", new String[]{oldChatId});

        contentValues = new ContentValues();
        contentValues.put("CHATID", newChatId);
        // Conversation rows are matched by conversation id, not by the old chat id, so they follow
        // the new id even if they held a different chat id. If nothing matches, the new id is
        // still returned.
        contentResolver.update(MessageContract.ConversationTableUri.CONTENT_URI, contentValues, "CONVID=?", new String[]{oldConversationId});

        return newChatId;
    }

    private void sendMessageWithMeta(final String message, Hashtable meta) {
        if ((!ChatUtils.isConversationMode()) || (!(ChatUtils.isChatBlocked() || ChatUtils.isChatUnavailable()))) {
            final ContentResolver contentResolver = O().getContentResolver();
            if (!ChatUtils.isConversationMode()) {
                chat.setStatus(5);
                com.zoho.livechat.android.provider.ChatDatabase.INSTANCE.updateChat(contentResolver, chat);
                startChatSession(null, message, meta);
            } else if (AppState.isAgentAssignPending()) {
                AppState.setAgentAssignPending(false);
                Agent agent = (Agent) DepartmentUtils.getAgents(true, null).get(0);
                chat.setAttenderId(agent.getAgentId());
                chat.setAttenderName(agent.getName());
                chat.setQuestion(message);
                chat.setStatus(5);
                com.zoho.livechat.android.provider.ChatDatabase.INSTANCE.updateChat(contentResolver, chat);

                final long currentTime = TimeUtils.getCurrentTime();
                com.zoho.livechat.android.model.ChatMessage2 chatMessage = new ChatMessageBuilder(
                        chat.getConversationId(),
                        chat.getChatId(),
                        1,
                        ChatUtils.getSenderName(),
                        currentTime,
                        currentTime,
                        MessageStatus.NOTSENT.getValue()).setMessage(message)
                        .setSenderId(ChatUtils.getSenderId())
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
                com.zoho.livechat.android.model.ChatMessage2 chatMessage = new ChatMessageBuilder(
                        chat.getConversationId(),
                        chat.getChatId(),
                        1,
                        ChatUtils.getSenderName(),
                        currentTime,
                        currentTime,
                        MessageStatus.NOTSENT.getValue()).setMessage(message)
                        .setSenderId(ChatUtils.getSenderId())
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

    private void startEndWaitingTimer(long chatTransferTime, long chatTranferDuration) {
        int time = ChatUtils.getRemainingSeconds(chatTransferTime, ChatUtils.toSeconds(chatTranferDuration));
        if (endWaitingTimer != null) {
            // Any earlier countdown is cancelled first, so at most one waiting timer ever runs.
            endWaitingTimer.cancel();
        }
        if (time > 0) {
            // The remaining time is in seconds, but the timer takes milliseconds and ticks every
            // 1000 ms. For example, 30 seconds left gives a 30000 ms countdown.
            endWaitingTimer = new ChatDialog(time * 1000, 1000);
            endWaitingTimer.setListener(this);
            endWaitingTimer.start();
        } else {
            // With no time left, the chat is closed at once unless it is in status 2. A null chat
            // skips the close.
            if (chat != null && chat.getStatus() != 2) {
                new ChatCloseTask(chat.getVisitorChatId(), true).execute();
            }
        }
    }

    /**
     * Fails when "chid" is missing. A missing "convID" is looked up from the stored chat, and it
     * stays null if no chat is found; setupChat then falls back to the chat id.
     */
    private void readArguments() throws Exception {
        if (T() != null) {
            chatId = T().getString("chid", null);
            conversationId = T().getString("convID", null);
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

    private void setupChat(String chatId, String conversationId) {
        if (conversationId != null)
            chat = ChatUtils.getChatByConversationId(conversationId);
        else
            chat = ChatUtils.getChat(chatId);

        boolean isNormal = true;
        // The third constructor argument reverses the layout, so adapter position 0 sits at the
        // bottom of the list.
        layoutManager = new LinearLayoutManager(O(), LinearLayoutManager.VERTICAL, true);
        messageAdapter = new CardInputStore(ChatUtils.getMessages(chat != null ? chat.getChatId() : null, chat != null ? chat.getConversationId() : null), chat, layoutManager.q2(), this);
        messageAdapter.setItemListener(this);

        views.getRecyclerView().setAdapter(messageAdapter);
        views.getRecyclerView().setLayoutManager(layoutManager);

        handler = new DraftSaveHandler();
        timerHandler = new MessageHandler();
        handler2 = new RefreshHandler();

        // A pending file is dropped only when no upload is running, before uploadPendingImage
        // looks at it.
        if (!PendingUpload.isUploading) {
            PendingUpload.pendingFile = null;
        }

        uploadPendingImage();

        if (views.getRootLayout() != null) {
            if (ThemeUtils.getThemeName(views.getRootLayout().getContext()).equalsIgnoreCase("DARK")) {
                views.getDividerView().setVisibility(View.GONE);
            } else {
                views.getDividerView().setVisibility(View.VISIBLE);
            }
        }

        if (chat != null) {
            // The progress view is skipped for the "temp_chid" placeholder or when messages are
            // already stored. Otherwise it stays until content arrives.
            if ("temp_chid".equals(chatId) || messageAdapter.getItemCount() != 0) {
                views.getProgressView().setVisibility(View.GONE);
                views.getMessagesLayout().setVisibility(View.VISIBLE);
            } else {
                views.getProgressView().setVisibility(View.VISIBLE);
                views.getMessagesLayout().setVisibility(View.GONE);
            }
            if (chat.getStatus() == 4 || chat.getStatus() == 3) {
                // A new reversed vertical layout manager replaces the one set above for statuses 4
                // and 3, before the chat details load.
                layoutManager = new LinearLayoutManager(O(), LinearLayoutManager.VERTICAL, true);
                views.getRecyclerView().setLayoutManager(layoutManager);
                loadChatDetails();
            } else if (chat.getStatus() == 1 || chat.getStatus() == 5) {
                ChatMessage2 chatMessage = ChatUtils.getLastMessage(chat.getConversationId());
                // Retrying only applies when the chat has no visitor chat id yet and its last
                // message is NOTSENT or FAILURE. Anything else fetches the transcript or sends the
                // "question" argument.
                if (chat.getVisitorChatId() == null && chatMessage != null && (chatMessage.getStatus() == MessageStatus.NOTSENT.getValue() || chatMessage.getStatus() == MessageStatus.FAILURE.getValue())) {
                    if (!ChatUtils.isChatBlocked()) {
                        // The chat is restarted when its department is unavailable while other
                        // chats are active. The department lookup must return a non-null
                        // department.
                        if (!DepartmentUtils.getDepartment(chat.getDepartmentId()).isAvailable() && ChatUtils.getActiveChatCount() > 0) {
                            restartChat(chat.getChatId(), conversationId, chatMessage.getMessage());
                        } else if (chat.getChatId() == null || "temp_chid".equalsIgnoreCase(chat.getChatId()) || "trigger_temp_chid".equalsIgnoreCase(chat.getChatId())) {
                            // A placeholder chat is sent only when no temp chat is pending. It
                            // must also either have no trigger pending or carry one of the two
                            // placeholder ids.
                            if (TimeUtils.getPendingTempChat() == null && (!AppState.isTriggerPending() || "temp_chid".equalsIgnoreCase(chat.getChatId()) || "trigger_temp_chid".equalsIgnoreCase(chat.getChatId()))) {
                                // Without a department id nothing is sent, and the failed message
                                // stays as it is.
                                if (chat.getDepartmentId() != null) {
                                    chat.setLastMessage(chatMessage.getMessage());
                                    final ContentResolver contentResolver = LiveChatSdk.getInstance().getApplication().getContentResolver();
                                    com.zoho.livechat.android.provider.ChatDatabase.INSTANCE.updateChat(contentResolver, chat);
                                    sendAfterConsentCheck(chat, chatMessage, false, false);
                                }
                            }
                        } else if (TimeUtils.getPendingChat() == null && !AppState.isChatStarting()) {
                            sendProactiveQuestion(chat);
                        }
                    }
                } else {
                    if (T().getString("question") != null) {
                        final long currentTime = TimeUtils.getCurrentTime();
                        ChatMessage2 chatMsg = createNotSentMessage(chat, currentTime);
                        sendAfterConsentCheck(chat, chatMsg, false, true);
                    } else {
                        new TranscriptFetcher(chat.getConversationId(), chat.getChatId(), chat.getVisitorChatId(), ChatUtils.getTranscriptLimit(), 0).fetch();
                    }
                }
            } else if (ChatUtils.isChatActive(chat.getChatId())) {
                // A reconnect is forced only for status 2 chats while the connection is not
                // CONNECTED. The transcript fetch runs either way.
                if (chat.getStatus() == 2 && !(ConnectionManager.getState() == ConnectionManager.ConnectionState.CONNECTED)) {
                    TimeUtils.connect();
                }
                new TranscriptFetcher(chat.getConversationId(), chat.getChatId(), chat.getVisitorChatId(), ChatUtils.getTranscriptLimit(), 0).fetch();
            } else if (chat.getStatus() == 7 && T().getBoolean("join_proactive_chat", false)) {
                handleConsentThenSend(chat, ChatUtils.getJoinMode());
            }
        } else {
            views.getProgressView().setVisibility(View.GONE);
            views.getMessagesLayout().setVisibility(View.VISIBLE);
            String question = T().getString("question", null);
            if (question == null) {
                question = LiveChatSdk.VisitorInfo.getQuestion();
            }

            if (question != null) {
                setTextAndCursorEnd(views.getMessageInput(), question);
            }
            refreshChatView();
            if (!(chat != null && (chat.getStatus() == 2 || chat.getStatus() == 7)) && (AppState.isPresenceEnabled()
                    && !ChatUtils.isOffline() && !ChatUtils.isHidden())
            ) {
                DepartmentPresenceTask departmentPresenceTask = new DepartmentPresenceTask(ChatUtils.getCurrentDepartment());
                departmentPresenceTask.start();
            }

            final ChatForm form = AppState.getChatForm();
            final ChatMessage formMessage = AppState.getFormMessage();
            // The normal flow is dropped only when a form or form message exists and neither is
            // empty.
            if ((formMessage != null || form != null) && !ChatUtils.isMessageFormEmpty(formMessage) && !ChatUtils.isChatFormEmpty(form)) {
                isNormal = false;
            }

            if (T().getString("question", null) != null) {
                if (ChatUtils.isConsentRequired()) {
                    // Both copies are needed because an anonymous class can only capture
                    // effectively final locals. question is reassigned when the argument is null
                    // and isNormal is reassigned for forms, so neither could be used inside
                    // onClick directly.
                    boolean isFormEnabled = isNormal;
                    String message = question;
                    showConsentDialog(question, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Consent is saved before the message is sent.
                            ChatFragment.this.saveGdprConsent();

                            // In conversation mode with a non-empty form, sendTextMessage is used;
                            // every other case goes through submitTextMessage.
                            if ((ChatUtils.isConversationMode()) && (isFormEnabled == false)) {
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

    private boolean isInputEmpty() {
        // Whitespace-only input counts as empty. The result is false when views is null.
        return views != null && (views.getMessageInput().getText().toString().trim().length() == 0);
    }

    private void updateSendButton(boolean canSendNow, boolean hideSpinner, boolean isEnabled) {
        if (isFeatureAvailable()) {
            views.getSendIcon().setImageResource(R.drawable.salesiq_vector_mic);
            // The icon is tinted only when V() is non-null. Otherwise it keeps the drawable's own
            // color.
            if (V() != null) {
                views.getSendIcon().getDrawable().setColorFilter(ThemeUtils.getAttrColor(V(), R.attr.siq_chat_input_recordiconcolor), PorterDuff.Mode.SRC_ATOP);
            }
        } else {
            views.getSendIcon().setImageDrawable(ChatUtils.getTintedDrawable(V(), R.drawable.salesiq_vector_send, ThemeUtils.getAttrColor(V(), R.attr.siq_message_send_button_icon_color)));
        }

        // There are three button states: a touch listener at alpha 0.6, a click listener at full
        // alpha, and disabled at alpha 0.38. The disabled state removes both listeners and the
        // ripple background.
        if (isFeatureAvailable() && canSendNow && !hideSpinner) {
            views.getSendButton().setOnTouchListener(ChatFragment.this);
            ChatUtils.applyRipple(views.getSendButton());
            views.getSendIcon().setAlpha(0.6f);
        } else if (isEnabled && !hideSpinner) {
            views.getSendButton().setOnClickListener(ChatFragment.this);
            ChatUtils.applyRipple(views.getSendButton());
            views.getSendIcon().setAlpha(1.0f);
        } else {
            views.getSendButton().setOnClickListener(null);
            views.getSendButton().setOnTouchListener(null);
            views.getSendButton().setBackgroundResource(0);
            views.getSendIcon().setAlpha(0.38f);
        }
    }

    private void refreshSendButton(boolean hideSpinner) {
        // Both flags are read on the calling thread, and only the view update is posted to
        // mainHandler.
        final boolean isEnabled = isSendButtonEnabled();
        final boolean canSendNow = canSendNow();

        mainHandler.post(() -> updateSendButton(canSendNow, hideSpinner, isEnabled));
    }

    private void resendMessage(final ChatMessage2 chatMsg, final BottomSheetDialog bottomSheetDialog, View view1) {
        // The new status and time are saved first, so the list shows the message as sending when
        // it refreshes below.
        chatMsg.setStatus(MessageStatus.SENDING.getValue());
        chatMsg.setTime(TimeUtils.getCurrentTime());
        com.zoho.livechat.android.provider.ChatDatabase.INSTANCE.updateMessage(view1.getContext().getContentResolver(), chatMsg);

        ChatForm form = AppState.getChatForm();
        // Type 1 messages, and type 2 messages with no form or a "conversation" form, go through
        // the consent path. For type 2 the conversation's last message is sent instead of chatMsg.
        // All other messages are sent straight to the chat.
        if (chatMsg.getMessageType() == 1 || (chatMsg.getMessageType() == 2 && (form == null || "conversation".equalsIgnoreCase(form.getType())))) {
            sendAfterConsentCheck(chat, chatMsg.getMessageType() != 1 ? ChatUtils.getLastMessage(chat.getConversationId()) : chatMsg, false, false);
        } else {
            new com.zoho.livechat.android.presence.ChatSendTask(chat.getChatId(), chatMsg, null, chat.getVisitorChatId()).start();
        }

        refreshChatState();
        bottomSheetDialog.dismiss();
        layoutManager.x1(0);
    }

    private void showSendFailure() {
        views.getProgressView().setVisibility(View.GONE);
        Toast.makeText(V(), s0(R.string.mobilisten_general_failure_error), Toast.LENGTH_SHORT).show();
    }

    private void onChatFailed(String id, int statusCode) {
        // Failures for other chat ids are ignored. chat and its chat id must be non-null here.
        if (chat.getChatId().equals(id)) {
            O().runOnUiThread(() -> {
                showSendFailure();
            });
        }
    }

    private void refreshChatState() {
        String buttonText = null;
        String view = null;
        boolean showActionButton = false;

        if (messageAdapter != null) {
            if (chat != null) {
                // Without a chat the adapter gets null data, and the progress view is left as it
                // was.
                messageAdapter.updateMessages(ChatUtils.getMessages(chat.getChatId(), chat.getConversationId()), chat, layoutManager.q2());
            } else {
                messageAdapter.updateMessages(null, null, layoutManager.q2());
            }

            if (messageAdapter.getItemCount() > 0) {
                views.getProgressView().setVisibility(View.GONE);
                views.getMessagesLayout().setVisibility(View.VISIBLE);
            }
        }

        // The transfer button shows only for bot-handled status 2 chats. The last message must be
        // actionable with transfer enabled, and no transfer may already be requested for the chat.
        if ((chat != null) && (chat.getStatus() == 2) && chat.isBotHandled()) {
            ChatMessage2 chatMessage = ChatUtils.getLastMessageByChatId(chat.getChatId());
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

        if (!UiUtils.isBotMode()) {
            views.getBottomLayout().setVisibility(View.VISIBLE);
        } else {
            views.getBottomLayout().setVisibility(View.GONE);
        }
        if ((showActionButton) && UiUtils.isBotMode()) {
            views.getTransferLayout().setVisibility(View.VISIBLE);
            // An empty or missing title or subtitle leaves the previous text in place.
            if ((buttonText != null) && (buttonText.length() > 0)) {
                views.getTransferTitleView().setText(buttonText);
            }
            if ((view != null) && (view.length() > 0)) {
                views.getTransferDescriptionView().setText(view);
            }

            views.getTransferButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap does nothing while disconnected. On start the layout is hidden, and
                    // any failure is reported on mainHandler.
                    if (ConnectionManager.getState() == ConnectionManager.ConnectionState.CONNECTED) {
                        new ChatTransferTask(chat.getVisitorChatId(), chat.getDepartmentId(), chat.getChatId(),
                                (chid, code) -> onTransferFailed(chid, code)).execute();
                        views.getTransferLayout().setVisibility(View.GONE);
                    }
                }

                private void onTransferFailed(final String chid, final int statusCode) {
                    mainHandler.post(() -> showTransferError(statusCode));
                }

                private void showTransferError(int statusCode) {
                    // Two known codes get their own message; every other code shows the general
                    // failure text.
                    String status = statusCode == ChatTransferError.NO_ONLINE_USER_IN_DEPARTMENT.code ? s0(R.string.mobilisten_error_chat_transfer_no_online_user_failure) : (statusCode == ChatTransferError.CHAT_TRANSFER_ALREADY_IN_PROGRESS.code ? s0(R.string.mobilisten_error_chat_transfer_already_in_progress_failure) : s0(
                            R.string.mobilisten_general_failure_error));

                    Toast.makeText(V(), status, Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            views.getTransferLayout().setVisibility(View.GONE);
        }

        if ((chat != null) && chat.isQueueTimerEnabled()) {
            views.getQueueLayout().setVisibility(View.VISIBLE);

            // The "00" pattern pads to at least two digits, so 5 shows as "05" and 123 as "123".
            final DecimalFormat counterFormat = new DecimalFormat("00");
            final String minutes = counterFormat.format(ChatUtils.getDisplayCount(chat.getQueuePosition()));
            views.getQueueTimeView().setText(minutes);

            final long startMillis = chat.getQueueStartTime();
            // The queue view is hidden and its countdown stopped unless start time, average wait
            // and queue position are all positive.
            if ((startMillis <= 0) || (chat.getAverageWaitTime() <= 0) || (chat.getQueuePosition() <= 0))  {
                views.getQueueLayout().setVisibility(View.GONE);
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
            } else {
                // The total is queue position times average wait, passed through toSeconds. For
                // example, position 3 with average 40 gives 120 before conversion.
                final int endMillis = ChatUtils.toSeconds(chat.getQueuePosition() * chat.getAverageWaitTime());
                startQueueCountDown(startMillis, endMillis);
            }
        } else {
            views.getQueueLayout().setVisibility(View.GONE);
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
        }

        // The options menu is refreshed only when O() is non-null.
        if (O() != null) {
            O().invalidateOptionsMenu();
        }
    }

    private void resetTimer() {
        lastActivityTime = 0;
        messageCount = 0;
        views.getRecordTimerView().setText("");
    }

    private void resetInputView() {
        postBooleanUpdate(false);
        views.getSlideToCancelView().setX(0);
        views.getSlideToCancelView().setAlpha(1.0f);
        views.getRecordingLayout().setVisibility(View.GONE);
        views.getInputLayout().setVisibility(View.VISIBLE);
        // A zero duration restores the button scale immediately instead of animating.
        views.getRecordButton().animate().scaleX(1).setDuration(0).start();
        views.getRecordButton().animate().scaleY(1).setDuration(0).start();
    }

    // Pushes the typed text every 3 seconds whenever it has changed.
    private class DraftSaveHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // While there is no chat, the loop keeps polling every 3 seconds without saving
            // anything.
            if (chat == null) {
                this.sendEmptyMessageDelayed(0, 3000);
                return;
            }
            String newDraft = views.getMessageInput().getText().toString().trim();
            // The comparison ignores case, so a change that only alters letter case is not saved.
            if (!(draftText.equalsIgnoreCase(newDraft))) {
                new DraftSaveTask(chat.getVisitorChatId(), newDraft, ChatUtils.getVisitorKey(), chat.getChatId()).send();
                draftText = newDraft;
            }
            this.sendEmptyMessageDelayed(0, 3000);
        }
    }

    /**
     * Each message refreshes input visibility. This handler never reposts itself.
     */
    private class RefreshHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            updateInputVisibility();
        }
    }

}
