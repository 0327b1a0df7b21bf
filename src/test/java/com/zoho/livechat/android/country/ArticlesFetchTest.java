/*
 * Runs the article fetch threads against a local chat server and checks both what they report to a
 * FAQListener and what they leave in the SDK's article store. TestHost seeds the server with two
 * categories and three articles (two in c1, one in c2), and setUp inits the SDK against it before
 * each test, so every test starts from the same data. The fetch helper runs one ArticlesFetcher to
 * completion by joining its thread and hands back whatever the listener received first. Tests then
 * add articles, categories or a stylesheet to the server to check later fetches.
 */
package com.zoho.livechat.android.country;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zoho.livechat.android.TestHost;
import com.zoho.livechat.android.api.ApiUrls;
import com.zoho.livechat.android.listeners.FAQListener;
import com.zoho.livechat.android.model.Article;
import com.zoho.livechat.android.settings.UiUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stub.server.StandInChatServer;

@RunWith(RobolectricTestRunner.class)
public class ArticlesFetchTest {

    /**
     * Created and seeded in setUp for each test and stopped in tearDown, so articles or categories
     * a test adds stay within that test.
     */
    private StandInChatServer server;

    /**
     * Callback results in arrival order; fetch clears it first so only the current fetch's
     * callback is read.
     */
    private final List<Object> results = new ArrayList<>();

    /**
     * Success adds the article list itself and failure adds a string such as "608 invalid category
     * id", so callers tell the two apart by the returned type.
     */
    private final FAQListener listener = new FAQListener() {
        @Override
        public void onSuccess(ArrayList<Article> articles) {
            results.add(articles);
        }

        @Override
        public void onFailure(int code, String message) {
            results.add(code + " " + message);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = TestHost.startServer();
        // TestHost.init polls until the SDK has stored an app id, so the fetchers below already
        // have a configured SDK to call from.
        TestHost.init(server, TestHost.APP_KEY);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Returns the first callback result, or null if neither callback ran; reading results right
     * after join relies on the listener being called on the fetcher's thread before it ends.
     */
    private Object fetch(String categoryId) throws InterruptedException {
        results.clear();
        ArticlesFetcher fetcher = new ArticlesFetcher(categoryId, 99, listener);
        fetcher.start();
        fetcher.join();
        return results.isEmpty() ? null : results.get(0);
    }

    @Test
    public void fetchesAndStoresArticlesForAllCategoriesAndForOne() throws Exception {
        // A null category id fetches every category's articles: all three seeded ones, with the
        // first being the c1 article whose category name is Account.
        ArrayList<Article> all = (ArrayList<Article>) fetch(null);
        assertEquals(3, all.size());
        assertEquals("Reset your password", all.get(0).getMessage());
        assertEquals("Account", all.get(0).getCategoryName());
        // The null key is also what marks the all-categories fetch as done.
        assertTrue(AppState.isCategoryFetched(null));

        // Added after the first fetch, so only the c2 fetch below can pick it up.
        server.addArticle("a4", "c2", "Refunds", "<p>Ask us.</p>");
        ArrayList<Article> billing = (ArrayList<Article>) fetch("c2");
        // c2 now holds the seeded article plus a4, which comes last; c1 stays at 2 and the
        // all-articles view counts 4, so the per-category fetch adds to the same store the null
        // fetch filled.
        assertEquals(2, billing.size());
        assertEquals("a4", billing.get(1).getArticleId());
        assertEquals(2, ChatUtils.getArticles("c1").size());
        assertEquals(4, ChatUtils.getArticles(null).size());
    }

    @Test
    public void unknownCategoryFailsWith608() throws Exception {
        // An id the server never had comes back through onFailure as code 608 with its message.
        assertEquals("608 invalid category id", fetch("nope"));
        // A known category the server emptied is still known here, and stays stored until fetched
        fetch(null);
        server.addCategory("c3", "Empty");
        // c3 exists on the server but holds no articles; the fetch still reports 608 and nothing
        // is stored under c3.
        assertEquals("608 invalid category id", fetch("c3"));
        assertEquals(0, ChatUtils.getArticles("c3").size());
    }

    @Test
    public void articleInfoStoresOneArticleAndBroadcasts() throws Exception {
        List<String> received = new ArrayList<>();
        // Records message and article_id from each receivearticles broadcast; delivery happens
        // only when the main looper is idled.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getStringExtra("message") + " " + intent.getStringExtra("article_id"));
            }
        }, new IntentFilter("receivearticles"));
        fetch("c1");
        // A category fetch stores articles without a body, so the second c1 article, a2, has null
        // content until its own info is fetched.
        assertNull(ChatUtils.getArticles("c1").get(1).getContent());

        ArticleInfoFetcher fetcher = new ArticleInfoFetcher("a2");
        fetcher.start();
        fetcher.join();
        shadowOf(Looper.getMainLooper()).idle();
        // ArticleInfoFetcher fills a2's content in place, broadcasts "articles" with the id, and
        // adds no row, so c1 still holds 2.
        assertEquals("<p>Open profile.</p>", ChatUtils.getArticles("c1").get(1).getContent());
        assertEquals("articles a2", received.get(received.size() - 1));
        assertEquals(2, ChatUtils.getArticles("c1").size());
    }

    @Test
    public void articleCssIsStored() throws Exception {
        // Served with leading spaces and a trailing newline, while the stored article_css is
        // expected trimmed of both.
        server.setStylesheet("  body { color: #333; }\n");
        // The fetcher takes the full stylesheet URL, built here from the SDK's base URL and site
        // id.
        ArticleCssFetcher fetcher = new ArticleCssFetcher(ApiUrls.getBaseUrl() + "/visitor/v2/" + ChatUtils.getSiid() + "/stylesheet.css");
        fetcher.start();
        fetcher.join();
        assertEquals("body { color: #333; }", UiUtils.getPreferences().getString("article_css", null));
    }
}
