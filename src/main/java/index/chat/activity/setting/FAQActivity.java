/*
 * Shows a paged FAQ list in an expandable list view, reloading it each time the screen resumes.
 * Each load is a two-step chain: getFaqCategory shows the progress bar and asks FAQService for the
 * categories, then onGetFAQCategoryOK requests the list for the first category using
 * mRequestOffset and mRequestCount. onGetFAQListOK hides the progress bar, decides from the page
 * size whether more data may exist, and fills the adapter. onScroll records the visible window,
 * and onScrollStateChanged uses it when scrolling stops to grow the request count at the bottom or
 * reset it at the top, restarting the chain from the categories.
 */
package index.chat.activity.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;

import index.chat.R;
import index.chat.activity.setting.adapter.FAQAdapter;
import index.chat.base.EECFullScreenActivity;
import index.chat.base.ResourceCenter;
import index.chat.data.faq.FAQCategoryInfo;
import index.chat.data.faq.FAQListData;
import index.chat.dataAgent.FAQDataAgent;
import index.chat.dataAgent.core.EECError;
import index.chat.dataAgent.core.requestParam.GetFAQListRequestParam;
import index.chat.service.FAQService;

import java.util.ArrayList;

public class FAQActivity extends EECFullScreenActivity implements FAQDataAgent.GetFAQCategoryCallback, FAQDataAgent.GetFAQListCallback, AbsListView.OnScrollListener {

    private static final int LAYOUT_FAQ = R.layout.layout_setting_faq;

    private static final int ID_EXPANDABLE_LISTVIEW = R.id.id_faq_expandablelistview;
    private static final int ID_PROGRESSBAR = R.id.id_faq_progressbar;
    /**
     * The first request asks for 20 items, and each load-more adds another 20 to mRequestCount, so
     * the third load asks for 60.
     */
    private static final int REQUEST_COUNT = 20;  //每次請求的個數

    private View mContentRootView = null;
    private ExpandableListView mListView = null;
    private FAQAdapter mAdapter = null;
    private ProgressBar mProgressbar = null;
    /**
     * Nothing in this class changes the offset, so every list request starts at 0 and loading more
     * re-fetches the whole list with a larger count.
     */
    private int mRequestOffset = 0;
    private int mRequestCount = REQUEST_COUNT;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initView();
    }
    /**
     * Reads mContentRootView, which only getContentView assigns, so the layout must already be
     * inflated when this runs, or the findViewById calls have no root to search.
     */
    private void initView() {
        this.mListView = (ExpandableListView) mContentRootView.findViewById(ID_EXPANDABLE_LISTVIEW);
        this.mProgressbar = (ProgressBar) mContentRootView.findViewById(ID_PROGRESSBAR);
        this.mListView.setOnScrollListener(this);
    }

    @Override
    protected void onDestroy() {
        mAdapter = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to this screen re-fetches the categories and the
        // list with whatever mRequestCount currently holds.
        getFaqCategory();
    }

    private void getFaqCategory(){
        if(mProgressbar!=null)
            mProgressbar.setVisibility(View.VISIBLE);
        // The reply arrives through onGetFAQCategoryOK or onGetFAQCategoryError, and the progress
        // bar stays visible until the list arrives or a request fails.
        FAQService.getInstance(mContext).getFAQCategory(this);
    }

    private void getFAQListData(FAQCategoryInfo categoryInfo){
        // Offset and count are read when the request is built, so a count raised by
        // onScrollStateChanged takes effect on this call.
        GetFAQListRequestParam requestParam = new GetFAQListRequestParam(categoryInfo.categoryId,mRequestOffset,mRequestCount);
        FAQService.getInstance(mContext).getFAQList(requestParam, this);
    }


    @Override
    protected View getContentView() {
        mContentRootView = getLayoutInflater().inflate(LAYOUT_FAQ,null);
        return mContentRootView;
    }



    @Override
    protected String getEECTitle() {
        return getResources().getString(R.string.setting_common_problem);
    }


    @Override
    public void onGetFAQCategoryOK(ArrayList<FAQCategoryInfo> faqCategoryInfos) {
        // Only the first category is fetched, and a null or empty category list sends no list
        // request at all.
        if(faqCategoryInfos != null && faqCategoryInfos.size() > 0){
            getFAQListData(faqCategoryInfos.get(0));
        }
    }

    @Override
    public void onGetFAQCategoryError(EECError error) {
        if(mProgressbar!=null)
            mProgressbar.setVisibility(View.INVISIBLE);
    }

    /**
     * Written by onScroll on every scroll and read by onScrollStateChanged once the list settles.
     */
    private int mFirstVisibleItem = 0;
    private int mVisibleItemCount = 0;
    private int mTotalItemCount = 0;
    /**
     * Stays true until a reply holds fewer rows than requested; it gates the load-more branch.
     */
    private boolean hasMoreData = true;
    @Override
    public void onGetFAQListOK(ArrayList<FAQListData> faqListDatas) {
        if(mProgressbar!=null)
            mProgressbar.setVisibility(View.INVISIBLE);
        // A short page means the server has run out, e.g. asking for 40 and getting 35 sets
        // hasMoreData to false, while getting exactly 40 keeps it true.
        if(faqListDatas == null || faqListDatas.size() < mRequestCount){
            hasMoreData = false;
        }else{
            hasMoreData = true;
        }
        if(faqListDatas != null){
            // The first non-null reply creates the adapter in the app's current language and
            // attaches it; later replies refill the same adapter instead of replacing it.
            if(mAdapter == null){
                mAdapter = new FAQAdapter(mContext, ResourceCenter.getInstance().getAppCurrentLanguage());
                mAdapter.updateData(faqListDatas);
                mListView.setAdapter(mAdapter);
            }else{
                mAdapter.updateData(faqListDatas);
                mListView.deferNotifyDataSetChanged();
            }
        }
    }



    @Override
    public void onGetFAQListError(GetFAQListRequestParam requestParam, EECError error) {
        if(mProgressbar!=null)
            mProgressbar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
            // With 20 rows total and 8 visible, the bottom is reached when the first visible row
            // is 12. The bottom check comes first, so when every row fits on screen (first is 0
            // and equals total minus visible) and more data may exist, it loads more instead of
            // resetting.
            if(mFirstVisibleItem == mTotalItemCount - mVisibleItemCount && hasMoreData){
                // scrolled to the bottom: load more
                mRequestCount += REQUEST_COUNT;
                getFaqCategory();
            }
            else if(mFirstVisibleItem == 0){
                // back at the top: reload from the first page
                mRequestCount = REQUEST_COUNT;
                hasMoreData = true;
                getFaqCategory();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.mFirstVisibleItem = firstVisibleItem;
        this.mVisibleItemCount = visibleItemCount;
        // Only records the window; the decision to load waits for the idle state so it is made
        // once per scroll rather than on every frame.
        this.mTotalItemCount = totalItemCount;
    }

}
