/*
 * Drives the issue-list screens against the test server. Each test first posts issues through
 * IssueKit, then opens IssueActivity or the issues tab of MainActivity. It waits with
 * TestServer.waitFor until the list's adapter is filled, then checks the rows, category filtering,
 * paging and the intent that a tap starts. Posting comes before opening, so the first page the
 * screen fetches can already hold the new issue.
 */
package index.chat.issue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

import index.chat.R;
import index.chat.TestServer;
import index.chat.activity.MainActivity;
import index.chat.activity.issue.IssueActivity;
import index.chat.activity.issue.detail.IssueContentViewerActivity;
import index.chat.base.ResourceCenter;
import index.chat.data.issue.ArticleAttachData;
import index.chat.data.issue.IssueItem;

/** Job 29: browsing issues by category in IssueActivity (More → Announcement) and the issues tab of MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class IssueListTest {

    /**
     * The posts and list fetches in every test rely on this sign-in being done first.
     */
    @Before
    public void setUp() throws Exception {
        IssueKit.signIn();
    }

    /** Job 29: More → Announcement lists every category, the category dialog narrows it, a tap opens the viewer. */
    @Test
    public void announcementBrowsesByCategoryAndOpensTheViewer() throws Exception {
        // The uniquified title is the value that the row check and the intent-extra check below
        // compare against.
        String title = TestServer.unique("遊戲心得");
        IssueKit.post(title, "今晚一起玩", "GAME", new ArrayList<ArticleAttachData>());

        IssueActivity activity = TestServer.open(IssueActivity.class, null);
        final ListView list = (ListView) activity.findViewById(R.id.issue_listView);
        // The adapter is set asynchronously, so the wait checks for null before it reads the
        // count.
        TestServer.waitFor("the first page", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // Only an upper bound, because the server may hold fewer issues than a full page of ten.
        assertTrue(list.getAdapter().getCount() <= 10);

        // Choosing a category in the dialog must also dismiss the dialog and relabel the category
        // view with that category's display title.
        Dialog dialog = IssueKit.pickCategory(activity.findViewById(R.id.spinner_dock), "GAME");
        assertFalse(dialog.isShowing());
        assertEquals("遊戲", ((TextView) activity.findViewById(R.id.category_view)).getText().toString());

        // Picking a category reloads the list. The wait counts on the reload holding at least the
        // GAME issue posted above.
        TestServer.waitFor("the GAME page", () -> list.getAdapter().getCount() > 0);
        // Every row after the reload must belong to GAME, not only the first one.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            assertEquals("GAME", ((IssueItem) list.getAdapter().getItem(i)).issueCategory);
        }
        // Row icons come from ResourceCenter and may still be loading. If the row were built
        // before they arrive, the ImageView check below could find no drawable.
        TestServer.waitFor("the category icons", () -> ResourceCenter.getInstance().getArticleCategoryIcon("GAME") != null);
        // A null convertView makes the adapter inflate a fresh row, so the checks see exactly what
        // it binds for position 0, which must be the post made above.
        View row = list.getAdapter().getView(0, null, list);
        assertNotNull(((ImageView) row.findViewById(R.id.id_issue_row_imageview)).getDrawable());
        assertEquals(title, ((TextView) row.findViewById(R.id.id_issue_row_title)).getText().toString());
        // A freshly posted issue has no replies, so its counter reads "0".
        assertEquals("0", ((TextView) row.findViewById(R.id.id_issue_row_reply_count)).getText().toString());

        // A tap on the list must start the viewer for a result, with request code 1010 and the
        // tapped item as a serializable extra.
        list.performItemClick(row, 0, 0);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1010, started.requestCode);
        assertEquals(IssueContentViewerActivity.class.getName(), started.intent.getComponent().getClassName());
        IssueItem item = (IssueItem) started.intent.getSerializableExtra("com.index.ser.issue.item");
        assertEquals(title, item.title);
        // The handed item carries the category's display title as well as its code.
        assertEquals("遊戲", item.issueCategoryTitle);
    }

    /** Ten issues a page: coming to rest at the bottom of a full page appends the next ten, in the server's order. */
    @Test
    public void theBottomOfAFullPageLoadsTheNextPage() throws Exception {
        // Eleven posts make sure at least one issue lies beyond a first page of ten, so the second
        // page cannot come back empty.
        for (int i = 0; i < 11; i++) {
            IssueKit.post(TestServer.unique("第" + i + "篇"), "內容", "QA", new ArrayList<ArticleAttachData>());
        }
        IssueActivity activity = TestServer.open(IssueActivity.class, null);
        final ListView list = (ListView) activity.findViewById(R.id.issue_listView);
        TestServer.waitFor("the first page", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // Now an exact ten, because the server holds more than a page.
        assertEquals(10, list.getAdapter().getCount());

        // First visible 0, 10 visible and 10 in total tells the activity that the last row is on
        // screen. Only the idle state that follows asks for more, so these two calls must come in
        // this order.
        activity.onScroll(list, 0, 10, 10);
        activity.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // a second stop at the bottom while that page is on its way asks for nothing more
        activity.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // Waits until the second page has been appended.
        TestServer.waitFor("the second page", () -> list.getAdapter().getCount() > 10);
        // The extra half second lets any second request from the repeated idle state land, so the
        // exact count below would catch a double append.
        TestServer.idle(500);
        // The server's own ALL listing gives the reference order. The list should show its first
        // Math.min(20, size) entries, e.g. 15 on the server gives 15 rows and 40 gives 20.
        ArrayList<IssueItem> server = IssueKit.list("ALL");
        assertEquals(Math.min(20, server.size()), list.getAdapter().getCount());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            assertEquals(server.get(i).articleId, ((IssueItem) list.getAdapter().getItem(i)).articleId);
        }
    }

    /** Job 29: the issues tab (2) of the main screen lists the newest issues; a tap opens the viewer. */
    @Test
    public void issueTabListsTheNewestIssueAndOpensTheViewer() throws Exception {
        String title = TestServer.unique("工作分享");
        IssueKit.post(title, "找工作", "WORK", new ArrayList<ArticleAttachData>());

        // setup() runs create, start and resume, so the ViewPager and its pages exist before the
        // tab is switched.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ((ViewPager) main.findViewById(R.id.id_main_viewpager)).setCurrentItem(2);
        final ListView list = (ListView) main.findViewById(R.id.issue_listView);
        // Non-null only once the tab's page is attached to the activity's view hierarchy.
        assertNotNull(list);
        TestServer.waitFor("the issues tab's first page", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // The toolbar is looked up only after the list has loaded.
        assertNotNull("the tab's toolbar", main.findViewById(R.id.id_issue_new));

        // The unfiltered tab lists the newest issues first, so the WORK post made at the start of
        // this test must head it.
        IssueItem first = (IssueItem) list.getAdapter().getItem(0);
        assertEquals(title, first.title);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Only the started class and the item's title are checked here; the request code is not.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(IssueContentViewerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(title, ((IssueItem) started.getSerializableExtra("com.index.ser.issue.item")).title);
        // Takes the activity through the rest of its lifecycle before the next test starts.
        controller.pause().stop().destroy();
    }
}
