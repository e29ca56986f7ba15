/*
 * Shows paged article search results for a keyword and category passed in the launching intent.
 * The screen first fetches article categories, and only when they arrive does it build the
 * category list, bind the views and request the first page. Each reply reaches onSearchArticleOK,
 * which appends to mDataList and refreshes the adapter. Stopping a scroll at the bottom asks for
 * the next page, starting at the current item count. Picking another category in the dialog resets
 * paging, clears the list and starts a new search, and replies whose category no longer matches
 * mCurrentCategory are ignored.
 */
package index.chat.activity.issue.search;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import index.chat.R;
import index.chat.activity.issue.adapter.IssueCategoryAdapter;
import index.chat.activity.issue.adapter.IssueCategoryItem;
import index.chat.activity.issue.adapter.IssueSearchAdapter;
import index.chat.activity.issue.detail.IssueContentViewerActivity;
import index.chat.base.EECFullScreenActivity;
import index.chat.base.ResourceCenter;
import index.chat.data.LanguageType;
import index.chat.data.issue.ArticleCate;
import index.chat.data.issue.IssueItem;
import index.chat.data.issue.IssueSearchInfo;
import index.chat.dataAgent.ArticleDataAgent;
import index.chat.dataAgent.core.EECError;
import index.chat.dataAgent.core.requestParam.SearchArticleRequestParam;
import index.chat.service.DataService;
import index.chat.widget.dialog.EECDialogFactory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SearchIssueResultActivity extends EECFullScreenActivity implements ArticleDataAgent.SearchArticleCallback,
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener, ArticleDataAgent.GetArticleCateCallback {
    private View mContentRootView;
    private ViewGroup mSpinnerDock;
    private TextView mSpinnerTextView;
    private ListView mCategoryListView;
    private ListView mIssueListView;
    private TextView mNoSearchResultHint;

    private static final int ID_ISSUE_LIST_VIEW = R.id.id_issue_search_issue_listView;
    private static final int ID_SPINNER_DOCK = R.id.id_issue_search_spinner_dock;
    private static final int ID_CATEGORY_VIEW = R.id.id_issue_search_category_view;
    private static final int ID_SEARCH_NO_RESULT_HINT = R.id.id_issue_search_no_result_hint;

    /**
     * Page size for category changes, initListView and scroll paging. A reply with fewer items
     * than this ends paging.
     */
    private static final int MAX_SEARCH_REQUEST_COUNT = 10;
    /**
     * Initial value only; requestDefaultData replaces it with the searched category before the
     * first request goes out.
     */
    private static final String ALL_CATEGORY = "ALL";

    private Dialog mAlertDialog;
    private IssueSearchInfo mSearchInfo;
    /**
     * Category whose results are on screen. onSearchArticleOK compares each reply's param.category
     * against it so that replies for an earlier category are dropped.
     */
    private String mCurrentCategory = ALL_CATEGORY;

    /**
     * Gates scroll paging. It is cleared when a page returns fewer than MAX_SEARCH_REQUEST_COUNT
     * items and set back to true on every category change.
     */
    private boolean hasMore = true;
    private ProgressDialog mProgressDialog;
    private IssueSearchAdapter mIssueSearchAdapter = null;

    SearchArticleRequestParam mRequestParam;
    IssueCategoryAdapter mIssueCategoryAdapter;

    ArrayList<IssueCategoryItem> mCateDataList;
    /**
     * Accumulated results bound to mIssueSearchAdapter. While it is null, the next accepted reply
     * builds a fresh list and adapter instead of appending.
     */
    private ArrayList<IssueItem> mDataList;
    ArrayList<IssueItem> mIssueDataList;

    @Override
    protected View getContentView() {
        mContentRootView = getLayoutInflater().inflate(R.layout.layout_issue_search,
                null);
        return mContentRootView;
    }

    @Override
    protected String getEECTitle() {
        return getResources().getString(R.string.issue_search_result);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle data = getIntent().getExtras();
        mSearchInfo = (IssueSearchInfo) data.getSerializable("com.index.ser.issue.searchinfo");

        // Without search info no categories are fetched, so initView never runs and no results are
        // requested.
        if (mSearchInfo != null) {
            // View binding waits for this fetch and happens in onGetArticleCateOK.
            syncArticleCategory();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initView() {

        mIssueListView = (ListView)mContentRootView.findViewById(ID_ISSUE_LIST_VIEW);
        mSpinnerDock = (ViewGroup)mContentRootView.findViewById(ID_SPINNER_DOCK);
        mSpinnerTextView = (TextView) mContentRootView.findViewById(ID_CATEGORY_VIEW);
        mNoSearchResultHint = (TextView) mContentRootView.findViewById(ID_SEARCH_NO_RESULT_HINT);

        // Only ZH and IN set a title; for any other language the spinner text keeps whatever the
        // layout gives it.
        LanguageType lan = ResourceCenter.getInstance().getAppCurrentLanguage();
        if (lan.equals(LanguageType.ZH)) {
            mSpinnerTextView.setText(mSearchInfo.category.titleTW);
        } else if (lan.equals(LanguageType.IN)) {
            mSpinnerTextView.setText(mSearchInfo.category.titleEn);
        }

        mIssueListView.setOnScrollListener(this);
        mIssueListView.setOnItemClickListener(this);

        // initCategoryDialog uses mSpinnerDock found above and mCateDataList, which
        // onGetArticleCateOK fills through initSpinner before calling this method.
        initCategoryDialog();
    }

    private void syncArticleCategory() {
        DataService.getInstance(this.mContext).getArticleCate(this);
    }

    /**
     * Builds one IssueCategoryItem per cached ArticleCate, with the title in the current language
     * plus its icon. For languages other than ZH and IN the list stays empty.
     */
    private void initSpinner() {
        mCateDataList = new ArrayList<IssueCategoryItem>();

        // Category array
        LanguageType lan = ResourceCenter.getInstance().getAppCurrentLanguage();
        mCateDataList = new ArrayList<IssueCategoryItem>();
        ArrayList<ArticleCate> cateList = ResourceCenter.getInstance().getArticleCategory();

        if (lan.equals(LanguageType.ZH)) {
            for (ArticleCate cate : cateList) {
                WeakReference<Bitmap> bitmap = new WeakReference<Bitmap>(ResourceCenter.getInstance().getArticleCategoryIcon(cate.category));
                mCateDataList.add(new IssueCategoryItem(cate.titleTW, bitmap.get(), cate));
            }
        } else if (lan.equals(LanguageType.IN)) {
            for (ArticleCate cate : cateList) {
                WeakReference<Bitmap> bitmap = new WeakReference<Bitmap>(ResourceCenter.getInstance().getArticleCategoryIcon(cate.category));
                mCateDataList.add(new IssueCategoryItem(cate.titleEn, bitmap.get(), cate));
            }
        }
    }

    /**
     * The adapter is bound to mCateDataList, so initSpinner must run before this. A tap on the
     * spinner dock shows the list in mAlertDialog; a row click switches category and dismisses it.
     */
    private void initCategoryDialog() {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.layout_issue_category_list, null);

        mCategoryListView = (ListView) layout.findViewById(R.id.listView);
        mIssueCategoryAdapter = new IssueCategoryAdapter(this, mCateDataList);
        mCategoryListView.setAdapter(mIssueCategoryAdapter);
        mSpinnerDock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is built on every tap around the same mCategoryListView, and
                // mAlertDialog keeps the latest one so the row click can dismiss it.
                mAlertDialog = EECDialogFactory.createDialog(SearchIssueResultActivity.this, mCategoryListView,
                        getResources().getString(R.string.issue_category));
                mAlertDialog.show();
            }
        });
        mIssueCategoryAdapter.setIssueCategoryItemClickListener(new IssueCategoryAdapter.IssueCategoryItemClickListener() {
            @Override
            public void onItemClick(int position) {
                handleCategoryChange(mCateDataList.get(position));
                // Rows can only be clicked while the dialog is showing, so mAlertDialog is set by
                // then.
                mAlertDialog.dismiss();
            }
        });
    }

    private void initListView() {
        SearchArticleRequestParam param = new SearchArticleRequestParam(mSearchInfo.category.category, mSearchInfo.keyword, 0, MAX_SEARCH_REQUEST_COUNT);
        DataService.getInstance(null).searchArticle(param, this);
    }

    private void handleCategoryChange(IssueCategoryItem cate) {
        // Set before the request goes out so its reply matches, while pending replies for the
        // previous category fail the check in onSearchArticleOK.
        mCurrentCategory = cate.category.category;
        hasMore = true;
        mProgressDialog = ProgressDialog.show(mContext, "",
                mContext.getResources().getString(R.string.issue_search_issue), true);
        mSpinnerTextView.setText(cate.title);
        SearchArticleRequestParam param = new SearchArticleRequestParam(cate.category.category, mSearchInfo.keyword, 0, MAX_SEARCH_REQUEST_COUNT);
        DataService.getInstance(null).searchArticle(param, this);
        // With the list nulled, the next accepted reply builds a new list and adapter rather than
        // appending to the old category's items.
        mDataList = null;
    }

    private void startIssueDetailResultActivity(IssueItem item) {
        Intent intent = new Intent();
        intent.setClass(this, IssueContentViewerActivity.class);
        Bundle data = new Bundle();
        data.putSerializable("com.index.ser.issue.item", item);
        intent.putExtras(data);
        startActivity(intent);
    }

    private void requestDefaultData() {
        if (mSearchInfo != null) {
            mCurrentCategory = mSearchInfo.category.category;
            // The first page asks for 20 items. If all 20 come back, hasMore stays true, and the
            // next scroll request uses offset 20 with a count of 10.
            mRequestParam = new SearchArticleRequestParam(mSearchInfo.category.category, mSearchInfo.keyword, 0, 20);
            DataService.getInstance(this).searchArticle(mRequestParam, this);
        }
    }

    @Override
    public void onSearchArticleOK(SearchArticleRequestParam param, ArrayList<IssueItem> DataList) {
        // A late reply for a category no longer shown is dropped.
        if (!param.category.equals(mCurrentCategory)) {
            return;
        }
        // A page of fewer than 10 results marks the end, so later scroll-to-bottom events send no
        // more requests. This check dereferences DataList before the null test below.
        if (DataList.size() < MAX_SEARCH_REQUEST_COUNT) {
            hasMore = false;
        }

        if (DataList != null) {
            if (mDataList == null) {
                // The reply is copied into a new list, and later pages are appended to that list.
                mDataList = new ArrayList<IssueItem>(DataList);
                mIssueSearchAdapter = new IssueSearchAdapter(mContext, mDataList);
                mIssueListView.setAdapter(mIssueSearchAdapter);
            } else {
                for (IssueItem item : DataList) {
                    mDataList.add(item);
                }

                // Pages stay in arrival order. For example, two 10-item pages give 20 rows, and
                // the next request starts at offset 20.
                mIssueSearchAdapter.updateData(mDataList);

                mIssueSearchAdapter.notifyDataSetChanged();
            }

            // The hint shows only when the accumulated list is empty, for example when the first
            // page returns zero items.
            if (mDataList.size() == 0) {
                mNoSearchResultHint.setVisibility(View.VISIBLE);
            } else {
                mNoSearchResultHint.setVisibility(View.GONE);
            }
        }

        // A stale reply returns before reaching this point, so the progress dialog stays up until
        // the reply for the current category arrives.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    @Override
    public void onSearchArticleError(SearchArticleRequestParam param,
                                     EECError error) {
        // Errors only close the progress dialog. The list and hasMore are unchanged, so stopping
        // at the bottom again requests the same offset.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    // ############## Implement OnScrollListener ##############
    private int mFirstVisibleItem = 0;
    /**
     * These values are refreshed by onScroll and read when scrolling stops.
     */
    private int mVisibleItemCount = 0;
    private int mTotalItemCount = 0;

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            // The list is at the bottom when the first visible index equals total minus visible.
            // For example, with 20 rows and 8 visible, the first visible index must be 12.
            if (mFirstVisibleItem == mTotalItemCount - mVisibleItemCount) {
                // A null list means no page has loaded yet, and the size check skips a list
                // holding exactly one item. The next page's offset is the current item count.
                if (hasMore && mDataList != null && mDataList.size() - 1 != 0) {
                    mProgressDialog = ProgressDialog.show(mContext, "",
                            mContext.getResources().getString(R.string.issue_get_more), true);
                    SearchArticleRequestParam param = new SearchArticleRequestParam(mCurrentCategory, mSearchInfo.keyword, mDataList.size(), MAX_SEARCH_REQUEST_COUNT);
                    DataService.getInstance(mContext).searchArticle(param, this);
                }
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
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // The adapter is null until the first page arrives, so taps before then do nothing.
        if (mIssueSearchAdapter != null) {
            startIssueDetailResultActivity((IssueItem) mIssueSearchAdapter
                    .getItem(position));
        }
    }

    @Override
    public void onGetArticleCateOK(ArrayList<ArticleCate> cateList) {
        // Categories are cached first because initSpinner reads them back from ResourceCenter.
        ResourceCenter.getInstance().setArticleCategory(cateList);
        // The order matters: mCateDataList must exist before initView binds the category adapter,
        // and requestDefaultData comes last so the views exist when its reply arrives.
        initSpinner();
        initView();
        requestDefaultData();
    }

    /**
     * Failure does nothing, leaving the views unbound and no results requested.
     */
    @Override
    public void onGetArticleCateError(EECError error) {

    }
}
