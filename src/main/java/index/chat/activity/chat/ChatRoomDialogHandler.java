/*
 * Builds and shows the options dialog for a chat room and forwards button taps to a listener.
 * showDialog picks a personal or group layout by the room's type, inflates it into a new EECDialog
 * and wires that layout's buttons to this handler. onClick then routes each tap by view id to a
 * handle method, which calls the matching listener callback and dismisses the dialog. The listener
 * has to be set before the user taps; with no listener a tap does nothing and the dialog stays
 * open.
 */
package index.chat.activity.chat;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import index.chat.R;
import index.chat.data.chat.ChatRoom;
import index.chat.data.chat.ChatRoomType;
import index.chat.widget.dialog.EECDialog;
import index.chat.widget.dialog.EECDialogFactory;

public class ChatRoomDialogHandler implements View.OnClickListener {
	public interface OnChatRoomDialogItemClickListener {
		public void onViewUserInfo();
		public void onRemoveFriendClick();
		public void onBlockadeFriendClick();
		public void onDeleteLogClick();		
		public void onLeaveGroupClick();
		public void onEditGroupClick();
	}
	private static final int LAYOUT_PERSONAL_UNFRIEND = R.layout.widget_chat_personal_unfriend_dialog;
	private static final int LAYOUT_PERSONAL_FRIEND = R.layout.widget_chat_personal_friend_dialog;
	private static final int LAYOUT_GROUP = R.layout.widget_chat_group_dialog;
	
	/**
	 * All three layouts share the delete-log id, so a single onClick case serves the delete-log
	 * button in both personal and group dialogs.
	 */
	private static final int ID_DELETE_LOG_BTN = R.id.id_chat_delete_log;
	private static final int ID_FRIEND_DELETE_FRIEND_BTN = R.id.id_chat_friend_delete_user;
	private static final int ID_FRIEND_BLOCKADE_BTN = R.id.id_chat_friend_blockade_user;
	private static final int ID_FRIEND_USER_INFO = R.id.id_chat_friend_user_info;
	private static final int ID_UNFRIEND_ADD_FRIEND_BTN = R.id.id_chat_unfriend_add_friend;
	private static final int ID_UNFRIEND_BLOCKADE_BTN = R.id.id_chat_unfriend_blockade_user;
	private static final int ID_GROUP_LEAVE_BTN = R.id.id_chat_group_leave;
	private static final int ID_GROUP_EDIT_BTN = R.id.id_chat_group_edit;
	
	private OnChatRoomDialogItemClickListener mItemClickListener = null;
	
	// Dialog UI
	EECDialog mDialog;
	View mRootView;
	Button mUnfriendAddFriendBtn;
	Button mUnfriendBlockadeBtn;
	Button mUnfriendDeleteLogBtn;
	Button mfriendDeleteFriendBtn;
	Button mfriendBlockadeBtn;
	Button mfriendDeleteLogBtn;
	Button mfriendUserInfoBtn;
	Button mGroupLeaveBtn;
	Button mGroupDeleteLogBtn;
	Button mGroupEditBtn;
	Context mContext;
	Activity mActivity;
	LayoutInflater mInflater;
	
	ChatRoom mChatRoom = null;
	
	public ChatRoomDialogHandler(ChatRoom room, Context context, LayoutInflater inflater) {
		mChatRoom = room;
		mContext = context;
		mInflater = inflater;
	}
	
	public void setOnChatRoomDialogItemClickListener(OnChatRoomDialogItemClickListener listener) {
		mItemClickListener = listener;
	}
	
	/**
	 * Each call inflates a fresh layout and dialog instead of reusing the previous one. Personal
	 * rooms get the friend layout with user-info, remove, block and delete-log buttons; group
	 * rooms get edit, leave and delete-log buttons.
	 */
	public void showDialog() {
		if (mChatRoom.chatRoomType.equals(ChatRoomType.CHAT_ROOM_PERSONAL)) {
			initFriendDialog();
		} else if (mChatRoom.chatRoomType.equals(ChatRoomType.CHAT_ROOM_GROUP)) {
			initGroupDialog();
		}
		// mDialog is assigned only by the init methods, so a room type other than personal or
		// group reaches this line without a new dialog being built.
		mDialog.show();
	}
	
