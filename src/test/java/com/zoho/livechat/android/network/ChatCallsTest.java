/*
 * Runs the SDK's chat network calls against a local chat server and checks what each leaves in the
 * chat database, on the server and in receivelivechat broadcasts. setUp starts and seeds the
 * server, inits the SDK, and registers a receiver that records each broadcast's message extra,
 * with " sentmail" appended when that flag is set. newChat stores a chat and its question under
 * the placeholder chat id temp_chid, as the chat screen does before any visit exists; addVisit
 * then sends it through AddVisitCallback and polls until the stored chat carries the server's own
 * chat id. Tests read results back through ChatUtils lookups by chat id or conversation id.
 */
package com.zoho.livechat.android.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.comm.pex.core.request.RequestError;
import com.zoho.livechat.android.comm.pex.core.request.Response;
import com.zoho.livechat.android.TestHost;
import com.zoho.livechat.android.country.AppState;
import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.country.VisitorTranscriptThread;
import com.zoho.livechat.android.model.DepartmentItem;
import com.zoho.livechat.android.model.ChatItem;
import com.zoho.livechat.android.model.FormMessage;
import com.zoho.livechat.android.model.ChatMessage;
import com.zoho.livechat.android.model.ChatMessageBuilder;
import com.zoho.livechat.android.presence.FormConfigFetcher;
import com.zoho.livechat.android.presence.LeaveMessageThread;
import com.zoho.livechat.android.presence.TranscriptMailThread;
import com.zoho.livechat.android.provider.ChatDatabase;
import com.zoho.livechat.android.provider.MessageContract;
import com.zoho.livechat.android.provider.MessageContract.MessageStatus;
import com.zoho.livechat.android.settings.UiUtils;
import com.zoho.livechat.android.ui.attachment.FormResultListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

import stub.server.StandInChatServer;

@RunWith(RobolectricTestRunner.class)
public class ChatCallsTest {

    /**
     * Fresh for each test and stopped in tearDown, or earlier by a test that needs a call to fail
     * to connect.
     */
    private StandInChatServer server;

    private ContentResolver resolver;

    /**
     * Broadcast messages in arrival order; TestHost.waitFor idles the main looper while polling,
     * which is what delivers them here.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = TestHost.startServer();
        TestHost.init(server, TestHost.APP_KEY);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getStringExtra("message") + (intent.getBooleanExtra("sentmail", false) ? " sentmail" : ""));
            }
        }, new IntentFilter("receivelivechat"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A new chat as the chat screen stores it before the visit is added, with the visitor's question. */
    private ChatItem newChat(String departmentId, String question) {
        // The random conversation id is what the chat is found by afterwards, since temp_chid is
        // the same for every chat not yet added.
        String conversationId = UUID.randomUUID().toString();
        ChatItem chat = new ChatItem(conversationId, "temp_chid", null, 1000L, 1);
        chat.setQuestion(question);
        chat.setDepartmentId(departmentId);
        ChatDatabase.INSTANCE.updateChat(resolver, chat);
        // The question is stored as a NOTSENT visitor message with id "q-" plus the conversation
        // id, so ChatUtils.getLastMessage("temp_chid") can hand it to AddVisitCallback.
        ChatDatabase.INSTANCE.updateMessage(resolver, new ChatMessageBuilder(conversationId, "temp_chid", 1, "$" + conversationId, 1000L, 1000L, MessageStatus.NOTSENT.getValue())
                .setMessage(question).setMessageId("q-" + conversationId).setVisitor(true).build());
        return chat;
    }

    private ChatItem addVisit(String departmentId, String question) throws Exception {
        ChatItem chat = newChat(departmentId, question);
        new AddVisitCallback(chat, ChatUtils.getLastMessage("temp_chid"), false, false).addVisit();
        // Waits up to TestHost's 10 s for the server's id to replace temp_chid, then reads the
        // chat again so the caller gets the updated row.
        TestHost.waitFor(() -> !"temp_chid".equals(ChatUtils.getChatByConversationId(chat.getConversationId()).getChatId()));
        return ChatUtils.getChatByConversationId(chat.getConversationId());
    }

