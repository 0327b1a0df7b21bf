/*
 * Drives ChatActivity under Robolectric through attachment flows: sharing a picked file, camera
 * photo, screenshot or recorded voice message, and downloading, playing and opening files the
 * operator sends. Each test begins with openAttendedChat, which configures and starts the server,
 * initialises the SDK and opens a chat an operator has answered; tearDown destroys the activity
 * and stops the server. SDK work on other threads is waited for with await, which polls while
 * advancing the main looper, and rows are read after forcing the list's layout. The last three
 * tests bind spare rows through the adapter to check that a reused row acts only for its current
 * message.
 */
package com.zoho.livechat.android.ui.activities;

import static com.zoho.livechat.android.Screens.find;
import static com.zoho.livechat.android.Screens.idle;
import static com.zoho.livechat.android.Screens.layOut;
import static com.zoho.livechat.android.Screens.shownText;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.LiveChatSdk;
import com.zoho.livechat.android.R;
import com.zoho.livechat.android.TestHost;
import com.zoho.livechat.android.ViewChatImagesActivity;
import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.country.FileStorage;
import com.zoho.livechat.android.model.MessageAttachment;
import com.zoho.livechat.android.model.ChatMessage;
import com.zoho.livechat.android.model.ChatMessageBuilder;
import com.zoho.livechat.android.provider.MessageContract.MessageStatus;
import com.zoho.livechat.android.ui.chat.holders.FileViewHolder;
import com.zoho.livechat.android.ui.chat.holders.ImageMessageViewHolder;
import com.zoho.livechat.android.ui.home.ChatMessagesAdapter;
import com.zoho.livechat.android.ui.customviews.CircularProgressView;
import com.zoho.livechat.android.ui.customviews.ZoomableImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import stub.server.StandInChatServer;

/**
 * Files, photos, screenshots and voice messages in the chat screen, sent and received as a visitor
 * does, against the stand-in chat server.
 */
@RunWith(RobolectricTestRunner.class)
public class AttachmentsTest {

    /**
     * Holds the files the visitor picks; JUnit deletes the folder after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StandInChatServer server;

    /**
     * Set by open and null until a chat screen has been opened, which tearDown checks before
     * destroying it.
     */
    private ActivityController<ChatActivity> controller;

    /**
     * Id the server gave the chat opened by openAttendedChat; the helpers that read stored
     * messages or server files use it.
     */
    private String chatId;

