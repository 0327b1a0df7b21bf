/*
 * Runs DepartmentPresenceTask against a local chat server started by TestHost and checks the
 * department list it hands its callback. Each check waits for the task's thread to end and then
 * drains the main looper, so the callback's result is in the departments field before any
 * assertion. Department availability is flipped on the server between calls to show that the
 * result follows the server. A refused or unreachable call still yields the departments already
 * held.
 */
package com.zoho.livechat.android.presence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zoho.livechat.android.Department;
import com.zoho.livechat.android.TestHost;
import com.zoho.livechat.android.country.AppState;
import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.settings.UiUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import stub.server.StandInChatServer;

@RunWith(RobolectricTestRunner.class)
public class DepartmentPresenceTaskTest {

    private StandInChatServer server;

    private ArrayList<Department> departments;

    @Before
    public void setUp() throws Exception {
        server = TestHost.startServer();
        TestHost.init(server, TestHost.APP_KEY);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void check(String appId) throws InterruptedException {
        // Cleared first so that an assertion can never pass on the list left by a previous call.
        departments = null;
        DepartmentPresenceTask task = new DepartmentPresenceTask(appId, list -> departments = list);
        task.start();
        task.join();
        // Draining the main looper lets anything the task posted there, such as its callback, run
        // before the assertions read the field.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void givesTheDepartmentsWithTheServersAvailability() throws Exception {
        check(ChatUtils.getAppId());
        assertEquals("Sales", departments.get(0).getName());
        assertTrue(departments.get(0).isAvailable());
        assertFalse(departments.get(1).isAvailable());
        assertTrue(AppState.getOperatorStatus());

        server.setDepartmentAvailable("d1", false);
        server.setDepartmentAvailable("d2", true);
        check(ChatUtils.getAppId());
        assertFalse(departments.get(0).isAvailable());
        assertTrue(departments.get(1).isAvailable());

        server.setDepartmentAvailable("d2", false);
        check(ChatUtils.getAppId());
        assertFalse(departments.get(1).isAvailable());
        // With both departments unavailable, the embedstatus preference and the operator status
        // both turn false.
        assertFalse(UiUtils.getPreferences().getBoolean("embedstatus", true));
        assertFalse(AppState.getOperatorStatus());
    }

    @Test
    public void aRefusedOrFailedCallGivesTheStoredDepartments() throws Exception {
        server.setDepartmentAvailable("d2", true);
        // d2 was made available on the server, yet the refused call still reports it unavailable,
        // so the list comes from storage and not from the server.
        check("unknown-app");
        assertEquals(2, departments.size());
        assertFalse(departments.get(1).isAvailable());

        // A server that can't be reached gives them too
        server.stop();
        check(ChatUtils.getAppId());
        assertEquals(2, departments.size());
    }
}
