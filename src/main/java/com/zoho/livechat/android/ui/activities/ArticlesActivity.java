/*
 * Displays one help article. onCreate reads the id, registers the receiver, marks the article as
 * recently viewed, draws whatever ChatUtils already holds, and then starts the stylesheet and
 * article fetches. Any later local broadcast carrying the same id calls showArticle again, which
 * re-reads the article and redraws it. The view fields and articleId are set in onCreate before
 * anything can call showArticle, and onDestroy unregisters the receiver.
 */
package com.zoho.livechat.android.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.api.ApiUrls;
import com.zoho.livechat.android.country.ArticleCssFetcher;
import com.zoho.livechat.android.country.ArticleInfoFetcher;
import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.model.Article;
import com.zoho.livechat.android.settings.UiUtils;

/**
 * Shows one article, opened with its id under "article_id", styled with the stored stylesheet,
 * and records it as recently viewed. The stored copy shows at once; the server's copy replaces it.
 */
public class ArticlesActivity extends AppCompatActivity {

    private String articleId;
    private TextView titleView, authorView;
    private WebView contentView;
    private ProgressBar progressBar;

    private final BroadcastReceiver articleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The "article_id" extra of the broadcast is compared with this screen's id, and
            // updates for other articles are ignored.
            if (articleId.equals(intent.getStringExtra("article_id"))) {
                showArticle();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.siq_activity_article);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        articleId = getIntent().getStringExtra("article_id");
        titleView = findViewById(R.id.siq_article_title);
        titleView.setTypeface(UiUtils.getBoldTypeface());
        authorView = findViewById(R.id.siq_article_author);
        authorView.setTypeface(UiUtils.getRegularTypeface());
        contentView = findViewById(R.id.siq_article_content);
        progressBar = findViewById(R.id.siq_article_progress);
        // Registering before showArticle and the fetches are started means any later update for
        // this id redraws the screen.
        LocalBroadcastManager.getInstance(this).registerReceiver(articleReceiver, new IntentFilter("receivearticles"));
        ChatUtils.addRecentlyViewedArticle(articleId);
        showArticle();
        // For example, the siid "abc" gives the base URL followed by
        // "/visitor/v2/abc/stylesheet.css".
        new ArticleCssFetcher(ApiUrls.getBaseUrl() + String.format("/visitor/v2/%1$s/stylesheet.css", ChatUtils.getSiid())).start();
        new ArticleInfoFetcher(articleId).start();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(articleReceiver);
        super.onDestroy();
    }

    private void showArticle() {
        Article article = ChatUtils.getArticle(articleId);
        // With nothing stored yet, the layout stays as inflated, with the progress bar showing,
        // until a matching broadcast arrives.
        if (article == null) {
            return;
        }
        setTitle(article.getCategoryName());
        titleView.setText(ChatUtils.formatText(article.getMessage()));
        authorView.setText(article.getAuthor() != null ? article.getAuthor().getDisplayName() : null);
        // The title and author are already set, but the progress bar stays until the body arrives.
        if (article.getContent() != null) {
            progressBar.setVisibility(View.GONE);
            // With no stylesheet stored under "article_css", the body is drawn unstyled, and a
            // later redraw picks the stylesheet up.
            String css = UiUtils.getPreferences().getString("article_css", "");
            contentView.loadDataWithBaseURL(null, "<html><head><style>" + css + "</style></head><body>" + article.getContent() + "</body></html>", "text/html", "UTF-8", null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow closes this screen and returns to whatever opened it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
