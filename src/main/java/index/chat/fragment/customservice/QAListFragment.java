/*
 * Shows the user's customer-service questions as a paged list, twenty rows per request, and opens
 * a detail screen when a row is tapped. Every load goes through requestQuestionList, which sends
 * offset, count and sort order to the FAQ service with this fragment as callback.
 * onGetQuestionListOK appends each page to the adapter and moves mOffset to the new row count.
 * Scrolling to the bottom asks for the next page, while stopping at the top clears the rows and
 * reloads from offset zero; choosing a sort order and each resume also reload the first page.
 */
package index.chat.fragment.customservice;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import index.chat.R;
import index.chat.activity.customservice.CustomServiceQADetailActivity;
import index.chat.base.BaseFragment;
import index.chat.data.customservice.OrderSortType;
import index.chat.data.customservice.QuestionInfo;
import index.chat.dataAgent.FAQDataAgent;
import index.chat.dataAgent.core.EECError;
import index.chat.dataAgent.core.requestParam.GetQuestionListRequestParam;
import index.chat.fragment.customservice.adapter.CustomServiceQAAdatper;
import index.chat.service.FAQService;
import index.chat.widget.dialog.EECDialog;
import index.chat.widget.dialog.EECDialogFactory;

import java.util.ArrayList;

public class QAListFragment extends  BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener,FAQDataAgent.GetQuestionListCallback,AbsListView.OnScrollListener{
	private View mRootView = null;
	private ImageView mMoreOption = null;   // 排序方式
	private TextView mNoDataHint = null;    // 没有数据
	private ListView mQAList = null;        // 提问列表
	private CustomServiceQAAdatper mAdapter = null; // 提问适配器
	private EECDialog mOptionPickerDialog = null;
	/**
	 * Sort order sent with every request; only the option dialog changes it, and it is kept across
	 * resumes.
	 */
	private OrderSortType mOrderSortType = OrderSortType.SortByCreateDate;
	private int mOffset = 0;  			   //  已加载的条数，作为下一页请求的偏移
	private ProgressBar mProgressbar = null;
	private boolean isActivityResult = false; // 标记是否从回复详细页面返回

