/*
 * Lists article search results, binding each one to an ArticleSearchViewHolder that shares one
 * listener. The three setters replace the list and decide how the first row is marked: plain,
 * highlighted or pinned, never both at once.
 */
package com.zoho.livechat.android.ui.home;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.model.Article;
import com.zoho.livechat.android.ui.attachment.ArticleListener;
import com.zoho.livechat.android.ui.chat.holders.ArticleSearchViewHolder;

import java.util.ArrayList;

public class ArticleSearchAdapter extends RecyclerView.Adapter<ArticleSearchViewHolder> {

    private ArrayList<Article> articles;
    private ArticleListener listener;
    private boolean highlightFirst = false;
    private boolean pinFirst = false;

    public ArticleSearchAdapter(ArrayList<Article> articles, ArticleListener articleListener) {
        this.listener = articleListener;
        this.articles = articles;
    }

    @Override
    public int getItemCount() {
        // A null list shows as empty.
        return articles != null ? articles.size() : 0;
    }

    @Override
    public void onBindViewHolder(ArticleSearchViewHolder holder, int position) {
        // Only position 0 can carry the highlight or pin flag; every other row binds plain.
        holder.bind(articles.get(position), highlightFirst && position == 0, pinFirst && position == 0);
    }

    @Override
    public ArticleSearchViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new ArticleSearchViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.siq_item_search_article, viewGroup, false), listener);
    }

    public void setArticles(ArrayList<Article> list) {
        articles = list;
        // A plain list drops any earlier highlight or pin on the first row.
        highlightFirst = false;
        pinFirst = false;
        notifyDataSetChanged();
    }

    /**
     * For example, after this call row 0 binds as highlighted and unpinned, and all other rows
     * bind plain.
     */
    public void setArticlesHighlighted(ArrayList<Article> list) {
        articles = list;
        highlightFirst = true;
        pinFirst = false;
        notifyDataSetChanged();
    }
    
    /**
     * Replaces the list and marks only the first row as pinned, clearing any highlight.
     */
    public void setArticlesPinned(ArrayList<Article> articles) {
        this.articles = articles;
        highlightFirst = false;
        pinFirst = true;
        notifyDataSetChanged();
    }
}
