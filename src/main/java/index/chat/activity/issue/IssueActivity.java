/*
 * Shows a paged list of issue articles filtered by category, with a category picker dialog, a
 * keyword search dialog and a button that opens a new-issue screen. Categories are fetched from
 * DataService and stored in ResourceCenter. Each time they arrive, the picker items and the picker
 * dialog content are rebuilt, and the copy fetched in onResume also triggers a list refresh. List
 * pages go through requestArticleList, which tags each request with an id so that only the newest
 * reply reaches onGetArticleListOK or onGetArticleListError. Scroll state decides whether an idle
 * list loads the next page or reloads from the top, and flags set in onActivityResult decide how
 * the list reloads after the new-issue or detail screen returns.
 */
package index.chat.activity.issue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import index.chat.R;
import index.chat.activity.issue.adapter.IssueCategoryAdapter;
import index.chat.activity.issue.adapter.IssueCategoryItem;
import index.chat.activity.issue.adapter.IssueDoSearchAdapter;
import index.chat.activity.issue.detail.IssueContentViewerActivity;
import index.chat.activity.issue.newissue.NewIssueActivity;
import index.chat.activity.issue.search.SearchIssueResultActivity;
import index.chat.base.EECFullScreenActivity;
import index.chat.base.ResourceCenter;
import index.chat.data.LanguageType;
import index.chat.data.issue.ArticleCate;
import index.chat.data.issue.IssueItem;
import index.chat.data.issue.IssueSearchInfo;
import index.chat.dataAgent.ArticleDataAgent;
import index.chat.dataAgent.core.EECError;
import index.chat.dataAgent.core.requestParam.GetArticleListRequestParam;
import index.chat.fragment.issue.IssueListAdapter;
import index.chat.service.DataService;
import index.chat.widget.dialog.EECDialogFactory;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Acts as its own callback for category downloads, scrolling and item clicks. Within this class
 * its list callbacks are reached only through the id check in requestArticleList.
 */
