package com.zoho.livechat.android.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.TestHost;
import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.model.ChatItem;
import com.zoho.livechat.android.model.ChatMessage;
import com.zoho.livechat.android.model.ChatMessageBuilder;
import com.zoho.livechat.android.provider.MessageContract;
import com.zoho.livechat.android.provider.MessageContract.MessageStatus;
import com.zoho.livechat.android.ui.attachment.CardActionListener;
import com.zoho.livechat.android.ui.attachment.CardClickListener;
import com.zoho.livechat.android.ui.chat.holders.InfoMessageViewHolder;
import com.zoho.livechat.android.ui.chat.holders.LogMessageViewHolder;
import com.zoho.livechat.android.ui.chat.holders.RequestLogViewHolder;
import com.zoho.livechat.android.ui.chat.holders.TextMessageViewHolder;
import com.zoho.livechat.android.ui.chat.holders.TypingViewHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Hashtable;
import java.util.ArrayList;
import java.util.List;

import stub.server.StandInChatServer;

@RunWith(RobolectricTestRunner.class)
public class ChatMessagesAdapterTest {

    private static final String SUGGESTIONS = "{\"suggestions\":[\"Yes\",\"No\"],\"input\":{\"type\":\"text\"},\"skippable\":true}";

    private StandInChatServer server;

    private ActivityController<AppCompatActivity> controller;

    private final ChatItem chat = new ChatItem("conv-1", "chid-1", "v1", 0, 2);

    private final List<String> events = new ArrayList<>();

    private RecyclerView list;

    private ChatMessagesAdapter adapter;

    @Before
    public void setUp() throws Exception {
        server = TestHost.startServer();
        TestHost.init(server, TestHost.APP_KEY);
        // The typing dots pulse forever: frames come only as the test moves the clock on
        ShadowChoreographer.setPaused(true);
        controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(R.style.LiveChatTheme);
        controller.setup();
        list = new RecyclerView(controller.get());
        list.setLayoutManager(new LinearLayoutManager(controller.get(), RecyclerView.VERTICAL, true));
        controller.get().setContentView(list);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        server.stop();
    }

