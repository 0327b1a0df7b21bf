package com.zoho.livechat.android.country;

import android.text.TextUtils;

import com.zoho.livechat.android.LiveChatSdk;
import com.zoho.livechat.android.model.ChatMessage;
import com.zoho.livechat.android.model.ChatMessageBuilder;
import com.zoho.livechat.android.presence.ChatSendTask;
import com.zoho.livechat.android.provider.ChatDatabase;
import com.zoho.livechat.android.provider.MessageContract.MessageStatus;
import com.zoho.livechat.android.settings.TimeUtils;

import java.util.ArrayList;

/**
 * The options the visitor picks in the multi-select dialog, and their sending as the visitor's
 * answer.
 */
public class OptionStore {

    private static final ArrayList<String> options = new ArrayList<>();

    public static ArrayList<String> getOptions() {
        return options;
    }

    /**
     * Stores the chosen options as the visitor's message ("a, b") in the server's chat chatId and
     * sends it, then clears the choice.
     */
    public static void submitOptions(String conversationId, String chatId, ArrayList<String> chosen) {
        long time = TimeUtils.getCurrentTime();
        ChatMessage message = new ChatMessageBuilder(conversationId, chatId, 1, ChatUtils.getVisitorId(), time, time, MessageStatus.NOTSENT.getValue())
                .setMessage(TextUtils.join(", ", chosen))
                .setSenderName(ChatUtils.getVisitorName())
                .setMessageId(String.valueOf(time))
                .setVisitor(true)
                .build();
        ChatDatabase.INSTANCE.updateMessage(LiveChatSdk.getInstance().getContext().getContentResolver(), message);
        options.clear();
        new ChatSendTask(chatId, message, null, chatId).start();
    }

}
