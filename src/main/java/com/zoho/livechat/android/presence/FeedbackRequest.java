/*
 * Sends the visitor's rating and comment for a conversation on a new thread and, only when the
 * server accepts them, writes both into the stored feedback card so that the chat screen shows
 * them. Failures are only logged, and the card is then left as it was.
 */
package com.zoho.livechat.android.presence;

import com.zoho.livechat.android.LiveChatSdk;
import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.model.MessageAttachment;
import com.zoho.livechat.android.model.ChatMessage;
import com.zoho.livechat.android.provider.ChatDatabase;
import com.zoho.livechat.android.settings.TimeUtils;

import java.util.HashMap;
import java.util.Hashtable;

/**
 * The visitor's feedback on an ended chat: a rating (1 unhappy, 2 neutral, 3 happy, 0 for none)
 * and a comment, sent on its own thread. Once the server has it, the chat's feedback card
 * (message "feedback_message_id") shows it.
 */
public class FeedbackRequest {

    private final String chatId, conversationId, comment;

    private final int rating;

    public FeedbackRequest(String chatId, String conversationId, int rating, String comment) {
        this.chatId = chatId;
        this.conversationId = conversationId;
        this.rating = rating;
        this.comment = comment;
    }

    /**
     * The thread is started per call; each call sends once and does not retry.
     */
    public void send() {
        new Thread(() -> {
            try {
                HashMap<String, String> params = new HashMap<>();
                params.put("rating", String.valueOf(rating));
                params.put("comment", comment);
                // Any 2xx counts as accepted; a 400, for example, skips the card update and
                // reports nothing.
                if (ChatServerCall.post("/conversations/" + conversationId + "/feedback", params).code / 100 == 2) {
                    // The card is found by its fixed message id, the one TimeUtils stores when a
                    // chat ends with feedback enabled; MSGID is unique, so the whole table holds
                    // only one such card.
                    ChatMessage card = ChatUtils.getMessage("feedback_message_id");
                    Hashtable<String, Object> feedback = new Hashtable<>();
                    feedback.put("rating", rating);
                    feedback.put("comment", comment);
                    // Replaces the card's attachment with a table of the rating (an Integer) and
                    // the comment.
                    card.setAttachment(new MessageAttachment(feedback));
                    // Matched by message id, so the existing card row is rewritten rather than a
                    // second one added.
                    ChatDatabase.INSTANCE.updateMessage(LiveChatSdk.getInstance().getContext().getContentResolver(), card);
                    TimeUtils.refreshChat(chatId);
                }
            } catch (Exception e) {
                ChatUtils.logException(e);
            }
        }).start();
    }

}
