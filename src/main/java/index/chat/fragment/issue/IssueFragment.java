/*
 * Shows a paged list of issues fetched through DataService, filtered by a category picked from a
 * dialog, with toolbar buttons that open a search dialog and a new-issue screen. Categories arrive
 * first: the fetched list is stored in ResourceCenter, turned into localized items by
 * initSpinnerData, and wired into the category dialog by initCategoryDialog; onResume does this
 * and then calls refreshArticleList. Pages of MAX_REQUEST_COUNT rows are requested by
 * requestArticleList, which drops any reply whose serial is not the latest, and are appended to
 * IssueListAdapter in onGetArticleListOK. The flags isCreateNewIssue and isReviewIssueDetail are
 * set around child activities and decide whether the next refresh restarts from row zero or
 * reloads the rows already shown.
 */
package index.chat.fragment.issue;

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
import index.chat.base.ResourceCenter;
import index.chat.data.LanguageType;
import index.chat.data.issue.ArticleCate;
import index.chat.data.issue.IssueItem;
import index.chat.data.issue.IssueSearchInfo;
import index.chat.dataAgent.ArticleDataAgent;
import index.chat.dataAgent.core.EECError;
import index.chat.dataAgent.core.requestParam.GetArticleListRequestParam;
import index.chat.fragment.MainChildFragment;
import index.chat.service.DataService;
import index.chat.widget.dialog.EECDialogFactory;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;

public class IssueFragment extends MainChildFragment implements ArticleDataAgent.GetArticleListCallback, AbsListView.OnScrollListener, AdapterView.OnItemClickListener,ArticleDataAgent.GetArticleCateCallback{

    /**
     * Page size for normal requests, and the end-of-data threshold in onGetArticleListOK: a reply
     * shorter than this clears hasMoreData.
     */
    private static final int MAX_REQUEST_COUNT = 10;
    private static final int LAYOUT_ISSUE_LIST = R.layout.fragement_issue_list;
    private static final int LAYOUT_RIGHT_TOOLBAR = R.layout.layout_fragment_issue_list_right_toolbar;
    private static final int ID_ISSUE_LIST_VIEW = R.id.issue_listView;
    private static final int ID_CATEGORY_VIEW = R.id.category_view;
    private static final int ID_PROGRESSBAR = R.id.id_issue_list_progressbar;
    private static final int ID_ISSUE_LIST_TITLE_BAR = R.id.id_issue_list_title_bar;
    /**
     * Category key for the unfiltered list; it is the starting and reset value of
     * mCurrentCategory.
     */
    private static final String ALL_CATEGORY = "ALL";

    private ViewGroup mRootView;
    private ViewGroup mRightToolBarView;
    private ListView mIssueListView;
    private ListView mCategoryListView;
    private ProgressBar mProgressbar = null;
    private RelativeLayout mIssueListTitleBar;

    private Dialog mAlertDialog;

    /**
     * While false, reaching the bottom of the list requests nothing more; a top-of-list reload, a
     * category change or a reset sets it again.
     */
    private boolean hasMoreData = true;

    /**
     * Last values reported by onScroll; onScrollStateChanged uses all three to detect the bottom,
     * and several methods treat mFirstVisibleItem == 0 as "list is at the top".
     */
    private int mFirstVisibleItem = 0;
    private int mVisibleItemCount = 0;
    private int mTotalItemCount = 0;
    private ViewGroup mSearchDialogContentView = null;
    private ImageView mSearchBtn;
    private ImageView mNewIssueBtn;
    private ImageView mGoSearchBtn;
    private Dialog mSearchDialog;

    private EditText mSearchEditText;
    private Spinner mSearchSpinner;

    private IssueSearchInfo mIssueSearchInfo = null;

    private TextView mSpinnerTextView;
    /**
     * Localized category items built by initSpinnerData and shared by the category dialog adapter,
     * the search spinner adapter and onActivityResult, which reads index 0 for the reset label.
     */
    ArrayList<IssueCategoryItem> mCateDataList;
    private ViewGroup mSpinnerDock;
    IssueCategoryAdapter mIssueCategoryAdapter;
    /**
     * When true, requestArticleList sends nothing but still shows the progress bar; in this class
     * it is only ever assigned false.
     */
    private boolean isRefreshList = false;