	/**
	 * Follows the same build steps as initFriendDialog, using the non-friend layout and its
	 * add-friend, block and delete-log buttons.
	 */
	private void initUnFriendDialog() {
		mRootView = mInflater.inflate(LAYOUT_PERSONAL_UNFRIEND, null);
		mDialog = EECDialogFactory.createDialog(mContext, mRootView);
		
		mUnfriendAddFriendBtn = (Button)mRootView.findViewById(ID_UNFRIEND_ADD_FRIEND_BTN);
		mUnfriendBlockadeBtn = (Button)mRootView.findViewById(ID_UNFRIEND_BLOCKADE_BTN);
		mUnfriendDeleteLogBtn = (Button)mRootView.findViewById(ID_DELETE_LOG_BTN);
		
		mUnfriendAddFriendBtn.setOnClickListener(this);
		mUnfriendBlockadeBtn.setOnClickListener(this);
		mUnfriendDeleteLogBtn.setOnClickListener(this);
	}
	
	private void initFriendDialog() {
		mRootView = mInflater.inflate(LAYOUT_PERSONAL_FRIEND, null);
		mDialog = EECDialogFactory.createDialog(mContext, mRootView);
		
		mfriendBlockadeBtn = (Button)mRootView.findViewById(ID_FRIEND_BLOCKADE_BTN);
		mfriendDeleteFriendBtn = (Button)mRootView.findViewById(ID_FRIEND_DELETE_FRIEND_BTN);
		mfriendDeleteLogBtn = (Button)mRootView.findViewById(ID_DELETE_LOG_BTN);
		mfriendUserInfoBtn = (Button)mRootView.findViewById(ID_FRIEND_USER_INFO);
		
		mfriendBlockadeBtn.setOnClickListener(this);
		mfriendUserInfoBtn.setOnClickListener(this);
		mfriendDeleteFriendBtn.setOnClickListener(this);
		mfriendDeleteLogBtn.setOnClickListener(this);
	}

	private void initGroupDialog() {
		mRootView = mInflater.inflate(LAYOUT_GROUP, null);
		mDialog = EECDialogFactory.createDialog(mContext, mRootView);
		
		mGroupEditBtn = (Button)mRootView.findViewById(ID_GROUP_EDIT_BTN);
		mGroupLeaveBtn = (Button)mRootView.findViewById(ID_GROUP_LEAVE_BTN);
		mGroupDeleteLogBtn = (Button)mRootView.findViewById(ID_DELETE_LOG_BTN);
		
		mGroupEditBtn.setOnClickListener(this);
		mGroupLeaveBtn.setOnClickListener(this);
		mGroupDeleteLogBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case ID_DELETE_LOG_BTN:
			handleDeleteLogClicked();
			break;
		case ID_FRIEND_BLOCKADE_BTN:
			handleFriendBlockadeClick();
			break;
		case ID_FRIEND_DELETE_FRIEND_BTN:
			handleRemoveFriend();
			break;
		case ID_FRIEND_USER_INFO:
			handleViewUserInfo();
			break;
		case ID_GROUP_EDIT_BTN:
			handleEditGroupClick();
			break;
		case ID_GROUP_LEAVE_BTN:
			handleLeaveGroupClick();
			break;
		default:
			break;
		}
	}

	/**
	 * Each handle method follows the same order: notify the listener, then dismiss. The dismissal
	 * sits inside the null check, so without a listener the tap is ignored and the dialog remains
	 * shown.
	 */
	private void handleRemoveFriend() {
		if (null != mItemClickListener) {
			mItemClickListener.onRemoveFriendClick();
			mDialog.dismiss();
		}
	}

	private void handleViewUserInfo() {
		if (null != mItemClickListener) {
			mItemClickListener.onViewUserInfo();
			mDialog.dismiss();
		}
	}

	private void handleFriendBlockadeClick() {
		if (null != mItemClickListener) {
			mItemClickListener.onBlockadeFriendClick();
			mDialog.dismiss();
		}
	}
	
	private void handleEditGroupClick() {
		if (null != mItemClickListener) {
			mItemClickListener.onEditGroupClick();
			mDialog.dismiss();
		}
	}

	private void handleLeaveGroupClick() {
		if (null != mItemClickListener) {
			mItemClickListener.onLeaveGroupClick();
			mDialog.dismiss();
		}
	}

	private void handleDeleteLogClicked() {
		if (null != mItemClickListener) {
			mItemClickListener.onDeleteLogClick();
			mDialog.dismiss();
		}
	}

}
