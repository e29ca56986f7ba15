/*
 * Lists stores near a fixed location, with an introduction region above the list and a search
 * button in the title bar. Requests go through DataService with this activity as the callback, and
 * onGetStoreListOK replaces the adapter's list with each response. The search button opens a
 * dialog; a non-empty keyword is wrapped in SearchStoreInfo and passed to SearchStoreActivity.
 * When the list comes to rest, the position recorded in onScroll decides between a refresh at the
 * top and a larger request at the bottom, and whether the introduction region is shown or hidden.
 */
package index.chat.activity.store;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import index.chat.R;
import index.chat.base.EECFullScreenActivity;
import index.chat.data.store.Store;
import index.chat.dataAgent.StoreDataAgent;
import index.chat.dataAgent.core.EECError;
import index.chat.dataAgent.core.requestParam.GetStoreListRequestParam;
import index.chat.service.DataService;
import index.chat.widget.dialog.EECDialog;
import index.chat.widget.dialog.EECDialogFactory;

import java.util.ArrayList;
import java.util.List;

public class StoreActivity extends EECFullScreenActivity implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener, StoreDataAgent.IGetStoreListCallback {

	private static final int ID_LISTVIEW = R.id.id_store_list_view;
	private static final int ID_SEARCH_NO_RESULT_HINT = R.id.id_store_no_data_hint;
	private static final int ID_EEC_INTRODUCTION = R.id.id_eec_introduction_content;
	private static final int ID_EEC_INTRODUCTION_REGION = R.id.id_eec_introduction_region;

	/**
	 * Page size used for the first request and for each growth step.
	 */
	private static int MAX_REQUEST_COUNT = 20;

	private ViewGroup mRootView = null;
	private ListView mListView = null;
	private View mContentRootView = null;
	private List<Store> mDataList = null;
	private StoreAdapter mAdapter = null;
	private TextView mNoResultHint = null;
	private TextView mintroduction = null;
	private LinearLayout mIntrodutionRegion = null;
	private LinearLayout mStoreSearchDialogContentView = null;
	private EECDialog mStoreSearchDialog = null;
	private EECDialog mSearchDialog;


