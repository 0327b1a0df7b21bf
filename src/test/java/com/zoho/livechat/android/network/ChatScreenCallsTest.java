/*
 * Exercises the tasks and threads the chat screen uses to send, end, transfer and annotate chats,
 * plus what the server pushes over the realtime channel, checking state on both the server and the
 * SDK's side. setUp registers a receivelivechat receiver that records each broadcast as its
 * message, chid and optional endchat or typing suffix, then starts and seeds the server and inits
 * the SDK. startChat stores a chat in d1 under temp_chid and sends its question through
 * MessageSender, returning once the stored chat carries the server's chat id. Most tests build on
 * that chat, then check the server's records through its getters and the local ones through
 * ChatUtils.
 */
package com.zoho.livechat.android.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zoho.livechat.android.TestHost;
import com.zoho.livechat.android.constants.ChatTransferError;
import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.country.OptionStore;
import com.zoho.livechat.android.messaging.MessageSender;
import com.zoho.livechat.android.model.ChatItem;
import com.zoho.livechat.android.model.ChatMessage;
import com.zoho.livechat.android.model.ChatMessageBuilder;
import com.zoho.livechat.android.presence.ChatSendTask;
import com.zoho.livechat.android.presence.ChatTransferTask;
import com.zoho.livechat.android.presence.ConsentRequest;
import com.zoho.livechat.android.presence.DraftSaveTask;
import com.zoho.livechat.android.presence.EndChatTask;
import com.zoho.livechat.android.provider.ChatDatabase;
import com.zoho.livechat.android.provider.MessageContract.MessageStatus;
import com.zoho.livechat.android.settings.TimeUtils;
import com.zoho.livechat.android.settings.UiUtils;
import com.zoho.livechat.android.tasks.FormSubmitTask;
import com.zoho.livechat.android.tasks.ProactiveQuestionThread;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import stub.server.StandInChatServer;

