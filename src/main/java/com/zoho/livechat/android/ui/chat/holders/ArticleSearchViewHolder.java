/*
 * Shows one article row in a RecyclerView list, with an optional header above it. The constructor
 * looks up and styles the views once. bind then fills them for each row: it picks the header text
 * from two flags and sets a click that hands the article to the listener.
 */
package com.zoho.livechat.android.ui.chat.holders;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.model.Article;
import com.zoho.livechat.android.settings.UiUtils;
import com.zoho.livechat.android.ui.attachment.ArticleListener;

import theme.view.color.util.BackgroundColorHelper;

public class ArticleSearchViewHolder extends RecyclerView.ViewHolder {

    private ArticleListener listener;
    private TextView articleTitle;
    private LinearLayout titleLayout;
    private TextView headerText;

    public ArticleSearchViewHolder(View view, ArticleListener listener) {
        super(view);
        this.listener = listener;
        headerText = view.findViewById(R.id.siq_search_header);
        headerText.setTypeface(UiUtils.getBoldTypeface());
        articleTitle = view.findViewById(R.id.siq_search_article_title);
        articleTitle.setTypeface(UiUtils.getRegularTypeface());
        titleLayout = view.findViewById(R.id.siq_search_title_layout);
        BackgroundColorHelper.setBackgroundColor(titleLayout, R.attr.siq_articles_listitem_backgroundcolor);
    }

    /**
     * If both flags are true, the search header wins because it is checked first. Visibility is
     * set on every call, so a recycled row does not keep a header from an earlier position.
     */
    public void bind(Article article, boolean isSearchHeaderShouldDisplay, boolean isRecentHeaderShouldDisplay) {
        if (isSearchHeaderShouldDisplay || isRecentHeaderShouldDisplay) {
            headerText.setVisibility(View.VISIBLE);
            if (isSearchHeaderShouldDisplay)
                headerText.setText(R.string.articles_recent_search);
            else
                headerText.setText(R.string.articles_recent_viewed);
        } else {
            headerText.setVisibility(View.GONE);
        }

        // The title comes from the article's message, passed through ChatUtils.toDisplayText
        // before display.
        articleTitle.setText(ChatUtils.toDisplayText(article.getMessage()));

        // With a null listener, no click handler is attached to the title layout in this bind.
        if (listener != null) {
            titleLayout.setOnClickListener(view -> listener.onArticleClick(article));
        }
    }
}
