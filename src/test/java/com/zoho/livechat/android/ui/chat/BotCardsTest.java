/*
 * Checks how the chat activity renders bot cards and sends the visitor's answers, against a
 * StandInChatServer with one online department. setUp starts a chat and keeps its id. Each test
 * posts cards with postBotMessage, finds the row showing the card's text, and acts through clicks,
 * touches, dialogs or fragments. It then reads the reply back with getLastCardAnswer. Payloads are
 * ordered maps built by obj, and list or object values in a reply's meta are compared as JSON
 * strings.
 */
package com.zoho.livechat.android.ui.chat;

import static com.zoho.livechat.android.Screens.idle;
import static com.zoho.livechat.android.Screens.layOut;
import static com.zoho.livechat.android.Screens.shownText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.LiveChatSdk;
import com.zoho.livechat.android.R;
import com.zoho.livechat.android.ViewBotCardImageActivity;
import com.zoho.livechat.android.TestHost;
import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.listeners.SalesIQCustomActionListener;
import com.zoho.livechat.android.model.ChatMessage;
import com.zoho.livechat.android.model.ChatMessageBuilder;
import com.zoho.livechat.android.settings.UiUtils;
import com.zoho.livechat.android.ui.activities.ArticlesActivity;
import com.zoho.livechat.android.ui.activities.ChatActivity;
import com.zoho.livechat.android.ui.activities.SalesIQActivity;
import com.zoho.livechat.android.ui.chat.holders.SelectionCardViewHolder;
import com.zoho.livechat.android.ui.chat.holders.DropdownCardViewHolder;
import com.zoho.livechat.android.ui.chat.holders.MessageViewHolder;
import com.zoho.livechat.android.ui.customviews.slider.RangeSeekBar;
import com.zoho.livechat.android.ui.fragments.CalendarFragment;
import com.zoho.livechat.android.ui.fragments.LocationFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stub.server.Json;
import stub.server.StandInChatServer;

