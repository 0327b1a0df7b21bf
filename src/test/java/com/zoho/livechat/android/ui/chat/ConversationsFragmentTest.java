/*
 * Robolectric tests of ConversationsFragment, the tab that lists the visitor's stored chats. Each
 * test starts the test chat server through TestHost with a 60-second waiting timeout, inits the
 * SDK against it, and writes chats straight into the chat table through the content resolver.
 * openTab hosts the fragment in a plain AppCompatActivity, and list lays out its RecyclerView so
 * that rows get bound and can be read. One test checks the rows' order, text and the chat a tap
 * opens. The others start real chats on the server, backdate their waiting start, and advance the
 * main looper to see whether the wait closes a chat or leaves it open.
 */
package com.zoho.livechat.android.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.TestHost;
import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.model.ChatItem;
import com.zoho.livechat.android.model.ChatMessageBuilder;
import com.zoho.livechat.android.network.AddVisitCallback;
import com.zoho.livechat.android.provider.ChatDatabase;
import com.zoho.livechat.android.provider.MessageContract;
import com.zoho.livechat.android.provider.MessageContract.MessageStatus;
import com.zoho.livechat.android.ui.activities.ChatActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import stub.server.StandInChatServer;

@RunWith(RobolectricTestRunner.class)
public class ConversationsFragmentTest {

    private StandInChatServer server;

    private ContentResolver resolver;

    private ActivityController<AppCompatActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = TestHost.startServer();
        // startWaitingChat's 45 seconds and the looper advances below are measured against this
        // 60-second timeout.
        server.setSetting("waiting_timeout", 60);
        // Blocks for up to 5 s (100 × 50 ms) until the SDK has stored its app_id.
        TestHost.init(server, TestHost.APP_KEY);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    @After
    public void tearDown() {
        // Pausing unregisters the tab's receiver, which would outlive the test otherwise
        controller.pause().stop().destroy();
        server.stop();
    }

    private AppCompatActivity openTab() {
        controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set before setup() runs onCreate, so the fragment inflates under the SDK's
        // theme.
        controller.get().setTheme(R.style.LiveChatTheme);
        AppCompatActivity activity = controller.setup().get();
        // commitNow attaches the fragment synchronously, so its views exist when this returns.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ConversationsFragment()).commitNow();
        return activity;
    }

    private static RecyclerView list(AppCompatActivity activity) {
        RecyclerView list = activity.findViewById(R.id.siq_conversations_list);
        // Without a measure and layout pass the RecyclerView binds no rows, and
        // findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, list.getMeasuredHeight());
        return list;
    }

    private static String rowText(RecyclerView list, int position, int id) {
        // Only rows bound by the last layout have a view holder, so position must be one of them.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    private void storeChat(String conversationId, String chatId, int status, String question, String attenderName) {
        ChatItem chat = new ChatItem(conversationId, chatId, "v1", 0, status);
        chat.setQuestion(question);
        ContentValues values = chat.toContentValues();
        // The attender name, when one is given, becomes the row's title in the first test; without
        // it the question does.
        values.put("ATTENDER_NAME", attenderName);
        resolver.insert(MessageContract.ChatTableUri.CONTENT_URI, values);
    }

