/*
 * Fills the article area with one child fragment: the category screen when article categories are
 * enabled, otherwise a plain article list. Either child gets the configured articles title under
 * "title". The child goes into siq_article_base_frame through the activity's fragment manager, the
 * same frame that a later category tap replaces.
 */
package com.zoho.livechat.android.ui.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.country.ChatUtils;

public class ArticleHostFragment extends BaseArticleFragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.siq_fragment_article_base, container, false);
		// The activity's manager is used rather than the child manager, so the child lands in the
		// activity's frame with this id.
		androidx.fragment.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
		// Both branches pass the same "title" key, so either child reads its heading the same way
		// in its own onActivityCreated.
		if (ChatUtils.isArticleCategoriesEnabled()) {
			Fragment categoryFragment = new ArticleCategoryFragment();
			Bundle transitiondata = new Bundle();
			transitiondata.putString("title", ChatUtils.getArticlesTitle());
			categoryFragment.setArguments(transitiondata);
			transaction.replace(R.id.siq_article_base_frame, categoryFragment,ArticleCategoryFragment.class.getName()).commit();
		} else {
			Fragment articlesFragment = new ArticlesListFragment();
			Bundle transitiondata = new Bundle();
			transitiondata.putString("title", ChatUtils.getArticlesTitle());
			articlesFragment.setArguments(transitiondata);
			transaction.replace(R.id.siq_article_base_frame, articlesFragment,ArticlesListFragment.class.getName()).commit();
		}
		return view;
	}

    @Override
    public boolean showsBackButton() {
		return false;
    }
}