    private boolean isChageCategory = false;

    /**
     * Set when a child activity is started or returns, and consumed by refreshArticleList on the
     * following resume.
     */
    private boolean isCreateNewIssue = false;
    private boolean isReviewIssueDetail = false;




    /**
     * Start index for the next page request; after opening a detail view it also holds the first
     * visible row, which is restored with setSelection once the reload arrives.
     */
    private int mLastPosition = 0;
    private IssueListAdapter mAdapter = null;

    /**
     * Incremented for every request sent; each callback compares its captured serial with this
     * value, so only the newest request can update the list or clear isRequestPending.
     */
    private int mRequestSerial = 0;
    private boolean isRequestPending = false;

    String mCurrentCategory = ALL_CATEGORY;



    public IssueFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the XML root's layout parameters are not resolved against
        // the container.
        mRootView = (ViewGroup) inflater.inflate(LAYOUT_ISSUE_LIST, null);
        mIssueListView = (ListView) mRootView.findViewById(ID_ISSUE_LIST_VIEW);
        mSpinnerDock = (ViewGroup)mRootView.findViewById(R.id.spinner_dock);
        mSpinnerTextView = (TextView)mRootView.findViewById(ID_CATEGORY_VIEW);
        mIssueListTitleBar = (RelativeLayout) mRootView.findViewById(ID_ISSUE_LIST_TITLE_BAR);


        // Generic label shown until initCategoryDialog replaces it with the current category's
        // localized title.
        mSpinnerTextView.setText(mContext.getResources().getString(R.string.issue_cate));

        mProgressbar = (ProgressBar) mRootView.findViewById(ID_PROGRESSBAR);

        mIssueListView.setOnScrollListener(this);
        mIssueListView.setOnItemClickListener(this);

        // Must run after mIssueListTitleBar has been looked up above.
        resizeViews();

        // Asynchronous; its reply comes back to onGetArticleCateOK on this fragment, which
        // rebuilds the category UI without loading the list.
        syncArticleCategory();

        initRightToolbarView(inflater);



