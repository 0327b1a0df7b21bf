/*
 * Binds one help article into a list row. The constructor looks up each child view once and
 * applies its typeface, background and tinted like icon. bind then fills those views from an
 * Article each time the row is reused. Clicks on the whole row go to the ArticleListener given at
 * construction, which may be null.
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
import com.zoho.livechat.android.model.Article;
import com.zoho.livechat.android.settings.UiUtils;
import com.zoho.livechat.android.ui.attachment.ArticleListener;

import theme.view.color.util.BackgroundColorHelper;

public class ArticleViewHolder extends RecyclerView.ViewHolder {
    private RelativeLayout parentLayout;
    private ImageView icon;
    private ImageView likesIcon;
    private TextView nameText;
    private TextView viewsText;
    private TextView likesText;
    private View separatorView;
    /**
     * Receives row clicks. When it is null, clicks are ignored.
     */
    private ArticleListener listener;

    public ArticleViewHolder(View itemView, ArticleListener listener) {
        super(itemView);
        this.listener = listener;
        parentLayout = itemView.findViewById(R.id.siq_article_parent);
        BackgroundColorHelper.setBackgroundColor(parentLayout, R.attr.siq_articles_listitem_backgroundcolor);
        icon = itemView.findViewById(R.id.siq_article_icon);
        nameText = itemView.findViewById(R.id.siq_article_name);
        nameText.setTypeface(UiUtils.getRegularTypeface());
        viewsText = itemView.findViewById(R.id.siq_article_views);
        viewsText.setTypeface(UiUtils.getRegularTypeface());
        likesText = itemView.findViewById(R.id.siq_article_likes);
        likesText.setTypeface(UiUtils.getRegularTypeface());
        separatorView = itemView.findViewById(R.id.siq_article_separatorview);
        likesIcon = itemView.findViewById(R.id.siq_articles_likes_icon);
        // The like icon is tinted once here because its colour comes from the theme and does not
        // depend on the article.
        likesIcon.setImageDrawable(ChatUtils.getTintedDrawable(likesIcon.getContext(), R.drawable.salesiq_vector_like_flat,
                ThemeUtils.getAttrColor(parentLayout.getContext(), R.attr.siq_article_item_like_icon_color)));
    }

    public void bind(final Article article) {
        // The article icon is chosen on every bind, with a dark-theme variant when the theme name
        // equals DARK in any letter case.
        if ("DARK".equalsIgnoreCase(ThemeUtils.getThemeName(icon.getContext()))) {
            icon.setImageDrawable(icon.getContext().getResources().getDrawable(R.drawable.salesiq_vector_article_dark));
        } else {
            icon.setImageDrawable(icon.getContext().getResources().getDrawable(R.drawable.salesiq_vector_article));
        }
        nameText.setText(ChatUtils.formatText(article.getMessage()));

        // Only counts above one use the plural string, so 0 and 1 both use the singular one. For
        // example, 5 views formats the many-views string with 5.
        String views = (article.getVisitorsViewed() > 1 ? String.format(viewsText.getContext().getString(R.string.articles_views_many), article.getVisitorsViewed()) : String.format(viewsText.getContext().getString(R.string.articles_views_one), article.getVisitorsViewed()));
        viewsText.setText(views);
        // Both branches set all three like views explicitly, because a recycled row may still show
        // the likes from a previous article.
        if (article.getLikes() > 0) {
            separatorView.setVisibility(View.VISIBLE);
            likesText.setVisibility(View.VISIBLE);
            likesIcon.setVisibility(View.VISIBLE);
            likesText.setText(String.valueOf(article.getLikes()));
        } else {
            separatorView.setVisibility(View.GONE);
            likesText.setVisibility(View.GONE);
            likesIcon.setVisibility(View.GONE);
        }
        // The listener is replaced on every bind so that it captures the article currently shown
        // in this row.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onArticleClick(article);
                }
            }
        });
    }
}
