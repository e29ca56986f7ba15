/*
 * Exercises issue search from end to end. The search dialog on IssueActivity validates the keyword
 * and hands SearchIssueResultActivity an IssueSearchInfo extra, and the results screen queries the
 * server with that keyword and category. The keyword travels URL-encoded as UTF-8, which is why
 * the tests pass it through URLDecoder and URLEncoder. The second test builds the intent itself,
 * so it checks the results screen without going through the dialog.
 */
package index.chat.issue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import index.chat.R;
import index.chat.TestServer;
import index.chat.activity.issue.IssueActivity;
import index.chat.activity.issue.detail.IssueContentViewerActivity;
import index.chat.activity.issue.search.SearchIssueResultActivity;
import index.chat.data.issue.ArticleAttachData;
import index.chat.data.issue.IssueItem;
import index.chat.data.issue.IssueSearchInfo;

/** Job 31: the toolbar's search dialog and SearchIssueResultActivity. */
@RunWith(RobolectricTestRunner.class)
public class IssueSearchTest {

    @Before
    public void setUp() throws Exception {
        // Both tests post an issue, which relies on this sign-in being done first.
        IssueKit.signIn();
    }

    /** An empty keyword is refused; a keyword (spaces, CJK) finds the matching issue, which opens in the viewer. */
    @Test
    public void searchFindsTheIssueAndOpensIt() throws Exception {
        // Spaces in the unique word become dashes, so the only spaces left in the title are the
        // ones placed around the word.
        String word = TestServer.unique("護照").replace(' ', '-');
        String title = "換 " + word + " 流程";
        IssueKit.post(title, "要帶照片", "WORK", new ArrayList<ArticleAttachData>());

        IssueActivity list = TestServer.open(IssueActivity.class, null);
        final ListView listView = (ListView) list.findViewById(R.id.issue_listView);
        // Only the adapter's presence is awaited, because the search dialog needs no rows.
        TestServer.waitFor("the first page", () -> listView.getAdapter() != null);
        // The toolbar's search button opens the dialog that TestServer.dialog returns next.
        list.findViewById(R.id.id_issue_search).performClick();
        Dialog dialog = TestServer.dialog();
        // Pressing search with an empty field must give the empty-keyword toast and leave the
        // dialog showing.
        dialog.findViewById(R.id.issue_search_imageview).performClick();
        assertEquals(list.getString(R.string.issue_search_keyword_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.issue_search_edittext)).setText(" " + word + " 流程 ");
        // The text is padded at both ends and holds one inner space. The decoded keyword below
        // must come back trimmed at the ends, with the inner space kept.
        dialog.findViewById(R.id.issue_search_imageview).performClick();
        assertTrue(!dialog.isShowing());
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(SearchIssueResultActivity.class.getName(), started.getComponent().getClassName());
        IssueSearchInfo info = (IssueSearchInfo) started.getSerializableExtra("com.index.ser.issue.searchinfo");
        // The dialog searches in ALL, the category the list was opened in.
        assertEquals("ALL", info.category.category);
        // info.keyword is URL-encoded. Decoding it as UTF-8 must give the trimmed text, e.g. " w
        // 流程 " becomes "w 流程".
        assertEquals(word + " 流程", URLDecoder.decode(info.keyword, "utf-8"));

        // The intent recorded by the shadow is used to open the results screen for real.
        SearchIssueResultActivity results = TestServer.open(SearchIssueResultActivity.class, started);
        final ListView found = (ListView) results.findViewById(R.id.id_issue_search_issue_listView);
        TestServer.waitFor("the results", () -> found.getAdapter() != null);
        // Exactly one hit is expected, since the word belongs only to this test's post.
        assertEquals(1, found.getAdapter().getCount());
        assertEquals(title, ((IssueItem) found.getAdapter().getItem(0)).title);
        // The category label shows ALL's display title.
        assertEquals("全部", ((TextView) results.findViewById(R.id.id_issue_search_category_view)).getText().toString());
        // With a result present, the no-result hint stays hidden.
        assertEquals(View.GONE, results.findViewById(R.id.id_issue_search_no_result_hint).getVisibility());

        // A tapped result opens the viewer with that issue as its extra.
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        Intent viewer = shadowOf(results).getNextStartedActivity();
        assertEquals(IssueContentViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(title, ((IssueItem) viewer.getSerializableExtra("com.index.ser.issue.item")).title);
    }

    /** On the results screen the category can be changed: a category without a match shows the no-result hint. */
    @Test
    public void resultCategoryWithoutMatchShowsTheHint() throws Exception {
        // The same dash replacement keeps the keyword free of spaces.
        String word = TestServer.unique("簽證").replace(' ', '-');
        IssueKit.post(word, "內容", "WORK", new ArrayList<ArticleAttachData>());
        // The keyword is encoded as UTF-8 before it goes into the extra, matching the encoded form
        // the dialog produces in the first test.
        Intent intent = new Intent().putExtra("com.index.ser.issue.searchinfo",
                new IssueSearchInfo(URLEncoder.encode(word, "utf-8"), IssueKit.category("ALL")));
        // Gives the hand-built intent the component the screen would normally be started with.
        intent.setClassName("index.chat", SearchIssueResultActivity.class.getName());
        SearchIssueResultActivity results = TestServer.open(SearchIssueResultActivity.class, intent);
        final ListView found = (ListView) results.findViewById(R.id.id_issue_search_issue_listView);
        // The first query, in ALL, must find the single WORK post before the category is changed.
        TestServer.waitFor("the results", () -> found.getAdapter() != null && found.getAdapter().getCount() == 1);

        // Picking GAME reruns the search in a category that the WORK post does not belong to.
        IssueKit.pickCategory(results.findViewById(R.id.id_issue_search_spinner_dock), "GAME");
        assertEquals("遊戲", ((TextView) results.findViewById(R.id.id_issue_search_category_view)).getText().toString());
        final View hint = results.findViewById(R.id.id_issue_search_no_result_hint);
        // The hint becoming visible marks that the GAME search has returned. The adapter must then
        // be empty as well.
        TestServer.waitFor("the empty GAME result", () -> hint.getVisibility() == View.VISIBLE);
        assertEquals(0, found.getAdapter().getCount());
    }
}