    @Test
    public void addVisitStoresTheChatUnderTheServersIds() throws Exception {
        // d1 is the Sales department seeded with true; the visit opens with status 1, the question
        // turns SENT, and the server holds it as the chat's first message.
        ChatItem chat = addVisit("d1", "Where is my order?");
        assertEquals(server.getChatIds().get(0), chat.getChatId());
        assertEquals("Sales", chat.getDepartmentName());
        assertEquals(1, chat.getStatus());
        ChatMessage question = ChatUtils.getLastMessage(chat.getChatId());
        assertEquals("Where is my order?", question.getMessage());
        assertEquals(MessageStatus.SENT.getValue(), question.getStatus());
        assertEquals("Where is my order?", server.getMessages(chat.getChatId()).get(0).get("msg"));
        // The refreshchat broadcast may follow the stored result, so it is polled for rather than
        // checked at once.
        TestHost.waitFor(() -> events.contains("refreshchat"));
    }

    @Test
    public void offlineEmbedLeavesTheQuestionAsAMessage() throws Exception {
        // d2 is the department seeded with false; the visit still gets a chat id but with status
        // 3, and the question is still posted as the chat's first message.
        ChatItem chat = addVisit("d2", "Call me back");
        assertEquals(3, chat.getStatus());
        assertEquals("Call me back", server.getMessages(chat.getChatId()).get(0).get("msg"));
    }

    @Test
    public void aVisitTheServerRefusesOrFailsIsReported() throws Exception {
        ChatItem chat = newChat("d1", "Hello?");
        Hashtable<String, Object> refusal = new Hashtable<>();
        refusal.put("ERROR", "ACCESSDENIED");
        Hashtable<String, Object> reply = new Hashtable<>();
        // Hand-builds a 200 reply whose d list holds one objString map carrying ERROR
        // ACCESSDENIED, the shape AddVisitCallback reads a refusal from.
        reply.put("d", new ArrayList<>(Arrays.asList(new Hashtable<>(Collections.singletonMap("objString", refusal)))));
        // Calling onResponse directly means no request is made; only the callback's handling of
        // the reply is checked.
        new AddVisitCallback(chat, ChatUtils.getLastMessage("temp_chid"), false, false).onResponse(new Response(200, reply), true);
        // A refused visit marks the stored question FAILURE and broadcasts onInvalidOperation.
        assertEquals(MessageStatus.FAILURE.getValue(), ChatUtils.getLastMessage("temp_chid").getStatus());
        TestHost.waitFor(() -> events.contains("onInvalidOperation"));

        // A failed visit whose chat holds no message yet
        events.clear();
        // onFailure with a 500 and a null last message must still broadcast, covering a chat that
        // has nothing stored yet.
        new AddVisitCallback(new ChatItem("c-empty", "chid-empty", null, 1000L, 1), null, false, false).onFailure(new RequestError(500, ""));
        TestHost.waitFor(() -> events.contains("onInvalidOperation"));
    }

    @Test
    public void aLeaveMessageThatCannotReachTheServerIsReported() throws Exception {
        ChatItem chat = newChat("d2", "Call me back");
        // Stopping the server before the thread runs makes the leave-message request fail to
        // connect.
        server.stop();
        LeaveMessageThread thread = new LeaveMessageThread(ChatUtils.getAnnonId(), "Call me back", "d2", chat.getConversationId());
        thread.start();
        thread.join();
        TestHost.waitFor(() -> events.contains("onInvalidOperation"));
    }

