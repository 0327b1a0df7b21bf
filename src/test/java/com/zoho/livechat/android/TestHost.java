package com.zoho.livechat.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zoho.livechat.android.settings.UiUtils;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import stub.server.StandInChatServer;

/**
 * What a host app does in the tests: start the stand-in chat server and init the SDK against it.
 */
public class TestHost {

    public static final String APP_KEY = "test-app-key", ACCESS_KEY = "test-access-key";

    public static StandInChatServer startServer() throws Exception {
        StandInChatServer server = new StandInChatServer(APP_KEY, ACCESS_KEY);
        server.addDepartment("d1", "Sales", true);
        server.addDepartment("d2", "Support", false);
        server.addCategory("c1", "Account");
        server.addCategory("c2", "Billing");
        server.addArticle("a1", "c1", "Reset your password", "<p>Open settings.</p>");
        server.addArticle("a2", "c1", "Change your email", "<p>Open profile.</p>");
        server.addArticle("a3", "c2", "Pay an invoice", "<p>Open billing.</p>");
        return server.start();
    }

    /** Inits the SDK as the host app does and waits for its configuration. */
    public static void init(StandInChatServer server, String appKey) throws InterruptedException {
        LiveChatSdk.init(RuntimeEnvironment.getApplication(), appKey, ACCESS_KEY, server.getUrl());
        for (int i = 0; i < 100 && UiUtils.getPreferences().getString("app_id", null) == null; i++) {
            Thread.sleep(50);
        }
    }

    /** Waits up to 10 s for what the SDK does on its own threads, delivering its broadcasts. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
