/*
 * On each resume, shows a progress bar and fetches FAQ categories, then picks the one whose code
 * is "Remit" and requests its FAQ list. The list is shown in an ExpandableListView through a
 * FAQAdapter built with the app's current language. The bar is hidden on list success, list error,
 * category error, or when no Remit category exists. Four clickable panels each open
 * RemitFAQMarketDetailActivity with their own fixed list of drawable ids.
 */
package index.chat.activity.remit.faq;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;

import index.chat.R;
import index.chat.activity.setting.adapter.FAQAdapter;
import index.chat.base.BaseActivity;
import index.chat.base.ResourceCenter;
import index.chat.data.faq.FAQCategoryInfo;
import index.chat.data.faq.FAQListData;
import index.chat.dataAgent.FAQDataAgent;
import index.chat.dataAgent.core.EECError;
import index.chat.dataAgent.core.requestParam.GetFAQListRequestParam;
import index.chat.service.FAQService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RemitFAQActivity extends BaseActivity implements FAQDataAgent.GetFAQCategoryCallback, FAQDataAgent.GetFAQListCallback, View.OnClickListener {

    private ExpandableListView mListView;
    private ViewGroup mMarket7_11;
    private ViewGroup mMarketHiLife;
    private ViewGroup mMarketFamily;
    private ViewGroup mMarketOK;
    private ProgressBar mProgressbar;

    private FAQAdapter mFAQAdapter;
    /**
     * Last list delivered by onGetFAQListOK; it may be null.
     */
    private List<FAQListData> mDataList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_remit_faq);

        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Categories, and then the list, are fetched again on every resume, so returning to this
        // screen refreshes the FAQ.
        getFaqCategory();
    }

    private void initView(){
        mListView 			= (ExpandableListView) findViewById(R.id.id_faq_expandablelistview);
        mMarket7_11 		= (ViewGroup) findViewById(R.id.id_faq_market_7_11_dock);
        mMarketHiLife 		= (ViewGroup) findViewById(R.id.id_faq_market_hilife_dock);
        mMarketFamily 		= (ViewGroup) findViewById(R.id.id_faq_market_family_dock);
        mMarketOK 			= (ViewGroup) findViewById(R.id.id_faq_market_ok_dock);
        mProgressbar 	    = (ProgressBar) findViewById(R.id.id_faq_progressbar);

        mMarket7_11.setOnClickListener(this);
        mMarketHiLife.setOnClickListener(this);
        mMarketFamily.setOnClickListener(this);
        mMarketOK.setOnClickListener(this);
    }

    private void getFaqCategory(){
        if(mProgressbar != null) {
            mProgressbar.setVisibility(View.VISIBLE);
        }
        FAQService.getInstance(mContext).getFAQCategory(this);
    }

    private void getFAQListData(FAQCategoryInfo data){
        // Builds the list request from the chosen category's id. This activity is the callback, so
        // the result arrives in onGetFAQListOK or onGetFAQListError.
        GetFAQListRequestParam param = new GetFAQListRequestParam(data.categoryId, 0, 100);
        FAQService.getInstance(mContext).getFAQList(param, RemitFAQActivity.this);
    }

    private void showFAQDetail(ArrayList<Integer> intIds){
        Intent sendIntent = new Intent();
        sendIntent.setClass(this, RemitFAQMarketDetailActivity.class);
        // The key must match the one RemitFAQMarketDetailActivity reads in its onCreate.
        sendIntent.putIntegerArrayListExtra("com.index.ser.remit.faq.market.detail", intIds);
        startActivity(sendIntent);
    }

    @Override
    public void onGetFAQListOK(ArrayList<FAQListData> dataList) {
        if(mProgressbar != null){
            mProgressbar.setVisibility(View.INVISIBLE);
        }
        mDataList = dataList;
        // A null list leaves the adapter and its rows unchanged.
        if(mDataList != null) {
            // The adapter is created only once and kept. Later results replace its data and ask
            // the list view to refresh.
            if (mFAQAdapter == null) {
                mFAQAdapter = new FAQAdapter(mContext, ResourceCenter.getInstance().getAppCurrentLanguage());
                mFAQAdapter.updateData(dataList);
                mListView.setAdapter(mFAQAdapter);
            }else {
                mFAQAdapter.updateData(dataList);
                mListView.deferNotifyDataSetChanged();
            }
        }
    }

    @Override
    public void onGetFAQListError(GetFAQListRequestParam param, EECError error) {
        if(mProgressbar != null){
            mProgressbar.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onGetFAQCategoryOK(ArrayList<FAQCategoryInfo> categoryArray) {
        // A null or empty array ends the chain here without changing the progress bar.
        if(categoryArray != null && categoryArray.size() > 0){
            FAQCategoryInfo data = null;
            for(FAQCategoryInfo item : categoryArray){
                // The first category whose code is exactly "Remit" is used, and any later one is
                // ignored.
                if(item.code.equals("Remit")){
                    data = item;
                    break;
                }
            }
            // Without a Remit category no list is requested, so the bar is hidden here instead of
            // in a list callback.
            if(data == null){
                if(mProgressbar != null){
                    mProgressbar.setVisibility(View.INVISIBLE);
                }
                return;
            }
            getFAQListData(data);
        }
    }

    @Override
    public void onGetFAQCategoryError(EECError error) {
        if(mProgressbar != null){
            mProgressbar.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity against the four panels. Each opens the detail screen with
        // its own ordered drawable list: six ids for the first panel and seven for each of the
        // others.
        if(v == mMarket7_11){
            ArrayList<Integer> array = new ArrayList<>();
            Collections.addAll(array, R.drawable.icon_faq_market_7_11_1,
                    R.drawable.icon_faq_market_7_11_2,
                    R.drawable.icon_faq_market_7_11_3,
                    R.drawable.icon_faq_market_7_11_4,
                    R.drawable.icon_faq_market_7_11_5,
                    R.drawable.icon_faq_market_7_11_6);
            showFAQDetail(array);
        }else if(v == mMarketHiLife){
            ArrayList<Integer> array = new ArrayList<>();
            Collections.addAll(array, R.drawable.icon_faq_market_hilife_1,
                    R.drawable.icon_faq_market_hilife_2,
                    R.drawable.icon_faq_market_hilife_3,
                    R.drawable.icon_faq_market_hilife_4,
                    R.drawable.icon_faq_market_hilife_5,
                    R.drawable.icon_faq_market_hilife_6,
                    R.drawable.icon_faq_market_hilife_7);
            showFAQDetail(array);
        }else if(v == mMarketFamily){
            ArrayList<Integer> array = new ArrayList<>();
            Collections.addAll(array, R.drawable.icon_faq_market_family_1,
                    R.drawable.icon_faq_market_family_2,
                    R.drawable.icon_faq_market_family_3,
                    R.drawable.icon_faq_market_family_4,
                    R.drawable.icon_faq_market_family_5,
                    R.drawable.icon_faq_market_family_6,
                    R.drawable.icon_faq_market_family_7);
            showFAQDetail(array);
        }else if(v == mMarketOK){
            ArrayList<Integer> array = new ArrayList<>();
            Collections.addAll(array, R.drawable.icon_faq_market_ok_1,
                    R.drawable.icon_faq_market_ok_2,
                    R.drawable.icon_faq_market_ok_3,
                    R.drawable.icon_faq_market_ok_4,
                    R.drawable.icon_faq_market_ok_5,
                    R.drawable.icon_faq_market_ok_6,
                    R.drawable.icon_faq_market_ok_7);
            showFAQDetail(array);
        }
    }
}
