/*
 * Opens the remit FAQ from the home menu. The questions load into an expandable list, reload on
 * resume without growing, and a store dock opens its guide with the page images passed as drawable
 * ids. The FAQ screen is built with an ActivityController, so the test can pause and resume it.
 */
package index.chat.remit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

import index.chat.R;
import index.chat.TestServer;
import index.chat.activity.remit.RemitHomeActivity;
import index.chat.activity.remit.faq.RemitFAQActivity;
import index.chat.activity.remit.faq.RemitFAQMarketDetailActivity;

/** Job 38: the remit FAQ (the "Remit" category's questions) and the store-payment guides. */
@RunWith(RobolectricTestRunner.class)
public class FAQTest {

    @Before
    public void setUp() throws Exception {
        TestServer.signedIn();
    }

    @Test
    public void remitQuestionsAndAStoreGuide() throws Exception {
        RemitHomeActivity home = TestServer.open(RemitHomeActivity.class, null);
        TestServer.view(home, R.id.id_item_menu_dock).performClick();
        Intent toFaq = shadowOf(home).getNextStartedActivity();
        assertEquals(RemitFAQActivity.class.getName(), toFaq.getComponent().getClassName());

        // A controller is used here so pause and resume can be driven further down.
        ActivityController<RemitFAQActivity> controller = Robolectric.buildActivity(RemitFAQActivity.class, toFaq).setup();
        RemitFAQActivity faq = controller.get();
        final ExpandableListView list = TestServer.view(faq, R.id.id_faq_expandablelistview);
        // The adapter is only set once the questions arrive.
        TestServer.waitFor("the questions", () -> list.getExpandableListAdapter() != null);
        ExpandableListAdapter questions = list.getExpandableListAdapter();
        // Three question groups; child 0 of group 0 is the answer to the first question.
        assertEquals(3, questions.getGroupCount());
        assertEquals("匯款多久會到帳？", questions.getGroup(0));
        assertEquals("超商繳費後，通常一個工作天內入帳。", questions.getChild(0, 0));

        // coming back loads them again, into the same list
        controller.pause().resume();
        TestServer.idle(300);
        // Still 3 after resume, so the reload replaces the list's content instead of appending to
        // it.
        assertEquals(3, list.getExpandableListAdapter().getGroupCount());

        TestServer.view(faq, R.id.id_faq_market_7_11_dock).performClick();
        Intent toGuide = shadowOf(faq).getNextStartedActivity();
        assertEquals(RemitFAQMarketDetailActivity.class.getName(), toGuide.getComponent().getClassName());
        // The guide pages travel as drawable ids, and the first is the 7-11 guide's first image.
        ArrayList<Integer> pages = toGuide.getIntegerArrayListExtra("com.index.ser.remit.faq.market.detail");
        assertEquals(R.drawable.icon_faq_market_7_11_1, (int) pages.get(0));
        RemitFAQMarketDetailActivity guide = TestServer.open(RemitFAQMarketDetailActivity.class, toGuide);
        // The guide shows 6 child views in its image dock.
        assertEquals(6, ((LinearLayout) TestServer.view(guide, R.id.id_image_dock)).getChildCount());
    }
}
