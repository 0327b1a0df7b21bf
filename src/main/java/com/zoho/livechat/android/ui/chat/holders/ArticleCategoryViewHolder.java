/*
 * Fills one article-category row in a RecyclerView. The constructor looks up the row's views once,
 * themes the container background and sets the typefaces. bind then fills those views for a given
 * category each time the row is reused. It picks the dark or light article icon from the current
 * theme name, writes the formatted category name and a singular or plural count, and sets a click
 * handler that passes the category to the listener given at construction.
 */
package com.zoho.livechat.android.ui.chat.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.country.ThemeUtils;
import com.zoho.livechat.android.model.ArticleCategory;
import com.zoho.livechat.android.settings.UiUtils;
import com.zoho.livechat.android.ui.attachment.CategoryClickListener;

import theme.view.color.util.BackgroundColorHelper;

public class ArticleCategoryViewHolder extends RecyclerView.ViewHolder {

    private TextView nameView;
    private TextView countView;
    private ImageView iconView;
    private RelativeLayout container;
    /**
     * May be null; the click handler set in bind checks it before each call.
     */
    private CategoryClickListener listener;

    public ArticleCategoryViewHolder(View itemView, CategoryClickListener listener) {
        super(itemView);
        this.listener = listener;
        container =  itemView.findViewById(R.id.siq_dept_parent);
        int bgColor = R.attr.siq_article_category_list_item_background_color;
        BackgroundColorHelper.setBackgroundColor(container,bgColor);
        nameView = itemView.findViewById(R.id.siq_dept_name);
        nameView.setTypeface(UiUtils.getRegularTypeface());
        countView = itemView.findViewById(R.id.siq_articles_count);
        countView.setTypeface(UiUtils.getRegularTypeface());
        iconView = itemView.findViewById(R.id.siq_dept_icon);
    }

    public void bind(ArticleCategory category) {
        // The theme name is compared to "DARK" ignoring case. Any other name, including null, gets
        // the light icon.
        if ("DARK".equalsIgnoreCase(ThemeUtils.getThemeName(iconView.getContext()))) {
            iconView.setImageDrawable(iconView.getContext().getResources().getDrawable(R.drawable.salesiq_vector_article_dark));
        } else {
            iconView.setImageDrawable(iconView.getContext().getResources().getDrawable(R.drawable.salesiq_vector_article));
        }
        nameView.setText(ChatUtils.formatText(category.getCategoryName()));

        String articleCount;
        // Only counts above 1 use the plural string. For example, 3 formats articles_counts_many
        // with 3, while 1, 0 or a negative count formats articles_counts_one.
        if(category.getCount() > 1){
            articleCount = String.format(countView.getContext().getString(R.string.articles_counts_many), category.getCount());
        } else {
            articleCount = String.format(countView.getContext().getString(R.string.articles_counts_one), category.getCount());
        }
        countView.setText(articleCount);

        // The handler is replaced on every bind, so a reused row reports the category it shows now
        // rather than an earlier one.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener!=null) {
                    listener.onCategoryClick(category);
                }
            }
        });
    }

}
