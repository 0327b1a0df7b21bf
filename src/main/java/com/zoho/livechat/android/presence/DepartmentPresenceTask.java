/*
 * Runs as a background thread that asks the server for the live presence of an app's departments
 * and merges each department's status and queue sizes into the channel JSON cached in preferences
 * under "android_channel". After a 200 reply it saves the merged channel and an "embedstatus"
 * flag, then refreshes the SDK chat status. It then hands the listener a Department list from
 * DepartmentUtils, sends a local "appstatus" broadcast and, when enabled, posts an operator
 * online/offline event to the main thread. On a non-200 reply or any exception nothing is written,
 * and the listener still receives the departments DepartmentUtils returns.
 */
package com.zoho.livechat.android.presence;

import android.content.Intent;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.zoho.livechat.android.Department;
import com.zoho.livechat.android.LiveChatSdk;
import com.zoho.livechat.android.api.ApiUrls;
import com.zoho.livechat.android.data.json.parser.JsonParser;
import com.zoho.livechat.android.country.AppState;
import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.country.DepartmentUtils;
import com.zoho.livechat.android.listeners.DepartmentListener;
import com.zoho.livechat.android.model.DepartmentItem;
import com.zoho.livechat.android.settings.TimeUtils;
import com.zoho.livechat.android.settings.UiUtils;

import common.util.io.stream.StreamUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Start it with start(), because run() does blocking network I/O, which Android refuses on the
 * main thread.
 */
public class DepartmentPresenceTask extends Thread {

    /**
     * Inserted as the second path segment argument of the presence URL.
     */
    private String appId;
    /**
     * Stays null with the one-argument constructor, and then no Department list is built and
     * DEPARTMENT_API_TIME is not written.
     */
    private DepartmentListener listener = null;
    /**
     * Read only after the response has been handled, so set it before start() to be sure it takes
     * effect; false suppresses the operator online/offline event.
     */
    private boolean shouldUpdateStatus = true;

    public DepartmentPresenceTask(String appId, DepartmentListener listener) {
        this.appId = appId;
        this.listener = listener;
    }

    public DepartmentPresenceTask(String appId) {
        this.appId = appId;
    }

    public void setShouldUpdateStatus(boolean shouldUpdate) {
        shouldUpdateStatus = shouldUpdate;
    }

