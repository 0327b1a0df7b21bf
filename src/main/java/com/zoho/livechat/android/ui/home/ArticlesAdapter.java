/*
 * Adapts a list of articles to a RecyclerView, inflating one article row per item and binding the
 * article at each position; every row shares the same listener. A null list counts as empty, and
 * setArticles swaps the list and redraws every row.
 */
package com.zoho.livechat.android.ui.home;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.model.Article;
import com.zoho.livechat.android.ui.attachment.ArticleListener;
import com.zoho.livechat.android.ui.chat.holders.ArticleViewHolder;

import java.util.ArrayList;

/**
 * The articles of a category, one ArticleViewHolder row each.
 */
public class ArticlesAdapter extends RecyclerView.Adapter<ArticleViewHolder> {

    private ArrayList<Article> articles;
    private final ArticleListener listener;

    public ArticlesAdapter(ArrayList<Article> articles, ArticleListener listener) {
        this.articles = articles;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return articles != null ? articles.size() : 0;
    }

    @Override
    public ArticleViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflated against the parent without attaching to it, so the row's layout params come
        // from the RecyclerView.
        return new ArticleViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.siq_item_article, viewGroup, false), listener);
    }

    @Override
    public void onBindViewHolder(ArticleViewHolder holder, int position) {
        holder.bind(articles.get(position));
    }

    public void setArticles(ArrayList<Article> articles) {
        this.articles = articles;
        // A full refresh: there are no item animations, and every position is read again from the
        // new list.
        notifyDataSetChanged();
    }
}
