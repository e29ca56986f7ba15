/*
 * Lets the user tick friends to invite, starting from the selection that CreateGroupActivity
 * passes in under the same extra key. On its first resume it requests the friend list from
 * DataService behind a progress dialog; the callback marks each friend as selected when its id
 * matches a passed-in user, then fills the list adapter. Confirm returns the adapter's selected
 * users with RESULT_OK, and cancel returns RESULT_CANCELED with no member data.
 */
package index.chat.activity.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import index.chat.R;
import index.chat.activity.chat.adapter.GroupMemberPickerAdapter;
import index.chat.base.EECFullScreenActivity;
import index.chat.data.chat.Group;
import index.chat.data.chat.User;
import index.chat.data.creategroup.MemberPickerData;
import index.chat.data.creategroup.SelectedGroupMember;
import index.chat.dataAgent.LoginDataAgent;
import index.chat.dataAgent.core.EECError;
import index.chat.service.DataService;
import index.chat.service.EventService;
import index.chat.widget.dialog.EECDialog;
import index.chat.widget.dialog.EECDialogFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Name: CreateGroupMemberPickerActivity&lt;BR&gt;
 * Description: Create Group Memeber Picker
 *
 */
public class CreateGroupMemberPickerActivity extends EECFullScreenActivity implements LoginDataAgent.GetFriendCallback,
		View.OnClickListener {
	private static final int LAYOUT_GROUP_MEMBER_PICKER = R.layout.layout_create_group_member_picker;
	private static final int ID_CANCEL = R.id.id_create_group_member_picker_cancel;
	private static final int ID_OK = R.id.id_create_group_member_picker_ok;
	private static final int ID_LISTVIEW = R.id.id_create_group_member_picker_list;

	// View
	private View mContentRootView = null;

	private ImageButton mConfirm = null;
	private ImageButton mCancel;
	private ListView mListView = null;
	private GroupMemberPickerAdapter mAdapter = null;
	/**
	 * Users passed in by the caller; this list can include the caller's null add-cell entry, which
	 * the matching loop skips.
	 */
	private List<User> mMemberIntentData;
	private LinearLayout mSearchFriendContentView = null;
	private EECDialog mSearchFriendDialog = null;
	private ProgressDialog mProgressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SelectedGroupMember memberIntentData = (SelectedGroupMember) getIntent()
				.getSerializableExtra("com.index.ser.group.member");
		// The caller is expected to send this extra; its users are used only to pre-tick friends.
		mMemberIntentData = memberIntentData.users;
		initTitlebarButtons();
		initView();
	}

	private void initView() {
		mListView = (ListView) mContentRootView.findViewById(ID_LISTVIEW);
		mCancel = (ImageButton) mContentRootView.findViewById(ID_CANCEL);
		mConfirm = (ImageButton) mContentRootView.findViewById(ID_OK);
		mConfirm.setOnClickListener(this);
		mCancel.setOnClickListener(this);
	}

	private void initFriendList() {
		// Either onGetFriendCallback or onGetFriendError closes this dialog.
		mProgressDialog = ProgressDialog.show(this, "",
				mContext.getResources().getString(R.string.create_get_friend_now), true);
		DataService.getInstance(mContext).getFriends(this);
		EventService.getInstance(mContext).startGetEvent();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see index.chat.base.EECActivity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see index.chat.base.EECActivity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Loads friends only until the adapter exists, so checks made on screen are kept when
		// returning to this screen.
		if (mAdapter == null) {
			initFriendList();
		}
	}

	private void initTitlebarButtons() {
		ArrayList<View> rightViewList = new ArrayList<View>();
		View rightSearch = getLayoutInflater().inflate(R.layout.widget_titlebar_search, null);
		rightSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				/* Search friends button click. */
				showSearchFriendDialog();
			}
		});
		rightViewList.add(rightSearch);
		// The search icon is added to the title bar's right side and opens showSearchFriendDialog.
		addTitlebarRightView(rightViewList);
	}

	private void showSearchFriendDialog() {
		// A new dialog view is inflated on each tap, and both of its buttons only dismiss it.
		mSearchFriendContentView = (LinearLayout) getLayoutInflater().inflate(
				R.layout.widget_create_group_search_friend_dialog, null);
		EditText searchFriendText = (EditText) mSearchFriendContentView
				.findViewById(R.id.id_widget_create_group_search_friend_edittext);
		ImageButton searchFriendBtnOK = (ImageButton) mSearchFriendContentView
				.findViewById(R.id.id_widget_create_group_search_friend_ok);
		ImageButton searchFriendCancel = (ImageButton) mSearchFriendContentView
				.findViewById(R.id.id_widget_create_group_search_friend_cancel);

		searchFriendBtnOK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mSearchFriendDialog.dismiss();
			}
		});
		searchFriendCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mSearchFriendDialog.dismiss();
			}
		});
		mSearchFriendDialog = EECDialogFactory.createDialog(this, mSearchFriendContentView,
				getResources().getString(R.string.create_group_search_friend));
		mSearchFriendDialog.setCloseBtnVisible(View.GONE);
		mSearchFriendDialog.show();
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
		mContentRootView = getLayoutInflater().inflate(LAYOUT_GROUP_MEMBER_PICKER, null);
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
		return mContext.getResources().getString(R.string.create_group_invite_friend);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * index.chat.dataAgent.LoginDataAgent.GetFriendCallback#onGetFriendCallback
	 * (java.util.List, java.util.List)
	 */
	@Override
	public void onGetFriendCallback(List<User> friends, List<Group> groups) {
		if (friends == null) {
		} else {
			ArrayList<MemberPickerData> group = new ArrayList<MemberPickerData>();
			// Each friend is checked against every passed-in user; for example, friends with ids
			// 1, 2 and 3 and input [null, 2] produce only friend 2 as selected.
			for (User user : friends) {
				MemberPickerData data = new MemberPickerData();
				data.user = user;
				boolean isSelect = false;
				for (User inputUser : mMemberIntentData) {
					if (inputUser == null) {
						continue;
					}
					if (user.id == inputUser.id) {
						isSelect = true;
					}
				}
				data.select = isSelect;
				group.add(data);
			}

			// A later callback replaces all rows, so any checks made on screen are reset to the
			// passed-in selection.
			if (mAdapter == null) {
				mAdapter = new GroupMemberPickerAdapter(mContext);
				mAdapter.updateData(group);
				mListView.setAdapter(mAdapter);
			} else {
				mAdapter.updateData(group);
				mAdapter.notifyDataSetChanged();
			}
		}
		// The progress dialog from initFriendList is closed even when friends is null.
		// onGetFriendError closes it as well.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * index.chat.dataAgent.LoginDataAgent.GetFriendCallback#onGetFriendError
	 * (index.chat.dataAgent.core.EECError)
	 */
	@Override
	public void onGetFriendError(EECError error) {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case ID_CANCEL:
			handleCancelClick();
			break;
		case ID_OK:
			handleConfirmClick();
			break;
		}
	}

	/**
	 * When no friend list has loaded yet, the screen closes as cancelled, so the caller keeps its
	 * selection.
	 */
	private void handleConfirmClick() {
		if (mAdapter == null) {
			handleCancelClick();
			return;
		}
		Intent intent = new Intent(this, CreateGroupActivity.class);
		if (mAdapter != null) {
			// The adapter decides which rows count as selected; the returned list has no add-cell
			// null, and CreateGroupActivity puts one back in front.
			List<User> selectUsers = mAdapter.getSelectedUsers();
			SelectedGroupMember memberIntentData = new SelectedGroupMember();
			memberIntentData.users = selectUsers;
			intent.putExtra("com.index.ser.group.member", memberIntentData);
		}
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	private void handleCancelClick() {
		Intent intent = new Intent(this, CreateGroupActivity.class);
		// No member extra is added, and the caller's 1006 branch ignores this result because it is
		// not RESULT_OK.
		setResult(Activity.RESULT_CANCELED, intent);
		finish();
	}
}