        return mRootView;
    }

    @Override
    public void onDestroy() {
        // Clears the rows and drops the adapter, so a later onGetArticleListOK would build a new
        // one.
        if (mAdapter != null) {
            mAdapter.cleanData();
            mAdapter = null;
        }

        super.onDestroy();
    }

    @Override
    protected boolean onBackPressed() {
        return false;
    }

    private void resizeViews(){
        // Title bar gets one sixteenth of the screen height, e.g. 1920 px gives 120 px; the params
        // are changed in place before the root is attached, so the first layout uses them.
        int screenH = ResourceCenter.getInstance().getScreenHeight();
        int topH = screenH/16;

        LinearLayout.LayoutParams issueTopParam = (LinearLayout.LayoutParams) mIssueListTitleBar.getLayoutParams();
        issueTopParam.height = topH;
    }


    /**
     * One item per category from ResourceCenter, titled with titleTW for ZH or titleEn for IN; for
     * any other language the list is left empty. The icon is read back from its weak reference at
     * once, so the item receives the bitmap itself.
     */
    private void initSpinnerData(){
        LanguageType lt = ResourceCenter.getInstance().getAppCurrentLanguage();

        mCateDataList = new ArrayList<IssueCategoryItem>();

        ArrayList<ArticleCate> cateList = ResourceCenter.getInstance().getArticleCategory();

        if(lt.equals(LanguageType.ZH)){
            for (ArticleCate ac: cateList){
                WeakReference<Bitmap> tempIcon = new WeakReference<>(ResourceCenter.getInstance().getArticleCategoryIcon(ac.category));
                mCateDataList.add(new IssueCategoryItem(ac.titleTW,tempIcon.get(),ac));
            }
        }
        else if(lt.equals(LanguageType.IN)){
            for (ArticleCate ac: cateList){
                WeakReference<Bitmap> tempIcon = new WeakReference<>(ResourceCenter.getInstance().getArticleCategoryIcon(ac.category));
                mCateDataList.add(new IssueCategoryItem(ac.titleEn,tempIcon.get(),ac));
            }
        }
    }

    private void syncArticleCategory(){
        DataService.getInstance(mContext).getArticleCate(this);
    }


    /**
     * Does nothing when the fragment is not attached. Each call inflates a new list view and
     * adapter, so every category fetch replaces the dialog's content and listeners.
     */
    private void initCategoryDialog(){
        if (getActivity() == null || getActivity().getLayoutInflater() == null)
            return;
        mCategoryListView = (ListView)getActivity().getLayoutInflater().inflate(R.layout.layout_issue_category_list, null).findViewById(R.id.listView);

        mIssueCategoryAdapter = new IssueCategoryAdapter(getContext(), mCateDataList);
        mCategoryListView.setAdapter(mIssueCategoryAdapter);

        ArrayList<ArticleCate> cateList = ResourceCenter.getInstance().getArticleCategory();

        // Sets the dock label to the localized title of the current category; if no category
        // matches, the label is left as it was.
        for (ArticleCate ac: cateList){
            if(ac.category.equals(mCurrentCategory)){
                LanguageType lt = ResourceCenter.getInstance().getAppCurrentLanguage();
                if(lt.equals(LanguageType.ZH)){


                    mSpinnerTextView.setText(ac.titleTW);
                }
                else if(lt.equals(LanguageType.IN)){


                    mSpinnerTextView.setText(ac.titleEn);
                }
            }
        }

        // Each tap builds a new dialog around the same mCategoryListView; mAlertDialog keeps the
        // newest one so the item listener below can dismiss it.
        mSpinnerDock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAlertDialog = EECDialogFactory.createDialog(getContext(),mCategoryListView,getResources().getString(R.string.issue_category));
                mAlertDialog.show();
            }
        });

        mIssueCategoryAdapter.setIssueCategoryItemClickListener(new IssueCategoryAdapter.IssueCategoryItemClickListener() {
            @Override
            public void onItemClick(int position) {

                // The position indexes mCateDataList directly, so the adapter must keep that
                // list's order.
                handleCategoryChange(mCateDataList.get(position));
                mAlertDialog.dismiss();
            }
        });
    }


    /**
     * The toolbar built here is not added to mRootView; the host obtains it through
     * getToolbarRightItemView.
     */
    private void initRightToolbarView(LayoutInflater inflater){
        mRightToolBarView = (ViewGroup) inflater.inflate(LAYOUT_RIGHT_TOOLBAR, null);
        mSearchBtn = (ImageView) mRightToolBarView.findViewById(R.id.id_issue_search);
        mNewIssueBtn = (ImageView) mRightToolBarView.findViewById(R.id.id_issue_new);

        mSearchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleSearchClicked();
            }
        });

        mNewIssueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startNewIssueActivity();
            }
        });
    }

    /**
     * The dialog is built on the first tap and reused afterwards, so its spinner keeps the
     * mCateDataList of that moment. The search info starts with a null keyword and the category
     * whose key is "ALL", or null if there is none.
     */
    private void handleSearchClicked(){
        //開始搜尋
        if(mSearchDialog == null){

            //建立搜尋的Dialog
            ArticleCate cate = null;


            ArrayList<ArticleCate> cateList = ResourceCenter.getInstance().getArticleCategory();
            for (ArticleCate ac : cateList){

                if(ac.category.equals("ALL")){
                    cate = ac;
                }
            }

            mIssueSearchInfo = new IssueSearchInfo(null,cate);

            mSearchDialogContentView = (ViewGroup)getActivity().getLayoutInflater().inflate(R.layout.layout_issue_search_dialog_content,null);


            //設定Spinner
            mSearchSpinner = (Spinner)mSearchDialogContentView.findViewById(R.id.issue_search_spinner);
            IssueDoSearchAdapter spinnerAdapter = new IssueDoSearchAdapter(getContext(),R.layout.layout_spinner_item_white,mCateDataList);
            spinnerAdapter.setDropDownViewResource(R.layout.layout_spinner_dropdown_item_white);

            mSearchSpinner.setAdapter(spinnerAdapter);
            mSearchSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    IssueCategoryItem item = (IssueCategoryItem) parent.getAdapter().getItem(position);
                    // Writes into the shared mIssueSearchInfo, so the chosen category persists
                    // between openings of the dialog.
                    mIssueSearchInfo.category = item.category;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });


            mSearchEditText = (EditText)mSearchDialogContentView.findViewById(R.id.issue_search_edittext);
            mGoSearchBtn = (ImageView) mSearchDialogContentView.findViewById(R.id.issue_search_imageview);

            mGoSearchBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The length is checked before trimming, so input of only spaces passes and
                    // becomes an empty keyword.
                    if(mSearchEditText.getText().length() > 0){

                        try {


                            // The keyword is trimmed and form-encoded, e.g. "a b" becomes "a+b",
                            // and the encoded form is what gets sent; UTF-8 support is required of
                            // every Java runtime, so the catch below does not fire in practice.
                            String encdoeKeyword = URLEncoder.encode(mSearchEditText.getText().toString().trim(),"utf-8");
                            mIssueSearchInfo.keyword = encdoeKeyword;



                            Log.d("IssueSearch","issue search keyword = "+mIssueSearchInfo.keyword);
                            handleGoSearchClicked(mIssueSearchInfo);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                    else {
                        Toast.makeText(mContext,mContext.getResources().getString(R.string.issue_search_keyword_empty),Toast.LENGTH_SHORT).show();
                    }
                }
            });


            mSearchDialog = EECDialogFactory.createDialog(getContext(),mSearchDialogContentView,getResources().getString(R.string.gen_search));
        }
        mSearchDialog.show();

    }


    /**
     * Closes the dialog before opening the results screen with the same search info object.
     */
    private void handleGoSearchClicked(IssueSearchInfo issueSearchInfo){
        mSearchDialog.dismiss();

        startIssueSearchResultActivity(issueSearchInfo);

    }

    private void startIssueSearchResultActivity(IssueSearchInfo issueSearchInfo){
        if(issueSearchInfo != null){
            Intent intent = new Intent();
            intent.setClass(getActivity(), SearchIssueResultActivity.class);
            Bundle bundle = new Bundle();
            // The search info travels as a Serializable extra under this key.
            bundle.putSerializable("com.index.ser.issue.searchinfo",issueSearchInfo);
            intent.putExtras(bundle);
            startActivity(intent);

        }
    }



    /**
     * The request code 1007 is matched in onActivityResult, which resets the list to the first
     * page of the unfiltered category after a successful create.
     */
    private void startNewIssueActivity() {
        //開始產生新文章
        Intent intent = new Intent();
        intent.setClass(getActivity(), NewIssueActivity.class);
        Bundle bundle = new Bundle();

        intent.putExtras(bundle);
        startActivityForResult(intent, 1007);

    }

    /**
     * Request code 1010 is handled in onActivityResult. The flag and the saved first visible row
     * make the next refresh reload the same number of rows and scroll back.
     */
    private void startIssueDetailResultActivity(IssueItem currentItem){
        Intent intent = new Intent();
        intent.setClass(getActivity(), IssueContentViewerActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("com.index.ser.issue.item",currentItem);
        intent.putExtras(bundle);
        startActivityForResult(intent,1010);
        isReviewIssueDetail = true;
        mLastPosition = mFirstVisibleItem;
    }



    /**
     * Every resume shows the progress bar and refetches categories; only a successful fetch
     * rebuilds the category UI and refreshes the list, so on failure the bar stays visible and the
     * rows stay as they were.
     */
    @Override
    public void onResume() {
        super.onResume();
        mProgressbar.setVisibility(View.VISIBLE);
        DataService.getInstance(mContext).getArticleCate(new ArticleDataAgent.GetArticleCateCallback() {
            @Override
            public void onGetArticleCateOK(ArrayList<ArticleCate> cateList) {
                ResourceCenter.getInstance().setArticleCategory(cateList);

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
     * Only results of RESULT_OK change state. After a new issue the list is reset to the first
     * page of ALL. After a detail view the reset happens only when the list was at the top;
     * otherwise isReviewIssueDetail stays set and the refresh reloads the rows in place.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 1007 && resultCode == Activity.RESULT_OK){
            isCreateNewIssue = true;
            mSpinnerTextView.setText(mCateDataList.get(0).title);
            hasMoreData = true;
            isRefreshList = false;
            mCurrentCategory = ALL_CATEGORY;
        }

        if(requestCode == 1010 && resultCode == Activity.RESULT_OK){
            if(mFirstVisibleItem == 0) {
                isRefreshList = false;
                mSpinnerTextView.setText(mCateDataList.get(0).title);
                hasMoreData = true;
                mCurrentCategory = ALL_CATEGORY;
                mLastPosition = 0;
            }

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * At most one branch loads the list, since the first needs both flags false and the later two
     * each need one of them. Example: 30 rows shown, detail opened and closed, so the third branch
     * requests 30 rows from 0 and onGetArticleListOK scrolls back to mLastPosition. If neither
     * flag is set and the list is not at the top, nothing is reloaded.
     */
    private void refreshArticleList(){
        if(!isCreateNewIssue && !isReviewIssueDetail && mFirstVisibleItem == 0){
            mLastPosition = 0;
            hasMoreData = true;
            if(mAdapter != null){
                mAdapter.cleanData();
                mAdapter.notifyDataSetChanged();
            }

            requestArticleList(mCurrentCategory,mLastPosition,MAX_REQUEST_COUNT);
        }

        if(isCreateNewIssue){
            isCreateNewIssue = false;
            mLastPosition = 0;
            // The adapter exists only once at least one page has arrived.
            if(mAdapter != null){
                mAdapter.cleanData();
                mAdapter.notifyDataSetChanged();
            }
            mProgressbar.setVisibility(View.VISIBLE);
            requestArticleList(mCurrentCategory,mLastPosition,MAX_REQUEST_COUNT);

        }

        if(isReviewIssueDetail){
            if(mAdapter != null){
                // The row count is taken before clearing so that a single request restores as many
                // rows as were shown; with no adapter nothing is requested and the flag stays set.
                int requestCount = mAdapter.getCount();
                mAdapter.cleanData();
                mAdapter.notifyDataSetChanged();
                mProgressbar.setVisibility(View.VISIBLE);
                requestArticleList(mCurrentCategory,0,requestCount);

            }

        }
    }


    private void requestArticleList(String category,int startIndex,int requestCount){
        mProgressbar.setVisibility(View.VISIBLE);
        if(!isRefreshList){
            // Captured as final so each callback can tell whether a newer request has been sent
            // since it started.
            final int serial = ++mRequestSerial;
            isRequestPending = true;
            GetArticleListRequestParam param = new GetArticleListRequestParam(category,startIndex,requestCount);
            DataService.getInstance(mContext).getArticleList(param, new ArticleDataAgent.GetArticleListCallback() {
                @Override
                public void onGetArticleListOK(GetArticleListRequestParam requestParam, ArrayList<IssueItem> issueList) {
                    // A superseded reply is ignored and does not clear isRequestPending, which now
                    // tracks the newer request.
                    if(serial == mRequestSerial){
                        isRequestPending = false;
                        IssueFragment.this.onGetArticleListOK(requestParam, issueList);
                    }
                }

                @Override
                public void onGetArticleListError(GetArticleListRequestParam requestParam, EECError error) {
                    if(serial == mRequestSerial){
                        isRequestPending = false;
                        IssueFragment.this.onGetArticleListError(requestParam, error);
                    }
                }
            });
        }
    }

    /**
     * Clears the rows and restarts paging at 0 for the new category; a page of the old category
     * that is still in flight is discarded by the serial check.
     */
    private void handleCategoryChange(IssueCategoryItem cateItem){
        isChageCategory = true;
        mSpinnerTextView.setText(cateItem.title);
        mCurrentCategory = cateItem.category.category;
        hasMoreData = true;
        mLastPosition = 0;
        if(mAdapter != null){
            mAdapter.cleanData();
            mAdapter.notifyDataSetChanged();
        }
        mProgressbar.setVisibility(View.VISIBLE);
        requestArticleList(cateItem.category.category,mLastPosition,MAX_REQUEST_COUNT);
    }

    @Override
    public View getToolbarRightItemView() {
        return mRightToolBarView;
    }

    /**
     * Each time scrolling stops, categories are refetched and the position is checked. The bottom
     * test holds when the last row is on screen, e.g. 30 rows with 8 visible and the first visible
     * at 22. A list shorter than the screen gives 0 == 0 and so takes the bottom branch, not the
     * top one.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            syncArticleCategory();
            if (mFirstVisibleItem == (mTotalItemCount-mVisibleItemCount) && hasMoreData) {
                if(isRequestPending){
                    return;
                }

                mProgressbar.setVisibility(View.VISIBLE);
                // The next page starts after the rows already held. This assumes the adapter
                // has no header rows.
                mLastPosition = mAdapter != null ? mAdapter.getCount() : 0;

                requestArticleList(mCurrentCategory,mLastPosition,MAX_REQUEST_COUNT);
            }
            else if(mFirstVisibleItem == 0){
                hasMoreData = true;
                mProgressbar.setVisibility(View.VISIBLE);
                mLastPosition = 0;
                requestArticleList(mCurrentCategory,0,MAX_REQUEST_COUNT);
                mAdapter.cleanData();
                mAdapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * Reached through the serial-checking wrapper in requestArticleList. A null list or missing
     * list view is ignored and the progress bar stays shown. Example: a reply of 7 rows is below
     * 10, so paging stops; a detail reload of 30 rows keeps paging on.
     */
    @Override
    public void onGetArticleListOK(final GetArticleListRequestParam requestParam, ArrayList<IssueItem> issueList) {
        if(mIssueListView == null || issueList == null){
            return;
        }

        else if(issueList.size() < MAX_REQUEST_COUNT){
            hasMoreData = false;
        }
        else{
            hasMoreData = true;
        }

        if(mProgressbar.getVisibility() == View.VISIBLE){
            mProgressbar.setVisibility(View.INVISIBLE);
        }


        // The adapter is created from the first reply that arrives; later replies are appended to
        // its rows.
        if(mAdapter == null){
            mAdapter = new IssueListAdapter(mContext);
            mAdapter.updateData(issueList);
            mIssueListView.setAdapter(mAdapter);
        }
        else{
            mAdapter.updateData(issueList);
            mAdapter.notifyDataSetChanged();
        }

        // Restores the scroll position saved before opening the detail view; the flag is cleared
        // only here, so after an error it stays set.
        if(isReviewIssueDetail){
            isReviewIssueDetail = false;
            mIssueListView.setSelection(mLastPosition);
        }


    }

    /**
     * Only hides the progress bar; the rows and hasMoreData are left alone, so the next scroll
     * stop at the bottom tries again.
     */
    @Override
    public void onGetArticleListError(GetArticleListRequestParam getArticleListRequestParam, EECError EECError) {
        if(mProgressbar.getVisibility() == View.VISIBLE){
            mProgressbar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Only stores the values; the decisions are made in onScrollStateChanged and when refreshing.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        mFirstVisibleItem = firstVisibleItem;
        mVisibleItemCount = visibleItemCount;
        mTotalItemCount = totalItemCount;
    }

    /**
     * The position is used as an adapter index, which matches only while the list has no header
     * rows.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(mAdapter != null){
            IssueItem currentItem = mAdapter.getItem(position);
            if(currentItem != null){
                startIssueDetailResultActivity(currentItem);
            }


        }
    }

    /**
     * Unlike the callback in onResume, this one rebuilds the categories and dialog but does not
     * reload the list.
     */
    @Override
    public void onGetArticleCateOK(ArrayList<ArticleCate> articleCateList) {
        ResourceCenter.getInstance().setArticleCategory(articleCateList);
        initSpinnerData();
        initCategoryDialog();
    }

    @Override
    public void onGetArticleCateError(EECError error) {
        Toast.makeText(mContext,R.string.issue_category_download_error,Toast.LENGTH_SHORT).show();
    }
}
