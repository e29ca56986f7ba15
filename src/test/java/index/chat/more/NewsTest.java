/*
 * Checks the news and shopping entries of the More tab against the test server. The news screen
 * has no tab host until the news links arrive, so tabs waits for it before any tab is read.
 * shownPage finds the web page of the visible news fragment. A link tapped inside a news page
 * opens in DetailWebViewActivity, and the same detail screen shows the shopping site whose address
 * the server returns. The language setting chooses both the tab titles and the static page each
 * tab loads.
 */
package index.chat.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

import index.chat.R;
import index.chat.TestServer;
import index.chat.activity.MainActivity;
import index.chat.activity.news.DetailWebViewActivity;
import index.chat.activity.news.NewsActivity;
import index.chat.activity.news.NewsWebViewFragment;
import index.chat.base.ResourceCenter;
import index.chat.data.LanguageType;

/** Jobs 42 and 43: More → News shows one web tab per news link; More → Shopping opens the shopping site. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    @Before
    public void setUp() throws Exception {
        TestServer.signedIn();
    }

    @Test
    public void newsTabsLoadTheLinksAndOpenTappedLinksInDetail() throws Exception {
        MainActivity main = MoreKit.mainActivity(null);
        TestServer.view(main, "id_more_item_news").performClick();
        // Under Robolectric the tap only records the intent, so the news screen is opened from it
        // by hand.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(NewsActivity.class.getName(), started.getComponent().getClassName());

        NewsActivity news = TestServer.open(NewsActivity.class, started);
        TabHost tabs = tabs(news);
        // The first tab is selected at start, and each tab's tag is its title.
        assertEquals("印尼新聞", tabs.getCurrentTabTag());
        for (String title : new String[] {"印尼新聞", "台灣新聞", "勞工資訊"}) {
            // Each title is checked on the indicator view held by its spec, looked up by the title
            // as tag.
            ShadowTabHost.ShadowTabSpec spec = Shadow.extract(shadowOf(tabs).getSpecByTag(title));
            View indicator = spec.getIndicatorAsView();
            assertEquals(title, ((TextView) TestServer.view(indicator, "tabsText")).getText().toString());
        }
        WebView page = shownPage(news);
        // In the default language the first tab loads the _tw variant of the Indonesia page.
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/static/news_indonesia_tw.html"));

        // Calling the page's WebViewClient directly acts as a tap on a link inside the news page.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://news.example/story/1");
        // The link is not loaded in the tab; it is handed to a detail screen instead.
        Intent opened = shadowOf(news).getNextStartedActivity();
        assertEquals(DetailWebViewActivity.class.getName(), opened.getComponent().getClassName());
        DetailWebViewActivity detail = TestServer.open(DetailWebViewActivity.class, opened);
        assertEquals(news.getString(R.string.news_detail_title), ((TextView) TestServer.view(detail, "id_title_bar_text")).getText().toString());
        // The detail screen holds its WebView as the first child of the content dock.
        WebView detailPage = (WebView) ((android.view.ViewGroup) TestServer.view(detail, "id_content_dock")).getChildAt(0);
        assertEquals("http://news.example/story/1", shadowOf(detailPage).getLastLoadedUrl());
    }

    @Test
    public void indonesianTabsUseTheEnglishTitlesAndPages() throws Exception {
        // LanguageType.IN switches the tabs to English titles and to the pages without the _tw
        // suffix.
        ResourceCenter.getInstance().setLanguageType(LanguageType.IN);
        // Opened with no intent, since only the language matters here.
        NewsActivity news = TestServer.open(NewsActivity.class, null);
        TabHost tabs = tabs(news);
        assertEquals("Indonesia News", tabs.getCurrentTabTag());
        assertTrue(shadowOf(shownPage(news)).getLastLoadedUrl().endsWith("/static/news_indonesia.html"));
    }

    @Test
    public void shoppingOpensTheSiteTheServerNames() throws Exception {
        MainActivity main = MoreKit.mainActivity(null);
        TestServer.view(main, "id_more_item_shopping").performClick();
        // The address comes from the server, so the start is awaited rather than read at once.
        TestServer.waitFor("the shopping site", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailWebViewActivity.class.getName(), started.getComponent().getClassName());
        // Only the path is fixed; the rest of the URL depends on the server's answer.
        assertTrue(started.getStringExtra("com.index.ser.url").endsWith("/static/shopping.html"));

        DetailWebViewActivity site = TestServer.open(DetailWebViewActivity.class, started);
        assertEquals(site.getString(R.string.news_shopping_title), ((TextView) TestServer.view(site, "id_title_bar_text")).getText().toString());
        WebView page = (WebView) ((android.view.ViewGroup) TestServer.view(site, "id_content_dock")).getChildAt(0);
        // The page loads exactly the URL the intent carried.
        assertEquals(started.getStringExtra("com.index.ser.url"), shadowOf(page).getLastLoadedUrl());
    }

    /** The tab host once the links have come (Robolectric's TabHost keeps the tabs as specs, not in its TabWidget). */
    private static TabHost tabs(NewsActivity news) throws Exception {
        // The tab host is absent until the links come, so its presence serves as the wait; the
        // short idle lets the tabs settle.
        TestServer.waitFor("the news links", () -> news.findViewById(android.R.id.tabhost) != null);
        TestServer.idle(100);
        return (TabHost) news.findViewById(android.R.id.tabhost);
    }

    /**
     * Each tab keeps a fragment in the fragment manager, so the visible NewsWebViewFragment marks
     * the shown tab, and its root view is the WebView itself.
     */
    private static WebView shownPage(NewsActivity news) {
        for (Fragment f : news.getSupportFragmentManager().getFragments()) {
            if (f instanceof NewsWebViewFragment && f.isVisible()) {
                return (WebView) f.getView();
            }
        }
        // Reached when no news fragment is visible, failing the test with a readable message.
        throw new AssertionError("no news page shown");
    }
}
