package com.zoho.livechat.android.ui.attachment;

import com.zoho.livechat.android.model.Article;

/**
 * A tap on an article.
 */
public interface ArticleListener {

    void onArticleClick(Article article);

}
