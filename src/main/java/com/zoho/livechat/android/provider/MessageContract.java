package com.zoho.livechat.android.provider;

import android.net.Uri;

/**
 * The chats and messages that ChatProvider serves, and the states of a message.
 */
public class MessageContract {

    /** The chats. */
    public static class ChatTableUri {
        public static final Uri CONTENT_URI = ChatDatabase.uri(ChatDatabase.CHATS);
    }

    /** The notifications of the chats' new messages. */
    public static class Conversation {
        public static final Uri CONTENT_URI = ChatDatabase.uri(ChatDatabase.NOTIFICATIONS);
    }

    /** The messages of the chats. */
    public static class ConversationTableUri {
        public static final Uri CONTENT_URI = ChatDatabase.uri(ChatDatabase.MESSAGES);
    }

    public enum MessageStatus {
        SENDING(1), SENT(2), DELIVERED(3), FAILURE(4), NOTSENT(5), ONPROGRESS(6);

        private final int value;

        MessageStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

}
