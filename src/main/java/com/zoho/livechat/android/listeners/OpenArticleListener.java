package com.zoho.livechat.android.listeners;

/**
 * Whether an article could be opened.
 */
public interface OpenArticleListener {

    void onSuccess();

    void onFailure(int code, String message);

}
