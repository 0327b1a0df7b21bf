package com.zoho.livechat.android.listeners;

import com.zoho.livechat.android.model.Article;

import java.util.ArrayList;

/**
 * The host app's callback for ArticlesFetcher.
 */
public interface FAQListener {

    void onSuccess(ArrayList<Article> articles);

    void onFailure(int code, String message);

}
