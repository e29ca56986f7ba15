/*
 * Drives the e-book screen end to end against the test server. It starts from an empty shelf and
 * downloads the server's one book from the download tab. It then checks that the PDF opens through
 * the app's file provider and that the server's download count rises by one, finds the book on the
 * bookcase tab and removes it again. serverBook reads the book's current count through
 * DataService, so the test can compare before and after. The DataService singleton is shared
 * state, and setUp clears book 1 from it before each run.
 */
package index.chat.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

import index.chat.R;
import index.chat.TestServer;
import index.chat.activity.ebook.EBookActivity;
import index.chat.data.ebook.EBookInfo;
import index.chat.data.ebook.EBookListData;
import index.chat.dataAgent.EBookDataAgent;
import index.chat.dataAgent.core.EECError;
import index.chat.service.DataService;

/**
 * Job 45: e-books (EBookActivity, which nothing starts): the download tab lists the server's books; a tap downloads
 * one, counts the download and opens the PDF; the bookcase tab then holds it; removing deletes the local copy.
 */
@RunWith(RobolectricTestRunner.class)
public class EBookTest {

    /**
     * The app's data service, used both to read the server's book list and to check the local
     * copy.
     */
    private DataService mData;

    @Before
    public void setUp() throws Exception {
        TestServer.signedIn();
        mData = DataService.getInstance(RuntimeEnvironment.getApplication());
        // Deleting book 1 first makes the bookcase start empty, which the no-data hint check below
        // relies on, and makes every run download afresh.
        mData.removeBookFromLocal(1);
        // Set before the screen opens, so the download step sees mounted external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void downloadOpenShelveAndRemoveABook() throws Exception {
        // The count before the download; the book's count should end exactly one higher.
        int downloads = serverBook().timDownloadCount;
        EBookActivity ebook = TestServer.open(EBookActivity.class, null);
        TestServer.idle(300);
        // With no local book, the bookcase tab (shown first) holds only its no-data hint.
        assertEquals(View.VISIBLE, TestServer.view(ebook, "id_bookcase_fragment_no_data_hint").getVisibility());

        TabHost tabs = (TabHost) ebook.findViewById(android.R.id.tabhost);
        // Tab 1 is the download tab, as the title bar check confirms.
        tabs.setCurrentTab(1);
        TestServer.idle(100);
        assertEquals(ebook.getString(R.string.ebook_download_title), ((TextView) TestServer.view(ebook, "id_title_bar_text")).getText().toString());
        final ListView list = TestServer.view(ebook, "id_book_download_fragment_list");
        // Rows can be counted only once the list has an adapter, so the test waits for one.
        TestServer.waitFor("the books", () -> list.getAdapter() != null);
        // The server offers exactly one book, which serverBook also assumes.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("在台生活指南", ((TextView) TestServer.view(list.getAdapter().getView(0, null, list), "id_row_book_download_book_name")).getText().toString());

        // The viewer is not started synchronously by the tap, so the next line waits for it rather
        // than reading it at once.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        TestServer.waitFor("the PDF viewer", () -> shadowOf(ebook).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(ebook).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        // The PDF is handed over as a content URI of the app's file provider, not as a file path.
        assertEquals("index.chat.fileprovider", viewer.getData().getAuthority());
        assertEquals(ebook.getString(R.string.ebook_downloading_success), ShadowToast.getTextOfLatestToast());
        assertTrue(mData.isBookExist(1));
        // A zero-byte write would fail here even though the book counts as present.
        assertTrue(new File(mData.getEBookPath(1)).length() > 0);
        // Polled rather than read once, since the server may record the download after the viewer
        // has opened.
        TestServer.waitFor("the download counted", () -> serverBook().timDownloadCount == downloads + 1);
        assertEquals(downloads + 1, serverBook().timDownloadCount);

        tabs.setCurrentTab(0);
        TestServer.idle(100);
        // The shelf fills in after the tab switch, so the test waits for a child in its dock
        // before checking the hint.
        TestServer.waitFor("the bookcase", () -> ((ViewGroup) TestServer.view(ebook, "id_bookcase_fragment_dock")).getChildCount() > 0);
        assertEquals(View.INVISIBLE, TestServer.view(ebook, "id_bookcase_fragment_no_data_hint").getVisibility());
        // Tapping the shelved book opens the same local file through the file provider again.
        TestServer.view(ebook, "id_book_item_main_dock").performClick();
        assertEquals("index.chat.fileprovider", shadowOf(ebook).getNextStartedActivity().getData().getAuthority());

        tabs.setCurrentTab(1);
        TestServer.idle(100);
        final ListView again = TestServer.view(ebook, "id_book_download_fragment_list");
        TestServer.waitFor("the books again", () -> again.getAdapter() != null);
        // The remove button lives in the download row, so the test returns to that tab to press
        // it.
        TestServer.view(again.getAdapter().getView(0, null, again), "id_row_book_download_book_remove").performClick();
        assertEquals(ebook.getString(R.string.ebook_remove_done), ShadowToast.getTextOfLatestToast());
        // Removing deletes the local copy, which restores the state setUp starts from.
        assertFalse(mData.isBookExist(1));
    }

    /** The server's only book, as the download list gets it. */
    private EBookInfo serverBook() throws Exception {
        // The holder is set from whichever callback fires, so answer is either the book list or an
        // EECError.
        Object answer = TestServer.answer(h -> mData.getEBookList(new EBookDataAgent.GetEBookCallback() {
            @Override
            public void onGetEbookOK(ArrayList<EBookListData> list) {
                h.set(list);
            }

            @Override
            public void onGetEbookError(EECError error) {
                h.set(error);
            }
        }));
        // An error answer fails this cast; with one category holding one book, get(0) twice
        // reaches that book.
        return ((ArrayList<EBookListData>) answer).get(0).bookList.get(0);
    }
}
