/*
 * Drives ChatActivity under Robolectric through visitor flows beyond plain messaging. Each test
 * builds a fresh in-process chat server, points the SDK at it through TestHost.init, opens the
 * activity with a chat id extra, and then acts on views, menus and dialogs. Server-side events
 * such as operator messages, chat ends, timers and typing are pushed through the server object.
 * Assertions poll both the server's recorded state and the local ChatUtils store with
 * TestHost.waitFor, and timed behaviour is advanced by idling the main Looper's clock rather than
 * sleeping. The server and controller fields are shared between the helpers and tearDown, which
 * destroys any live activity before stopping the server.
 */
package com.zoho.livechat.android.ui.activities;

import static com.zoho.livechat.android.Screens.find;
import static com.zoho.livechat.android.Screens.idle;
import static com.zoho.livechat.android.Screens.layOut;
import static com.zoho.livechat.android.Screens.listText;
import static com.zoho.livechat.android.Screens.send;
import static com.zoho.livechat.android.Screens.shownText;
import static com.zoho.livechat.android.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.TestHost;
import com.zoho.livechat.android.country.AppState;
import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.model.ChatItem;
import com.zoho.livechat.android.model.ChatMessage;
import com.zoho.livechat.android.provider.MessageContract.MessageStatus;
import com.zoho.livechat.android.settings.UiUtils;
import com.zoho.livechat.android.ui.chat.ArticleHostFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stub.server.StandInChatServer;