/**
 * The chat screen's calls to the chat server, and the realtime channel, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatScreenCallsTest {

    private StandInChatServer server;

    private ContentResolver resolver;

    /**
     * Entries read like "refreshchat <chid> endchat" or "ontyping <chid> typing=true", so tests
     * match whole strings; synchronized so adds from any thread are seen while the test polls.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    /**
     * Callbacks from transfer and form tasks recorded as chat id and code.
     */
    private final List<String> failures = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        // Registered first: the realtime channel's first broadcast may follow init at once
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // String concatenation turns a missing chid into "null", giving entries such as
                // "wmsconnect null".
                events.add(intent.getStringExtra("message") + " " + intent.getStringExtra("chid")
                        + (intent.hasExtra("endchat") ? " endchat" : "") + (intent.hasExtra("typing") ? " typing=" + intent.getBooleanExtra("typing", false) : ""));
            }
        }, new IntentFilter("receivelivechat"));
        server = TestHost.startServer();
        TestHost.init(server, TestHost.APP_KEY);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A visitor's message as the chat screen stores it before sending; of equal times, the last stored is the latest. */
    private ChatMessage storedMessage(String conversationId, String chatId, String text) {
        // The sender is "$" plus the anonymous id, the form the server later reports as sender;
        // the random message id lets a test match the message on the server by msgid.
        ChatMessage message = new ChatMessageBuilder(conversationId, chatId, 1, "$" + ChatUtils.getAnnonId(), 1000L, 1000L, MessageStatus.NOTSENT.getValue())
                .setMessage(text).setMessageId(UUID.randomUUID().toString()).setVisitor(true).build();
        ChatDatabase.INSTANCE.updateMessage(resolver, message);
        return message;
    }

    /** A new chat in Sales, started with its question through MessageSender. */
    private ChatItem startChat(String question) throws Exception {
        String conversationId = UUID.randomUUID().toString();
        ChatItem chat = new ChatItem(conversationId, "temp_chid", null, 1000L, 1);
        chat.setQuestion(question);
        chat.setDepartmentId("d1");
        ChatDatabase.INSTANCE.updateChat(resolver, chat);
        // With the chat still under temp_chid, MessageSender adds the visit with this message as
        // its question instead of sending into an existing chat.
        new MessageSender(chat, storedMessage(conversationId, "temp_chid", question), false, false).send();
        TestHost.waitFor(() -> !"temp_chid".equals(ChatUtils.getChatByConversationId(conversationId).getChatId()));
        return ChatUtils.getChatByConversationId(conversationId);
    }

    private Map<String, Object> lastServerMessage(String chatId) {
        List<Map<String, Object>> messages = server.getMessages(chatId);
        // Assumes the server holds at least one message for the chat.
        return messages.get(messages.size() - 1);
    }

    @Test
    public void messageSenderStartsAPlaceholderChatThenSendsIntoIt() throws Exception {
        ChatItem chat = startChat("Where is my order?");
        assertEquals(server.getChatIds().get(0), chat.getChatId());
        assertEquals("Where is my order?", lastServerMessage(chat.getChatId()).get("msg"));

        ChatMessage next = storedMessage(chat.getConversationId(), chat.getChatId(), "It was due Monday");
        // With a real chat id, MessageSender sends into the existing chat; the poll watches the
        // stored status turn SENT.
        new MessageSender(chat, next, false, false).send();
        TestHost.waitFor(() -> ChatUtils.getLastMessage(chat.getChatId()).getStatus() == MessageStatus.SENT.getValue());
        assertEquals("It was due Monday", lastServerMessage(chat.getChatId()).get("msg"));
    }

    @Test
    public void aMessageIntoAnEndedChatIsSentAndReopensIt() throws Exception {
        ChatItem chat = startChat("Hello");
        server.endChat(chat.getChatId());
        // The chat was ended on the server just before, so this checks a send is still accepted
        // there.
        ChatSendTask task = new ChatSendTask(chat.getChatId(), storedMessage(chat.getConversationId(), chat.getChatId(), "One more thing"), null, chat.getChatId());
        task.start();
        task.join();
        assertEquals(MessageStatus.SENT.getValue(), ChatUtils.getLastMessage(chat.getChatId()).getStatus());
        assertEquals("One more thing", lastServerMessage(chat.getChatId()).get("msg"));
        assertEquals("$" + ChatUtils.getAnnonId(), lastServerMessage(chat.getChatId()).get("sender"));
        // The server sets the chat back to status 1, while the local chat reaches 1 only
        // asynchronously, hence the wait.
        assertEquals(1, server.getChatStatus(chat.getChatId()));
        TestHost.waitFor(() -> ChatUtils.getChat(chat.getChatId()).getStatus() == 1);
    }

    @Test
    public void aSendTheServerRefusesIsMarkedFailure() throws Exception {
        // No such chat on the server or locally; the task is joined, so the FAILURE status is
        // checked right away.
        ChatSendTask task = new ChatSendTask("chid-gone", storedMessage("conv-gone", "chid-gone", "Anyone?"), null, "chid-gone");
        task.start();
        task.join();
        assertEquals(MessageStatus.FAILURE.getValue(), ChatUtils.getLastMessage("chid-gone").getStatus());
    }

    @Test
    public void theOperatorsSideArrivesThroughTheRealtimeChannel() throws Exception {
        ChatItem chat = startChat("Hello?");
        String chatId = chat.getChatId();
        server.postOperatorMessage(chatId, "Ann", "Hi, I'm Ann.");
        server.setOperatorTyping(chatId, true);
        // Both the message and the typing flag are pushed by the server; waiting for the typing
        // broadcast, posted second, comes before checking the chat went to status 2 with the
        // operator as attender.
        TestHost.waitFor(() -> events.contains("ontyping " + chatId + " typing=true"));
        ChatItem stored = ChatUtils.getChat(chatId);
        assertEquals(2, stored.getStatus());
        assertEquals("Ann", stored.getAttenderName());
        assertEquals("Hi, I'm Ann.", ChatUtils.getLastMessage(chatId).getMessage());
        assertEquals("Ann", ChatUtils.getLastMessage(chatId).getDisplayName());
        // A wmsconnect broadcast with no chid shows the realtime channel connected.
        assertTrue(events.contains("wmsconnect null"));

        server.endChat(chatId);
        // Ending on the server arrives as refreshchat with endchat, and the local chat becomes
        // status 4.
        TestHost.waitFor(() -> events.contains("refreshchat " + chatId + " endchat"));
        assertEquals(4, ChatUtils.getChat(chatId).getStatus());
    }

    @Test
    public void aPendingTaskWaitsUntilTheSdkIsConnected() throws Exception {
        String screenName = ChatUtils.getScreenName();
        // The saved screen name is put back later, since its absence is what holds the pending
        // task back.
        UiUtils.getPreferences().edit().remove("screen_name").commit();
        List<String> ran = Collections.synchronizedList(new ArrayList<>());
        TimeUtils.addPendingTask(() -> ran.add("ran"));
        Thread.sleep(1500);
        // Not run after 1.5 s; restoring screen_name then lets it run.
        assertTrue(ran.isEmpty());
        UiUtils.getPreferences().edit().putString("screen_name", screenName).commit();
        TestHost.waitFor(() -> !ran.isEmpty());
    }

    @Test
    public void theVisitorEndsTheChat() throws Exception {
        ChatItem chat = startChat("Hello");
        new EndChatTask().execute(chat.getChatId());
        // Both statuses are checked straight after execute, so the end call completes before it
        // returns; only the broadcast is awaited.
        assertEquals(4, server.getChatStatus(chat.getChatId()));
        assertEquals(4, ChatUtils.getChat(chat.getChatId()).getStatus());
        TestHost.waitFor(() -> events.contains("refreshchat " + chat.getChatId() + " endchat"));
    }

    @Test
    public void aTransferWithNoOneOnlineFails() throws Exception {
        ChatItem chat = startChat("A human, please");
        // d2 is the department seeded with false; the server refuses the transfer and the callback
        // gets NO_ONLINE_USER_IN_DEPARTMENT's code.
        new ChatTransferTask(chat.getChatId(), "d2", chat.getChatId(), (chatId, code) -> failures.add(chatId + " " + code)).execute();
        TestHost.waitFor(() -> !failures.isEmpty());
        assertEquals(Arrays.asList(chat.getChatId() + " " + ChatTransferError.NO_ONLINE_USER_IN_DEPARTMENT.code), failures);
    }

    @Test
    public void theVisitorsDraftReachesTheServerUntilTypingIsCancelled() throws Exception {
        ChatItem chat = startChat("Hello");
        new DraftSaveTask(chat.getChatId(), "I also wan", null, chat.getChatId()).send();
        // A partial text reaches the server as the visitor's draft; cancelTyping then clears it
        // there to an empty string.
        TestHost.waitFor(() -> "I also wan".equals(server.getVisitorDraft(chat.getChatId())));
        TimeUtils.cancelTyping();
        TestHost.waitFor(() -> "".equals(server.getVisitorDraft(chat.getChatId())));
    }

    @Test
    public void theTranslationConsentIsRecorded() throws Exception {
        ChatItem chat = startChat("Hola");
        new ConsentRequest(chat.getConversationId(), "es", false).send();
        // The request carries the conversation id, but the server records the consent per chat,
        // here as the language and "declined".
        TestHost.waitFor(() -> "es declined".equals(server.getTranslationConsent(chat.getChatId())));
    }

    @Test
    public void aFormFieldReachesTheChatAndAGoneConversationIsReported() throws Exception {
        ChatItem chat = startChat("Pricing");
        new FormSubmitTask("visitor_email", chat.getVisitorId(), "ann@example.com", chat.getChatId(), chat.getConversationId(), (chatId, code) -> failures.add(chatId + " " + code)).execute();
        // A valid submit stores the field under the chat on the server without calling the failure
        // callback.
        TestHost.waitFor(() -> "ann@example.com".equals(server.getFormFields(chat.getChatId()).get("visitor_email")));
        new FormSubmitTask("visitor_email", null, "bob@example.com", "chid-gone", "conv-gone", (chatId, code) -> failures.add(chatId + " " + code)).execute();
        TestHost.waitFor(() -> !failures.isEmpty());
        // A submit for an unknown chat and conversation calls back with the chat id and 1404, and
        // the earlier submit added nothing.
        assertEquals(Arrays.asList("chid-gone 1404"), failures);
    }

    @Test
    public void aReplyToAProactiveChatMakesItWaitForAnOperator() throws Exception {
        String conversationId = UUID.randomUUID().toString();
        // A proactive chat sits under trigger_temp_chid with status 7 and no department.
        ChatItem chat = new ChatItem(conversationId, "trigger_temp_chid", null, 1000L, 7);
        chat.setQuestion("Yes, tell me more");
        ChatDatabase.INSTANCE.updateChat(resolver, chat);
        ChatMessage reply = storedMessage(conversationId, "trigger_temp_chid", "Yes, tell me more");
        ProactiveQuestionThread thread = new ProactiveQuestionThread("Yes, tell me more", reply.getMessageId(), "trigger_temp_chid", conversationId);
        thread.start();
        thread.join();
        ChatItem stored = ChatUtils.getChatByConversationId(conversationId);
        // The reply makes the server create the chat: the stored row takes the server's id and
        // status 1 on both sides.
        assertEquals(server.getChatIds().get(0), stored.getChatId());
        assertEquals(1, stored.getStatus());
        assertEquals(1, server.getChatStatus(stored.getChatId()));
        assertEquals(MessageStatus.SENT.getValue(), ChatUtils.getLastMessage(stored.getChatId()).getStatus());
        // The reply is sent under its own stored message id and marked SENT.
        assertEquals(reply.getMessageId(), lastServerMessage(stored.getChatId()).get("msgid"));
    }

    @Test
    public void chosenOptionsAreSentAsTheVisitorsAnswer() throws Exception {
        ChatItem chat = startChat("Which colours?");
        OptionStore.getOptions().addAll(Arrays.asList("Red", "Blue"));
        // Options are gathered in OptionStore's list and submitted for the chat; submitting
        // empties that list.
        OptionStore.submitOptions(chat.getConversationId(), chat.getChatId(), OptionStore.getOptions());
        assertTrue(OptionStore.getOptions().isEmpty());
        TestHost.waitFor(() -> ChatUtils.getLastMessage(chat.getChatId()).getStatus() == MessageStatus.SENT.getValue());
        // The chosen options go as one visitor message, joined by a comma and a space.
        assertEquals("Red, Blue", lastServerMessage(chat.getChatId()).get("msg"));
    }
}
