/*
 * Drives the chat activity under Robolectric against a StandInChatServer that each test starts for
 * itself. Each test configures departments, opens the activity with a "chid" extra, types through
 * the shared Screens helpers, then waits with TestHost.waitFor until the client's stored chat and
 * the server's records agree. startServer has to run before anything else, because it also
 * initializes the SDK against that server. open keeps its controller so tearDown can destroy the
 * activity before the server is stopped.
 */
package com.zoho.livechat.android.ui.activities;

import static com.zoho.livechat.android.Screens.find;
import static com.zoho.livechat.android.Screens.idle;
import static com.zoho.livechat.android.Screens.listText;
import static com.zoho.livechat.android.Screens.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.text.TextWatcher;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.TestHost;
import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.model.ChatItem;
import com.zoho.livechat.android.model.ChatMessage;
import com.zoho.livechat.android.provider.MessageContract.MessageStatus;
import com.zoho.livechat.android.ui.chat.ChatFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import stub.server.StandInChatServer;

/**
 * The chat screen as a visitor uses it, against the stand-in chat server.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatScreenTest {

    /**
     * Created by startServer; tearDown stops it without a null check, so every test must call
     * startServer before anything can fail.
     */
    private StandInChatServer server;

    /**
     * Only the most recently opened activity: open overwrites it, so a test that opens a second
     * screen has to destroy the first one itself, as
     * anOperatorsReplyShowsInTheChatOpenedFromItsRow does.
     */
    private ActivityController<ChatActivity> controller;

    @After
    public void tearDown() {
        // Null when a test fails before opening any activity; otherwise the activity is taken
        // through pause, stop and destroy before the server is stopped.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    /** A server whose departments are given as id, name, online; chats enabled. */
    private void startServer(Object... departments) throws Exception {
        // Built with TestHost's app and access keys, the same APP_KEY that TestHost.init later
        // hands to the SDK.
        server = new StandInChatServer(TestHost.APP_KEY, TestHost.ACCESS_KEY);
        // The varargs are read in triples of String id, String name and Boolean online. For
        // example, ("d1", "Sales", true, "d3", "Billing", true) adds departments at i = 0 and i =
        // 3. A wrong type throws ClassCastException, and a length that is not a multiple of three
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < departments.length; i += 3) {
            server.addDepartment((String) departments[i], (String) departments[i + 1], (Boolean) departments[i + 2]);
        }
        // Settings and departments are set before start, and the SDK is pointed at the running
        // server last.
        server.setSetting("chat_enabled", true);
        server.start();
        TestHost.init(server, TestHost.APP_KEY);
    }

    private ChatActivity open(String chatId) {
        // "temp_chid" is the id the tests pass for a chat that does not exist yet;
        // aNewChatOpensEmpty shows that no chat is stored under it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("chid", chatId);
        // setup() takes the activity through create, start and resume, and the new controller
        // replaces any earlier one in the field.
        controller = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    /** Starts a chat with the question in the only online department and waits for the server's chat. */
    private ChatActivity startChat(String question) throws Exception {
        // The first question sent from the "temp_chid" screen is what creates the chat, so the
        // wait below decides when the chat exists.
        ChatActivity activity = open("temp_chid");
        send(activity, question);
        // Holds until the server has exactly one chat id and the client can look that chat up by
        // the same id, so serverChat() finds it afterwards.
        TestHost.waitFor(() -> server.getChatIds().size() == 1 && ChatUtils.getChat(server.getChatIds().get(0)) != null);
        return activity;
    }

    /**
     * Assumes the server has a chat: with none, get(0) throws IndexOutOfBoundsException. Returns
     * the client's ChatItem for the server's first chat id, which can be null until the client has
     * stored it.
     */
    private ChatItem serverChat() {
        return ChatUtils.getChat(server.getChatIds().get(0));
    }

    @Test
    public void aNewChatOpensEmpty() throws Exception {
        // A new chat shows an empty list and an enabled, shown input, and stores nothing under
        // "temp_chid".
        startServer("d1", "Sales", true);
        ChatActivity activity = open("temp_chid");
        assertEquals("Chat", activity.getSupportActionBar().getTitle().toString());
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.siq_chat_list)).getAdapter().getItemCount());
        View input = activity.findViewById(R.id.siq_chat_input);
        assertTrue(input.isShown() && input.isEnabled());
        assertNull(ChatUtils.getChat("temp_chid"));
    }

    @Test
    public void aQuestionStartsAChatWithTheOnlyDepartment() throws Exception {
        // With one online department, no picker dialog appears, and the question becomes the
        // server's first message for the chat, under that department.
        startServer("d1", "Sales", true);
        startChat("Where is my parcel?");
        assertNull(ShadowDialog.getLatestDialog());
        // The question is the client's last message; the wait lasts until its status equals
        // MessageStatus.SENT's value.
        TestHost.waitFor(() -> {
            ChatMessage question = ChatUtils.getLastMessage(serverChat().getChatId());
            return question != null && question.getStatus() == MessageStatus.SENT.getValue();
        });
        assertEquals("Sales", serverChat().getDepartmentName());
        assertEquals("Where is my parcel?", server.getMessages(serverChat().getChatId()).get(0).get("msg"));
    }

    @Test
    public void severalOnlineDepartmentsAreOfferedAndThePickedOneTakesTheChat() throws Exception {
        // Two online departments make the first send open an AlertDialog that lists both.
        startServer("d1", "Sales", true, "d3", "Billing", true);
        ChatActivity activity = open("temp_chid");
        send(activity, "My invoice is wrong");
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // find searches the dialog's view tree for its ListView.
        ListView departments = find(picker.getWindow().getDecorView(), ListView.class);
        assertEquals(2, departments.getCount());
        // Position 1 is the second department added, Billing, which the created chat then carries;
        // the dialog is dismissed afterwards.
        shadowOf(departments).performItemClick(1);
        idle();
        // The chat is created only after the pick, so the same wait as in startChat runs here.
        TestHost.waitFor(() -> server.getChatIds().size() == 1 && ChatUtils.getChat(server.getChatIds().get(0)) != null);
        assertEquals("Billing", serverChat().getDepartmentName());
        assertFalse(picker.isShowing());
    }

    @Test
    public void aTextInAnOngoingChatIsSentAndMarkedSent() throws Exception {
        startServer("d1", "Sales", true);
        ChatActivity activity = startChat("Hello?");
        // The visitor's second message is sent only after the chat's status has become 2 following
        // the operator's reply.
        server.postOperatorMessage(serverChat().getChatId(), "Ann", "Hi, how can I help?");
        TestHost.waitFor(() -> serverChat().getStatus() == 2);
        send(activity, "Where is my parcel?");
        // Text and status are checked in one condition, so an earlier last message that is already
        // SENT cannot end the wait early.
        TestHost.waitFor(() -> "Where is my parcel?".equals(ChatUtils.getLastMessage(serverChat().getChatId()).getMessage())
                && ChatUtils.getLastMessage(serverChat().getChatId()).getStatus() == MessageStatus.SENT.getValue());
        assertTrue(server.getMessages(serverChat().getChatId()).stream().anyMatch(m -> "Where is my parcel?".equals(m.get("msg"))));
        // The input is cleared once the message has gone.
        assertEquals("", ((TextView) activity.findViewById(R.id.siq_chat_input)).getText().toString());
    }

    @Test
    public void theInputWatchesItsTextOnceHoweverOftenTheChatRefreshes() throws Exception {
        startServer("d1", "Sales", true);
        ChatActivity activity = startChat("Hello?");
        // A second operator message after the first makes the chat refresh again while the
        // activity is open.
        server.postOperatorMessage(serverChat().getChatId(), "Ann", "Hi, how can I help?");
        TestHost.waitFor(() -> serverChat().getStatus() == 2);
        server.postOperatorMessage(serverChat().getChatId(), "Ann", "Still there?");
        TestHost.waitFor(() -> listText(activity).contains("Still there?"));
        // Reads TextView's private mListeners list by reflection; exactly one entry may be the
        // ChatFragment, however many refreshes happened.
        List<TextWatcher> watchers = ReflectionHelpers.getField(activity.findViewById(R.id.siq_chat_input), "mListeners");
        assertEquals(1, watchers.stream().filter(w -> w instanceof ChatFragment).count());
    }

    @Test
    public void anOperatorsReplyShowsInTheChatOpenedFromItsRow() throws Exception {
        startServer("d1", "Sales", true);
        startChat("Hello?");
        // Destroyed here because the next open replaces the controller, and tearDown would then
        // never destroy this first activity.
        controller.pause().stop().destroy();
        // Reopened with the server's chat id instead of "temp_chid", so the existing chat is
        // loaded.
        ChatActivity activity = open(serverChat().getChatId());
        server.postOperatorMessage(serverChat().getChatId(), "Ann", "Hi, how can I help?");
        // The earlier question and the new reply both show, and the title becomes the operator's
        // name.
        TestHost.waitFor(() -> listText(activity).contains("Hi, how can I help?"));
        assertTrue(listText(activity).contains("Hello?"));
        assertEquals("Ann", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void endingTheChatFromItsMenuEndsIt() throws Exception {
        startServer("d1", "Sales", true);
        ChatActivity activity = startChat("Hello?");
        String chatId = serverChat().getChatId();
        server.postOperatorMessage(chatId, "Ann", "Hi!");
        // The status must reach 2 before the menu is used.
        TestHost.waitFor(() -> serverChat().getStatus() == 2);
        // Clicks the menu item with id 2, then confirms the AlertDialog it opens with its positive
        // button.
        shadowOf(activity).clickMenuItem(2);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The client's status reaches 4, the server reports 4 for the same chat, and the input bar
        // is removed with GONE.
        TestHost.waitFor(() -> ChatUtils.getChat(chatId).getStatus() == 4);
        assertEquals(4, server.getChatStatus(chatId));
        TestHost.waitFor(() -> activity.findViewById(R.id.siq_chat_input_bar).getVisibility() == View.GONE);
    }

    @Test
    public void anEmptyMessageIsNotSent() throws Exception {
        startServer("d1", "Sales", true);
        ChatActivity activity = open("temp_chid");
        // Three spaces only: no chat may appear on either side.
        send(activity, "   ");
        // Nothing can be awaited for something that must not happen, so the test sleeps a fixed
        // 300 ms and idles before checking that nothing was created.
        Thread.sleep(300);
        idle();
        assertNull(ChatUtils.getChat("temp_chid"));
        assertTrue(server.getChatIds().isEmpty());
        // Also checks that the send view has no OnClickListener attached on a new chat.
        assertFalse(activity.findViewById(R.id.siq_chat_send).hasOnClickListeners());
    }
}
