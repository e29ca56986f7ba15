/*
 * Screen for creating a group: the user enters a name and description, can pick an avatar from the
 * camera or gallery, and chooses members through CreateGroupMemberPickerActivity. Members are held
 * in mGroupMembers, whose first entry is a null that the grid treats as the add cell; picker
 * results return under request code 1006 and are rebuilt with that null in front. Avatar images
 * return under 1003 (camera) and 1004 (gallery), and the processed file path is kept in
 * mAvatarPath. On confirm, member ids are collected, the inputs are checked, and a
 * CreateGroupRequestParam goes to DataService, whose callback either finishes with RESULT_OK or
 * shows an error and leaves the screen open.
 */
package index.chat.activity.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import index.chat.R;
import index.chat.activity.chat.adapter.GroupAddMemberAdapter;
import index.chat.base.EECFullScreenActivity;
import index.chat.base.ImageUtil;
import index.chat.base.IntentPathUtil;
import index.chat.base.ResourceCenter;
import index.chat.data.chat.User;
import index.chat.data.creategroup.SelectedGroupMember;
import index.chat.data.group.CreateGroupInfo;
import index.chat.dataAgent.GroupDataAgent;
import index.chat.dataAgent.core.EECError;
import index.chat.dataAgent.core.requestParam.CreateGroupRequestParam;
import index.chat.service.DataService;
import index.chat.widget.CircularImageView;
import index.chat.widget.dialog.EECDialog;
import index.chat.widget.dialog.EECDialogFactory;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Name: CreateGroupActivity&lt;BR&gt;
 * Description: Create Group
 *
 */