/**
 * The chat screen's other jobs (consent, forms, offline messages, transcripts, failed messages,
 * reopening, hand-over, typing, timers, proactive chats, feedback, options, articles, status and
 * leaving), as a visitor uses them through ChatActivity against the stand-in chat server.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatFlowsTest {

    /**
     * Every test creates this through startServer or startServerWithADepartmentForm; tearDown
     * calls stop on it unconditionally, so a test that never built one would fail there with a
     * NullPointerException.
     */
    private StandInChatServer server;

    /**
     * Holds the controller of the most recently opened screen. Each open overwrites it, so a test
     * that reopens a chat destroys the earlier screen first, as the reopening tests do.
     */
    private ActivityController<ChatActivity> controller;

    @After
    public void tearDown() {
        // JUnit makes a new instance per test, so this is null when no screen was opened. The
        // isDestroyed check keeps the lifecycle from being driven a second time after a test
        // destroyed the screen itself.
        if (controller != null && !controller.get().isDestroyed()) {
            // Runs pause, stop and destroy in lifecycle order, so the activity's own
            // leave-the-screen code runs before the server goes away.
            controller.pause().stop().destroy();
        }
        // Also runs when a test stopped and restarted the server itself, as the failed-message
        // test does.
        server.stop();
    }

    /** A server with the online department d1 and the settings, as key, value pairs; chats enabled. */
    private void startServer(Object... settings) throws Exception {
        // Passes the varargs through as an array, with d1 online.
        startServer(true, settings);
    }

    /**
     * The online flag only decides whether d1 starts available. chat_enabled is set before the
     * caller's settings, so a caller can override it.
     */
    private void startServer(boolean online, Object[] settings) throws Exception {
        server = new StandInChatServer(TestHost.APP_KEY, TestHost.ACCESS_KEY);
        server.addDepartment("d1", "Sales", online);
        server.setSetting("chat_enabled", true);
        // Settings are alternating name and value entries. ("gdpr_enabled", true,
        // "chat_consent_required", true) runs with i = 0 and i = 2, giving two setSetting calls.
        // An odd-length array makes settings[i + 1] throw ArrayIndexOutOfBoundsException, and a
        // non-String name throws ClassCastException.
        for (int i = 0; i < settings.length; i += 2) {
            server.setSetting((String) settings[i], settings[i + 1]);
        }
        // The server is started before it is handed to TestHost.init;
        // startServerWithADepartmentForm keeps the same order in one expression.
        server.start();
        TestHost.init(server, TestHost.APP_KEY);
    }

    private ChatActivity open(String chatId) {
        // The chat id travels in the "chid" extra. Tests pass "temp_chid" before any chat exists,
        // or a server chat id to reopen a stored one.
        return open(new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("chid", chatId));
    }

    private ChatActivity open(Intent intent) {
        // setup runs create, start, post-create, resume and visible, so the screen is fully shown.
        // idle then drains posted main-thread work before the test reads any views.
        controller = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    /**
     * Advances the main looper's clock and runs every delayed task that falls due in that window,
     * so screen timers move without real waiting. For example, wait(10) and then wait(21) pass 31
     * seconds, just past a 30 second response timeout.
     */
    private static void wait(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static String input(ChatActivity activity) {
        // Returns the composer's current text, which the consent, form and draft tests check after
        // a send is refused or a screen is reopened.
        return ((TextView) activity.findViewById(R.id.siq_chat_input)).getText().toString();
    }

    private static String text(ChatActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String string(int id, Object... args) {
        // Formats a string resource with arguments, so expected texts follow the app's resources
        // instead of literal wording; callers may pass regex fragments as arguments.
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    private static void click(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        idle();
    }

    /** The message list, laid out. */
    private static RecyclerView list(ChatActivity activity) {
        // layOut is applied so the RecyclerView has measured and bound its visible rows before
        // callers ask for view holders or children.
        return layOut(activity.findViewById(R.id.siq_chat_list));
    }

    /** The newest message's row. */
    private static View newestRow(ChatActivity activity) {
        // Position 0 is taken as the newest message. findViewHolderForAdapterPosition returns null
        // when no holder is bound there, and then reading itemView throws.
        return list(activity).findViewHolderForAdapterPosition(0).itemView;
    }

    /** The shown view with that id whose text, or a descendant's, contains the text; null if none. */
    private static View findShown(View view, int id, String text) {
        // A view that is not VISIBLE prunes its whole subtree, so matches inside hidden parents
        // are never returned.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view.getId() == id) {
            // A null text matches on the id alone; otherwise the text shown by the view and its
            // descendants must contain the given text.
            if (text == null || shownText(view).contains(text)) {
                return view;
            }
        }
        // Depth-first in child order, so the first match wins. The instanceof test in the loop
        // condition ends the loop at once for leaf views.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findShown(((ViewGroup) view).getChildAt(i), id, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The failure icon of the failed message's row, or null while it shows none. */
    private static View failedIcon(ChatActivity activity, String message) {
        RecyclerView list = list(activity);
        // Only rows currently attached as children are scanned, so a failed row scrolled out of
        // view is not found. Every row is expected to contain the failure icon view, since
        // getVisibility is called on it directly.
        for (int i = 0; i < list.getChildCount(); i++) {
            View icon = list.getChildAt(i).findViewById(R.id.siq_message_status_failed);
            // A visible failure icon is not enough: the same row must also show the message text,
            // which keeps two failed messages apart.
            if (icon.getVisibility() == View.VISIBLE && findShown(list.getChildAt(i), R.id.siq_msg_text, message) != null) {
                return icon;
            }
        }
        return null;
    }

    /** Starts a chat with the question in the only online department and waits for the server's chat. */
    private ChatActivity startChat(String question) throws Exception {
        // "temp_chid" opens the screen with no chat yet; the first send then starts one in d1.
        ChatActivity activity = open("temp_chid");
        send(activity, question);
        // Waits for exactly one server chat and for its local copy, so later calls to chatId() and
        // chat() refer to this chat.
        TestHost.waitFor(() -> server.getChatIds().size() == 1 && ChatUtils.getChat(server.getChatIds().get(0)) != null);
        return activity;
    }

    private String chatId() {
        // Always the first server chat id; each test here creates at most one chat.
        return server.getChatIds().get(0);
    }

    private ChatItem chat() {
        // Reads the local copy by the server's id, so it is null until the SDK has stored that
        // chat.
        return ChatUtils.getChat(chatId());
    }

    /** The operator Ann answers the chat, which becomes active on the screen. */
    private void annAnswers(ChatActivity activity) throws Exception {
        server.postOperatorMessage(chatId(), "Ann", "Hi, how can I help?");
        // The action bar title changing to the operator's name is the sign that the reply reached
        // the screen.
        TestHost.waitFor(() -> "Ann".equals(String.valueOf(activity.getSupportActionBar().getTitle())));
    }

    private boolean serverHas(String text) {
        // Compares whole texts exactly, so a masked or partial text does not count as the
        // original, and the reverse.
        return server.getMessages(chatId()).stream().anyMatch(m -> text.equals(m.get("msg")));
    }

    /** The latest dialog once one other than the given one shows. */
    private static Dialog nextDialog(Dialog previous) throws Exception {
        // Dialogs are compared by identity. Passing the previous dialog skips one that is still
        // recorded as the latest; with null, any showing dialog qualifies.
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void aChatStartsOnceTheVisitorConsents() throws Exception {
        // Both flags are set, so the first send asks for consent before any chat is created.
        startServer("gdpr_enabled", true, "chat_consent_required", true);
        ChatActivity activity = open("temp_chid");
        send(activity, "Hello?");
        click(nextDialog(null), DialogInterface.BUTTON_POSITIVE);
        TestHost.waitFor(() -> server.getChatIds().size() == 1);
        // Only one dialog was ever shown, so accepting consent led straight to the chat without a
        // further prompt.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // Accepting persists the consent under chat_gdpr_consent in the SDK preferences.
        assertTrue(UiUtils.getPreferences().getBoolean("chat_gdpr_consent", false));
        assertTrue(serverHas("Hello?"));
    }

    @Test
    public void aRefusedConsentStartsNoChatAndKeepsTheQuestion() throws Exception {
        startServer("gdpr_enabled", true, "chat_consent_required", true);
        ChatActivity activity = open("temp_chid");
        send(activity, "Hello?");
        click(nextDialog(null), DialogInterface.BUTTON_NEGATIVE);
        // Declining leaves the question in the composer so it can be sent again.
        assertEquals("Hello?", input(activity));
        // A short real sleep and then idle give any background start a chance to reach the server
        // before the test checks that none did.
        Thread.sleep(300);
        idle();
        assertTrue(server.getChatIds().isEmpty());
        assertFalse(UiUtils.getPreferences().getBoolean("chat_gdpr_consent", false));
    }

    @Test
    public void theTranslationOfTheChatIsDeclinedOrAccepted() throws Exception {
        startServer("translation_consent_mode", 2);
        startChat("Hola?");
        server.translateChat(chatId(), "fr");
        // The first dialog is kept so that nextDialog waits for a second, different one for the
        // German request. The server records each answer as the language plus declined or
        // accepted.
        Dialog french = nextDialog(null);
        click(french, DialogInterface.BUTTON_NEGATIVE);
        TestHost.waitFor(() -> "fr declined".equals(server.getTranslationConsent(chatId())));
        server.translateChat(chatId(), "de");
        click(nextDialog(french), DialogInterface.BUTTON_POSITIVE);
        TestHost.waitFor(() -> "de accepted".equals(server.getTranslationConsent(chatId())));
    }

    @Test
    public void thePreChatFormRefusesABadAnswerTakesAGoodOneAndIsSkipped() throws Exception {
        startServer();
        // The email field carries a pattern and an error text and passes false as its third
        // argument. The campaign field passes true, and only the campaign question is later
        // skipped.
        server.addFormField("visitor_email", "Your email?", false, "[^@ ]+@[^@ ]+\\.[a-z]+", "Give an address like ann@example.com");
        server.addFormField("campaign", "How did you find us?", true);
        ChatActivity activity = open("temp_chid");
        // Waits until the form is loaded into AppState, so the first send is answered with the
        // form's questions, as the next wait expects.
        TestHost.waitFor(() -> AppState.getFormMessage() != null);
        send(activity, "Hello?");
        TestHost.waitFor(() -> listText(activity).contains("Your email?"));

        send(activity, "ann");
        // An answer that fails the pattern shows the field's error text as a toast and stays in
        // the composer for editing.
        assertEquals("Give an address like ann@example.com", ShadowToast.getTextOfLatestToast());
        assertEquals("ann", input(activity));
        send(activity, "ann@example.com");
        TestHost.waitFor(() -> listText(activity).contains("How did you find us?"));
        // Only the valid answer is recorded; the refused one never reaches the server.
        assertEquals(Map.of("visitor_email", "ann@example.com"), server.getFormAnswers(ChatUtils.getVisitorId()));

        // The skip control is on the newest row, which holds the campaign question.
        newestRow(activity).findViewById(R.id.siq_skip_view).performClick();
        TestHost.waitFor(() -> server.getChatIds().size() == 1 && chat() != null);
        // The original question becomes the chat's first message locally and on the server, and
        // both sides share its message id.
        ChatMessage question = ChatUtils.getFirstMessage(chat().getConversationId());
        assertEquals("Hello?", question.getMessage());
        assertTrue(question.isVisitor());
        Map<String, Object> first = server.getMessages(chatId()).get(0);
        assertEquals("Hello?", first.get("msg"));
        assertEquals(question.getMessageId(), first.get("msgid"));
        // Still one answer, so skipping stores nothing for the campaign field.
        assertEquals(1, server.getFormAnswers(ChatUtils.getVisitorId()).size());
    }

    /** Sales and Cakes online, and a pre-chat form that asks for the name if askName, then for the department. */
    private void startServerWithADepartmentForm(boolean askName, boolean chips) throws Exception {
        // Builds its own server instead of using startServer, because it needs two departments and
        // form prompts added before start.
        server = new StandInChatServer(TestHost.APP_KEY, TestHost.ACCESS_KEY);
        server.addDepartment("d1", "Sales", true);
        server.addDepartment("d2", "Cakes", true);
        server.setSetting("chat_enabled", true);
        if (askName) {
            server.addFormField("visitor_name", "Your name?", false);
        }
        server.addFormDepartmentPrompt("Which counter should help you?", chips);
        // The value returned by start is passed straight to init, keeping the start-then-init
        // order of startServer.
        TestHost.init(server.start(), TestHost.APP_KEY);
    }

    @Test
    public void theFormsDepartmentIsPickedFromItsChipsAndTheChatStartsThere() throws Exception {
        startServerWithADepartmentForm(true, true);
        ChatActivity activity = open("temp_chid");
        TestHost.waitFor(() -> AppState.getFormMessage() != null);
        send(activity, "Hello?");
        TestHost.waitFor(() -> listText(activity).contains("Your name?"));
        // The listener records every row that attaches with a typing indicator, so a typing row
        // that shows and goes away between two polls is still caught.
        List<View> typingRows = new ArrayList<>();
        list(activity).addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View row) {
                if (row.findViewById(R.id.siq_typing_circle1) != null) {
                    typingRows.add(row);
                }
            }

            @Override
            public void onChildViewDetachedFromWindow(View row) {
            }
        });
        send(activity, "Ann");
        TestHost.waitFor(() -> findShown(list(activity), R.id.siq_dept_suggestion_view, "Cakes") != null);
        // A typing row appeared while the department prompt was on its way, and none is shown once
        // the chips are.
        assertFalse(typingRows.isEmpty());
        assertNull(findShown(list(activity), R.id.siq_typing_circle1, null));
        findShown(list(activity), R.id.siq_dept_suggestion_view, "Cakes").performClick();
        TestHost.waitFor(() -> server.getChatIds().size() == 1 && chat() != null);
        // The clicked chip decides the department, and the form answers pair the name with the
        // chip's department name.
        assertEquals("Cakes", chat().getDepartmentName());
        assertEquals(Map.of("visitor_name", "Ann", "department", "Cakes"), server.getFormAnswers(ChatUtils.getVisitorId()));
        assertEquals("Hello?", server.getMessages(chatId()).get(0).get("msg"));
        // Waits until no row still reads as sending, so the question's status has settled after
        // the chat started.
        TestHost.waitFor(() -> !listText(activity).contains(string(R.string.livechat_message_status_sending)));
    }

    @Test
    public void aTypedDepartmentAnswersTheFormsDepartmentPrompt() throws Exception {
        // No name field and no chips, so the department prompt is the first question and has to be
        // answered as typed text.
        startServerWithADepartmentForm(false, false);
        ChatActivity activity = open("temp_chid");
        TestHost.waitFor(() -> AppState.getFormMessage() != null);
        send(activity, "Hello?");
        TestHost.waitFor(() -> listText(activity).contains("Which counter should help you?"));
        // Typed text that matches a department name is accepted as the prompt's answer.
        send(activity, "Cakes");
        TestHost.waitFor(() -> server.getChatIds().size() == 1);
        assertEquals(Map.of("department", "Cakes"), server.getFormAnswers(ChatUtils.getVisitorId()));
    }

    @Test
    public void aCardNumberIsMaskedBeforeItIsSent() throws Exception {
        startServer("credit_card_mask_enabled", true);
        ChatActivity activity = startChat("Hello?");
        annAnswers(activity);
        send(activity, "My card is 4111 1111 1111 1111");
        // With masking on, sending a card-like number raises a dialog. Accepting it sends the text
        // with every group but the last four digits replaced by X.
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        TestHost.waitFor(() -> serverHas("My card is XXXX XXXX XXXX 1111"));
        assertFalse(serverHas("My card is 4111 1111 1111 1111"));
    }

    @Test
    public void aQuestionForAnOfflineDepartmentIsLeftAsAMessageUnderTheServersChatId() throws Exception {
        // d1 is offline and no extra settings are given.
        startServer(false, new Object[0]);
        ChatActivity activity = open("temp_chid");
        send(activity, "Please call me back");
        TestHost.waitFor(() -> server.getChatIds().size() == 1 && ChatUtils.getChat(chatId()) != null);
        assertEquals(3, server.getChatStatus(chatId()));
        assertTrue(serverHas("Please call me back"));
        assertEquals(3, chat().getStatus());
        // The local chat is now stored under the server's id, and nothing remains under
        // "temp_chid".
        assertNull(ChatUtils.getChat("temp_chid"));
        TestHost.waitFor(() -> listText(activity).contains("Please call me back"));
        // An operator reply to the left message still reaches the same open screen.
        server.postOperatorMessage(chatId(), "Ann", "We will call you today");
        TestHost.waitFor(() -> listText(activity).contains("We will call you today"));
    }

    @Test
    public void theTranscriptIsMailedOnceTheAddressIsValid() throws Exception {
        startServer("transcript_enabled", true, "transcript_email_enabled", true);
        server.setOperatorEmail("Ann", "ann@support.example");
        ChatActivity activity = startChat("Hello?");
        annAnswers(activity);
        server.endChat(chatId());
        // Ending the chat hides the input bar, which is used as the sign that the end reached the
        // screen.
        TestHost.waitFor(() -> activity.findViewById(R.id.siq_chat_input_bar).getVisibility() == View.GONE);
        RoboMenu menu = new RoboMenu(activity);
        // The options menu is built by hand on a RoboMenu so the test can check that item 1, the
        // item whose click opens the mail dialog, exists.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        assertNotNull(menu.findItem(1));

        shadowOf(activity).clickMenuItem(1);
        idle();
        Dialog mail = ShadowDialog.getLatestDialog();
        // An address without @ is refused with the wrong-email toast, so the dialog has to be
        // reopened for the second try.
        find(mail.getWindow().getDecorView(), EditText.class).setText("ann.example.com");
        click(mail, DialogInterface.BUTTON_POSITIVE);
        assertEquals(string(R.string.livechat_messages_email_wrong), ShadowToast.getTextOfLatestToast());

        shadowOf(activity).clickMenuItem(1);
        idle();
        mail = ShadowDialog.getLatestDialog();
        find(mail.getWindow().getDecorView(), EditText.class).setText("ann@example.com");
        click(mail, DialogInterface.BUTTON_POSITIVE);
        // A confirmation dialog follows the address dialog; only after accepting it does the
        // server record the mail.
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        TestHost.waitFor(() -> string(R.string.livechat_messages_email_success).equals(ShadowToast.getTextOfLatestToast()));
        // The server records each mail as the conversation id, an arrow and the address.
        assertEquals(List.of(chat().getConversationId() + " -> ann@example.com"), server.getSentMails());
    }

    @Test
    public void aMailForADeletedConversationTellsSoAndClosesTheScreen() throws Exception {
        startServer("transcript_enabled", true, "transcript_email_enabled", true);
        server.setOperatorEmail("Ann", "ann@support.example");
        ChatActivity activity = startChat("Hello?");
        String chatId = chatId();
        annAnswers(activity);
        server.endChat(chatId);
        TestHost.waitFor(() -> activity.findViewById(R.id.siq_chat_input_bar).getVisibility() == View.GONE);
        // The conversation is deleted on the server after the end, while the screen still offers
        // the mail.
        server.deleteChat(chatId);

        shadowOf(activity).clickMenuItem(1);
        idle();
        Dialog mail = ShadowDialog.getLatestDialog();
        find(mail.getWindow().getDecorView(), EditText.class).setText("ann@example.com");
        click(mail, DialogInterface.BUTTON_POSITIVE);
        Dialog confirm = ShadowDialog.getLatestDialog();
        click(confirm, DialogInterface.BUTTON_POSITIVE);
        Dialog notice = nextDialog(confirm);
        // The notice is read from its own text view and must carry the deleted-conversation text.
        assertEquals(string(R.string.mobilisten_conversation_deleted), ((TextView) notice.findViewById(R.id.siq_dialog_textview)).getText().toString());
        // The local chat is already removed before the visitor acknowledges the notice.
        assertNull(ChatUtils.getChat(chatId));
        click(notice, DialogInterface.BUTTON_POSITIVE);
        // Acknowledging the notice finishes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFailedMessageIsCopiedDeletedOrResentFromItsSheet() throws Exception {
        startServer();
        ChatActivity activity = startChat("Hello?");
        annAnswers(activity);
        // With the server stopped, the next sends fail and their rows show the failure icon.
        server.stop();
        send(activity, "Are you there?");
        TestHost.waitFor(() -> failedIcon(activity, "Are you there?") != null);
        failedIcon(activity, "Are you there?").performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.siq_copy_layout).performClick();
        // Copy from the failed message's sheet puts its text on the system clipboard.
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Are you there?", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        send(activity, "Hello again?");
        TestHost.waitFor(() -> failedIcon(activity, "Hello again?") != null);
        failedIcon(activity, "Hello again?").performClick();
        idle();
        // Delete removes only this failed message; the final assertion shows it never reaches the
        // server.
        ShadowDialog.getLatestDialog().findViewById(R.id.siq_delete_layout).performClick();
        TestHost.waitFor(() -> !listText(activity).contains("Hello again?"));

        server.start();
        // After the restart, resend is chosen from the sheet of the first failed message, which is
        // still listed.
        failedIcon(activity, "Are you there?").performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.siq_resend_layout).performClick();
        // Waits until the newest local message is marked SENT before checking the server.
        TestHost.waitFor(() -> ChatUtils.getLastMessage(chatId()).getStatus() == MessageStatus.SENT.getValue());
        assertTrue(serverHas("Are you there?"));
        assertFalse(serverHas("Hello again?"));
    }

    @Test
    public void anEndedChatIsReopened() throws Exception {
        startServer("reopen_enabled", true);
        ChatActivity activity = startChat("Hello?");
        annAnswers(activity);
        server.endChat(chatId());
        // With reopen_enabled, ending the chat shows the reopen bar in place of the input bar.
        TestHost.waitFor(() -> activity.findViewById(R.id.siq_chat_reopen).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.siq_chat_input_bar).getVisibility());
        activity.findViewById(R.id.siq_chat_reopen_button).performClick();
        idle();
        send(activity, "One more question");
        // The message sent after reopening brings the server and local status to 1 together.
        TestHost.waitFor(() -> server.getChatStatus(chatId()) == 1 && chat().getStatus() == 1);
        assertTrue(serverHas("One more question"));
    }

    @Test
    public void aBotChatIsHandedToAHumanOnceSomeoneIsOnline() throws Exception {
        startServer("bot_mode", true);
        ChatActivity activity = startChat("Hello?");
        // The transfer map supplies the hand-over banner's title and subtitle; the subtitle is
        // what the banner's description shows.
        server.postBotMessage(chatId(), "Bot", "I cannot answer that.", Map.of("transfer", Map.of("title", "Talk to a person", "subtitle", "An operator takes over")), null);
        TestHost.waitFor(() -> activity.findViewById(R.id.siq_chat_transfer).isShown());
        assertEquals("An operator takes over", text(activity, R.id.siq_chat_transfer_description));

        server.setDepartmentAvailable("d1", false);
        // With d1 unavailable, the hand-over fails with a toast and the server status stays at 2.
        activity.findViewById(R.id.siq_chat_transfer_button).performClick();
        TestHost.waitFor(() -> string(R.string.mobilisten_error_chat_transfer_no_online_user_failure).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, server.getChatStatus(chatId()));

        server.setDepartmentAvailable("d1", true);
        // Once d1 is available again, the same button moves the local chat, and then the server,
        // to status 1.
        activity.findViewById(R.id.siq_chat_transfer_button).performClick();
        TestHost.waitFor(() -> chat().getStatus() == 1);
        assertEquals(1, server.getChatStatus(chatId()));
    }

    @Test
    public void theDraftReachesTheOperatorAndTheOperatorsTypingShows() throws Exception {
        startServer();
        ChatActivity activity = startChat("Hello?");
        annAnswers(activity);
        type(activity, "Where is");
        // The first draft reaches the server as typed.
        TestHost.waitFor(() -> "Where is".equals(server.getVisitorDraft(chatId())));
        type(activity, "Where is my parcel");
        // Three seconds of looper time run any delayed draft update before the server is polled
        // for the longer text.
        wait(3);
        TestHost.waitFor(() -> "Where is my parcel".equals(server.getVisitorDraft(chatId())));

        server.setOperatorTyping(chatId(), true);
        // The operator's typing shows as the action bar subtitle and clears to null when typing
        // stops.
        TestHost.waitFor(() -> string(R.string.livechat_messages_operator_typing).equals(String.valueOf(activity.getSupportActionBar().getSubtitle())));
        server.setOperatorTyping(chatId(), false);
        TestHost.waitFor(() -> activity.getSupportActionBar().getSubtitle() == null);
    }

    @Test
    public void theQueuePositionAndTheTimeLeftShow() throws Exception {
        startServer("queue_enabled", true);
        ChatActivity activity = startChat("Hello?");
        server.setQueuePosition(chatId(), 3, 40_000);
        TestHost.waitFor(() -> activity.findViewById(R.id.siq_chat_queue).isShown());
        // The position is shown zero-padded to two digits, so 3 reads "03".
        assertEquals("03", text(activity, R.id.siq_chat_queue_position));
        wait(1);
        // The time pattern accepts any last digit, since the exact seconds left depend on timing.
        assertTrue(text(activity, R.id.siq_chat_queue_time).matches(string(R.string.livechat_chat_queue_banner_timeremaining, "01:5\\d " + string(R.string.time_unit_minute_m))));
        wait(120);
        // After 120 more seconds the banner shows the calculating text in place of a time.
        assertEquals(string(R.string.livechat_chat_queue_banner_calculating), text(activity, R.id.siq_chat_queue_time));
        annAnswers(activity);
        // Once the operator answers, the queue banner hides.
        TestHost.waitFor(() -> !activity.findViewById(R.id.siq_chat_queue).isShown());
    }

    @Test
    public void aWaitingChatNoOneAnswersIsClosedWhenItsTimeRunsOut() throws Exception {
        startServer("response_timeout", 30);
        startChat("Hello?");
        // The first screen is destroyed and the stored chat is reopened by id, so the waiting
        // timer runs on the reopened screen.
        controller.pause().stop().destroy();
        ChatActivity activity = open(chatId());
        wait(10);
        assertTrue(activity.findViewById(R.id.siq_chat_waiting_timer).isShown());
        // The pattern accepts any shown value from 10 to 19 seconds.
        assertTrue(text(activity, R.id.siq_chat_waiting_timer).matches("1\\d s"));
        // 21 more seconds, 31 in all, pass the 30 second setting; the chat then reaches status 3
        // on both sides and the timer hides.
        wait(21);
        TestHost.waitFor(() -> chat().getStatus() == 3);
        assertEquals(3, server.getChatStatus(chatId()));
        assertFalse(activity.findViewById(R.id.siq_chat_waiting_timer).isShown());
    }

    @Test
    public void theEndChatCountdownShowsUntilItRunsOutAndTheChatEnds() throws Exception {
        startServer();
        ChatActivity activity = startChat("Hello?");
        annAnswers(activity);
        server.startEndChatTimer(chatId(), 5);
        TestHost.waitFor(() -> activity.findViewById(R.id.siq_chat_banner).isShown());
        wait(1);
        // After one second of a five-second timer, the banner's number is accepted anywhere from 1
        // to 4.
        assertTrue(text(activity, R.id.siq_chat_banner_text).matches(string(R.string.livechat_messages_endchattimer, "[1-4]")));
        wait(5);
        // Five more seconds pass the timer's end, so the banner is gone before the status is
        // checked.
        assertFalse(activity.findViewById(R.id.siq_chat_banner).isShown());
        TestHost.waitFor(() -> server.getChatStatus(chatId()) == 4 && chat().getStatus() == 4);
        TestHost.waitFor(() -> activity.findViewById(R.id.siq_chat_input_bar).getVisibility() == View.GONE);
    }

    @Test
    public void aReplyToAProactiveChatMakesItWaitForTheOperator() throws Exception {
        startServer("proactive_chat_enabled", true);
        // The server starts the chat for the id from ChatUtils.getAnnonId, and the test waits
        // until the local store has it before opening it.
        String chatId = server.startProactiveChat(ChatUtils.getAnnonId(), "d1", "Ann", "Can I help you find something?");
        TestHost.waitFor(() -> ChatUtils.getChat(chatId) != null);
        ChatActivity activity = open(chatId);
        assertTrue(listText(activity).contains("Can I help you find something?"));
        send(activity, "Yes, a gift");
        // The reply moves the chat to status 1 and is marked SENT locally before the server side
        // is checked.
        TestHost.waitFor(() -> ChatUtils.getChat(chatId).getStatus() == 1 && ChatUtils.getLastMessage(chatId).getStatus() == MessageStatus.SENT.getValue());
        assertEquals(1, server.getChatStatus(chatId));
        assertTrue(serverHas("Yes, a gift"));
    }

    @Test
    public void joiningAProactiveChatMakesItWaitForTheOperator() throws Exception {
        startServer("proactive_chat_enabled", true);
        String chatId = server.startProactiveChat(ChatUtils.getAnnonId(), "d1", "Ann", "Can I help you find something?");
        TestHost.waitFor(() -> ChatUtils.getChat(chatId) != null);
        // The join_proactive_chat extra moves the chat to status 1 on both sides without the
        // visitor sending anything.
        open(new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("chid", chatId).putExtra("join_proactive_chat", true));
        TestHost.waitFor(() -> server.getChatStatus(chatId) == 1 && ChatUtils.getChat(chatId).getStatus() == 1);
    }

    @Test
    public void theEndedChatIsRatedWithAComment() throws Exception {
        startServer("feedback_enabled", true);
        ChatActivity activity = startChat("Hello?");
        annAnswers(activity);
        server.endChat(chatId());
        // The feedback prompt names the operator who answered, through the attender string.
        TestHost.waitFor(() -> listText(activity).contains(string(R.string.livechat_feedback_prompt_attender, "Ann")));
        newestRow(activity).findViewById(R.id.siq_feedback_button_parent).performClick();
        idle();
        AlertDialog rating = (AlertDialog) ShadowDialog.getLatestDialog();
        // The list item at index 2 is recorded by the server as rating 3, so index 2 and the
        // comment give "3: Quick answer".
        shadowOf(rating.getListView()).performItemClick(2);
        find(rating.getWindow().getDecorView(), EditText.class).setText("Quick answer");
        click(rating, DialogInterface.BUTTON_POSITIVE);
        TestHost.waitFor(() -> "3: Quick answer".equals(server.getFeedback(chatId())));
        TestHost.waitFor(() -> listText(activity).contains(string(R.string.livechat_feedback_response_happy)));
        // After submitting, the newest row no longer shows the feedback button.
        assertFalse(newestRow(activity).findViewById(R.id.siq_feedback_button_parent).isShown());
    }

    @Test
    public void severalOptionsAreChosenInTheOptionsDialog() throws Exception {
        startServer();
        ChatActivity activity = startChat("Hello?");
        server.postBotMessage(chatId(), "Bot", "Which colours?", null, Map.of("input_card", Map.of("type", "multiple-select", "options", List.of("Red", "Green", "Blue"))));
        TestHost.waitFor(() -> findShown(list(activity), R.id.siq_suggestion_view, "Green") != null);
        // Clicking any chip of a multiple-select card, here Green, opens a dialog listing all
        // three options.
        findShown(list(activity), R.id.siq_suggestion_view, "Green").performClick();
        idle();
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = options.getListView();
        assertEquals(3, choices.getCount());
        // Checking indexes 0 and 2 sends "Red, Blue": the checked options joined by a comma and a
        // space in list order, without the chip that opened the dialog.
        shadowOf(choices).performItemClick(0);
        shadowOf(choices).performItemClick(2);
        click(options, DialogInterface.BUTTON_POSITIVE);
        TestHost.waitFor(() -> serverHas("Red, Blue"));
    }

    @Test
    public void anOptionOfTheBotsCardIsSentInTheOngoingChat() throws Exception {
        startServer();
        ChatActivity activity = startChat("Hello?");
        annAnswers(activity);
        server.postBotMessage(chatId(), "Bot", "Which colour?", null, Map.of("input_card", Map.of("type", "select", "options", List.of("Red", "Green"))));
        TestHost.waitFor(() -> findShown(list(activity), R.id.siq_suggestion_view, "Green") != null);
        // In a select card, clicking an option sends it at once as a message, with no dialog.
        findShown(list(activity), R.id.siq_suggestion_view, "Green").performClick();
        TestHost.waitFor(() -> serverHas("Green"));
        // The chat status stays at 2, and the original question is not sent a second time.
        assertEquals(2, chat().getStatus());
        assertEquals(1, server.getMessages(chatId()).stream().filter(m -> "Hello?".equals(m.get("msg"))).count());
    }

    @Test
    public void comingBackShowsTheStoredChatAndItsDraft() throws Exception {
        startServer();
        ChatActivity activity = startChat("Hello?");
        annAnswers(activity);
        type(activity, "I will be back");
        // Destroying the screen stores the composer text as the chat's draft.
        controller.pause().stop().destroy();
        assertEquals("I will be back", chat().getDraft());
        ChatActivity again = open(chatId());
        // A new screen for the same id puts the draft back in the composer and lists the stored
        // messages.
        assertEquals("I will be back", input(again));
        assertTrue(listText(again).contains("Hi, how can I help?"));
    }

    @Test
    public void theHelpArticlesOpenOverTheChat() throws Exception {
        startServer("articles_enabled", true);
        server.addArticle("a1", null, "Reset your password", "<p>Open settings.</p>");
        ChatActivity activity = startChat("Hello?");
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        // With articles_enabled, menu item 3 carries the articles title.
        assertEquals(string(R.string.articles_title), menu.findItem(3).getTitle().toString());
        shadowOf(activity).clickMenuItem(3);
        idle();
        // Clicking item 3 puts an ArticleHostFragment into the articles frame, which then lists
        // the server's article once it loads.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.siq_articles_framelayout) instanceof ArticleHostFragment);
        TestHost.waitFor(() -> shownText(layOut(activity.findViewById(R.id.siq_articles_framelayout))).contains("Reset your password"));
    }

    @Test
    public void theStatusBannerFollowsTheDepartmentsPresenceAndTheBrandingShows() throws Exception {
        startServer("branding_enabled", true);
        // d1 is made unavailable before the screen opens, so the status view shows the offline
        // text.
        server.setDepartmentAvailable("d1", false);
        ChatActivity activity = open("temp_chid");
        TestHost.waitFor(() -> string(R.string.livechat_offline_message).equals(text(activity, R.id.siq_chat_status)));
        assertTrue(activity.findViewById(R.id.siq_chat_status).isShown());
        activity.findViewById(R.id.siq_chat_branding).performClick();
        // Clicking the branding view starts an ACTION_VIEW activity, read back from the
        // application's shadow.
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
    }

    @Test
    public void goingBackSavesTheChatAndClosesTheScreen() throws Exception {
        startServer();
        ChatActivity activity = startChat("Hello?");
        // android.R.id.home is the action bar's up item.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        idle();
        assertTrue(activity.isFinishing());
        // Leaving the screen keeps the app key in the SDK preferences under session_appkey.
        assertEquals(TestHost.APP_KEY, UiUtils.getPreferences().getString("session_appkey", null));
    }
}
