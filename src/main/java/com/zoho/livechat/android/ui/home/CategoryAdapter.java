/*
 * Adapts a list of article categories to a RecyclerView: one category row per item, each bound to
 * the category at its position and given the shared click listener. A null list shows no rows, and
 * setCategories replaces the list and rebinds everything.
 */
package com.zoho.livechat.android.ui.home;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.model.ArticleCategory;
import com.zoho.livechat.android.ui.attachment.CategoryClickListener;
import com.zoho.livechat.android.ui.chat.holders.ArticleCategoryViewHolder;

import java.util.ArrayList;

/**
 * The article categories, one ArticleCategoryViewHolder row each.
 */
public class CategoryAdapter extends RecyclerView.Adapter<ArticleCategoryViewHolder> {

    private ArrayList<ArticleCategory> categories;
    private final CategoryClickListener listener;

    public CategoryAdapter(ArrayList<ArticleCategory> categories, CategoryClickListener listener) {
        this.categories = categories;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // Null is treated as an empty list, so the adapter can be created before the categories
        // arrive.
        return categories != null ? categories.size() : 0;
    }

    @Override
    public ArticleCategoryViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new ArticleCategoryViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.siq_item_article_category, viewGroup, false), listener);
    }

    @Override
    public void onBindViewHolder(ArticleCategoryViewHolder holder, int position) {
        holder.bind(categories.get(position));
    }

    public void setCategories(ArrayList<ArticleCategory> categories) {
        this.categories = categories;
        // Needed because the list reference changes; without it the RecyclerView would keep
        // showing the old rows.
        notifyDataSetChanged();
    }
}
