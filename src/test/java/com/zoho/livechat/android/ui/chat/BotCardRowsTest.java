package com.zoho.livechat.android.ui.chat;

import static com.zoho.livechat.android.Screens.idle;
import static com.zoho.livechat.android.Screens.layOut;
import static com.zoho.livechat.android.Screens.shownText;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.LiveChatSdk;
import com.zoho.livechat.android.R;
import com.zoho.livechat.android.TestHost;
import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.listeners.SalesIQCustomActionListener;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stub.server.StandInChatServer;

/**
 * The rows of the bot's cards in the chat screen: a reused row, and a client action's time-out.
 */
@RunWith(RobolectricTestRunner.class)
public class BotCardRowsTest {

    private StandInChatServer server;

    private ActivityController<ChatActivity> controller;

    private String chatId;

    @Before
    public void setUp() throws Exception {
        server = new StandInChatServer(TestHost.APP_KEY, TestHost.ACCESS_KEY);
        server.addDepartment("d1", "Sales", true);
        server.setSetting("chat_enabled", true);
        server.start();
        TestHost.init(server, TestHost.APP_KEY);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("chid", "temp_chid");
        controller = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        ((TextView) controller.get().findViewById(R.id.siq_chat_input)).setText("Hello?");
        idle();
        controller.get().findViewById(R.id.siq_chat_send).performClick();
        TestHost.waitFor(() -> server.getChatIds().size() == 1 && ChatUtils.getChat(server.getChatIds().get(0)) != null);
        chatId = server.getChatIds().get(0);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        server.stop();
    }

    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static Map<String, Object> url(String label) {
        return obj("type", "url", "label", label, "name", label, "link", "https://example.com/" + label);
    }

    private RecyclerView list() {
        return layOut(controller.get().findViewById(R.id.siq_chat_list));
    }

    /** The list's row that shows the text, or null. */
    private View row(String text) {
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shownText(list.getChildAt(i)).contains(text + "\n")) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private void post(String text, Map<String, Object> payload) throws Exception {
        server.postBotMessage(chatId, text, payload);
        TestHost.waitFor(() -> row(text) != null);
    }

    /** The inner list of the row's view that has the id, laid out. */
    private static RecyclerView inner(View row, int id) {
        return layOut((RecyclerView) row.findViewById(id));
    }

    @Test
    public void aReusedRowShowsNothingOfTheCardItShowedBefore() throws Exception {
        Map<String, Object> link = obj("text", "Docs", "url", "https://example.com/docs");
        post("Try asking", obj("type", "suggestions", "card", obj("suggestions", Arrays.asList(obj("text", "Opening hours")))));
        post("Read more", obj("type", "links", "card", obj("links", Arrays.asList(link), "actions", Arrays.asList(url("More")))));
        post("A lamp", obj("type", "single-product", "card", obj("title", "Lamp",
                "images", Arrays.asList(obj("image", "https://example.com/1.png", "id", "i1")), "actions", Arrays.asList(url("Buy")))));
        post("Our lamps", obj("type", "multiple-product", "card", obj("cards", Arrays.asList(
                obj("id", "p1", "title", "Desk lamp", "actions", Arrays.asList(url("View"), url("Buy")))))));
        post("Anything else?", obj("type", "suggestions"));
        post("See also", obj("type", "links", "card", obj("links", Arrays.asList(link))));
        post("A plain lamp", obj("type", "single-product", "card", obj("title", "Plain")));
        post("More lamps", obj("type", "multiple-product", "card", obj("cards", Arrays.asList(
                obj("id", "p2", "title", "Floor lamp", "actions", Arrays.asList(url("View"))), obj("id", "p3", "title", "Wall lamp")))));
        // Each earlier row is bound to the next card of its kind, as the list does when it reuses a row
        String[][] pairs = {{"Try asking", "Anything else?"}, {"Read more", "See also"}, {"A lamp", "A plain lamp"}, {"Our lamps", "More lamps"}};
        View[] rows = new View[pairs.length];
        int[] positions = new int[pairs.length];
        for (int i = 0; i < pairs.length; i++) {
            rows[i] = row(pairs[i][0]);
            positions[i] = list().getChildAdapterPosition(row(pairs[i][1]));
        }
        RecyclerView list = list();
        for (int i = 0; i < pairs.length; i++) {
            list.getAdapter().bindViewHolder(list.getChildViewHolder(rows[i]), positions[i]);
        }
        assertEquals(0, ((ViewGroup) rows[0].findViewById(R.id.siq_phrases_flowlayout)).getChildCount());
        assertEquals(View.GONE, rows[1].findViewById(R.id.siq_chat_card_links_actionlist_parent).getVisibility());
        assertEquals(0, inner(rows[2], R.id.siq_chat_card_images_list).getChildCount());
        assertEquals(0, inner(rows[2], R.id.siq_chat_card_actions_list).getChildCount());
        RecyclerView products = inner(rows[3], R.id.siq_chat_card_images_list);
        RecyclerView.ViewHolder product = products.findViewHolderForAdapterPosition(0);
        assertEquals(1, inner(product.itemView, R.id.siq_chat_card_actions_list).getChildCount());
        // The floor lamp's row is reused for the wall lamp, which has no action
        products.getAdapter().bindViewHolder(product, 1);
        assertEquals(0, inner(product.itemView, R.id.siq_chat_card_actions_list).getChildCount());
    }

    /** The first product's action row of the card that shows the text, laid out anew. */
    private View productAction(String text) {
        RecyclerView.ViewHolder product = inner(row(text), R.id.siq_chat_card_images_list).findViewHolderForAdapterPosition(0);
        return inner(product.itemView, R.id.siq_chat_card_actions_list).getChildAt(0);
    }

    @Test
    public void aProductsActionTappedAgainAfterItsResultHasItsWholeTime() throws Exception {
        List<SalesIQCustomActionListener> callbacks = new ArrayList<>();
        LiveChatSdk.ClientActionRegistry.registerActions("trace");
        LiveChatSdk.ClientActionRegistry.setActionHandler((request, callback) -> callbacks.add(callback));
        post("Your parcels", obj("type", "multiple-product", "card", obj("cards", Arrays.asList(obj("id", "p1", "title", "Parcel",
                "actions", Arrays.asList(obj("type", "client_action", "label", "Trace", "name", "trace", "clientaction_name", "trace")))))));
        productAction("Your parcels").findViewById(R.id.siq_chat_card_actions_parent).performClick();
        productAction("Your parcels");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        callbacks.get(0).onSuccess("On its way");
        assertEquals("On its way\n", shownText(productAction("Your parcels")));
        productAction("Your parcels").findViewById(R.id.siq_chat_card_actions_parent).performClick();
        productAction("Your parcels");
        // 31 s after the first tap, 21 s after the second: still waiting for the host app
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertEquals(View.VISIBLE, productAction("Your parcels").findViewById(R.id.siq_chat_card_action_progressbar).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("Timed out\n", shownText(productAction("Your parcels")));
    }
}
