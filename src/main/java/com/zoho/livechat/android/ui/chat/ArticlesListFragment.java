/*
 * Lists the articles of one category and switches between the list, an empty state with a
 * start-chat button, and a loading bar. onActivityCreated reads "category_id" and "title", starts
 * an ArticlesFetcher when that category is not marked fetched, and builds the adapter. While
 * resumed, a receiver on "receivearticles" re-runs updateViews. When only "title" is passed, as
 * ArticleHostFragment does, categoryId stays null and that null goes to the fetch and lookup
 * calls.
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

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.country.AppState;
import com.zoho.livechat.android.country.ArticlesFetcher;
import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.country.ThemeUtils;
import com.zoho.livechat.android.model.Article;
import com.zoho.livechat.android.model.ChatItem;
import com.zoho.livechat.android.settings.UiUtils;
import com.zoho.livechat.android.ui.activities.ArticlesActivity;
import com.zoho.livechat.android.ui.activities.ChatActivity;
import com.zoho.livechat.android.ui.activities.SalesIQActivity;
import com.zoho.livechat.android.ui.home.ArticlesAdapter;
import com.zoho.livechat.android.ui.attachment.ArticleListener;

import java.util.ArrayList;

public class ArticlesListFragment extends BaseArticleFragment {
	private ArticlesAdapter articlesAdapter;
	private RecyclerView articlesView;
	private LinearLayout emptyStateView;
	private RelativeLayout startChatLayout;
	private TextView startChatText;
	private ImageView startChatIcon;
	private ProgressBar loadingBar;
	/**
	 * Both stay null when no arguments were set; a null title makes onResume reset the home
	 * toolbar title.
	 */
	private String categoryId, title = null;
	
	/**
	 * Refreshes the list on "articles" messages while it is registered between onResume and
	 * onPause; unlike the category screen, it has no offline message to update.
	 */
	private BroadcastReceiver articlesReceiver = new BroadcastReceiver() {


		@Override
		public void onReceive(Context context, Intent intent) {
			String message = intent.getStringExtra("message");
			if (message.equalsIgnoreCase("articles")) {
				updateViews();
				try {
					getActivity().invalidateOptionsMenu();
				} catch (Exception e) {
					Log.e("Mobilisten", e.getMessage(), e);
				}
			}
		}
	};

	/**
	 * Uses the same three states as the category screen, keyed by this categoryId: articles
	 * present, fetched but empty, or still loading. It returns early until onActivityCreated has
	 * built the adapter.
	 */
	private void updateViews() {
		if(articlesAdapter == null) return;
		ArrayList<Article> articles = ChatUtils.getArticles(categoryId);
		if (articles != null && articles.size() > 0) {
			articlesView.setVisibility(View.VISIBLE);
			emptyStateView.setVisibility(View.GONE);
			loadingBar.setVisibility(View.GONE);
			articlesAdapter.setArticles(articles);
		} else if(AppState.isCategoryFetched(categoryId)) {
			articlesView.setVisibility(View.GONE);
			emptyStateView.setVisibility(View.VISIBLE);
			loadingBar.setVisibility(View.GONE);
			// Same start-chat rules as the category screen: all four chat checks must pass, and
			// the label switches to pursue when a chat is ongoing.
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
			articlesView.setVisibility(View.GONE);
			emptyStateView.setVisibility(View.GONE);
			loadingBar.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle transitiondata = getArguments();
		if (transitiondata != null) {
			categoryId = transitiondata.getString("category_id");
			title = transitiondata.getString("title");
		}
		// AppState's fetched flag stops repeat fetches when the category is opened again, and
		// canFetchArticles can block the fetch.
		if (!AppState.isCategoryFetched(categoryId) && ChatUtils.canFetchArticles()) {
			new ArticlesFetcher(categoryId,99).start();
		}
		// Unlike the recent list on the category screen, a tap here does not record the article as
		// recently viewed.
		articlesAdapter = new ArticlesAdapter(null, new ArticleListener() {

			@Override
			public void onArticleClick(Article article) {
				Intent intent = new Intent(getActivity(), ArticlesActivity.class);
				intent.putExtra("article_id", article.getArticleId());
				startActivity(intent);
			}
		});
		articlesView.setAdapter(articlesAdapter);
		articlesView.setHasFixedSize(true);
		articlesView.setLayoutManager(new LinearLayoutManager(getActivity()));
		// Shows the first state; a fetch that finishes later reaches the views through the
		// receiver or the next onResume.
		updateViews();

		startChatLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ChatItem chat = ChatUtils.getOngoingChat();
				// Opens the chat when the ongoing chat can be opened or the network is up;
				// otherwise only a no-internet toast appears. With no chat id, "temp_chid" is
				// sent.
				if(ChatUtils.canOpenChat(chat) || UiUtils.isNetworkAvailable()) {
					Intent chatIntent = new Intent(getActivity(), ChatActivity.class);
					if(chat != null && chat.getChatId() != null) {
						chatIntent.putExtra("chid",chat.getChatId());
					}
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
		View view = inflater.inflate(R.layout.siq_fragment_articles_list, container, false);
		// This fragment's own layout uses the id siq_category_view for the articles list.
		articlesView = view.findViewById(R.id.siq_category_view);
		emptyStateView = view.findViewById(R.id.siq_articles_emptystate);
		startChatLayout = view.findViewById(R.id.siq_empty_state_startchat_layout);
		startChatLayout.setBackground(ThemeUtils.createBackground(0,ThemeUtils.getAttrColor(startChatLayout.getContext(),R.attr.siq_emptyview_button_backgroundcolor), UiUtils.dpToPx(4f),0,0));
		startChatIcon = view.findViewById(R.id.siq_empty_state_button_icon);
		startChatIcon.setColorFilter(ThemeUtils.getAttrColor(startChatIcon.getContext(),R.attr.siq_emptyview_button_iconcolor));startChatText = view.findViewById(R.id.siq_empty_state_startchat);
		startChatText.setTypeface(UiUtils.getMediumTypeface());
		loadingBar = view.findViewById(R.id.siq_articles_progress);
		// Tints the spinner with the accent color, keeping its shape through SRC_ATOP.
		loadingBar.getIndeterminateDrawable().setColorFilter(ThemeUtils.getAccentColor(getContext()), PorterDuff.Mode.SRC_ATOP);
		return view;
	}

    @Override
	public void onPause() {
		super.onPause();
		// Stops refreshes while paused.
		androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(articlesReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		// In the home screen (SalesIQActivity) the toolbar title is reset when the articles tab is
		// inactive or no title was passed. Over the chat the title is shown.
		if (getActivity() instanceof SalesIQActivity && (!((SalesIQActivity) getActivity()).isArticlesTabActive() || title == null)) {
			((SalesIQActivity) getActivity()).resetToolbarTitle();
		} else {
			((androidx.appcompat.app.AppCompatActivity)getActivity()).getSupportActionBar().setTitle(title);
		}
		// Rebuilds the options menu each time this fragment is shown again.
		getActivity().invalidateOptionsMenu();
		// Paired with the unregister call in onPause.
		androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(articlesReceiver,
				new IntentFilter("receivearticles"));
		// Reloads this category's articles on every resume, once the receiver is registered again,
		// so a fetch that ends while paused or in between is not missed.
		updateViews();
	}

    @Override
    public boolean showsBackButton() {
		return false;
    }

	/**
	 * Stays false until onActivityCreated has created the adapter.
	 */
	public boolean hasArticles() {
		return articlesAdapter != null && articlesAdapter.getItemCount() > 0;
	}

	public String getTitle() {
		// Returns the passed title, or null when none was given.
		return title;
	}
}