    @After
    public void tearDown() {
        if (controller != null) {
            // The activity goes through pause, stop and destroy so it does not outlive the test.
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    /**
     * Each test's app has its own data folder, while FileProvider keeps the folders of the first
     * app it served for the whole run.
     */
    @Before
    public void forgetFileProviderFolders() throws Exception {
        // getDeclaredField throws if the static cache field is absent, failing the test in setup.
        Field folders = FileProvider.class.getDeclaredField("sCache");
        // The field is private, so it must be made accessible before it can be read.
        folders.setAccessible(true);
        ((Map<?, ?>) folders.get(null)).clear();
    }

    /** An attended chat with attachments enabled, open in the chat screen. */
    private ChatActivity openAttendedChat() throws Exception {
        // A fresh server for each test, with one available department and the settings that enable
        // chat, file sharing, media capture and screenshots.
        server = new StandInChatServer(TestHost.APP_KEY, TestHost.ACCESS_KEY);
        server.addDepartment("d1", "Sales", true);
        server.setSetting("chat_enabled", true);
        server.setSetting("file_sharing_enabled", true);
        server.setSetting("media_capture_enabled", true);
        server.setSetting("screenshot_enabled", true);
        server.start();
        TestHost.init(server, TestHost.APP_KEY);
        // A device with a microphone
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        // The chat is opened with the id temp_chid because no real id exists yet; the server only
        // assigns one once the first message is sent.
        ChatActivity activity = open("temp_chid");
        ((TextView) activity.findViewById(R.id.siq_chat_input)).setText("Hello?");
        idle();
        activity.findViewById(R.id.siq_chat_send).performClick();
        // Waits until the first message has made exactly one chat on the server and the SDK has
        // stored that chat locally; only then is its id read.
        TestHost.waitFor(() -> server.getChatIds().size() == 1 && ChatUtils.getChat(server.getChatIds().get(0)) != null);
        chatId = server.getChatIds().get(0);
        server.postOperatorMessage(chatId, "Ann", "Hi, how can I help?");
        // The SDK must record status 2 for the chat after the operator's reply before the tests
        // attach anything.
        TestHost.waitFor(() -> ChatUtils.getChat(chatId).getStatus() == 2);
        return activity;
    }

    private ChatActivity open(String chatId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("chid", chatId);
        // setup takes the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        // Drains the main looper so that anything the activity posted while starting has run.
        idle();
        return controller.get();
    }

    /** Taps the attach button and the option of that text in its dialog. */
    private static void attach(ChatActivity activity, String option) {
        activity.findViewById(R.id.siq_chat_attach).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        RecyclerView options = find(dialog.getWindow().getDecorView(), RecyclerView.class);
        // A RecyclerView has no child views until it is laid out, so without this the loop would
        // find no options.
        layOut(options);
        for (int i = 0; i < options.getChildCount(); i++) {
            if (shownText(options.getChildAt(i)).contains(option)) {
                options.getChildAt(i).performClick();
                idle();
                return;
            }
        }
        // Reached only when no option row's text contains the wanted text.
        throw new AssertionError("no option " + option);
    }

    /** A file of random bytes that the visitor picks. */
    private File pick(String name, int size) throws Exception {
        byte[] content = new byte[size];
        // Seeding with the size gives the same content in every run for a given size.
        new Random(size).nextBytes(content);
        File file = folder.newFile(name);
        Files.write(file.toPath(), content);
        return file;
    }

    /** Shares the file: picked from the files (the permission allowed first), then sent from its preview. */
    private void shareFile(ChatActivity activity, File file) {
        // Robolectric's MimeTypeMap starts with no mappings, so the .pdf type is registered for
        // the upload to carry application/pdf.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        attach(activity, "Share a file");
        // Choosing the option first asks for storage permission, with request code 301.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(301, request.requestCode);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The shadow records the permission as held, then the result is passed straight to the
        // activity as granted (0 is PERMISSION_GRANTED).
        activity.onRequestPermissionsResult(301, request.requestedPermissions, new int[]{0});
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The picker is a chooser whose wrapped intent, under EXTRA_INTENT, is the GET_CONTENT
        // request.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) picker.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Answers the picker with the test file's file URI, as a picker app would.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
        // The preview is the last view added to the window manager; its send layout starts the
        // upload.
        windows.get(windows.size() - 1).findViewById(R.id.siq_imagepreview_send_layout).performClick();
        idle();
    }

    /** The newest message of the chat, as stored. */
    private ChatMessage last() {
        return ChatUtils.getLastMessage(chatId);
    }

    /** The row of the newest message. */
    private static View lastRow(ChatActivity activity) {
        RecyclerView list = activity.findViewById(R.id.siq_chat_list);
        layOut(list);
        // Position 0 holds the newest message; findViewByPosition returns null when that position
        // has no laid-out view.
        return list.getLayoutManager().findViewByPosition(0);
    }

    /** Whether the newest message's row shows the view of that id (its kind of row). */
    private static boolean lastRowHas(ChatActivity activity, int id) {
        View row = lastRow(activity);
        // Gives false rather than throwing while the newest row is missing or is another kind of
        // row.
        return row != null && row.findViewById(id) != null;
    }

    private Map<String, Object> onlyFile() {
        List<Map<String, Object>> files = server.getFiles(chatId);
        // Fails unless the server received exactly one file for the chat.
        assertEquals(1, files.size());
        return files.get(0);
    }

    /**
     * Waits up to 10 s for what the SDK does on its own threads, letting the screen's time pass
     * (its frames lay the list out again and its garbage is collected, as on a device).
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds of a 50 ms sleep plus 50 ms of looper time, so about 10 s of real time
        // before giving up.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            System.gc();
            // Advancing the looper clock runs delayed main-thread work such as progress updates,
            // which sleeping alone would not run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Checked once more after the loop so that a timeout fails with an assertion.
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void aPickedFileUploadsWithItsProgressAndArrives() throws Exception {
        ChatActivity activity = openAttendedChat();
        // The upload declares its length, which counts the bytes of a name such as this one
        LiveChatSdk.Visitor.setName("Zoë");
        File file = pick("report.pdf", 16_000_000);
        // 1 << 20 is 1,048,576; slowing the server keeps the 16,000,000-byte upload running long
        // enough for its determinate progress bar to be seen.
        server.setLineSpeed(1 << 20);
        shareFile(activity, file);
        await(() -> lastRowHas(activity, R.id.siq_att_progressbar)
                && lastRow(activity).findViewById(R.id.siq_att_progressbar).getVisibility() == View.VISIBLE
                && !((CircularProgressView) lastRow(activity).findViewById(R.id.siq_att_progressbar)).isIndeterminate());
        assertTrue(shownText(lastRow(activity)).contains("report.pdf"));
        server.setLineSpeed(0);
        await(() -> last().getStatus() == MessageStatus.SENT.getValue());
        Map<String, Object> sent = onlyFile();
        assertEquals("report.pdf", sent.get("fname"));
        assertEquals("application/pdf", sent.get("type"));
        // The server must hold exactly the picked bytes, none lost or repeated.
        assertArrayEquals(Files.readAllBytes(file.toPath()), (byte[]) sent.get("content"));
        await(() -> lastRow(activity).findViewById(R.id.siq_att_icon_parent).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aCancelledUploadStopsAndOffersToResend() throws Exception {
        ChatActivity activity = openAttendedChat();
        server.setLineSpeed(1 << 20);
        shareFile(activity, pick("report.pdf", 16_000_000));
        await(() -> lastRowHas(activity, R.id.siq_att_progressbar)
                && !((CircularProgressView) lastRow(activity).findViewById(R.id.siq_att_progressbar)).isIndeterminate());
        // While the upload runs, the action icon cancels it.
        lastRow(activity).findViewById(R.id.siq_att_action_icon).performClick();
        server.setLineSpeed(0);
        await(() -> last().getStatus() == MessageStatus.FAILURE.getValue());
        await(() -> lastRow(activity).findViewById(R.id.siq_att_progressbar).getVisibility() == View.GONE);
        // A short pause gives a cancelled upload time to reach the server had it kept going,
        // before checking that none arrived.
        Thread.sleep(500);
        assertTrue(server.getFiles(chatId).isEmpty());
    }

    @Test
    public void aFileThatFailedToUploadIsResent() throws Exception {
        ChatActivity activity = openAttendedChat();
        File file = pick("report.pdf", 5000);
        // With the server stopped before sharing, the first upload can only fail.
        server.stop();
        shareFile(activity, file);
        await(() -> last().getStatus() == MessageStatus.FAILURE.getValue());
        server.start();
        await(() -> lastRow(activity).findViewById(R.id.siq_att_progressbar).getVisibility() == View.GONE);
        // On a failed file the same action icon resends it.
        lastRow(activity).findViewById(R.id.siq_att_action_icon).performClick();
        await(() -> last().getStatus() == MessageStatus.SENT.getValue());
        // onlyFile also shows the failed attempt left nothing on the server.
        assertArrayEquals(Files.readAllBytes(file.toPath()), (byte[]) onlyFile().get("content"));
    }

    @Test
    public void aPhotoTakenWithTheCameraIsSent() throws Exception {
        ChatActivity activity = openAttendedChat();
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
        attach(activity, "Take a photo");
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera is given a content URI under the SDK's FileProvider authority to write to.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.zoho.livechat.android.siqfileprovider", output.getAuthority());
        // The camera writes the photo into the file behind the address it was given
        byte[] photo = picture(Bitmap.CompressFormat.JPEG);
        // The URI's last path segment names the file in FileStorage, so writing there does the
        // camera's part.
        Files.write(FileStorage.INSTANCE.getFile(output.getLastPathSegment()).toPath(), photo);
        // The camera result carries no data; the photo is read from the file behind EXTRA_OUTPUT.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        await(() -> last().getStatus() == MessageStatus.SENT.getValue());
        // The photo is stored with message type 3.
        assertEquals(3, last().getMessageType());
        assertTrue(((String) onlyFile().get("fname")).matches("photo_\\d+\\.jpg"));
        assertArrayEquals(photo, (byte[]) onlyFile().get("content"));
    }

    @Test
    public void aScreenshotOfTheAppIsSharedWhenTheChatOpensAgain() throws Exception {
        ChatActivity activity = openAttendedChat();
        attach(activity, "Share a screenshot");
        // Choosing the screenshot option closes the chat screen, leaving the host app's screen to
        // capture.
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        // The host app, on the screen the visitor shares
        ActivityController<SalesIQActivity> home = Robolectric.buildActivity(SalesIQActivity.class).setup();
        // The screenshot is taken while only the host activity is open.
        LiveChatSdk.getInstance().takeScreenshot();
        home.pause().stop().destroy();
        // Reopening the chat with its real id is what sends the screenshot.
        open(chatId);
        await(() -> server.getFiles(chatId).size() == 1);
        assertTrue(((String) onlyFile().get("fname")).matches("screenshot_\\d+\\.jpg"));
        // decodeByteArray returns null for bytes that are not an image, so a non-null result shows
        // a real picture arrived.
        assertNotNull(BitmapFactory.decodeByteArray((byte[]) onlyFile().get("content"), 0, ((byte[]) onlyFile().get("content")).length));
    }

    /** The send button, while the input is empty: a microphone the visitor allowed. */
    private View microphone() {
        // With RECORD_AUDIO granted, pressing the button records instead of asking for permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        return controller.get().findViewById(R.id.siq_chat_send);
    }

    private static void touch(View view, int action, float x) {
        // A synthetic event with down and event time 0 at (x, 10); only the action and x change
        // between calls.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 10, 0));
        idle();
    }

    @Test
    public void aVoiceMessageRecordedWhileHoldingTheButtonIsSent() throws Exception {
        ChatActivity activity = openAttendedChat();
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp3", "audio/mpeg");
        View send = microphone();
        touch(send, MotionEvent.ACTION_DOWN, 400);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.siq_chat_recording).getVisibility());
        // Lets 1500 ms of looper time pass while the button is held.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        touch(send, MotionEvent.ACTION_UP, 400);
        await(() -> last().getStatus() == MessageStatus.SENT.getValue());
        // Voice messages are stored with message type 7.
        assertEquals(7, last().getMessageType());
        assertTrue(((String) onlyFile().get("fname")).matches("Voice_message-.*\\.mp3"));
        assertEquals(View.GONE, activity.findViewById(R.id.siq_chat_recording).getVisibility());
    }

