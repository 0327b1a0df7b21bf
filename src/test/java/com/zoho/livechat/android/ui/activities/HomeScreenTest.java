/*
 * Exercises the home activity's conversations and articles tabs under Robolectric against a
 * StandInChatServer that setUp starts with chat, articles and article categories enabled. Tests
 * change further settings before openHome, which initializes the SDK against the server and opens
 * the activity. Every controller made by open is kept, so tearDown can destroy each one before
 * stopping the server. list measures and lays out a RecyclerView by hand so rows get bound, and
 * rowText then reads a text from one bound row.
 */
package com.zoho.livechat.android.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.zoho.livechat.android.LiveChatSdk;
import com.zoho.livechat.android.R;
import com.zoho.livechat.android.TestHost;
import com.zoho.livechat.android.country.ChatUtils;
import com.zoho.livechat.android.ui.chat.ArticleCategoryFragment;
import com.zoho.livechat.android.ui.chat.ArticlesListFragment;
import com.zoho.livechat.android.ui.chat.ConversationsFragment;
import com.zoho.livechat.android.ui.home.HomeTabsAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

import stub.server.StandInChatServer;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /**
     * Replaced in emptyArticlesShowTheOfflineNoteAndTheChatButton after the first server is
     * stopped, so tearDown stops whichever server is current.
     */
    private StandInChatServer server;

    /**
     * Every controller made by open, including a second home screen in the same test; tearDown
     * destroys them in opening order.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The settings below are changed on an already running server, just as tests change more
        // of them before calling init.
        server = TestHost.startServer();
        server.setSetting("chat_enabled", true);
        server.setSetting("articles_enabled", true);
        server.setSetting("article_categories_enabled", true);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    private <T extends android.app.Activity> T open(Class<T> type, Intent intent) {
        // setup() brings the activity to resumed; the controller is recorded before the activity
        // is returned.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    private SalesIQActivity openHome() throws Exception {
        // init runs on every call, so a second openHome in a test picks up settings changed since
        // the first, which the tab-order test relies on.
        TestHost.init(server, TestHost.APP_KEY);
        SalesIQActivity home = open(SalesIQActivity.class, null);
        // Runs the main looper's queued tasks, so work posted during setup has run before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /**
     * Page 1 is the articles tab under the default order. The wait needs both a fragment in the
     * articles frame and at least one category row, since neither may exist when the page first
     * changes.
     */
    private void selectArticlesTab(SalesIQActivity home) throws Exception {
        ((ViewPager) home.findViewById(R.id.siq_home_pager)).setCurrentItem(1);
        TestHost.waitFor(() -> articleFragment(home) != null && list(home, R.id.siq_category_view).getAdapter().getItemCount() > 0);
    }

    /**
     * The fragment currently in the articles frame; it is replaced when a category is opened, so
     * callers fetch it again instead of holding on to it.
     */
    private static Fragment articleFragment(SalesIQActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.siq_article_base_frame);
    }

    /**
     * Measures at exactly 480 px wide and at most 2000 px high, then lays out at the measured
     * height. This creates and binds view holders for the rows that fit, which rowText then reads.
     */
    private static RecyclerView list(SalesIQActivity home, int id) {
        RecyclerView list = articleFragment(home).getView().findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, list.getMeasuredHeight());
        return list;
    }

    private static String rowText(RecyclerView list, int position, int id) {
        // Throws NullPointerException when no holder is bound at the position, such as a row below
        // the laid-out height.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void homeScreenSwitchesTabsInTheConfiguredOrder() throws Exception {
        SalesIQActivity home = openHome();
        // The default order starts on conversations, titled Conversations; page 1 switches to
        // articles and retitles the bar to Articles.
        assertFalse(home.isArticlesTabActive());
        assertEquals("Conversations", home.getSupportActionBar().getTitle());
        selectArticlesTab(home);
        assertTrue(home.isArticlesTabActive());
        assertEquals("Articles", home.getSupportActionBar().getTitle());

        // Changed after the first screen opened, so only the second openHome sees articles as the
        // first tab.
        server.setSetting("tab_order", "articles,conversations");
        assertTrue(openHome().isArticlesTabActive());
    }

    @Test
    public void oneEnabledTabIsTheOnlyPageWhateverTheOrder() throws Exception {
        server.setSetting("articles_enabled", false);
        server.setSetting("tab_order", "articles,conversations");
        TestHost.init(server, TestHost.APP_KEY);
        // The activity comes from buildActivity without setup and only supplies a fragment
        // manager. Given true and false, the adapter keeps one page, and that page is
        // conversations even though tab_order lists articles first.
        HomeTabsAdapter adapter = new HomeTabsAdapter(Robolectric.buildActivity(SalesIQActivity.class).get().getSupportFragmentManager(), true, false);
        assertEquals(1, adapter.getCount());
        assertTrue(adapter.getItem(0) instanceof ConversationsFragment);
    }

    @Test
    public void homeScreenOpenedBeforeTheConfigurationShowsTheConversations() throws Exception {
        // Initialized with a key other than the server's and without an idle after setup. The
        // screen starts on conversations with the tab strip gone.
        LiveChatSdk.init(RuntimeEnvironment.getApplication(), "unknown-key", TestHost.ACCESS_KEY, server.getUrl());
        SalesIQActivity home = open(SalesIQActivity.class, null);
        assertFalse(home.isArticlesTabActive());
        assertEquals(View.GONE, home.findViewById(R.id.siq_home_tabs).getVisibility());
    }

    @Test
    public void categoriesOpenToTheirArticles() throws Exception {
        SalesIQActivity home = openHome();
        selectArticlesTab(home);
        // The server's catalogue gives two categories: Account, with two articles, and Billing,
        // with one. The count text switches between 2 articles and 1 article.
        RecyclerView categories = list(home, R.id.siq_category_view);
        assertEquals(2, categories.getAdapter().getItemCount());
        assertEquals("Account", rowText(categories, 0, R.id.siq_dept_name));
        assertEquals("2 articles", rowText(categories, 0, R.id.siq_articles_count));
        assertEquals("1 article", rowText(categories, 1, R.id.siq_articles_count));

        // Tapping Billing replaces the fragment with an ArticlesListFragment whose list reuses the
        // siq_category_view id.
        categories.findViewHolderForAdapterPosition(1).itemView.performClick();
        // list() is called again inside the wait because the fragment, and with it the
        // RecyclerView, has been replaced.
        TestHost.waitFor(() -> articleFragment(home) instanceof ArticlesListFragment && list(home, R.id.siq_category_view).getAdapter().getItemCount() > 0);
        RecyclerView articles = list(home, R.id.siq_category_view);
        assertEquals(1, articles.getAdapter().getItemCount());
        assertEquals("Pay an invoice", rowText(articles, 0, R.id.siq_article_name));
        // The action bar takes the category's name while its articles show.
        assertEquals("Billing", home.getSupportActionBar().getTitle());

        articles.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Robolectric's next started intent is consumed by this call; the one article, a3, opens
        // ArticlesActivity with its id in "article_id".
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(ArticlesActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("a3", opened.getStringExtra("article_id"));
    }

    @Test
    public void readArticleAppearsAmongTheRecentlyViewed() throws Exception {
        server.setStylesheet("p { color: #333; }");
        TestHost.init(server, TestHost.APP_KEY);
        // Opens article a2 directly, then checks that the home screen afterwards lists it as
        // recently viewed.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArticlesActivity.class).putExtra("article_id", "a2");
        ArticlesActivity article = open(ArticlesActivity.class, intent);
        ShadowWebView content = shadowOf((android.webkit.WebView) article.findViewById(R.id.siq_article_content));
        // Waits until the WebView has been given any data through loadDataWithBaseURL before that
        // call is read.
        TestHost.waitFor(() -> content.getLastLoadDataWithBaseURL() != null);
        assertEquals("Change your email", ((TextView) article.findViewById(R.id.siq_article_title)).getText().toString());
        assertEquals("Support team", ((TextView) article.findViewById(R.id.siq_article_author)).getText().toString());
        // The body HTML is loaded into the WebView, and the activity title is the article's
        // category, Account.
        assertTrue(content.getLastLoadDataWithBaseURL().data.contains("<p>Open profile.</p>"));
        assertEquals("Account", article.getTitle());

        // A fresh home screen, initialized again against the same server after the article view
        // was recorded.
        SalesIQActivity home = openHome();
        selectArticlesTab(home);
        RecyclerView recent = list(home, R.id.siq_recently_viewed);
        assertEquals(1, recent.getAdapter().getItemCount());
        assertEquals("Change your email", rowText(recent, 0, R.id.siq_search_article_title));
        // The single recently viewed row carries both the article's title and the Recently viewed
        // header.
        assertEquals("Recently viewed", rowText(recent, 0, R.id.siq_search_header));
    }

    @Test
    public void searchShowsRecentMatchesOrNone() throws Exception {
        SalesIQActivity home = openHome();
        selectArticlesTab(home);
        // a3 is marked as recently viewed, so an empty query later shows exactly that one article.
        ChatUtils.addRecentlyViewedArticle("a3");
        // Opening the search fetches every article; text typed before that ends stays through the
        // menu's rebuild that follows, and its results come from the stored articles
        Menu menu = ((Toolbar) home.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
        menu.findItem(R.id.siq_action_search).expandActionView();
        View typed = menu.findItem(R.id.siq_action_search).getActionView();
        ((SearchView) typed).setQuery("YOUR", false);
        // The wait ends when the menu has been rebuilt with a new SearchView, so search below is
        // the new view and not the one that was typed into.
        TestHost.waitFor(() -> menu.findItem(R.id.siq_action_search).getActionView() != typed);
        SearchView search = (SearchView) menu.findItem(R.id.siq_action_search).getActionView();
        RecyclerView results = home.findViewById(R.id.siq_search_list);
        assertEquals("YOUR", search.getQuery().toString());
        // YOUR matches two stored articles, and the empty view is hidden.
        assertEquals(2, results.getAdapter().getItemCount());
        assertEquals(View.GONE, home.findViewById(R.id.siq_search_empty).getVisibility());
        // An empty query falls back to the recently viewed list, which holds only a3; refund
        // matches nothing and shows the empty view.
        search.setQuery("", false);
        assertEquals(1, results.getAdapter().getItemCount());
        search.setQuery("refund", false);
        assertEquals(0, results.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, home.findViewById(R.id.siq_search_empty).getVisibility());
        // Collapsing the search item hides the whole search layout.
        menu.findItem(R.id.siq_action_search).collapseActionView();
        assertEquals(View.GONE, home.findViewById(R.id.siq_search_layout).getVisibility());
    }

    @Test
    public void emptyArticlesShowTheOfflineNoteAndTheChatButton() throws Exception {
        // A server of its own with one offline department, offline messages on, articles as the
        // only tab, and no articles added.
        StandInChatServer empty = new StandInChatServer(TestHost.APP_KEY, TestHost.ACCESS_KEY);
        empty.addDepartment("d1", "Sales", false);
        empty.setSetting("chat_enabled", true);
        empty.setSetting("articles_enabled", true);
        empty.setSetting("article_categories_enabled", true);
        empty.setSetting("offline_message_enabled", true);
        empty.setSetting("tab_order", "articles");
        // The setUp server is stopped before its replacement starts.
        server.stop();
        // start() returns the started server, so the field is reassigned in the same step and
        // tearDown stops this one.
        server = empty.start();
        SalesIQActivity home = openHome();
        // The articles fragment shows its empty state once loading has found no articles.
        TestHost.waitFor(() -> articleFragment(home).getView().findViewById(R.id.siq_articles_emptystate).getVisibility() == View.VISIBLE);
        View view = articleFragment(home).getView();
        assertEquals(View.VISIBLE, view.findViewById(R.id.siq_empty_state_startchat_layout).getVisibility());
        assertEquals("Start a chat", ((TextView) view.findViewById(R.id.siq_empty_state_startchat)).getText().toString());
        TextView offline = view.findViewById(R.id.siq_offline_message);
        assertEquals(home.getString(R.string.livechat_offline_message), offline.getText().toString());
        // A layout height other than 0 also covers WRAP_CONTENT and MATCH_PARENT, since those
        // constants are negative; only a height collapsed to 0 fails.
        assertTrue(offline.getLayoutParams().height != 0);

        // The empty state's start-chat button opens ChatActivity with "temp_chid", the id for a
        // chat that does not exist yet.
        view.findViewById(R.id.siq_empty_state_startchat_layout).performClick();
        Intent chat = shadowOf(home).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("temp_chid", chat.getStringExtra("chid"));
    }
}
