/*
 * Tests the reply and edit screens by opening them directly, with an IssueItem extra that withItem
 * builds. Each test posts a fresh issue with postAndFind, fills in the form of IssueReplyActivity
 * or EditIssueActivity, and waits for the screen to finish. It then checks the server's copy.
 * Replies are read back through the replies helpers, which call DataService.getArticleReply and
 * turn its callback into a return value through TestServer.successfulAnswer.
 */
package index.chat.issue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import index.chat.R;
import index.chat.TestServer;
import index.chat.activity.issue.adapter.IssueCategoryItem;
import index.chat.activity.issue.edit.EditIssueActivity;
import index.chat.activity.issue.reply.IssueReplyActivity;
import index.chat.data.issue.ArticleAttachData;
import index.chat.data.issue.AttachType;
import index.chat.data.issue.CreateIssueInfo;
import index.chat.data.issue.IssueItem;
import index.chat.data.issue.IssueReply;
import index.chat.dataAgent.ArticleDataAgent;
import index.chat.dataAgent.core.EECError;
import index.chat.dataAgent.core.requestParam.GetArticleReplyRequestParam;
import index.chat.service.DataService;

/**
 * Job 33: replying to and editing an issue. IssueDetailActivity, which opens these screens, is started by nothing,
 * so the reply and edit screens are driven directly with the issue they would be handed.
 */
