/*
 * Shows the article categories with the recently viewed articles, and switches between the list,
 * an empty state and a loading bar as category data arrives. onCreateView binds and themes the
 * views. onActivityCreated starts a category sync and per-category fetches where needed, builds
 * the category and recent adapters, and wires the start-chat button. While resumed, a local
 * broadcast receiver re-runs updateViews and then updateOfflineText when new articles are
 * announced. Tapping a category replaces this fragment with ArticlesListFragment in the shared
 * frame and pushes that change onto the back stack.
 */
package com.zoho.livechat.android.ui.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.country.ArticlesFetcher;
import com.zoho.livechat.android.country.ArticlesSyncTask;
import com.zoho.livechat.android.country.AppState;
import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.country.ThemeUtils;
import com.zoho.livechat.android.model.Article;
import com.zoho.livechat.android.model.ArticleCategory;
import com.zoho.livechat.android.model.ChatItem;
import com.zoho.livechat.android.settings.UiUtils;
import com.zoho.livechat.android.ui.activities.ArticlesActivity;
import com.zoho.livechat.android.ui.activities.ChatActivity;
import com.zoho.livechat.android.ui.activities.SalesIQActivity;
import com.zoho.livechat.android.ui.home.ArticleSearchAdapter;
import com.zoho.livechat.android.ui.home.CategoryAdapter;
import com.zoho.livechat.android.ui.attachment.ArticleListener;
import com.zoho.livechat.android.ui.attachment.CategoryClickListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class ArticleCategoryFragment extends BaseArticleFragment {
	/**
	 * Null until onActivityCreated runs; updateViews and hasCategories treat that null as not
	 * ready.
	 */
	private CategoryAdapter categoryAdapter;
	private ArticleSearchAdapter recentAdapter;
	private RecyclerView categoriesView, recentView;
	private NestedScrollView articlesScroll;
	private LinearLayout emptyStateView;
	private RelativeLayout startChatLayout;
	private TextView startChatText, offlineText;
	private ImageView startChatIcon;
	private ProgressBar loadingBar;
	/**
	 * Heading read from the "title" argument; onResume puts it on the action bar and getTitle
	 * returns it.
	 */
	private String title;
	
	/**
	 * Only "articles" messages on the "receivearticles" action trigger a refresh. The receiver is
	 * registered in onResume and unregistered in onPause, so updates arrive only between those calls.
	 */
	private BroadcastReceiver articlesReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String message = intent.getStringExtra("message");
			if (message.equalsIgnoreCase("articles")) {
				updateViews();
				// Runs after updateViews because it reads the empty-state visibility that
				// updateViews has just set.
				updateOfflineText();
				try {
					if (getActivity() != null) {
						// Rebuilds the host's options menu after the data changed; a failure here
						// is only logged, and the views are already updated by then.
						getActivity().invalidateOptionsMenu();
					}
				} catch (Exception e) {
					Log.e("Mobilisten", e.getMessage(), e);
				}
			}
		}
	};
	
	/**
	 * There are three states. Categories present shows the list. Fetched but empty shows the empty
	 * state. Not fetched yet shows only the loading bar. It returns early until onActivityCreated has built the
	 * adapter.
	 */
	private void updateViews() {
		if(categoryAdapter == null) return;
		ArrayList<ArticleCategory> cats =  ChatUtils.getArticleCategories();
		if (cats != null && cats.size() > 0) {
			articlesScroll.setVisibility(View.VISIBLE);
			emptyStateView.setVisibility(View.GONE);
			loadingBar.setVisibility(View.GONE);
			// Returning here skips the fetched check, so a non-empty cached list is shown even
			// before AppState marks the categories as fetched.
			categoryAdapter.setCategories(cats);
			return;
		} 
		if(AppState.areCategoriesFetched()) {
			articlesScroll.setVisibility(View.GONE);
			emptyStateView.setVisibility(View.VISIBLE);
			loadingBar.setVisibility(View.GONE);
			// The start-chat button appears only when all four chat checks pass. Its label reads
			// as pursue when a chat is ongoing and as start otherwise.
			if (ChatUtils.isChatEnabled() && !ChatUtils.isChatRestricted() && ChatUtils.isChatAvailable() && ChatUtils.canStartChat()) {
				startChatLayout.setVisibility(View.VISIBLE);
				if(ChatUtils.getOngoingChat() != null) {
					startChatText.setText(R.string.articles_pursuechat);
				} else {
					startChatText.setText(R.string.articles_startchat);
				}
			} else {
				startChatLayout.setVisibility(View.GONE);
			}
		} else {
			articlesScroll.setVisibility(View.GONE);
			emptyStateView.setVisibility(View.GONE);
			loadingBar.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Starts a background category sync only while categories are not marked fetched and
		// fetching is allowed. The receiver registered in onResume refreshes the views on a
		// "receivearticles" broadcast.
		if(!AppState.areCategoriesFetched() && ChatUtils.canFetchArticles()) { new ArticlesSyncTask().start(); }
		Bundle transitiondata = getArguments();
		if (transitiondata != null) {
			title = transitiondata.getString("title");
		}

		// A tap passes the category id and name under "category_id" and "title", the keys
		// ArticlesListFragment reads in its onActivityCreated.
		categoryAdapter = new CategoryAdapter(null, new CategoryClickListener() {

			@Override
			public void onCategoryClick(ArticleCategory category) {
				Bundle transitiondata = new Bundle();
				transitiondata.putString("category_id", category.getCategoryId());
				transitiondata.putString("title", category.getCategoryName());
				Fragment articlesFragment = new ArticlesListFragment();
				articlesFragment.setArguments(transitiondata);
				// Uses the activity's fragment manager, so the list replaces this fragment in the
				// activity frame siq_article_base_frame, the same frame ArticleHostFragment fills.
				// The back stack entry lets Back return to the categories.
				getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.siq_article_base_frame, articlesFragment, ArticlesListFragment.class.getName())
						.addToBackStack(ArticlesListFragment.class.getName())
						.commit();
			}
		});
		categoriesView.setAdapter(categoryAdapter);
		categoriesView.setHasFixedSize(true);
		categoriesView.setNestedScrollingEnabled(false);
		categoriesView.setLayoutManager(new LinearLayoutManager(getActivity()));
		// Draws the first state; updateOfflineText follows because it depends on the empty-state
		// visibility set here.
		updateViews();
		updateOfflineText();
		ArrayList<Article> articles = ChatUtils.getRecentlyViewedArticles();
		// The set removes duplicate ids, so three recent articles from two categories start at
		// most two fetches below.
		Set<String> categories = new HashSet<>();
		for (Article article : articles) {
			categories.add(article.getCategoryId());
		}
		// Fetch the articles of each recently viewed category that was not fetched yet
		for(String categoryId: categories) {
			if (!AppState.isCategoryFetched(categoryId)) {
				// Uses the same arguments as ArticlesListFragment does for its own category fetch.
				new ArticlesFetcher(categoryId, 99).start();
			}
		}
		// The recent section is built only when there are recent articles; otherwise recentAdapter
		// stays null and the list is hidden.
		if (articles.size() > 0) {
			recentView.setVisibility(View.VISIBLE);
			recentAdapter = new ArticleSearchAdapter(null, new ArticleListener() {

				@Override
				public void onArticleClick(Article article) {
					// Records the tap in the recently viewed list, then opens the article by its
					// id in ArticlesActivity.
					ChatUtils.addRecentlyViewedArticle(article.getArticleId());
					Intent intent = new Intent(getActivity(), ArticlesActivity.class);
					intent.putExtra("article_id", article.getArticleId());
					startActivity(intent);
				}
			});
			recentView.setAdapter(recentAdapter);
			recentView.setHasFixedSize(true);
			recentView.setNestedScrollingEnabled(false);
			recentView.setLayoutManager(new LinearLayoutManager(getActivity()));
			recentAdapter.setArticlesPinned(articles);
		} else {
			recentView.setVisibility(View.GONE);
		}

		startChatLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ChatItem chat = ChatUtils.getOngoingChat();
				// Opens the chat when the ongoing chat can be opened as is or the network is up;
				// otherwise only a no-internet toast appears.
				if(ChatUtils.canOpenChat(chat) || UiUtils.isNetworkAvailable()) {
					Intent chatIntent = new Intent(getActivity(), ChatActivity.class);
					// Without an ongoing chat id, the fixed id "temp_chid" is sent under the same
					// "chid" key.
					if(chat != null && chat.getChatId() != null) chatIntent.putExtra("chid",chat.getChatId());
					else chatIntent.putExtra("chid","temp_chid");
					startActivity(chatIntent);
				} else {
					Toast.makeText(getContext(), R.string.livechat_common_nointernet, Toast.LENGTH_SHORT).show();
				}
				
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Binds and themes the views that updateViews and updateOfflineText toggle later;
		// onActivityCreated and the receiver rely on these fields being set here.
		View view = inflater.inflate(R.layout.siq_fragment_article_category, container, false);

		articlesScroll = view.findViewById(R.id.siq_articles_view);
		categoriesView = view.findViewById(R.id.siq_category_view);
		recentView = view.findViewById(R.id.siq_recently_viewed);
		emptyStateView = view.findViewById(R.id.siq_articles_emptystate);
		offlineText = view.findViewById(R.id.siq_offline_message);
		offlineText.setTypeface(UiUtils.getRegularTypeface());
		startChatLayout = view.findViewById(R.id.siq_empty_state_startchat_layout);
		// Background built from the theme's empty-view button color, with a 4dp value converted to
		// pixels.
		startChatLayout.setBackground(ThemeUtils.createBackground(0,ThemeUtils.getAttrColor(startChatLayout.getContext(),R.attr.siq_emptyview_button_backgroundcolor), UiUtils.dpToPx(4f),0,0));
		startChatIcon = view.findViewById(R.id.siq_empty_state_button_icon);
		startChatIcon.setColorFilter(ThemeUtils.getAttrColor(startChatIcon.getContext(),R.attr.siq_emptyview_button_iconcolor));
		startChatText = view.findViewById(R.id.siq_empty_state_startchat);
		startChatText.setTypeface(UiUtils.getMediumTypeface());
		loadingBar = view.findViewById(R.id.siq_articles_progress);
		// Tints the spinner with the accent color; SRC_ATOP keeps the drawable's shape and
		// replaces its color.
		loadingBar.getIndeterminateDrawable().setColorFilter(ThemeUtils.getAccentColor(getContext()), PorterDuff.Mode.SRC_ATOP);
		return view;
	}

    @Override
	public void onPause() {
		super.onPause();
		if (getActivity() != null) {
			// Stops refreshes while paused; onResume registers the receiver again.
			androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(articlesReceiver);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Over the chat the title is passed on. In the home screen (SalesIQActivity) it is passed on
		// only while the articles tab is active; otherwise the activity resets its toolbar title.
		if (getActivity() != null && (!(getActivity() instanceof SalesIQActivity) || ((SalesIQActivity) getActivity()).isArticlesTabActive())) {
			if (((androidx.appcompat.app.AppCompatActivity)getActivity()).getSupportActionBar() != null) {
				((androidx.appcompat.app.AppCompatActivity)getActivity()).getSupportActionBar().setTitle(title);
			}
		} else {
			if(getActivity() != null) {
				((SalesIQActivity)getActivity()).resetToolbarTitle();
			}
		}
		if(getActivity() != null) {
			(getActivity()).invalidateOptionsMenu();
			androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(articlesReceiver,
					new IntentFilter("receivearticles"));
		}
		// Once registered, so a sync that ends while paused or in between is not missed
		updateViews();
		// Runs after updateViews so the offline text sees the current empty-state visibility.
		updateOfflineText();
	}

    @Override
    public boolean showsBackButton() {
		return false;
    }

	/**
	 * Stays false until onActivityCreated has created the adapter.
	 */
	public boolean hasCategories() {
		return categoryAdapter != null && categoryAdapter.getItemCount() > 0;
	}

	public String getTitle() {
    	// Returns the "title" argument, or null when none was given.
    	return title;
	}

	/**
	 * Reads emptyStateView's visibility, so callers run it after updateViews; it uses views bound
	 * in onCreateView.
	 */
	public void updateOfflineText() {
		// Shows or hides the offline message through the view's height rather than its visibility:
		// wrap content shows it, 0 hides it.
		ViewGroup.LayoutParams params = offlineText.getLayoutParams();
		// Shown only when the empty state is visible, the operator is offline or offline mode is
		// on, and offline messages are enabled. For example, once categories are present the empty
		// state is gone and the text stays hidden whatever the operator's status.
		if (emptyStateView.getVisibility() == View.VISIBLE && (!ChatUtils.isOperatorOnline() || ChatUtils.isOfflineModeEnabled()) && AppState.isOfflineMessageEnabled()) {
			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			// The text is set only when an application context is available; the height is still
			// opened in either case.
			if(getActivity() != null && getActivity().getApplicationContext() != null) offlineText.setText(ChatUtils.getOfflineMessage(getActivity().getApplicationContext()));
		} else {
			params.height = 0;
		}
		offlineText.setLayoutParams(params);
	}
}