    @Test
    public void nothingIsSentBeforeTheSdkIsConnected() throws Exception {
        UiUtils.getPreferences().edit().remove("screen_name").commit();
        // With screen_name removed from preferences the connection state is expected to read
        // DISCONNECTED.
        assertEquals(ConnectionManager.ConnectionState.DISCONNECTED, ConnectionManager.getConnectionState());
        ChatItem chat = newChat("d1", "Hello?");
        new AddVisitCallback(chat, ChatUtils.getLastMessage("temp_chid"), false, false).addVisit();
        Thread.sleep(300);
        // After the 300 ms wait the server has no chats and no ack key was stored, so the visit
        // was held back rather than sent and then failed.
        assertTrue(server.getChatIds().isEmpty());
        assertNull(AppState.getLastAckKey());
    }

    @Test
    public void transcriptsAreStoredInTheChat() throws Exception {
        ChatItem chat = addVisit("d1", "Where is my order?");
        // The operator's reply exists only on the server until TranscriptFetcher pulls it into the
        // local chat, with the operator's display name.
        server.postOperatorMessage(chat.getChatId(), "Ann", "Hi, let me check.");
        new TranscriptFetcher(chat.getConversationId(), chat.getChatId(), chat.getVisitorId(), null, 0).fetchTranscript();
        TestHost.waitFor(() -> "Hi, let me check.".equals(ChatUtils.getLastMessage(chat.getChatId()).getMessage()));
        assertEquals("Ann", ChatUtils.getLastMessage(chat.getChatId()).getDisplayName());

        server.postOperatorMessage(chat.getChatId(), "Ann", "It ships today.");
        VisitorTranscriptThread thread = new VisitorTranscriptThread(chat.getConversationId(), chat.getChatId(), chat.getChatId(), null, 0L, true, null);
        thread.start();
        // VisitorTranscriptThread is joined, so its result is checked straight away without
        // polling.
        thread.join();
        assertEquals("It ships today.", ChatUtils.getLastMessage(chat.getChatId()).getMessage());
        try (Cursor cursor = resolver.query(MessageContract.ConversationTableUri.CONTENT_URI, null, "CHATID=?", new String[]{chat.getChatId()}, null)) {
            // Three rows: the question and two operator messages, so the second fetch did not
            // store the first reply again.
            assertEquals(3, cursor.getCount());
        }
        // The chat row's last-message summary is updated too, not only the message table.
        assertTrue(ChatUtils.getChat(chat.getChatId()).getLastMessage().contains("It ships today."));
    }