@RunWith(RobolectricTestRunner.class)
// NATIVE's BitmapFactory.decodeFile (used on a picked image) needs java.io opened to the unnamed module.
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ReplyAndEditTest {

    @Before
    public void setUp() throws Exception {
        // Posting, replying and editing rely on this sign-in being done first.
        IssueKit.signIn();
    }

    /** A reply typed in IssueReplyActivity, with a picked image, reaches the issue: the screen answers RESULT_OK and the issue counts it. */
    @Test
    public void replyIsAddedToTheIssue() throws Exception {
        // Starts from a fresh WORK issue with no attachments and no replies.
        IssueItem issue = postAndFind("WORK", new ArrayList<ArticleAttachData>());
        IssueReplyActivity screen = TestServer.open(IssueReplyActivity.class, withItem(IssueReplyActivity.class, issue));
        // The screen shows the title of the issue it was handed.
        assertEquals(issue.title, ((TextView) screen.findViewById(R.id.id_detail_topic_title)).getText().toString());

        ((EditText) screen.findViewById(R.id.id_issue_new_article_edit_text)).setText("我也想知道 + 100% 同意 & 謝謝");
        // The image button starts a picker for a result. Answering it with a 50 by 40 PNG adds one
        // dock entry.
        screen.findViewById(R.id.id_insert_image_btn).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(TestServer.picture("png", 50, 40))));
        assertEquals(1, ((LinearLayout) screen.findViewById(R.id.id_image_dock)).getChildCount());
        ((CheckBox) screen.findViewById(R.id.user_spec_checkbox)).setChecked(true);
        // Sending is asynchronous, so the screen finishing marks its end.
        screen.findViewById(R.id.id_ok_btn).performClick();
        TestServer.waitFor("the reply to finish", screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // Starts from -1, the same value the paging test uses for its first page. A page of 20
        // covers the single reply.
        ArrayList<IssueReply> replies = replies(issue.articleId, -1, 20);
        assertEquals(1, replies.size());
        assertEquals("我也想知道 + 100% 同意 & 謝謝", replies.get(0).content);
        assertEquals(1, replies.get(0).attachs.size());
        assertEquals(AttachType.IMAGE, replies.get(0).attachs.get(0).type);
        // The issue's reply count on the server goes from 0 to 1.
        assertEquals(1, IssueKit.find("WORK", issue.title).replyCount);
    }

    /** An empty, unagreed or overlong reply is refused with its message and not sent. */
    @Test
    public void incompleteReplyIsRefused() throws Exception {
        IssueItem issue = postAndFind("QA", new ArrayList<ArticleAttachData>());
        IssueReplyActivity screen = TestServer.open(IssueReplyActivity.class, withItem(IssueReplyActivity.class, issue));
        EditText content = (EditText) screen.findViewById(R.id.id_issue_new_article_edit_text);
        CheckBox agree = (CheckBox) screen.findViewById(R.id.user_spec_checkbox);

        // Content of spaces only counts as empty.
        content.setText("  ");
        agree.setChecked(true);
        screen.findViewById(R.id.id_ok_btn).performClick();
        assertEquals(screen.getString(R.string.issue_issue_reply_content_empty), ShadowToast.getTextOfLatestToast());

        content.setText("回覆");
        // Valid content with the agreement unchecked is still refused.
        agree.setChecked(false);
        screen.findViewById(R.id.id_ok_btn).performClick();
        assertEquals(screen.getString(R.string.issue_new_issue_user_specification_unchecked), ShadowToast.getTextOfLatestToast());

        // 510 characters are refused with the same content-overflow message that new issues use.
        StringBuilder longText = new StringBuilder();
        for (int i = 0; i < 510; i++) {
            longText.append('字');
        }
        content.setText(longText);
        agree.setChecked(true);
        screen.findViewById(R.id.id_ok_btn).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(screen.getString(R.string.issue_new_issue_content_overflow)));

        assertFalse(screen.isFinishing());
        // No refused send reached the server.
        assertEquals(0, replies(issue.articleId, -1, 20).size());
    }

    /** Replies come oldest first, a page at a time after the last reply id, with the total beside them. */
    @Test
    public void repliesPageAfterTheLastReplyId() throws Exception {
        IssueItem issue = postAndFind("GAME", new ArrayList<ArticleAttachData>());
        // A screen finishes after one send, so each reply opens a fresh screen. Waiting on each
        // finish keeps the three replies in order.
        for (String text : new String[] {"一", "二", "三"}) {
            IssueReplyActivity screen = TestServer.open(IssueReplyActivity.class, withItem(IssueReplyActivity.class, issue));
            ((EditText) screen.findViewById(R.id.id_issue_new_article_edit_text)).setText(text);
            ((CheckBox) screen.findViewById(R.id.user_spec_checkbox)).setChecked(true);
            screen.findViewById(R.id.id_ok_btn).performClick();
            TestServer.waitFor("reply " + text, screen::isFinishing);
        }

        // Carries the total count out of the callback.
        final AtomicReference<Integer> total = new AtomicReference<Integer>();
        // A page of 2 from the start returns the two oldest replies, along with a total of 3.
        ArrayList<IssueReply> first = replies(issue.articleId, -1, 2, total);
        assertEquals(2, first.size());
        assertEquals("一", first.get(0).content);
        assertEquals(3, total.get().intValue());
        // Asking after the second reply's id gives only the third. With three replies and a page
        // of 2, the pages are 一, 二 and then 三.
        ArrayList<IssueReply> rest = replies(issue.articleId, first.get(1).replyId, 2, total);
        assertEquals(1, rest.size());
        assertEquals("三", rest.get(0).content);
    }

    /** The author edits title, content and category; the kept image stays; the screen hands the new issue back. */
    @Test
    public void authorEditsTheIssue() throws Exception {
        ArrayList<ArticleAttachData> attachs = new ArrayList<ArticleAttachData>();
        // A 32 by 32 PNG, so the issue starts with one image attachment.
        attachs.add(new ArticleAttachData(AttachType.IMAGE, TestServer.picture("png", 32, 32).getPath(), "image/png"));
        IssueItem issue = postAndFind("SHOPPING", attachs);
        // Kept so the test can check that the edit leaves the image's stored URL unchanged.
        String imageUrl = issue.attachs.get(0).url;

        EditIssueActivity screen = TestServer.open(EditIssueActivity.class, withItem(EditIssueActivity.class, issue));
        final EditText title = (EditText) screen.findViewById(R.id.id_issue_edit_article_title_edit_text);
        // The form is filled asynchronously, so the wait is for the title to show before the other
        // fields are read.
        TestServer.waitFor("the form", () -> title.getText().toString().equals(issue.title));
        assertEquals(issue.content, ((EditText) screen.findViewById(R.id.id_issue_edit_article_edit_text)).getText().toString());
        final Spinner spinner = (Spinner) screen.findViewById(R.id.issue_search_spinner);
        // The spinner starts on the issue's current category.
        assertEquals("SHOPPING", ((IssueCategoryItem) spinner.getSelectedItem()).category.category);
        final LinearLayout dock = (LinearLayout) screen.findViewById(R.id.id_edit_article_image_dock);
        // Makes sure the existing attachment is in the dock before anything is sent.
        TestServer.waitFor("the kept image", () -> dock.getChildCount() == 1);

        String newTitle = TestServer.unique("改過的");
        title.setText(newTitle);
        ((EditText) screen.findViewById(R.id.id_issue_edit_article_edit_text)).setText("新的內容 & 100%");
        // Moves the issue to EMOTION.
        IssueKit.select(spinner, "EMOTION");
        ((CheckBox) screen.findViewById(R.id.id_edit_article_user_spec_checkbox)).setChecked(true);
        screen.findViewById(R.id.id_edit_article_ok_btn).performClick();
        TestServer.waitFor("the edit to finish", screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The screen returns the edited item under the same extra key it was handed.
        IssueItem handedBack = (IssueItem) shadowOf(screen).getResultIntent().getSerializableExtra("com.index.ser.issue.item");
        assertEquals(newTitle, handedBack.title);
        assertEquals("新的內容 & 100%", handedBack.content);

        // Found under the new category and title with the same articleId, so the edit changed the
        // issue in place rather than adding a new one.
        IssueItem onServer = IssueKit.find("EMOTION", newTitle);
        assertEquals(issue.articleId, onServer.articleId);
        assertEquals("新的內容 & 100%", onServer.content);
        assertEquals(1, onServer.attachs.size());
        assertEquals(AttachType.IMAGE, onServer.attachs.get(0).type);
        // The kept image keeps its stored URL.
        assertEquals(imageUrl, onServer.attachs.get(0).url);
    }

    /** An edit keeps the issue's video link when its thumbnail cannot be had. */
    @Test
    public void anEditKeepsAVideoLinkWhoseThumbnailDoesNotLoad() throws Exception {
        ArrayList<ArticleAttachData> attachs = new ArrayList<ArticleAttachData>();
        // An m.youtube.com link whose thumbnail does not load; the dock must still get one entry
        // for it.
        attachs.add(new ArticleAttachData(AttachType.YOUTUBE, "https://m.youtube.com/watch?v=abc123", null));
        IssueItem issue = postAndFind("QA", attachs);

        EditIssueActivity screen = TestServer.open(EditIssueActivity.class, withItem(EditIssueActivity.class, issue));
        final LinearLayout dock = (LinearLayout) screen.findViewById(R.id.id_edit_article_image_dock);
        TestServer.waitFor("the kept link", () -> dock.getChildCount() == 1);
        ((CheckBox) screen.findViewById(R.id.id_edit_article_user_spec_checkbox)).setChecked(true);
        // Sends without changing anything, so only the link's survival is tested.
        screen.findViewById(R.id.id_edit_article_ok_btn).performClick();
        TestServer.waitFor("the edit to finish", screen::isFinishing);

        IssueItem onServer = IssueKit.find("QA", issue.title);
        assertEquals(1, onServer.attachs.size());
        assertEquals(AttachType.YOUTUBE, onServer.attachs.get(0).type);
        // The link comes back exactly as it was posted.
        assertEquals("https://m.youtube.com/watch?v=abc123", onServer.attachs.get(0).url);
    }

    /**
     * Posts an issue with a unique title and asserts that the create answer is a CreateIssueInfo.
     * It returns the server's listed copy, which carries the articleId the tests need.
     */
    private static IssueItem postAndFind(String category, ArrayList<ArticleAttachData> attachs) throws Exception {
        String title = TestServer.unique("話題");
        assertTrue(IssueKit.post(title, "內容", category, attachs) instanceof CreateIssueInfo);
        return IssueKit.find(category, title);
    }

    private static Intent withItem(Class<?> screen, IssueItem item) {
        // Builds an explicit intent for the given screen with the issue under the key the screens
        // read.
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("com.index.ser.issue.item", item);
    }

    private static ArrayList<IssueReply> replies(int articleId, int fromId, int count) throws Exception {
        // For callers that do not need the total: a throwaway reference receives it.
        return replies(articleId, fromId, count, new AtomicReference<Integer>());
    }

    private static ArrayList<IssueReply> replies(int articleId, int fromId, int count, final AtomicReference<Integer> total)
            throws Exception {
        // The OK branch stores the replies and the error branch stores the EECError in the same
        // holder, leaving successfulAnswer to tell the two apart.
        return TestServer.successfulAnswer(holder -> DataService.getInstance(null).getArticleReply(new GetArticleReplyRequestParam(fromId,
                articleId, count), new ArticleDataAgent.GetArticleReplyCallback() {
                    @Override
                    public void onGetArticleReplyOK(GetArticleReplyRequestParam requestParam, ArrayList<IssueReply> replies, int totalCount) {
                        // The total is set before the holder, so it is already in place once the
                        // holder's value is seen.
                        total.set(totalCount);
                        holder.set(replies);
                    }

                    @Override
                    public void onGetArticleReplyError(GetArticleReplyRequestParam requestParam, EECError error) {
                        holder.set(error);
                    }
                }));
    }
}
