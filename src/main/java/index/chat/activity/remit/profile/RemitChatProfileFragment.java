/*
 * Shows the current user's profile in an editable form and sends saves, password changes, avatar
 * changes and logout through the DataService singleton. onCreateView inflates and binds the layout
 * and scales some heights from the screen size. Each onResume requests the profile, and
 * onGetProfileSuccess fills the widgets and keeps the profile for the black-list screen. onClick
 * routes taps to the handlers, and their results come back through callbacks that this class
 * either implements or creates inline. The empty-field, password and avatar dialogs share
 * mAlertDialog. Saves and avatar uploads share mProgressDialog, which each result callback
 * dismisses and clears.
 */
package index.chat.activity.remit.profile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;

import index.chat.R;
import index.chat.activity.editprofile.BlackListActivity;
import index.chat.app.EECApplication;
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

/**
 * Implements the profile, edit and avatar callbacks itself, so those three requests all report
 * back to this instance, while password change and logout use anonymous callbacks.
 */
public class RemitChatProfileFragment extends Fragment
		implements OnClickListener, GetProfileCallback, EditProfileCallback, ChangeUserAvatarCallback {

	private static final int LAYOUT_EDIT_PROFILE = R.layout.layout_remit_edit_chat_profile;

	/**
	 * View ids are copied into static final constants so the onClick switch can use them as case
	 * labels; this relies on R.id values being compile-time constants.
	 */
	private static final int ID_ACCOUNT_INFO_TITLE = R.id.id_edit_profile_account_info_title;
	private static final int ID_SOCIAL_INFO_TITLE = R.id.id_edit_profile_social_info_title;
	private static final int ID_ALLOW_QUERY = R.id.id_edit_profile_publish_checker;
	private static final int ID_PROGRESSBAR = R.id.id_edit_profile_progressbar;
	private static final int ID_SEX_M = R.id.id_edit_profile_sex_m;
	private static final int ID_SEX_F = R.id.id_edit_profile_sex_f;
	private static final int ID_AVATAR = R.id.id_edit_profile_avatar;

	/**
	 * The dock rows around each field; resizeView sets the heights of only the publish and
	 * black-list docks.
	 */
	private static final int ID_ARC_NUMBER_DOCK = R.id.id_edit_profile_arc_number_dock;
	private static final int ID_PASSWORD_DOCK = R.id.id_edit_profile_password_dock;
	private static final int ID_NAME_DOCK = R.id.id_edit_profile_name_dock;
	private static final int ID_SEX_DOCK = R.id.id_edit_profile_sex_dock;
	private static final int ID_MOBILE_DOCK = R.id.id_edit_profile_mobile_dock;
	private static final int ID_NICKNAME_DOCK = R.id.id_edit_profile_nickname_dock;
	private static final int ID_STATUS_DOCK = R.id.id_edit_profile_status_dock;
	private static final int ID_NATIONALITY_DOCK = R.id.id_edit_profile_nationality_dock;
	private static final int ID_HOME_TOWN_DOCK = R.id.id_edit_profile_home_town_dock;
	private static final int ID_WORK_AREA_DOCK = R.id.id_edit_profile_work_area_dock;
	private static final int ID_COMPANY_DOCK = R.id.id_edit_profile_company_dock;
	private static final int ID_PUBLISH_DOCK = R.id.id_edit_profile_search_publish_dock;
	private static final int ID_BLACK_LIST_DOCK = R.id.id_edit_profile_black_list_dock;

	/**
	 * Input widgets; initView clears the key listeners of the ARC number, name and password edits,
	 * so the keyboard cannot change those three.
	 */
	private static final int ID_ARC_NUMBER_EDIT = R.id.id_edit_profile_arc_number;
	private static final int ID_PASSWORD_EDIT = R.id.id_edit_profile_password;
	private static final int ID_NAME_EDIT = R.id.id_edit_profile_name;
	private static final int ID_MOBILE_EDIT = R.id.id_edit_profile_mobile;
	private static final int ID_NICKNAME_EDIT = R.id.id_edit_profile_nickname;
	private static final int ID_STATUS_EDIT = R.id.id_edit_profile_status;
	private static final int ID_NATIONALITY_EDIT = R.id.id_edit_profile_nationality;
	private static final int ID_HOME_TOWN_EDIT = R.id.id_edit_profile_home_town;
	private static final int ID_WORK_AERA_EDIT = R.id.id_edit_profile_work_area;
	private static final int ID_COMPANY_EDIT = R.id.id_edit_profile_company;
	private static final int ID_SELF_INTRODUCTION_EDIT = R.id.id_edit_profile_self_introduction;

	/**
	 * Targets routed through onClick; the change-password and black-list entries are ImageViews
	 * rather than Buttons.
	 */
	private static final int ID_SAVE = R.id.id_edit_profile_save;
	private static final int ID_CHANGE_PWD = R.id.id_edit_profile_change_password_button;
	private static final int ID_BLACK_LIST_DETAIL = R.id.id_edit_profile_black_list_detail;
	private static final int ID_LOGOUT = R.id.id_edit_profile_logout;

	private TextView mAccountInfoTitle;
	private TextView mSocialInfoTitle = null;
	private View mContentRootView = null;
	private LinearLayout mArcNumberDock;
	private LinearLayout mPasswordDock;
	private LinearLayout mNameDock;
	private LinearLayout mSexDock;
	private LinearLayout mMobileDock = null;
	private LinearLayout mNicknameDock;
	private LinearLayout mStatusDock;
	private LinearLayout mNationalityDock;
	private LinearLayout mHomeTownDock;
	private LinearLayout mWorkAreaDock;
	private LinearLayout mCompanyDock;
	private LinearLayout mPublishDock;
	private LinearLayout mBlackListDock = null;

	private EditText mArcNumberEdit;
	private EditText mPasswordEdit;
	private EditText mNameEdit;
	private RadioButton mSexMBtn;
	private RadioButton mSexFBtn;
	private EditText mMobileEdit;
	private EditText mNicknameEdit;
	private EditText mStatusEdit;
	private EditText mNationalityEdit;
	private EditText mHomeTownEdit;
	private EditText mWorkAreaEdit;
	private EditText mCompanyEdit;
	private EditText mSelfIntroductionEdit = null;
	private CheckBox mAllowQuery = null;

	private Button mSave;
	private ImageView mChangePWD;
	private ImageView mBlackListDetail = null;
	private Button mLogout;

	/**
	 * Blocking progress shown while a profile save or an avatar upload is pending; callbacks
	 * dismiss it and set it to null, so later checks see no dialog.
	 */
	private ProgressDialog mProgressDialog = null;
	private LinearLayout mChangePasswordDialogContentView = null;
	private LinearLayout mChangeMobileDialogContentView = null;
	private LinearLayout mChangeNicknameDialogContentView = null;
	private LinearLayout mChangeAvatarDialogContentView = null;
	/**
	 * Holds whichever dialog was created last: the empty-field notice, the password dialog or the
	 * avatar chooser. The dismiss calls in their listeners read this field when clicked, not the
	 * dialog they were created with.
	 */
	private EECDialog mAlertDialog = null;

	private String mImagePathCache = null;
	private ImageView mAvatar;
	/**
	 * Last profile passed to onGetProfileSuccess, possibly null; startBlackListActivity does
	 * nothing until it is set.
	 */
	private UserProfileInfo mUserProfileInfo = null;
	private ProgressBar mProgressbar = null;
	/**
	 * Local image for the avatar in progress. It is first the camera's target file, then the path
	 * returned by rotatImage2. onChangeAvatarOK deletes that file after a successful upload and
	 * resets this field to null.
	 */
	private String mAvatarPath = null;

	/**
	 * Inflates without a parent, then binds and resizes the views before returning; the profile is
	 * requested in onResume, not here.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mContentRootView = inflater.inflate(LAYOUT_EDIT_PROFILE, null);
		initView();
		resizeView();
		return mContentRootView;
	}

	/**
	 * Looks up every widget from mContentRootView, so it must run after inflation. It wires this
	 * fragment as the click listener of the five tappable views and makes three edits
	 * non-typeable.
	 */
	private void initView() {
		mAccountInfoTitle = (TextView) mContentRootView.findViewById(ID_ACCOUNT_INFO_TITLE);
		mSocialInfoTitle = (TextView) mContentRootView.findViewById(ID_SOCIAL_INFO_TITLE);

		mArcNumberDock = (LinearLayout) mContentRootView.findViewById(ID_ARC_NUMBER_DOCK);
		mPasswordDock = (LinearLayout) mContentRootView.findViewById(ID_PASSWORD_DOCK);
		mNameDock = (LinearLayout) mContentRootView.findViewById(ID_NAME_DOCK);
		mSexDock = (LinearLayout) mContentRootView.findViewById(ID_SEX_DOCK);
		mMobileDock = (LinearLayout) mContentRootView.findViewById(ID_MOBILE_DOCK);
		mAvatar = (ImageView) mContentRootView.findViewById(ID_AVATAR);

		mLogout = (Button) mContentRootView.findViewById(ID_LOGOUT);
		mSave = (Button) mContentRootView.findViewById(ID_SAVE);
		mChangePWD = (ImageView) mContentRootView.findViewById(ID_CHANGE_PWD);
		mBlackListDetail = (ImageView) mContentRootView.findViewById(ID_BLACK_LIST_DETAIL);
		mAllowQuery = (CheckBox) mContentRootView.findViewById(ID_ALLOW_QUERY);
		mProgressbar = (ProgressBar) mContentRootView.findViewById(ID_PROGRESSBAR);

		mNicknameDock = (LinearLayout) mContentRootView.findViewById(ID_NICKNAME_DOCK);
		mStatusDock = (LinearLayout) mContentRootView.findViewById(ID_STATUS_DOCK);
		mNationalityDock = (LinearLayout) mContentRootView.findViewById(ID_NATIONALITY_DOCK);
		mHomeTownDock = (LinearLayout) mContentRootView.findViewById(ID_HOME_TOWN_DOCK);
		mWorkAreaDock = (LinearLayout) mContentRootView.findViewById(ID_WORK_AREA_DOCK);
		mCompanyDock = (LinearLayout) mContentRootView.findViewById(ID_COMPANY_DOCK);
		mPublishDock = (LinearLayout) mContentRootView.findViewById(ID_PUBLISH_DOCK);
		mBlackListDock = (LinearLayout) mContentRootView.findViewById(ID_BLACK_LIST_DOCK);

		mArcNumberEdit = (EditText) mContentRootView.findViewById(ID_ARC_NUMBER_EDIT);
		mPasswordEdit = (EditText) mContentRootView.findViewById(ID_PASSWORD_EDIT);
		mNameEdit = (EditText) mContentRootView.findViewById(ID_NAME_EDIT);
		mMobileEdit = (EditText) mContentRootView.findViewById(ID_MOBILE_EDIT);
		mNicknameEdit = (EditText) mContentRootView.findViewById(ID_NICKNAME_EDIT);
		mStatusEdit = (EditText) mContentRootView.findViewById(ID_STATUS_EDIT);
		mNationalityEdit = (EditText) mContentRootView.findViewById(ID_NATIONALITY_EDIT);
		mHomeTownEdit = (EditText) mContentRootView.findViewById(ID_HOME_TOWN_EDIT);
		mWorkAreaEdit = (EditText) mContentRootView.findViewById(ID_WORK_AERA_EDIT);
		mCompanyEdit = (EditText) mContentRootView.findViewById(ID_COMPANY_EDIT);
		mSelfIntroductionEdit = (EditText) mContentRootView.findViewById(ID_SELF_INTRODUCTION_EDIT);

		mSexMBtn = (RadioButton) mContentRootView.findViewById(ID_SEX_M);
		mSexFBtn = (RadioButton) mContentRootView.findViewById(ID_SEX_F);

		mLogout.setOnClickListener(this);
		mSave.setOnClickListener(this);
		mChangePWD.setOnClickListener(this);
		mAvatar.setOnClickListener(this);
		mBlackListDetail.setOnClickListener(this);
		mArcNumberEdit.setKeyListener(null);

		mNameEdit.setKeyListener(null);

		mPasswordEdit.setKeyListener(null);

	}

	/**
	 * Sets heights as fractions of the screen size from ResourceCenter. On a 1080×1920 screen, the
	 * titles become 96 px, the publish and black-list docks 120 px, the self-introduction box 213
	 * px (integer division) and the avatar 216 px square.
	 */
	private void resizeView() {
		int titleHeight = ResourceCenter.getInstance().getScreenHeight() / 20;
		int dockHeight = ResourceCenter.getInstance().getScreenHeight() / 16;
		int avatarWidth = ResourceCenter.getInstance().getScreenWidth() / 5;
		int selfIntroductionHeight = ResourceCenter.getInstance().getScreenHeight() / 9;

		// The casts require the titles, docks and self-introduction edit to sit in LinearLayouts
		// and the avatar in a RelativeLayout. The params are edited in place without
		// setLayoutParams, which takes effect because this runs before the first layout pass.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mAccountInfoTitle.getLayoutParams();
		params.height = titleHeight;
		params = (LinearLayout.LayoutParams) mSocialInfoTitle.getLayoutParams();
		params.height = titleHeight;

		RelativeLayout.LayoutParams avatarParams = (RelativeLayout.LayoutParams) mAvatar.getLayoutParams();
		avatarParams.width = avatarWidth;
		avatarParams.height = avatarWidth;

		params = (LinearLayout.LayoutParams) mPublishDock.getLayoutParams();
		params.height = dockHeight;
		params = (LinearLayout.LayoutParams) mBlackListDock.getLayoutParams();
		params.height = dockHeight;
		params = (LinearLayout.LayoutParams) mSelfIntroductionEdit.getLayoutParams();
		params.height = selfIntroductionHeight;
	}

	/**
	 * Shows the inline progress bar and asks DataService for the profile, with this fragment as
	 * the GetProfileCallback; onGetProfileSuccess hides the bar again.
	 */
	private void initData() {
		mProgressbar.setVisibility(View.VISIBLE);
		DataService.getInstance(getContext()).getUserProfile(this);

	}

	/**
	 * Validates the form before a save. The mobile must be exactly 10 characters, which is checked
	 * first and reported by a toast. The required fields must then be non-empty, which is reported
	 * by a dialog. For example, a 9-character mobile returns false at once, without the dialog,
	 * even if other fields are empty.
	 */
	private boolean checkField() {
		boolean result = true;

		if (this.mMobileEdit.getText().length() != 10) {
			Toast.makeText(getContext(), "NO. HANDPHONE HARUS 10 ANGKA. CONTOH : 0911111111", Toast.LENGTH_SHORT).show();
			return false;
		}
		// Status, nationality, home town, work area, company and self-introduction are not
		// required.
		if (mArcNumberEdit.getText().length() <= 0 || mPasswordEdit.getText().length() <= 0
				|| mNameEdit.getText().length() <= 0 || mMobileEdit.getText().length() <= 0
				|| mNicknameEdit.getText().length() <= 0) {

			// The notice layout is inflated anew on each failed check, so each failure builds a
			// new dialog that replaces mAlertDialog.
			LinearLayout widgetProfileFieldEmpty = (LinearLayout) ((LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
							.inflate(R.layout.widget_edit_profile_field_empty_dialog, null);

			ImageButton isOk = (ImageButton) widgetProfileFieldEmpty.findViewById(R.id.id_is_ok);

			mAlertDialog = EECDialogFactory.createDialog(getContext(), widgetProfileFieldEmpty,
					getResources().getString(R.string.edit_profile_field_empty_title));
			// 这里不现实关闭按钮了
			mAlertDialog.setCloseBtnVisible(View.INVISIBLE);
			// The OK button is the dialog's own way to close, since its close button is hidden
			// below.
			isOk.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mAlertDialog.dismiss();
				}
			});
			mAlertDialog.show();
			result = false;
		}

		return result;
	}

	/**
	 * Runs only when checkField passes. It shows an indeterminate progress dialog that the back
	 * key cannot cancel, reads every field trimmed, and sends one EditProfileRequestParam. The
	 * result arrives in onEditProfileSuccess or onEditProfileError.
	 */
	private void handleSaveProfile() {
		if (checkField()) {
			mProgressDialog = ProgressDialog.show(getContext(), "",
					getContext().getResources().getString(R.string.edit_profile_now), true);

			String name = mNameEdit.getText().toString().trim();
			// Same encoding that onGetProfileSuccess reads: 0 when the male button is checked and
			// 1 otherwise, so with neither button checked the value sent is 1.
			int gender = mSexMBtn.isChecked() ? 0 : 1;
			String mobile = mMobileEdit.getText().toString().trim();
			String nickname = mNicknameEdit.getText().toString().trim();
			String status = mStatusEdit.getText().toString().trim();
			// The self-introduction text is sent as destination, the same value
			// onGetProfileSuccess reads from profile.dest.
			String destination = mSelfIntroductionEdit.getText().toString().trim();
			String country = mNationalityEdit.getText().toString().trim();
			String hometown = mHomeTownEdit.getText().toString().trim();
			String workplace = mWorkAreaEdit.getText().toString().trim();
			String company = mCompanyEdit.getText().toString().trim();
			boolean allowquery = mAllowQuery.isChecked();

			// The argument order differs from the order the values are read: nickname precedes
			// mobile and status comes last. It must stay aligned with the EditProfileRequestParam
			// constructor.
			EditProfileRequestParam param = new EditProfileRequestParam(name, gender, nickname, mobile, destination,
					country, hometown, workplace, company, status, allowquery);

			DataService.getInstance(getContext()).editUserProfile(param, this);

		}
	}

	/**
	 * Builds and shows a dialog with old, new and confirm password fields. Its OK listener checks
	 * lengths locally, then calls DataService.changePassword with an inline callback that reports
	 * by toast.
	 */
	private void handleChangePassword() {

		// 2.1 Add ContentView
		mChangePasswordDialogContentView = (LinearLayout) ((LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.widget_edit_profile_change_pwd_dialog, null);

		final EditText oldPWDEdit = (EditText) mChangePasswordDialogContentView
				.findViewById(R.id.id_edit_profile_old_password);
		final EditText newPWDEdit = (EditText) mChangePasswordDialogContentView
				.findViewById(R.id.id_edit_profile_new_password);
		final EditText confirmPWDEdit = (EditText) mChangePasswordDialogContentView
				.findViewById(R.id.id_edit_profile_confirm_password);
		ImageButton cancel = (ImageButton) mChangePasswordDialogContentView
				.findViewById(R.id.id_widget_edit_profile_change_password_cancel);
		ImageButton ok = (ImageButton) mChangePasswordDialogContentView
				.findViewById(R.id.id_widget_edit_profile_change_password_ok);

		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				mAlertDialog.dismiss();
			}
		});

		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each field must be 4 to 10 characters, counted before trimming, with new checked
				// first, then old, then confirm. For example, a 3- or 11-character entry stops
				// here with the length toast and sends no request.
				if (newPWDEdit.getText().length() < 4 || newPWDEdit.getText().length() > 10) {
					Toast.makeText(getContext(),
							getContext().getResources().getString(
									R.string.edit_profile_change_password_length_short),
							Toast.LENGTH_SHORT).show();
					return;
				}
				if (oldPWDEdit.getText().length() < 4 || oldPWDEdit.getText().length() > 10) {
					Toast.makeText(getContext(),
							getContext().getResources().getString(
									R.string.edit_profile_change_password_length_short),
							Toast.LENGTH_SHORT).show();
					return;
				}
				if (confirmPWDEdit.getText().length() < 4 || confirmPWDEdit.getText().length() > 10) {
					Toast.makeText(getContext(),
							getContext().getResources().getString(
									R.string.edit_profile_change_password_length_short),
							Toast.LENGTH_SHORT).show();
					return;
				}
				// Trimming happens only after the length checks, so "abc" followed by two spaces
				// passes as 5 characters but is sent as 3.
				String newPassword = newPWDEdit.getText().toString().trim();
				String oldPassword = oldPWDEdit.getText().toString().trim();
				String confirmPassword = confirmPWDEdit.getText().toString().trim();

				// New and confirm are not compared locally; all three values go in the request.
				ChangePasswordRequestParam param = new ChangePasswordRequestParam(oldPassword, newPassword,
						confirmPassword);
				DataService.getInstance(getContext()).changePassword(param, new ChangePasswordCallback() {

					// On success, the toast appears and the password dialog closes through
					// mAlertDialog.
					@Override
					public void onChangePasswordOK() {
						Toast.makeText(getContext(),
								getContext().getResources().getString(
										R.string.edit_profile_change_password_success),
								Toast.LENGTH_SHORT).show();
						mAlertDialog.dismiss();
					}

					// On a general error, and on a confirm error below, all three fields are
					// cleared and the dialog stays open for another try.
					@Override
					public void onChangePasswordError(ChangePasswordRequestParam requestParam, EECError error) {
						Toast.makeText(getContext(),
								getContext().getResources().getString(
										R.string.edit_profile_change_password_error),
								Toast.LENGTH_SHORT).show();
						newPWDEdit.setText(null);
						oldPWDEdit.setText(null);
						confirmPWDEdit.setText(null);
					}

					@Override
					public void onChangePasswordCurrentPasswordError() {

					}

					@Override
					public void onChangePasswordConfirmError() {
						Toast.makeText(getContext(),
								getContext().getResources().getString(
										R.string.edit_profile_change_password_confirm_error),
								Toast.LENGTH_SHORT).show();
						newPWDEdit.setText(null);
						oldPWDEdit.setText(null);
						confirmPWDEdit.setText(null);
					}

					@Override
					public void onNewPasswordSameAsOldPassword() {

					}
				});

			}
		});

		// 2.3 EECDialogFactory 创建Dialog
		mAlertDialog = EECDialogFactory.createDialog(getContext(), mChangePasswordDialogContentView,
				getResources().getString(R.string.edit_profile_change_password_title));
		// 这里不现实关闭按钮了
		mAlertDialog.setCloseBtnVisible(View.INVISIBLE);
		mAlertDialog.show();
	}

	/**
	 * Shows a chooser whose take-picture, gallery and delete options share one listener. The
	 * listener first dismisses the chooser, then switches on the tapped view's id.
	 */
	private void handleChangeAvatarClick() {
		// 2.1 Add ContentView
		mChangeAvatarDialogContentView = (LinearLayout) ((LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.widget_edit_profile_change_avatar_dialog, null);

		TextView pictureView = (TextView) mChangeAvatarDialogContentView
				.findViewById(R.id.id_widget_edit_profile_change_avatar_take_picture);
		TextView galleryView = (TextView) mChangeAvatarDialogContentView
				.findViewById(R.id.id_widget_edit_profile_change_avatar_select_from_gallery);
		TextView deletePictureView = (TextView) mChangeAvatarDialogContentView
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
				}

			}
		};
		pictureView.setOnClickListener(listener);
		galleryView.setOnClickListener(listener);
		deletePictureView.setOnClickListener(listener);

		// 2.3 EECDialogFactory 创建Dialog
		mAlertDialog = EECDialogFactory.createDialog(getContext(), mChangeAvatarDialogContentView,
				getResources().getString(R.string.edit_profile_change_avatar_title));
		// 这里不现实关闭按钮了
		mAlertDialog.setCloseBtnVisible(View.INVISIBLE);
		mAlertDialog.show();
	}

	/**
	 * Sends a null path to changeUserAvatar, which onChangeAvatarOK treats as a removal; no
	 * progress dialog is shown for this request.
	 */
	private void removeAvatar() {
		DataService.getInstance(getContext()).changeUserAvatar(null, this);
	}

	/**
	 * Builds a target path in the avatar save directory named from the current time, gives the
	 * camera app a content URI for it, and keeps the path in mAvatarPath for onActivityResult.
	 */
	private void startCameraIntent() {

		Date date = new Date();
		// The pattern yields 14 digits, so the file is IMG plus those digits plus .jpg; two shots
		// within the same second get the same name.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		String timestamp = dateFormat.format(date);
		Log.d("EditProfileActivity", "save paht:" + ResourceCenter.getInstance().getAvatarSavePath());
		mAvatarPath = ResourceCenter.getInstance().getAvatarSavePath() + "/IMG" + timestamp + ".jpg";
		File imageFile = new File(mAvatarPath);

		// 执行照相动作
		Intent picIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// FileProvider.getUriForFile throws IllegalArgumentException when no provider with this
		// authority is declared, or when the file lies outside its configured paths.
		Uri imageUri = FileProvider.getUriForFile(getContext(), "index.chat.fileprovider", imageFile);
		picIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// With EXTRA_OUTPUT set, the picture goes to the file rather than the result intent, which
		// is why the 1003 branch uses mAvatarPath and ignores data.
		picIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		mImagePathCache = imageFile.getPath();
		// Calling the fragment's own startActivityForResult routes the result back to this
		// fragment's onActivityResult under request code 1003.
		startActivityForResult(picIntent, 1003);
	}

	/**
	 * Opens a picker for any image type under request code 1004; the chosen item's URI returns in
	 * the result intent's data.
	 */
	private void startGalleryIntent() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");// 相片类型
		startActivityForResult(intent, 1004);
	}

	/**
	 * Opens BlackListActivity with the profile's blackList under the extra key
	 * com.index.user.blacklist. It returns early until a profile has loaded.
	 */
	private void startBlackListActivity() {
		if (mUserProfileInfo == null)
			return;
		Intent intent = new Intent();
		intent.setClass(getActivity(), BlackListActivity.class);
		intent.putExtra("com.index.user.blacklist", mUserProfileInfo.blackList);
		startActivity(intent);
	}

	/**
	 * Loads the image through DataService.loadImage, bounded to a quarter of the screen in each
	 * direction (270×480 on a 1080×1920 screen), and sets it on mAvatar. On an error, the current
	 * image stays.
	 */
	private void loadAvatar(String url) {
		final int avatarMaxHeight = ResourceCenter.getInstance().getScreenHeight() / 4;
		final int avatarMaxWidth = ResourceCenter.getInstance().getScreenWidth() / 4;
		DataService.getInstance(getContext()).loadImage(url, avatarMaxWidth, avatarMaxHeight, new ImageListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
			}

			@Override
			public void onResponse(ImageContainer response, boolean isImmediate) {
				// Volley's ImageListener can first call onResponse with a null bitmap when the
				// image is not cached, so this check skips that call and waits for the loaded one.
				if (response.getBitmap() != null) {
					WeakReference<Bitmap> bitmap = new WeakReference<Bitmap>(response.getBitmap());
					mAvatar.setImageBitmap(bitmap.get());
				}
			}
		});
	}

	/**
	 * Handles the camera (1003) and gallery (1004) results. Each branch resizes the image with
	 * rotatImage2, stores the returned path in mAvatarPath and uploads it, ending in
	 * onChangeAvatarOK or onChangeAvatarError. Results other than RESULT_OK do nothing.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1003) {
			if (resultCode == Activity.RESULT_OK) {
				// The progress dialog is shown before the resize here, so the null-path return
				// below must dismiss and clear it.
				mProgressDialog = ProgressDialog.show(getActivity(), "",
						getContext().getResources().getString(R.string.edit_profile_now), true);
				// The camera image is bounded to a fifth of the screen (216×384 on a 1080×1920
				// screen), while the gallery branch passes the full screen size; the other
				// arguments are the same in both.
				mAvatarPath = ImageUtil.getInstace().rotatImage2(mAvatarPath,
						ResourceCenter.getInstance().getScreenWidth() / 5,
						ResourceCenter.getInstance().getScreenHeight() / 5, 40, true);
				if (mAvatarPath == null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
					return;
				}
				DataService.getInstance(getContext()).changeUserAvatar(mAvatarPath, this);
			}
		}

		if (requestCode == 1004) {
			if (resultCode == Activity.RESULT_OK) {
				// The picked item's URI is turned into a file path by IntentPathUtil before
				// resizing.
				Uri originalUri = data.getData(); // 获得图片的uri
				String path = IntentPathUtil.getPath(getActivity(), originalUri);

				mAvatarPath = ImageUtil.getInstace().rotatImage2(path,
						ResourceCenter.getInstance().getScreenWidth(),
						ResourceCenter.getInstance().getScreenHeight(), 40, true);
				// The progress dialog is not yet shown in this branch, so returning on null needs
				// no cleanup.
				if (mAvatarPath == null)
					return;

				File file = new File(mAvatarPath);
				String imageFileType = ImageUtil.getInstace().getImageFileType(file);
				Log.d("test", "fileType = " + imageFileType);
				// 向DataService申请更换用户Avatar

				if (mAvatarPath != null) {
					// The dialog is shown just before the upload, so the avatar callbacks can
					// dismiss it.
					mProgressDialog = ProgressDialog.show(getActivity(), "",
							getContext().getResources().getString(R.string.edit_profile_now), true);
					DataService.getInstance(getContext()).changeUserAvatar(mAvatarPath, this);
				}

			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Fetches the profile on every resume, including returns from the camera, gallery and
	 * black-list screens, so onGetProfileSuccess rewrites the form fields each time.
	 */
	@Override
	public void onResume() {
		initData();
		super.onResume();
	}

	/**
	 * Logs out through DataService. On success, it sets RESULT_OK on the host activity, finishes
	 * it, then lets EECApplication.doLogout clear the app's data. On failure, it shows a long
	 * toast and stays on the screen.
	 */
	private void handleLogout() {
		DataService.getInstance(getContext()).logout(new LogoutCallback() {
			@Override
			public void onLogoutOK() {
				// finish() only schedules the close, so the same activity is still available for
				// getApplication() right after.
				getActivity().setResult(Activity.RESULT_OK);
				getActivity().finish();
				// 统一处理Logout后的数据清空工作
				((EECApplication) getActivity().getApplication()).doLogout();
			}

			@Override
			public void onLogoutError(EECError e) {
				Toast.makeText(getContext(), getResources().getString(R.string.hint_logou_error), Toast.LENGTH_LONG)
						.show();
			}
		});
	}

	/**
	 * Dispatches taps by id from the five views wired in initView; any other id does nothing.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case ID_CHANGE_PWD:
			handleChangePassword();
			break;
		case ID_AVATAR:
			handleChangeAvatarClick();
			break;
		case ID_BLACK_LIST_DETAIL:
			startBlackListActivity();
			break;
		case ID_SAVE:
			handleSaveProfile();
			break;
		case ID_LOGOUT:
			handleLogout();
			break;
		}
	}

	/**
	 * Hides the progress bar, keeps the profile and, when it is not null, fills the form. The ARC
	 * number comes from the account stored in PreferenceMgr rather than the profile, and the
	 * password shows a fixed mask. Optional text fields are set only when their value is non-null,
	 * so otherwise they keep earlier text.
	 */
	@Override
	public void onGetProfileSuccess(UserProfileInfo profileInfo) {
		mProgressbar.setVisibility(View.INVISIBLE);
		mUserProfileInfo = profileInfo;
		if (this.mUserProfileInfo != null) {
			// Both null and the literal text "null" count as no avatar, so no image request is
			// made.
			if (mUserProfileInfo.avatar != null && !mUserProfileInfo.avatar.equals("null")) {
				loadAvatar(mUserProfileInfo.avatar);
			}
			mArcNumberEdit.setText(PreferenceMgr.getInstance(getContext()).getAccount());
			mNameEdit.setText(mUserProfileInfo.name);
			// Gender 0 checks the male button and any other value checks the female button,
			// mirroring the 0/1 encoding in handleSaveProfile.
			if (mUserProfileInfo.gender == 0) {
				mSexMBtn.setChecked(true);
			} else {
				mSexFBtn.setChecked(true);
			}
			mPasswordEdit.setText("********");
			mNicknameEdit.setText(mUserProfileInfo.nickname);
			if (mUserProfileInfo.country != null)
				mNationalityEdit.setText(mUserProfileInfo.country);
			if (mUserProfileInfo.hometown != null)
				mHomeTownEdit.setText(mUserProfileInfo.hometown);
			if (mUserProfileInfo.mobile != null)
				mMobileEdit.setText(mUserProfileInfo.mobile.toString());
			if (mUserProfileInfo.status != null)
				mStatusEdit.setText(mUserProfileInfo.status);
			if (mUserProfileInfo.workplace != null)
				mWorkAreaEdit.setText(mUserProfileInfo.workplace);
			if (mUserProfileInfo.company != null)
				mCompanyEdit.setText(mUserProfileInfo.company);
			if (mUserProfileInfo.dest != null)
				mSelfIntroductionEdit.setText(mUserProfileInfo.dest);

			mAllowQuery.setChecked(mUserProfileInfo.allowquery);
		}

	}

	/**
	 * Reports the failure with a toast; the fields keep whatever they held.
	 */
	@Override
	public void onGetProfileError(EECError error) {
		Toast.makeText(getContext(),
				getContext().getResources().getString(R.string.edit_profile_get_profile_error),
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Dismisses and clears the progress dialog if it is showing, then finishes the host activity,
	 * so a successful save closes the screen.
	 */
	@Override
	public void onEditProfileSuccess() {

		if (null != mProgressDialog && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		getActivity().finish();
	}

	/**
	 * Clears the progress dialog and shows an error toast, leaving the edited text in place for
	 * another try.
	 */
	@Override
	public void onEditProfileError(EditProfileRequestParam requestParam, EECError error) {
		if (null != mProgressDialog && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		Toast.makeText(getContext(),
				getContext().getResources().getString(R.string.edit_profile_edit_profile_error),
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Tells an upload from a removal by the URL. A real URL is stored in ResourceCenter, the local
	 * image file is deleted and the avatar is reloaded from the URL. A null URL, or the text
	 * "null", shows the default icon and clears the stored avatar.
	 */
	@Override
	public void onChangeAvatarOK(String avatarUrl) {
		if (null != mProgressDialog && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}

		if (avatarUrl != null && !avatarUrl.equals("null")) {
			Toast.makeText(getContext(),
					getContext().getResources().getString(R.string.edit_profile_change_avatar_success),
					Toast.LENGTH_SHORT).show();
			ResourceCenter.getInstance().setUserAvatar(avatarUrl);
			// Once the avatar loads from avatarUrl, the local file is no longer read. Resetting
			// mAvatarPath keeps a later call from deleting the same path again.
			if (mAvatarPath != null) {
				File file = new File(mAvatarPath);
				if (file.exists()) {
					file.delete();
				}
			}
			mAvatarPath = null;
			loadAvatar(avatarUrl);
		} else {
			Toast.makeText(getContext(),
					getContext().getResources().getString(R.string.edit_profile_remove_avatar_success),
					Toast.LENGTH_SHORT).show();
			mAvatar.setImageResource(R.drawable.icon_friends);
			ResourceCenter.getInstance().setUserAvatar(null);
		}
	}

	/**
	 * Clears the progress dialog and shows a toast; mAvatarPath and its local file are kept.
	 */
	@Override
	public void onChangeAvatarError(String avatarUrl, EECError error) {
		if (null != mProgressDialog && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		Toast.makeText(getContext(),
				getContext().getResources().getString(R.string.edit_profile_change_avatar_error),
				Toast.LENGTH_SHORT).show();
	}
}
