/*
 * Shows the stores that match a keyword passed in by StoreActivity and lets the user open a
 * store's detail screen. Each request goes through DataService with this activity as the callback,
 * and onSearchStoreOK replaces the adapter's whole list with the response. The scroll position
 * recorded in onScroll decides, in onScrollStateChanged, whether an idle list refreshes from the
 * top or asks for a larger window. hasMoreData is set from the size of each response and stops
 * further growth once a response is shorter than MAX_REQUEST_COUNT.
 */
package index.chat.activity.store;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import index.chat.R;
import index.chat.base.EECFullScreenActivity;
import index.chat.data.store.Store;
import index.chat.dataAgent.StoreDataAgent;
import index.chat.dataAgent.core.EECError;
import index.chat.dataAgent.core.requestParam.SearchStoreRequestParam;
import index.chat.service.DataService;

import java.util.List;

public class SearchStoreActivity extends EECFullScreenActivity implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener, StoreDataAgent.ISearchStoreCallback {

	private static final int ID_LISTVIEW = R.id.id_search_store_list_view;
	private static final int ID_SEARCH_NO_RESULT_HINT = R.id.id_search_store_no_data_hint;
	private static final int ID_PROGRESSBAR = R.id.id_search_store_progressbar;
	
	/**
	 * Page size: the first request asks for 20 stores, and each load at the bottom asks for 20
	 * more than are shown.
	 */
	private static int MAX_REQUEST_COUNT = 20;
	
	private View mContentRootView = null;
	private ListView mListView = null;
	private SearchStoreAdapter mAdapter = null;
	private SearchStoreInfo mSearchStoreInfo = null;
	private ProgressBar mProgressBar = null;
	private TextView mNoResultHint = null;
	
	private int mFirstVisibleItem = 0;
	private int mVisibleItemCount = 0;
	private int mTotalItemCount = 0;
	private boolean hasMoreData = true;
	/**
	 * Only ever set to 0, so every request starts at the first result.
	 */
	private int mOffset = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mContentRootView is filled in by getContentView, which must have run before these
		// lookups.
		mListView = (ListView) mContentRootView.findViewById(ID_LISTVIEW);
		mNoResultHint = (TextView) mContentRootView.findViewById(ID_SEARCH_NO_RESULT_HINT);
		mProgressBar = (ProgressBar) mContentRootView.findViewById(ID_PROGRESSBAR);

		mListView.setOnItemClickListener(this);
		mListView.setOnScrollListener(this);
		Bundle bundle = getIntent().getExtras();
        // The key matches the one StoreActivity uses when it starts this screen.
        mSearchStoreInfo = (SearchStoreInfo) bundle.getSerializable("com.index.ser.searchstoreinfo");
	}
	
	@Override
	protected View getContentView() {
		mContentRootView = getLayoutInflater().inflate(R.layout.layout_search_store, null);
		return mContentRootView;
	}

	@Override
	protected String getEECTitle() {
		return getResources().getString(R.string.issue_search_result);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		if (mSearchStoreInfo != null) {
			// On return to this screen, refetches as many stores as the adapter already holds, so
			// the list keeps its length; for example, 40 stores after two loads gives a request
			// for 40. Before any response, one page is requested.
			if (mAdapter != null) {
				int offset = mAdapter.getCount();
				SearchStoreList(mOffset, offset);
			} else {
				SearchStoreList(mOffset, MAX_REQUEST_COUNT);
			}
		}
	}
	
	private void SearchStoreList(int offset, int max_request_count) {
		SearchStoreRequestParam param = new SearchStoreRequestParam(mSearchStoreInfo.keyword, offset, max_request_count);
		DataService.getInstance(this).searchStore(param, this);
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		Store store = mAdapter.getItem(position);
		if (store != null) {
			handleStoreListItemClicked(store);
		}
	}
	
	private void handleStoreListItemClicked(Store store) {
		Intent intent = new Intent();
		intent.setClass(this, StoreDetailInfoActivity.class);
		Bundle bundle = new Bundle();
		// The store is passed as an extra under the same key StoreActivity uses for the detail
		// screen.
		intent.putExtra("com.index.store.storeinfo", store);
		startActivity(intent);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			// Coming to rest at the top acts as a refresh: more data is assumed again and the
			// first page is requested.
			if (mFirstVisibleItem == 0) {
				mProgressBar.setVisibility(View.VISIBLE);
				hasMoreData = true;
				mOffset = 0;
				SearchStoreList(mOffset, MAX_REQUEST_COUNT);
			} else if (mFirstVisibleItem == mTotalItemCount - mVisibleItemCount) {
				if (!hasMoreData) {
					return;
				}
				if (mAdapter != null) {
					mProgressBar.setVisibility(View.VISIBLE);
					// Because the offset stays 0, the list grows by asking for the whole list
					// again with a larger count: 20 shown leads to a request for 40 from offset 0.
					int offset = mAdapter.getCount();
					int  max_request_count = offset + MAX_REQUEST_COUNT;
					SearchStoreList(mOffset, max_request_count);
				}
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		mFirstVisibleItem = firstVisibleItem;
		mVisibleItemCount = visibleItemCount;
		mTotalItemCount = totalItemCount;
	}

	@Override
	public void onSearchStoreOK(SearchStoreRequestParam param, List<Store> data) {
		mProgressBar.setVisibility(View.INVISIBLE);
		// A response shorter than one page, for example 13 stores, marks the end so the bottom
		// trigger stops requesting.
		if (data.size() < MAX_REQUEST_COUNT) {
			hasMoreData = false;
		} else {
			hasMoreData = true;
		}
		if (data == null || data.size() <= 0) {
			mNoResultHint.setVisibility(View.VISIBLE);
		}
		// The first response creates and attaches the adapter; later ones swap its list and notify
		// the view. Each response must therefore hold every store to show.
		if (mAdapter == null) {
			mAdapter = new SearchStoreAdapter(mContext);
	        mAdapter.updateData(data);
			mListView.setAdapter(mAdapter);
		} else {
			mAdapter.updateData(data);
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onSearchStoreError(SearchStoreRequestParam param, EECError error) {
		// Only the spinner is hidden; the list keeps what it showed before.
		mProgressBar.setVisibility(View.INVISIBLE);
	}
}
