package com.zoho.livechat.android.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.zoho.livechat.android.R;
import com.zoho.livechat.android.country.AppState;
import com.zoho.livechat.android.country.ArticlesFetcher;
import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.model.Article;
import com.zoho.livechat.android.ui.chat.ArticleCategoryFragment;
import com.zoho.livechat.android.ui.chat.ArticleHostFragment;
import com.zoho.livechat.android.ui.chat.ArticlesListFragment;
import com.zoho.livechat.android.ui.home.ArticleSearchAdapter;
import com.zoho.livechat.android.ui.home.HomeTabsAdapter;

import java.util.ArrayList;

/**
 * The SDK's home screen: tabs for the conversations and the help articles, as the app's
 * configuration enables and orders them, and a search of the articles.
 */
public class SalesIQActivity extends AppCompatActivity {

    private ViewPager viewPager;
    private HomeTabsAdapter tabsAdapter;
    private View searchLayout;
    private TextView searchEmptyText;
    private ArticleSearchAdapter searchAdapter;
    private String query;

    /**
     * "appstatus" (the app's configuration arrived or changed) rebuilds the tabs when the enabled
     * ones changed; "articles" refreshes a search in progress.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            if ("appstatus".equalsIgnoreCase(message)) {
                if (tabsAdapter.getShowConversations() != showConversations() || tabsAdapter.getShowArticles() != ChatUtils.canFetchArticles()) {
                    recreate();
                } else if (getArticleFragment() instanceof ArticleCategoryFragment) {
                    ((ArticleCategoryFragment) getArticleFragment()).updateOfflineText();
                }
            } else if ("articles".equalsIgnoreCase(message) && searchLayout.getVisibility() == View.VISIBLE) {
                searchArticles(query);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.siq_activity_home);
        viewPager = findViewById(R.id.siq_home_pager);
        TabLayout tabs = findViewById(R.id.siq_home_tabs);
        tabsAdapter = new HomeTabsAdapter(getSupportFragmentManager(), showConversations(), ChatUtils.canFetchArticles());
        viewPager.setAdapter(tabsAdapter);
        tabs.setupWithViewPager(viewPager);
        for (int i = 0; i < tabsAdapter.getCount(); i++) {
            tabs.getTabAt(i).setText(tabsAdapter.getItem(i) instanceof ArticleHostFragment ? ChatUtils.getArticlesTitle() : getString(R.string.livechat_conversations_title));
        }
        tabs.setVisibility(tabsAdapter.getCount() > 1 ? View.VISIBLE : View.GONE);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                Fragment fragment = getArticleFragment();
                String title = fragment instanceof ArticleCategoryFragment ? ((ArticleCategoryFragment) fragment).getTitle()
                        : fragment instanceof ArticlesListFragment ? ((ArticlesListFragment) fragment).getTitle() : null;
                if (isArticlesTabActive() && title != null) {
                    getSupportActionBar().setTitle(title);
                } else {
                    resetToolbarTitle();
                }
                invalidateOptionsMenu();
            }
        });
        searchLayout = findViewById(R.id.siq_search_layout);
        searchEmptyText = findViewById(R.id.siq_search_empty);
        RecyclerView searchList = findViewById(R.id.siq_search_list);
        searchAdapter = new ArticleSearchAdapter(null, article -> {
            Intent intent = new Intent(this, ArticlesActivity.class);
            intent.putExtra("article_id", article.getArticleId());
            startActivity(intent);
        });
        searchList.setLayoutManager(new LinearLayoutManager(this));
        searchList.setAdapter(searchAdapter);
        resetToolbarTitle();
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("receivelivechat");
        filter.addAction("receivearticles");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    /**
     * The conversations show when chat is enabled, and whenever the articles don't (before the
     * app's configuration arrives, say).
     */
    private static boolean showConversations() {
        return ChatUtils.isChatEnabled() || !ChatUtils.canFetchArticles();
    }

    /**
     * The screen shown in the articles tab: the categories or a list of articles.
     */
    private Fragment getArticleFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.siq_article_base_frame);
    }

    public boolean isArticlesTabActive() {
        return tabsAdapter.getItem(viewPager.getCurrentItem()) instanceof ArticleHostFragment;
    }

    public void resetToolbarTitle() {
        getSupportActionBar().setTitle(R.string.livechat_conversations_title);
    }

    /**
     * The search shows on the articles tab once it has something to search.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.siq_menu_home, menu);
        MenuItem searchItem = menu.findItem(R.id.siq_action_search);
        Fragment fragment = getArticleFragment();
        searchItem.setVisible(isArticlesTabActive() && (fragment instanceof ArticleCategoryFragment ? ((ArticleCategoryFragment) fragment).hasCategories()
                : fragment instanceof ArticlesListFragment && ((ArticlesListFragment) fragment).hasArticles()));
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setQueryHint(getString(R.string.articles_search_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String text) {
                searchArticles(text);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                // The search view also clears its text when it collapses, after the results are hidden
                if (searchLayout.getVisibility() == View.VISIBLE) {
                    searchArticles(text);
                }
                return true;
            }
        });
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Every article, not just the categories opened so far, is searched
                if (!AppState.isCategoryFetched(null)) {
                    new ArticlesFetcher(null, 99).start();
                }
                searchArticles(searchView.getQuery().toString());
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                searchLayout.setVisibility(View.GONE);
                return true;
            }
        });
        // A search in progress stays open through a rebuild: the menu then restores its text, which
        // the search view would clear if the menu expanded it after the restore
        if (searchLayout.getVisibility() == View.VISIBLE) {
            searchItem.expandActionView();
        }
        return true;
    }

    /**
     * An empty query shows the recently viewed articles; any other, the articles whose title holds
     * it, or a note that none does.
     */
    private void searchArticles(String text) {
        query = text.trim();
        searchLayout.setVisibility(View.VISIBLE);
        if (query.isEmpty()) {
            searchAdapter.setArticlesPinned(ChatUtils.getRecentlyViewedArticles());
            searchEmptyText.setVisibility(View.GONE);
        } else {
            ArrayList<Article> found = ChatUtils.searchArticles(query);
            searchAdapter.setArticlesHighlighted(found);
            searchEmptyText.setVisibility(found.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }
}
