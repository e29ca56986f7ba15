/*
 * Shows the paged results of a user search in a list, loads more as the user scrolls to the
 * bottom, and lets them add a listed user as a friend or open that user's profile. The search
 * criteria arrive as a serialized intent extra, and onResume starts the first request. DataService
 * answers through onSearchUserOK or onSearchUserError, both of which hide the progress bar and
 * clear the loading flag. Received users build up in mDataList, which the adapter shares, and
 * mOffset grows by each page's size so the next request starts after the last user received.
 */
package index.chat.activity.searchuser;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import index.chat.R;
import index.chat.activity.UserInfoActivity;
import index.chat.base.EECFullScreenActivity;
import index.chat.data.chat.User;
import index.chat.data.invitation.SearchUserInfo;
import index.chat.data.invitation.SearchUserKeywordType;
import index.chat.dataAgent.UserDataAgent;
import index.chat.dataAgent.core.EECError;
import index.chat.dataAgent.core.requestParam.SearchUserRequestParam;
import index.chat.service.DataService;

import java.util.ArrayList;
import java.util.List;

public class SearchUserActivity extends EECFullScreenActivity
	implements UserDataAgent.SearchUserCallback , AbsListView.OnScrollListener, SearchUserAdapter.OnUserItemClickListener, UserDataAgent.AddUserCallback{

	private static final int ID_PROGRESSBAR = R.id.id_search_user_progressbar;
	private static final int ID_LISTVIEW = R.id.id_search_user_list;
	private static final int ID_SEARCH_NO_RESULT_HINT = R.id.id_search_user_no_data_hint;
	
	
	private View mContentRootView = null;
	private SearchUserInfo mSearchUserInfo = null;
	private ListView mListView = null;
	private List<User> mDataList = null;
	private TextView mNoResultHint = null;
	
	private SearchUserAdapter mAdapter = null;
	
	/**
	 * Page size for each request; a page shorter than this means the server has no more results.
	 */
	private static final int MAX_REQUEST_COUNT = 30;
	private boolean hasMoreData = true;
	private ProgressBar mProgressBar = null;
	
	/**
	 * Last values reported by onScroll, kept so onScrollStateChanged can tell whether the list
	 * rests at its bottom.
	 */
	private int mFirstVisibleItem = 0;
	private int mVisibleItemCount = 0;
	private int mTotalItemCount = 0;
	/**
	 * Start index for the next request, equal to the number of users received so far.
	 */
	private int mOffset = 0;
	/**
	 * True while a request is in flight, so scrolling cannot start a second overlapping request.
	 */
	private boolean mLoading = false;
	
	/**
	 * Position selected when the first page is attached to the list; onResume resets it to 0
	 * before the first request.
	 */
	private int mLastVisIndex = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SearchUserInfo info = (SearchUserInfo) this.getIntent().getExtras().getSerializable("com.index.ser.searchuserinfo");
		mSearchUserInfo = info;
		if(mSearchUserInfo != null){
			Log.d("SearchUserActivity", mSearchUserInfo.toString());
			// initView looks up views inside mContentRootView, which getContentView assigns, so it
			// must run only after that layout is inflated.
			initView();
		}
	}
	
	private void initView(){
		mListView = (ListView) mContentRootView.findViewById(ID_LISTVIEW);
		mNoResultHint = (TextView) mContentRootView.findViewById(ID_SEARCH_NO_RESULT_HINT);
		mProgressBar = (ProgressBar) mContentRootView.findViewById(ID_PROGRESSBAR);
		mListView.setOnScrollListener(this);
	}
	
	private void requestSearchResult(int start, int range){
		// The flag is set before sending, because the reply arrives later through a callback and
		// scroll events may fire meanwhile.
		mLoading = true;
		mProgressBar.setVisibility(View.VISIBLE);
		SearchUserKeywordType type = mSearchUserInfo.keywordType;
		String keyword = mSearchUserInfo.keyword;
		SearchUserRequestParam param = new SearchUserRequestParam(keyword,
				type, start, range);
		DataService.getInstance(mContext).searchUser(param, this);
	}
	
	@Override
	protected void onDestroy() {
		if(mDataList != null){
			mDataList.clear();
			mDataList = null;
		}
		
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A non-null list means a page has already arrived, so coming back from another screen
		// keeps the loaded results. If earlier searches returned nothing, the list is still null
		// and each resume requests again from mOffset.
		if(mDataList != null){
			return;
		}else{
			mLastVisIndex = 0;
			requestSearchResult(mOffset, MAX_REQUEST_COUNT);
		}
		
	}

	@Override
	protected View getContentView() {
		mContentRootView = getLayoutInflater().inflate(R.layout.layout_search_user, null);
		return mContentRootView;
	}

	@Override
	protected String getEECTitle() {
		return this.getResources().getString(R.string.issue_search_result);
	}

	@Override
	public void onSearchUserOK(SearchUserRequestParam param,
			List<User> dataList) {
		mProgressBar.setVisibility(View.INVISIBLE);
		mLoading = false;
		// For example, two full pages of 30 move the offset from 0 to 30 and then to 60.
		mOffset += dataList.size();
		if(mAdapter == null){
			mAdapter = new SearchUserAdapter(mContext);
			mAdapter.setOnUserItemClickListener(this);
		}
		
		// A page of 30 keeps paging on, while a page of 12 ends it.
		if(dataList.size() < MAX_REQUEST_COUNT){
			hasMoreData = false;
		}else{
			hasMoreData = true;
		}
		
		if(dataList.size() > 0){
			if(mNoResultHint.getVisibility() == View.VISIBLE){
				mNoResultHint.setVisibility(View.GONE);
			}
			// The first non-empty page creates the list and attaches the adapter. Later pages are
			// appended to the same list and the adapter is told to refresh. updateData may remove
			// the signed-in user from this shared list.
			if(mDataList == null){
				mDataList = new ArrayList<User>();
				mDataList.addAll(dataList);
				mAdapter.updateData(mDataList);
				mListView.setAdapter(mAdapter);
				mListView.setSelection(mLastVisIndex);
			}else{
				for(int i = 0; i < dataList.size(); i++){
					mDataList.add(dataList.get(i));
				}
				mAdapter.updateData(mDataList);
				mAdapter.notifyDataSetChanged();
			}
		}
		
		// The no-result hint appears only when nothing at all has been loaded, not when a later
		// page comes back empty.
		if(mDataList != null && mDataList.size() > 0){
			return;
		}
		mNoResultHint.setVisibility(View.VISIBLE);
	}
	
	private void startUserInfoActivity(User user){
		if(user != null){
			Intent intent = new Intent();	
			intent.setClass(this, UserInfoActivity.class);
			intent.putExtra("com.index.ser.user", user);
			intent.putExtra("com.index.ser.openuserinfofromchatroom", false);
			this.startActivity(intent);
		}
		
	}

	@Override
	public void onSearchUserError(SearchUserRequestParam param, EECError error) {
		mProgressBar.setVisibility(View.INVISIBLE);
		mLoading = false;
		Toast.makeText(mContext, mContext.getResources().getString(R.string.search_user_error), Toast.LENGTH_LONG).show();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Bottom check: with 30 items and 8 visible, the list rests at its bottom when the first
		// visible item is 22 (30 - 8) and scrolling has stopped.
		if(mFirstVisibleItem == mTotalItemCount - mVisibleItemCount && scrollState == SCROLL_STATE_IDLE){
			if(hasMoreData && !mLoading){
				// The next start is the count received from the server, e.g. 30 users loaded gives 30.
				requestSearchResult(mOffset, MAX_REQUEST_COUNT);
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		mFirstVisibleItem = firstVisibleItem;
		mVisibleItemCount = visibleItemCount;
		mTotalItemCount = totalItemCount;
	}

	@Override
	public void onAddUser(User user) {
		if(user != null){
			DataService.getInstance(mContext).addUser(user.id, this);
		}
	}

	@Override
	public void onReviewUserInfo(User user) {
		if(user != null){
			startUserInfoActivity(user);
		}
	}

	@Override
	public void onAddUserOK(int id) {
		Toast.makeText(mContext, mContext.getResources().getString(R.string.search_user_add_friend_successful), Toast.LENGTH_SHORT).show();
		// The adapter's list is mDataList itself, so removing here also drops the new friend from
		// the loaded results.
		mAdapter.removeUser(id);
	}

	@Override
	public void onAddUserError(int id, EECError error) {
		Toast.makeText(mContext, mContext.getResources().getString(R.string.search_user_add_friend_error), Toast.LENGTH_SHORT).show();
	}

}
