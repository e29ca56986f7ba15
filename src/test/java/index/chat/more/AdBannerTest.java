/*
 * Robolectric tests that sign in against the test server, open a screen holding the ad banner
 * pager, wait for its ads to load, then check the page count, the timed page turns and the view
 * intent a tapped page starts. Both tests share loaded, which finds the pager and waits for it,
 * and page, which finds a page by the ad in its tag.
 */
package index.chat.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import index.chat.TestServer;
import index.chat.activity.MainActivity;
import index.chat.activity.remit.RemitHomeActivity;
import index.chat.data.advertisement.AdvertisementItem;

/** Job 44: the main screen and the remit home show the server's "remit" ads, turn them every 7 s, and open a tapped one. */
@RunWith(RobolectricTestRunner.class)
public class AdBannerTest {

    @Before
    public void setUp() throws Exception {
        // Each test starts signed in so the screens can fetch their ads from the test server.
        TestServer.signedIn();
    }

    @Test
    public void mainBannerShowsTheRemitAdsInTurnAndOpensTheTappedOne() throws Exception {
        MainActivity main = MoreKit.mainActivity(null);
        ViewPager banner = loaded(main);
        // the server has one "main" ad and two "remit" ones: only the remit ones are shown
        assertEquals(2, banner.getAdapter().getCount());
        assertEquals(0, banner.getCurrentItem());

        // Idling the main looper 7 s runs the banner's delayed turn, moving from page 0 to 1; the
        // next 7 s wraps from 1 back to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(1, banner.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(0, banner.getCurrentItem());

        // The page is found through its tag, so the tap reaches the second remit ad whichever
        // child view holds it.
        page(banner, "ad_remit_2.html").performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertTrue(opened.getDataString().endsWith("/static/ad_remit_2.html"));
    }

    @Test
    public void remitHomeShowsTheSameBanner() throws Exception {
        MainActivity main = MoreKit.mainActivity(null);
        TestServer.view(main, "id_more_item_remit").performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(RemitHomeActivity.class.getName(), started.getComponent().getClassName());

        RemitHomeActivity home = TestServer.open(RemitHomeActivity.class, started);
        ViewPager banner = loaded(home);
        assertEquals(2, banner.getAdapter().getCount());
        page(banner, "ad_remit_1.html").performClick();
        assertTrue(shadowOf(home).getNextStartedActivity().getDataString().endsWith("/static/ad_remit_1.html"));
    }

    private static ViewPager loaded(Activity activity) throws Exception {
        final ViewPager banner = TestServer.view(activity, "id_ad_image_view");
        // The ads arrive asynchronously, so waitFor polls until the adapter has a page; the short
        // idle then lets the pager lay out the page views that page searches.
        TestServer.waitFor("the ads", () -> banner.getAdapter().getCount() > 0);
        TestServer.idle(100);
        return banner;
    }

    /** The banner page of the ad whose link ends so. */
    private static View page(ViewPager banner, String link) {
        // Only child views the pager has already built are searched; an ad with no such view ends
        // in an AssertionError, never a null.
        for (int i = 0; i < banner.getChildCount(); i++) {
            Object tag = banner.getChildAt(i).getTag();
            if (tag instanceof AdvertisementItem && ((AdvertisementItem) tag).enLink.endsWith(link)) {
                return banner.getChildAt(i);
            }
        }
        throw new AssertionError("no banner page for " + link);
    }
}