public class IssueActivity extends EECFullScreenActivity implements ArticleDataAgent.GetArticleListCallback,
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener, ArticleDataAgent.GetArticleCateCallback {
	private static final int LAYOUT_ISSUE_LIST = R.layout.fragement_issue_list;
	private static final int ID_ISSUE_LIST_VIEW = R.id.issue_listView;
	private static final int ID_CATEGORY_VIEW = R.id.category_view;
	private static final int LAYOUT_RIGHT_TOOLBAR = R.layout.layout_fragment_issue_list_right_toolbar;
	private static final int ID_ISSUE_LIST_TITLE_BAR = R.id.id_issue_list_title_bar;
	private static final int ID_PROGRESSBAR = R.id.id_issue_list_progressbar;
	private static final String ALL_CATEGORY = "ALL"; // 「全部」 类别特殊字符
	/**
	 * Page size. A reply shorter than this ends paging, and it is the count asked for on every
	 * page request except the reload after a detail screen returns.
	 */
	private static final int MAX_REQUEST_COUNT = 10;
	private ListView mIssueListView;

	private ViewGroup mRootView;
	private ViewGroup mSpinnerDock; // 下拉列表 Dock
	private TextView mSpinnerTextView;
	private RelativeLayout mIssueListTitleBar;
	private ViewGroup mRightToolBarView;
	private ImageView mSearchBtn;
	private ImageView mNewIssueBtn;
	private ProgressBar mProgressbar = null;
	/**
	 * These three values are copied in onScroll, and onScrollStateChanged uses them to tell
	 * whether the list is at its bottom or its top.
	 */
	private int mFirstVisibleItem = 0;
	private int mVisibleItemCount = 0;
	private int mTotalItemCount = 0;
	private ListView mCategoryListView;
	private ViewGroup mSearchDialogContentView = null; // 搜索对话框内容视图
	private IssueSearchInfo mIssueSearchInfo = null; // 问题搜索信息
	private EditText mSearchEditText; // 搜索关键字文本输入框
	private Spinner mSearchSpinner; // 搜索分类下拉列表
	private ImageView mGoSearchBtn; // GO 按钮
	private boolean isRefreshList = false; // 是否正在刷新List
	/**
	 * Incremented for each request sent. A reply is passed on only if the id it captured still
	 * equals this value, so replies to older requests are ignored.
	 */
	private int mListRequestId = 0;
	private boolean isChageCategory = false;
	/**
	 * Cleared when a page returns fewer than MAX_REQUEST_COUNT items. While it is false, reaching
	 * the bottom sends no page request.
	 */
	private boolean hasMoreData = true;
	/**
	 * Set when the new-issue screen returns RESULT_OK. refreshArticleList reads it, clears it and
	 * reloads from offset 0.
	 */
	private boolean isCreateNewIssue = false;
	/**
	 * Set when a detail screen opens. refreshArticleList then reloads as many rows as were shown,
	 * and onGetArticleListOK clears the flag and scrolls back to mLastPosition.
	 */
	private boolean isReviewIssueDetail = false;
	/**
	 * Offset for the next page request, and also the row that is restored after a detail screen
	 * returns.
	 */
	private int mLastPosition = 0;

	private Dialog mSearchDialog; // 搜索问题对话框
	private Dialog mAlertDialog;

	private IssueListAdapter mAdapter = null;
	String mCurrentCategory = ALL_CATEGORY; // 当前显示分类
	ArrayList<IssueCategoryItem> mCateDataList; // 显示的分类信息

	IssueCategoryAdapter mIssueCategoryAdapter;

	/**
	 * 获得内容视图
	 */
	@Override
	protected View getContentView() {
		// Category data requested here comes back through onGetArticleCateOK, which fills the
		// picker. No list page is requested here; the list is first requested from onResume.
		mRootView = (ViewGroup) getLayoutInflater().inflate(
				LAYOUT_ISSUE_LIST, null);
		mIssueListView = (ListView) mRootView.findViewById(ID_ISSUE_LIST_VIEW);

		mSpinnerDock = (ViewGroup) mRootView.findViewById(R.id.spinner_dock);
		mSpinnerTextView = (TextView) mRootView.findViewById(ID_CATEGORY_VIEW);
		mIssueListTitleBar = (RelativeLayout) mRootView
				.findViewById(ID_ISSUE_LIST_TITLE_BAR);
		mSpinnerTextView.setText(mContext.getResources().getString(
				R.string.issue_cate));
		mProgressbar = (ProgressBar) mRootView.findViewById(ID_PROGRESSBAR);

		mIssueListView.setOnScrollListener(this);
		mIssueListView.setOnItemClickListener(this);

		// Must come after the findViewById calls, because it changes the title bar's layout
		// params.
		resizeViews();
		// 同步分类
		syncArticleCategory();
		initRightToolbarView(getLayoutInflater());
		ArrayList<View> barViewList = new ArrayList<View>();
		barViewList.add(mRightToolBarView);
		addTitlebarRightView(barViewList);

		return mRootView;
	}

	// 设置 Title 文字
	@Override
	protected String getEECTitle() {
		return "Index";
	}

	public void onDestroy() {
		if (mAdapter != null) {
			mAdapter.cleanData();
			mAdapter = null;
		}
		super.onDestroy();
	}

	// 重置视图大小
	private void resizeViews() {
		// EECTitle
		int screenHeight = ResourceCenter.getInstance().getScreenHeight();
		// One sixteenth of the screen height. For example, 1920 px gives a 120 px title bar.
		int titleHeight = screenHeight / 16;
		// The cast requires the title bar's parent to be a LinearLayout.
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mIssueListTitleBar
				.getLayoutParams();
		layoutParams.height = titleHeight;
	}

	private void initSpinnerData() {
		LanguageType languageType = ResourceCenter.getInstance()
				.getAppCurrentLanguage();
		// A new list is made on every call, so adapters built earlier keep the old list. Only ZH
		// and IN are handled; any other language leaves the list, and so the picker, empty.
		mCateDataList = new ArrayList<IssueCategoryItem>();
		ArrayList<ArticleCate> articleCateList = ResourceCenter.getInstance()
				.getArticleCategory();
		if (languageType.equals(LanguageType.ZH)) {
			for (ArticleCate articleCate : articleCateList) {
				// 间接弱引用
				final WeakReference<Bitmap> tmpIcon = new WeakReference<Bitmap>(
						ResourceCenter.getInstance().getArticleCategoryIcon(
								articleCate.category));
				mCateDataList.add(new IssueCategoryItem(articleCate.titleTW,
						tmpIcon.get(), articleCate));
			}
		} else if (languageType.equals(LanguageType.IN)) {
			for (ArticleCate articleCate : articleCateList) {
				// 间接弱引用
				final WeakReference<Bitmap> tmpIcon = new WeakReference<Bitmap>(
						ResourceCenter.getInstance().getArticleCategoryIcon(
								articleCate.category));
				mCateDataList.add(new IssueCategoryItem(articleCate.titleEn,
						tmpIcon.get(), articleCate));
			}
		}
	}

	/**
	 * 同步显示分类
	 */
	private void syncArticleCategory() {
		DataService.getInstance(mContext)
				.getArticleCate(IssueActivity.this);
	}

	private void initCategoryDialog() {
		if(getLayoutInflater()!=null){
		// Runs each time categories arrive and inflates a fresh list view and adapter over
		// mCateDataList, so initSpinnerData must run before it.
		ViewGroup listView2 = (ViewGroup)getLayoutInflater().inflate(R.layout.layout_issue_category_list, null);
		mCategoryListView = (ListView)listView2.findViewById(R.id.listView);
		mIssueCategoryAdapter = new IssueCategoryAdapter(this, mCateDataList);
		mCategoryListView.setAdapter(mIssueCategoryAdapter);

		ArrayList<ArticleCate> articleCateList = ResourceCenter.getInstance()
				.getArticleCategory();
		// Shows the title, in the current language, of the entry whose key equals
		// mCurrentCategory. If no entry matches, the text set earlier stays.
		for (ArticleCate articleCate : articleCateList) {
			if (articleCate.category.equals(mCurrentCategory)) {
				LanguageType languageType = ResourceCenter.getInstance()
						.getAppCurrentLanguage();
				if (languageType.equals(LanguageType.ZH)) {
					mSpinnerTextView.setText(articleCate.titleTW);
				} else if (languageType.equals(LanguageType.IN)) {
					mSpinnerTextView.setText(articleCate.titleEn);
				}
			}
		}
		// 设置点击打开分类列表监听
		mSpinnerDock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new dialog is created on every click around the current mCategoryListView.
				// mAlertDialog keeps the latest one so the item listener can dismiss it.
				mAlertDialog = EECDialogFactory.createDialog(IssueActivity.this,
						mCategoryListView,
						IssueActivity.this.getResources().getString(
								R.string.issue_category));
				mAlertDialog.show();
			}
		});
		// 设置列表选项点击监听
		mIssueCategoryAdapter
				.setIssueCategoryItemClickListener(new IssueCategoryAdapter.IssueCategoryItemClickListener() {

					@Override
					public void onItemClick(int position) {
						// position indexes mCateDataList, the same list this adapter was built on.
						handleCategoryChange(mCateDataList.get(position));
						mAlertDialog.dismiss();
					}
				});
		}
	}

	/**
	 * 初始化右侧工具栏
	 */
	private void initRightToolbarView(LayoutInflater layoutinflater) {
		// 初始化视图
		mRightToolBarView = (ViewGroup) layoutinflater.inflate(
				LAYOUT_RIGHT_TOOLBAR, null);
		mSearchBtn = (ImageView) mRightToolBarView
				.findViewById(R.id.id_issue_search);
		mNewIssueBtn = (ImageView) mRightToolBarView
				.findViewById(R.id.id_issue_new);

		// 添加搜索按钮监听
		mSearchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				handleSearchClicked();
			}
		});

		// 新问题菜单
		mNewIssueBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// 创建新问题
				startNewIssueActivity();
			}
		});
	}

	/**
	 * 搜索按钮按下处理
	 */
	private void handleSearchClicked() {
		// Built on the first click and then reused, so its spinner keeps the category list that
		// existed at that time.
		if (mSearchDialog == null) {
			ArticleCate category = null;
			ArrayList<ArticleCate> articleCateList = ResourceCenter
					.getInstance().getArticleCategory();
			// The default search category is the entry keyed ALL. With no such entry it stays
			// null, and with several the last one wins.
			for (ArticleCate articleCate : articleCateList) {
				if (articleCate.category.equals(ALL_CATEGORY)) {
					category = articleCate;
				}
			}
			mIssueSearchInfo = new IssueSearchInfo(null, category);
			mSearchDialogContentView = (ViewGroup) getLayoutInflater().inflate(
					R.layout.layout_issue_search_dialog_content, null);
			mSearchSpinner = (Spinner) mSearchDialogContentView
					.findViewById(R.id.issue_search_spinner);
			IssueDoSearchAdapter searchAdapter = new IssueDoSearchAdapter(
					IssueActivity.this,
					R.layout.layout_spinner_item_white, mCateDataList);
			searchAdapter
					.setDropDownViewResource(R.layout.layout_spinner_dropdown_item_white);
			mSearchSpinner.setAdapter(searchAdapter);
			mSearchSpinner
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int pos, long id) {
							IssueCategoryItem item = (IssueCategoryItem) parent
									.getAdapter().getItem(pos);
							// Each selection overwrites the category in the shared search info,
							// which the GO button later sends.
							mIssueSearchInfo.category = item.category;
						}

						@Override
						public void onNothingSelected(AdapterView<?> adapter) {
						}
					});
			mSearchEditText = (EditText) mSearchDialogContentView
					.findViewById(R.id.issue_search_edittext);
			mGoSearchBtn = (ImageView) mSearchDialogContentView
					.findViewById(R.id.issue_search_imageview);
			mGoSearchBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The length check is on the raw text. The trimmed text is URL-encoded as
					// UTF-8 before it is stored as the keyword.
					if (mSearchEditText.getText().length() > 0) {
						try {
							mIssueSearchInfo.keyword = URLEncoder.encode(
									mSearchEditText.getText().toString().trim(),
									"utf-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
							// On an encoding failure no search starts and the dialog stays open.
							return;
						}
						Log.d("IssueSearch", "issue search keyword = "
								+ mIssueSearchInfo.keyword);
						handleGoSearchClicked(mIssueSearchInfo);
					} else {
						Toast.makeText(
								mContext,
								mContext.getResources().getString(
										R.string.issue_search_keyword_empty),
								Toast.LENGTH_SHORT).show();
					}
				}
			});
			// 创建对话框
			mSearchDialog = EECDialogFactory.createDialog(this,
					mSearchDialogContentView,
					getResources().getString(R.string.gen_search));
		}

		mSearchDialog.show();

	}

	/**
	 * 点击Go 搜索时处理
	 */
	private void handleGoSearchClicked(IssueSearchInfo searchInfo) {
		// The dialog is only dismissed, not rebuilt, so its keyword and category remain for the
		// next search.
		mSearchDialog.dismiss();
		// 启动关键字搜索
		startIssueSearchResultActivity(searchInfo);
	}

	/**
	 * 启动搜索问题结果界面
	 * 
	 * @param argument
	 *            问题搜索信息类
	 */
	private void startIssueSearchResultActivity(IssueSearchInfo argument) {
		// A null argument starts nothing.
		if (argument != null) {
			Intent intent = new Intent();
			intent.setClass(IssueActivity.this, SearchIssueResultActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("com.index.ser.issue.searchinfo",
					argument);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	/**
	 * 启动创建新问题界面
	 */
	private void startNewIssueActivity() {
		// 创建 Intent
		Intent intent = new Intent();
		intent.setClass(IssueActivity.this, NewIssueActivity.class);
		// 创建 Bundle 并放入数据
		Bundle bundle = new Bundle();
		intent.putExtras(bundle);
		// Request code 1007 identifies this screen's result in onActivityResult. The bundle it
		// carries is empty.
		startActivityForResult(intent, 1007);
	}

	/**
	 * 启动问题详情界面
	 */
	private void startIssueDetailResultActivity(IssueItem issueItem) {
		// 创建 Intent
		Intent intent = new Intent();
		intent.setClass(IssueActivity.this, IssueContentViewerActivity.class);
		// 创建 Bundle 并放入数据
		Bundle bundle = new Bundle();
		bundle.putSerializable("com.index.ser.issue.item", issueItem);
		intent.putExtras(bundle);
		// Request code 1010 identifies the detail screen's result. The first visible row is saved
		// so the list can scroll back to it after the reload.
		startActivityForResult(intent, 1010);
		isReviewIssueDetail = true;
		mLastPosition = mFirstVisibleItem;
	}

	public void onResume() {
		super.onResume();
		// The bar is shown before categories are fetched. The list refresh runs only when they
		// arrive, and the error callback does nothing, so no list is requested in that case.
		mProgressbar.setVisibility(View.VISIBLE);
		DataService.getInstance(mContext).getArticleCate(
				new ArticleDataAgent.GetArticleCateCallback() {
					@Override
					public void onGetArticleCateOK(
							ArrayList<ArticleCate> articleCateList) {
						ResourceCenter.getInstance().setArticleCategory(
								articleCateList);
						initSpinnerData();
						initCategoryDialog();
						refreshArticleList();
					}

					@Override
					public void onGetArticleCateError(EECError error) {
					}
				});
	}

	/**
	 * Android calls this before onResume, so the flags and category set here shape the reload that
	 * onResume's category callback starts.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1007
				&& resultCode == Activity.RESULT_OK) {
			isCreateNewIssue = true;
			// Switches back to the first category entry's title and to the ALL key.
			mSpinnerTextView.setText(mCateDataList.get(0).title);
			hasMoreData = true;
			isRefreshList = false;
			mCurrentCategory = ALL_CATEGORY;
		}
		// Resets only when the list was at its top. Otherwise the category and position are kept.
		// isReviewIssueDetail stays set in both cases, for refreshArticleList.
		if (requestCode == 1010 && (resultCode == Activity.RESULT_OK)
			    && mFirstVisibleItem == 0) {
			isRefreshList = false;
			mSpinnerTextView.setText(mCateDataList.get(0).title);
			hasMoreData = true;
			mCurrentCategory = ALL_CATEGORY;
			mLastPosition = 0;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Handles three cases. At the top with no pending return, it reloads the first page; the first
	 * condition rules out the other two cases. After a new issue, it reloads the first page of the
	 * current category. After a detail screen, it reloads from offset 0 as many rows as were
	 * shown, so 23 shown rows become a request for 23 at offset 0, and the row being restored
	 * still exists.
	 */
	private void refreshArticleList() {
		if (mFirstVisibleItem == 0 && !isCreateNewIssue
				&& !isReviewIssueDetail) {
			mLastPosition = 0;
			hasMoreData = true;
			if (mAdapter != null) {
				mAdapter.cleanData();
				mAdapter.notifyDataSetChanged();
			}
			requestArticleList(mCurrentCategory,
					mLastPosition, MAX_REQUEST_COUNT);
		}
		if (isCreateNewIssue) {
			isCreateNewIssue = false;
			mLastPosition = 0;
			// mAdapter may still be null if no list was loaded before the new issue screen opened.
			if (mAdapter != null) {
				mAdapter.cleanData();
				mAdapter.notifyDataSetChanged();
			}
			mProgressbar.setVisibility(View.VISIBLE);
			requestArticleList(mCurrentCategory,
					mLastPosition, MAX_REQUEST_COUNT);
		}
		if (isReviewIssueDetail) {
			// With no adapter nothing was shown, so nothing is reloaded and the flag stays set.
			if(mAdapter == null){
				return;
			}
			int count = mAdapter.getCount();
			mAdapter.cleanData();
			mAdapter.notifyDataSetChanged();
			mProgressbar.setVisibility(View.VISIBLE);
			requestArticleList(mCurrentCategory,
					0, count);
		}
	}

	/**
	 * Each request takes a new id from mListRequestId. Both callbacks compare it with the counter
	 * when they fire.
	 */
	private void requestArticleList(String category, int lastPosition, int pagePerRequest){
		mProgressbar.setVisibility(View.VISIBLE);
		// While isRefreshList is true, only a request from offset 0 is sent; it replaces the pending
		// one, whose reply is then dropped. The progress bar is made visible above either way.
		if(!isRefreshList || lastPosition == 0){
			isRefreshList = true;
			final int requestId = ++mListRequestId;
			GetArticleListRequestParam param =   new GetArticleListRequestParam(category, lastPosition, pagePerRequest);
			DataService.getInstance(mContext).getArticleList(param, new ArticleDataAgent.GetArticleListCallback() {
				@Override
				public void onGetArticleListOK(GetArticleListRequestParam p, ArrayList<IssueItem> issueList) {
					if (requestId == mListRequestId) {
						IssueActivity.this.onGetArticleListOK(p, issueList);
					}
				}

				@Override
				public void onGetArticleListError(GetArticleListRequestParam p, EECError error) {
					if (requestId == mListRequestId) {
						IssueActivity.this.onGetArticleListError(p, error);
					}
				}
			});
		}
	}
	
	/**
	 * Resetting isRefreshList and using offset 0 lets the new category's request pass the gate in
	 * requestArticleList even while another request is pending. Its new id causes the older reply
	 * to be dropped.
	 */
	private void handleCategoryChange(IssueCategoryItem categoryItem) {
			isChageCategory = true;
			mSpinnerTextView.setText(categoryItem.title);
			mCurrentCategory = categoryItem.category.category;
			hasMoreData = true;
			isRefreshList = false;

			mLastPosition = 0;
			if (mAdapter != null) {
				mAdapter.cleanData();
				mAdapter.notifyDataSetChanged();
			}
			mProgressbar.setVisibility(View.VISIBLE);
			requestArticleList(categoryItem.category.category,
					mLastPosition, MAX_REQUEST_COUNT);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Each time scrolling stops, the categories are fetched again, and their arrival rebuilds
		// the picker and its dialog content.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			syncArticleCategory();
			// Bottom test: with 10 rows and 7 visible, the list is at the bottom when row 3 is
			// first. A list that fits on screen, such as 5 rows all visible with row 0 first, also
			// passes, so it pages before the top case is checked.
			if (mFirstVisibleItem == (mTotalItemCount - mVisibleItemCount) && hasMoreData) {
			   mProgressbar.setVisibility(View.VISIBLE);
			   // mAdapter is null until the first page has arrived.
			   mLastPosition = mAdapter != null ? mAdapter.getCount() : 0;
			   requestArticleList(mCurrentCategory, mLastPosition, MAX_REQUEST_COUNT);
			} else if (mFirstVisibleItem == 0) {
				hasMoreData = true;
				mProgressbar.setVisibility(View.VISIBLE);
				mLastPosition = 0;
				requestArticleList(mCurrentCategory,
						mLastPosition, MAX_REQUEST_COUNT);
				mAdapter.cleanData();
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onGetArticleListOK(GetArticleListRequestParam param, ArrayList<IssueItem> issueList) {
			// Cleared before the null check, so a null list does not leave later page requests
			// blocked by the gate.
			isRefreshList = false;
			if (mIssueListView == null || issueList == null) {
				return;
			} 
			// Fewer than MAX_REQUEST_COUNT items is taken to mean the server has no further pages,
			// so scrolling to the bottom stops requesting more. A full page leaves paging enabled.
			if (issueList.size() < MAX_REQUEST_COUNT) {
				hasMoreData = false;
				if (mProgressbar.getVisibility() == View.VISIBLE) {
					mProgressbar.setVisibility(View.INVISIBLE);
				}
			} else {
				hasMoreData = true;
				if (mProgressbar.getVisibility() == View.VISIBLE) {
					mProgressbar.setVisibility(View.INVISIBLE);
				}
			}
			// The adapter is created from the first reply that arrives, so any code that runs
			// earlier has to cope with it being null.
			if (mAdapter == null) {
				mAdapter = new IssueListAdapter(mContext);
				mAdapter.updateData(issueList);
				mIssueListView.setAdapter(mAdapter);
			} else {
				mAdapter.updateData(issueList);
				mAdapter.notifyDataSetChanged();
			}
			// After a detail return the list was rebuilt from offset 0, so the saved first row can
			// be selected again.
			if(isReviewIssueDetail){
				isReviewIssueDetail = false;
				mIssueListView.setSelection(mLastPosition);
			}
	}

	@Override
	public void onGetArticleListError(GetArticleListRequestParam param, EECError error) {
			// On error the list is left as it was. Only the progress bar is hidden and the
			// pending flag is cleared.
			isRefreshList = false;
			if (mProgressbar.getVisibility() == View.VISIBLE) {
				mProgressbar.setVisibility(View.INVISIBLE);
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
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		// A click before any page has arrived does nothing, and a null item opens nothing either.
		if (mAdapter != null) {
			IssueItem item = mAdapter.getItem(position);
			if (item != null) {
				startIssueDetailResultActivity(item);
			}
		}
	}

	@Override
	public void onGetArticleCateOK(ArrayList<ArticleCate> articleCateList) {
		// Stores the categories in the ResourceCenter singleton, then rebuilds the picker data and
		// the dialog in that order, because the dialog's adapter wraps mCateDataList.
		ResourceCenter.getInstance().setArticleCategory(articleCateList);
		initSpinnerData();
		initCategoryDialog();
	}

	@Override
	public void onGetArticleCateError(EECError error) {
		// Only shows a toast; the picker keeps whatever content it had.
		Toast.makeText(mContext, R.string.issue_category_download_error, Toast.LENGTH_SHORT).show();
	}

}
