/*
 * Shows the message thread of one customer-service question and lets the user post follow-up
 * messages to it. The question comes from the launching intent, and each resume marks it read and
 * loads its thread through FAQService, with this activity as callback. Every load starts at index
 * 0 and asks for mRequestCount rows, so paging refetches the whole list with a larger count
 * instead of appending. Scrolling to the bottom raises the count by one page, and a successful
 * send raises it by one so the new message is included. The message dock swaps places with the
 * button dock and re-anchors the list above whichever dock is visible.
 */
package index.chat.activity.customservice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import index.chat.R;
import index.chat.activity.customservice.adapter.QADetailAdapter;
import index.chat.base.EECFullScreenActivity;
import index.chat.base.ResourceCenter;
import index.chat.data.LanguageType;
import index.chat.data.customservice.QAInfo;
import index.chat.data.customservice.QuestionInfo;
import index.chat.dataAgent.FAQDataAgent;
import index.chat.dataAgent.core.EECError;
import index.chat.dataAgent.core.requestParam.GetQAListRequestParam;
import index.chat.service.FAQService;

import java.util.ArrayList;

public class CustomServiceQADetailActivity
	extends EECFullScreenActivity
	implements View.OnClickListener,
		FAQDataAgent.GetQAListCallback,
		AbsListView.OnScrollListener,
		FAQDataAgent.SendQuestionCallback
{
    private static final int LAYOUT_QA_DETAIL                   = R.layout.layout_custom_service_qa_detail;
    /**
     * Page size: the minimum rows asked for per load and the step added when the user scrolls to
     * the bottom.
     */
    private static final int MAX_REQUEST_COUNT                  = 30;
	private static final int ID_MESSAGE_BTN                     = R.id.id_custom_service_qa_detail_message_btn;
    private static final int ID_PROGRESSBAR                     = R.id.id_custom_service_qa_detail_progressbar;
    private static final int ID_LISTVIEW                        = R.id.id_custom_service_qa_detail_list;
    private static final int ID_MSG_INPUT_DOCK                  = R.id.id_custom_service_input_dock;
    private static final int ID_MSG_INPUT_EDIT                  = R.id.id_custom_service_input_edittext;
    private static final int ID_MSG_SEND                        = R.id.id_custom_service_send_message;
    private static final int ID_CLOSE_MSG_INPUT_DOCK_BTN       = R.id.id_custom_service_close_chat_input;
    private static final int ID_DIVIDER                         = R.id.id_custom_service_qa_detail_divider;
    private static final int ID_MSG_BTN_DOCK                    = R.id.id_custom_service_qa_detail_btn_dock;
    private ImageView mCloseMsgInputDock=null;

    private View mRootView = null;
	private View mDivider = null;
    private ListView mListView = null;
    private ImageButton mMessageBtn = null;
    private QADetailAdapter mAdapter = null;
    private QuestionInfo mQuestionInfo = null;
    /**
     * Total rows requested from index 0 on the next load; it is not lowered when a load fails.
     */
    private int mRequestCount = 0;
    private ProgressBar mProgressBar = null;
    /**
     * Cleared once a load returns fewer rows than requested; after that, scrolling no longer
     * triggers loads.
     */
    private boolean hasMoreData = true;
    /**
     * These three values are cached by onScroll so that onScrollStateChanged can tell whether the
     * last row is in view.
     */
    private int mFirstVisibleItem = 0;
    private int mVisibleItemCount = 0;
    private int mTotalItemCount = 0;
    private EditText mMsgInputEdit = null;
    private RelativeLayout mMsgInputDock = null;
	private LinearLayout mMsgBtnDock = null;
    private ImageView mMsgSend = null;

    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        Intent intent = this.getIntent();
        Bundle bundle = intent.getExtras();
        // If the extra is absent, mQuestionInfo stays null, and onResume then neither marks the
        // question read nor loads anything.
        this.mQuestionInfo = (QuestionInfo) bundle.get("com.index.ser.customservice.questionid");
    }

    protected void onDestroy() 
    {
        super.onDestroy();
    }

    @Override
    protected void onResume() 
    {
        super.onResume();
        markQuestionRead();
        // Raises the count to at least one page, and keeps any larger count reached by scrolling,
        // so returning to the screen reloads every row already shown.
        if(mRequestCount <=0){
           mRequestCount = MAX_REQUEST_COUNT; 
        }
        if (null != this.mQuestionInfo) {
            this.requestQAList(mQuestionInfo.questionId,0,this.mRequestCount);
        }
    }
 
    /**
     * mProgressBar must already be bound by getContentView. The result arrives in onGetQAListOK or
     * onGetQAListError.
     */
    private void requestQAList(int qaId,int startIndex,int requestCount) {
        this.mProgressBar.setVisibility(View.VISIBLE);
        GetQAListRequestParam requestParam = new GetQAListRequestParam(qaId, startIndex, requestCount);
        FAQService.getInstance(mContext).getQAList(requestParam, CustomServiceQADetailActivity.this);
    }
    
    private void markQuestionRead()
    {
    	if (null != this.mQuestionInfo)
    	{
    		// Both callbacks are empty, so the outcome of marking the question read has no effect
    		// on the screen.
    		FAQService.getInstance(mContext).markQuestionRead(mQuestionInfo.questionId, 
					new FAQDataAgent.MarkQuestionReadCallback() {
						
						@Override
						public void onMarkQuestionReadOK() {
						}
						
						@Override
						public void onMarkQuestionReadError(EECError error) {
						}
					});
    	}
    }
    
    @Override
    protected View getContentView()
    {
        this.mRootView = this.getLayoutInflater().inflate(LAYOUT_QA_DETAIL, null);
        
        this.mMessageBtn = (ImageButton) this.mRootView.findViewById(ID_MESSAGE_BTN);
        this.mListView = (ListView) this.mRootView.findViewById(ID_LISTVIEW);
        this.mProgressBar = (ProgressBar) this.mRootView.findViewById(ID_PROGRESSBAR);
        this.mMsgInputDock = (RelativeLayout) this.mRootView.findViewById(ID_MSG_INPUT_DOCK);
		this.mMsgBtnDock = (LinearLayout) this.mRootView.findViewById(ID_MSG_BTN_DOCK);
		this.mDivider = (View) this.mRootView.findViewById(ID_DIVIDER);
        this.mCloseMsgInputDock = (ImageView) this.mRootView.findViewById(ID_CLOSE_MSG_INPUT_DOCK_BTN);
        this.mMsgSend = (ImageView) this.mRootView.findViewById(ID_MSG_SEND);
        this.mMsgInputEdit = (EditText) this.mRootView.findViewById(ID_MSG_INPUT_EDIT);
        
        // The bar stays visible until the first load reports back.
        this.mProgressBar.setVisibility(View.VISIBLE);
        
        this.mMsgSend.setOnClickListener(this);
        this.mMessageBtn.setOnClickListener(this);
        this.mCloseMsgInputDock.setOnClickListener(this);
        this.mListView.setOnScrollListener(this);
        
        return this.mRootView;
    }

    @Override
    protected String getEECTitle() 
    {
        return this.mContext.getResources().getString(R.string.custom_service_problem_content);
    }

    @Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case ID_CLOSE_MSG_INPUT_DOCK_BTN:
			this.showMsgInputDock(false);
			break;
		case ID_MESSAGE_BTN:
			this.handleMessageBtnClick();
			break;

		case ID_MSG_SEND:
			this.sendCustomServiceQuestion();
			break;
			
		default:
			break;
		
		}
	}

    private void handleMessageBtnClick()
    {
    	// The dock opens only after a load has created the adapter and it holds at least one row.
    	if (null == this.mAdapter || this.mAdapter.getCount() <= 0)
    	{
    		return;
    	}
    	
        this.showMsgInputDock(true);
    }
    
    @Override
	public void onBackPressed() 
	{
		// A back press while the dock is open only closes the dock; a second press leaves the
		// screen.
		if (this.mMsgInputDock.getVisibility() == View.VISIBLE)
		{
			this.showMsgInputDock(false);
		}
		else
		{
			super.onBackPressed();
		}
	}

    private void showMsgInputDock(boolean show)
    {

		// The list is re-anchored with addRule, which replaces its previous ABOVE anchor. The
		// docks use INVISIBLE rather than GONE, so both keep their place in the layout.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) this.mListView.getLayoutParams();

        if (show)
        {
			this.mDivider.setVisibility(View.INVISIBLE);
			this.mMsgBtnDock.setVisibility(View.INVISIBLE);
            this.mMsgInputDock.setVisibility(View.VISIBLE);
			lp.addRule(RelativeLayout.ABOVE, ID_MSG_INPUT_DOCK);
		}
        else
        {
			this.mDivider.setVisibility(View.VISIBLE);
			this.mMsgBtnDock.setVisibility(View.VISIBLE);
			this.mMsgInputDock.setVisibility(View.INVISIBLE);
			// Closing discards any unsent text and hides the keyboard.
			this.mMsgInputEdit.setText((String)null);
			lp.addRule(RelativeLayout.ABOVE, ID_MSG_BTN_DOCK);
			this.hideSoftwareKeyboard();
		}
    }
 
    private void hideSoftwareKeyboard() 
    {
        Context context = this.mContext;
        InputMethodManager inputManager = 
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        
        // Any view attached to the window supplies a usable token; the list is used here.
        inputManager.hideSoftInputFromWindow(mListView.getWindowToken(),
        		InputMethodManager.HIDE_NOT_ALWAYS);
    }
    
	private void sendCustomServiceQuestion()
	{
        if (null != this.mQuestionInfo && null != this.mMsgInputEdit)
        {
        	// Input that is empty after trimming is not sent; a hint toast is shown instead.
        	if (this.mMsgInputEdit.getText().toString().trim().length() > 0)
        	{
        		String question = this.mMsgInputEdit.getText().toString().trim();
        		FAQService.getInstance(mContext).sendQuestion(this.mQuestionInfo.questionId, question, this);
                
                // The field is cleared as soon as the request is handed off, before the send
                // result is known; the dock closes only in onSendCustomServiceQuestionOK.
                this.mMsgInputEdit.setText((String)null);
                this.hideSoftwareKeyboard();
        	}
        	else
        	{
        		Toast.makeText(this.mContext, R.string.im_input_msg_hint, Toast.LENGTH_SHORT).show();
        	}
        }
    }
    
    @Override
	public void onGetQAListOK(ArrayList<QAInfo> qaList) 
	{
    	this.mProgressBar.setVisibility(View.INVISIBLE);
    	if (null == qaList)
    	{
    		return;
    	}
    	int cnt = qaList.size();
    	// For example, a request for 60 rows that returns 45 means the thread is fully loaded.
    	if (cnt < this.mRequestCount)
    	{
    		this.hasMoreData = false;
    	}
    	// The adapter is created on the first successful load and reused afterwards; updateData
    	// refills it.
    	if (null == this.mAdapter)
    	{
    		this.mAdapter = new QADetailAdapter(this.mContext);
    	}
    	
    	LanguageType type = ResourceCenter.getInstance().getAppCurrentLanguage();
    	// Only these two languages refresh the rows, with the matching title. Under any other
    	// language the adapter keeps its previous data and is set again unchanged.
    	if (type.equals(LanguageType.IN))
    	{
        	this.mAdapter.updateData(qaList, this.mQuestionInfo.enTitle);
    	}
    	else if (type.equals(LanguageType.ZH))
    	{
    		this.mAdapter.updateData(qaList, this.mQuestionInfo.twTitle);
    	}
    	
    	this.mListView.setAdapter(this.mAdapter);
    	
    	// Sets the selection to the row count so the list jumps to its end, where the newest
    	// messages show; a count of 0 gives selection 0.
    	int selection = this.mAdapter.getCount();
    	if (selection < 0)
    	{
    		selection = 0;
    	}
    	this.mListView.setSelection(selection);
	}

	@Override
	public void onGetQAListError(EECError error) 
	{
		this.mProgressBar.setVisibility(View.INVISIBLE);
		// The count and hasMoreData are left as they were, so the next scroll to the bottom asks
		// for yet another page.
		Toast.makeText(this.mContext, R.string.custom_service_qa_loading_error, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) 
	{
		// firstVisible equal to total minus visible means the last row is on screen. For example,
		// with 30 rows, 8 visible and the first visible at 22, 22 == 30 - 8, so the count becomes
		// 60 and rows 0 to 59 are requested.
		if (scrollState == SCROLL_STATE_IDLE && null != this.mQuestionInfo && 
				this.mFirstVisibleItem == this.mTotalItemCount-this.mVisibleItemCount &&
				this.hasMoreData)
		{
			this.mProgressBar.setVisibility(View.VISIBLE);
			
			this.mRequestCount += MAX_REQUEST_COUNT;
			this.requestQAList(this.mQuestionInfo.questionId, 0, this.mRequestCount);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
	{
		this.mFirstVisibleItem = firstVisibleItem;
		this.mVisibleItemCount = visibleItemCount;
		this.mTotalItemCount = totalItemCount;
	}

	@Override
	public void onSendCustomServiceQuestionOK()
	{
		if (null == this.mQuestionInfo)
		{
			return;
		}
		// A count of one page or less resets to one page; a larger count grows by one for the
		// message just sent, for example 60 becomes 61.
		if (this.mRequestCount <= MAX_REQUEST_COUNT)
		{
			this.mRequestCount = MAX_REQUEST_COUNT;
		}
		else
		{
			this.mRequestCount++;
		}
		this.requestQAList(this.mQuestionInfo.questionId, 0, this.mRequestCount);
		this.showMsgInputDock(false);
	}

	@Override
	public void onSendCustomServiceQuestionError(EECError error) 
	{
		// The progress bar is hidden here although the send path never showed it. The toast reuses
		// the loading-error string.
		this.mProgressBar.setVisibility(View.INVISIBLE);
		Toast.makeText(this.mContext, R.string.custom_service_qa_loading_error, Toast.LENGTH_SHORT).show();
	}
}
