/*
 * Shows and edits the signed-in user's profile, fetching it again from DataService on every resume
 * and filling the form fields from the result. The activity is its own callback for the profile
 * fetch, the profile save and the avatar change. Other flows use inline callbacks: password
 * change, logout and image loading. Save validates the form, then sends every field as one
 * EditProfileRequestParam. An avatar from the camera or the gallery goes through ImageUtil before
 * upload, and an empty avatar removes it. Flows share three fields: mAlertDialog for the current
 * popup, mProgressDialog for the blocking spinner, and mAvatarPath for the local image being
 * uploaded.
 */
package index.chat.activity.editprofile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;

import index.chat.R;
import index.chat.app.EECApplication;
import index.chat.base.EECFullScreenActivity;
import index.chat.base.ImageUtil;
import index.chat.base.IntentPathUtil;
import index.chat.base.PreferenceMgr;
import index.chat.base.ResourceCenter;
import index.chat.data.profile.UserProfileInfo;
import index.chat.dataAgent.LoginDataAgent.ChangePasswordCallback;
import index.chat.dataAgent.LoginDataAgent.LogoutCallback;
import index.chat.dataAgent.UserDataAgent.ChangeUserAvatarCallback;
import index.chat.dataAgent.UserDataAgent.EditProfileCallback;
import index.chat.dataAgent.UserDataAgent.GetProfileCallback;
import index.chat.dataAgent.core.EECError;
import index.chat.dataAgent.core.requestParam.ChangePasswordRequestParam;
import index.chat.dataAgent.core.requestParam.EditProfileRequestParam;
import index.chat.service.DataService;
import index.chat.widget.dialog.EECDialog;
import index.chat.widget.dialog.EECDialogFactory;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EditProfileActivity extends EECFullScreenActivity implements OnClickListener,
		GetProfileCallback, EditProfileCallback, ChangeUserAvatarCallback {
	/**
	 * Layout inflated by getContentView; the view IDs below must all exist in it, or the casts in
	 * initView get null.
	 */
	private static final int LAYOUT_EDIT_PROFILE = R.layout.layout_edit_profile;
	/**
	 * Root of the inflated layout, kept from getContentView; nothing else in this class reads it.
	 */
	private View mContentRootView = null;

	private TextView mAccountInfoTitle;
	private TextView mSocialInfoTitle = null;

	/**
	 * Spinner shared by the save and avatar flows; each success or error callback dismisses it and
	 * sets it back to null.
	 */
	private ProgressDialog mProgressDialog = null;

	/** arc **/
	private static final int ID_ARC_NUMBER_DOCK = R.id.id_edit_profile_arc_number_dock;
	/**
	 * Each field below is paired with a static resource ID. The ID constants are also used as case
	 * labels in onClick, so they must stay compile-time constants.
	 */
	private LinearLayout mArcNumberDock;
	private static final int ID_ARC_NUMBER_EDIT = R.id.id_edit_profile_arc_number;
	private EditText mArcNumberEdit;
	/** password **/
	private static final int ID_PASSWORD_DOCK = R.id.id_edit_profile_password_dock;
	private LinearLayout mPasswordDock;
	private static final int ID_PASSWORD_EDIT = R.id.id_edit_profile_password;
	private EditText mPasswordEdit;
	/** name **/
	private static final int ID_NAME_DOCK = R.id.id_edit_profile_name_dock;
	private LinearLayout mNameDock;
	private static final int ID_NAME_EDIT = R.id.id_edit_profile_name;
	private EditText mNameEdit;
	/** sex **/
	private static final int ID_SEX_DOCK = R.id.id_edit_profile_sex_dock;
	private LinearLayout mSexDock;
	private static final int ID_SEX_EDIT = R.id.id_edit_profile_sex;
	private EditText mSexEdit;
	/** mobile **/
	private static final int ID_MOBILE_DOCK = R.id.id_edit_profile_mobile_dock;
	private LinearLayout mMobileDock = null;
	private static final int ID_MOBILE_EDIT = R.id.id_edit_profile_mobile;
	private EditText mMobileEdit;
	/** nick name **/
	private static final int ID_NICKNAME_DOCK = R.id.id_edit_profile_nickname_dock;
	private LinearLayout mNicknameDock;
	private static final int ID_NICKNAME_EDIT = R.id.id_edit_profile_nickname;
	private EditText mNicknameEdit;
	/** status **/
	private static final int ID_STATUS_DOCK = R.id.id_edit_profile_status_dock;
	private LinearLayout mStatusDock;
	private static final int ID_STATUS_EDIT = R.id.id_edit_profile_status;
	private EditText mStatusEdit;
	/** nationality **/
	private static final int ID_NATIONALITY_DOCK = R.id.id_edit_profile_nationality_dock;
	private LinearLayout mNationalityDock;
	private static final int ID_NATIONALITY_EDIT = R.id.id_edit_profile_nationality;
	private EditText mNationalityEdit;
	/** home town **/
	private static final int ID_HOME_TOWN_DOCK = R.id.id_edit_profile_home_town_dock;
	private LinearLayout mHomeTownDock;
	private static final int ID_HOME_TOWN_EDIT = R.id.id_edit_profile_home_town;
	private EditText mHomeTownEdit;
	/** work area **/
	private static final int ID_WORK_AREA_DOCK = R.id.id_edit_profile_work_area_dock;
	private LinearLayout mWorkAreaDock;
	private static final int ID_WORK_AERA_EDIT = R.id.id_edit_profile_work_area;
	private EditText mWorkAreaEdit;
	/** company **/
	private static final int ID_COMPANY_DOCK = R.id.id_edit_profile_company_dock;
	private LinearLayout mCompanyDock;
	private static final int ID_COMPANY_EDIT = R.id.id_edit_profile_company;
	private EditText mCompanyEdit;
	/** search publish and black list **/
	private static final int ID_PUBLISH_DOCK = R.id.id_edit_profile_search_publish_dock;
	private LinearLayout mPublishDock;
	private static final int ID_BLACK_LIST_DOCK = R.id.id_edit_profile_black_list_dock;
	private LinearLayout mBlackListDock;
	private static final int ID_BLACK_LIST_DETAIL = R.id.id_edit_profile_black_list_detail;
	private ImageView mBlackListDetail = null;

	private static final int ID_SELF_INTRODUCTION_EDIT = R.id.id_edit_profile_self_introduction;
	private EditText mSelfIntroductionEdit = null;

	private static final int ID_AVATAR = R.id.id_edit_profile_avatar;
	private ImageView mAvatar;

	private static final int ID_LOGOUT = R.id.id_edit_profile_logout;
	private Button mLogout;

	private static final int ID_SAVE = R.id.id_edit_profile_save;
	private Button mSave = null;

	private static final int ID_CHANGE_PWD = R.id.id_edit_profile_change_password_button;
	private ImageView mChangePWD;

	private static final int ID_CHANGE_MOBILE = R.id.id_edit_profile_change_mobile_button;
	private ImageView mChangeMobile;

	private static final int ID_ACCOUNT_INFO_TITLE = R.id.id_edit_profile_account_info_title;

	private static final int ID_SOCIAL_INFO_TITLE = R.id.id_edit_profile_social_info_title;

	private static final int ID_ALLOW_QUERY = R.id.id_edit_profile_publish_checker;
	private CheckBox mAllowQuery = null;

	/**
	 * Content views for the popups, inflated again each time a dialog opens, so no state carries
	 * over between openings.
	 */
	private LinearLayout mChangePasswordDialogContentView = null;
	private LinearLayout mChangeMobileDialogContentView = null;
	private LinearLayout mChangeNicknameDialogContentView = null;
	private LinearLayout mChangeAvatarDialogContentView = null;

	/**
	 * Holds whichever popup was opened last: the empty-field dialog, password, mobile or avatar.
	 * Cancel buttons dismiss whatever it holds when they are pressed.
	 */
	private EECDialog mAlertDialog = null;
	private String mImagePathCache = null;

	/**
	 * Stays null until the first profile fetch returns; startBlackListActivity does nothing while
	 * it is null.
	 */
	private UserProfileInfo mUserProfileInfo = null;
	private static final int ID_PROGRESSBAR = R.id.id_edit_profile_progressbar;
	private ProgressBar mProgressbar = null;

	/**
	 * Local file of the avatar being uploaded. It is set by startCameraIntent or by
	 * onActivityResult, and it is deleted and cleared only after a non-removal avatar change
	 * succeeds.
	 */
	private String mAvatarPath = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initView must run before resizeView, which reads the view fields it assigns.
		initView();
		resizeView();
	}

	/**
	 * Binds every widget field and wires the clickable views to this activity's onClick. It runs
	 * once from onCreate, after super.onCreate, so the lookups find views of the layout given by
	 * getContentView.
	 */
	private void initView() {
		mAccountInfoTitle = (TextView) findViewById(ID_ACCOUNT_INFO_TITLE);
		mSocialInfoTitle = (TextView) findViewById(ID_SOCIAL_INFO_TITLE);
		mArcNumberDock = (LinearLayout) findViewById(ID_ARC_NUMBER_DOCK);
		mPasswordDock = (LinearLayout) findViewById(ID_PASSWORD_DOCK);
		mNameDock = (LinearLayout) findViewById(ID_NAME_DOCK);
		mSexDock = (LinearLayout) findViewById(ID_SEX_DOCK);
		mMobileDock = (LinearLayout) findViewById(ID_MOBILE_DOCK);
		mAvatar = (ImageView) findViewById(ID_AVATAR);
		mLogout = (Button) findViewById(ID_LOGOUT);
		mSave = (Button) findViewById(ID_SAVE);
		mChangePWD = (ImageView) findViewById(ID_CHANGE_PWD);
		mChangeMobile = (ImageView) findViewById(ID_CHANGE_MOBILE);
		mBlackListDetail = (ImageView) findViewById(ID_BLACK_LIST_DETAIL);
		mAllowQuery = (CheckBox) findViewById(ID_ALLOW_QUERY);
		mProgressbar = (ProgressBar) findViewById(ID_PROGRESSBAR);
		mNicknameDock = (LinearLayout) findViewById(ID_NICKNAME_DOCK);
		mStatusDock = (LinearLayout) findViewById(ID_STATUS_DOCK);
		mNationalityDock = (LinearLayout) findViewById(ID_NATIONALITY_DOCK);
		mHomeTownDock = (LinearLayout) findViewById(ID_HOME_TOWN_DOCK);
		mWorkAreaDock = (LinearLayout) findViewById(ID_WORK_AREA_DOCK);
		mCompanyDock = (LinearLayout) findViewById(ID_COMPANY_DOCK);
		mPublishDock = (LinearLayout) findViewById(ID_PUBLISH_DOCK);
		mBlackListDock = (LinearLayout) findViewById(ID_BLACK_LIST_DOCK);

		mArcNumberEdit = (EditText) findViewById(ID_ARC_NUMBER_EDIT);
		mPasswordEdit = (EditText) findViewById(ID_PASSWORD_EDIT);
		mNameEdit = (EditText) findViewById(ID_NAME_EDIT);
		mSexEdit = (EditText) findViewById(ID_SEX_EDIT);
		mMobileEdit = (EditText) findViewById(ID_MOBILE_EDIT);

		mNicknameEdit = (EditText) findViewById(ID_NICKNAME_EDIT);
		mStatusEdit = (EditText) findViewById(ID_STATUS_EDIT);
		mNationalityEdit = (EditText) findViewById(ID_NATIONALITY_EDIT);
		mHomeTownEdit = (EditText) findViewById(ID_HOME_TOWN_EDIT);
		mWorkAreaEdit = (EditText) findViewById(ID_WORK_AERA_EDIT);
		mCompanyEdit = (EditText) findViewById(ID_COMPANY_EDIT);
		
		mSelfIntroductionEdit = (EditText) findViewById(ID_SELF_INTRODUCTION_EDIT);

		mLogout.setOnClickListener(this);
		mSave.setOnClickListener(this);
		mChangePWD.setOnClickListener(this);
		mChangeMobile.setOnClickListener(this);
		mAvatar.setOnClickListener(this);
		mBlackListDetail.setOnClickListener(this);
		
		// Clearing the key listener stops typing in these four fields while setText in
		// onGetProfileSuccess still fills them. Name and sex can therefore only show server
		// values.
		mArcNumberEdit.setKeyListener(null);
		mNameEdit.setKeyListener(null);
		mSexEdit.setKeyListener(null);
		mPasswordEdit.setKeyListener(null);

	}

	@Override
	protected View getContentView() {
		mContentRootView = getLayoutInflater().inflate(LAYOUT_EDIT_PROFILE,
				null);
		return mContentRootView;
	}

	@Override
	protected String getEECTitle() {
		return mContext.getResources().getString(R.string.edit_profile_title);
	}

	/**
	 * Sizes views as fractions of the screen. For a 1080×1920 screen, titles get 96 px, the avatar
	 * 216×216, the publish and black-list docks 120 px each, and the self-introduction box 213 px
	 * (1920/9, truncated). The LayoutParams objects are changed in place, which takes effect
	 * because this runs in onCreate before the first layout pass.
	 */
	private void resizeView() {
		LinearLayout.LayoutParams lp_acc_title = (LinearLayout.LayoutParams) mAccountInfoTitle
				.getLayoutParams();
		lp_acc_title.height = ResourceCenter.getInstance().getScreenHeight() / 20;
		LinearLayout.LayoutParams lp_soc_title = (LinearLayout.LayoutParams) mSocialInfoTitle
				.getLayoutParams();
		lp_soc_title.height = ResourceCenter.getInstance().getScreenHeight() / 20;
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mAvatar
				.getLayoutParams();
		lp.height = ResourceCenter.getInstance().getScreenWidth() / 5;
		lp.width = ResourceCenter.getInstance().getScreenWidth() / 5;
		LinearLayout.LayoutParams lpPub = (LinearLayout.LayoutParams) mPublishDock.getLayoutParams();
		lpPub.height = ResourceCenter.getInstance().getScreenHeight() / 16;
		LinearLayout.LayoutParams lpBL = (LinearLayout.LayoutParams) mBlackListDock.getLayoutParams();
		lpBL.height = ResourceCenter.getInstance().getScreenHeight() / 16;
		LinearLayout.LayoutParams lpIntr = (LinearLayout.LayoutParams) mSelfIntroductionEdit.getLayoutParams();
		lpIntr.height = ResourceCenter.getInstance().getScreenHeight() / 9;
	}

	/**
	 * Shows the inline progress bar and starts the fetch; onGetProfileSuccess hides the bar again,
	 * while onGetProfileError only shows a toast.
	 */
	private void initData() {
		 mProgressbar.setVisibility(View.VISIBLE);
		 DataService.getInstance(mContext).getUserProfile(this);
	}
	
	/**
	 * Returns true only when the form may be sent. The mobile field is checked first and must have
	 * exactly 10 characters, so an empty mobile field gives that toast rather than the empty-field
	 * dialog.
	 */
	private boolean checkField(){
		if(mMobileEdit.getText().length() != 10){
			Toast.makeText(this, "NO. HANDPHONE HARUS 10 ANGKA. CONTOH : 0911111111", Toast.LENGTH_SHORT).show();
			return false;
		}
		
		// The five other required fields must be non-empty; status, nationality, home town, work
		// area, company and self-introduction may be blank.
		if(mArcNumberEdit.getText().length() > 0
				&& mPasswordEdit.getText().length() > 0
				&& mNameEdit.getText().length() > 0
				&& mSexEdit.getText().length() > 0
				&& mMobileEdit.getText().length() > 0
				&& mNicknameEdit.getText().length() > 0){
			return true;
		}else{
			// Any empty required field opens the empty-field dialog, replacing mAlertDialog, and
			// the save is abandoned.
			LinearLayout contentView = (LinearLayout) this.getLayoutInflater().inflate(
					R.layout.widget_edit_profile_field_empty_dialog, null);

			mAlertDialog = EECDialogFactory.createDialog(this, contentView,
					getResources().getString(R.string.edit_profile_field_empty_title));
			mAlertDialog.setCloseBtnVisible(View.INVISIBLE);
			mAlertDialog.show();
			return false;
		}
	}

	private void handleSaveProfile() {
		if(checkField()){
			// Shown before the request and dismissed in onEditProfileSuccess or
			// onEditProfileError.
			mProgressDialog = ProgressDialog.show(this, "",
					mContext.getResources().getString(R.string.edit_profile_now), true);
			String name = mNameEdit.getText().toString().trim();
			// Gender is encoded as 0 only when the sex text equals the male label, and 1 for any
			// other text. This matches onGetProfileSuccess, which writes the male label for gender
			// 0 and the female label otherwise.
			int sex = 1;
			String sexStr = mSexEdit.getText().toString().trim();
			if (sexStr.equals(mContext.getResources()
					.getString(R.string.gen_male))) {
				sex = 0;
			}
			String mobile = mMobileEdit.getText().toString().trim();
			String nickName = mNicknameEdit.getText().toString().trim();
			String status = mStatusEdit.getText().toString().trim();
			String introduce = mSelfIntroductionEdit.getText().toString().trim();
			String nationality = mNationalityEdit.getText().toString().trim();
			String homeTown = mHomeTownEdit.getText().toString().trim();
			String work = mWorkAreaEdit.getText().toString().trim();
			String company = mCompanyEdit.getText().toString().trim();
			boolean allowQuery = mAllowQuery.isChecked();

			// Argument order matters: name, sex, nickname, mobile, introduce, nationality, home
			// town, work, company, status, allow-query. Swapping two String arguments would still
			// compile.
			EditProfileRequestParam params = new EditProfileRequestParam(name,
					sex, nickName, mobile, introduce, nationality, homeTown,
					work, company, status, allowQuery);
			DataService.getInstance(mContext).editUserProfile(params, this);
		}
	}

	/**
	 * Builds and shows the password dialog. The OK handler validates locally, then sends old, new
	 * and confirm passwords to DataService, and the dialog stays open until the server reports
	 * success.
	 */
	private void handleChangePassword() {
		mChangePasswordDialogContentView = (LinearLayout) getLayoutInflater().inflate(
				R.layout.widget_edit_profile_change_pwd_dialog, null);
		final EditText oldPWDEdit = (EditText) mChangePasswordDialogContentView.findViewById(R.id.id_edit_profile_old_password);
		final EditText newPWDEdit = (EditText) mChangePasswordDialogContentView.findViewById(R.id.id_edit_profile_new_password);
		final EditText confirmPWDEdit = (EditText) mChangePasswordDialogContentView.findViewById(R.id.id_edit_profile_confirm_password);
		ImageButton cancleBtn = (ImageButton) mChangePasswordDialogContentView
				.findViewById(R.id.id_widget_edit_profile_change_password_cancel);
		ImageButton okBtn = (ImageButton) mChangePasswordDialogContentView
				.findViewById(R.id.id_widget_edit_profile_change_password_ok);

		cancleBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mAlertDialog.dismiss();
			}
		});

		okBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checks run in the order new, old, confirm, and the first failing one shows the
				// shared length toast. Each must be 4 to 10 characters, so "abc" (3) or
				// "abcdefghijk" (11) stops here. Lengths are taken before trimming, so surrounding
				// spaces count toward the range.
				if (newPWDEdit.getText().length() < 4
						|| newPWDEdit.getText().length() > 10) {
					Toast.makeText(
							mContext,
							mContext.getResources()
									.getString(R.string.edit_profile_change_password_length_short),
							Toast.LENGTH_SHORT).show();
				} else if (oldPWDEdit.getText().length() < 4
						|| oldPWDEdit.getText().length() > 10) {
					Toast.makeText(
							mContext,
							mContext.getResources()
									.getString(R.string.edit_profile_change_password_length_short),
							Toast.LENGTH_SHORT).show();
				} else if (confirmPWDEdit.getText().length() < 4
						|| confirmPWDEdit.getText().length() > 10) {
					Toast.makeText(
							mContext,
							mContext.getResources()
									.getString(R.string.edit_profile_change_password_length_short),
							Toast.LENGTH_SHORT).show();
				} else {
					final String newPWD = newPWDEdit.getText().toString().trim();
					final String oldPWD = oldPWDEdit.getText().toString().trim();
					final String confirmPWD = confirmPWDEdit.getText().toString().trim();
					
					ChangePasswordRequestParam requestParam = new ChangePasswordRequestParam(oldPWD, newPWD, confirmPWD);
					DataService.getInstance(mContext).changePassword(
							requestParam, new ChangePasswordCallback() {

								@Override
								public void onChangePasswordOK() {
									Toast.makeText(
											mContext,
											mContext.getResources()
													.getString( 
															R.string.edit_profile_change_password_success),
											Toast.LENGTH_SHORT).show();
									mAlertDialog.dismiss();
								}

								@Override
								public void onChangePasswordCurrentPasswordError() {
								}

								@Override
								public void onChangePasswordConfirmError() {
									Toast.makeText(
											mContext,
											mContext.getResources()
													.getString( 
															R.string.edit_profile_change_password_confirm_error),
											Toast.LENGTH_SHORT).show();
									// A confirm mismatch clears all three inputs, so the user
									// retypes every password.
									newPWDEdit.setText(null);
									oldPWDEdit.setText(null);
									confirmPWDEdit.setText(null);
								}

								@Override
								public void onNewPasswordSameAsOldPassword() {										
								}

								@Override
								public void onChangePasswordError(
										ChangePasswordRequestParam requestParam,
										EECError error) {
									Toast.makeText(
											mContext,
											mContext.getResources()
													.getString( 
															R.string.edit_profile_change_password_error),
											Toast.LENGTH_SHORT).show();
									// A generic failure also clears all three inputs and leaves
									// the dialog open for another try.
									newPWDEdit.setText(null);
									oldPWDEdit.setText(null);
									confirmPWDEdit.setText(null);
								}
							});
					
				}
			}
		});

		mAlertDialog = EECDialogFactory
				.createDialog(
						this,
						mChangePasswordDialogContentView,
						getResources()
								.getString(R.string.edit_profile_change_password_title));
		mAlertDialog.setCloseBtnVisible(View.INVISIBLE);
		mAlertDialog.show();

	}

	/**
	 * Shows a one-field mobile dialog; OK only closes it, and only when the input is non-empty.
	 * The typed value is not copied anywhere.
	 */
	private void handleChangeMobile() {
		mChangeMobileDialogContentView = (LinearLayout) getLayoutInflater().inflate(
				R.layout.widget_edit_profile_change_mobile_dialog, null);
		final EditText mobileEdit = (EditText) mChangeMobileDialogContentView.findViewById(R.id.id_edit_profile_change_mobile);
		ImageButton cancleBtn = (ImageButton) mChangeMobileDialogContentView
				.findViewById(R.id.id_widget_edit_profile_change_mobile_cancel);
		ImageButton okBtn = (ImageButton) mChangeMobileDialogContentView
				.findViewById(R.id.id_widget_edit_profile_change_mobile_ok);

		cancleBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mAlertDialog.dismiss();
			}
		});

		okBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mobileEdit.getText().length() > 0) {
					mAlertDialog.dismiss();
				}
			}
		});

		mAlertDialog = EECDialogFactory.createDialog(this,
				mChangeMobileDialogContentView, getResources().getString(R.string.edit_profile_change_mobile_title));
		mAlertDialog.setCloseBtnVisible(View.INVISIBLE);
		mAlertDialog.show();
	}

	/**
	 * Offers three avatar actions. The shared listener dismisses the dialog first and then
	 * branches on the clicked view's ID, so every choice closes the popup before its action
	 * starts.
	 */
	private void handleChangeAvatarClick() {
		mChangeAvatarDialogContentView = (LinearLayout) getLayoutInflater().inflate(
				R.layout.widget_edit_profile_change_avatar_dialog, null);
		TextView takePicture = (TextView) mChangeAvatarDialogContentView
				.findViewById(R.id.id_widget_edit_profile_change_avatar_take_picture);

		TextView selectFromGallery = (TextView) mChangeAvatarDialogContentView
				.findViewById(R.id.id_widget_edit_profile_change_avatar_select_from_gallery);
		TextView deletePicture = (TextView) mChangeAvatarDialogContentView
				.findViewById(R.id.id_widget_edit_profile_change_avatar_delete_picture);
		
		OnClickListener listener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				mAlertDialog.dismiss();
				switch (v.getId()) {
				case R.id.id_widget_edit_profile_change_avatar_take_picture:
					startCameraIntent();
					break;
				case R.id.id_widget_edit_profile_change_avatar_select_from_gallery:
					startGalleryIntent();
					break;
				case R.id.id_widget_edit_profile_change_avatar_delete_picture:
					removeAvatar();
					break;
				default:
					break;
				}
			}
		};
		
		takePicture.setOnClickListener(listener);
		selectFromGallery.setOnClickListener(listener);
		deletePicture.setOnClickListener(listener);
		
		
		mAlertDialog = EECDialogFactory.createDialog(this,
				mChangeAvatarDialogContentView, 
				getResources().getString(R.string.edit_profile_change_avatar_title));
		mAlertDialog.setCloseBtnVisible(View.INVISIBLE);
		mAlertDialog.show();
	}

	/**
	 * A null path asks DataService to remove the avatar; onChangeAvatarOK treats a null or "null"
	 * path as a removal.
	 */
	private void removeAvatar() {
		DataService.getInstance(mContext).changeUserAvatar(null, this);
	}
	
	/**
	 * The photo file name is "IMG", a 14-digit yyyyMMddHHmmss timestamp and ".jpg", placed in
	 * ResourceCenter's avatar folder. Two captures within the same second would get the same name.
	 */
	private void startCameraIntent() {
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		String dtStr = sdf.format(date);

		Log.d("EditProfileActivity", "save paht:"
				+ ResourceCenter.getInstance().getAvatarSavePath());
		mAvatarPath = ResourceCenter.getInstance().getAvatarSavePath()
				+ "/IMG" + dtStr + ".jpg";
		File file = new File(mAvatarPath);

		Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The authority must match a FileProvider declared in the app manifest, or getUriForFile
		// throws IllegalArgumentException. The camera app writes the picture to this URI, at the
		// file mAvatarPath names.
		Uri photoUri = FileProvider.getUriForFile(mContext, "index.chat.fileprovider", file);
		it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		it.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

		mImagePathCache = file.getPath();
		// onActivityResult reads mAvatarPath for this request code, so the path has to be set
		// before the camera starts.
		startActivityForResult(it, 1003);
	}

	private void startGalleryIntent() {
		Intent i = new Intent(Intent.ACTION_PICK);
		i.setType("image/*");
		// The result arrives in onActivityResult under 1004 with the picked image's content URI in
		// data.
		startActivityForResult(i, 1004);
	}

	/**
	 * Opens the black-list screen with the list from the last loaded profile, under the extra key
	 * "com.index.user.blacklist".
	 */
	private void startBlackListActivity() {
		if (mUserProfileInfo == null) {
			return;
		}
		Intent intent = new Intent();
		intent.setClass(this, BlackListActivity.class);
		intent.putExtra("com.index.user.blacklist",
				mUserProfileInfo.blackList);
		startActivity(intent);
	}

	/**
	 * Requests the image at a quarter of the screen size, for example 270×480 on a 1080×1920
	 * screen. Load errors leave the current picture unchanged.
	 */
	private void loadAvatar(String avatarUrl) {
		int height = ResourceCenter.getInstance().getScreenHeight() / 4;
		int width = ResourceCenter.getInstance().getScreenWidth() / 4;

		DataService.getInstance(mContext).loadImage(avatarUrl, width, height,
				new ImageListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
					}

					@Override
					public void onResponse(ImageContainer imageContainer,
							boolean isImmediate) {
						// Volley's ImageLoader can call onResponse at once with a null bitmap
						// while the request is still running, then again with the image. Only a
						// real bitmap replaces the picture.
						if (imageContainer.getBitmap() != null) {
							WeakReference<Bitmap> mBitmap = new WeakReference<Bitmap>(
									imageContainer.getBitmap());
							mAvatar.setImageBitmap(mBitmap.get());
						}
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 1003: camera capture, 1004: gallery pick
		if (requestCode == 1003
				&& resultCode == Activity.RESULT_OK) {
			// The camera path shows the spinner before processing, so the null branch below must
			// dismiss it again.
			mProgressDialog = ProgressDialog.show(this, "",
					mContext.getResources().getString(R.string.edit_profile_now), true);
			// ImageUtil's rotatImage2 gets a fifth of the screen size, 40 and true; its return
			// value replaces the capture path. A null return ends the flow with no upload and no
			// message.
			mAvatarPath = ImageUtil
					.getInstace()
					.rotatImage2(
							mAvatarPath,
							ResourceCenter.getInstance().getScreenWidth() / 5,
							ResourceCenter.getInstance().getScreenHeight() / 5,
							40, true);
			
			if(mAvatarPath == null){
				if(mProgressDialog != null && mProgressDialog.isShowing()){
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				return;
			}

			DataService.getInstance(mContext).changeUserAvatar(mAvatarPath,
					this);
		}

		if (requestCode == 1004
				&& resultCode == Activity.RESULT_OK) {
			// The picked URI is turned into a file path by IntentPathUtil, and ImageUtil receives
			// the full screen size here rather than a fifth.
			Uri uri = data.getData();
			String photoPath = IntentPathUtil.getPath(this, uri);
			mAvatarPath = ImageUtil.getInstace().rotatImage2(photoPath,
					ResourceCenter.getInstance().getScreenWidth(),
					ResourceCenter.getInstance().getScreenHeight(), 40,
					true);
			if(mAvatarPath == null){
				return;
			}
			
			File f = new File(mAvatarPath);
			Log.d("test","fileType = " + ImageUtil.getInstace().getImageFileType(f));
			
			// The spinner is shown only once processing has returned a path, unlike the camera
			// branch above.
			if (mAvatarPath != null) {
				mProgressDialog = ProgressDialog.show(this, "",
						mContext.getResources().getString(R.string.edit_profile_now), true);
				DataService.getInstance(mContext).changeUserAvatar(mAvatarPath,
						this);
			}
		}
		// The base class still sees every result, including the two handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Fetching on every resume refills the form from the server after returning from the black
	 * list, camera or gallery, and replaces any unsaved edits in the fields.
	 */
	@Override
	protected void onResume() {
		initData();
		super.onResume();
	}

	/**
	 * On success the screen closes first and then the application-level doLogout runs; on failure
	 * a long toast is shown and the user stays signed in.
	 */
	private void handleLogout() {
		DataService.getInstance(mContext).logout(new LogoutCallback() {

			@Override
			public void onLogoutOK() {
				finish();
				((EECApplication) getApplication()).doLogout();
			}

			@Override
			public void onLogoutError(EECError error) {
				Toast.makeText(mContext, getResources().getString(R.string.hint_logou_error),
						Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Dispatches the six clickable views wired in initView; the dialog buttons have their own
		// inline listeners.
		switch (v.getId()) {
		case ID_CHANGE_PWD:
			handleChangePassword();
			break;

		case ID_CHANGE_MOBILE:
			handleChangeMobile();
			break;

		case ID_LOGOUT:
			handleLogout();
			break;

		case ID_SAVE:
			handleSaveProfile();
			break;

		case ID_AVATAR:
			handleChangeAvatarClick();
			break;

		case ID_BLACK_LIST_DETAIL:
			startBlackListActivity();
			break;

		default:
			break;
		}
	}

	

	/**
	 * Hides the progress bar and fills the form from the fetched profile. A null profile leaves
	 * every field as it was.
	 */
	@Override
	public void onGetProfileSuccess(UserProfileInfo info) {
		mProgressbar.setVisibility(View.INVISIBLE);
		mUserProfileInfo = info;
		if (mUserProfileInfo != null) {
			if (mUserProfileInfo.avatar != null) {
				// The server can send the literal text "null" for a missing avatar; that value,
				// like a real null, keeps the current image.
				if (!mUserProfileInfo.avatar.equals("null")) {
					loadAvatar(mUserProfileInfo.avatar);
				}
			}
			// The account number comes from saved preferences, not from the fetched profile.
			mArcNumberEdit.setText(PreferenceMgr.getInstance(mContext).getAccount());
			mNameEdit.setText(mUserProfileInfo.name);
			if (mUserProfileInfo.gender == 0) {
				mSexEdit.setText(mContext.getResources().getString(R.string.gen_male));
			} else {
				mSexEdit.setText(mContext.getResources().getString(R.string.gen_female));
			}
			// The stored password is never shown; the masked text is for display only and is never
			// sent.
			mPasswordEdit.setText("********");
			mNicknameEdit.setText(mUserProfileInfo.nickname);
			if (mUserProfileInfo.country != null
					&& !mUserProfileInfo.country.equals(null)) {
				mNationalityEdit.setText(mUserProfileInfo.country);
			}
			if (mUserProfileInfo.hometown != null
					&& !mUserProfileInfo.hometown.equals(null)) {
				mHomeTownEdit.setText(mUserProfileInfo.hometown);
			}

			if (mUserProfileInfo.mobile != null
					&& !mUserProfileInfo.mobile.equals(null)) {
				mMobileEdit.setText(mUserProfileInfo.mobile.toString());
			}

			if (mUserProfileInfo.status != null
					&& !mUserProfileInfo.status.equals(null)) {
				mStatusEdit.setText(mUserProfileInfo.status);
			}

			if (info.workplace != null
					&& !mUserProfileInfo.workplace.equals(null)) {
				mWorkAreaEdit.setText(mUserProfileInfo.workplace);
			}
			if (info.company != null && !mUserProfileInfo.company.equals(null)) {
				mCompanyEdit.setText(mUserProfileInfo.company);
			}
			if (info.dest != null && !mUserProfileInfo.dest.equals(null)) {
				mSelfIntroductionEdit.setText(mUserProfileInfo.dest);
			}

			// The checkbox value is sent back as allowQuery on the next save.
			mAllowQuery.setChecked(mUserProfileInfo.allowquery);
		}
	}

	/**
	 * The progress bar started in initData is left visible here, and the form keeps whatever text
	 * it had.
	 */
	@Override
	public void onGetProfileError(EECError error) {
		
		Toast.makeText(mContext,
				mContext.getResources().getString(R.string.edit_profile_get_profile_error),
				Toast.LENGTH_SHORT).show();
	}


	@Override
	public void onEditProfileSuccess() {
		// The dismiss-and-null pattern here is shared with the error and avatar callbacks, so a
		// second callback finds null and skips the dismiss.
		if(mProgressDialog != null && mProgressDialog.isShowing()){
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		// Closes the screen after a successful save. On error the screen stays open.
		finish();
	}

	/**
	 * The screen stays open with the user's edits, so the user can fix them and save again.
	 */
	@Override
	public void onEditProfileError(EditProfileRequestParam requestParam, EECError error) {
		if(mProgressDialog != null && mProgressDialog.isShowing()){
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		
		Toast.makeText(mContext,
				mContext.getResources().getString(R.string.edit_profile_edit_profile_error),
				Toast.LENGTH_SHORT).show();
	}


	/**
	 * Dismisses the spinner, then branches: a null or "null" path means removal, so the default
	 * icon is shown and the app-wide avatar is cleared. Any other path is stored as the user's
	 * avatar and loaded into the view.
	 */
	@Override
	public void onChangeAvatarOK(String path) {
		if(mProgressDialog != null && mProgressDialog.isShowing()){
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		
		if(path == null || path.equals("null")){
			Toast.makeText(
					mContext,
					mContext.getResources()
							.getString(R.string.edit_profile_remove_avatar_success),
					Toast.LENGTH_SHORT).show();
			mAvatar.setImageResource(R.drawable.icon_friends);
			ResourceCenter.getInstance().setUserAvatar(null);
		}else{
			Toast.makeText(
					mContext,
					mContext.getResources()
							.getString(R.string.edit_profile_change_avatar_success),
					Toast.LENGTH_SHORT).show();
			ResourceCenter.getInstance().setUserAvatar(path);
			
			// The processed local image is deleted only after a successful upload, and mAvatarPath
			// is cleared so a later removal cannot reuse a stale path.
			if(mAvatarPath != null){
				File cacheFile = new File(mAvatarPath);
				if(cacheFile.exists()){
					cacheFile.delete();
				}
			}
			mAvatarPath = null;
			
			loadAvatar(path);
			
		}
	}

	/**
	 * On failure the local image in mAvatarPath is kept and the previous avatar stays on screen.
	 */
	@Override
	public void onChangeAvatarError(String path, EECError error) {
		if(mProgressDialog != null && mProgressDialog.isShowing()){
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		
		Toast.makeText(mContext,
				mContext.getResources().getString(R.string.edit_profile_change_avatar_error),
				Toast.LENGTH_SHORT).show();
	}
}
