package com.zoho.livechat.android;

import android.app.Application;
import android.content.Context;

/**
 * The SDK's entry point. The host app calls init from its Application with its app key, access
 * key and the address of its chat server.
 */
public class LiveChatSdk {

    private static LiveChatSdk instance;

    private final Application application;

    private LiveChatSdk(Application application) {
        this.application = application;
    }

    public static synchronized void init(Application application, String appKey, String accessKey, String serverUrl) {
        instance = new LiveChatSdk(application);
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

}
