/*
 * Lets the user pick friends to invite into an existing group, leaving out people the caller
 * already lists. The caller passes a SelectedGroupMember under the "com.index.ser.group.member"
 * extra. onCreate keeps its users as a filter, and onResume asks DataService for the friend list.
 * onGetFriendCallback turns every friend not in that filter into an unchecked picker row for
 * GroupMemberPickerAdapter. Confirm returns the adapter's checked users under the same extra key
 * with RESULT_OK, and cancel returns RESULT_CANCELED. initView reads its views from the root that
 * getContentView inflates, so that root must exist before initView runs.
 */
package index.chat.activity.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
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

import java.util.ArrayList;
import java.util.List;

public class EditGroupMemberPickerActivity extends EECFullScreenActivity
		implements LoginDataAgent.GetFriendCallback, View.OnClickListener {
	private static final int LAYOUT_EDIT_GORUP_MEMBER_PICKER = R.layout.layout_edit_group_member_picker;
	private static final int ID_LISTVIEW = R.id.id_edit_group_member_picker_list;
	private static final int ID_CONFIRM = R.id.id_edit_group_member_picker_ok;
	private static final int ID_CANCEL = R.id.id_edit_group_member_picker_cancel;

	private View mContentRootView = null;
	private ListView mListView = null;
	private ImageButton mConfirm = null;
	private ImageButton mCancel = null;

	private List<User> mFilterUsers = null;
	private List<User> mSelectedUsers = null;
	private GroupMemberPickerAdapter mAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The caller must supply this extra, because mFilterUsers is iterated in every friend
		// callback and a missing extra leaves member null here.
		SelectedGroupMember member = (SelectedGroupMember) getIntent()
				.getSerializableExtra("com.index.ser.group.member");
		mFilterUsers = member.users;

		initView();
	}

	private void initView() {
		mListView = (ListView) mContentRootView.findViewById(ID_LISTVIEW);
		mConfirm = (ImageButton) mContentRootView.findViewById(ID_CONFIRM);
		mCancel = (ImageButton) mContentRootView.findViewById(ID_CANCEL);
		mConfirm.setOnClickListener(this);
		mCancel.setOnClickListener(this);
	}

	private void initFriendList() {
		DataService.getInstance(mContext).getFriends(this);
		EventService.getInstance(mContext).startGetEvent();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The friend list is fetched until the adapter exists, so checks made on screen are kept when
	 * returning to this screen.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (mAdapter == null) {
			initFriendList();
		}
	}

	@Override
	protected View getContentView() {
		mContentRootView = this.getLayoutInflater().inflate(LAYOUT_EDIT_GORUP_MEMBER_PICKER, null);
		return mContentRootView;
	}

	@Override
	protected String getEECTitle() {
		return mContext.getResources().getString(R.string.edit_group_invite_friend);
	}

	@Override
	public void onGetFriendCallback(List<User> users, List<Group> groups) {
		if (users != null) {
			ArrayList<MemberPickerData> lists = new ArrayList<>();
			for (User user : users) {
				boolean exist = false;
				// Friends are matched to the filter by id alone. For example, a filter holding ids
				// 3 and 7 and friends 3, 5 and 7 produce a single row, for id 5.
				for (User existUser : mFilterUsers) {
					if (existUser.id == user.id) {
						exist = true;
					}
				}

				if (!exist) {
					MemberPickerData dataItem = new MemberPickerData();
					dataItem.user = user;
					dataItem.select = false;
					lists.add(dataItem);
				}
			}

			// The first delivery creates the adapter and attaches it to the list. Later deliveries
			// replace its rows and ask the list to redraw.
			if (mAdapter == null) {
				mAdapter = new GroupMemberPickerAdapter(mContext);
				mAdapter.updateData(lists);
				mListView.setAdapter(mAdapter);
			} else {
				mAdapter.updateData(lists);
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onGetFriendError(EECError err) {
	}

	private void handleCancelClick() {
		// The intent only carries the result back to the caller; this screen never starts
		// EditGroupActivity itself.
		Intent intent = new Intent(this, EditGroupActivity.class);
		setResult(Activity.RESULT_CANCELED, intent);
		this.finish();
	}

	private void handleConfirmClick() {
		Intent intent = new Intent(this, EditGroupActivity.class);
		// If confirm is pressed before the friend list arrives, the result is still RESULT_OK but
		// carries no member extra, so the caller must handle a missing extra.
		if (mAdapter != null) {
			List<User> selectedUsers = mAdapter.getSelectedUsers();
			SelectedGroupMember member = new SelectedGroupMember();
			member.users = selectedUsers;
			intent.putExtra("com.index.ser.group.member", member);
		}

		setResult(Activity.RESULT_OK, intent);
		this.finish();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case ID_CANCEL:
			handleCancelClick();
			break;
		case ID_CONFIRM:
			handleConfirmClick();
			break;
		default:
			break;
		}
	}

}