    @Override
    public void run() {
        try {
            // For example, screen name "abc" and appId "42" give the base URL followed by
            // "/visitor/v2/abc/apps/42/presence".
            String url = ApiUrls.getBaseUrl() + String.format("/visitor/v2/%1$s/apps/%2$s/presence", ChatUtils.getScreenName(), this.appId);
            HttpURLConnection conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(url).openConnection());
            // The returned connection replaces conn, so the timeouts and method below apply to it.
            conn = ChatUtils.prepareConnection(conn);
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestMethod("GET");
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // Starts empty so the put below still works when nothing is cached; the saved
                // channel then holds only a "departments" key.
                Hashtable<String, Object> channel = new Hashtable<>();
                SharedPreferences prefs = UiUtils.getPreferences();
                // Defaults to an empty list, so with no cache the matching loop runs zero times
                // and no status is stored.
                ArrayList<Hashtable<String, Object>> cachedDepartments = new ArrayList<>();
                if (prefs != null) {
                    String json = prefs.getString("android_channel", null);
                    if (json != null) {
                        channel = (Hashtable<String, Object>) JsonParser.parse(json);
                        if (channel != null) {
                            cachedDepartments = (ArrayList<Hashtable<String, Object>>) channel.get("departments");
                        }
                    }
                }
                String response = StreamUtils.readString(conn.getInputStream());
                // Becomes true if any department in the reply says "available", ignoring case,
                // even one missing from the cache.
                boolean embedStatus = false;
                Hashtable<String, Object> result = (Hashtable<String, Object>) JsonParser.parse(response);
                if (result != null && result.containsKey("data")) {
                    Hashtable<String, Object> data = (Hashtable<String, Object>) result.get("data");
                    if (data.containsKey("departments")) {
                        ArrayList<Hashtable<String, Object>> presenceList = (ArrayList<Hashtable<String, Object>>) data.get("departments");
                        if (presenceList != null) {
                            // Copy the live status of each department into the cached channel departments
                            for (int index = 0; index < presenceList.size(); index++) {
                                Hashtable<String, Object> presence = presenceList.get(index);
                                // Both queue sizes are read before the status check but are stored
                                // only for departments that carry a status.
                                int currentQueueSize = ChatUtils.getInteger(presence.get("current_queue_size"));
                                int queueSize = ChatUtils.getInteger(presence.get("queue_size"));
                                if (presence.containsKey("status")) {
                                    String status = ChatUtils.getString(presence.get("status"));
                                    if (status.equalsIgnoreCase("available")) {
                                        embedStatus = true;
                                    }
                                    String id = ChatUtils.getString(presence.get("id"));
                                    // Matches ids ignoring case and stops at the first hit; reply
                                    // departments with no cached match are dropped.
                                    for (int i = 0; i < cachedDepartments.size(); i++) {
                                        Hashtable<String, Object> cached = cachedDepartments.get(i);
                                        String cachedId = ChatUtils.getString(cached.get("id"));
                                        if (id.equalsIgnoreCase(cachedId)) {
                                            cached.put("status", status);
                                            cached.put("current_queue_size", currentQueueSize);
                                            cached.put("queue_size", queueSize);
                                            cachedDepartments.set(i, cached);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Written back even when the reply had no "data" or "departments", in which case
                // the cached list is saved unchanged.
                channel.put("departments", cachedDepartments);
                if (prefs != null) {
                    SharedPreferences.Editor editor = prefs.edit();
                    // Overwritten on every 200 reply, so it drops to false when no department is
                    // available.
                    editor.putBoolean("embedstatus", embedStatus);
                    editor.putString("android_channel", JsonParser.serialize(channel));
                    editor.apply();
                    if (LiveChatSdk.getInstance() != null) {
                        // Comes after apply(), whose in-memory update is visible at once, so the
                        // refresh reads the new channel and flag.
                        LiveChatSdk.getInstance().refreshChatStatus();
                    }
                }
                if (listener != null) {
                    ArrayList<Department> departments = new ArrayList<>();
                    ArrayList<DepartmentItem> departmentItems = DepartmentUtils.getDepartments(false, null);
                    if (departmentItems != null && departmentItems.size() > 0) {
                        for (int i = 0; i < departmentItems.size(); i++) {
                            DepartmentItem departmentItem = departmentItems.get(i);
                            Department department = new Department(departmentItem.getId(), departmentItem.getName(), (departmentItem.canTakeChat()));
                            departments.add(department);
                        }
                    }
                    if (prefs != null) {
                        SharedPreferences.Editor editor = prefs.edit();
                        // The fetch time is stored only when a listener exists.
                        editor.putLong("DEPARTMENT_API_TIME", TimeUtils.getCurrentTime());
                        editor.apply();
                    }
                    listener.onSuccess(departments);
                }
                // Sent on every 200 reply, whether or not a listener is set.
                Intent intent = new Intent("receivelivechat");
                intent.putExtra("message", "appstatus");
                LocalBroadcastManager.getInstance(LiveChatSdk.getInstance().getContext()).sendBroadcast(intent);
                try {
                    if(shouldUpdateStatus) {
                        // Copied into a final local so the lambda can capture it.
                        final boolean operatorOnline = embedStatus;
                        // Fire the operator event only when the availability has changed
                        LiveChatSdk.getInstance().getMainHandler().post(() -> {
                            try {
                                // A null stored status means none is known yet, so the first call
                                // always fires; with stored true and a new false, OPERATOR_OFFLINE
                                // fires and false is stored, while true and true fire nothing.
                                if ((AppState.getOperatorStatus() == null) || operatorOnline != AppState.getOperatorStatus()) {
                                    if (operatorOnline) {
                                        ChatUtils.triggerEvent("OPERATOR_ONLINE", null, null);
                                    } else {
                                        ChatUtils.triggerEvent("OPERATOR_OFFLINE", null, null);
                                    }
                                    AppState.setOperatorStatus(operatorOnline);
                                }
                            } catch (Exception e) {
                                ChatUtils.logException(e);
                            }
                        });
                    }
                } catch (Exception e) {
                    ChatUtils.logException(e);
                }
            } else {
                // On a non-200 reply the cache, embedstatus, broadcast and operator event are all
                // skipped; only the listener is served.
                if(listener != null) {
                    ArrayList<Department> departments = new ArrayList<>();
                    ArrayList<DepartmentItem> departmentItems = DepartmentUtils.getDepartments(false, null);
                    if (departmentItems != null && departmentItems.size() > 0) {
                        for (int i = 0; i < departmentItems.size(); i++) {
                            DepartmentItem departmentItem = departmentItems.get(i);
                            Department department = new Department(departmentItem.getId(), departmentItem.getName(), (departmentItem.canTakeChat()));
                            departments.add(department);
                        }
                    }
                    SharedPreferences prefs = UiUtils.getPreferences();
                    if(prefs != null) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putLong("DEPARTMENT_API_TIME", TimeUtils.getCurrentTime());
                        editor.apply();
                    }
                    listener.onSuccess(departments);
                }
            }
        } catch (Exception e) {
            // Any failure is logged, and the listener gets the cached departments, as for a
            // refused call.
            ChatUtils.logException(e);
            // Unlike the non-200 path, DEPARTMENT_API_TIME is not written here.
            if (listener != null) {
                ArrayList<Department> departments = new ArrayList<>();
                for (DepartmentItem departmentItem : DepartmentUtils.getDepartments(false, null)) {
                    departments.add(new Department(departmentItem.getId(), departmentItem.getName(), departmentItem.canTakeChat()));
                }
                listener.onSuccess(departments);
            }
        }
    }
}
