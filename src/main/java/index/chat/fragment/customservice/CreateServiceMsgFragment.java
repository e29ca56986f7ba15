/*
 * Form for sending a question to customer service. The user picks a category from a spinner filled
 * by FAQService and enters a name, a phone number and a required message. onResume fetches the
 * categories each time; until a non-empty list arrives, isCategoryLoadingOK stays false and the
 * confirm button only shows an error toast. A confirm with a non-blank message sets isLock, shows
 * a progress dialog and sends the request. Either result callback dismisses the dialog and clears
 * isLock, and success also empties the fields and reselects the first category.
 */
package index.chat.fragment.customservice;

import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import index.chat.R;
import index.chat.base.BaseFragment;
import index.chat.base.ResourceCenter;
import index.chat.data.customservice.QuestionCategory;
import index.chat.dataAgent.FAQDataAgent;
import index.chat.dataAgent.core.EECError;
import index.chat.dataAgent.core.requestParam.CreateQuestionRequestParam;
import index.chat.fragment.customservice.adapter.CategorySpinnerAdapter;
import index.chat.service.FAQService;
import index.chat.widget.dialog.EECDialog;
import index.chat.widget.dialog.EECDialogFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class CreateServiceMsgFragment extends BaseFragment implements View.OnClickListener, FAQDataAgent.CreateQuestionCallback,FAQDataAgent.GetQuestionCategoryCallback{

	private static final int LAYOUT_CREATE_CUSTOM_SERVICE_MSG = R.layout.fragment_custom_service_create_msg;
	private static final int ID_USER_NAME_EDIT = R.id.id_custom_service_create_msg_user_name; 
	private static final int ID_USER_PHONE_EDIT = R.id.id_custom_service_create_msg_phone;
	private static final int ID_MSG_EDIT = R.id.id_custom_service_create_msg_msg;
	private static final int iD_MSG_TYPE_SPINNER = R.id.id_custom_service_create_msg_type_spinner;
	private static final int ID_CONFIRM = R.id.id_custom_service_create_msg_confirm;
	
	private View mRootView = null;
	private EditText mUserNameEdit = null;
	private EditText mUserPhoneEdit = null;
	private EditText mMsgEdit = null;
	private Spinner mMsgTypeSpinner = null;
	private Button mConfirm = null;
	private EECDialog mHintDialog = null;
	private ProgressDialog mProgressDialog = null;
	private CategorySpinnerAdapter mSpinnerAdapter = null;
	/**
	 * Set while a question request is in flight so further confirm taps are ignored; both result
	 * callbacks clear it.
	 */
	private boolean isLock = false;
	/**
	 * Controls whether onClick accepts a submission at all; only a non-empty category list sets it
	 * to true.
	 */
	private boolean isCategoryLoadingOK = false;
	/**
	 * Category sent with the question. It follows the spinner selection and is reset to the first
	 * entry after a successful send.
	 */
	private QuestionCategory mQuestionCategory = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = (ViewGroup) inflater.inflate(LAYOUT_CREATE_CUSTOM_SERVICE_MSG, null);
		mUserNameEdit = (EditText) mRootView.findViewById(ID_USER_NAME_EDIT);
		mUserPhoneEdit = (EditText) mRootView.findViewById(ID_USER_PHONE_EDIT);
		mMsgTypeSpinner = (Spinner) mRootView.findViewById(iD_MSG_TYPE_SPINNER);
		mMsgEdit = (EditText) mRootView.findViewById(ID_MSG_EDIT);
		mConfirm = (Button) mRootView.findViewById(ID_CONFIRM);
		mConfirm.setOnClickListener(this);
		return mRootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		getQuestionCategory();
	}
	
	private void getQuestionCategory(){
		FAQService.getInstance(mContext).getQuestionCategory(this);
	}
	
	@Override
	protected boolean onBackPressed() {
		return false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private boolean checkField() {
		// Only the message is required, and whitespace alone counts as empty; name and phone may
		// be blank.
		if (mMsgEdit.getText().toString().trim().length() <= 0) {
			return false;
		}
		return true;
	}
	
	private boolean checkWordCount(){
		if (mMsgEdit.getText().toString().trim().length() > 0) {
			try {
				String sendContent = URLEncoder.encode(mMsgEdit.getText().toString().trim(), "utf-8");
				// Counts untrimmed characters: a 53-character message gives a count of 3 for the
				// overflow hint and returns false.
				if(mMsgEdit.getText().length()>50){
					int count = mMsgEdit.getText().length()-50;
					Resources res = mContext.getResources();
					String msg = res.getString(R.string.cargo_message_over_count)+ResourceCenter.getInstance().createTextCountOverFlowHint(count);
					Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
					return false;
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return true;
		
	}

	private void createCustomServiceQuestion(){
		// Shown before the request is sent and dismissed by whichever result callback runs.
		mProgressDialog = ProgressDialog.show(mContext, "", mContext.getResources().getString(R.string.custom_service_qa_send), true);
		String custName = (mUserNameEdit.getText().toString().trim()==null?"":mUserNameEdit.getText().toString().trim());
		String phone = (mUserPhoneEdit.getText().toString().trim()==null?"":mUserPhoneEdit.getText().toString().trim());
		// onClick reaches this point only after categories have loaded, and by then
		// mQuestionCategory has been set from the first entry.
		String category = mQuestionCategory.category;
		String content = mMsgEdit.getText().toString().trim();
		CreateQuestionRequestParam param = new CreateQuestionRequestParam(custName, phone, category, content);
		FAQService.getInstance(mContext).createCustomServiceQuestion(param, this);
	}
	
	private void showFieldEmptyHintDialog() {
		// A new dialog is inflated on every empty submit, and its OK button only dismisses it.
		LinearLayout hintLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.widget_edit_profile_field_empty_dialog, null);
		mHintDialog = EECDialogFactory.createDialog(mContext, hintLayout, getResources().getString(R.string.edit_profile_field_empty_title));
		ImageButton isok = (ImageButton) hintLayout.findViewById(R.id.id_is_ok);
		isok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mHintDialog.dismiss();
			}
		});
		mHintDialog.show();
	}
	
	private void resetField(){
		if(mUserNameEdit!=null){
			mUserNameEdit.setText(null);
		}
		if(mUserPhoneEdit!=null){
			mUserPhoneEdit.setText(null);
		}
		if(mMsgEdit!=null){
			mMsgEdit.setText(null);
		}
		if(mMsgTypeSpinner!=null){
			if(mSpinnerAdapter != null){
				// Reselects the first category and sets mQuestionCategory directly to match, so
				// the next question uses it.
				if(mSpinnerAdapter.getCount()>0){
					mMsgTypeSpinner.setSelection(0, false);
					mQuestionCategory = mSpinnerAdapter.getItem(0);
				}
			}
			
		}
	}
	
	@Override
	public void onClick(View v) {
		// Checked before the field check, so with no categories loaded the user sees the loading
		// error instead of the empty-field dialog.
		if(!isCategoryLoadingOK){
			Toast.makeText(mContext, R.string.custom_service_question_category_loading_error, Toast.LENGTH_SHORT).show();
			return;
		}
		
		if (checkField() ) {
			if(!isLock){
				isLock = true;
				createCustomServiceQuestion();
			}
		} else {
			showFieldEmptyHintDialog();
		}
	}

	@Override
	public void onCreateCustomServiceQuestionOK(int result) {
		if(mProgressDialog != null){
			mProgressDialog.dismiss();
		}

		isLock = false;
		resetField();
		Toast.makeText(mContext, R.string.custom_service_qa_send_success, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onCreateCustomServiceQuestionError(EECError error) {
		if(mProgressDialog != null){
			mProgressDialog.dismiss();
		}

		isLock = false;
		Toast.makeText(mContext, R.string.custom_service_qa_send_error, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onGetQuestionCategoryOK(ArrayList<QuestionCategory> categories) {
		if(categories!=null && categories.size()!=0){
			// The adapter is reused across reloads from onResume; its data is replaced and the
			// selection goes back to the first entry each time.
			if(mSpinnerAdapter == null){
				mSpinnerAdapter = new CategorySpinnerAdapter(mContext);
			}
			isCategoryLoadingOK = true;
			mSpinnerAdapter.updateData(categories);
			mMsgTypeSpinner.setAdapter(mSpinnerAdapter);
			mMsgTypeSpinner.setSelection(0,false);
			mQuestionCategory = mSpinnerAdapter.getItem(0);
			// mQuestionCategory is already set above, so this listener only tracks choices made
			// after loading.
			mMsgTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if(mSpinnerAdapter != null){
						mQuestionCategory = mSpinnerAdapter.getItem(position);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}else{
			// A null or empty list counts as a load failure and blocks submissions until a later
			// onResume loads categories.
			isCategoryLoadingOK = false;
			Toast.makeText(mContext, R.string.custom_service_question_category_loading_error, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onGetQuestionCategoryError(EECError error) {
		isCategoryLoadingOK = false;
		Toast.makeText(mContext, R.string.custom_service_question_category_loading_error, Toast.LENGTH_SHORT).show();
	}
}
