/*
 * Tests NewIssueActivity when started from the toolbar of IssueActivity and from MainActivity's
 * issues tab, along with the checks it makes on input and attachments. The posting tests follow
 * one order. The list opens, its new button records a start-for-result intent, and that intent
 * opens the screen. The form is filled and sent, then the result is fed back to the list before it
 * resumes and reloads. The other tests open the screen alone and read each refusal from
 * ShadowToast. addYoutube and repeat are shared helpers for entering a link and building overlong
 * text.
 */
package index.chat.issue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import androidx.viewpager.widget.ViewPager;

import index.chat.R;
import index.chat.TestServer;
import index.chat.activity.MainActivity;
import index.chat.activity.issue.IssueActivity;
import index.chat.activity.issue.adapter.IssueCategoryItem;
import index.chat.activity.issue.newissue.NewIssueActivity;
import index.chat.base.PreferenceMgr;
import index.chat.base.ResourceCenter;
import index.chat.data.issue.AttachType;
import index.chat.data.issue.IssueItem;

/** Job 32: posting an issue from the list's toolbar through NewIssueActivity, and the rules it checks. */
@RunWith(RobolectricTestRunner.class)
// NATIVE's BitmapFactory.decodeFile (used on the picked image) needs java.io opened to the unnamed module.
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class NewIssueTest {

    @Before
    public void setUp() throws Exception {
        // Posting and the list fetches rely on this sign-in being done first.
        IssueKit.signIn();
    }

    /** Toolbar "new" → NewIssueActivity (1007) → posted with a picked image and a YouTube link → RESULT_OK → the list reloads at ALL. */
    @Test
    public void postedIssueTopsTheReloadedList() throws Exception {
        // Built through a controller rather than TestServer.open, so the list can be paused while
        // the new screen is in front and resumed afterwards.
        ActivityController<IssueActivity> controller = Robolectric.buildActivity(IssueActivity.class).setup();
        IssueActivity list = controller.get();
        final ListView listView = (ListView) list.findViewById(R.id.issue_listView);
        TestServer.waitFor("the first page", () -> listView.getAdapter() != null && listView.getAdapter().getCount() > 0);
        // Switching to WORK first lets the end of the test show that a successful post puts the
        // list back on ALL.
        IssueKit.pickCategory(list.findViewById(R.id.spinner_dock), "WORK");
        TestServer.waitFor("the WORK page", () -> listView.getAdapter().getCount() > 0);

        list.findViewById(R.id.id_issue_new).performClick();
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        // The list must start the screen for a result with request code 1007.
        assertEquals(1007, started.requestCode);
        assertEquals(NewIssueActivity.class.getName(), started.intent.getComponent().getClassName());
        // Pauses the list, as happens when another screen comes to the front.
        controller.pause();

        NewIssueActivity screen = TestServer.open(NewIssueActivity.class, started.intent);
        String title = TestServer.unique("問一下");
        // Chooses QA in the screen's category spinner.
        IssueKit.select((Spinner) screen.findViewById(R.id.issue_search_spinner), "QA");
        ((EditText) screen.findViewById(R.id.id_issue_edit_article_title_edit_text)).setText("  " + title + "  ");
        ((EditText) screen.findViewById(R.id.id_issue_edit_article_edit_text)).setText("居留證怎麼辦? 50% & more");
        // The image button starts an ACTION_GET_CONTENT picker for a result, which the test
        // answers directly with a generated 64 by 48 PNG.
        screen.findViewById(R.id.id_edit_article_insert_image_btn).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(TestServer.picture("png", 64, 48))));
        addYoutube(screen, "https://www.youtube.com/watch?v=abc123");
        LinearLayout dock = (LinearLayout) screen.findViewById(R.id.id_edit_article_image_dock);
        // One image plus one link gives two dock entries.
        assertEquals(2, dock.getChildCount());
        ((CheckBox) screen.findViewById(R.id.id_edit_article_user_spec_checkbox)).setChecked(true);
        // The sent title is padded with spaces.
        screen.findViewById(R.id.id_edit_article_ok_btn).performClick();
        // Sending is asynchronous, so the screen finishing marks the end of the post.
        TestServer.waitFor("the post to finish", screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // The padded title is looked up unpadded, so the screen must have trimmed it.
        IssueItem posted = IssueKit.find("QA", title);
        assertEquals("居留證怎麼辦? 50% & more", posted.content);
        // Attachments keep the order they were added in: the image, then the link.
        assertEquals(2, posted.attachs.size());
        assertEquals(AttachType.IMAGE, posted.attachs.get(0).type);
        assertEquals(AttachType.YOUTUBE, posted.attachs.get(1).type);
        assertEquals("https://www.youtube.com/watch?v=abc123", posted.attachs.get(1).url);

        // The recorded result is delivered before resume, the order Android uses for
        // onActivityResult, and it is what makes the list reload.
        shadowOf(list).receiveResult(started.intent, Activity.RESULT_OK, null);
        controller.resume();
        TestServer.waitFor("the new issue on top of the reloaded list", () -> listView.getAdapter().getCount() > 0
                && title.equals(((IssueItem) listView.getAdapter().getItem(0)).title));
        // The reload brings back one page of at most ten issues.
        assertTrue(listView.getAdapter().getCount() <= 10);
        // After the post the category label is back on ALL's display title, although WORK was
        // picked earlier.
        assertEquals("全部", ((TextView) list.findViewById(R.id.category_view)).getText().toString());
    }

    /** The issues tab (IssueFragment) also starts NewIssueActivity for its result and reloads after a post. */
    @Test
    public void issueTabReloadsAfterAPost() throws Exception {
        // setup() builds the pager and its tabs before the switch to tab 2.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ((ViewPager) main.findViewById(R.id.id_main_viewpager)).setCurrentItem(2);
        final ListView listView = (ListView) main.findViewById(R.id.issue_listView);
        TestServer.waitFor("the issues tab's first page", () -> listView.getAdapter() != null && listView.getAdapter().getCount() > 0);

        // The tab's own toolbar new button starts the screen for a result.
        main.findViewById(R.id.id_issue_new).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(NewIssueActivity.class.getName(), started.intent.getComponent().getClassName());
        // Pauses the main screen while the new screen is in front.
        controller.pause();
        NewIssueActivity screen = TestServer.open(NewIssueActivity.class, started.intent);
        String title = TestServer.unique("分頁貼文");
        ((EditText) screen.findViewById(R.id.id_issue_edit_article_title_edit_text)).setText(title);
        ((EditText) screen.findViewById(R.id.id_issue_edit_article_edit_text)).setText("內容");
        ((CheckBox) screen.findViewById(R.id.id_edit_article_user_spec_checkbox)).setChecked(true);
        screen.findViewById(R.id.id_edit_article_ok_btn).performClick();
        TestServer.waitFor("the post to finish", screen::isFinishing);

        // Passes back the screen's own result code and intent, not a fixed RESULT_OK, so the tab
        // reacts to whatever the screen set.
        shadowOf(main).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        controller.resume();
        // The reloaded tab must show the new post first.
        TestServer.waitFor("the new issue on top of the tab", () -> listView.getAdapter().getCount() > 0
                && title.equals(((IssueItem) listView.getAdapter().getItem(0)).title));
        controller.pause().stop().destroy();
    }

    /** ALL is not offered; each missing or overlong field is refused with its message and nothing is sent. */
    @Test
    public void incompleteInputIsRefused() throws Exception {
        // Opened with no intent, since the rules checked here need no caller.
        NewIssueActivity screen = TestServer.open(NewIssueActivity.class, null);
        Spinner spinner = (Spinner) screen.findViewById(R.id.issue_search_spinner);
        // The spinner holds every article category except ALL, one fewer than ResourceCenter
        // lists, e.g. six categories give five entries.
        assertEquals(ResourceCenter.getInstance().getArticleCategory().size() - 1, spinner.getAdapter().getCount());
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            assertFalse("ALL".equals(((IssueCategoryItem) spinner.getAdapter().getItem(i)).category.category));
        }
        EditText title = (EditText) screen.findViewById(R.id.id_issue_edit_article_title_edit_text);
        EditText content = (EditText) screen.findViewById(R.id.id_issue_edit_article_edit_text);
        CheckBox agree = (CheckBox) screen.findViewById(R.id.id_edit_article_user_spec_checkbox);
        View ok = screen.findViewById(R.id.id_edit_article_ok_btn);

        // A title of spaces only counts as empty, so the title check trims before it tests.
        title.setText("   ");
        content.setText("內容");
        agree.setChecked(true);
        ok.performClick();
        assertEquals(screen.getString(R.string.issue_new_issue_title_empty), ShadowToast.getTextOfLatestToast());

        title.setText("標題");
        // Spaces and a newline count as empty content too.
        content.setText(" \n ");
        ok.performClick();
        assertEquals(screen.getString(R.string.issue_new_issue_content_empty), ShadowToast.getTextOfLatestToast());

        // 83 characters are refused as too long. The message must begin with the overflow text and
        // also contain a 3.
        title.setText(repeat('字', 83));
        content.setText("內容");
        ok.performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(screen.getString(R.string.issue_new_issue_title_overflow)));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("3"));

        title.setText("標題");
        // 501 characters of content are refused as too long.
        content.setText(repeat('a', 501));
        ok.performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(screen.getString(R.string.issue_new_issue_content_overflow)));

        content.setText("內容");
        // With both fields valid, an unchecked agreement alone is still refused.
        agree.setChecked(false);
        ok.performClick();
        assertEquals(screen.getString(R.string.issue_new_issue_user_specification_unchecked), ShadowToast.getTextOfLatestToast());

        // No refused send may finish the screen or leave a dialog showing.
        assertFalse(screen.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Only youtube.com/watch?v= and youtu.be/ links are taken, five attachments at most; a closed preview leaves the list. */
    @Test
    public void youtubeLinksAndTheAttachmentLimit() throws Exception {
        NewIssueActivity screen = TestServer.open(NewIssueActivity.class, null);
        LinearLayout dock = (LinearLayout) screen.findViewById(R.id.id_edit_article_image_dock);

        // An empty link gets its own message, and the dialog stays open.
        addYoutube(screen, "");
        assertEquals(screen.getString(R.string.issue_insert_url_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Covers a wrong host, watch without v=, youtu.be with no id, and plain text. Toasts are
        // reset first so each pass reads a fresh message.
        for (String bad : new String[] {"https://vimeo.com/watch?v=1", "https://www.youtube.com/watch", "https://youtu.be/", "not a link"}) {
            ShadowToast.reset();
            addYoutube(screen, bad);
            assertEquals(bad, screen.getString(R.string.issue_insert_url_error), ShadowToast.getTextOfLatestToast());
        }
        // None of the refused links reached the dock.
        assertEquals(0, dock.getChildCount());

        // Five valid links fill the dock, and the dialog closes after each one.
        for (int i = 0; i < 5; i++) {
            addYoutube(screen, "https://youtu.be/v" + i);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
        assertEquals(5, dock.getChildCount());
        // YouTube entries show the play icon, the mark imagePreview in IssueViewerTest uses to
        // tell them from images.
        assertEquals(View.VISIBLE, dock.getChildAt(0).findViewById(R.id.id_image_play).getVisibility());
        // Cleared so that the next assertion reads a toast produced by the button press.
        ShadowToast.reset();
        // With five attachments, both the link button and the image button answer with the
        // attachment message.
        screen.findViewById(R.id.id_edit_article_youtube_btn).performClick();
        assertEquals(screen.getString(R.string.issue_attachment), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.id_edit_article_insert_image_btn).performClick();
        assertEquals(screen.getString(R.string.issue_attachment), ShadowToast.getTextOfLatestToast());

        // Clicking the close icon of the second entry removes it, which frees a slot: the next
        // link brings the count back to five.
        dock.getChildAt(1).findViewById(R.id.icon_close).performClick();
        assertEquals(4, dock.getChildCount());
        addYoutube(screen, "https://youtu.be/again");
        assertEquals(5, dock.getChildCount());
    }

    /** A post the server refuses (here a session taken over) keeps the screen open and says so. */
    @Test
    public void refusedPostKeepsTheScreen() throws Exception {
        // Opened alone, since only the refused send is checked.
        NewIssueActivity screen = TestServer.open(NewIssueActivity.class, null);
        ((EditText) screen.findViewById(R.id.id_issue_edit_article_title_edit_text)).setText("標題");
        ((EditText) screen.findViewById(R.id.id_issue_edit_article_edit_text)).setText("內容");
        ((CheckBox) screen.findViewById(R.id.id_edit_article_user_spec_checkbox)).setChecked(true);
        // An unknown token, set just before sending, makes the server refuse the post.
        PreferenceMgr.getInstance(null).setToken("no-such-token");
        screen.findViewById(R.id.id_edit_article_ok_btn).performClick();
        // The refusal arrives asynchronously, so the wait is for any toast to appear.
        TestServer.waitFor("the refusal", () -> ShadowToast.getLatestToast() != null);
        assertEquals(screen.getString(R.string.issue_new_issue_error), ShadowToast.getTextOfLatestToast());
        // After a refused post the screen stays open.
        assertFalse(screen.isFinishing());
    }

    /**
     * Opens the link dialog through the screen's YouTube button, types the url and presses OK. The
     * dialog is left as the screen leaves it, so callers check whether it closed.
     */
    private static void addYoutube(NewIssueActivity screen, String url) {
        screen.findViewById(R.id.id_edit_article_youtube_btn).performClick();
        Dialog dialog = TestServer.dialog();
        ((EditText) dialog.findViewById(R.id.id_insert_url_edittext)).setText(url);
        dialog.findViewById(R.id.id_youtube_ok_btn).performClick();
    }

    /**
     * Builds count copies of c, e.g. repeat('a', 3) gives "aaa"; a count of 0 gives "".
     */
    private static String repeat(char c, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(c);
        }
        return sb.toString();
    }
}