    @Test
    public void listsTheStoredChatsNewestFirstAndOpensTheTappedOne() throws Exception {
        AppCompatActivity activity = openTab();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.siq_conversations_emptystate).getVisibility());

        // The status 3 chat is expected to read "Missed chat", and the status 2 chat is expected
        // to read "Ongoing".
        storeChat("conv-old", "chid-old", 3, "Where is my order?", null);
        ChatUtils.updateLastMessage("conv-old", "chid-old", 1000L, "Where is my order?", "Visitor", null, true);
        storeChat("conv-new", "chid-new", 2, "Can I pay later?", "Ann");
        ChatUtils.updateLastMessage("conv-new", "chid-new", 2000L, "Yes, within 30 days", "Ann", null, false);
        // Inserting rows alone does not refresh the tab. This broadcast does, and idling the
        // looper delivers it.
        Intent refresh = new Intent("receivelivechat").putExtra("message", "refreshchatlist");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(refresh);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.GONE, activity.findViewById(R.id.siq_conversations_emptystate).getVisibility());
        RecyclerView list = list(activity);
        // The chat whose last message has time 2000 comes before the one with 1000, so it is row
        // 0.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Ann", rowText(list, 0, R.id.siq_conversation_title));
        assertEquals("Yes, within 30 days", rowText(list, 0, R.id.siq_conversation_subtext));
        assertEquals("Ongoing", rowText(list, 0, R.id.siq_conversation_status));
        assertEquals("Where is my order?", rowText(list, 1, R.id.siq_conversation_title));
        assertEquals("Missed chat", rowText(list, 1, R.id.siq_conversation_subtext));

        // The tap starts ChatActivity with the tapped chat's id under the "chid" extra.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("chid-new", opened.getStringExtra("chid"));
    }

    /** Starts the visitor's chat with that question; it has waited 45 of its 60 seconds for an operator. */
    private String startWaitingChat(String conversationId, String question) throws Exception {
        // The chat starts under the id temp_chid, and the stored row keeps that id until the
        // server's answer to addVisit replaces it. waitFor polls for that change.
        ChatItem chat = new ChatItem(conversationId, "temp_chid", null, 1000L, 1);
        chat.setQuestion(question);
        chat.setDepartmentId("d1");
        ChatDatabase.INSTANCE.updateChat(resolver, chat);
        ChatDatabase.INSTANCE.updateMessage(resolver, new ChatMessageBuilder(conversationId, "temp_chid", 1, "$" + conversationId, 1000L, 1000L, MessageStatus.NOTSENT.getValue())
                .setMessage(question).setMessageId("q-" + conversationId).setVisitor(true).build());
        new AddVisitCallback(chat, ChatUtils.getLastMessage("temp_chid"), false, false).addVisit();
        TestHost.waitFor(() -> !"temp_chid".equals(ChatUtils.getChatByConversationId(conversationId).getChatId()));
        String chatId = ChatUtils.getChatByConversationId(conversationId).getChatId();
        // The server holds the new chat at status 1, the status these tests treat as waiting.
        assertEquals(1, server.getChatStatus(chatId));
        ContentValues waiting = new ContentValues();
        // Backdating the start by 45 s leaves 15 s of the 60-second timeout.
        waiting.put("WAITING_START_TIME", System.currentTimeMillis() - 45000L);
        resolver.update(MessageContract.ChatTableUri.CONTENT_URI, waiting, "CONVID=?", new String[]{conversationId});
        return chatId;
    }

    @Test
    public void aWaitingChatWhoseWaitRunsOutIsClosedAsMissed() throws Exception {
        String chatId = startWaitingChat("conv-wait", "Is anyone there?");

        AppCompatActivity activity = openTab();
        assertEquals("Waiting for an operator to answer", rowText(list(activity), 0, R.id.siq_conversation_subtext));
        // Advancing 20 s passes the remaining 15 s. The closing then runs on the SDK's threads, so
        // waitFor polls for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));

        // Status 3, both stored and on the server, is the missed chat whose row reads "Missed
        // chat".
        TestHost.waitFor(() -> ChatUtils.getChat(chatId).getStatus() == 3);
        assertEquals(3, server.getChatStatus(chatId));
        TestHost.waitFor(() -> "Missed chat".equals(rowText(list(activity), 0, R.id.siq_conversation_subtext)));
    }

    @Test
    public void aRowReusedForAQueuedChatShowsItsPlaceAndLeavesItOpen() throws Exception {
        String queued = startWaitingChat("conv-queue", "Any news?");
        startWaitingChat("conv-wait", "Is anyone there?");
        // The first chat is third in the queue, and its department has no name; the other has just begun to wait
        ContentValues inQueue = new ContentValues();
        inQueue.put("IN_QUEUE", 1);
        inQueue.put("QUEUE_POSITION", 3);
        inQueue.putNull("DEPTNAME");
        resolver.update(MessageContract.ChatTableUri.CONTENT_URI, inQueue, "CONVID=?", new String[]{"conv-queue"});
        ContentValues waiting = new ContentValues();
        // conv-wait's wait restarts now, so its full 60 seconds lie ahead.
        waiting.put("WAITING_START_TIME", System.currentTimeMillis());
        resolver.update(MessageContract.ChatTableUri.CONTENT_URI, waiting, "CONVID=?", new String[]{"conv-wait"});

        RecyclerView list = list(openTab());
        // Both chats are stored with time 1000, so the test finds the waiting chat's row by its
        // title rather than relying on their order.
        int waitingRow = "Is anyone there?".equals(rowText(list, 0, R.id.siq_conversation_title)) ? 0 : 1;
        // The waiting chat's row, with its countdown running, is reused for the queued chat
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(waitingRow);
        // Rebinds the waiting chat's holder to the queued chat's position, as scrolling would when
        // a row is reused.
        list.getAdapter().bindViewHolder(row, 1 - waitingRow);
        // Queue position 3 is shown padded to two digits: "03".
        assertEquals("Your place in the queue: 03", ((TextView) row.itemView.findViewById(R.id.siq_conversation_subtext)).getText().toString());

        // 65 s passes the 60 s that the reused row's countdown had, and the sleep gives the SDK's
        // threads time to act. The queued chat must still be at status 1 both locally and on the
        // server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
        Thread.sleep(1000);
        assertEquals(1, ChatUtils.getChat(queued).getStatus());
        assertEquals(1, server.getChatStatus(queued));
    }
}
