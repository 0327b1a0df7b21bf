package com.zoho.livechat.android.ui.home;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.model.ArticleCategory;
import com.zoho.livechat.android.ui.attachment.CategoryClickListener;
import com.zoho.livechat.android.ui.chat.holders.DepartmentViewHolder;

import java.util.ArrayList;

/**
 * The article categories, one DepartmentViewHolder row each.
 */
public class CategoryAdapter extends RecyclerView.Adapter<DepartmentViewHolder> {

    private ArrayList<ArticleCategory> categories;
    private final CategoryClickListener listener;

    public CategoryAdapter(ArrayList<ArticleCategory> categories, CategoryClickListener listener) {
        this.categories = categories;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return categories != null ? categories.size() : 0;
    }

    @Override
    public DepartmentViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new DepartmentViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.siq_item_article_category, viewGroup, false), listener);
    }

    @Override
    public void onBindViewHolder(DepartmentViewHolder holder, int position) {
        holder.bind(categories.get(position));
    }

    public void setCategories(ArrayList<ArticleCategory> categories) {
        this.categories = categories;
        notifyDataSetChanged();
    }
}