	//刷新
	private int mFirstVisibleItem = 0;
	private int mVisibleItemCount = 0, mTotalItemCount = 0;
	private RelativeLayout mMoreOptionDock = null; // 更多按钮
	private static final int LAYOUT_QA_LIST = R.layout.fragment_custom_service_aq_list; // 客服Q&A列表布局
	private static final int ID_MORE_OPTION = R.id.id_custom_service_qa_list_more_option; // 客服Q&A列表更多按钮
	private static final int ID_MORE_OPTION_DOCK = R.id.id_custom_service_qa_list_more_option_dock; // 客服Q&A列表更多按钮dock
	private static final int ID_NO_DATA_HINT = R.id.id_custom_service_qa_list_no_data_hint; // 客服Q&A列表没有数据的提示
	private static final int ID_QA_LIST = R.id.id_custom_service_qa_list;  // 客服Q&A列表
	private static final int ID_PROGRESSBAR = R.id.id_custom_service_qa_list_progressbar; // 客服Q&A列表请求进度条
	//seperate page
	private static final int REQUEST_COUNT = 20;
	/**
	 * Set from the size of the last page received and checked before a bottom-of-list load is
	 * started.
	 */
	private boolean hasMoreData = true;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		mRootView = (ViewGroup)inflater.inflate(LAYOUT_QA_LIST, null);
		mMoreOption = (ImageView)mRootView.findViewById(ID_MORE_OPTION);
		mNoDataHint = (TextView)mRootView.findViewById(ID_NO_DATA_HINT);
		mQAList = (ListView)mRootView.findViewById(ID_QA_LIST);
		mProgressbar = (ProgressBar)mRootView.findViewById(ID_PROGRESSBAR);
		mMoreOptionDock = (RelativeLayout)mRootView.findViewById(ID_MORE_OPTION_DOCK);
		// The click listener sits on the dock around the sort icon, so onClick matches the dock id
		// rather than the icon's.
		mMoreOptionDock.setOnClickListener(this);
		mQAList.setOnItemClickListener(this);
		mQAList.setOnScrollListener(this);
		return mRootView;
	}

	/**
	 * Every resume requests the first page again with the current sort order; when an adapter
	 * already exists its rows are cleared, so the response replaces the list rather than extending
	 * it.
	 */
	@Override
	public void onResume(){
		super.onResume();
		if( mAdapter == null){
			requestQuestionList(0, REQUEST_COUNT, mOrderSortType);	
		}else if( isActivityResult == false ){
			if(mAdapter.getCount()==0){
				requestQuestionList(0, REQUEST_COUNT, mOrderSortType);	
			}else{
				requestQuestionList(0, REQUEST_COUNT, mOrderSortType);	
				mAdapter.cleanData();
				mAdapter.notifyDataSetChanged();
			}
		}else{ 		//	获得已读的数据
			mAdapter.cleanData();
			mAdapter.notifyDataSetChanged();
			requestQuestionList(0, REQUEST_COUNT, mOrderSortType);
			isActivityResult = false;
		}
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		if( mAdapter != null ){
			mAdapter.cleanData();
			mAdapter = null;
		}
	}

	@Override
	public void onClick(View view){
		switch(view.getId()){
			case ID_MORE_OPTION_DOCK:{
				showMoreOptionPicker();
				break;
			}
		}
	}
	/**
	 *   OnItemClick 的监听
	 */
	@Override
	public void onItemClick(AdapterView<?> parent,View view,int position,long id){
		if( mAdapter != null ){
			QuestionInfo question = mAdapter.getItem(position);
			handleCustomServiceClick(question);
		}
	}
	/**
	 *   列表点击事件,跳转到回复详情页面
	 * @param question  QuestionInfo类
	 */
	private void handleCustomServiceClick(QuestionInfo question){
		Intent intent = new Intent();
		intent.setClass(getActivity(), CustomServiceQADetailActivity.class);
		// The whole QuestionInfo is passed as an extra under this key, not just an id.
		intent.putExtra("com.index.ser.customservice.questionid", question); //  把问题传到下一页面
		startActivity(intent);
	}

	/**
	 * Inflates a new option view on each call; both buttons share one listener that dismisses the
	 * dialog, stores the chosen order, clears the rows and requests page one in that order. Any id
	 * other than the reply-date button selects create date.
	 */
	private void showMoreOptionPicker(){
		View optionView = getActivity().getLayoutInflater().inflate(R.layout.widget_custom_service_option_dialog, null);
		Button sortByReplyDate = (Button)optionView.findViewById(R.id.id_widget_custom_service_option_sort_by_reply_date);
		Button sortByCreateDate = (Button)optionView.findViewById(R.id.id_widget_custom_service_option_sort_by_create_date);
		View.OnClickListener listener = new View.OnClickListener(){
			@Override
			public void onClick(View view){
				if( mOptionPickerDialog != null ){
					mOptionPickerDialog.dismiss();
				}
				if( view.getId() == R.id.id_widget_custom_service_option_sort_by_reply_date){
					mOrderSortType =  OrderSortType.SortByReplyDate;
				}else{
					mOrderSortType = OrderSortType.SortByCreateDate;
				}
				if( mAdapter != null ){
					mAdapter.cleanData();
					mAdapter.notifyDataSetChanged();
				}
				requestQuestionList(0, REQUEST_COUNT, mOrderSortType);
			}
		};
		sortByReplyDate.setOnClickListener(listener);
		sortByCreateDate.setOnClickListener(listener);
		
		if( mOptionPickerDialog == null ){
			mOptionPickerDialog = EECDialogFactory.createDialog(this.getContext(), optionView, "");
		}
		mOptionPickerDialog.setTitleVisible(false);
		mOptionPickerDialog.setCloseBtnVisible(View.VISIBLE);
		// Clearing the field on dismiss makes the next call build a new dialog around the freshly
		// inflated option view.
		mOptionPickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface dialog){
				mOptionPickerDialog = null;
			}
		});
		mOptionPickerDialog.show();
		
	}
	
	/**
	 * Page size decides paging: an empty page shows the no-data hint and stops paging, a short
	 * page such as 13 of 20 stops paging, and a full 20 allows another. Rows are appended and
	 * mOffset becomes the total, so 20 existing plus 20 new gives offset 40 for the next request.
	 */
	@Override
	public void onGetQuestionListOK(ArrayList<QuestionInfo> paramArrayList){
		if(mProgressbar !=null){
			mProgressbar.setVisibility(View.INVISIBLE);
		}
		// A null list only hides the progress bar; rows, hint and paging state stay as they were.
		if( paramArrayList == null ){
			return ;
		}
		
		if(paramArrayList.size()==0){   // 如果没有数据显示提示
			mNoDataHint.setVisibility(View.VISIBLE);
			hasMoreData = false;
		}else if(paramArrayList.size()<REQUEST_COUNT){  // 如果数据小于20条
			hasMoreData = false;
			mNoDataHint.setVisibility(View.INVISIBLE);			
		}else{
			hasMoreData = true;
			mNoDataHint.setVisibility(View.INVISIBLE);
		}

		if (mAdapter == null) {
			mAdapter = new CustomServiceQAAdatper(this.mContext);
		}
		mAdapter.updateData(paramArrayList);		
		mQAList.setAdapter(mAdapter);
		mOffset = mAdapter.getCount();	
	}

	@Override
	public void onGetQuestionListError(EECError paramEECError){
		if(mProgressbar !=null){
			mProgressbar.setVisibility(View.INVISIBLE);
		}
		Toast.makeText(this.mContext, R.string.custom_service_qa_loading_error, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 滑动加载更多或刷新
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
			// Example: 40 rows with 15 visible and first visible 25 gives 25 == 40 - 15, so the
			// page at mOffset is requested. A list that fits on screen also matches, as 0 == 10 -
			// 10.
			if((mFirstVisibleItem == mTotalItemCount-mVisibleItemCount) && hasMoreData==true){ // 滑动到底部
				mProgressbar.setVisibility(View.VISIBLE);
				requestQuestionList(mOffset, REQUEST_COUNT,mOrderSortType); //　请求20条数据
				return;
			}else if((mFirstVisibleItem==0) && (mFirstVisibleItem!=mTotalItemCount-mVisibleItemCount)){  // 刷新
				if( mAdapter != null ){
					mAdapter.cleanData();
					mAdapter.notifyDataSetChanged();
					mOffset = 0;
					hasMoreData = true;
					
					mProgressbar.setVisibility(View.VISIBLE);
					if( mAdapter != null ){
						mAdapter.cleanData();
						mAdapter.notifyDataSetChanged();
					}
					requestQuestionList(mOffset, REQUEST_COUNT, mOrderSortType);
				}else{
					return;
				}
			} else {
				return;
			}
		}	
	}
	/**
	 * 记录第一行可见下标、当前可见的项数和listview的总项数
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		this.mFirstVisibleItem = firstVisibleItem;
		this.mVisibleItemCount = visibleItemCount; 
		this.mTotalItemCount = totalItemCount;	
	}
	
	/**
	 * The progress bar shown here is hidden again by onGetQuestionListOK or
	 * onGetQuestionListError.
	 */
	private void requestQuestionList(int offset, int count,OrderSortType sort){
		mProgressbar.setVisibility(View.VISIBLE);
		GetQuestionListRequestParam requestParam = new GetQuestionListRequestParam(offset, count, sort);
		FAQService.getInstance(this.mContext).getQuestionList(requestParam, this);
	}
		
	@Override
	protected boolean onBackPressed(){
		return false;
	}
}