public class CreateGroupActivity extends EECFullScreenActivity implements AdapterView.OnItemClickListener,
		View.OnClickListener, GroupAddMemberAdapter.OnAddMemerRemoveListener, GroupDataAgent.CreateGroupCallback {
	private static final int LAYOUT_CREATE_GROUP = R.layout.layout_create_group;
	private static final int ID_AVATAR = R.id.id_create_group_avatar;
	private static final int ID_GROUP_NAME_EDIT = R.id.id_create_group_group_name_edit;
	private static final int ID_GROUP_DESC_EDIT = R.id.id_create_group_group_description_edit;
	private static final int ID_GRID_VIEW = R.id.id_create_group_member_gridview;
	private static final int ID_MEMBER_COUNT = R.id.id_create_group_member_count;
	/**
	 * ID_CONFIRM, ID_CANCEL and ID_AVATAR are the cases that onClick switches on, so each of these
	 * views must register this activity as its click listener.
	 */
	private static final int ID_CONFIRM = R.id.id_create_group_ok;
	private static final int ID_CANCEL = R.id.id_create_group_cancel;
	
	// 邀请最大好友人数
	private static final int MAX_INVITE_COUNT = 199;

	private View mContentRootView = null;
	private CircularImageView mAvatar = null;
	private EditText mGroupNameEdit;
	private EditText mGroupDescEdit = null;
	private GridView mGridView = null;
	private TextView mMemberCount = null;
	private ImageButton mConfirm;

	/**
	 * Grid data for the member grid; index 0 is the null add-cell entry placed by both
	 * initAddGroupMemberGrid and the 1006 result branch, and real users follow it.
	 */
	private List<User> mGroupMembers = null;
	/**
	 * Rebuilt from mGroupMembers on every confirm, skipping the null entry, and then sent in the
	 * create request.
	 */
	private ArrayList<Integer> mGroupMemberUserIds = null;
	private GroupAddMemberAdapter mAdapter = null;
	private ImageButton mCancel = null;
	private ProgressDialog mProgressDialog = null;

	private LinearLayout mChangeAvatarDialogContentView = null;
	/**
	 * Kept as a field so the shared click listener inside handleChangeAvatarClick can dismiss it.
	 */
	private EECDialog mAlertDialog = null;
	/**
	 * Holds either the processed camera image path or the processed gallery image path. It is
	 * null when there is no avatar. After a successful create it is deleted from disk.
	 */
	private String mAvatarPath = null;
	/**
	 * Target file for the camera, set by startCameraIntent and read again when the 1003 result
	 * arrives.
	 */
	private String mCameraPath = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initView has to run first because resizeView and initAddGroupMemberGrid use the view
		// fields it assigns.
		initView();
		resizeView();
		initAddGroupMemberGrid();
	}

	private void initView() {
		// mContentRootView is assigned only in getContentView, so these lookups depend on that
		// inflation having already happened.
		mAvatar = (CircularImageView) mContentRootView.findViewById(ID_AVATAR);
		mGroupNameEdit = (EditText) mContentRootView.findViewById(ID_GROUP_NAME_EDIT);
		mGroupDescEdit = (EditText) mContentRootView.findViewById(ID_GROUP_DESC_EDIT);
		mGridView = (GridView) mContentRootView.findViewById(ID_GRID_VIEW);
		mMemberCount = (TextView) mContentRootView.findViewById(ID_MEMBER_COUNT);
		mConfirm = (ImageButton) mContentRootView.findViewById(ID_CONFIRM);
		mCancel = (ImageButton) mContentRootView.findViewById(ID_CANCEL);
		// Starts the label at zero members, since only the add cell exists at this point.
		updateGroupMemberCount(0);
		mGridView.setOnItemClickListener(this);
		mConfirm.setOnClickListener(this);
		mCancel.setOnClickListener(this);
		mAvatar.setOnClickListener(this);
	}

	private void resizeView() {
		// Sizes come from screen fractions; on a 1080×1920 screen the name box is 1920/18 = 106 px
		// high, the description box 1920/7 = 274 px, and the avatar is 1080/3 = 360 px square.
		int groupNameEditHeight = ResourceCenter.getInstance().getScreenHeight() / 18;
		int groupDescEditexHeight = ResourceCenter.getInstance().getScreenHeight() / 7;
		int avatarWidth = ResourceCenter.getInstance().getScreenWidth() / 3;
		int avatarHeight = avatarWidth / 3;

		// These casts require the avatar to sit in a RelativeLayout and both edit boxes in a
		// LinearLayout; any other parent type throws ClassCastException.
		RelativeLayout.LayoutParams avatarParams = (RelativeLayout.LayoutParams) mAvatar.getLayoutParams();
		avatarParams.width = avatarWidth;
		avatarParams.height = avatarWidth;

		LinearLayout.LayoutParams groupNameParams = (LinearLayout.LayoutParams) mGroupNameEdit.getLayoutParams();
		groupNameParams.height = groupNameEditHeight;

		LinearLayout.LayoutParams groupDescParams = (LinearLayout.LayoutParams) mGroupDescEdit.getLayoutParams();
		groupDescParams.height = groupDescEditexHeight;
	}

	private void updateGroupMemberCount(int count) {
		// Produces the label string followed by the count in brackets, e.g. "(3)" for three chosen
		// members.
		mMemberCount.setText(mContext.getResources().getString(R.string.edit_group_member) + "(" + count + ")");
	}

	private void initAddGroupMemberGrid() {
		mGroupMembers = new ArrayList<User>();
		// 添加加号
		User addElement = null;
		// The null entry is the add cell: onItemClick opens the picker for position 0, and
		// createGroup skips nulls when it gathers ids.
		mGroupMembers.add(addElement);
		if (mAdapter == null) {
			mAdapter = new GroupAddMemberAdapter(mContext);
			mAdapter.setOnAddMemberRemoveListener(this);
			mAdapter.updateData(mGroupMembers);
			mGridView.setAdapter(mAdapter);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onActivityResult(int, int,
	 * android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 1006 is the request code used by startGroupMemeberPicker; a cancelled picker fails the
		// RESULT_OK test, so the current selection stays unchanged.
		if (requestCode == 1006 && resultCode == Activity.RESULT_OK) {
			SelectedGroupMember memberIntentData = (SelectedGroupMember) data
					.getSerializableExtra("com.index.ser.group.member");
			mGroupMembers = memberIntentData.users;
			List<User> selectedUser = mGroupMembers;
			// A fresh list is built with the null add cell in front, followed by the picked users
			// in the order the picker returned them.
			mGroupMembers = new ArrayList<User>();
			mGroupMembers.add(null);
			for (User user : selectedUser) {
				mGroupMembers.add(user);
			}
			// 更新群成员数
			updateGroupMemberCount(selectedUser.size());
			if (mAdapter == null) {
				mAdapter = new GroupAddMemberAdapter(mContext);
				mAdapter.setOnAddMemberRemoveListener(this);
				mAdapter.updateData(mGroupMembers);
				mGridView.setAdapter(mAdapter);
			} else {
				mAdapter.updateData(mGroupMembers);
				mAdapter.notifyDataSetChanged();
			}
		}
		// 1003 matches startCameraIntent, and the camera writes its image to mCameraPath.
		if (requestCode == 1003) {
			if (resultCode == RESULT_OK) {
				/* Set Avatar */
				mAvatarPath = ImageUtil.getInstace().rotatImage2(mCameraPath,
						ResourceCenter.getInstance().getScreenWidth() / 5,
						ResourceCenter.getInstance().getScreenHeight() / 5,
						40, true);
				if (mAvatarPath == null) {
					return;
				}
				File imageFile = new File(mAvatarPath);
				if (imageFile.exists()) {
					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inSampleSize = 2;
					Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
					WeakReference<Bitmap> weakBitmap = new WeakReference<Bitmap>(bitmap);
					mAvatar.setImageBitmap(weakBitmap.get());
				}
			}
		}
		// 1004 matches startGalleryIntent; the picked content Uri is turned into a file path
		// before it is processed.
		if (requestCode == 1004) {
			if (resultCode == RESULT_OK) {
				/* Set Avatar */
				String imgPath = IntentPathUtil.getPath(this, data.getData());
				imgPath = ImageUtil.getInstace().rotatImage2(imgPath,
						ResourceCenter.getInstance().getScreenWidth(),
						ResourceCenter.getInstance().getScreenHeight(),
						40, true);
				if (imgPath == null) {
					return;
				}
				File imageFile = new File(imgPath);
				String fileType = ImageUtil.getInstace().getImageFileType(imageFile);
				Log.d("test", "fileType = " + fileType);
				// Only PNG and JPEG files are accepted; for any other type mAvatarPath keeps its
				// earlier value and the avatar view does not change.
				if (fileType.equals("image/png") || fileType.equals("image/jpg") || fileType.equals("image/jpeg")) {
					mAvatarPath = imgPath;
					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inSampleSize = 2;
					Bitmap bitmap = BitmapFactory.decodeFile(imgPath, opts);
					WeakReference<Bitmap> weakBitmap = new WeakReference<Bitmap>(bitmap);
					mAvatar.setImageBitmap(weakBitmap.get());
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void startGroupMemeberPicker() {
		Intent intent = new Intent();
		intent.setClass(this, CreateGroupMemberPickerActivity.class);
		// mAdapter is set in onCreate, so the current list, with its leading null, goes to the
		// picker so it can pre-tick those users.
		if (mAdapter != null) {
			SelectedGroupMember memberIntentData = new SelectedGroupMember();
			memberIntentData.users = mGroupMembers;
			intent.putExtra("com.index.ser.group.member", memberIntentData);
		}
		startActivityForResult(intent, 1006);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		// The cancel button also comes here through onClick, so both ways out report
		// RESULT_CANCELED to the caller.
		setResult(Activity.RESULT_CANCELED);
		this.finish();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * index.chat.base.EECActivity#getContentView()
	 */
	@SuppressLint("InflateParams")
	@Override
	protected View getContentView() {
		mContentRootView = getLayoutInflater().inflate(LAYOUT_CREATE_GROUP, null);
		return mContentRootView;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * index.chat.base.EECActivity#getEECTitle()
	 */
	@Override
	protected String getEECTitle() {
		return mContext.getResources().getString(R.string.create_group_title);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget
	 * .AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
		// Position 0 is the add cell; taps on member cells are not handled here.
		if (pos == 0) {
			// 加号
			startGroupMemeberPicker();
		}
	}

	private void createGroup() {
		// Ids are gathered before validation because checkCreateGroupData reads the size of this
		// list.
		mGroupMemberUserIds = new ArrayList<Integer>();
		for (User user : mGroupMembers) {
			if (user == null) {
				continue;
			}
			mGroupMemberUserIds.add(user.id);
		}
		// When validation fails a toast has already been shown, and no dialog or request is
		// started.
		if (checkCreateGroupData()) {
			mProgressDialog = ProgressDialog.show(this, "",
					mContext.getResources().getString(R.string.create_group_progress_text), true);
			CreateGroupRequestParam param = new CreateGroupRequestParam(mGroupNameEdit.getText().toString().trim(),
					mGroupDescEdit.getText().toString().trim(), mAvatarPath, mGroupMemberUserIds);
			// The result comes back through onCreateGroupOK or onCreateGroupError, and both close
			// the progress dialog opened above.
			DataService.getInstance(mContext).createGroup(param, this);
		}
	}

	private boolean checkCreateGroupData() {
		// Checks run in order (name, then description, then member count), and only the first
		// failure is reported; an empty member list passes.
		if (mGroupNameEdit.getText().toString().trim().length() <= 0) {
			Toast.makeText(mContext, mContext.getResources().getString(R.string.create_group_group_name_empty),
					Toast.LENGTH_SHORT).show();
			return false;
		}
		if (mGroupDescEdit.getText().toString().trim().length() <= 0) {
			Toast.makeText(mContext, mContext.getResources().getString(R.string.create_group_group_desc_empty),
					Toast.LENGTH_SHORT).show();
			return false;
		}
		// Up to 199 ids are allowed: 199 passes, 200 is rejected.
		if (mGroupMemberUserIds.size() > MAX_INVITE_COUNT) {
			Toast.makeText(mContext,
					mContext.getResources().getString(R.string.create_group_member_over_max_invite_count),
					Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	private void handleChangeAvatarClick() {
		// The dialog and its content are built anew on every avatar tap.
		mChangeAvatarDialogContentView = (LinearLayout) getLayoutInflater().inflate(
				R.layout.widget_edit_group_change_avatar_dialog, null);
		TextView takePhoto = (TextView) mChangeAvatarDialogContentView
				.findViewById(R.id.id_widget_edit_group_change_avatar_take_picture);
		TextView selectFromGallery = (TextView) mChangeAvatarDialogContentView
				.findViewById(R.id.id_widget_edit_group_change_avatar_select_from_gallery);
		TextView delete = (TextView) mChangeAvatarDialogContentView
				.findViewById(R.id.id_widget_edit_group_change_avatar_delete_picture);

		View.OnClickListener clickListener = new View.OnClickListener() {

			@Override
			public void onClick(View clickedView) {
				// Dismissed before acting, so the dialog closes whichever entry was chosen.
				mAlertDialog.dismiss();
				switch (clickedView.getId()) {
				case R.id.id_widget_edit_group_change_avatar_take_picture:
					startCameraIntent();
					break;

				case R.id.id_widget_edit_group_change_avatar_select_from_gallery:
					startGalleryIntent();
					break;

				case R.id.id_widget_edit_group_change_avatar_delete_picture:
					// Clearing the path means the next create request carries a null avatar.
					mAvatarPath = null;
					removeAvatar();
					break;

				}
			}
		};

		takePhoto.setOnClickListener(clickListener);
		selectFromGallery.setOnClickListener(clickListener);
		delete.setOnClickListener(clickListener);

		mAlertDialog = EECDialogFactory.createDialog(this, mChangeAvatarDialogContentView,
				getResources().getString(R.string.edit_profile_change_avatar_title));
		mAlertDialog.setCloseBtnVisible(View.INVISIBLE);
		mAlertDialog.show();
	}

	private void removeAvatar() {
		mAvatar.setImageResource(R.drawable.icon_group);
	}

	private void startCameraIntent() {
		Date now = new Date();
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		String timeStampe = df.format(now);
		Log.d("EditProfileActivity", "save paht:" + ResourceCenter.getInstance().getAvatarSavePath());
		// The file is named IMG plus a 14-digit timestamp to the second in the avatar save folder,
		// so two shots taken in the same second get the same name.
		mCameraPath = ResourceCenter.getInstance().getAvatarSavePath() + "/IMG" + timeStampe + ".jpg";
		File file = new File(mCameraPath);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The authority string has to match a FileProvider declared for the app, or getUriForFile
		// throws.
		Uri contentUri = FileProvider.getUriForFile(mContext, "index.chat.fileprovider", file);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
		startActivityForResult(intent, 1003);
	}

	private void startGalleryIntent() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		startActivityForResult(intent, 1004);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case ID_CONFIRM:
			createGroup();
			break;
		case ID_CANCEL:
			onBackPressed();
			break;
		case ID_AVATAR:
			handleChangeAvatarClick();
			break;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see index.chat.dataAgent.GroupDataAgent.CreateGroupCallback#
	 * onCreateGroupOK
	 * (index.chat.dataAgent.core.requestParam.CreateGroupRequestParam,
	 * index.chat.data.group.CreateGroupInfo)
	 */
	@Override
	public void onCreateGroupOK(CreateGroupRequestParam what, CreateGroupInfo result) {
		// The dialog is cleared only when it is still showing.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		Toast.makeText(mContext, mContext.getResources().getString(R.string.create_group_successful),
				Toast.LENGTH_SHORT).show();
		// The processed avatar file is deleted once the group exists; a failed create keeps it so
		// a retry can send it again.
		if (mAvatarPath != null) {
			File imageFile = new File(mAvatarPath);
			if (imageFile.exists()) {
				imageFile.delete();
			}
			mAvatarPath = null;
		}
		setResult(RESULT_OK);
		finish();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see index.chat.dataAgent.GroupDataAgent.CreateGroupCallback#
	 * onCreateGroupError
	 * (index.chat.dataAgent.core.requestParam.CreateGroupRequestParam,
	 * index.chat.dataAgent.core.EECError)
	 */
	@Override
	public void onCreateGroupError(CreateGroupRequestParam what, EECError error) {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		Toast.makeText(mContext, mContext.getResources().getString(R.string.create_group_error), Toast.LENGTH_SHORT)
				.show();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see index.chat.activity.chat.adapter.GroupAddMemberAdapter.
	 * OnAddMemerRemoveListener#OnAddMemberRemove(int, int)
	 */
	@Override
	public void OnAddMemberRemove(int from, int to) {
		if (mAdapter != null) {
			// Subtracts one for the null add cell to get the number of real members.
			updateGroupMemberCount(mAdapter.getCount() - 1);
		}
	}
}
