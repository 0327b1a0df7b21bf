/*
 * Robolectric tests of SDK initialisation against a local chat server. A fresh server starts
 * before each test and stops after it. The first test configures queueing, initialises with the
 * app key and checks the stored keys, ids, queue flag and department filtering. The second test
 * shows that a wrong key stores no configuration.
 */
package com.zoho.livechat.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.country.DepartmentUtils;
import com.zoho.livechat.android.data.json.parser.JsonParser;
import com.zoho.livechat.android.model.DepartmentItem;
import com.zoho.livechat.android.settings.UiUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Hashtable;

import stub.server.StandInChatServer;

@RunWith(RobolectricTestRunner.class)
public class LiveChatSdkTest {

    private StandInChatServer server;

    @Before
    public void setUp() throws Exception {
        server = TestHost.startServer();
    }

    @After
    public void tearDown() {
        // Stopping the server after each test keeps one test's settings from reaching the next.
        server.stop();
    }

    @Test
    public void initStoresKeysAndTheAppConfiguration() throws Exception {
        server.setSetting("queue_enabled", true);
        server.setDepartmentQueue("d2", 5, 4);
        TestHost.init(server, TestHost.APP_KEY);

        SharedPreferences preferences = UiUtils.getPreferences();
        assertEquals(TestHost.APP_KEY, preferences.getString("salesiq_appkey", null));
        assertNotNull(preferences.getString("annonid", null));
        assertEquals(server.getSiid(), ChatUtils.getSiid());
        assertEquals(server.getAppId(), ChatUtils.getAppId());
        assertTrue(ChatUtils.isQueueEnabled());

        ArrayList<DepartmentItem> departments = DepartmentUtils.getDepartments(false, null);
        assertEquals(2, departments.size());
        // Index 1 is the department d2 that was given a queue above.
        assertEquals("Support", departments.get(1).getName());
        // Offline, but with room in its queue
        assertTrue(departments.get(1).canTakeChat());
        // With this channel data, d1 is busy and d2 is offline with a current queue size equal to
        // its queue size of 5.
        Hashtable channel = (Hashtable) JsonParser.parse("{\"departments\":[{\"id\":\"d1\",\"status\":\"busy\"},"
                + "{\"id\":\"d2\",\"status\":\"offline\",\"queue_size\":5,\"current_queue_size\":5}]}");
        // Filtering against that channel data leaves no department.
        assertEquals(0, DepartmentUtils.getDepartments(true, channel).size());
    }

    @Test
    public void initWithAWrongKeyStoresNoConfiguration() throws Exception {
        // The server does not accept this key, so initialisation stores no app id, no queue flag
        // and no departments.
        TestHost.init(server, "wrong-key");
        assertNull(ChatUtils.getAppId());
        assertFalse(ChatUtils.isQueueEnabled());
        assertEquals(0, DepartmentUtils.getDepartments(false, null).size());
    }
}
