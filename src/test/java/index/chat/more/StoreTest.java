/*
 * Walks the store finder from the More tab: the store list, and the search dialog behind the title
 * bar's first icon. From there it goes to the results screen and to a store's detail page with its
 * dial and map intents. Each activity is opened by hand from the intent the previous one recorded,
 * since Robolectric only records started activities. loaded waits until a list has its adapter
 * before rows are counted, and openSearch returns the dialog the icon shows. The second test
 * covers two search edge cases: an empty keyword and a keyword with no match.
 */
package index.chat.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import index.chat.R;
import index.chat.TestServer;
import index.chat.activity.MainActivity;
import index.chat.activity.store.SearchStoreActivity;
import index.chat.activity.store.StoreActivity;
import index.chat.activity.store.StoreDetailInfoActivity;
import index.chat.data.store.Store;

/** Job 41: More → Store lists the stores; the search icon finds them by keyword; a store's page dials and maps it. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    @Before
    public void setUp() throws Exception {
        TestServer.signedIn();
    }

    @Test
    public void listSearchAndOpenAStore() throws Exception {
        MainActivity main = MoreKit.mainActivity(null);
        TestServer.view(main, "id_more_item_store").performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(StoreActivity.class.getName(), started.getComponent().getClassName());

        StoreActivity stores = TestServer.open(StoreActivity.class, started);
        ListView list = loaded(stores, "id_store_list_view");
        // The test server holds three stores.
        assertEquals(3, list.getAdapter().getCount());

        Dialog search = openSearch(stores);
        ((EditText) TestServer.view(search.getWindow().getDecorView(), "id_store_search_edittext")).setText(" 台中 ");
        TestServer.view(search.getWindow().getDecorView(), "id_store_search_imageview").performClick();
        Intent searching = shadowOf(stores).getNextStartedActivity();
        assertEquals(SearchStoreActivity.class.getName(), searching.getComponent().getClassName());
        // Searching closes the dialog as the results screen starts.
        assertFalse(search.isShowing());

        SearchStoreActivity results = TestServer.open(SearchStoreActivity.class, searching);
        ListView found = loaded(results, "id_search_store_list_view");
        assertEquals(1, found.getAdapter().getCount());
        // Tapping the only result opens its detail page, with the Store passed as an extra.
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        Intent opened = shadowOf(results).getNextStartedActivity();
        assertEquals(StoreDetailInfoActivity.class.getName(), opened.getComponent().getClassName());

        StoreDetailInfoActivity detail = TestServer.open(StoreDetailInfoActivity.class, opened);
        // The store is read back from the intent, so the checks compare against what the detail
        // screen received.
        Store store = (Store) opened.getSerializableExtra("com.index.store.storeinfo");
        assertEquals(store.twTitle, ((TextView) TestServer.view(detail, "id_store_name")).getText().toString());
        // The match came from the address, which contains the keyword.
        assertTrue(store.twAddress.contains("台中"));
        TestServer.view(detail, "id_store_phone").performClick();
        Intent dial = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial URI is tel: followed by the store's phone exactly as stored.
        assertEquals("tel:" + store.phone, dial.getData().toString());
        TestServer.view(detail, "id_store_address").performClick();
        Intent map = shadowOf(detail).getNextStartedActivity();
        // The map intent targets the maps app's package and carries the address as the q query
        // parameter.
        assertEquals("com.google.android.apps.maps", map.getComponent().getPackageName());
        assertEquals(store.twAddress, map.getData().getQueryParameter("q"));
    }

    @Test
    public void emptyKeywordIsRefusedAndNoMatchShowsTheHint() throws Exception {
        // Opened with no intent; the list must load before the search icon is used.
        StoreActivity stores = TestServer.open(StoreActivity.class, null);
        loaded(stores, "id_store_list_view");
        Dialog search = openSearch(stores);
        TestServer.view(search.getWindow().getDecorView(), "id_store_search_imageview").performClick();
        // An empty keyword gives a toast and starts nothing.
        assertEquals(stores.getString(R.string.gen_keyword_empty), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(stores).getNextStartedActivity());

        ((EditText) TestServer.view(search.getWindow().getDecorView(), "id_store_search_edittext")).setText("no-such-store");
        TestServer.view(search.getWindow().getDecorView(), "id_store_search_imageview").performClick();
        Intent searching = shadowOf(stores).getNextStartedActivity();
        SearchStoreActivity results = TestServer.open(SearchStoreActivity.class, searching);
        ListView found = loaded(results, "id_search_store_list_view");
        // No match still starts the results screen; its list is empty and the no-data hint shows.
        assertEquals(0, found.getAdapter().getCount());
        assertEquals(View.VISIBLE, TestServer.view(results, "id_search_store_no_data_hint").getVisibility());
    }

    /** Taps the search icon the title bar holds; returns the dialog it shows. */
    private static Dialog openSearch(StoreActivity stores) throws Exception {
        // The search icon is the first child of the title bar's right dock.
        ViewGroup dock = TestServer.view(stores, "id_title_bar_right_dock");
        dock.getChildAt(0).performClick();
        // A short idle lets the dialog show before it is fetched.
        TestServer.idle(50);
        Dialog dialog = TestServer.dialog();
        return dialog;
    }

    private static ListView loaded(android.app.Activity activity, String idName) throws Exception {
        // Rows are counted through the adapter, so the helper returns only once one is set.
        final ListView list = TestServer.view(activity, idName);
        TestServer.waitFor("the list", () -> list.getAdapter() != null);
        return list;
    }
}
