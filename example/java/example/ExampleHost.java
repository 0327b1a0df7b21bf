package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.zoho.livechat.android.LiveChatSdk;
import com.zoho.livechat.android.R;
import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.ui.activities.ChatActivity;
import com.zoho.livechat.android.ui.activities.SalesIQActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stub.server.StandInChatServer;

/**
 * The host app's part, as an example. Its Application starts the stand-in chat server with a few
 * help articles, initialises the SDK against it and opens the SDK's home screen. Run under
 * Robolectric with `mvn -q test -Dtest=ExampleHost`, it writes a PNG of each screen it opens to
 * target/screens/: the home screen, and a chat that the visitor starts and an operator answers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleHost.HostApp.class, qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleHost {

    public static class HostApp extends Application {

        /**
         * Static so the test method, which has no handle on the Application instance, can read
         * chat ids and post the operator's answer.
         */
        static StandInChatServer server;

        @Override
        public void onCreate() {
            super.onCreate();
            server = new StandInChatServer("example-app-key", "example-access-key");
            server.setSetting("chat_enabled", true);
            server.setSetting("articles_enabled", true);
            server.setSetting("article_categories_enabled", true);
            server.setSetting("tab_order", "articles,conversations");
            server.addDepartment("support", "Support", true);
            server.addCategory("start", "Getting started");
            server.addCategory("billing", "Billing");
            server.addArticle("setup", "start", "Set up your account", "<p>Sign up, then confirm your email.</p>");
            server.addArticle("invite", "start", "Invite your team", "<p>Open Settings, then Team.</p>");
            server.addArticle("invoice", "billing", "Download an invoice", "<p>Open Billing, then Invoices.</p>");
            try {
                // Started before init, since init at once begins a background fetch of the
                // configuration from server.getUrl().
                server.start();
            } catch (Exception e) {
                // start throws a checked exception that onCreate cannot declare, so it is rethrown
                // unchecked and setup fails.
                throw new IllegalStateException(e);
            }
            LiveChatSdk.init(this, "example-app-key", "example-access-key", server.getUrl());
        }
    }

    @Test
    public void openTheHomeScreen() throws Exception {
        // The SDK fetches the app's configuration, then the home screen fetches the categories
        for (int i = 0; i < 50 && ChatUtils.getAppId() == null; i++) {
            // Polls up to 50 times at 100 ms, about 5 seconds, until the configuration fetch has
            // stored an app id; if it never does, the test goes on regardless.
            Thread.sleep(100);
        }
        // setup() takes the activity through create, start and resume, so the SDK's lifecycle
        // tracker records it as the current activity.
        SalesIQActivity home = Robolectric.buildActivity(SalesIQActivity.class).setup().get();
        // Twenty rounds of sleeping 100 ms and idling the main looper, about 2 seconds, let the
        // category fetch finish and post its result to the screen.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        screenshot(home.getWindow().getDecorView(), "home");

        // The visitor starts a chat from the home screen, and an operator answers it
        home.findViewById(R.id.siq_empty_state_startchat_layout).performClick();
        // The click only records an intent on the shadow, because Robolectric does not launch
        // activities itself, so the ChatActivity is built from that intent by hand.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        ((EditText) chat.findViewById(R.id.siq_chat_input)).setText("How do I invite my team?");
        idle(5);
        chat.findViewById(R.id.siq_chat_send).performClick();
        // Waits up to 50 rounds for the send to reach the server as a chat; if none arrives,
        // get(0) below throws on the empty list.
        for (int i = 0; i < 50 && HostApp.server.getChatIds().isEmpty(); i++) {
            idle(1);
        }
        HostApp.server.postOperatorMessage(HostApp.server.getChatIds().get(0), "Sam", "Hi! Open Settings, then Team, and tap Invite.");
        // About 3 seconds for the operator's message to reach the SDK and be drawn.
        idle(30);
        screenshot(chat.getWindow().getDecorView(), "chat");
    }

    /**
     * Each round sleeps 100 ms so background threads can progress, then runs everything due on the
     * main looper; idle(5) waits about half a second.
     */
    private static void idle(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void screenshot(View view, String name) throws Exception {
        // Measures and lays the view out again at its current size with exact specs so it draws
        // from a settled layout; createBitmap needs a width and height above zero, so the view
        // must already have a size.
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
        view.layout(0, 0, view.getWidth(), view.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Relative to the working directory; mkdirs creates target/screens when it is absent, and
        // a file of the same name is overwritten.
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + file);
    }
}