    @Test
    public void formConfigurationGivesTheCurrentPrompt() throws Exception {
        // A field with empty text makes the SDK use its own localized prompt string for the name
        // field.
        server.addFormField("visitor_name", "", false);
        FormConfigFetcher fetcher = new FormConfigFetcher("avuid-1", "lsid-1");
        List<String> completed = new ArrayList<>();
        // The listener runs once the configuration is handled; execute does not block, hence the
        // wait.
        fetcher.setListener(() -> completed.add("done"));
        fetcher.execute();
        TestHost.waitFor(() -> !completed.isEmpty());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.livechat_messages_prechatform_conversation_name), AppState.getFormMessage().getMessage());
        assertEquals("visitor_name", AppState.getFormMessage().getMeta().getFieldName());
    }

    @Test
    public void answeringAFormPromptStoresTheNextPrompt() throws Exception {
        // Two fields, name then email, so answering the first should make the second the current
        // prompt.
        server.addFormField("visitor_name", "Your name?", false);
        server.addFormField("visitor_email", "Your email?", true);
        // No department, so the chat stays under temp_chid while the form runs.
        ChatItem chat = newChat(null, "Pricing");
        FormConfigFetcher fetcher = new FormConfigFetcher("avuid-2", "lsid-2");
        fetcher.execute();
        // Joined so the form configuration is in place before the first answer is sent.
        fetcher.join();
        List<Object> calls = new ArrayList<>();
        FormResultListener listener = new FormResultListener() {
            @Override
            public void onFormCompleted(String chatId) {
                calls.add("completed " + chatId);
            }

            @Override
            public void onDepartmentSelected(DepartmentItem department, String chatId) {
                calls.add(department.getName());
            }

            @Override
            public void onFormMessage(FormMessage message) {
                calls.add(message.getMessage());
            }
        };
        SendMessageThread name = new SendMessageThread(chat, "avuid-2", "Ann");
        name.setListener(listener);
        name.start();
        name.join();
        // Answering the name prompt stores the next prompt as a new message in the same temp_chid
        // chat.
        TestHost.waitFor(() -> "Your email?".equals(ChatUtils.getLastMessage("temp_chid").getMessage()));
        ChatMessage prompt = ChatUtils.getLastMessage("temp_chid");
        assertEquals("form_sender", prompt.getSender());
        assertEquals("Assistant", prompt.getDisplayName());
        // Form prompts are stored as messages from form_sender, shown as Assistant, with message
        // type 2.
        assertEquals(2, prompt.getMessageType());
        // The chat row's summary follows the new prompt too.
        assertTrue(ChatUtils.getChat("temp_chid").getLastMessage().contains("Your email?"));

        // The server's error reply to a wrong address leaves the prompt as it was
        SendMessageThread typo = new SendMessageThread(chat, "avuid-2", "ann");
        typo.start();
        typo.join();
        assertEquals("Your email?", AppState.getFormMessage().getMessage());

        SendMessageThread email = new SendMessageThread(chat, "avuid-2", "ann@example.com");
        email.setListener(listener);
        email.start();
        email.join();
        TestHost.waitFor(() -> calls.size() == 2);
        // The listener saw the email prompt from the name answer, then completion with temp_chid
        // since no visit was added; the typo send added nothing.
        assertEquals(Arrays.asList("Your email?", "completed temp_chid"), calls);
        // With the form done, the chat takes the first department
        assertEquals("d1", ChatUtils.getChat("temp_chid").getDepartmentId());
    }

    @Test
    public void transcriptIsMailedAndARefusedAddressReported() throws Exception {
        ChatItem chat = addVisit("d1", "Where is my order?");
        List<String> results = new ArrayList<>();
        TranscriptMailThread mail = new TranscriptMailThread(chat.getChatId(), chat.getConversationId(), new ArrayList<>(Arrays.asList("ann@example.com", "bob@example.com")), (chatId, code) -> results.add(chatId + " " + code));
        mail.start();
        mail.join();
        TestHost.waitFor(() -> events.contains("refreshchat sentmail"));
        // Both addresses go in one request; the server records a single mail under the
        // conversation id with the addresses joined, and the receiver sees refreshchat with
        // sentmail set.
        assertEquals(Arrays.asList(chat.getConversationId() + " -> ann@example.com, bob@example.com"), server.getSentMails());

        TranscriptMailThread refused = new TranscriptMailThread(chat.getChatId(), chat.getConversationId(), new ArrayList<>(Arrays.asList("not-an-address")), (chatId, code) -> results.add(chatId + " " + code));
        refused.start();
        refused.join();
        // Only the refused send called back, with the chat id and code 1005, so a successful mail
        // does not use this callback.
        assertEquals(Arrays.asList(chat.getChatId() + " 1005"), results);
        // The refused send left the server's mail log at the one earlier mail.
        assertEquals(1, server.getSentMails().size());
    }

    @Test
    public void chatIdsAreRequested() throws Exception {
        ChatItem chat = addVisit("d1", "Where is my order?");
        // Ids go as one comma-separated string, including one the server does not know; the server
        // records each separately, in order.
        new ChatIdsRequester().requestChatIds(chat.getChatId() + ",chid-unknown");
        TestHost.waitFor(() -> server.getRequestedChatIds().size() == 2);
        assertEquals(Arrays.asList(chat.getChatId(), "chid-unknown"), server.getRequestedChatIds());
    }
}
