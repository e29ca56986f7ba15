/*
 * Shows pending friend and group invitations in an expandable list and lets the user accept,
 * refuse or block them, search for users, or start creating a group. Each onResume fetches the
 * invite list through DataService, and onGetInviteListOK builds a new adapter, expands every
 * header and registers this activity for accept clicks. Accepting a friend or group shows a
 * progress dialog that the matching OK or error callback dismisses. Successful accepts, refusals
 * and user blocks each fetch the list again through initInviteList. A long press on a row opens
 * the refuse/block dialog, the title-bar button opens a search dialog that launches
 * SearchUserActivity, and a group created from here closes this screen.
 */
package index.chat.activity.chat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import index.chat.R;
import index.chat.activity.chat.adapter.InvitationNotifyAdapter;
import index.chat.activity.chat.adapter.InvitationSearchAdapter;
import index.chat.activity.searchuser.SearchUserActivity;
import index.chat.base.EECFullScreenActivity;
import index.chat.base.ResourceCenter;
import index.chat.data.chat.Group;
import index.chat.data.chat.User;
import index.chat.data.invitation.InvitationSearchField;
import index.chat.data.invitation.SearchUserInfo;
import index.chat.data.invitation.SearchUserKeywordType;
import index.chat.dataAgent.InvitationDataAgent;
import index.chat.dataAgent.UserDataAgent;
import index.chat.dataAgent.core.EECError;
import index.chat.dataAgent.core.requestParam.JoinGroupRequestParam;
import index.chat.dataAgent.core.requestParam.RefuseInviteRequestParam;
import index.chat.dataAgent.core.requestParam.UpdateBlockadeRequestParam;
import index.chat.service.DataService;
import index.chat.service.EventService;
import index.chat.widget.dialog.EECDialog;
import index.chat.widget.dialog.EECDialogFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InvitationNotifyActivity extends EECFullScreenActivity
		implements InvitationNotifyAdapter.OnInvitationItemClickListener, View.OnClickListener,
		AdapterView.OnItemLongClickListener, InvitationDataAgent.GetInviteListCallback,
		InvitationDataAgent.JoinGroupCallback, UserDataAgent.AddUserCallback {
	private static final int ID_INVITATION_NOTIFY = R.layout.layout_invitaion_notify;
	private static final int ID_CREATE_GROUP_DOCK = R.id.id_invitation_notify_create_group_dock;
	private static final int ID_CREATE_GROUP_ICON = R.id.id_invitation_notify_create_group_icon;
	private static final int ID_CREATE_GROUP_BTN = R.id.id_invitation_notify_create_group;
	private static final int ID_LIST_VIEW = R.id.id_invitation_notify_expandable_listview;

	private View mContentRootView = null;
	private RelativeLayout mCreateGroupDock = null;
	private ImageView mCreateGroupIcon = null;
	private ImageView mCreateGroup = null;
	private ExpandableListView mListView = null;

	private InvitationNotifyAdapter mAdapter = null;
	private LinearLayout mAddInviteDialogContentView = null;
	private LinearLayout mInvitationSearchDialogContentView = null;
	private EECDialog mInvitationAddDialog = null;
	private EECDialog mInvitationSearchDialog = null;
	private ProgressDialog mProgressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initView();
		initTitlebarButtons();
		resizeViews();
	}

	private void initView() {
		mCreateGroupDock = (RelativeLayout) mContentRootView.findViewById(ID_CREATE_GROUP_DOCK);
		mCreateGroup = (ImageView) mContentRootView.findViewById(ID_CREATE_GROUP_BTN);
		mCreateGroupIcon = (ImageView) mContentRootView.findViewById(ID_CREATE_GROUP_ICON);
		mListView = (ExpandableListView) mContentRootView.findViewById(ID_LIST_VIEW);

		mCreateGroupDock.setOnClickListener(this);
		mListView.setOnItemLongClickListener(this);
	}

	private void initTitlebarButtons() {
		ArrayList<View> searchBtns = new ArrayList<View>();
		View addFriendButton = getLayoutInflater().inflate(R.layout.widget_titlebar_search, null);
		addFriendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showInvitationSearchDialog();
			}
		});
		searchBtns.add(addFriendButton);
		addTitlebarRightView(searchBtns);
	}

	private void resizeViews() {
		// Sizes scale with the screen. On a 1920 by 1080 screen the dock row is 1920/12 = 160 px
		// tall, the dock icon 1080/6 = 180 px square and the create button 1080/20 = 54 px square.
		// The casts require the dock's parent to be a LinearLayout and both icons' parent a
		// RelativeLayout.
		int rowHeight = ResourceCenter.getInstance().getScreenHeight() / 12;
		int iconWidth = ResourceCenter.getInstance().getScreenWidth() / 6;
		int dockWidth = ResourceCenter.getInstance().getScreenWidth() / 20;

		LinearLayout.LayoutParams dockParams = (LinearLayout.LayoutParams) mCreateGroupDock.getLayoutParams();
		dockParams.height = rowHeight;

		RelativeLayout.LayoutParams iconParams = (RelativeLayout.LayoutParams) mCreateGroupIcon.getLayoutParams();
		iconParams.height = iconWidth;
		iconParams.width = iconWidth;

		RelativeLayout.LayoutParams groupParams = (RelativeLayout.LayoutParams) mCreateGroup.getLayoutParams();
		groupParams.height = dockWidth;
		groupParams.width = dockWidth;
	}

	private void initInviteList() {
		DataService.getInstance(mContext).getInviteList(this);
		EventService.getInstance(mContext).startGetEvent();
	}

	private void showInvitationSearchDialog() {
		// Each press inflates a fresh layout and dialog and overwrites the fields, so the fields
		// always refer to the latest dialog.
		mInvitationSearchDialogContentView = (LinearLayout) this.getLayoutInflater()
				.inflate(R.layout.widget_invitation_notify_search_dialog, null);
		final Spinner searchSpinner = (Spinner) mInvitationSearchDialogContentView
				.findViewById(R.id.id_invitation_notify_search_spinner);
		ImageView searchBtn = (ImageView) mInvitationSearchDialogContentView
				.findViewById(R.id.invitation_notify_search_imageview);
		final EditText searchEdit = (EditText) mInvitationSearchDialogContentView
				.findViewById(R.id.invitation_notify_search_edittext);

		// searchInfo is shared by the spinner listener and the search button, so the selected
		// field and the typed keyword meet in one object.
		final SearchUserInfo searchInfo = new SearchUserInfo();
		final InvitationSearchAdapter invitationSearchAdapter = new InvitationSearchAdapter(mContext,
				R.layout.layout_spinner_item_white, Arrays.asList(InvitationSearchField.values()));
		invitationSearchAdapter.setDropDownViewResource(R.layout.layout_spinner_dropdown_item_white);
		searchSpinner.setAdapter(invitationSearchAdapter);

		mInvitationSearchDialog = EECDialogFactory.createDialog(this, mInvitationSearchDialogContentView,
				getResources().getString(R.string.gen_search));
		mInvitationSearchDialog.setCloseBtnVisible(View.VISIBLE);
		mInvitationSearchDialog.show();

		searchSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Records the keyword type as soon as the user picks a field, using the adapter
				// item at the chosen position.
				searchInfo.keywordType = fetchSearchUserKeywordType(
						(InvitationSearchField) invitationSearchAdapter.getItem(position));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		searchBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty box shows a toast and leaves the dialog open. The length is checked
				// before trimming, so text made only of spaces passes here and becomes an empty
				// keyword below.
				if (searchEdit.getText().length() <= 0) {
					Toast.makeText(mContext, mContext.getResources().getString(R.string.gen_keyword_empty),
							Toast.LENGTH_SHORT).show();
					return;
				}

				// If no selection event has reached the listener yet, the spinner's current item
				// supplies the keyword type instead.
				if (searchInfo.keywordType == null) {
					searchInfo.keywordType = fetchSearchUserKeywordType(
							(InvitationSearchField) searchSpinner.getSelectedItem());
				}
				searchInfo.keyword = searchEdit.getText().toString().trim();

				if (mInvitationSearchDialog != null && mInvitationSearchDialog.isShowing()) {
					// The dismissal is posted to the root view, so it runs on a later pass of the
					// main thread after this click handler, including startSearchUserActivity, has
					// finished. Clearing the field afterwards makes the next isShowing check see
					// no dialog.
					mContentRootView.post(new Runnable() {

						@Override
						public void run() {
							mInvitationSearchDialog.dismiss();
							mInvitationSearchDialog = null;
						}
					});
				}

				startSearchUserActivity(searchInfo);
			}
		});
	}

	/**
	 * data is the adapter's child object for the pressed row. Only User and Group values lead to
	 * an action, and the dialog is closed before any request is sent.
	 */
	private void showInvitationAddDialog(final Object data) {
		mAddInviteDialogContentView = (LinearLayout) this.getLayoutInflater()
				.inflate(R.layout.widget_invitation_notify_dialog, null);
		TextView refuseView = (TextView) mAddInviteDialogContentView
				.findViewById(R.id.id_widget_invitation_notify_dialog_refuse);
		TextView blockView = (TextView) mAddInviteDialogContentView
				.findViewById(R.id.id_widget_invitation_notify_dialog_block);

		refuseView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mInvitationAddDialog.dismiss();
				if (data instanceof User) {
					handleRefuseUserInvite((User) data);
				} else if (data instanceof Group) {
					handleRefuseGroupInvite((Group) data);
				}
			}
		});

		blockView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mInvitationAddDialog.dismiss();
				if (data instanceof User) {
					handleBlockadeUser((User) data);
				} else if (data instanceof Group) {

				}
			}
		});

		mInvitationAddDialog = EECDialogFactory.createDialog(this, mAddInviteDialogContentView,
				getResources().getString(R.string.invitation_notify_title));
		mInvitationAddDialog.setCloseBtnVisible(View.VISIBLE);
		mInvitationAddDialog.show();
	}

	private void handleRefuseGroupInvite(Group group) {
		if (group != null) {
			// The request names the invitation kind as "GROUP" with the group's id, mirroring the
			// "USER" form in handleRefuseUserInvite. On success the invite list is fetched again,
			// and on error nothing changes on screen.
			RefuseInviteRequestParam param = new RefuseInviteRequestParam("GROUP", group.id);
			DataService.getInstance(mContext).refuseInvte(param, new InvitationDataAgent.RefuseInviteCallback() {

				@Override
				public void onRefuseInviteOK() {
					initInviteList();
				}

				@Override
				public void onRefuseInviteError(RefuseInviteRequestParam param, EECError err) {
				}
			});
		}
	}

	private void handleRefuseUserInvite(User user) {
		if (user != null) {
			RefuseInviteRequestParam param = new RefuseInviteRequestParam("USER", user.id);
			DataService.getInstance(mContext).refuseInvte(param, new InvitationDataAgent.RefuseInviteCallback() {

				@Override
				public void onRefuseInviteOK() {
					initInviteList();
				}

				@Override
				public void onRefuseInviteError(RefuseInviteRequestParam param, EECError err) {
				}
			});
		}
	}

	private void handleBlockadeUser(User user) {
		// The true flag asks the server to block this user. Success shows a toast and fetches the
		// list again; failure only shows a toast.
		UpdateBlockadeRequestParam param = new UpdateBlockadeRequestParam(user.id, true);
		DataService.getInstance(mContext).updateBlockade(param, new UserDataAgent.UpdateBlockadeCallback() {

			@Override
			public void onUpdateBlockadeSuccess() {
				Toast.makeText(mContext, mContext.getResources().getString(R.string.friend_blockade_success),
						Toast.LENGTH_SHORT).show();
				initInviteList();
			}

			@Override
			public void onUpdateBlockadeError(UpdateBlockadeRequestParam updateBlockadeRequestParam, EECError err) {
				Toast.makeText(mContext, mContext.getResources().getString(R.string.friend_blockade_error),
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void startCreateGroupActivity() {
		Intent intent = new Intent();
		intent.setClass(this, CreateGroupActivity.class);
		// Request code 1017 is the one onActivityResult checks to close this screen after a group
		// is created.
		startActivityForResult(intent, 1017);
	}

	private void startSearchUserActivity(SearchUserInfo searchInfo) {
		if (searchInfo != null) {
			Intent intent = new Intent();
			intent.setClass(this, SearchUserActivity.class);

			intent.putExtra("com.index.ser.searchuserinfo", searchInfo);
			this.startActivity(intent);
		}
	}

	/**
	 * Maps each of the five search fields to the keyword type of the same name, and any other
	 * value to null. searchType must be non-null, since equals is called on it.
	 */
	private SearchUserKeywordType fetchSearchUserKeywordType(InvitationSearchField searchType) {
		if (searchType.equals(InvitationSearchField.NICKNAME)) {
			return SearchUserKeywordType.NICKNAME;
		} else if (searchType.equals(InvitationSearchField.HOMETOWN)) {
			return SearchUserKeywordType.HOMETOWN;
		} else if (searchType.equals(InvitationSearchField.WORKAREA)) {
			return SearchUserKeywordType.WORKAREA;
		} else if (searchType.equals(InvitationSearchField.COMPANY)) {
			return SearchUserKeywordType.COMPANY;
		} else if (searchType.equals(InvitationSearchField.MOBILE)) {
			return SearchUserKeywordType.MOBILE;
		} else {
			return null;
		}
	}

	private void addFriend(User user) {
		if (user != null) {
			// Shows an indeterminate progress dialog that onAddUserOK or onAddUserError dismisses.
			// The field keeps only the most recent dialog.
			mProgressDialog = ProgressDialog.show(this, "", mContext.getResources()
					.getString(R.string.invitation_notify_check_invitation_now), true);
			DataService.getInstance(mContext).addUser(user.id, this);
		}
	}

	private void joinGroup(Group group) {
		if (group != null) {
			mProgressDialog = ProgressDialog.show(this, "", mContext.getResources()
					.getString(R.string.invitation_notify_check_invitation_now), true);
			JoinGroupRequestParam joinGroupRequestParam = new JoinGroupRequestParam(group.id);
			DataService.getInstance(null).joinGroup(joinGroupRequestParam, this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Fetching on every resume keeps the list current after returning from SearchUserActivity
		// or a cancelled CreateGroupActivity.
		initInviteList();
	}

	@Override
	public void onBackPressed() {
		// Back always reports RESULT_CANCELED to the caller before finishing.
		Intent intent = new Intent(this, InvitationNotifyActivity.class);
		setResult(Activity.RESULT_CANCELED, intent);
		this.finish();
	}

	@Override
	protected View getContentView() {
		mContentRootView = this.getLayoutInflater().inflate(ID_INVITATION_NOTIFY, null);
		return mContentRootView;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case 1017:
			// a group was created, so the invitation list is no longer needed
			if (resultCode == Activity.RESULT_OK) {
				this.finish();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected String getEECTitle() {
		return mContext.getResources().getString(R.string.invitation_notify_title);
	}

	@Override
	public void onInvitationAddClick(InvitationNotifyAdapter.ItemType type, Object data) {
		// Dispatches on the runtime type of data, ignoring type. Any value that is not a Group
		// must be a User, or the cast throws.
		if (data instanceof Group) {
			joinGroup((Group) data);
		} else {
			addFriend((User) data);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case ID_CREATE_GROUP_DOCK:
			startCreateGroupActivity();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// The id is a packed position. On a group header the child index is -1, which has no
		// item; only a non-null item opens the dialog.
		int childPosition = ExpandableListView.getPackedPositionChild(id);
		int groupPosition = ExpandableListView.getPackedPositionGroup(id);

		Object itemObj = childPosition < 0 ? null : mAdapter.getChild(groupPosition, childPosition);
		if (itemObj != null) {
			showInvitationAddDialog(itemObj);
		}
		// Returning true consumes the long press, including on header rows that open no dialog.
		return true;
	}

	@Override
	public void onGetInviteListOK(List<User> users, List<Group> groups) {
		// The list is replaced only when both lists arrive. A fresh adapter is built on every
		// success, and every header is then expanded, because the new adapter starts with all
		// groups collapsed.
		if (users != null && groups != null) {
			Log.d("InviteNotify", "onGetInviteListOK users:" + users.size() + " groups:" + groups.size());
			mAdapter = new InvitationNotifyAdapter(mContext);
			mAdapter.updateData(users, groups);
			mAdapter.setOnInvitationItemClickListener(InvitationNotifyActivity.this);

			mListView.setAdapter(mAdapter);

			for (int i = 0; i < mAdapter.getGroupCount(); i++) {
				mListView.expandGroup(i);
			}
		}
	}

	@Override
	public void onGetInviteListError(EECError err) {
		// err is dereferenced for the log line, so the agent must pass a non-null error.
		Log.e("InviteNotify", "onGetInviteListError = " + err.errMsg);
		Toast.makeText(mContext, mContext.getResources().getString(R.string.invitation_notify_get_invite_list_error),
				Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onJoinGroupOK(JoinGroupRequestParam param) {
		// The dialog is dismissed only while it is still showing, so a dialog the user has already
		// closed is left alone before the list is refreshed.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		initInviteList();
	}

	@Override
	public void onJoinGroupError(JoinGroupRequestParam param, EECError err) {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		// On failure the invitation stays in the list, since the list is not fetched again.
		Toast.makeText(mContext, mContext.getResources().getString(R.string.invitation_notify_error),
				Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onAddUserOK(int userid) {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		initInviteList();
	}

	@Override
	public void onAddUserError(int userid, EECError err) {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		// As with a failed group join, the list is left unchanged and only a toast reports the
		// error.
		Toast.makeText(mContext, mContext.getResources().getString(R.string.invitation_notify_error),
				Toast.LENGTH_SHORT).show();
	}
}
