package com.zoho.livechat.android.ui.chat;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zoho.livechat.android.ChatSessionHelper;
import com.zoho.livechat.android.LiveChatSdk;
import com.zoho.livechat.android.R;
import com.zoho.livechat.android.ViewBotCardImageActivity;
import com.zoho.livechat.android.ViewChatImagesActivity;
import com.zoho.livechat.android.network.ConnectionManager;
import com.zoho.livechat.android.country.AppState;
import com.zoho.livechat.android.country.AudioPlayer;
import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.country.CustomTypefaceSpan;
import com.zoho.livechat.android.country.DepartmentUtils;
import com.zoho.livechat.android.country.PermissionHelper;
import com.zoho.livechat.android.country.ThemeUtils;
import com.zoho.livechat.android.emoji.EmojiManager;
import com.zoho.livechat.android.model.Agent;
import com.zoho.livechat.android.model.ChatItem;
import com.zoho.livechat.android.model.ChatMessage2;
import com.zoho.livechat.android.provider.ChatDatabase;
import com.zoho.livechat.android.provider.MessageContract;
import com.zoho.livechat.android.settings.TimeUtils;
import com.zoho.livechat.android.settings.UiUtils;
import com.zoho.livechat.android.presence.ChatCloseTask;
import com.zoho.livechat.android.tasks.EmailTranscriptTask;
import com.zoho.livechat.android.tasks.FormSubmitTask;
import com.zoho.livechat.android.presence.LeaveMessageThread;
import com.zoho.livechat.android.tasks.ProactiveQuestionThread;
import com.zoho.livechat.android.ui.ChatInputHolder;
import com.zoho.livechat.android.ui.ChatTimer;
import com.zoho.livechat.android.ui.EndWaitingTimer;
import com.zoho.livechat.android.ui.ResponseTimer;
import com.zoho.livechat.android.ui.attachment.AttachmentListener;
import com.zoho.livechat.android.ui.attachment.ButtonActionListener;
import com.zoho.livechat.android.ui.attachment.CardActionListener;
import com.zoho.livechat.android.ui.attachment.ChatCardListener;
import com.zoho.livechat.android.ui.attachment.ChatLinkListener;
import com.zoho.livechat.android.ui.attachment.OnCardClickListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class ChatFragment extends BaseArticleFragment implements View.OnClickListener, TextWatcher, OnCardClickListener, AttachmentListener, View.OnTouchListener, CardActionListener, ChatLinkListener, ChatCardListener, ButtonActionListener
{
    private ChatInputHolder chatInputView;

    private ChatItem chat;

    private ActionBar actionBar;

    private Handler handler;
    private Handler mainHandler;

    private ChatTimer chatTimer;
    private ResponseTimer countDownTimer;
    private EndWaitingTimer endWaitingTimer;

    private int chatTime = 0;


    @Override
    public void V0(Menu menu, MenuInflater menuInflater)
    {

        // The menu is cleared first so repeated calls do not stack duplicate items.
        menu.clear();
        try
        {
            // End chat (id 2) is offered for any status other than 7, 6, 4 and 3, and only once a
            // visitor id exists. Status 4 may instead offer the email transcript (id 1), which
            // needs an attender email, a visitor id and both transcript settings. g1 handles both
            // ids.
            if (chat != null && chat.getStatus() != 7 && chat.getStatus() != 6 && chat.getStatus() != 4 && chat.getStatus() != 3 && chat.getVisitorId() != null)
            {
                Typeface cf = UiUtils.getRegularFont();
                SpannableString s = new SpannableString(V().getString(R.string.livechat_messages_option_endchat));
                CustomTypefaceSpan tfSpan = new CustomTypefaceSpan(cf);
                // The span covers the whole title so the regular font applies to every character.
                s.setSpan(tfSpan, 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                menu.add(Menu.NONE, 2, Menu.NONE, s);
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
            // setStatusBarColor exists only from API 21.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                if (O() != null)
                {
                    O().getWindow().setStatusBarColor(ThemeUtils.resolveColor(O(), R.attr.siq_statusbar_color));
                }
            }
            if(V() != null)
            {
                actionBar.setBackgroundDrawable(new ColorDrawable(ThemeUtils.resolveColor(V(), R.attr.siq_toolbar_backgroundcolor)));
            }
            updateTitle();
        }
        catch (Exception e) {
            // Any failure is logged so super.V0 still runs below.
            ChatUtils.logError(e);
        }
        super.V0(menu, menuInflater);
    }

    @Override
    public View W0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.siq_fragment_chat, container, false);
        chatInputView = new ChatInputHolder(view);
        mainHandler = new Handler(Looper.getMainLooper());

        RelativeLayout parent_layout = view.findViewById(R.id.siq_parent_layout);
        // Below API 21 the parent's top margin is forced to 0; from 21 the layout value is kept.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            ((RelativeLayout.LayoutParams) parent_layout.getLayoutParams()).topMargin = 0;
        }

        return view;
    }

    @Override
    public void X0()
    {
        super.X0();
        // Every download in the shared downloader is cancelled, not just this chat's.
        com.zoho.livechat.android.country.AttachmentDownloader.getInstance().cancelAll();
    }

    @Override
    public void onImageClick(ChatMessage2 message)
    {
        try
        {
            ChatUtils.hideKeyboard(chatInputView.getMessageInput());
            Intent chatImageIntent = new Intent(V(), ViewChatImagesActivity.class);
            chatImageIntent.putExtra("chid", chat.getChatId());
            chatImageIntent.putExtra("IMAGEID", message.getMessageId());
            // Senders whose id starts with "$" are labelled with the "you" string; the
            // name-formatting branch is used whenever V() is null.
            if(message.getSender().startsWith("$") && V() != null)
            {
                chatImageIntent.putExtra("IMAGEDNAME", V().getResources().getString(R.string.livechat_messages_you));
            }
            else
            {
                chatImageIntent.putExtra("IMAGEDNAME", EmojiManager.getInstance().parse(ChatUtils.unescapeHtml(message.getDisplayName())).toString());
            }
            chatImageIntent.putExtra("IMAGEFNAME", message.getAttachment().getFileName());
            chatImageIntent.putExtra("IMAGETIME", message.getTime());
            // Any failure while building the intent is logged instead of thrown.
            o2(chatImageIntent);
        }
        catch (Exception e)
        {
            ChatUtils.logError(e);
        }

    }

    @Override
    public boolean g1(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            if (O() != null)
            {
                O().onBackPressed();
            }
            return true;
        }
        else if (item.getItemId() == R.id.share_image)
        {
            return true;
        }
        else if(item.getItemId() == 2)
        {
            // The chat may not be loaded yet; it is looked up from the arguments, preferring the
            // conversation id over chid.
            if (chat == null)
            {
                String chid = null;
                String conversationId = null;
                if(T() != null)
                {
                    chid = T().getString("chid", null);
                    conversationId = T().getString("convID", null);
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
        return false;
    }


    @Override
    public void startChat(String referrer)
    {
        // The chat is looked up by referrer, then by "temp_chid", then by "trigger_temp_chid"; the
        // first match wins, and nothing happens if all three are missing.
        chat = ChatUtils.getChat(referrer);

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
            String dept = chat.getDepartment();
            Agent agent = DepartmentUtils.getAgent(dept);
            // Status 7 goes through consent with the trigger code. Otherwise, when the
            // department's agent cannot take the chat and a response timeout is set, the chat is
            // resumed via resumeChat. Any other chat with a real id gets the proactive question,
            // and a chat still on a temp id sends its last message.
            if (chat.getStatus() == 7)
            {
                handleConsentThenSend(chat, ChatUtils.getTriggerCode());
            }
            else if (!agent.canTakeChat() && ChatUtils.getResponseTimeout()>0)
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
                    sendAfterConsentCheck(chat, ChatUtils.getLastMessage(chat.getConversationId()), false, false);
                }

            }
        }
    }


    public void sendProactiveQuestion(ChatItem chat)
    {
        // Without a department nothing is sent; an unset question time is passed as an empty
        // string.
        if(chat.getDepartment() != null)
        {
            String time = UiUtils.getPreferences().getString("proactive_question_time", "");
            ProactiveQuestionThread proactiveQuestionThread = new ProactiveQuestionThread(chat.getQuestion(), time, chat.getChatId(), chat.getConversationId());
            if(ConnectionManager.getState() == ConnectionManager.ConnectionState.CONNECTED)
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
    public void i1()
    {
        super.i1();
        // This teardown mirrors n1: the receiver, all three timers and the draft are handled here
        // in turn.
        ChatUtils.hideKeyboard(chatInputView.getMessageInput());
        UiUtils.setChatWindowOpen(false, "temp_chid");

        if(O() != null)
        {
            LocalBroadcastManager.getInstance(O()).unregisterReceiver(chatReceiver);
        }

        if (endWaitingTimer != null)
        {
            endWaitingTimer.cancel();
        }
        if (chatTimer != null)
        {
            chatTimer.cancel();
        }
        if (countDownTimer != null)
        {
            countDownTimer.cancel();
        }

        // The draft is saved here and restored in n1, after the timers above have been cancelled.
        saveDraft();
        AudioPlayer.release();
    }


    public void resumeChat(String oldChid, String convId, String reason)
    {

        // The chat is looked up again under the referrer returned by replaceChatId, because the
        // old chid may no longer find it.
        String referrer = replaceChatId(oldChid, convId, reason);

        ChatItem chat = ChatUtils.getChat(referrer);
        if (chat != null && chat.getDepartment() != null && chat.getStatus() != 7)
        {
            // The input is cleared before the leave-message thread starts.
            chatInputView.getMessageInput().setText("");
            new LeaveMessageThread(ChatUtils.getVisitorName(), chat.getQuestion(), chat.getDepartment(), chat.getConversationId()).start();
        }
        else
        {
            // On failure, "onInvalidOperation" goes out on the same "receivelivechat" action this
            // fragment listens for while resumed, and the chat is marked inactive.
            Intent intent = new Intent("receivelivechat");
            intent.putExtra("message", "onInvalidOperation");
            LocalBroadcastManager.getInstance(LiveChatSdk.getInstance().getApplication()).sendBroadcast(intent);
            AppState.setChatActive(false);
        }
    }

    @Override
    public void openArticles()
    {
        Fragment f = new ArticleFragment();
        Bundle bundle = new Bundle();
        // chat must be loaded before articles are opened.
        bundle.putString("chid", chat.getChatId());
        f.a2(bundle);
        if (O() != null)
        {
            O().B().m().p(R.id.siq_articles_framelayout, f, ArticleFragment.class.getName())
                    .i();
        }
    }

    public void showEmailDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(O());
        LinearLayout container = new LinearLayout(O());
        container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        EditText emailInput = new EditText(O());
        emailInput.setTypeface(UiUtils.getRegularFont());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(UiUtils.dpToPx(16.0F), UiUtils.dpToPx(16.0F), UiUtils.dpToPx(16.0F), 0);
        emailInput.setLayoutParams(params);
        if (LiveChatSdk.VisitorInfo.getEmail() != null)
        {
            // A known visitor email is prefilled with the cursor at its end.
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
                    AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(O());
                    confirmBuilder.setMessage(t0(R.string.livechat_gdpr_emailconfirm, emails));
                    confirmBuilder.setPositiveButton(R.string.livechat_gdpr_emailconfirm_send, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface confirmDialog, int confirmWhich)
                        {
                            // Addresses are passed as split, untrimmed, so any space after a comma
                            // stays part of that entry.
                            ArrayList<String> emailList = new ArrayList<>();
                            if (emails.contains(","))
                            {
                                emailList.addAll(Arrays.asList(emails.split(",")));
                            }
                            else
                            {
                                emailList.add(emails);
                            }
                            // The result of the transcript request arrives through
                            // onConversationStatusChanged.
                            new EmailTranscriptTask(chat.getChatId(), chat.getVisitorId(), emailList,
                                    (message, code) -> onConversationStatusChanged(message, code)).start();
                        }
                    });
                    confirmBuilder.setNegativeButton(R.string.livechat_gdpr_emailconfirm_change, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface confirmDialog, int confirmWhich)
                        {
                            // "Change" opens a fresh dialog, prefilled only from the visitor
                            // email, not from what was typed before.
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
                            Context context = V();
                            int colorAccent = R.attr.colorAccent;
                            positiveButton.setTextColor(ThemeUtils.resolveColor(context, colorAccent));
                            confirmDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ThemeUtils.resolveColor(V(), colorAccent));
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
                    Toast.makeText(V(), R.string.livechat_messages_email_wrong, Toast.LENGTH_SHORT).show();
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
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ThemeUtils.resolveColor(V(), R.attr.colorAccent));
            }
        });
        dialog.show();
        ((InputMethodManager) O().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public void submitFormInput(String messageId, String input, String value)
    {
        new FormSubmitTask(input, chat.getVisitorId(), value, chat.getChatId(), chat.getConversationId(),
                (message, code) -> onConversationStatusChanged(message, code)).execute();
    }

    @Override
    public void m1(int requestCode, String[] permissions, int[] grantResults)
    {
        if (requestCode == 301)
        {
            // Only the first permission result is checked; grant result 0 is
            // PackageManager.PERMISSION_GRANTED. Code 301 opens a file picker for any type, and
            // 302 opens the camera.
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
                    Toast.makeText(O(), "Please install a File Manager.", Toast.LENGTH_SHORT).show();
                }
            }
            else if (!n2(Manifest.permission.READ_EXTERNAL_STORAGE))
            {
                PermissionHelper.handlePermissionDenied(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        }
        else if (requestCode == 302)
        {
            if (permissions.length >= 1 && permissions[0].equalsIgnoreCase(Manifest.permission.CAMERA) && grantResults[0] == 0)
            {
                openCamera();
            }
            else if (!n2(Manifest.permission.CAMERA))
            {
                PermissionHelper.handlePermissionDenied(Manifest.permission.CAMERA);
            }
        }
    }



    @Override
    public void onBotCardImageClick(ChatMessage2 message)
    {
        // A missing meta, card or image is logged instead of thrown.
        try
        {
            ChatUtils.hideKeyboard(chatInputView.getMessageInput());
            Intent chatImageIntent = new Intent(V(), ViewBotCardImageActivity.class);
            chatImageIntent.putExtra("IMAGEDNAME", EmojiManager.getInstance().parse(ChatUtils.unescapeHtml(message.getDisplayName())).toString());
            chatImageIntent.putExtra("IMAGETIME", message.getTime());
            chatImageIntent.putExtra("IMAGEID", message.getId());
            chatImageIntent.putExtra("IMAGEURI", message.getMeta().getDisplayCard().getImage());
            o2(chatImageIntent);
        }
        catch (Exception e)
        {
            ChatUtils.logError(e);
        }
    }

    @Override
    public void onTimerTick(long time)
    {
        String hms = "";
        NumberFormat f = new DecimalFormat("00");
        // Seconds are shown only when hours are zero, and hours wrap at 24; for example, 3,725,000
        // ms gives "01:02 h", 65,000 ms gives "01:05 m", 120,000 ms gives "02 m" and 45,000 ms
        // gives "45 s".
        long hours = (time / 3600000) % 24;
        long minutes = (time / 60000) % 60;
        long seconds = (time / 1000) % 60;

        if (hours != 0)
        {
            hms = hms + f.format(hours);
        }
        if (minutes != 0)
        {
            if (hours != 0)
            {
                hms += ":";
            }
            hms = hms + f.format(minutes);
        }
        if (seconds != 0 && hours == 0)
        {
            if (minutes != 0)
            {
                hms += ":";
            }
            hms = hms + f.format(seconds);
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

    }

    @Override
    public void onEndChat()
    {
        // The chat is closed by visitor id, so chat must be loaded.
        ChatCloseTask chatCloseTask = new ChatCloseTask(chat.getVisitorId(), true);
        chatCloseTask.execute();
    }

    @Override
    public void hideBanner()
    {
        chatInputView.getBannerView().setVisibility(View.GONE);
    }

    @Override
    public void recalculateQueue()
    {
        chatInputView.getQueueBannerText().setText(m0().getString(R.string.livechat_chat_queue_banner_calculating));
        // The new queue start time is saved before the delayed restart, so the countdown and the
        // stored conversation share one start point.
        chat.setQueueStartTime(TimeUtils.getServerTime());
        ContentResolver contentResolver = LiveChatSdk.getInstance().getApplication().getContentResolver();
        ChatDatabase.INSTANCE.updateConversation(contentResolver, chat);

        // Restart the queue countdown once the new position had time to arrive
        new Timer().schedule(new TimerTask()
        {
            // This runs on the Timer's own thread; the countdown is posted to the UI thread and
            // skipped if O() has become null within the two seconds.
            @Override
            public void run()
            {
                if (O() != null)
                {
                    // Wait time is queue position times average wait; for example, position 3 with
                    // an average of 40 passes 120 to getWaitTime.
                    O().runOnUiThread(() -> startQueueCountdown(chat.getQueueStartTime(), ChatUtils.getWaitTime(chat.getQueuePosition() * chat.getAverageWaitTime())));
                }
            }
        }, 2000L);
    }

    @Override
    public void n1()
    {
        super.n1();
        // Unless the chat is in status 4, it is reloaded from SIQ_CONVERSATIONS by pkid so the
        // screen uses the stored row; if no row matches, the object held here is kept.
        ChatItem tempChat = chat;
        if (tempChat != null && tempChat.getStatus() != 4 && chat.getPkid()!= null && chat.getPkid().length() > 0)
        {
            ChatUtils.logDebug("UI | ChatFragment | onresume: pkid is not null");
            Cursor c = null;
            // The pkid goes through sqlEscapeString, which wraps it in single quotes and doubles
            // any quote inside it, so it is always read as one string literal.
            String query = "SELECT * FROM SIQ_CONVERSATIONS WHERE _id = " + DatabaseUtils.sqlEscapeString(chat.getPkid());
            try
            {
                c = ChatDatabase.INSTANCE.rawQuery(query);
                if (c.moveToFirst())
                {
                    chat = new ChatItem(c);
                }
            }
            catch (Exception e)
            {
                ChatUtils.logError(e);
            }
            finally
            {
                // The cursor is closed on every path, including when the query or the ChatItem
                // constructor throws.
                if (c != null)
                {
                    c.close();
                }
            }
        }

        refreshChatState();
        updateInputVisibility();

        if(chat == null || chat.getStatus() != 4)
        {
            // With no chat loaded, the window is marked open under "temp_chid", matching the id i1
            // uses when marking it closed.
            UiUtils.setChatWindowOpen(true, chat!=null ? chat.getChatId() : "temp_chid");
        }
        if(O() != null)
        {
            // Registered here and unregistered in i1; the two must stay paired so the receiver is
            // never left registered or removed twice.
            LocalBroadcastManager.getInstance(O()).registerReceiver(chatReceiver, new IntentFilter("receivelivechat"));
        }

        if (chat != null)
        {
            if (chat.getStatus() != 4)
            {
                ChatDatabase.INSTANCE.delete(LiveChatSdk.getInstance().getApplication().getContentResolver(), MessageContract.Conversation.CONTENT_URI, null, null);
                ChatSessionHelper.cancelNotifications(V());
                chat.setUnreadCount(0);
                ChatDatabase.INSTANCE.updateConversation(LiveChatSdk.getInstance().getApplication().getContentResolver(), chat);
                ChatUtils.notifyListener(LiveChatSdk.getInstance().getListener(), LiveChatSdk.SessionManager.getCurrent());
            }


            // Status 2 always starts the waiting countdown. Status 1, 5 or 2 also starts the queue
            // countdown while queued. The response countdown applies only to 1 or 5, and only with
            // a known created time and a positive timeout.
            if (chat.getStatus() == 2)
            {
                startWaitingCountdown(chat.getWaitingStartTime(), chat.getWaitingDuration());
            }
            if (chat.getStatus() == 1 || chat.getStatus() == 5 || chat.getStatus() == 2)
            {
                if (chat.isInQueue())
                {
                    startQueueCountdown(chat.getQueueStartTime(), ChatUtils.getWaitTime(chat.getQueuePosition()  * chat.getAverageWaitTime()));
                }
                else if(chat.getStatus() != 2 && chat.getCreatedTime()  > 0  && ChatUtils.getResponseTimeout() > 0)
                {
                    startResponseCountdown(chat.getCreatedTime(), ChatUtils.getResponseTimeout());
                }
            }
            if (chat.getDraft() != null && chat.getDraft().length()>0)
            {
                setTextAndCursorEnd(chatInputView.getMessageInput(), chat.getDraft());
            }
        }
    }

    @Override
    public void o1(Bundle savedInstanceState)
    {
        super.o1(savedInstanceState);
    }

    @Override
    public void afterTextChanged(Editable editable)
    {
        // This posts false after every edit, including text set when the draft is restored.
        postBooleanUpdate(false);
    }

}
