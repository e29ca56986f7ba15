/*
 * Shows one issue with its title, author, date, body and avatar, and pages through its replies ten
 * per page. Reply requests go to DataService, and onGetArticleReplyOK takes the results: it
 * appends them to mDataList and recomputes the page count from the server's total. On the first
 * response it builds the list adapter; on later ones it re-renders the current page. getPageData
 * slices mDataList for mCurrentPage, and when that page reaches past the loaded replies while the
 * server holds more, it requests more and returns null so the caller waits for the next callback.
 * Page buttons, the page spinner and results from the reply and edit screens all change
 * mCurrentPage or mIssueItem, then redraw.
 */
package index.chat.activity.issue.detail;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.plus.PlusShare;

import index.chat.R;
import index.chat.activity.issue.detail.adapter.IssueMsgAdapter;
import index.chat.activity.issue.detail.adapter.IssueShareAdapter;
import index.chat.activity.issue.edit.EditIssueActivity;
import index.chat.activity.issue.reply.IssueReplayContentViewer;
import index.chat.activity.issue.reply.IssueReplyActivity;
import index.chat.base.EECFullScreenActivity;
import index.chat.base.PreferenceMgr;
import index.chat.base.ResourceCenter;
import index.chat.data.chat.User;
import index.chat.data.issue.IssueItem;
import index.chat.data.issue.IssueReply;
import index.chat.data.issue.IssueReplyItem;
import index.chat.data.issue.ShareType;
import index.chat.dataAgent.ArticleDataAgent;
import index.chat.dataAgent.UserDataAgent;
import index.chat.dataAgent.core.EECError;
import index.chat.dataAgent.core.requestParam.GetArticleReplyRequestParam;
import index.chat.service.DataService;
import index.chat.widget.CircularImageView;
import index.chat.widget.dialog.EECDialog;
import index.chat.widget.dialog.EECDialogFactory;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IssueDetailActivity extends EECFullScreenActivity implements
		View.OnClickListener,ArticleDataAgent.GetArticleReplyCallback,ListView.OnItemClickListener,IssueMsgAdapter.OnIssueReplyButtonClickListener {
	/**
	 * The package that checkLineInstalled looks for, and the explicit component that the LINE
	 * share intent targets.
	 */
	public  static final String PACKAGE_NAME = "jp.naver.line.android";
    public static final String CLASS_NAME = "jp.naver.line.android.activity.selectchat.SelectChatActivity";
	/**
	 * Inflated by getContentView; initView, initPageUI and initListView find every view through
	 * it, so it must be set before they run.
	 */
	private View mContentRootView;
	private ListView mListView;
	/**
	 * Copies of R.id values so that onClick can switch on them as case labels.
	 */
	private static final int ID_TOPIC_DOCK = R.id.id_topic_dock;
	private static final int ID_FIRST_PAGE_BTN = R.id.id_page_first;
	private static final int ID_PREVIOUS_PAGE_BTN = R.id.id_page_previous;
	private static final int ID_NEXT_PAGE_BTN = R.id.id_page_next;
	private static final int ID_LAST_PAGE_BTN = R.id.id_page_last;
	private static final int ID_ADD_MSG_BTN = R.id.id_add_msg;
	private static final int ID_ISSUE_EDIT_BTN = R.id.id_issue_edit;
	private static final int ID_AVATAR = R.id.id_row_avatar;
	private static final int ID_ADD_USER = R.id.id_add_people;
	private static final int ID_SHARE_BTN = R.id.id_share;
	private static final int ID_CANCEL_BTN = R.id.id_cancel;
	private static final int ID_OK_BTN = R.id.id_ok;
	
	private LinearLayout mTopicDock = null;
	private TextView mTopicTitleView;
	private TextView mAuthorView;
	private TextView mDateView;
	private TextView mContentView;
	private CircularImageView mAvatar;
	private ImageButton mFirstPageBtn;
	private ImageButton mPreviousPageBtn;
	private ImageButton mNextPageBtn;
	private ImageButton mLastPageBtn;
	private ImageButton mAddMsgBtn;
	private ImageView mAddUserBtn;
	private TextView mNoReplyHint;
	private ImageView mEditIssue;
	private ImageView mShareBtn;
	private ListView mShareListView;
	private EECDialog mAddUserDialog;
	/**
	 * Target user for the add-friend dialog's OK button. The listener is created once per dialog
	 * and reads this field at click time, so handleAddUser updates it on every call.
	 */
	private int mAddUserId;
	private EECDialog mShareDialog;
	
	private Spinner mPageSpinner;
	/**
	 * Filled by checkLineInstalled with the installed applications.
	 */
	private List<ApplicationInfo> mAppList = null;
	
	private IssueMsgAdapter mIssueMsgAdapter;
	private IssueShareAdapter mIssueShareAdapter;
	
	private IssueItem mIssueDetail;
	private IssueItem mIssueItem = null;
	/**
	 * Null until the first reply response arrives; later responses append in arrival order, and
	 * getPageData indexes into it by absolute reply position.
	 */
	private ArrayList<IssueReply> mDataList;//store all on-line reply data.
	/**
	 * The first fetch asks for up to 20 replies, which is two pages at ten per page.
	 */
	private static final int MAX_REQUEST_REPLY_COUNT = 20;

	/**
	 * One-based page number; the spinner position is mCurrentPage - 1.
	 */
	private int mCurrentPage = 1;//current page
	/**
	 * Number of replies per page, used both to slice mDataList and to size follow-up requests.
	 */
	private int pageCount = 10;//number of page item
	/**
	 * Total count divided by pageCount, rounded up; stays 0 until the first response.
	 */
	private int totalPageCount = 0;
	/**
	 * Total reply count reported by the server, which can exceed mDataList.size() while replies
	 * are still unloaded.
	 */
	private int mReplyTotalCount;
	
	private int mCurrentIndex;
	
	@Override
	protected String getEECTitle() {
		return getResources().getString(R.string.issue_content);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// The issue arrives as a Serializable under this key, and the same key is used for the
		// issue passed to the reply, edit and content viewer screens.
		IssueItem issueItem = (IssueItem) intent.getExtras().getSerializable("com.index.ser.issue.item");
		
		
		// Views are bound and replies requested only when an issue was passed. onGetArticleReplyOK
		// uses mPageSpinner, which initPageUI sets.
		if(issueItem != null){
			this.mIssueItem = issueItem;
			initView();
			initData();
			initPageUI();
		}
	}
	
	private void initData(){//initial reply data on page
        // Uses -1 as the reply id, where later requests pass the id of the last loaded reply.
        GetArticleReplyRequestParam requestParam = new GetArticleReplyRequestParam(-1,mIssueItem.articleId,MAX_REQUEST_REPLY_COUNT);
        DataService.getInstance(mContext).getArticleReply(requestParam, this);
	}

	@Override
	protected void onDestroy() {
		// Nulling mAvatar makes late image and user-info callbacks skip the view, because each of
		// them checks mAvatar for null first.
		if (mIssueMsgAdapter != null){
			mIssueMsgAdapter.clearLruCache();
			mIssueMsgAdapter = null;
		}
		if (this.mAvatar != null){
			this.mAvatar.setImageBitmap(null);
			this.mAvatar = null;
		}
		super.onDestroy();
		setResult(RESULT_CANCELED);
	}

	private void initView(){
		//topic part
		mTopicTitleView = (TextView) mContentRootView.findViewById(R.id.id_detail_topic_title);
		mAuthorView = (TextView) mContentRootView.findViewById(R.id.id_author);
		mDateView = (TextView) mContentRootView.findViewById(R.id.id_date);
		mContentView = (TextView) mContentRootView.findViewById(R.id.id_issue_detail_row_content);
		mNoReplyHint =  (TextView) mContentRootView.findViewById(R.id.id_issue_no_issue_hint);
		mEditIssue = (ImageView) mContentRootView.findViewById(R.id.id_issue_edit);
		mTopicDock = (LinearLayout) mContentRootView.findViewById(R.id.id_topic_dock);
		mAddUserBtn = (ImageView) mContentRootView.findViewById(R.id.id_add_people);
		mAvatar = (CircularImageView) mContentRootView.findViewById(
				R.id.id_row_avatar);
		// Another author's avatar URL comes from cached user info, with icon_friends shown when
		// the user is null or the lookup fails; the current user's own avatar comes from
		// ResourceCenter.
		if (mIssueItem.userId != PreferenceMgr.getInstance(mContext).getUserId())
		{
			DataService.getInstance(mContext).getUserInfoFromCache(mIssueItem.userId,
					new UserDataAgent.GetUserInfoFromCacheCallback() {
						
						@Override
						public void onGetUserInfoFromCacheOK(User user) {
							if (user != null)
								loadAvatar(user.avatar);
							else if (mAvatar != null)
								mAvatar.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_friends));
						}

						@Override
						public void onGetUserInfoFromError(int errorCode,
								EECError error) {
							if (mAvatar != null)
								mAvatar.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_friends));
						}
					});
		}
		else
		{
			loadAvatar(ResourceCenter.getInstance().getUserAvatar());
		}
		// Sets the author label and decides whether the edit and add-friend buttons show.
		refreshShareDock();
		
		// HH is the 24-hour hour while aa adds the AM/PM marker, so a 14:05 time renders as "14:05
		// PM".
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm aa");
		String dateText = dateFormat.format(mIssueItem.createTime);
		mDateView.setText(dateText);
		mTopicTitleView.setText(mIssueItem.title);
		mContentView.setText(mIssueItem.content);
        
        //share part
        mShareBtn = (ImageView) mContentRootView.findViewById(R.id.id_share);
        
        mEditIssue.setOnClickListener(this);
        mShareBtn.setOnClickListener(this);
        
        mTopicDock.setOnClickListener(this);
        mAddUserBtn.setOnClickListener(this);
	}
	
	/**
	 * The literal text "null" counts as no avatar. The requested size is one tenth of the screen
	 * in each dimension, so a 1080x1920 screen asks for 108x192.
	 */
	private void loadAvatar(String avatarUrl)
	{
		if (avatarUrl == null || avatarUrl.equals("null"))
			return;

		int avatarHeight = ResourceCenter.getInstance().getScreenHeight() / 10;
		int avatarWidth = ResourceCenter.getInstance().getScreenWidth() / 10;
		
		DataService.getInstance(mContext).loadImage(avatarUrl,
				avatarWidth, avatarHeight,
				new ImageLoader.ImageListener() {

					@Override
					public void onResponse(ImageLoader.ImageContainer container, boolean arg1) {
						// Volley's ImageLoader can call onResponse with a null bitmap before the
						// download finishes, so that call is skipped; mAvatar is null after
						// onDestroy.
						if (container.getBitmap() != null && mAvatar != null)
						{
							WeakReference<Bitmap> weakContent = new WeakReference<Bitmap>(container.getBitmap());
							mAvatar.setImageBitmap(weakContent.get());
						}
					}

					@Override
					public void onErrorResponse(VolleyError error) {
						if (mAvatar != null)
							mAvatar.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_friends));
						
					}
				});
	}
	
	/**
	 * Three cases: the current user's own issue shows the "my self" label and the edit button;
	 * userId 0 shows the admin label and hides both buttons; any other author is looked up in the
	 * user cache, and an error leaves the label and add button unchanged.
	 */
	private void refreshShareDock()
	{
		if (mIssueItem.userId == PreferenceMgr.getInstance(mContext).getUserId())
		{
			mAuthorView.setText(mContext.getResources().getString(R.string.gen_my_self));
			mEditIssue.setVisibility(View.VISIBLE);
			mAddUserBtn.setVisibility(View.GONE);
		}
		else if (mIssueItem.userId == 0)
		{
			mAuthorView.setText(mContext.getResources().getString(R.string.gen_admin));
			mEditIssue.setVisibility(View.GONE);
			mAddUserBtn.setVisibility(View.GONE);
		}
		else
		{
			mEditIssue.setVisibility(View.GONE);
			DataService.getInstance(mContext).getUserInfoFromCache(mIssueItem.userId,
					new UserDataAgent.GetUserInfoFromCacheCallback() {
						
						@Override
						public void onGetUserInfoFromCacheOK(User user) {
							if (user != null)
							{
								mAuthorView.setText(user.name);
								// Of the four friend/blocked combinations, only a user who is
								// neither a friend nor blocked gets the add-friend button.
								if (user.isFriend && !user.isBlockade)
									mAddUserBtn.setVisibility(View.GONE);
								else if (user.isFriend && user.isBlockade)
									mAddUserBtn.setVisibility(View.GONE);
								else if (!user.isFriend && user.isBlockade)
									mAddUserBtn.setVisibility(View.GONE);
								else if (!user.isFriend && !user.isBlockade)
									mAddUserBtn.setVisibility(View.VISIBLE);
								else
									mAddUserBtn.setVisibility(View.VISIBLE);
							}
						}

						@Override
						public void onGetUserInfoFromError(int errorCode,
								EECError error) {
							
						}
					});
		}
		
	}
	
	/**
	 * Runs once, from the first reply response, after mDataList exists. getPageData can return
	 * null while it fetches more, so an empty list stands in until the next response.
	 */
	private void initListView(){
		mListView = (ListView) mContentRootView.findViewById(R.id.id_issue_listview);
		mListView.setOnItemClickListener(this);
		List<IssueReplyItem> pageData = getPageData(mCurrentPage);
		if(pageData == null){
			pageData = new ArrayList<IssueReplyItem>();
			
		}
		mIssueMsgAdapter = new IssueMsgAdapter(this,pageData);
		mIssueMsgAdapter.setOnIssueReplyAddFriendClickListener(this);
		mListView.setAdapter(mIssueMsgAdapter);
	}
	private void initPageUI(){
		mPageSpinner = (Spinner) mContentRootView.findViewById(R.id.id_page_spinner);
		mFirstPageBtn = (ImageButton) mContentRootView.findViewById(R.id.id_page_first);
		mPreviousPageBtn = (ImageButton) mContentRootView.findViewById(R.id.id_page_previous);
		mNextPageBtn = (ImageButton) mContentRootView.findViewById(R.id.id_page_next);
		mLastPageBtn = (ImageButton) mContentRootView.findViewById(R.id.id_page_last);
		mAddMsgBtn = (ImageButton) mContentRootView.findViewById(R.id.id_add_msg);
		
		mFirstPageBtn.setOnClickListener(this);
		mPreviousPageBtn.setOnClickListener(this);
		mNextPageBtn.setOnClickListener(this);
		mLastPageBtn.setOnClickListener(this);
		mAddMsgBtn.setOnClickListener(this);
		
		mPageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The spinner position is zero-based, so position 0 means page 1.
				mCurrentPage = position + 1;
				updateUIWithPageChange();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
	}
	
	private void startIssueReplyActivity(){
		Intent intent = new Intent();
		intent.setClass(this, IssueReplyActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("com.index.ser.issue.item", mIssueItem);
		intent.putExtras(bundle);
		// Request code 1008 is matched in onActivityResult to load the newly posted reply.
		startActivityForResult(intent, 1008);
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After a reply is posted with replies already loaded, this fetches onward from the last
		// loaded reply and moves to the next page if the new reply overflows the current one.
		// Example: 20 loaded on page 2 gives 21 > 20, so the page becomes 3. mCurrentPage changes
		// after the request is issued, and the response redraws whatever page is current by then.
		// With nothing loaded, initData starts over.
		if(requestCode == 1008 && resultCode == RESULT_OK){
			if (mDataList != null && mDataList.size() > 0)
			{
				IssueReply lastReply = mDataList.get(mDataList.size() - 1);
				GetArticleReplyRequestParam requestParam = new GetArticleReplyRequestParam(lastReply.replyId, 
						mIssueItem.articleId,
						mCurrentPage * pageCount);
				DataService.getInstance(mContext).getArticleReply(requestParam, this);
				
				if (mDataList.size() + 1 > mCurrentPage * pageCount)
					mCurrentPage += 1;
			}
			else
				initData();
		}
		if(requestCode == 1009 && resultCode == RESULT_OK){
			// The edit screen returns the updated issue. Only the title and body views are
			// refreshed; date, author and avatar keep their earlier values.
			mIssueItem = (IssueItem) data.getExtras().getSerializable("com.index.ser.issue.item");
			if (mIssueItem != null)
			{
				//topic part
				mTopicTitleView.setText(mIssueItem.title);
				mContentView.setText(mIssueItem.content);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	/**
	 * The dialog is inflated only when none is cached. Cancel and a successful add both dismiss
	 * and drop it, so the next call builds a new one.
	 */
	private void handleAddUser(final int userId)
	{
		//show add user dialog
		mAddUserId = userId;
		if (mAddUserDialog == null)
		{
			View contentView = getLayoutInflater().inflate(R.layout.widget_add_user_dialog, null);
			ImageButton mCancelBtn = (ImageButton) contentView.findViewById(ID_CANCEL_BTN);
			ImageButton mOKBtn = (ImageButton) contentView.findViewById(ID_OK_BTN);
			mOKBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					DataService.getInstance(mContext).addUser(mAddUserId,
							new UserDataAgent.AddUserCallback() {
								
								@Override
								public void onAddUserOK(int friendId) {
									if (mAddUserDialog != null
											&& mAddUserDialog.isShowing())
									{
										mAddUserDialog.dismiss();
										mAddUserDialog = null;
									}
									
									// Wrapped in runOnUiThread so the view updates run on the UI
									// thread whatever thread the callback arrives on. Refreshing
									// the dock hides the author's add button once the user is a
									// friend.
									IssueDetailActivity.this.runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											refreshShareDock();
											if (mIssueMsgAdapter != null)
												mIssueMsgAdapter.notifyDataSetChanged();
										}
									});
								}
								
								@Override
								public void onAddUserError(int errorCode,
										EECError error) {
									Toast.makeText(mContext, mContext.getResources().getString(R.string.im_chat_room_add_friend_error), Toast.LENGTH_SHORT).show();
									
								}
							});
				}
			});
			mCancelBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (mAddUserDialog != null
							&& mAddUserDialog.isShowing())
					{
						mAddUserDialog.dismiss();
						mAddUserDialog = null;
					}
					
				}
			});
			mAddUserDialog = EECDialogFactory.createDialog(mContext,
					contentView, getResources().getString(R.string.im_chat_room_add_friend));
			mAddUserDialog.setCloseBtnVisible(View.INVISIBLE);
		}
		
		mAddUserDialog.show();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case ID_FIRST_PAGE_BTN:
			handleFirstBtnClicked();
			break;
		case ID_PREVIOUS_PAGE_BTN:
			handlePreviousBtnClicked();
			break;
		case ID_NEXT_PAGE_BTN:
			handleNextBtnClicked();
			break;
		case ID_LAST_PAGE_BTN:
			handleLastBtnClicked();
			break;
		case ID_ADD_MSG_BTN:
			handleAddMsgBtnClicked();
			break;
		case ID_TOPIC_DOCK:
			handleIssueTopicDockClick();
			break;
		case ID_ISSUE_EDIT_BTN:
			handleEditIssueBtnClick();
			break;
		// The header button adds the issue's author; repliers are added through
		// OnIssueReplyAddFriendClick.
		case ID_ADD_USER:
			handleAddUser(mIssueItem.userId);
			break;
		case ID_SHARE_BTN:
			handleShareBtnClicked();
			break;
		}
	}

    @Override
	protected View getContentView() {
		mContentRootView = getLayoutInflater().inflate(R.layout.layout_issue_detail, null);	
		return mContentRootView;
    }
	
	/**
	 * Slices from mCurrentPage; index only sizes the fetch. Three cases: the last page when
	 * everything is loaded is cut at the list's end; a page needing unloaded replies triggers a
	 * fetch for index * pageCount replies after the last loaded one and returns null; otherwise a
	 * full page is returned. Example: page 3 with 25 loaded and 25 in total gives replies 21 to
	 * 25. With 20 loaded and 35 in total it requests 30 and returns null. An empty or null
	 * mDataList yields an empty list.
	 */
	private List<IssueReplyItem> getPageData(int index){//get paging replies
		List<IssueReplyItem> data = new ArrayList<IssueReplyItem>();
		
		int startIndex = (mCurrentPage - 1) * pageCount;
		if(startIndex < 0){
			startIndex = 0;
		}
		int endIndex = startIndex + pageCount ;

		if(mDataList != null && mDataList.size() > 0){

			if (endIndex > mDataList.size() && mReplyTotalCount == mDataList.size())
			{
				List<IssueReply> sdata = mDataList.subList(startIndex, mDataList.size());
				// Numbers replies by absolute position, so the first reply on page 2 is numbered
				// 11.
				int count = startIndex + 1;
				for(IssueReply b :sdata){
					data.add(new IssueReplyItem(b, count));
					count++;
				}
			}
			else if (endIndex > mDataList.size() && mReplyTotalCount > mDataList.size())
			{
				IssueReply lastReply = mDataList.get(mDataList.size() - 1);
				GetArticleReplyRequestParam requestParam = new GetArticleReplyRequestParam(lastReply.replyId, 
						mIssueItem.articleId,
						index * pageCount);
				DataService.getInstance(mContext).getArticleReply(requestParam, this);
				return null;
			}
			else
			{
				List<IssueReply> sdata = mDataList.subList(startIndex, endIndex);
				int count = startIndex + 1;
				for(IssueReply b :sdata){
					data.add(new IssueReplyItem(b, count));
					count++;
				}
			}

		}

		return data;
	}

	private void handleShareBtnClicked()
	{
		// A fresh dialog and adapter are built on each click, listing every ShareType value.
		View contentView = getLayoutInflater().inflate(R.layout.layout_issue_share_list, null);	
		mShareListView = (ListView)contentView.findViewById(R.id.listView);

		mIssueShareAdapter = new IssueShareAdapter(this, Arrays.asList(ShareType.values()));
		mShareListView.setAdapter(mIssueShareAdapter);
		
		mShareDialog = EECDialogFactory.createDialog(this,
				mShareListView, getResources().getString(R.string.share_title));
		mShareDialog.show();
		mIssueShareAdapter.setIssueCategoryItemClickListener(new IssueShareAdapter.IssueItemClickListener() {
			
			@Override
			public void onItemClick(int position) {
				if (mIssueShareAdapter != null)
				{
					ShareType type = (ShareType) mIssueShareAdapter.getItem(position);
					// Each branch dismisses the share dialog before starting its share flow; a
					// type not matched here does nothing.
					if (type.equals(ShareType.FACEBOOK))
					{
						mShareDialog.dismiss();
						handleFacebookShare();
					}
					else if (type.equals(ShareType.GOOGLE))
					{
						mShareDialog.dismiss();
						handleGooglePlusShare();
					}
					else if (type.equals(ShareType.LINE))
					{
						mShareDialog.dismiss();
						handleLINEShare();
					}
				}
			}
		});
	}
	
	/**
	 * Sends plain text to the LINE component in the form "[title]content LINK:url". When the
	 * package is missing, only a toast is shown.
	 */
	private void handleLINEShare()
	{
		if (checkLineInstalled() == true)
		{
			String title = mContext.getResources().getString(R.string.facebook_share_article_title_prefix) 
					+ mIssueItem.title;
			String content = mContext.getResources().getString(R.string.facebook_share_article_content_prefix)
					+ mIssueItem.content;
	        
	        Intent intent = new Intent(Intent.ACTION_SEND);
	        intent.setClassName(PACKAGE_NAME , CLASS_NAME);
	        intent.setType("text/plain");
	        intent.putExtra(Intent.EXTRA_TEXT, 
	        		"["+title +"]"+ content + " LINK:" 
	    					+ Uri.parse(mContext.getResources().getString(R.string.eec_facebook_link)));
	        startActivity(intent);
		}
		else
			Toast.makeText(mContext, mContext.getResources().getString(R.string.not_install_line), Toast.LENGTH_SHORT).show();
	}
	
	private void handleFacebookShare()
	{
		if (mIssueItem != null)
		{
			String title = mContext.getResources().getString(R.string.facebook_share_article_title_prefix) 
					+ mIssueItem.title;
			String content = mContext.getResources().getString(R.string.facebook_share_article_content_prefix)
					+ mIssueItem.content;
			// The Facebook link share carries the eec_facebook_link URL plus the prefixed title
			// and body; AUTOMATIC mode lets the SDK pick how the dialog is shown.
			ShareLinkContent linkContent = new ShareLinkContent.Builder()
		        .setContentUrl(Uri.parse(mContext.getResources().getString(R.string.eec_facebook_link)))
		        .setContentTitle(title)
		        .setContentDescription(content)
		        .build();
			ShareDialog shareDialog = new ShareDialog(this);
			if (linkContent != null)
				shareDialog.show(linkContent, ShareDialog.Mode.AUTOMATIC);
		}
	}
	
	private void handleGooglePlusShare()
	{
		if (mIssueItem != null)
		{
			String title = mContext.getResources().getString(R.string.facebook_share_article_title_prefix) 
					+ mIssueItem.title;
			String content = mContext.getResources().getString(R.string.facebook_share_article_content_prefix)
					+ mIssueItem.content;
			// Builds the Google+ share intent with the same prefixed text and link. Its request
			// code 0 has no branch in onActivityResult.
			Intent shareIntent = new PlusShare.Builder(this)
			  .setType("text/plain")
			  .setText("[" + title +"] " + content)
			  .setContentUrl(Uri.parse(mContext.getResources().getString(R.string.eec_facebook_link)))
			  .getIntent();
			
			startActivityForResult(shareIntent, 0);
		}
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * First and Last set the page directly. With no replies totalPageCount is 0, so Last sets page
	 * 0, and getPageData clamps the resulting negative start index to 0.
	 */
	private void handleFirstBtnClicked(){
		mCurrentPage = 1;
		updateUIWithPageChange();
	}
	
	private void handlePreviousBtnClicked(){
		// Previous stops at page 1, and Next stops at totalPageCount.
		if(mCurrentPage != 1){
			mCurrentPage -= 1;
			updateUIWithPageChange();
		}
	}
	
	private void handleNextBtnClicked(){
		if(mCurrentPage != totalPageCount){
			mCurrentPage += 1;
			updateUIWithPageChange();
		}
	}
	
	private void handleLastBtnClicked(){
		mCurrentPage = totalPageCount;
		updateUIWithPageChange();
	}
	
	/**
	 * A null page means getPageData has started a fetch; this returns without touching the list,
	 * and the fetch's response calls it again. The spinner is then moved to match the page shown.
	 */
	private void updateUIWithPageChange(){
		List<IssueReplyItem> pagedata = getPageData(mCurrentPage);
		if(pagedata == null)
			return;
		if(mIssueMsgAdapter != null){
			mIssueMsgAdapter.updateData(pagedata);
			mPageSpinner.setSelection(mCurrentPage - 1);
		}
	}
	
	private void handleAddMsgBtnClicked(){
		startIssueReplyActivity();
	}
	
	/**
	 * Opens the full issue content in its own viewer.
	 */
	private void handleIssueTopicDockClick(){
		Intent intent = new Intent();
		intent.setClass(this, IssueContentViewerActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("com.index.ser.issue.item", mIssueItem);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	private void handleEditIssueBtnClick()
	{
		Intent intent = new Intent();
		intent.setClass(this, EditIssueActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("com.index.ser.issue.item", mIssueItem);
		intent.putExtras(bundle);
		startActivityForResult(intent, 1009);
	}

	/**
	 * Takes every reply response, whether from initData, a posted reply or a page fetch.
	 */
	@Override
	public void onGetArticleReplyOK(GetArticleReplyRequestParam request, ArrayList<IssueReply> issueReplys, int totalCount) {
		
		Log.d("IssueDetailActivity", "onGetArticleReplyOK:" + issueReplys);
		for(IssueReply reply : issueReplys){
			Log.d("IssueDetailActivity", "onGetArticleReplyOK:" + reply.replyId + " ," + reply.content);
		}
		mReplyTotalCount = totalCount;

    	// Rounds up: 25 replies gives 25 / 10 = 2 with remainder 5, so 3 pages. A total of 0 gives
    	// 0 pages and shows the no-reply hint.
    	totalPageCount = mReplyTotalCount / pageCount;
    	int reminder = mReplyTotalCount % pageCount;
		if (mReplyTotalCount == 0)
    	{
    		mNoReplyHint.setVisibility(View.VISIBLE);
    	}
    	else
    		mNoReplyHint.setVisibility(View.GONE);
    	if(reminder > 0){
    		totalPageCount = totalPageCount + 1;
    	}
    	// A new adapter is set on each response so the spinner lists the updated page count.
    	mPageSpinner.setAdapter(new PageTextAdapter());
        
		// The first response creates mDataList and builds the list view. Later ones append to it
		// and redraw the current page, relying on each request starting after the last loaded
		// reply.
		if (mDataList == null)
		{
			mDataList = new ArrayList<IssueReply>();
	    	
	    	for (int i=0; i<issueReplys.size(); i++)
	    	{
	    		mDataList.add(issueReplys.get(i));
	    	}
	    	
	    	initListView();
		}
		else
		{
			for (int i=0; i<issueReplys.size(); i++)
	    	{
	    		mDataList.add(issueReplys.get(i));
	    	}
			updateUIWithPageChange();
		}
	}

	
	/**
	 * 	check if line is installed.
	 * @return true if installed, false otherwise.
	 * 
	 */
	private boolean checkLineInstalled(){
		// Scans all installed applications for PACKAGE_NAME; flag 0 requests no extra metadata.
		boolean isInstalled = false;
		PackageManager mPackageManager = getPackageManager();
		mAppList = mPackageManager.getInstalledApplications(0); // 获取系统中安装的所有软件信息
		
		for (ApplicationInfo app : mAppList) {
			if (app.packageName.equals(PACKAGE_NAME)) {
                isInstalled = true;
                break;
            }
		}
		return isInstalled;
	}
	
	/**
	 * Lists page numbers for the spinner. The count reads totalPageCount at call time, items are
	 * one-based, and getView builds a new TextView on every call without reusing convertView.
	 */
	private class PageTextAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return totalPageCount;
		}

		@Override
		public Object getItem(int position) {
			return position +1;
		}

		@Override
		public long getItemId(int position) {
			return position + 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			TextView text = new TextView(getBaseContext());
			text.setText((position +1) + "");
			text.setGravity(Gravity.CENTER);
			text.setPadding(10, 10, 0, 10);
			text.setTextColor(Color.BLACK);
			return text;
		}
		
	}

	private void showIssueReplyContentViewerActivity(IssueReplyItem issueItem){
		Intent intent = new Intent();
		intent.setClass(this, IssueReplayContentViewer.class);
		Bundle bundle = new Bundle();
		// Uses a different extras key from the issue screens, carrying the numbered reply item.
		bundle.putSerializable("com.index.ser.issue.issuereply", issueItem);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if(mIssueMsgAdapter != null){
			// The position indexes the adapter's current page, not mDataList.
			IssueReplyItem item = (IssueReplyItem) mIssueMsgAdapter.getItem(position);
			if (item != null)
				showIssueReplyContentViewerActivity(item);
		}
	}

	@Override
	public void onGetArticleReplyError(GetArticleReplyRequestParam request,
			EECError error) {
		// A failed load only shows a toast; loaded replies, page count and current page stay as
		// they were.
		Toast.makeText(mContext, mContext.getResources().getString(R.string.issue_reply_loading_error), Toast.LENGTH_SHORT).show();
	}

    @Override
    public void OnIssueReplyAddFriendClick(IssueReplyItem issueItem) {
        // Called from a reply row's add-friend button; it adds the user who wrote that reply.
        if(issueItem != null){
            handleAddUser(issueItem.issueReply.userId);
        }
    }
}
