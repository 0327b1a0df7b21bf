package com.zoho.livechat.android.ui.chat;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.b_2;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.zoho.livechat.android.LiveChatSdk;
import com.zoho.livechat.android.R;
import com.zoho.livechat.android.country.AppState;
import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.country.DepartmentUtils;
import com.zoho.livechat.android.country.FileStorage;
import com.zoho.livechat.android.country.MessageSaveTask;
import com.zoho.livechat.android.country.ThemeUtils;
import com.zoho.livechat.android.country.UploadManager;
import com.zoho.livechat.android.errors.ErrorCode;
import com.zoho.livechat.android.network.ConnectionManager;
import com.zoho.livechat.android.network.SendMessageThread;
import com.zoho.livechat.android.model.Agent;
import com.zoho.livechat.android.model.Attachment2;
import com.zoho.livechat.android.model.ChatForm;
import com.zoho.livechat.android.model.ChatItem;
import com.zoho.livechat.android.model.ChatMessage;
import com.zoho.livechat.android.model.ChatMessage2;
import com.zoho.livechat.android.model.ChatMessageBuilder;
import com.zoho.livechat.android.model.MessagePayload;
import com.zoho.livechat.android.provider.ChatDatabase;
import com.zoho.livechat.android.provider.MessageContract;
import com.zoho.livechat.android.settings.TimeUtils;
import com.zoho.livechat.android.settings.UiUtils;
import com.zoho.livechat.android.ui.ChatInputHolder;
import com.zoho.livechat.android.ui.ChatListAdapter;
import com.zoho.livechat.android.ui.attachment.AttachmentListener;
import com.zoho.livechat.android.ui.attachment.CardActionListener;
import com.zoho.livechat.android.ui.attachment.CardClickListener;
import com.zoho.livechat.android.ui.attachment.ChatCardListener;
import com.zoho.livechat.android.ui.attachment.ChatLinkListener;
import com.zoho.livechat.android.ui.attachment.ChatMenuListener;

import java.io.File;
import java.util.Hashtable;
import java.util.Objects;
import java.util.UUID;

