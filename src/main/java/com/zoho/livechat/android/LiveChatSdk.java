package com.zoho.livechat.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.zoho.livechat.android.api.ApiUrls;
import com.zoho.livechat.android.country.AppState;
import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.data.json.parser.JsonParser;
import com.zoho.livechat.android.listeners.SalesIQCustomActionListener;
import com.zoho.livechat.android.settings.TimeUtils;
import com.zoho.livechat.android.settings.UiUtils;
import com.zoho.livechat.android.upload.PendingUpload;

import common.util.io.stream.StreamUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.UUID;
import java.util.Set;

/**
 * The SDK's entry point. The host app calls init from its Application with its app key, access
 * key and the address of its chat server; init stores them and fetches the app's configuration.
 */
public class LiveChatSdk {

    private static LiveChatSdk instance;

    private final Application application;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private WeakReference<Activity> currentActivity = new WeakReference<>(null);

    private LiveChatSdk(Application application) {
        this.application = application;
    }

    public static synchronized void init(Application application, String appKey, String accessKey, String serverUrl) {
        instance = new LiveChatSdk(application);
        AppState.clear();
        application.registerActivityLifecycleCallbacks(instance.new ActivityTracker());
        SharedPreferences preferences = UiUtils.getPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("salesiq_appkey", appKey);
        editor.putString("salesiq_accesskey", accessKey);
        editor.putString("server_url", serverUrl);
        if (!preferences.contains("annonid")) {
            editor.putString("annonid", UUID.randomUUID().toString());
        }
        editor.apply();
        new Thread(instance::fetchConfiguration).start();
    }

    public static LiveChatSdk getInstance() {
        return instance;
    }

    public Context getContext() {
        return application.getApplicationContext();
    }

    public Application getApplication() {
        return application;
    }

    public Handler getMainHandler() {
        return mainHandler;
    }

    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    /**
     * The host app's key, as init stored it.
     */
    public String getAppKey() {
        return ChatUtils.getAppKey();
    }

    /**
     * Ends a screenshot share that the visitor began: nothing waits to be sent any more.
     */
    public void clearPendingState() {
        PendingUpload.screenshotMode = false;
        PendingUpload.hasImage = false;
        PendingUpload.image = null;
    }

    /**
     * Takes a picture of the screen the visitor sees now, to share in the chat, and ends the
     * screenshot share: the chat screen sends it when it hears "checkandshareScreenshot", or when
     * it opens next.
     */
    public void takeScreenshot() {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            return;
        }
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Kept apart from the stored files, which the chat screen copies it into.
        File file = new File(getContext().getCacheDir(), "screenshot_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            PendingUpload.image = file;
            PendingUpload.hasImage = true;
            PendingUpload.screenshotMode = false;
            broadcast("checkandshareScreenshot");
        } catch (IOException e) {
            ChatUtils.logException(e);
        }
    }

    /**
     * Tells the open screens that chat availability may have changed.
     */
    public void refreshChatStatus() {
        broadcast("refreshchatlist");
    }

    private void broadcast(String message) {
        Intent intent = new Intent("receivelivechat");
        intent.putExtra("message", message);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    /**
     * Stores the app's identity and its channel configuration (departments and settings), then
     * broadcasts "appstatus" and starts the realtime channel.
     */
    private void fetchConfiguration() {
        try {
            URL url = new URL(ApiUrls.getBaseUrl() + "/visitor/v2/apps/configuration");
            HttpURLConnection connection = ChatUtils.prepareConnection((HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection()));
            connection.setConnectTimeout(30 * 1000);
            connection.setReadTimeout(30 * 1000);
            int responseCode = connection.getResponseCode();
            ChatUtils.log("App configuration | status code: " + responseCode);
            if (responseCode == 200) {
                Hashtable data = (Hashtable) ((Hashtable) JsonParser.parse(StreamUtils.readString(connection.getInputStream()))).get("data");
                SharedPreferences.Editor editor = UiUtils.getPreferences().edit();
                for (String key : new String[]{"app_id", "screen_name", "portal_name", "siid"}) {
                    editor.putString(key, ChatUtils.getString(data.get(key)));
                }
                editor.putString("android_channel", JsonParser.serialize(data.get("android_channel")));
                editor.apply();
                broadcast("appstatus");
                TimeUtils.connect();
            } else {
                ChatUtils.log("App configuration | response: " + StreamUtils.readString(connection.getErrorStream()));
            }
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
    }

    /**
     * What the SDK knows of the visitor, sent when a chat starts or a message is left.
     */
    public static class VisitorInfo {

        private static final Hashtable<String, String> customInfo = new Hashtable<>();

        private static LocationInfo location;

        public static String getEmail() {
            return UiUtils.getPreferences().getString("livechatemail", null);
        }

        public static String getPhone() {
            return UiUtils.getPreferences().getString("livechatphone", null);
        }

        public static Hashtable<String, String> getCustomInfo() {
            return customInfo;
        }

        public static LocationInfo getLocation() {
            return location;
        }

        /**
         * The question the chat screen starts a new chat with, as the host app gave it, or null.
         */
        public static String getQuestion() {
            return UiUtils.getPreferences().getString("livechatquestion", null);
        }
    }

    /**
     * What the host app tells about its visitor; the chat screen fills it from the pre-chat form
     * too.
     */
    public static class Visitor {

        public static void setName(String name) {
            UiUtils.getPreferences().edit().putString("livechatname", name).apply();
        }

        public static void setEmail(String email) {
            UiUtils.getPreferences().edit().putString("livechatemail", email).apply();
        }

        public static void setContactNumber(String phone) {
            UiUtils.getPreferences().edit().putString("livechatphone", phone).apply();
        }
    }

    /**
     * This device as the chat server knows it.
     */
    public static class Config {

        public static String getDeviceId() {
            return ChatUtils.getAnnonId();
        }
    }

    /**
     * The operator the visitor asks for when a chat starts.
     */
    public static class AttenderInfo {

        private static String email;

        public static String getEmail() {
            return email;
        }

        /**
         * The chat screen's title while no operator attends the chat, as the host app gave it,
         * or null.
         */
        public static String getChatTitle() {
            return UiUtils.getPreferences().getString("livechattitle", null);
        }
    }

    private class ActivityTracker implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityResumed(Activity activity) {
            currentActivity = new WeakReference<>(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (currentActivity.get() == activity) {
                currentActivity = new WeakReference<>(null);
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }


    /**
     * The host app's client actions: the names its bot cards may offer as buttons, and the
     * handler that runs them. A card leaves out an action whose name is not registered.
     */
    public static class ClientActionRegistry {

        /**
         * Runs a client action that a visitor started; it tells the callback how it ended.
         */
        public interface Handler {
            void handleCustomAction(ActionRequest request, SalesIQCustomActionListener callback);
        }

        private static final Set<String> actionNames = new LinkedHashSet<>();

        private static Handler actionHandler;

        public static synchronized void registerActions(String... names) {
            actionNames.addAll(Arrays.asList(names));
        }

        public static synchronized void setActionHandler(Handler handler) {
            actionHandler = handler;
        }

        public static synchronized Set<String> getActionNames() {
            return new LinkedHashSet<>(actionNames);
        }

        public static synchronized Handler getActionHandler() {
            return actionHandler;
        }
    }

}
