/*
 * Supplies the home screen pages: conversations, articles or both. Each fragment is created once
 * in the constructor for its enabled tab, and getItem returns those same instances every time.
 */
package com.zoho.livechat.android.ui.home;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.zoho.livechat.android.country.DateUtils;
import com.zoho.livechat.android.ui.chat.ArticleHostFragment;
import com.zoho.livechat.android.ui.chat.ConversationsFragment;

import sdk.core.api.SdkSettings;

public class HomeTabsAdapter extends FragmentPagerAdapter {

    private boolean showArticles;
    private boolean showConversations;
    private ConversationsFragment conversationsFragment;
    private ArticleHostFragment articlesFragment;

    public HomeTabsAdapter(FragmentManager fm, boolean showConversations, boolean showArticles) {
        super(fm);
        this.showArticles = showArticles;
        this.showConversations = showConversations;
        if(showConversations){
            conversationsFragment = new ConversationsFragment();
        }
        if(showArticles){
            articlesFragment = new ArticleHostFragment();
        }
    }

    @Override
    public int getCount() {
        // Two pages only when both tabs are enabled; any other setting reports a single page.
        return showArticles && showConversations ? 2 : 1;
    }

    @Override
    public Fragment getItem(int position) {
        // Position is mapped through the configured tab order; with one page, it is the one shown.
        if((DateUtils.getTabOrder().get(position).name().equals(SdkSettings.Tab.Conversations.name()) || !showArticles) && showConversations){
            return conversationsFragment;
        }
        // Reached when the position's tab isn't Conversations or conversations are off; for
        // example, with the order Articles then Conversations, position 0 lands here.
        return articlesFragment;
    }
    
    public boolean getShowArticles() {
        return this.showArticles;
    }
    
    public boolean getShowConversations() {
        return this.showConversations;
    }
}