    private void store(String id, int type, String sender, String name, String text, long time, String attachment, String meta) {
        boolean visitor = sender.startsWith("$");
        ContentValues values = new ChatMessageBuilder("conv-1", "chid-1", type, sender, time, time, (visitor ? MessageStatus.SENT : MessageStatus.DELIVERED).getValue())
                .setMessageId(id).setMessage(text).setSenderName(name).setVisitor(visitor).build().toContentValues();
        values.put("ATTACHMENT", attachment);
        values.put("META", meta);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MessageContract.ConversationTableUri.CONTENT_URI, values);
    }

    /** Shows the chat's stored messages, as the chat screen does, and lays the list out. */
    private void show() {
        if (adapter == null) {
            adapter = new ChatMessagesAdapter(ChatUtils.getMessages("chid-1", "conv-1"), chat, true, recorder(CardClickListener.class));
            adapter.setItemListener(recorder(CardActionListener.class));
            list.setAdapter(adapter);
        } else {
            adapter.updateMessages(ChatUtils.getMessages("chid-1", "conv-1"), chat, true);
        }
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, list.getMeasuredHeight());
    }

    /** A listener that writes down each call: the method, and its arguments (a message by its id). */
    private <T> T recorder(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            StringBuilder event = new StringBuilder(method.getName());
            for (Object arg : args == null ? new Object[0] : args) {
                event.append(' ').append(arg instanceof ChatMessage ? ((ChatMessage) arg).getMessageId() : arg);
            }
            events.add(event.toString());
            return null;
        }));
    }

    private View row(int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    private static void advance(int ms) {
        for (int i = 0; i < ms; i += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    private int visibility(int position, int id) {
        return row(position).findViewById(id).getVisibility();
    }

    @Test
    public void showsEachMessageInItsRowAndReportsTheTaps() {
        store("m-question", 1, "$conv-1", "Visitor", "Where is my order?", 1000, null, null);
        store("m-info", 5, "$conv-1", "Visitor", "", 2000, "{\"mode\":\"REOPEN\"}", null);
        store("m-answer", 2, "op-Ann", "Ann", "It ships today", 3000, null, null);
        store("m-logs", 2, "op-Ann", "Ann", "", 4000, "{\"type\":\"applogs\"}", null);
        store("m-form", 31, "form_sender", "Assistant", "Tell us about you", 5000, null, SUGGESTIONS);
        store("typing_chid-1", 2, "op-Ann", "Ann", "", 6000, null, null);
        assertEquals(6, ChatUtils.getMessages("temp_chid", "conv-1").size());
        show();

        assertTrue(list.findViewHolderForAdapterPosition(0) instanceof TypingViewHolder);
        assertEquals("Typing", text(0, R.id.siq_typing_text));
        assertTrue(list.findViewHolderForAdapterPosition(1) instanceof LogMessageViewHolder);
        assertEquals("Tell us about you", text(1, R.id.siq_log_info));
        assertEquals(View.GONE, visibility(1, R.id.siq_log_button));
        assertTrue(list.findViewHolderForAdapterPosition(2) instanceof RequestLogViewHolder);
        assertEquals("The operator asked for your app's logs, to look into your problem.", text(2, R.id.siq_log_info));
        assertTrue(list.findViewHolderForAdapterPosition(3) instanceof TextMessageViewHolder);
        assertEquals("It ships today", text(3, R.id.siq_msg_text));
        assertEquals("Ann", text(3, R.id.siq_sender_name));
        assertEquals(View.GONE, visibility(3, R.id.siq_msg_state_layout));
        assertTrue(list.findViewHolderForAdapterPosition(4) instanceof InfoMessageViewHolder);
        assertEquals("Chat reopened", text(4, R.id.siq_info_msg));
        assertTrue(list.findViewHolderForAdapterPosition(5) instanceof TextMessageViewHolder);
        assertEquals("Where is my order?", text(5, R.id.siq_msg_text));
        assertEquals("You", text(5, R.id.siq_sender_name));
        assertEquals("Sent", text(5, R.id.siq_msg_state_textview));

        row(3).findViewById(R.id.siq_msg_text).performLongClick();
        row(2).findViewById(R.id.siq_log_button).performClick();

        // The operator stops typing: the form's message is the latest and offers its buttons
        ChatUtils.removeTypingMessage("chid-1");
        show();
        assertTrue(list.findViewHolderForAdapterPosition(0) instanceof LogMessageViewHolder);
        row(0).findViewById(R.id.siq_log_button).performClick();
        ViewGroup chips = row(0).findViewById(R.id.siq_suggestion_flowlayout);
        assertEquals(View.VISIBLE, chips.getVisibility());
        assertEquals(2, chips.getChildCount());
        chips.getChildAt(0).findViewById(R.id.siq_suggestion_view).performClick();
        row(0).findViewById(R.id.siq_skip_view).performClick();

        assertEquals(5, events.size());
        assertEquals("onMessageLongClick m-answer", events.get(0));
        assertEquals("onRequestLogClicked", events.get(1));
        assertEquals("onLogClick", events.get(2));
        assertTrue(events.get(3).startsWith("onSuggestionSelected Yes {"));
        assertTrue(events.get(3).contains("type=suggestions") && events.get(3).contains("value=Yes"));
        assertTrue(events.get(4).startsWith("onSkipMessage - {") && events.get(4).contains("type=skip"));
    }

    @Test
    public void onlyTheLatestMessageOffersItsChipsAndKeepsItsInput() {
        store("m-bot", 2, "op-Ann", "Ann", "Shall I go on?", 1000, null, SUGGESTIONS);
        show();
        assertEquals(View.VISIBLE, visibility(0, R.id.siq_suggestion_flowlayout));
        Hashtable<String, String> typed = new Hashtable<>();
        typed.put("value", "maybe");
        adapter.setInputData(typed);
        show();
        assertEquals("maybe", adapter.getInputData().get("value"));

        store("m-reply", 1, "$conv-1", "Visitor", "Yes", 2000, null, null);
        show();
        assertEquals(View.GONE, visibility(1, R.id.siq_suggestion_flowlayout));
        assertEquals(View.GONE, visibility(1, R.id.siq_chat_card_bot_skip_layout));
        assertNull(adapter.getInputData());
    }

    @Test
    public void theTypingDotsStopWhenTheRowGoes() {
        store("m-answer", 2, "op-Ann", "Ann", "Let me check", 1000, null, null);
        store("typing_chid-1", 2, "op-Ann", "Ann", "", 2000, null, null);
        show();
        View dot = row(0).findViewById(R.id.siq_typing_circle1);
        advance(250);
        assertTrue(dot.getScaleX() > 1.2f);

        ChatUtils.removeTypingMessage("chid-1");
        show();
        assertEquals(1, adapter.getItemCount());
        advance(250);
        assertEquals(1f, dot.getScaleX(), 0f);
    }
}
