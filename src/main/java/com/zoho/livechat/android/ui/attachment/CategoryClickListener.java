package com.zoho.livechat.android.ui.attachment;

import com.zoho.livechat.android.model.ArticleCategory;

/**
 * A tap on an article category.
 */
public interface CategoryClickListener {

    void onCategoryClick(ArticleCategory category);

}