/**
 * The bot's cards in the chat screen, answered as a visitor does, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class BotCardsTest {

    /**
     * Started in setUp with department d1 online and chats enabled; stopped in tearDown.
     */
    private StandInChatServer server;

    /**
     * The chat activity every test works in; tearDown destroys it.
     */
    private ActivityController<ChatActivity> controller;

    /**
     * The activity from setUp; a test that opens another screen keeps and destroys that screen's
     * controller itself.
     */
    private ChatActivity activity;

    /**
     * The server's id for the chat started in setUp; every post and answer lookup uses it.
     */
    private String chatId;

    @Before
    public void setUp() throws Exception {
        server = new StandInChatServer(TestHost.APP_KEY, TestHost.ACCESS_KEY);
        server.addDepartment("d1", "Sales", true);
        server.setSetting("chat_enabled", true);
        server.start();
        TestHost.init(server, TestHost.APP_KEY);
        // The chat starts from "temp_chid" just as a visitor's does: text typed, then the send
        // view clicked.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("chid", "temp_chid");
        controller = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        activity = controller.get();
        ((TextView) activity.findViewById(R.id.siq_chat_input)).setText("Hello?");
        // Runs queued main-thread work after the text is set and before the click.
        idle();
        activity.findViewById(R.id.siq_chat_send).performClick();
        // Holds until the server has exactly one chat and the client has stored it under the same
        // id.
        TestHost.waitFor(() -> server.getChatIds().size() == 1 && ChatUtils.getChat(server.getChatIds().get(0)) != null);
        chatId = server.getChatIds().get(0);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        server.stop();
    }

    /**
     * Builds a map from alternating keys and values. LinkedHashMap keeps the given order, and map
     * equality ignores order, so obj("type", "name", "value", "Ann Lee") equals a reply meta
     * holding the same two pairs. An odd count throws ArrayIndexOutOfBoundsException, and a
     * non-String key throws ClassCastException.
     */
    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private RecyclerView list() {
        // Laid out through Screens.layOut on every call, since new cards change which rows exist.
        return layOut(activity.findViewById(R.id.siq_chat_list));
    }

    /** The bot posts the card; returns its row once the chat shows it. */
    private View postCard(String text, Map<String, Object> payload) throws Exception {
        // Polls row(text) until a row shows the text. If another row already shows the same text,
        // the wait ends at once and that earlier row is returned.
        server.postBotMessage(chatId, text, payload);
        TestHost.waitFor(() -> row(text) != null);
        return row(text);
    }

    /** The list's row that shows the text, or null. */
    private View row(String text) {
        // Scans only the list's current child views, meaning rows that are laid out, and returns
        // the first one showing the text as a whole, not as part of a longer text.
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Depth-first list of the texts of shown TextViews under the view. isShown also requires every
     * ancestor to be visible, so a hidden error or label contributes nothing.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static void click(View row, int id) {
        // Throws NullPointerException if the row has no view with the id; the idle afterwards lets
        // the click's effects run.
        row.findViewById(id).performClick();
        idle();
    }

    /** Waits until the server has the visitor's answer with the text, and the chat shows it; returns its meta. */
    private Map<String, Object> answer(String text) throws Exception {
        // Waits first for the server's last card answer to carry the text as "msg", then for the
        // chat to show a row with that text.
        TestHost.waitFor(() -> server.getLastCardAnswer(chatId) != null && text.equals(server.getLastCardAnswer(chatId).get("msg")));
        TestHost.waitFor(() -> row(text) != null);
        // The meta map of that answer; the cast is unchecked.
        return (Map<String, Object>) server.getLastCardAnswer(chatId).get("meta");
    }

    /** Types into the card's field and presses its send button; returns the error shown, or null. */
    private static String submit(View card, int field, int button, String value) {
        ((EditText) card.findViewById(field)).setText(value);
        // The error is read after the click. A hidden error view yields null even if it still
        // holds an older message.
        click(card, button);
        TextView error = card.findViewById(R.id.siq_chat_card_input_errorview);
        return error.isShown() ? error.getText().toString() : null;
    }

    @Test
    public void inputCardsRefuseBadValuesAndSendGoodOnes() throws Exception {
        // The name card refuses two spaces with its own error, then sends the trimmed-in-place
        // value Ann Lee with meta type name.
        View name = postCard("Your name?", obj("type", "name", "input", obj("placeholder", "Name")));
        assertEquals("Enter your name", submit(name, R.id.siq_chat_card_input_name_edittext, R.id.siq_chat_card_input_send_button, "  "));
        submit(name, R.id.siq_chat_card_input_name_edittext, R.id.siq_chat_card_input_send_button, "Ann Lee");
        assertEquals(obj("type", "name", "value", "Ann Lee"), answer("Ann Lee"));

        // This error text comes from the payload's errors list, and "ann@" is refused with it.
        View email = postCard("Your email?", obj("type", "email", "input", obj("errors", Arrays.asList("That is no email"))));
        assertEquals("That is no email", submit(email, R.id.siq_chat_card_input_email_edittext, R.id.siq_chat_card_input_send_button, "ann@"));
        submit(email, R.id.siq_chat_card_input_email_edittext, R.id.siq_chat_card_input_send_button, "ann@example.com");
        assertEquals("email", answer("ann@example.com").get("type"));

        View url = postCard("Your site?", obj("type", "url", "input", obj()));
        assertEquals("Enter a valid web address", submit(url, R.id.siq_chat_card_input_url_edittext, R.id.siq_chat_card_input_send_button, "not a site"));
        submit(url, R.id.siq_chat_card_input_url_edittext, R.id.siq_chat_card_input_send_button, "https://example.com");
        assertEquals("url", answer("https://example.com").get("type"));

        View password = postCard("Your password?", obj("type", "password", "input", obj()));
        // The password card's send view is the generic card button, not the input send button used
        // by the other cards.
        assertEquals("Enter the password", submit(password, R.id.siq_chat_card_input_password_edittext, R.id.siq_chat_card_button, ""));
        submit(password, R.id.siq_chat_card_input_password_edittext, R.id.siq_chat_card_button, "s3cret");
        // The chat shows eight asterisks, though s3cret has six characters, while the meta value
        // carries the typed password.
        assertEquals(obj("type", "password", "value", "s3cret"), answer("********"));
    }

    /** The latest dialog's list, laid out, with its rows. */
    private static RecyclerView dialogList(int id) {
        // The latest dialog must be the one holding the list with this id.
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(id);
        // Lays out at 480 px wide and at most 8000 px high, so all rows of a dialog list are bound
        // and withText can find each one.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, list.getMeasuredHeight());
        return list;
    }

    /** The view that takes taps on the first text under the root that reads text. */
    private static View withText(View root, String text) {
        // On a TextView whose text matches exactly, climbs up until a view has a click listener
        // and returns that view. If none has one, the climb stops at the topmost View, and
        // clicking that may do nothing.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            View view = root;
            while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
                view = (View) view.getParent();
            }
            return view;
        }
        // Searches children depth-first and returns the first match, so the earliest matching text
        // in layout order wins.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = withText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void aPhoneCardTakesItsCountryCodeFromThePicker() throws Exception {
        View phone = postCard("Your phone?", obj("type", "phone", "input", obj()));
        // The country-code view opens a dialog with a search field and a country list.
        click(phone, R.id.siq_chat_card_input_ccode);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.siq_chat_card_input_phone_countries_search)).setText("India");
        idle();
        RecyclerView countries = dialogList(R.id.siq_chat_card_input_phone_countries);
        // Typing India filters the list, and picking the row "India(+91)" puts +91 on the card.
        withText(countries, "India(+91)").performClick();
        idle();
        assertEquals("+91", ((TextView) phone.findViewById(R.id.siq_chat_card_input_ccode_text)).getText().toString());
        // Two digits are refused as a phone number.
        assertEquals("Enter a valid phone number", submit(phone, R.id.siq_chat_card_input_phone_edittext, R.id.siq_chat_card_input_send_button, "12"));
        submit(phone, R.id.siq_chat_card_input_phone_edittext, R.id.siq_chat_card_input_send_button, "9876543210");
        // The sent value joins the code and the digits, "+91" + "9876543210" = "+919876543210",
        // with meta type tel.
        assertEquals(obj("type", "tel", "value", "+919876543210"), answer("+919876543210"));
    }

    @Test
    @Config(qualifiers = "en-rGB")
    public void withoutASimAPhoneCardTakesTheDevicesCountryCode() throws Exception {
        // The network country is set to empty, so the card falls back to the en-GB locale from
        // @Config and shows +44.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("");
        View phone = postCard("Your phone?", obj("type", "phone", "input", obj()));
        assertEquals("+44", ((TextView) phone.findViewById(R.id.siq_chat_card_input_ccode_text)).getText().toString());
    }

    @Test
    public void aDropdownSendsThePickedValues() throws Exception {
        // A multiple dropdown with three labelled options whose values are "0", "1" and "2".
        View card = postCard("Which plans?", obj("type", "dropdown", "input", obj("multiple", true, "placeholder", "Plans",
                "options", Arrays.asList(obj("label", "Basic", "value", "0"), obj("label", "Pro", "value", "1"), obj("label", "Team", "value", "2")))));
        click(card, R.id.siq_chat_card_dropdown_parent);
        RecyclerView options = dialogList(R.id.siq_dialog_dropdown_recyclerview);
        // withText finds each label inside the dialog's list, and the two taps pick Basic and
        // Team.
        withText(options, "Basic").performClick();
        withText(options, "Team").performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.siq_dialog_dropdown_submit).performClick();
        idle();
        // The chat text joins the picked labels with ", ".
        Map<String, Object> meta = answer("Basic, Team");
        assertEquals("drop-down", meta.get("type"));
        // The meta value is a JSON array of the labels, not of the values "0" and "2".
        assertEquals("[\"Basic\",\"Team\"]", meta.get("value"));
    }

    /** The text of the view with the id in each child of the parent. */
    private static List<String> labels(ViewGroup parent, int id) {
        // Throws ClassCastException or NullPointerException if a child has no TextView with the
        // id.
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < parent.getChildCount(); i++) {
            labels.add(((TextView) parent.getChildAt(i).findViewById(id)).getText().toString());
        }
        return labels;
    }

    /** The labels of the open drop-down's chips. */
    private static List<String> chips() {
        // Reads the latest dialog, so it must run while the dropdown dialog is the newest one.
        return labels(ShadowDialog.getLatestDialog().findViewById(R.id.siq_dropdown_flowlayout), R.id.siq_dropdown_chipview_text);
    }

    private static void submitDropdown() {
        ShadowDialog.getLatestDialog().findViewById(R.id.siq_dialog_dropdown_submit).performClick();
        idle();
    }

    @Test
    public void aDropdownsPreselectedOptionGivesWayToAnotherPickOrItsChipsCancel() throws Exception {
        // A single-choice dropdown whose payload lists Pro first and preselected, then Basic, then
        // Team.
        View single = postCard("Which plan?", obj("type", "dropdown", "input", obj("multiple", false, "options", Arrays.asList(
                obj("label", "Pro", "value", "1", "selected", true), obj("label", "Basic", "value", "0"), obj("label", "Team", "value", "2")))));
        click(single, R.id.siq_chat_card_dropdown_parent);
        RecyclerView options = dialogList(R.id.siq_dialog_dropdown_recyclerview);
        // Shown as Basic, Pro, Team rather than in payload order.
        assertEquals(Arrays.asList("Basic", "Pro", "Team"), labels(options, R.id.siq_dropdown_label_name));
        withText(options, "Team").performClick();
        idle();
        // Picking Team in a single-choice dropdown replaces the preselected Pro, leaving one chip.
        assertEquals(Arrays.asList("Team"), chips());
        submitDropdown();
        // Only Team is sent, as the JSON array ["Team"].
        assertEquals("[\"Team\"]", answer("Team").get("value"));

        View multiple = postCard("Which plans?", obj("type", "dropdown", "input", obj("multiple", true, "options", Arrays.asList(
                obj("label", "Basic", "value", "0", "selected", true), obj("label", "Pro", "value", "1")))));
        click(multiple, R.id.siq_chat_card_dropdown_parent);
        // Fetched again because the second card opens a dialog with its own list.
        options = dialogList(R.id.siq_dialog_dropdown_recyclerview);
        // In a multiple dropdown, the preselected Basic starts as a chip.
        assertEquals(Arrays.asList("Basic"), chips());
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.siq_dropdown_flowlayout)).getChildAt(0).findViewById(R.id.siq_dropdown_chipview_icon).performClick();
        idle();
        assertEquals(Arrays.asList(), chips());
        withText(options, "Pro").performClick();
        submitDropdown();
        // Only Pro is sent after Basic's chip was removed.
        assertEquals("[\"Pro\"]", answer("Pro").get("value"));
    }

    @Test
    public void aRecycledChoiceOrDropdownCardKeepsNothingOfTheCardBefore() throws Exception {
        // Holder of a multiple-select card whose options are objects with text and id.
        MessageViewHolder colours = (MessageViewHolder) list().getChildViewHolder(postCard("Which colours?", obj("type", "multiple-select",
                "input", obj("options", Arrays.asList(obj("text", "Red", "id", "r"), obj("text", "Blue", "id", "b"))))));
        // Plain string options, posted second so it becomes the chat's last message.
        postCard("Pick some", obj("type", "multiple-select", "input", obj("options", Arrays.asList("Tea", "Milk"))));
        // Binds the first card's holder to the second card's message, as a reused row would be.
        colours.bind(ChatUtils.getChat(chatId), ChatUtils.getLastMessage(chatId), true);
        withText(colours.itemView, "Tea").performClick();
        click(colours.itemView, R.id.siq_chat_card_button);
        // Only Tea is sent, with nothing kept of the Red and Blue options.
        assertEquals("[\"Tea\"]", answer("Tea").get("value"));

        // Holder of a single dropdown whose one option, Pro, is preselected.
        DropdownCardViewHolder plans = (DropdownCardViewHolder) list().getChildViewHolder(postCard("Which plan?", obj("type", "dropdown",
                "input", obj("options", Arrays.asList(obj("label", "Pro", "value", "0", "selected", true))))));
        postCard("Which sizes?", obj("type", "dropdown", "input", obj("multiple", true, "options", Arrays.asList(obj("label", "Small", "value", "0")))));
        // Rebinds that dropdown holder to the later multiple dropdown, the chat's last message.
        plans.bindCardData(ChatUtils.getChat(chatId), ChatUtils.getLastMessage(chatId), true, true);
        click(plans.itemView, R.id.siq_chat_card_dropdown_parent);
        withText(dialogList(R.id.siq_dialog_dropdown_recyclerview), "Small").performClick();
        // Only Small is a chip; the earlier card's preselected Pro is gone.
        assertEquals(Arrays.asList("Small"), chips());
    }

    @Test
    public void optionsSuggestionsAndChoiceCardsSendWhatIsPicked() throws Exception {
        // A single-select card sends as soon as an option is tapped, with meta type select.
        View single = postCard("Pick one", obj("type", "single-select", "input", obj("options", Arrays.asList("Red", "Blue"))));
        withText(single, "Blue").performClick();
        idle();
        assertEquals("select", answer("Blue").get("type"));

        // A multiple-select card collects taps and sends only when the card button is pressed.
        View multiple = postCard("Pick some", obj("type", "multiple-select", "input", obj("options", Arrays.asList("Tea", "Milk", "Sugar"))));
        withText(multiple, "Tea").performClick();
        withText(multiple, "Sugar").performClick();
        idle();
        click(multiple, R.id.siq_chat_card_button);
        // The text joins the picks in tap order, and the value is their JSON array.
        assertEquals(obj("type", "multiple-select", "value", "[\"Tea\",\"Sugar\"]"), answer("Tea, Sugar"));

        // A suggestion sends its text as the value.
        View phrases = postCard("Try asking", obj("type", "suggestions", "card", obj("suggestions", Arrays.asList(obj("text", "Opening hours")))));
        withText(phrases, "Opening hours").performClick();
        idle();
        assertEquals("Opening hours", answer("Opening hours").get("value"));
    }

    /** Touches the slider where its tick of the index (of count) lies. */
    private static void slideTo(RangeSeekBar slider, int index, int count) {
        // Ticks are spread between the thumb radius, taken as 10 dp, at each end. For example, a
        // 400 px slider with a 20 px radius and 4 ticks puts index 2 at 20 + 2 × 360 / 3 = 260 px.
        float radius = UiUtils.dpToPx(10);
        // count - 1 is the number of gaps between ticks, so count must be at least 2; a count of 1
        // divides by zero.
        float x = radius + index * (slider.getWidth() - 2 * radius) / (count - 1);
        // A down and an up at the same x make a tap there; y is fixed at 10 px.
        slider.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
        slider.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 10, 0));
    }

    @Test
    public void slidersSendAValueOrARange() throws Exception {
        View single = postCard("How many?", obj("type", "slider", "input", obj("options", Arrays.asList("1", "2", "3", "4"))));
        // Index 2 of the four options 1, 2, 3 and 4 is 3.
        slideTo(single.findViewById(R.id.siq_slider_seekbar), 2, 4);
        click(single, R.id.siq_chat_card_button);
        // The slider sends the option's text as both the chat text and the value.
        assertEquals(obj("type", "slider", "value", "3"), answer("3"));

        View range = postCard("Your budget?", obj("type", "range-slider", "input", obj("options", Arrays.asList("10", "20", "30", "40"))));
        // Tapping index 1 of 10, 20, 30 and 40 leaves the range 20 to 40.
        slideTo(range.findViewById(R.id.siq_slider_seekbar), 1, 4);
        click(range, R.id.siq_chat_card_button);
        // The chat shows the ends joined by " - ", and the value is their JSON array.
        assertEquals(obj("type", "range-slider", "value", "[\"20\",\"40\"]"), answer("20 - 40"));
    }

    @Test
    public void starsAndLikesAreSent() throws Exception {
        View stars = postCard("Rate us", obj("type", "star-rating", "input", obj("count", 5)));
        // The fourth star's view is tapped.
        click(stars, R.id.siq_star_4_parent);
        // Moves the main looper's clock on by 200 ms, so any task the tap posted with a delay up
        // to that runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // The star count is sent as the text "4" with meta type star-rating.
        assertEquals(obj("type", "star-rating", "value", "4"), answer("4"));

        View like = postCard("Was this helpful?", obj("type", "like"));
        click(like, R.id.siq_chat_card_dislike_parent);
        // The dislike is awaited on the server only; its text is ":thumbsdown:" and the meta value
        // is "false".
        TestHost.waitFor(() -> server.getLastCardAnswer(chatId) != null && ":thumbsdown:".equals(server.getLastCardAnswer(chatId).get("msg")));
        assertEquals(obj("type", "like", "value", "false"), server.getLastCardAnswer(chatId).get("meta"));
    }

    /** The fragment over the chat, once its card's button has opened it. */
    private <T extends Fragment> T opened(View card, Class<T> type) {
        // The card button opens a fragment. After 300 ms of looper time, the newest fragment in
        // the manager is cast to the type, and a ClassCastException means another fragment is on
        // top.
        click(card, R.id.siq_chat_card_button);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        return type.cast(fragments.get(fragments.size() - 1));
    }

    @Test
    public void aDateIsPickedOnTheCalendar() throws Exception {
        View card = postCard("When shall we call?", obj("type", "calendar", "input", obj("label", "Schedule"), "calendar", obj("type", "date", "title", "Pick a day")));
        CalendarFragment calendar = opened(card, CalendarFragment.class);
        ((DatePicker) calendar.getView().findViewById(R.id.siq_calendar_picker)).updateDate(2027, 0, 15);
        calendar.getView().findViewById(R.id.siq_calendar_done).performClick();
        idle();
        // Sent as day/month/year, 15/01/2027, with meta type date.
        assertEquals(obj("type", "date", "value", "15/01/2027"), answer("15/01/2027"));
        // Done also removes the CalendarFragment from the manager.
        assertTrue(activity.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof CalendarFragment));
    }

    @Test
    public void aCalendarCardWithoutInputAndALocationCardWithoutLocationShow() throws Exception {
        View calendar = postCard("Pick a day", obj("type", "calendar", "calendar", obj("type", "date")));
        // A calendar card without an input section has its button removed with GONE.
        assertEquals(View.GONE, calendar.findViewById(R.id.siq_chat_card_button).getVisibility());
        View location = postCard("Where are you?", obj("type", "location"));
        // A location card without a location section labels its button Select location.
        assertEquals("Select location", ((TextView) location.findViewById(R.id.siq_chat_card_button_text)).getText().toString());
    }

    @Test
    public void aTimeSlotIsPickedWithItsTimezone() throws Exception {
        // Slots are given by date with 02/03/2027 before 01/03/2027, and tz set to true.
        View card = postCard("Book a slot", obj("type", "timeslots", "calendar", obj("type", "date-timeslots", "label", "Book",
                "tz", true, "slots_by_date", obj("02/03/2027", Arrays.asList("10:00", "11:00"), "01/03/2027", Arrays.asList("09:00")))));
        // The button shows the calendar's label, Book.
        assertEquals("Book", ((TextView) card.findViewById(R.id.siq_chat_card_button_text)).getText().toString());
        TimeSlotFragment slots = opened(card, TimeSlotFragment.class);
        // The timezone row opens a picker fragment on top of the slot fragment.
        slots.getView().findViewById(R.id.siq_timeslot_tz_parent).performClick();
        idle();
        // The picker is the newest fragment in the manager.
        TimezonePickerFragment picker = (TimezonePickerFragment) activity.getSupportFragmentManager().getFragments().get(activity.getSupportFragmentManager().getFragments().size() - 1);
        RecyclerView zones = layOut(picker.getView().findViewById(R.id.siq_timezone_list));
        // The first zone's offset text is what the answer is expected to carry as tz.
        String gmt = ((TextView) zones.getChildAt(0).findViewById(R.id.siq_tz_offset)).getText().toString();
        zones.getChildAt(0).performClick();
        idle();
        RecyclerView list = layOut(slots.getView().findViewById(R.id.siq_timeslot_list));
        // texts flattens the list depth-first, so date headers and slots come as one list. 01/03
        // with its slot comes before 02/03 with its two slots, the reverse of the payload.
        assertEquals(Arrays.asList("01/03/2027", "09:00", "02/03/2027", "10:00", "11:00"), texts(list));
        withText(list, "11:00").performClick();
        idle();
        // The slot is sent through the activity's siq_submit menu item.
        shadowOf(activity).clickMenuItem(R.id.siq_submit);
        idle();
        // Only the start of the message is checked for the picked date and time.
        TestHost.waitFor(() -> server.getLastCardAnswer(chatId) != null && ((String) server.getLastCardAnswer(chatId).get("msg")).startsWith("02/03/2027 11:00"));
        Map<String, Object> meta = (Map<String, Object>) server.getLastCardAnswer(chatId).get("meta");
        assertEquals("date-timeslots", meta.get("type"));
        // The meta value is a JSON object holding the picked zone's offset text and the slot.
        assertEquals(obj("tz", gmt, "slot", "02/03/2027 11:00"), Json.parse((String) meta.get("value")));

        // The home screen's row for the chat shows the answer as the chat's last message
        ActivityController<SalesIQActivity> home = Robolectric.buildActivity(SalesIQActivity.class).setup();
        // A home activity built in this test; its conversations list is laid out so that row 0,
        // the only chat, is bound.
        RecyclerView conversations = layOut(home.get().findViewById(R.id.siq_conversations_list));
        TextView lastMessage = conversations.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.siq_conversation_subtext);
        // The conversation row's subtext shows the slot answer as the chat's last message.
        assertTrue(lastMessage.getText().toString().startsWith("02/03/2027 11:00"));
        // Destroyed here, since tearDown only handles the chat controller.
        home.pause().stop().destroy();
    }

    @Test
    public void theDevicesLocationIsSharedAndASharedOneOpensInMaps() throws Exception {
        // Fine location is granted and a GPS fix is simulated before the card is posted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(12.9716);
        here.setLongitude(77.5946);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // The payload's location name becomes the button text.
        View card = postCard("Where are you?", obj("type", "location", "location", obj("name", "Share where you are")));
        assertEquals("Share where you are", ((TextView) card.findViewById(R.id.siq_chat_card_button_text)).getText().toString());
        LocationFragment picker = opened(card, LocationFragment.class);
        picker.getView().findViewById(R.id.siq_location_share).performClick();
        idle();
        // The chat text gives both coordinates with five decimals, 12.9716 becoming 12.97160.
        Map<String, Object> meta = answer("12.97160, 77.59460");
        assertEquals("location", meta.get("type"));
        // The meta value is a JSON object with lat and lng as numbers.
        assertEquals(obj("lat", 12.9716, "lng", 77.5946), Json.parse((String) meta.get("value")));

        // A shared location given as strings; tapping its map view builds an ACTION_VIEW address
        // from the name, with spaces as +, and from both coordinates as written.
        View shared = postCard("Our office", obj("type", "shared-location", "data", obj("values", obj("lat", "48.85", "lng", "2.35"))));
        Intent maps = new Intent(Intent.ACTION_VIEW, Uri.parse("https://maps.google.com/maps?q=Our+office@48.85,2.35"));
        // A resolve info registered for exactly that intent lets the package manager find a
        // handler for it.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "maps.app";
        browser.activityInfo.name = "Maps";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(maps, browser);
        click(shared, R.id.siq_msg_location);
        // Only the data of the started intent is compared.
        assertEquals(maps.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    /** Taps the text in the row and returns the address of the page opened. */
    private static Uri opens(View row, String text) {
        // Takes the next started intent recorded for the application and returns its data.
        withText(row, text).performClick();
        idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData();
    }

    private static Map<String, Object> urlAction(String label, String link) {
        // Label and name are the same text, and withText finds the action by that label.
        return obj("type", "url", "label", label, "name", label, "link", link);
    }

    @Test
    public void linksAndCarouselsOpenTheirPages() throws Exception {
        View links = postCard("Read more", obj("type", "links", "card", obj("links", Arrays.asList(obj("text", "Docs", "url", "https://example.com/docs")))));
        // A links card's link opens its url.
        assertEquals(Uri.parse("https://example.com/docs"), opens(links, "Docs"));

        View image = postCard("Our new lamp", obj("type", "image", "card", obj("type", "image", "image", "https://example.com/lamp.png",
                "actions", Arrays.asList(urlAction("More", "https://example.com/lamp")))));
        // The image card's url action opens its link.
        assertEquals(Uri.parse("https://example.com/lamp"), opens(image, "More"));
        // Tapping the image itself instead opens ViewBotCardImageActivity, with the image address
        // in "IMAGEURI".
        image.findViewById(R.id.siq_chat_card_image).performClick();
        Intent fullScreen = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewBotCardImageActivity.class.getName(), fullScreen.getComponent().getClassName());
        assertEquals("https://example.com/lamp.png", fullScreen.getStringExtra("IMAGEURI"));

        View product = postCard("A lamp", obj("type", "single-product", "card", obj("title", "Lamp", "subtitle", "Warm light",
                "images", Arrays.asList(obj("image", "https://example.com/1.png", "id", "i1")), "actions", Arrays.asList(urlAction("Buy", "https://example.com/buy")))));
        // A single product's action opens its link.
        assertEquals(Uri.parse("https://example.com/buy"), opens(product, "Buy"));

        View products = postCard("Our lamps", obj("type", "multiple-product", "card", obj("cards", Arrays.asList(
                obj("id", "p1", "title", "Desk lamp", "image", "https://example.com/d.png", "actions", Arrays.asList(urlAction("View", "https://example.com/desk")))))));
        // The products list has to be laid out before its action text can be found.
        layOut(products.findViewById(R.id.siq_chat_card_images_list));
        assertEquals(Uri.parse("https://example.com/desk"), opens(products, "View"));
    }

    @Test
    public void aRecycledImageCardShowsNoImageOrVideoOfTheCardBefore() throws Exception {
        // A text-only image card, kept as the message bound into the other holders below.
        postCard("Just words", obj("type", "image", "card", obj()));
        // Captured now, before later posts make another message the last one.
        ChatMessage words = ChatUtils.getLastMessage(chatId);
        MessageViewHolder video = (MessageViewHolder) list().getChildViewHolder(postCard("Our film", obj("type", "video", "card",
                obj("type", "video", "link", "https://example.com/film", "data", obj("thumbnail_url", "https://example.com/film.png")))));
        MessageViewHolder image = (MessageViewHolder) list().getChildViewHolder(postCard("Our lamp", obj("type", "image", "card",
                obj("type", "image", "image", "https://example.com/lamp.png"))));
        for (MessageViewHolder holder : Arrays.asList(video, image)) {
            // A holder that showed a video or an image, bound to the text-only message, must hide
            // its image view.
            holder.bind(ChatUtils.getChat(chatId), words, false);
            assertEquals(View.GONE, holder.itemView.findViewById(R.id.siq_chat_card_image).getVisibility());
        }
    }

    @Test
    public void aSelectCardsImageTakesATapWithoutAClickListener() throws Exception {
        // A multiple-select card with an image, posted so its message can be bound below.
        postCard("Pick lamps", obj("type", "multiple-select", "card", obj("image", "https://example.com/lamp.png"), "input", obj("options", Arrays.asList("Desk", "Floor"))));
        // The holder is built straight from the inflated layout, with the arguments true, null, 13
        // and null as they stand.
        SelectionCardViewHolder holder = new SelectionCardViewHolder(LayoutInflater.from(activity).inflate(R.layout.siq_item_msg_card_selection, list(), false), true, null, 13, null);
        holder.bind(ChatUtils.getChat(chatId), ChatUtils.getLastMessage(chatId), true);
        holder.itemView.findViewById(R.id.siq_chat_card_image).performClick();
        // Tapping the image starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aSystemMessageWithoutASenderShowsItsName() throws Exception {
        // A null payload posts a plain message whose row's holder is bound again below.
        MessageViewHolder holder = (MessageViewHolder) list().getChildViewHolder(postCard("Hi there", null));
        Hashtable<String, Object> meta = new Hashtable<>();
        meta.put("system_message", true);
        // Built with ChatMessageBuilder, with only a sender name and system_message set to true in
        // its meta.
        holder.bind(ChatUtils.getChat(chatId), new ChatMessageBuilder(null, chatId, 1, null, 1000L, 1000L, 1)
                .setSenderName("Helper").setMessage("The chat moved").setMeta(meta).build(), false);
        // The sender name view shows Helper.
        assertEquals("Helper", ((TextView) holder.itemView.findViewById(R.id.siq_sender_name)).getText().toString());
    }

    /** A products card of a desk lamp and a floor lamp. */
    private View postProducts() throws Exception {
        // Two products, each with its own image and one url action: View for the desk lamp and Buy
        // for the floor lamp.
        return postCard("Our lamps", obj("type", "multiple-product", "card", obj("cards", Arrays.asList(
                obj("id", "p1", "title", "Desk lamp", "subtitle", "Small", "image", "https://example.com/d.png", "actions", Arrays.asList(urlAction("View", "https://example.com/desk"))),
                obj("id", "p2", "title", "Floor lamp", "subtitle", "Tall", "image", "https://example.com/f.png", "actions", Arrays.asList(urlAction("Buy", "https://example.com/floor")))))));
    }

    @Test
    public void everyProductOfAProductsCardShows() throws Exception {
        // Both products are bound, and each row shows its own title, subtitle and action label.
        RecyclerView products = layOut(postProducts().findViewById(R.id.siq_chat_card_images_list));
        assertTrue(texts(products.findViewHolderForAdapterPosition(0).itemView).containsAll(Arrays.asList("Desk lamp", "Small", "View")));
        assertTrue(texts(products.findViewHolderForAdapterPosition(1).itemView).containsAll(Arrays.asList("Floor lamp", "Tall", "Buy")));
    }

    @Test
    public void aTappedImageOfACarouselOrOfAProductOpensFullScreen() throws Exception {
        View carousel = postCard("A lamp", obj("type", "single-product", "card", obj("title", "Lamp", "images", Arrays.asList(
                obj("image", "https://example.com/1.png", "id", "i1"), obj("image", "https://example.com/2.png", "id", "i2")))));
        // A carousel of two images, laid out so both holders exist.
        RecyclerView images = layOut(carousel.findViewById(R.id.siq_chat_card_images_list));
        images.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.siq_chat_card_image).performClick();
        Intent fullScreen = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewBotCardImageActivity.class.getName(), fullScreen.getComponent().getClassName());
        // The first image's tap opens 1.png full screen.
        assertEquals("https://example.com/1.png", fullScreen.getStringExtra("IMAGEURI"));

        RecyclerView products = layOut(postProducts().findViewById(R.id.siq_chat_card_images_list));
        products.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.siq_chat_card_image).performClick();
        fullScreen = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewBotCardImageActivity.class.getName(), fullScreen.getComponent().getClassName());
        // The second product's image opens f.png, the floor lamp's image.
        assertEquals("https://example.com/f.png", fullScreen.getStringExtra("IMAGEURI"));
    }

    @Test
    public void articleCardsAndSharedArticlesOpenTheArticle() throws Exception {
        // Each article is a one-entry map from article id to title, and the title's row opens that
        // id.
        View card = postCard("These may help", obj("type", "articles", "card", obj("articles", Arrays.asList(obj("a1", "Reset your password")))));
        layOut(card.findViewById(R.id.siq_chat_card_articles_list));
        withText(card, "Reset your password").performClick();
        Intent article = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArticlesActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("a1", article.getStringExtra("article_id"));

        // Posted without postCard because the row shows the title, Change your email, rather than
        // the message text, so the wait is on the title instead.
        server.postBotMessage(chatId, "Have a look", obj("type", "article", "title", "Change your email", "article_id", "a2",
                "operator_info", obj("id", "op1", "name", "Ann")));
        TestHost.waitFor(() -> row("Change your email") != null);
        View shared = row("Change your email");
        // The shared article's row shows Article, its title and the operator's name.
        assertTrue(texts(shared).containsAll(Arrays.asList("Article", "Change your email", "Ann")));
        click(shared, R.id.resourceview_parent);
        article = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ArticlesActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("a2", article.getStringExtra("article_id"));
    }

    /** The label of the card's client action button once the list shows it again. */
    private String actionLabel(String cardText, int list) {
        // Looks the row up again by the card's text, because the row showing it can change when
        // the result comes in; throws if the card is not on screen.
        View row = row(cardText);
        RecyclerView actions = layOut(row.findViewById(list));
        return ((TextView) actions.getChildAt(0).findViewById(R.id.siq_chat_card_action_label)).getText().toString();
    }

    @Test
    public void theHostAppsClientActionRunsAndItsSuccessFailureAndTimeOutShow() throws Exception {
        List<String> asked = new ArrayList<>();
        // Three action names are registered. The handler succeeds for track, fails for cancel, and
        // never answers refund.
        LiveChatSdk.ClientActionRegistry.registerActions("track", "cancel", "refund");
        LiveChatSdk.ClientActionRegistry.setActionHandler((request, callback) -> {
            asked.add(request.clientActionName + ":" + request.label);
            if (request.clientActionName.equals("track")) {
                callback.onSuccess("Shipped");
            } else if (request.clientActionName.equals("cancel")) {
                callback.onFailure("Too late");
            }
        });
        Map<String, Object> track = obj("type", "client_action", "label", "Track", "name", "track", "clientaction_name", "track");
        Map<String, Object> unknown = obj("type", "client_action", "label", "Unknown", "name", "x", "clientaction_name", "not-registered");
        View links = postCard("Your order", obj("type", "links", "card", obj("actions", Arrays.asList(track, unknown))));
        // The list holds one action, since the not-registered action is not shown.
        assertEquals(1, layOut((RecyclerView) links.findViewById(R.id.siq_chat_card_links_actionlist)).getAdapter().getItemCount());
        withText(links, "Track").performClick();
        idle();
        // The handler receives the action's name and label.
        assertEquals(Arrays.asList("track:Track"), asked);
        // On success the action's label becomes the success text.
        TestHost.waitFor(() -> "Shipped".equals(actionLabel("Your order", R.id.siq_chat_card_links_actionlist)));

        View articles = postCard("Your booking", obj("type", "articles", "card", obj("actions",
                Arrays.asList(obj("type", "client_action", "label", "Cancel", "name", "cancel", "clientaction_name", "cancel")))));
        withText(layOut(articles.findViewById(R.id.siq_chat_card_links_actionlist)), "Cancel").performClick();
        idle();
        // On failure the label becomes the failure text.
        TestHost.waitFor(() -> "Too late".equals(actionLabel("Your booking", R.id.siq_chat_card_links_actionlist)));

        View image = postCard("Your parcel", obj("type", "image", "card", obj("type", "image", "image", "https://example.com/p.png", "actions",
                Arrays.asList(obj("type", "client_action", "label", "Refund", "name", "refund", "clientaction_name", "refund")))));
        withText(layOut(image.findViewById(R.id.siq_chat_card_links_actionlist)), "Refund").performClick();
        idle();
        // All three taps reached the handler, and refund's callback is never called.
        assertEquals(3, asked.size());
        // 31 s of looper time passes the wait for the host's callback, after which the label
        // becomes Timed out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        TestHost.waitFor(() -> "Timed out".equals(actionLabel("Your parcel", R.id.siq_chat_card_links_actionlist)));
    }

    /** The inner list of the row's view that has the id, laid out. */
    private static RecyclerView inner(View row, int id) {
        return layOut((RecyclerView) row.findViewById(id));
    }

    @Test
    public void aReusedRowShowsNothingOfTheCardItShowedBefore() throws Exception {
        // One link map shared by both links cards.
        Map<String, Object> link = obj("text", "Docs", "url", "https://example.com/docs");
        // Four kinds of card, first with content and then with some of it missing. Each earlier
        // card's row is later bound to its later counterpart.
        postCard("Try asking", obj("type", "suggestions", "card", obj("suggestions", Arrays.asList(obj("text", "Opening hours")))));
        postCard("Read more", obj("type", "links", "card", obj("links", Arrays.asList(link), "actions", Arrays.asList(urlAction("More", "https://example.com/More")))));
        postCard("A lamp", obj("type", "single-product", "card", obj("title", "Lamp",
                "images", Arrays.asList(obj("image", "https://example.com/1.png", "id", "i1")), "actions", Arrays.asList(urlAction("Buy", "https://example.com/Buy")))));
        postCard("Our lamps", obj("type", "multiple-product", "card", obj("cards", Arrays.asList(
                obj("id", "p1", "title", "Desk lamp", "actions", Arrays.asList(urlAction("View", "https://example.com/View"), urlAction("Buy", "https://example.com/Buy")))))));
        postCard("Anything else?", obj("type", "suggestions"));
        postCard("See also", obj("type", "links", "card", obj("links", Arrays.asList(link))));
        postCard("A plain lamp", obj("type", "single-product", "card", obj("title", "Plain")));
        postCard("More lamps", obj("type", "multiple-product", "card", obj("cards", Arrays.asList(
                obj("id", "p2", "title", "Floor lamp", "actions", Arrays.asList(urlAction("View", "https://example.com/View"))), obj("id", "p3", "title", "Wall lamp")))));
        // Each earlier row is bound to the next card of its kind, as the list does when it reuses a row
        String[][] pairs = {{"Try asking", "Anything else?"}, {"Read more", "See also"}, {"A lamp", "A plain lamp"}, {"Our lamps", "More lamps"}};
        View[] rows = new View[pairs.length];
        int[] positions = new int[pairs.length];
        // Rows and positions are found by text before any rebinding, since rebinding changes the
        // texts that row() matches.
        for (int i = 0; i < pairs.length; i++) {
            rows[i] = row(pairs[i][0]);
            positions[i] = list().getChildAdapterPosition(row(pairs[i][1]));
        }
        RecyclerView list = list();
        for (int i = 0; i < pairs.length; i++) {
            // Binds through the adapter, as the list does when it reuses a row for another
            // position.
            list.getAdapter().bindViewHolder(list.getChildViewHolder(rows[i]), positions[i]);
        }
        // The bare suggestions card has no phrases, the bare links card hides its actions, and the
        // plain product has no images or actions.
        assertEquals(0, ((ViewGroup) rows[0].findViewById(R.id.siq_phrases_flowlayout)).getChildCount());
        assertEquals(View.GONE, rows[1].findViewById(R.id.siq_chat_card_links_actionlist_parent).getVisibility());
        assertEquals(0, inner(rows[2], R.id.siq_chat_card_images_list).getChildCount());
        assertEquals(0, inner(rows[2], R.id.siq_chat_card_actions_list).getChildCount());
        // The second products card's list, with the floor lamp first.
        RecyclerView products = inner(rows[3], R.id.siq_chat_card_images_list);
        RecyclerView.ViewHolder product = products.findViewHolderForAdapterPosition(0);
        // The floor lamp has one action where the desk lamp had two, so a count of 1 shows that
        // the extra action was dropped.
        assertEquals(1, inner(product.itemView, R.id.siq_chat_card_actions_list).getChildCount());
        // The floor lamp's row is reused for the wall lamp, which has no action
        products.getAdapter().bindViewHolder(product, 1);
        // The wall lamp has no actions, so none are left.
        assertEquals(0, inner(product.itemView, R.id.siq_chat_card_actions_list).getChildCount());
    }

    /** The first product's action row of the card that shows the text, laid out anew. */
    private View productAction(String text) {
        // Laid out again on every call, so the returned view reflects the latest binding.
        RecyclerView.ViewHolder product = inner(row(text), R.id.siq_chat_card_images_list).findViewHolderForAdapterPosition(0);
        return inner(product.itemView, R.id.siq_chat_card_actions_list).getChildAt(0);
    }

    @Test
    public void aProductsActionTappedAgainAfterItsResultHasItsWholeTime() throws Exception {
        List<SalesIQCustomActionListener> callbacks = new ArrayList<>();
        LiveChatSdk.ClientActionRegistry.registerActions("trace");
        // The handler only stores each callback, so the test decides when and how the host
        // answers.
        LiveChatSdk.ClientActionRegistry.setActionHandler((request, callback) -> callbacks.add(callback));
        postCard("Your parcels", obj("type", "multiple-product", "card", obj("cards", Arrays.asList(obj("id", "p1", "title", "Parcel",
                "actions", Arrays.asList(obj("type", "client_action", "label", "Trace", "name", "trace", "clientaction_name", "trace")))))));
        // First tap, at 0 s.
        productAction("Your parcels").findViewById(R.id.siq_chat_card_actions_parent).performClick();
        // Called only to lay the lists out again after the tap.
        productAction("Your parcels");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Answered at 10 s, well inside the first tap's wait.
        callbacks.get(0).onSuccess("On its way");
        // The row's shown text is the result followed by a newline.
        assertEquals("On its way\n", shownText(productAction("Your parcels")));
        // Second tap, at 10 s.
        productAction("Your parcels").findViewById(R.id.siq_chat_card_actions_parent).performClick();
        productAction("Your parcels");
        // 31 s after the first tap, 21 s after the second: still waiting for the host app
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        // Still in progress at 31 s, because the second tap's wait runs from the second tap.
        assertEquals(View.VISIBLE, productAction("Your parcels").findViewById(R.id.siq_chat_card_action_progressbar).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // 31 s after the second tap, the wait is over and the label reads Timed out.
        assertEquals("Timed out\n", shownText(productAction("Your parcels")));
    }
}