    @Test
    public void aRecordingSwipedAwayIsNotSent() throws Exception {
        ChatActivity activity = openAttendedChat();
        View send = microphone();
        touch(send, MotionEvent.ACTION_DOWN, 400);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // Moving to x = -600 while held is a 1000 px drag left of the press at 400, which discards
        // the recording.
        touch(send, MotionEvent.ACTION_MOVE, -600);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.GONE, activity.findViewById(R.id.siq_chat_recording).getVisibility());
        Thread.sleep(500);
        idle();
        // The operator's greeting is still the newest message, so nothing was added.
        assertEquals("Hi, how can I help?", last().getMessage());
        assertTrue(server.getFiles(chatId).isEmpty());
    }

    @Test
    public void aMicrophoneRefusedForGoodPointsToTheAppSettings() throws Exception {
        ChatActivity activity = openAttendedChat();
        // RECORD_AUDIO is not granted here, so pressing asks for it with request code 305 instead
        // of recording.
        touch(activity.findViewById(R.id.siq_chat_send), MotionEvent.ACTION_DOWN, 400);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(305, request.requestCode);
        assertEquals(View.GONE, activity.findViewById(R.id.siq_chat_recording).getVisibility());
        // Answering with PERMISSION_DENIED leads to the dialog that points to the app settings.
        activity.onRequestPermissionsResult(305, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Allow it in the app settings.", ((TextView) settings.findViewById(android.R.id.message)).getText().toString());
    }

    /** Where a received file is stored once downloaded. */
    private static File stored(String name, String messageId) {
        // The stored name is built from both the file name and the message id.
        return FileStorage.INSTANCE.getFile(FileStorage.INSTANCE.buildFileName(name, messageId));
    }

    @Test
    public void aReceivedVoiceMessageIsDownloadedAndPlaysWithItsSeekBar() throws Exception {
        ChatActivity activity = openAttendedChat();
        // The file is 3000 zero bytes; what the player reports comes from the metadata registered
        // below, not from the content.
        String messageId = server.postOperatorFile(chatId, "greeting.mp3", "audio/mpeg", new byte[3000]);
        DataSource sound = DataSource.toDataSource(activity, Uri.fromFile(stored("greeting.mp3", messageId)));
        // Robolectric knows no duration for the file unless one is registered: 8000 ms for both
        // the retriever and the player.
        ShadowMediaMetadataRetriever.addMetadata(sound, MediaMetadataRetriever.METADATA_KEY_DURATION, "8000");
        ShadowMediaPlayer.addMediaInfo(sound, new ShadowMediaPlayer.MediaInfo(8000, 0));
        await(() -> lastRowHas(activity, R.id.siq_action_parent));
        lastRow(activity).findViewById(R.id.siq_action_parent).performClick();
        // The seek bar's maximum becomes the 8000 ms duration once the file is downloaded and
        // read.
        await(() -> ((SeekBar) lastRow(activity).findViewById(R.id.siq_audio_seekbar)).getMax() == 8000);
        // The second tap plays it.
        lastRow(activity).findViewById(R.id.siq_action_parent).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        SeekBar seekBar = lastRow(activity).findViewById(R.id.siq_audio_seekbar);
        // After 2500 ms of looper time the progress is about 2500, with 2300 to 2600 allowed for
        // update timing; the label shows whole seconds, 0:02.
        assertTrue(seekBar.getProgress() >= 2300 && seekBar.getProgress() <= 2600);
        assertEquals("0:02", ((TextView) lastRow(activity).findViewById(R.id.siq_audio_duration)).getText().toString());
        // Acts as the visitor dragging to 6000 ms, with fromUser true.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 6000, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // One more second of playing from 6000 gives at least 6900.
        assertTrue(seekBar.getProgress() >= 6900);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // A further 1500 ms runs past the 8000 ms end (6000 + 2500), which resets the bar to 0 and
        // shows the full length 0:08.
        assertEquals(0, seekBar.getProgress());
        assertEquals("0:08", ((TextView) lastRow(activity).findViewById(R.id.siq_audio_duration)).getText().toString());
    }

    @Test
    public void aReceivedFileIsDownloadedAndOpens() throws Exception {
        ChatActivity activity = openAttendedChat();
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        byte[] terms = new byte[70_000];
        // Seed 1 gives the same 70,000 bytes in every run.
        new Random(1).nextBytes(terms);
        String messageId = server.postOperatorFile(chatId, "terms.pdf", "application/pdf", terms);
        await(() -> lastRowHas(activity, R.id.siq_fileparent));
        assertTrue(shownText(lastRow(activity)).contains("terms.pdf"));
        // Received files are downloaded only when the download button is tapped.
        lastRow(activity).findViewById(R.id.siq_att_download_button).performClick();
        await(() -> lastRow(activity).findViewById(R.id.siq_att_icon_parent).getVisibility() == View.VISIBLE);
        assertArrayEquals(terms, Files.readAllBytes(stored("terms.pdf", messageId).toPath()));
        lastRow(activity).findViewById(R.id.siq_fileparent).performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        // The viewer gets a FileProvider URI for the stored file, not a file path.
        assertEquals("com.zoho.livechat.android.siqfileprovider", viewer.getData().getAuthority());
        assertEquals(stored("terms.pdf", messageId).getName(), viewer.getData().getLastPathSegment());
    }

    @Test
    public void aReceivedImageIsDownloadedAndSeenFullScreen() throws Exception {
        ChatActivity activity = openAttendedChat();
        byte[] image = picture(Bitmap.CompressFormat.PNG);
        String messageId = server.postOperatorFile(chatId, "map.png", "image/png", image);
        await(() -> lastRowHas(activity, R.id.siq_imageparent));
        // The first tap on an image downloads it.
        lastRow(activity).findViewById(R.id.siq_imageparent).performClick();
        // Done when the stored file has all the image's bytes and the blur over the preview is
        // hidden.
        await(() -> stored("map.png", messageId).length() == image.length
                && lastRow(activity).findViewById(R.id.siq_msg_att_img_blur).getVisibility() == View.GONE);
        lastRow(activity).findViewById(R.id.siq_imageparent).performClick();
        Intent full = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewChatImagesActivity.class.getName(), full.getComponent().getClassName());
        // The started intent is only recorded by Robolectric, so the viewer is built from it by
        // hand.
        ViewChatImagesActivity viewer = Robolectric.buildActivity(ViewChatImagesActivity.class, full).setup().get();
        // The viewer's title is the sender's name.
        assertEquals("Ann", viewer.getTitle().toString());
        ZoomableImageView shown = find(viewer.getWindow().getDecorView(), ZoomableImageView.class);
        // An intrinsic size of 60 x 40 shows the picture itself is displayed.
        assertEquals(60, shown.getDrawable().getIntrinsicWidth());
        assertEquals(40, shown.getDrawable().getIntrinsicHeight());
    }

    @Test
    public void aDownloadThatFailsIsToldAndOfferedAgain() throws Exception {
        ChatActivity activity = openAttendedChat();
        server.postOperatorFile(chatId, "map.png", "image/png", picture(Bitmap.CompressFormat.PNG));
        await(() -> lastRowHas(activity, R.id.siq_imageparent));
        // Stopping the server after the row appears makes the tap's download fail.
        server.stop();
        lastRow(activity).findViewById(R.id.siq_imageparent).performClick();
        await(() -> "The file could not be downloaded".equals(ShadowToast.getTextOfLatestToast()));
        // After the failure the progress bar is gone and the blur is back, so the image can be
        // tapped again.
        await(() -> lastRow(activity).findViewById(R.id.siq_img_progressbar).getVisibility() == View.GONE
                && lastRow(activity).findViewById(R.id.siq_msg_att_img_blur).getVisibility() == View.VISIBLE);
    }

    @Test
    public void theAppsLogIsSentWhenTheOperatorAsksForIt() throws Exception {
        ChatActivity activity = openAttendedChat();
        server.requestLogs(chatId);
        await(() -> lastRowHas(activity, R.id.siq_log_button) && shownText(lastRow(activity)).contains("Send logs"));
        lastRow(activity).findViewById(R.id.siq_log_button).performClick();
        await(() -> server.getFiles(chatId).size() == 1);
        Map<String, Object> log = onlyFile();
        assertTrue(((String) log.get("fname")).matches("log_\\d+\\.txt"));
        // The upload is marked with the file type applogs.
        assertEquals("applogs", log.get("filetype"));
        // The log holds the SDK's own line for the configuration call.
        assertTrue(new String((byte[]) log.get("content"), StandardCharsets.UTF_8).contains("D/LiveChat: App configuration | status code: 200"));
    }

    /** A 60 x 40 picture, as the camera or a server stores it. */
    private static byte[] picture(Bitmap.CompressFormat format) {
        // 60 x 40 in plain blue; quality 90 applies to JPEG and is ignored for PNG.
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, 90, out);
        return out.toByteArray();
    }

    /** The visitor's file of that message type that failed to go. */
    private ChatMessage failedUpload(int type, String name, String contentType) {
        // Built directly and never sent, with id m-failed, the visitor as sender, times of 1000
        // and FAILURE status.
        return new ChatMessageBuilder(ChatUtils.getChat(chatId).getConversationId(), chatId, type, "$visitor", 1000L, 1000L, MessageStatus.FAILURE.getValue())
                .setMessageId("m-failed").setVisitor(true).setAttachment(new MessageAttachment(contentType, null, null, 5000, name, name, 1000L)).build();
    }

    /** A row of the chat's list that is not on the screen, as the list keeps for reuse. */
    private static RecyclerView.ViewHolder spareRow(ChatActivity activity, RecyclerView.Adapter<RecyclerView.ViewHolder> adapter) {
        // A new holder of the newest row's view type, not attached to the list, so the test binds
        // it to any position itself.
        return adapter.createViewHolder(activity.findViewById(R.id.siq_chat_list), adapter.getItemViewType(0));
    }

    @SuppressWarnings("unchecked")
    private static RecyclerView.Adapter<RecyclerView.ViewHolder> adapter(ChatActivity activity) {
        // The cast is unchecked; it holds because every adapter's holders extend
        // RecyclerView.ViewHolder.
        return ((RecyclerView) activity.findViewById(R.id.siq_chat_list)).getAdapter();
    }

    @Test
    public void aReusedFileRowShowsAndActsForItsNewFileOnly() throws Exception {
        ChatActivity activity = openAttendedChat();
        String termsId = server.postOperatorFile(chatId, "terms.pdf", "application/pdf", new byte[70_000]);
        // Posted after terms, so notes is at position 0 and terms at position 1.
        server.postOperatorFile(chatId, "notes.pdf", "application/pdf", new byte[5000]);
        await(() -> lastRowHas(activity, R.id.siq_fileparent) && shownText(lastRow(activity)).contains("notes.pdf"));
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = adapter(activity);
        RecyclerView.ViewHolder row = spareRow(activity, adapter);
        // A row that showed the visitor's failed file is reused for the newer file: its icon resends nothing
        ChatMessage failed = failedUpload(4, "draft.pdf", "application/pdf");
        ((FileViewHolder) row).bind(ChatUtils.getChat(chatId), failed, false);
        // Rebinding to position 0, notes.pdf, must drop the failed draft the row showed before.
        adapter.bindViewHolder(row, 0);
        row.itemView.findViewById(R.id.siq_att_action_icon).performClick();
        // The draft stays FAILURE, so tapping the icon started no resend for it.
        assertEquals(MessageStatus.FAILURE.getValue(), failed.getStatus());
        // The row starts the older file's download and is reused for the newer file before it ends
        // (the stand-in answers one call at a time, so holding it holds the download)
        adapter.bindViewHolder(row, 1);
        // Holding the server's monitor keeps it from answering, so the terms download stays in
        // flight while the row is rebound to notes.
        synchronized (server) {
            row.itemView.findViewById(R.id.siq_att_download_button).performClick();
            adapter.bindViewHolder(row, 0);
        }
        await(() -> stored("terms.pdf", termsId).length() == 70_000);
        // Extra time lets any completion callback of that download reach the row.
        Thread.sleep(200);
        idle();
        // The row must still show notes.pdf, not the finished terms file.
        assertTrue(shownText(row.itemView).contains("notes.pdf"));
    }

    @Test
    public void aReusedVoiceMessageRowShowsItsNewMessageOnly() throws Exception {
        ChatActivity activity = openAttendedChat();
        String greetingId = server.postOperatorFile(chatId, "greeting.mp3", "audio/mpeg", new byte[3000]);
        // Posted after the greeting, so the reply is at position 0 and the greeting at position 1.
        String replyId = server.postOperatorFile(chatId, "reply.mp3", "audio/mpeg", new byte[4000]);
        // A duration of 8000 ms is registered for both files at their stored paths, before either
        // is downloaded.
        for (File sound : new File[]{stored("greeting.mp3", greetingId), stored("reply.mp3", replyId)}) {
            DataSource source = DataSource.toDataSource(activity, Uri.fromFile(sound));
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "8000");
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(8000, 0));
        }
        await(() -> replyId.equals(last().getMessageId()) && lastRowHas(activity, R.id.siq_action_parent));
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = adapter(activity);
        RecyclerView.ViewHolder row = spareRow(activity, adapter);
        // The label and bar are taken once; the same views are checked after each rebind.
        TextView label = row.itemView.findViewById(R.id.siq_audio_duration);
        SeekBar seekBar = row.itemView.findViewById(R.id.siq_audio_seekbar);
        // The row starts the reply's download and is reused for the greeting before it ends
        adapter.bindViewHolder(row, 0);
        synchronized (server) {
            row.itemView.findViewById(R.id.siq_action_parent).performClick();
            // Rebinding to the greeting while the reply's download is held.
            adapter.bindViewHolder(row, 1);
        }
        await(() -> stored("reply.mp3", replyId).length() == 4000);
        Thread.sleep(200);
        idle();
        // 3000 / 1024 ≈ 2.93, so the label still shows the greeting's size, not the finished
        // reply's duration.
        assertEquals("2.9 KB", label.getText().toString());
        // The greeting downloads and plays; the row is then reused for the reply, which has not played
        row.itemView.findViewById(R.id.siq_action_parent).performClick();
        await(() -> "0:08".equals(label.getText().toString()));
        row.itemView.findViewById(R.id.siq_action_parent).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        // Over 2000 after 2500 ms of playing.
        assertTrue(seekBar.getProgress() > 2000);
        adapter.bindViewHolder(row, 0);
        // Rebinding to the reply must show its own position, 0, not the greeting's.
        assertEquals(0, seekBar.getProgress());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // A further second of looper time leaves the bar at 0, so the greeting's playback no
        // longer drives this row.
        assertEquals(0, seekBar.getProgress());
        assertEquals("0:08", label.getText().toString());
    }

    @Test
    public void aReusedImageRowResendsNothingAndAFailedDownloadNeedsNoListener() throws Exception {
        ChatActivity activity = openAttendedChat();
        server.postOperatorFile(chatId, "map.png", "image/png", picture(Bitmap.CompressFormat.PNG));
        await(() -> lastRowHas(activity, R.id.siq_imageparent));
        // A list whose rows have no click listener
        ChatMessagesAdapter adapter = new ChatMessagesAdapter(Collections.singletonList(last()), ChatUtils.getChat(chatId), true, null);
        RecyclerView.ViewHolder row = spareRow(activity, adapter);
        ChatMessage failed = failedUpload(3, "draft.png", "image/png");
        ((ImageMessageViewHolder) row).bind(ChatUtils.getChat(chatId), failed, false);
        adapter.bindViewHolder(row, 0);
        // The image row's action icon must not resend the draft the row showed before.
        row.itemView.findViewById(R.id.siq_imgactionimage).performClick();
        assertEquals(MessageStatus.FAILURE.getValue(), failed.getStatus());
        server.stop();
        // With the server stopped, this download fails, and the row must reset with no listener to
        // call.
        row.itemView.findViewById(R.id.siq_imageparent).performClick();
        await(() -> row.itemView.findViewById(R.id.siq_img_progressbar).getVisibility() == View.GONE);
        // The blur stays, leaving the image ready to be tapped again.
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.siq_msg_att_img_blur).getVisibility());
    }
}