public class ChatFragment extends BaseArticleFragment implements View.OnClickListener,
        TextWatcher, CardClickListener, AttachmentListener,
        View.OnTouchListener, CardActionListener, ChatLinkListener,
        ChatCardListener, ChatMenuListener {
    private MessageHandler timerHandler;
    private String conversationId;
    private ChatInputHolder views;
    private LinearLayoutManager layoutManager;
    private ChatItem chat;
    private androidx.appcompat.app.a_2 actionBar;
    public Handler handler;
    private ChatListAdapter chatTimer;
    private boolean canSend = false;
    private long lastActivityTime = 0L;
    private int messageCount = 0;
    private boolean hasPendingSend = false;
    private boolean isActive = true;

    /**
     * Only updates for the conversation currently open are handled; any other chid is ignored.
     */
    private void onConversationStatusChanged(final String chid, final int status) {
        if (chat != null && Objects.equals(chat.getChid(), chid)) {
            if (status == ErrorCode.INVALID_CONVERSATION_ID.code) {
                // The local rows for this conversation are cleared on the calling thread, before
                // any UI work is posted. By the time the dialog appears, the stored conversation
                // is already gone.
                ChatDatabase.INSTANCE.clearConversation(LiveChatSdk.getInstance().getApplication().getContentResolver(), ChatUtils.parseReferenceId(chat.getReferenceId()), chid, true, false);
            }
            O().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Both strings stay empty for any status other than INVALID_CONVERSATION_ID.
                    // In that case no dialog is shown and the runnable does nothing.
                    String dialogTitle = "";
                    String dialogMsg = "";
                    if (status == ErrorCode.INVALID_CONVERSATION_ID.code) {
                        dialogMsg = s0(R.string.mobilisten_conversation_deleted);
                        dialogTitle = s0(R.string.mobilisten_common_okay);
                        // Setting status 4 makes later passes through updateInputVisibility hide
                        // the input bar for this chat.
                        chat.setStatus(4);
                    }
                    if (!dialogMsg.isEmpty() && !dialogTitle.isEmpty()) {
                        if (v0() != null) {
                            ChatUtils.hideKeyboard(v0());
                        }
                        // Both the button and the dismiss listener finish the screen, so every way
                        // out of the dialog closes it.
                        showTextDialog(dialogMsg, dialogTitle, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                O().finish();
                            }
                        }, new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                O().finish();

                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Status 4 or 3 hides the input bar and may offer reopening. Any other state shows the input,
     * either enabled or greyed out, depending on shouldShowPendingPrompt. The branding row is
     * decided last, for every state.
     */
    private void updateInputVisibility() {
        if (chat != null && (chat.getStatus() == 4 || chat.getStatus() == 3)) {
            // isActive is set to false by the reopen button. After that, later passes no longer
            // hide the bar or show the reopen row again.
            if (isActive) {
                views.getBottomBar().setVisibility(View.GONE);
                views.getAttachmentMenu().setVisibility(View.GONE);
                // The text watcher is removed whenever input is hidden or disabled, and added
                // again when it is enabled. Keep adds and removes paired: a watcher added twice
                // fires each callback twice.
                views.getMessageInput().removeTextChangedListener(ChatFragment.this);
                ChatUtils.hideKeyboard(views.getBottomBar());
            }
            if (ChatUtils.canReopenChat() && !ChatUtils.isChatBlocked() && isActive) {
                views.getReopenLayout().setVisibility(View.VISIBLE);
                views.getReopenButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This is cleared first, so any refresh triggered by the steps below
                        // leaves the input visible.
                        isActive = false;

                        // reconnect is called only when the connection is not already CONNECTED.
                        if (ConnectionManager.getState() != ConnectionManager.ConnectionState.CONNECTED) {
                            TimeUtils.reconnect();
                        }

                        views.getReopenLayout().setVisibility(View.GONE);
                        actionBar.C(R.string.livechat_messages_title);
                        views.getBottomBar().setVisibility(View.VISIBLE);
                        views.getInputLayout().setVisibility(View.VISIBLE);
                        views.getInputLayout().setAlpha(1.0f);
                        views.getMessageInput().setEnabled(true);
                        views.getMessageInput().addTextChangedListener(ChatFragment.this);
                        views.getMessageInput().setHint(R.string.livechat_message_input_hint);
                        ChatFragment.this.postBooleanUpdate(true);
                        updateSendButton();

                        views.getMessageInput().requestFocus();

                        ChatUtils.showKeyboard(views.getMessageInput().getContext());
                    }
                });
            } else {
                views.getReopenLayout().setVisibility(View.GONE);
            }
        } else {
            views.getReopenLayout().setVisibility(View.GONE);
            if (!canSend) {
                views.getBottomBar().setVisibility(View.VISIBLE);
                views.getAttachmentMenu().setVisibility(View.GONE);
                views.getInputLayout().setVisibility(View.VISIBLE);
            }

            if (shouldShowPendingPrompt()) {
                ChatUtils.hideKeyboard(views.getBottomBar());
                // An alpha of 0.38 keeps the input visible but greyed while it is disabled.
                views.getInputLayout().setAlpha(0.38f);
                views.getMessageInput().removeTextChangedListener(ChatFragment.this);
                views.getMessageInput().setEnabled(false);

                ChatFragment.this.postBooleanUpdate(true);

                // The last message decides how the disabled input reads. A bot message or a bot
                // action still "pending" each get their own hint. The draft is saved before the
                // field is cleared, so typed text is not lost.
                ChatMessage2 chatMessage = ChatUtils.getLastMessage(chat.getChid());
                if (chatMessage != null) {
                    if (chatMessage.isBotMessage()) {
                        saveDraft();
                        views.getMessageInput().setText("");
                        views.getMessageInput().setHint(R.string.livechat_bot_input_hint);
                    } else if (chatMessage.getBotAction() != null && "pending".equalsIgnoreCase(chatMessage.getBotAction().getStatus())) {
                        saveDraft();
                        views.getMessageInput().setText("");
                        views.getMessageInput().setHint(R.string.livechat_bot_action_pending_wait);
                    }
                }
            } else {
                views.getInputLayout().setAlpha(1f);
                views.getMessageInput().setEnabled(true);
                views.getMessageInput().addTextChangedListener(ChatFragment.this);
                if (chat != null) {
                    // A draft is restored only for a chat not in status 4 and only when it is
                    // non-empty. The cursor is placed after the restored text.
                    if (chat.getStatus() != 4 && chat.getDraft() != null && chat.getDraft().length() > 0) {
                        setTextAndCursorEnd(views.getMessageInput(), chat.getDraft());
                    }
                }

                views.getMessageInput().setHint(R.string.livechat_message_input_hint);
                ChatFragment.this.postBooleanUpdate(false);
            }
            updateSendButton();
        }

        // Branding also shows when no chat exists yet. Only status 4 or 3 hides it for an existing
        // chat.
        if (chat != null && chat.getStatus() != 4 && chat.getStatus() != 3 && ChatUtils.shouldShowBranding()) {
            views.getBrandingLayout().setVisibility(View.VISIBLE);
            views.getBrandingView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChatUtils.openUrl("https://mobilisten.io/");
                }
            });
            if (views.getChatList() != null)
                views.getChatList().h1(0);
        } else if (chat == null && ChatUtils.shouldShowBranding()) {
            views.getBrandingLayout().setVisibility(View.VISIBLE);
            views.getBrandingView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChatUtils.openUrl("https://mobilisten.io/");
                }
            });
            if (views.getChatList() != null)
                views.getChatList().h1(0);
        } else {
            views.getBrandingLayout().setVisibility(View.GONE);
        }
    }

    private void showFormAlertDialog() {

        String errorMessage = s0(R.string.livechat_messages_form_alert_message);
        b_2.a_2 builder = new b_2.a_2(O());
        builder.i(errorMessage);
        builder.o(com.zoho.livechat.android.R.string.livechat_common_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (O() != null) {
                    O().onBackPressed();
                }
            }
        });
        final b_2 dialog = builder.a();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog1) {
                dialog.e(-1)
                        .setTextColor(ThemeUtils.getColor(ChatFragment.this.V(), R.attr.colorAccent));
                dialog.e(-1)
                        .setTypeface(UiUtils.getTypeface());
            }
        });

        dialog.show();

        // The message view is looked up only after show(), because the dialog's content views are
        // created when it is shown. The null check covers a layout that lacks this id.
        TextView textView = (TextView) dialog.findViewById(android.R.id.message);

        Typeface typeface = UiUtils.getTypeface();
        if (textView != null) {
            textView.setTypeface(typeface);
        }

    }

    private void refreshChatView() {
        // The field is read once into a local, so the null check and getChid see the same object.
        ChatItem chat = this.chat;
        // When no chat exists yet, the placeholder "temp_chid" used by startNewChat is marked as
        // open.
        UiUtils.setChatOpen(true, chat != null ? chat.getChid() : "temp_chid");
        updateInputVisibility();
        refreshChatState();
        updateSendButton();
        refreshToolbar();
        refreshPendingState();
    }

    private void showMessageFailureSheet(final ChatMessage2 message) {

        final com.google.android.material.bottomsheet.a_2 bottomSheetDialog = new com.google.android.material.bottomsheet.a_2(O());
        View content = O().getLayoutInflater()
                .inflate(R.layout.siq_bottomsheet_message_faillure, null);

        LinearLayout resend = (LinearLayout) content.findViewById(R.id.siq_resend_layout);
        LinearLayout copy = (LinearLayout) content.findViewById(R.id.siq_copy_layout);
        LinearLayout delete = (LinearLayout) content.findViewById(R.id.siq_delete_layout);

        ImageView resentImg = content.findViewById(R.id.siq_resend_imageview);
        ImageView copyImg = content.findViewById(R.id.siq_copy_imageview);
        ImageView deleteImg = content.findViewById(R.id.siq_delete_imageview);
        if (ThemeUtils.getThemeName(resentImg.getContext()).equalsIgnoreCase("DARK")) {
            resentImg.setColorFilter(ThemeUtils.getColor(resentImg.getContext(), R.attr.siq_dropdown_downarrow_iconcolor));
            copyImg.setColorFilter(ThemeUtils.getColor(copyImg.getContext(), R.attr.siq_dropdown_downarrow_iconcolor));
        }

        deleteImg.setColorFilter(Color.RED);

        ((TextView) content.findViewById(R.id.siq_resend_textview)).setTypeface(UiUtils.getTypeface());
        ((TextView) content.findViewById(R.id.siq_copy_textview)).setTypeface(UiUtils.getTypeface());
        ((TextView) content.findViewById(R.id.siq_delete_textview)).setTypeface(UiUtils.getTypeface());
        if (chat != null) {
            // Resend is hidden for a chat in status 4 or 3. Copy and delete stay available.
            if (chat.getStatus() == 4 || chat.getStatus() == 3) {
                resend.setVisibility(View.GONE);
            }
        }


        // Types 1 and 2 are text: they can be copied and are resent through resendMessage. Every
        // other type is handled as an attachment and uploaded again.
        if (message.getMessageType() == 1 || message.getMessageType() == 2) {
            copy.setVisibility(View.VISIBLE);
            resend.setOnClickListener(v -> resendMessage(message, bottomSheetDialog, v));
            copy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (O() != null) {
                        ClipboardManager clipboard = (ClipboardManager) O().getSystemService(Context.CLIPBOARD_SERVICE);
                        // The message text serves as both the clip label and the clip content.
                        ClipData clip = ClipData.newPlainText(message.getMessage(), message.getMessage());
                        if (clipboard != null) {
                            clipboard.setPrimaryClip(clip);
                        }
                    }
                    Toast.makeText(V(), R.string.livechat_messages_action_copy_success, Toast.LENGTH_SHORT).show();
                    bottomSheetDialog.dismiss();
                }
            });
        } else {
            copy.setVisibility(View.GONE);
            resend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (UiUtils.isNetworkAvailable()) {
                        Attachment2 attachment = message.getAttachment();
                        // A retry goes ahead when the message has failed, or when no upload for
                        // this attachment id is still running. finishUpload is always called for
                        // the id before startUpload begins a new one.
                        if (message.getStatus() == MessageContract.MessageStatus.FAILURE.value()
                                || !UploadManager.getInstance().isUploading(attachment.getId())) {
                            UploadManager.getInstance().finishUpload(attachment.getId());
                            if (chat != null && chat.getStatus() != 4) {
                                long uploadTime = TimeUtils.now();
                                message.setStatus(MessageContract.MessageStatus.SENDING.value());
                                message.setTime(uploadTime);

                                try {

                                    FileStorage fileStorage = FileStorage.INSTANCE;

                                    File tempFile = fileStorage.getFile(fileStorage.getFileName(attachment.getFileName(), message.getTime()));

                                    // The stored file is renamed to match the new send time
                                    File uploadFile = new File(tempFile.getParent(), fileStorage.getFileName(attachment.getFileName(), uploadTime));

                                    tempFile.renameTo(uploadFile);
                                    attachment.setFilePath(uploadFile.getAbsolutePath());
                                    message.setAttachment(attachment);

                                    ChatDatabase.INSTANCE.updateMessage(v.getContext().getContentResolver(), message);

                                    UploadManager.getInstance().startUpload(chat, attachment.getId(), message, attachment.getFileName().startsWith("log_"));
                                    // The "refreshchat" broadcast carries the chid, so only
                                    // listeners for this conversation reload.
                                    Intent intent = new Intent("receivelivechat");
                                    intent.putExtra("message", "refreshchat");
                                    intent.putExtra("chid", message.getChid());
                                    androidx.localbroadcastmanager.a.a_2.b(LiveChatSdk.getInstance().getApplication()).d(intent);
                                    layoutManager.x1(0);
                                } catch (Exception e) {
                                    ChatUtils.log(e);
                                }
                            }
                        }
                    } else {
                        // Without a network only a toast is shown. The sheet is dismissed in
                        // either case.
                        Toast.makeText(resend.getContext(), R.string.livechat_common_nointernet, Toast.LENGTH_SHORT).show();
                    }
                    bottomSheetDialog.dismiss();
                }
            });
        }

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContentResolver resolver = LiveChatSdk.getInstance().getApplication().getContentResolver();
                // Only the row whose MSGID matches this message is deleted. The broadcast that
                // follows makes listeners reload this conversation.
                ChatDatabase.INSTANCE.delete(resolver, MessageContract.ConversationTableUri.CONTENT_URI, "MSGID =? ", new String[]{message.getMessageId()});

                Intent intent = new Intent("receivelivechat");
                intent.putExtra("message", "refreshchat");
                intent.putExtra("chid", chat.getChid());
                androidx.localbroadcastmanager.a.a_2.b(LiveChatSdk.getInstance().getApplication()).d(intent);
                bottomSheetDialog.dismiss();
            }
        });
        bottomSheetDialog.setContentView(content);
        bottomSheetDialog.show();

    }

    /**
     * Nothing happens when no seconds remain; any timer already running is left as it is.
     * Otherwise the old timer is cancelled, so only one runs at a time. For example, 30 seconds
     * left gives a 30000 ms countdown that ticks every 1000 ms.
     */
    private void startCountdown(long time, int type) {

        if (ChatUtils.getRemainingSeconds(time, type) > 0) {
            if (chatTimer != null) {
                chatTimer.cancel();
            }
            chatTimer = new ChatListAdapter(ChatUtils.getRemainingSeconds(time, type) * 1000, 1000L);
            chatTimer.setListener(this);
            chatTimer.start();
        }
    }

    private void sendMessage(Agent agent) {
        // Offline, only a toast is shown: nothing is saved and no send thread starts.
        if (UiUtils.isNetworkAvailable()) {
            if (views != null && views.getMessageInput() != null) {
                ChatUtils.hideKeyboard(views.getMessageInput());
            }

            // The chosen agent is written onto the chat and saved before the message is sent.
            chat.setAgentId(agent.getAgentId());
            chat.setAgentName(agent.getName());
            if (ChatFragment.this.O() != null) {
                ChatDatabase.INSTANCE.saveConversation(ChatFragment.this.O().getContentResolver(), ChatFragment.this.chat);
            }

            ContentResolver resolver = O().getContentResolver();
            long currentTime = TimeUtils.now();
            // The pending message is type 2, carries the agent's name as its text and starts as
            // NOTSENT. Its uid is the current time as a string. It is stored before the send
            // thread starts, so it shows in the list right away.
            ChatMessage2 pendingMessage = new ChatMessageBuilder(chat.getConversationId(), chat.getChid(), 2, ChatUtils.getVisitorName(), currentTime, currentTime, MessageContract.MessageStatus.NOTSENT.value())
                    .setMessage(agent.getName())
                    .setMessageUid(currentTime + "")
                    .setVisitorInfo(ChatUtils.getVisitorInfo())
                    .build();

            ChatDatabase.INSTANCE.insertMessage(resolver, pendingMessage);

            refreshChatState();

            SendMessageThread sendMessage = new SendMessageThread(chat, ChatUtils.getVisitorId(), agent.getName());
            sendMessage.setListener(this);
            sendMessage.start();
        } else {
            Toast.makeText(V(), R.string.livechat_common_nointernet, Toast.LENGTH_SHORT).show();
        }
    }

    private void startNewChat(String question) {
        final ContentResolver resolver = O().getContentResolver();

        // Every new chat gets a fresh random conversation id. The chid stays the placeholder
        // "temp_chid" until a real one replaces it.
        conversationId = UUID.randomUUID().toString();
        ChatItem temp_chat = new ChatItem(conversationId, "temp_chid", null, TimeUtils.now().longValue(), 1);
        temp_chat.setQuestion(question);

        // The sender name comes from the intro message if one is configured, otherwise from the
        // form. A blank name falls back to the default string, and it stays null when neither is
        // configured.
        String name = null;
        ChatMessage introMessage = AppState.getIntroMessage();
        ChatForm form = AppState.getForm();
        if (introMessage != null) {
            name = introMessage.getDisplayName();
            if (name == null || name.trim().isEmpty()) {
                name = s0(R.string.livechat_messages_prechatform_introduction_name);
            }
        } else if (form != null) {
            name = form.getDisplayName();
            if (name == null || name.trim().isEmpty()) {
                name = s0(R.string.livechat_messages_prechatform_introduction_name);
            }
        }

        temp_chat.setLastMessageTime(TimeUtils.now());
        ChatDatabase chatDatabase = ChatDatabase.INSTANCE;
        chatDatabase.saveConversation(resolver, temp_chat);

        // The conversation is read back from storage rather than using temp_chat, so this.chat
        // holds the stored row. If nothing is found under "temp_chid", it falls back to
        // "trigger_temp_chid".
        chat = ChatUtils.getChat("temp_chid");

        if (chat == null) {
            chat = ChatUtils.getChat("trigger_temp_chid");
        }
        // The visitor message uses the conversation's last message time for both timestamps and as
        // its uid. This keeps the uid and the times identical.
        ChatMessage2 visitorMessage = new ChatMessageBuilder(temp_chat.getConversationId(), "temp_chid", 1, ChatUtils.getVisitorName(), temp_chat.getLastMessageTime(), temp_chat.getLastMessageTime(), MessageContract.MessageStatus.NOTSENT.value())
                .setMessage(temp_chat.getQuestion())
                .setVisitorInfo(ChatUtils.getVisitorInfo())
                .setMessageUid(String.valueOf(temp_chat.getLastMessageTime()))
                .build();
        chatDatabase.insertMessage(resolver, visitorMessage);

        // This is the direct route, taken for a pending trigger or when the intro message or form
        // is to be skipped. The visitor's question goes straight to sending. Otherwise only the
        // intro messages are posted and the conversation waits.
        if (AppState.hasPendingTrigger() || ChatUtils.shouldSkipIntroMessage(introMessage) || ChatUtils.shouldSkipForm(form)) {
            AppState.setPendingTrigger(false);
            // Precondition: getAgents must return at least one agent here, or get(0) throws. The
            // first agent in that list is assigned to the new conversation.
            Agent agent = (Agent) DepartmentUtils.getAgents(false, null).get(0);

            temp_chat.setAgentId(agent.getAgentId());
            temp_chat.setAgentName(agent.getName());
            if (AppState.hasPendingTrigger()) {
                temp_chat.setSenderName(name);
            }
            temp_chat.setLastMessage(question);
            // The last message time is set again to now before the second save of the
            // conversation.
            temp_chat.setLastMessageTime(TimeUtils.now());

            chatDatabase.saveConversation(resolver, temp_chat);
            this.chat = ChatUtils.getChat("temp_chid");
            ChatMessage2 chatVisitorMessage = ChatUtils.getFirstMessage(temp_chat.getConversationId());

            sendAfterConsentCheck(temp_chat, chatVisitorMessage, false, false);
        } else {
            sendIntroMessages(false);
        }
    }

    /**
     * The activity time is restarted, the count is zeroed, a send is marked pending and the
     * warning text is cleared. Then message 0 goes to timerHandler.
     */
    private void resetSendState() {
        lastActivityTime = System.currentTimeMillis();
        messageCount = 0;
        hasPendingSend = true;
        views.getWarningView().setText("");
        timerHandler.sendEmptyMessage(0);
    }

    // Posts the intro messages, taken from the configured intro message or else from the pre-chat form
    private void sendIntroMessages(boolean isPendingMessage) {
        views.getMessageInput().setText("");

        ChatMessage introMessage = AppState.getIntroMessage();
        if (introMessage != null) {
            String question = null;
            String sender_id = "form_sender";
            boolean isTrigger = false;
            // Sender name, trigger flag and sender id are taken from the chat only for a pending
            // message. Otherwise they default to "form_sender" and false, and blank values fall
            // back the same way.
            if (isPendingMessage && chat != null) {
                question = chat.getSenderName();
                isTrigger = chat.isTriggered();
                sender_id = chat.getSenderId();
            }

            if (sender_id == null || sender_id.trim().isEmpty()) {
                sender_id = "form_sender";
            }

            if (question == null || question.trim().isEmpty()) {
                question = introMessage.getDisplayName();
            }
            if (question == null || question.trim().isEmpty()) {
                question = s0(R.string.livechat_messages_prechatform_introduction_name);
            }
            // Status 7 skips marking the intro as shown in this branch. The form branch below
            // always marks it.
            if (this.chat.getStatus() != 7) ChatUtils.markIntroShown();

            // Only intro meta with an input card or an action produces a message. An intro with
            // neither posts nothing.
            if (introMessage.getMeta() != null && introMessage.getMeta().getInputCard() != null) {
                long time = TimeUtils.now() + 1L;
                MessagePayload payload = ChatUtils.toPayload(introMessage.getMeta());
                MessageSaveTask message = new MessageSaveTask(introMessage.getMessage(), time, this.chat.getConversationId(), this.chat.getChid(), question, payload, 2, null, isTrigger, sender_id);
                ConnectionManager.getInstance().getExecutor().execute(message);
            } else if (introMessage.getMeta() != null && introMessage.getMeta().getAction() != null) {
                long time = TimeUtils.now() + 1L;
                String actionId = introMessage.getMeta().getAction().getId();
                MessagePayload payload = ChatUtils.toPayload(introMessage.getMeta());
                MessageSaveTask message = new MessageSaveTask(introMessage.getMessage(), time, this.chat.getConversationId(), this.chat.getChid(), question, payload, 2, actionId, isTrigger, sender_id);
                ConnectionManager.getInstance().getExecutor().execute(message);
            }
        } else {
            ChatUtils.markIntroShown();
            ChatForm form = AppState.getForm();
            String question = null;
            String sender_id = "form_sender";
            boolean isTrigger = false;
            if (isPendingMessage && chat != null) {
                question = chat.getSenderName();
                isTrigger = chat.isTriggered();
                sender_id = chat.getSenderId();
            }

            if (sender_id == null || sender_id.trim().isEmpty()) {
                sender_id = "form_sender";
            }

            if (question == null || question.trim().isEmpty()) {
                if (form != null) {
                    question = form.getDisplayName();
                }
            }
            if (question == null || question.trim().isEmpty()) {
                question = s0(R.string.livechat_messages_prechatform_introduction_name);
            }

            long time = TimeUtils.now() + 1L;

            // Both messages carry "hide_input" set to true in the same payload.
            Hashtable<String, Boolean> hashTable = new Hashtable<>();
            hashTable.put("hide_input", true);
            MessagePayload messagePayload = new MessagePayload(hashTable);

            String welcomeTxt;
            // The form's messages are used when they are non-blank; otherwise the default greeting
            // is used.
            if (form == null || form.getMessages() == null) {
                welcomeTxt = s0(R.string.livechat_messages_prechatform_introduction_greeting_message);
            } else {
                welcomeTxt = form.getMessages().trim().isEmpty() ? s0(R.string.livechat_messages_prechatform_introduction_greeting_message) : form.getMessages();
            }

            MessageSaveTask welcomeMessage = new MessageSaveTask(welcomeTxt, time, this.chat.getConversationId(), this.chat.getChid(), question, messagePayload, 2, null, isTrigger, sender_id);
            // The queue message is type 31 and is stamped one millisecond after the welcome
            // message. For example, if now is 1000, the welcome gets 1001 and the queue message
            // 1002, so they sort in that order.
            MessageSaveTask queueMessage = new MessageSaveTask(s0(R.string.livechat_messages_prechatform_inline_message), time + 1, this.chat.getConversationId(), this.chat.getChid(), question, messagePayload, 31, null, isTrigger, sender_id);
            ConnectionManager.getInstance().getExecutor().execute(welcomeMessage);
            ConnectionManager.getInstance().getExecutor().execute(queueMessage);
        }
    }

}