	private int mFirstVisibleItem = 0;
	private int mVisibleItemCount = 0;
	private int mTotalItemCount = 0;
	private boolean hasMoreData = true;
	/**
	 * Never changed here, so every request starts at the first store.
	 */
	private int mOffset = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mListView = (ListView) mContentRootView.findViewById(ID_LISTVIEW);
		mNoResultHint = (TextView) mContentRootView.findViewById(ID_SEARCH_NO_RESULT_HINT);
		mintroduction = (TextView) mContentRootView.findViewById(ID_EEC_INTRODUCTION);
		mIntrodutionRegion = (LinearLayout) mContentRootView.findViewById(ID_EEC_INTRODUCTION_REGION);
		// Puts the search button on the right side of the title bar.
		initTitlebarButtons();
		mListView.setOnItemClickListener(this);
		mListView.setOnScrollListener(this);
	}

	@Override
	protected View getContentView() {
		mContentRootView = getLayoutInflater().inflate(R.layout.layout_more_store, null);
		return mContentRootView;
	}
	
	@Override
	protected void onDestroy() {
		// Clears the adapter's image cache and drops the adapter before the base class tears down.
		if (mAdapter != null) {
			mAdapter.clearLruCache();
            mAdapter = null;
        }
		super.onDestroy();
	}

	@Override
	protected String getEECTitle() {
		return getResources().getString(R.string.store_title);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Refetches as many stores as are shown, so returning to the screen keeps the list length;
		// for example, 60 after two loads at the bottom. Before the first response, one page is
		// requested.
		if (mAdapter != null) {
			int offset = mAdapter.getCount();
			GetStoreList(mOffset, offset);
		} else {
			GetStoreList(mOffset, MAX_REQUEST_COUNT);
		}

	}

	private void initTitlebarButtons() {
		ArrayList<View> rightViews = new ArrayList<View>();

		View searchBtn = getLayoutInflater().inflate(R.layout.widget_titlebar_search, null);
		searchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tempToTestSearchStoreList();
			}
		});
		rightViews.add(searchBtn);
		this.addTitlebarRightView(rightViews);
	}

	private void GetStoreList(int offset, int max_request_count) {
		// Fixed location coordinates
		GetStoreListRequestParam param = new GetStoreListRequestParam(false, offset, max_request_count, 120.1, 50.0);
		// Results arrive in onGetStoreListOK or onGetStoreListError.
		DataService.getInstance(this).getStoreList(param, this);
	}

	/**
	 * Builds and shows a new search dialog each time the title-bar button is pressed; the dialog's
	 * search icon starts the search.
	 */
	private void tempToTestSearchStoreList() {

		final SearchStoreInfo searchstoreInfo = new SearchStoreInfo();
		mStoreSearchDialogContentView = (LinearLayout) getLayoutInflater().inflate(R.layout.widget_store_search_dialog, null);
		ImageView issende_searchImageView = (ImageView) mStoreSearchDialogContentView.findViewById(R.id.id_store_search_imageview);
		final EditText issende_searchedittext = (EditText) mStoreSearchDialogContentView.findViewById(R.id.id_store_search_edittext);
		issende_searchImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty field shows a toast and keeps the dialog open.
				if (issende_searchedittext.getText().length() <= 0) {
					Toast.makeText(mContext, mContext.getResources().getString(R.string.gen_keyword_empty), Toast.LENGTH_SHORT).show();
					return;
				}
				searchstoreInfo.keyword = issende_searchedittext.getText().toString().trim();
				// If mSearchDialog is showing, its dismissal is posted to the root view so it runs
				// after this click is handled.
				if (mSearchDialog != null && mSearchDialog.isShowing()) {
					mRootView.post(new Runnable() {
						@Override
						public void run() {
							mSearchDialog.dismiss();
							mSearchDialog = null;
						}
					});
				}
				// startSearchUserActivity also dismisses the dialog built below.
				startSearchUserActivity(searchstoreInfo);
			}
		});
		mStoreSearchDialog = EECDialogFactory.createDialog(this, mStoreSearchDialogContentView, getResources().getString(R.string.gen_search));
		mStoreSearchDialog.setCloseBtnVisible(View.VISIBLE);
		mStoreSearchDialog.show();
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
		intent.putExtra("com.index.store.storeinfo", store);
		startActivity(intent);
	}
	
	private void startSearchUserActivity(SearchStoreInfo searchstoreInfo) {
		if (searchstoreInfo != null) {
			Intent i = new Intent();
			i.setClass(mContext, SearchStoreActivity.class);
			i.putExtra("com.index.ser.searchstoreinfo", searchstoreInfo);
			startActivity(i);
			// Closes the search dialog once the result screen has been launched.
			mStoreSearchDialog.dismiss();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			// Resting at the top refreshes the first page and shows the introduction again.
			if (mFirstVisibleItem == 0) {
				hasMoreData = true;
				mIntrodutionRegion.setVisibility(View.VISIBLE);
				GetStoreList(mOffset, MAX_REQUEST_COUNT);
			} else if ((mFirstVisibleItem == mTotalItemCount - mVisibleItemCount) && hasMoreData) {
				if (mIntrodutionRegion.getVisibility() == View.VISIBLE) {
					mIntrodutionRegion.setVisibility(View.GONE);
				}
				if (mAdapter != null) {
					int offset = mAdapter.getCount();
					int  max_request_count = offset + MAX_REQUEST_COUNT;
					GetStoreList(mOffset, max_request_count);
				}
			} else {
				if (mIntrodutionRegion.getVisibility() == View.VISIBLE) {
					mIntrodutionRegion.setVisibility(View.GONE);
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
	public void onGetStoreListOK(GetStoreListRequestParam param, List<Store> data) {
		Log.d("test", "onGetStoreListOK data = "+data);
		// A short page, for example 7 stores, marks the end of the list for the bottom trigger.
		if (data.size() < MAX_REQUEST_COUNT) {
			hasMoreData = false;
		} else {
			hasMoreData = true;
		}
		if (data == null || data.size() <= 0) {
			mNoResultHint.setVisibility(View.VISIBLE);
		}
		// The first response creates the adapter; later ones swap in the full list and notify the
		// view.
		if (mAdapter == null) {
			mAdapter = new StoreAdapter(mContext);
	        mAdapter.updateData(data);
			mListView.setAdapter(mAdapter);
		} else {
			mAdapter.updateData(data);
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onGetStoreListError(GetStoreListRequestParam param, EECError error) {
		// Errors are only logged; the list keeps its previous content and hasMoreData is
		// unchanged.
		Log.d("test", "onGetStoreListError error = "+error);
	}
}
