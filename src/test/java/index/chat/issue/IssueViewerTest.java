/*
 * Checks that IssueContentViewerActivity renders an issue read back from the server. The title,
 * content and category label appear as text, and the attachments go into an image dock whose image
 * entry opens a full-size dialog. The issue is posted with a YouTube link and a generated PNG,
 * then fetched with IssueKit.find, so the viewer gets the server's copy. Two private helpers find
 * the image entry in the dock and read a TextView's text.
 */
package index.chat.issue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import index.chat.R;
import index.chat.TestServer;
import index.chat.activity.issue.detail.IssueContentViewerActivity;
import index.chat.data.issue.ArticleAttachData;
import index.chat.data.issue.AttachType;
import index.chat.data.issue.CreateIssueInfo;
import index.chat.data.issue.IssueItem;

/** Job 30: reading an issue in IssueContentViewerActivity, with an image the author attached. */
@RunWith(RobolectricTestRunner.class)
public class IssueViewerTest {

    @Before
    public void setUp() throws Exception {
        // The post in the test relies on this sign-in being done first.
        IssueKit.signIn();
    }

    /** Text is shown as written (URL-encoded on the wire); the uploaded image loads into the dock and opens large. */
    @Test
    public void viewerShowsTheTextAndTheAttachedImage() throws Exception {
        // The title and content mix +, %, & and a newline, which URL encoding changes. Exact
        // equality below shows they survive the round trip unchanged.
        String title = TestServer.unique("心情 1+1 & 好");
        String content = "今天 100% 開心 + 感恩 & 謝謝\n第二行";
        ArrayList<ArticleAttachData> attachs = new ArrayList<ArticleAttachData>();
        attachs.add(new ArticleAttachData(AttachType.YOUTUBE, "https://youtu.be/dQw4w9WgXcQ", null));
        // A 40 by 30 PNG. Its width is checked again on the large image at the end.
        attachs.add(new ArticleAttachData(AttachType.IMAGE, TestServer.picture("png", 40, 30).getPath(), "image/png"));
        // The create answer lists the attachments in the order they were sent, the YouTube link
        // first.
        CreateIssueInfo created = (CreateIssueInfo) IssueKit.post(title, content, "EMOTION", attachs);
        assertEquals(2, created.attachs.size());
        assertEquals(AttachType.YOUTUBE, created.attachs.get(0).type);
        assertEquals("https://youtu.be/dQw4w9WgXcQ", created.attachs.get(0).url);
        assertEquals(AttachType.IMAGE, created.attachs.get(1).type);

        // The viewer gets the item as the server lists it, so the checks cover reading back as
        // well as posting.
        IssueItem item = IssueKit.find("EMOTION", title);
        assertEquals(content, item.content);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IssueContentViewerActivity.class)
                .putExtra("com.index.ser.issue.item", item);
        IssueContentViewerActivity viewer = TestServer.open(IssueContentViewerActivity.class, intent);
        assertEquals(title, text(viewer, R.id.id_issue_viewer_article_title_text));
        assertEquals(content, text(viewer, R.id.id_issue_viewer_article_text));
        // The category label shows the display title of EMOTION, not its code.
        assertEquals("心情", text(viewer, R.id.id_issue_viewer_article_category_text));

        final LinearLayout dock = (LinearLayout) viewer.findViewById(R.id.id_issue_viewer_image_dock);
        // Thumbnails load asynchronously and the dock also holds the YouTube entry, so the wait
        // looks for an entry whose play icon is hidden.
        TestServer.waitFor("the image thumbnail", () -> imagePreview(dock) != null);
        View preview = imagePreview(dock);
        assertNotNull(((ImageView) preview.findViewById(R.id.image_view)).getDrawable());
        // In the viewer the preview's close icon is hidden, unlike NewIssueTest, where clicking it
        // removes an attachment.
        assertEquals(View.GONE, preview.findViewById(R.id.icon_close).getVisibility());

        // Clicking the image preview opens the large-image dialog.
        preview.performClick();
        final Dialog dialog = TestServer.dialog();
        final ImageView large = (ImageView) dialog.findViewById(R.id.id_widget_issue_image_viewer_dialog_image);
        final View progress = dialog.findViewById(R.id.id_widget_issue_image_viewer_dialog_progressbar);
        // The progress bar turning INVISIBLE marks the end of loading the full image.
        TestServer.waitFor("the large image", () -> progress.getVisibility() == View.INVISIBLE);
        // Matches the 40-pixel width of the uploaded file.
        assertEquals(40, ((BitmapDrawable) large.getDrawable()).getBitmap().getWidth());
    }

    /** The dock child that shows an image attachment (its play icon hidden), or null. */
    private static View imagePreview(LinearLayout dock) {
        // Returns the first child whose play icon is GONE. YouTube entries keep that icon visible,
        // as NewIssueTest checks.
        for (int i = 0; i < dock.getChildCount(); i++) {
            if (dock.getChildAt(i).findViewById(R.id.id_image_play).getVisibility() == View.GONE) {
                return dock.getChildAt(i);
            }
        }
        // Returning null lets the waitFor above keep polling.
        return null;
    }

    private static String text(Activity activity, int id) {
        // Assumes the view with this id is a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
