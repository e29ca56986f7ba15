/*
 * Shows the signed-in user's friends and groups in an expandable list and runs the actions reached
 * from it. On each resume it shows a progress bar, asks DataService for friends and subscribes to
 * EventService invite events. onGetFriendCallback then splits the groups into general and official
 * lists, rebuilds FriendListAdapter, expands every section and restores the last scroll position.
 * A tap on a row asks ChatService for the chat room and opens ChatRoomActivity, with
 * mCurrentRequest and mIsChatRoomOpen stopping stale replies and double opens. Long presses open
 * dialogs whose leave, remove, block and rename actions reload the list on success, and the
 * toolbar dock offers invitations with an unread badge and a friend search.
 */
package index.chat.fragment.friend;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import index.chat.R;
import index.chat.activity.UserInfoActivity;
import index.chat.activity.chat.ChatRoomActivity;
import index.chat.activity.chat.EditGroupActivity;
import index.chat.activity.chat.InvitationNotifyActivity;
import index.chat.activity.chat.adapter.FriendListAdapter;
import index.chat.activity.searchfriend.SearchFriendActivity;
import index.chat.data.chat.ChatRoom;
import index.chat.data.chat.ChatRoomInfo;
import index.chat.data.chat.Group;
import index.chat.data.chat.User;
import index.chat.data.friend.FriendSearchField;
import index.chat.data.group.GroupType;
import index.chat.data.invitation.SearchUserInfo;
import index.chat.data.invitation.SearchUserKeywordType;
import index.chat.dataAgent.ChatMessageDataAgent;
import index.chat.dataAgent.ChatRoomListDataAgent;
import index.chat.dataAgent.GroupDataAgent;
import index.chat.dataAgent.InvitationDataAgent;
import index.chat.dataAgent.LoginDataAgent;
import index.chat.dataAgent.UserDataAgent;
import index.chat.dataAgent.core.EECError;
import index.chat.dataAgent.core.requestParam.EditUserNameRequestParam;
import index.chat.dataAgent.core.requestParam.UpdateBlockadeRequestParam;
import index.chat.fragment.MainChildFragment;
import index.chat.service.ChatService;
import index.chat.service.DataService;
import index.chat.service.EventService;
import index.chat.widget.UnreadBadge;
import index.chat.widget.dialog.EECDialog;
import index.chat.widget.dialog.EECDialogFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is its own listener for friend loading, child taps, long presses, toolbar clicks,
 * invite events and scrolling, so all these callbacks read and write the same fields below.
 */
public class FriendListFragment extends MainChildFragment
    implements LoginDataAgent.GetFriendCallback,
    ExpandableListView.OnChildClickListener, View.OnClickListener,AdapterView.OnItemLongClickListener,
    EventService.IEventServiceInviteEventListener,AbsListView.OnScrollListener {

	private static final int LAYOUT_FRIEND_LIST	= R.layout.fragment_friend_list;

	/**
	 * Request codes tell replies apart in onActivityResult. REQ_CODE_USER_INFO is also used when
	 * starting chat rooms, so returning from any chat clears mIsChatRoomOpen.
	 */
	private static final int REQ_CODE_SEARCH_FRIEND = 1000;
	private static final int REQ_CODE_USER_INFO = 1001;

	private static final int ID_ADD_FRIEND_BTN			= R.id.id_friend_add;
	private static final int ID_SEARCH_FRIEND_BTN		= R.id.id_friend_search;
	private static final int ID_EXPANDABLE_LISTVIEW     = R.id.id_friend_list_expandable_listview;
	private static final int ID_UNREAD_BADGE            = R.id.id_friend_invite_unread_badge;
	private static final int ID_PROGRESSBAR             = R.id.id_id_friend_list_progressbar;


	/**
	 * mRootView holds the list layout. mRightToolbarDock is inflated separately and handed to the
	 * host through getToolbarRightItemView instead of being added to mRootView.
	 */
	private ViewGroup mRootView = null;
	private ViewGroup mRightToolbarDock = null;

	
	private ExpandableListView mListView = null;
	/**
	 * Replaced each time a friend load succeeds and null until the first one; onChildClick and
	 * onItemLongClick read children from it.
	 */
	private FriendListAdapter mAdapter = null;
	private ImageView mAddFriendBtn = null;
	private ImageView mSearchBtn = null;
	/**
	 * Search dialog views are created lazily on the first search click; mSearchDialog is reset to
	 * null after a search so the next click builds a fresh dialog.
	 */
	private ImageView mGoSearchBtn = null;
	private EditText mSearchEditText;
	private Spinner mSearchSpinner;
	private EECDialog mSearchDialog;

	/**
	 * The group dialog is built once and reused, with its listener retargeted through changeGroup.
	 * The user dialog is rebuilt after each dismissal, because its dismiss listener nulls
	 * mUserDialog.
	 */
	private EECDialog mGroupDialog;
    private GroupDialogBtnClickListener mGroupDialogListener;
    private EECDialog mUserDialog;
    private UserDialogBtnClickListener mUserDialogListener;

	/**
	 * First visible flat position reported by onScroll, reapplied with setSelection after each
	 * reload so the list does not jump back to the top.
	 */
	private int mLastScrollPosition = 0;
	/**
	 * Set when a chat activity is started and cleared only in onActivityResult for
	 * REQ_CODE_USER_INFO; while it is true, further taps open no other room.
	 */
	private boolean mIsChatRoomOpen = false;
	private UnreadBadge mUnreadBadge = null;

	private ProgressBar mProgressbar = null;


    /**
     * Key of the latest chat-room lookup: a boxed user id for a person, or the group's chatRoomId
     * for a group. The success callbacks compare against it, so only the most recent tap can open
     * a room.
     */
    private Object mCurrentRequest;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		
		super.onCreateView(inflater, container, savedInstanceState);

		// The toolbar dock is inflated first and independently of the list, so
		// getToolbarRightItemView has a view once onCreateView has run.
		initToolbar(inflater);

		// Inflated with a null parent, so layout parameters on the XML root are not resolved
		// against container.
		mRootView = (ViewGroup) inflater.inflate(LAYOUT_FRIEND_LIST, null);

		mListView = (ExpandableListView) mRootView.findViewById(ID_EXPANDABLE_LISTVIEW);
		mProgressbar = (ProgressBar) mRootView.findViewById(ID_PROGRESSBAR);
		// The fragment handles child taps, long presses and scroll tracking itself.
		mListView.setOnChildClickListener(this);
		mListView.setOnItemLongClickListener(this);
		mListView.setOnScrollListener(this);

		return mRootView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("MainActivity", "reqCode:" + requestCode + " resultCode:" + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode) {
		case REQ_CODE_SEARCH_FRIEND:
			if(resultCode == Activity.RESULT_OK) {

				// data is only read when the search activity returned RESULT_OK; the chosen User
				// under "com.index.ser.user" then opens its profile, and a result without extras
				// is ignored.
				if (data.getExtras() != null) {
				 	User user = (User) data.getSerializableExtra("com.index.ser.user");
				 	Log.d("ChatRoomActivity", "User: " + user);

                    startUserInfoActivity(user);
				}
			}
			break;
		case REQ_CODE_USER_INFO:
			//无论有没有开启聊天，都为false，否则不能再从好友列表页面点击好友头像页面直接打开好友聊天页面
			mIsChatRoomOpen = false;
			break;
		default:
			break;
		}
	}

	private void initToolbar(LayoutInflater inflater) {
		// The badge starts hidden and becomes visible only when updateInviteUnreadCount reports a
		// positive count.
		mRightToolbarDock = (ViewGroup) inflater.inflate(R.layout.layout_fragment_friend_list_right_toolbar, null);
		mAddFriendBtn = (ImageView)mRightToolbarDock.findViewById(ID_ADD_FRIEND_BTN);
		mSearchBtn = (ImageView)mRightToolbarDock.findViewById(ID_SEARCH_FRIEND_BTN);
		mUnreadBadge = (UnreadBadge)mRightToolbarDock.findViewById(ID_UNREAD_BADGE);
		mUnreadBadge.setBadgeBg(R.drawable.shape_invite_unread_badge);
		mUnreadBadge.setVisibility(View.GONE);
		mAddFriendBtn.setOnClickListener(this);
		mSearchBtn.setOnClickListener(this);

	}
	
	/**
	 * Called from onResume and after each successful leave, remove, block or rename, so each of
	 * these refetches the whole list; the progress bar shown here is hidden in
	 * onGetFriendCallback.
	 */
	private void initFriendList() {

		mProgressbar.setVisibility(View.VISIBLE);
		DataService.getInstance(mContext).getFriends(this);
		EventService.getInstance(mContext).addInviteEventListener(this);
		EventService.getInstance(mContext).startGetEvent();
	}
	

	@Override
	public void onResume() {
		super.onResume();
		
		initFriendList();
		
		// The badge is refreshed only while invite notifications are not cancelled; otherwise it
		// stays hidden.
		if (!EventService.getInstance(mContext).isInviteEventCancel()){
			if (mUnreadBadge!=null){
		    	updateInviteUnreadCount();
			}
		}else{
			//关闭了邀请提示
			mUnreadBadge.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Pending invitations count as user invites plus group invites: for example, 2 users and 1
	 * group show a badge of 3. If either list is null the count stays 0 and the badge hides, just
	 * as it does on error.
	 */
	private void updateInviteUnreadCount(){
		DataService.getInstance(mContext).getInviteList(new InvitationDataAgent.GetInviteListCallback() {
			
			@Override
			public void onGetInviteListOK(List<User> userList, List<Group> groupList) {
                int unreadCount = 0;
                if (userList != null && groupList != null){
                    unreadCount = userList.size() + groupList.size();
                }
				
				if (unreadCount > 0){
					mUnreadBadge.setVisibility(View.VISIBLE);
					mUnreadBadge.setUnreadCount(unreadCount);
				}else{
					mUnreadBadge.setVisibility(View.GONE);
				}
			}
			
			@Override
			public void onGetInviteListError(EECError error) {
				mUnreadBadge.setVisibility(View.GONE);
			}
		});
	}
	
	@Override
	public void onDestroy() {
		// Clears the adapter's LRU cache and drops the adapter and list view; with mListView null,
		// a friend reply arriving after this returns early.
		if (mAdapter != null) {
			mAdapter.clearLruCache();
			mAdapter = null;
			mListView = null;
		}

		super.onDestroy();
	}
	
	/********************** GetFriendCallback ****************************/
	@Override
	public void onGetFriendCallback(List<User> userList, List<Group> groupList) {

		// Guards against a reply that arrives after the views were released in onDestroy.
		if (mListView == null) {
			return;
		}

		if (mProgressbar != null) {
			mProgressbar.setVisibility(View.INVISIBLE);
		}
	    // Groups with a null groupType are left out of both lists. General and any type other than
	    // Official go to the general list, so three groups typed General, Official and null give
	    // one general group and one official group.
	    List<Group> officialGroupList = new ArrayList<Group>();
    	List<Group> generalGroupList = new ArrayList<Group>();
        if (groupList != null){
        	for (Group group : groupList){
        		if (group.groupType != null) {
					if(group.groupType.equals(GroupType.General) ) {
						generalGroupList.add(group);
					}else if(group.groupType.equals(GroupType.Official) ) {
						officialGroupList.add(group);
					}else{
						generalGroupList.add(group);
					}
				}
        	}
        }

		// The adapter is rebuilt only when both lists are non-null; otherwise any previous adapter
		// stays in place with its old data.
		if (userList != null && groupList != null){
			mAdapter = new FriendListAdapter(mContext);
			mAdapter.updateData(userList, generalGroupList, officialGroupList);
			if (mListView != null) {
				mListView.setAdapter(mAdapter);
			}
			// Every section is expanded so all rows show without tapping the headers.
			for (int i=0; i<mAdapter.getGroupCount(); i++){
				if(mListView != null) {
					mListView.expandGroup(i);
				}
			}
		}

		// Restores the row that was first visible before the reload, such as row 12 after the user
		// had scrolled down.
		if (mAdapter != null){
			if (mListView != null){
		    	mListView.setSelection(mLastScrollPosition);
			}
		}
	}
	
	@Override
	public void onGetFriendError(EECError error) {
		// Failures are only logged; the list keeps whatever it showed before.
		Log.e("FriendListFragment", "onGetFriendError:" + error.errMsg);
	}
	
	
	
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
                                int groupPosition, int childPosition, long id) {

		Log.d("test", "onChildClick groupPosition = " + groupPosition + ", childPosition = " + childPosition);
		// Children are either User or Group; anything that is not a User is cast to Group.
		// Returning false leaves the click unconsumed.
		Object obj = mAdapter.getChild(groupPosition, childPosition);

		if (obj instanceof User) {
			getChatRoomFromUser((User) obj);
		}else{
			getChatRoomFromGroup((Group) obj);
		}

		return false;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
		// The id is an ExpandableListView packed position. Only child rows are handled here;
		// header long presses return false and get the default handling.
		int itemType = ExpandableListView.getPackedPositionType(id);
		if (itemType == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			int groupPosition = ExpandableListView.getPackedPositionGroup(id);
			int childPosition = ExpandableListView.getPackedPositionChild(id);
			Object obj = mAdapter.getChild(groupPosition, childPosition);
			if (obj != null) {
				if (obj instanceof Group) {
                    Group g = (Group) mAdapter.getChild(groupPosition, childPosition);
                    // Only general groups get a dialog; a long press on an official group is
                    // consumed but shows nothing.
                    if (g.groupType.equals(GroupType.General)) {
                        showGroupDialog(g);
                    }
				} else {
                    User user = (User) mAdapter.getChild(groupPosition, childPosition);
                    showChildDialog(user);
				}
			}
			return true;
		}
		return false;
	}

    private void showGroupDialog(Group group) {
        // The view and listener are built on first use only. Later calls reuse them and retarget
        // the shared listener with changeGroup, so the buttons act on the group pressed last.
        if (mGroupDialog == null) {

            View view = getActivity().getLayoutInflater().inflate(R.layout.layout_friend_group_dialog, null);
            Button editGroupBtn = (Button) view.findViewById(R.id.id_friend_dialog_edit_group);
            Button leaveGroupBtn = (Button) view.findViewById(R.id.id_friend_dialog_leave_group);
            Button deleteLogBtn = (Button) view.findViewById(R.id.id_friend_dialog_delete_log);

            mGroupDialogListener = new GroupDialogBtnClickListener(group);
            editGroupBtn.setOnClickListener(mGroupDialogListener);
            leaveGroupBtn.setOnClickListener(mGroupDialogListener);
            deleteLogBtn.setOnClickListener(mGroupDialogListener);

            mGroupDialog = EECDialogFactory.createDialog(getContext(), view, "");
        }

        // The title is created empty and set here on each call to the current group's name.
        mGroupDialogListener.changeGroup(group);
        mGroupDialog.setTitle(group.name);
        mGroupDialog.show();

    }

	private void showChildDialog(final User user) {

        // The view and a new listener are built on every call, but a dialog is created around them
        // only when mUserDialog is null; the dismiss listener below nulls it, so the next long
        // press builds a dialog around its fresh view.
        View view = getActivity().getLayoutInflater().inflate(R.layout.layout_friend_user_dialog, null);
        Button editUserBtn = (Button) view.findViewById(R.id.id_friend_dialog_edit_user);
        Button blockadeUser = (Button) view.findViewById(R.id.id_friend_dialog_blockade_user);
        Button deleteUser = (Button) view.findViewById(R.id.id_friend_dialog_delete_user);
        Button viewUserInfo = (Button) view.findViewById(R.id.id_friend_dialog_view_user_info);


        mUserDialogListener = new UserDialogBtnClickListener(user);
        editUserBtn.setOnClickListener(mUserDialogListener);
        blockadeUser.setOnClickListener(mUserDialogListener);
        deleteUser.setOnClickListener(mUserDialogListener);
        viewUserInfo.setOnClickListener(mUserDialogListener);


        if (mUserDialog == null) {
            mUserDialog = EECDialogFactory.createDialog(getContext(), view, "");
        }

        mUserDialog.setTitle(user.name);
        mUserDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mUserDialog = null;
            }
        });
        mUserDialog.show();
    }

    /**
     * Routes the three group dialog buttons to edit, leave or clear-history actions for mGroup,
     * dismissing the group dialog before each action.
     */
    private class GroupDialogBtnClickListener implements View.OnClickListener {

        public static final int ID_DIALOG_EDIT_GROUP_BTN	    = R.id.id_friend_dialog_edit_group;
        public static final int ID_DIALOG_LEAVE_GROUP_BTN		= R.id.id_friend_dialog_leave_group;
        public static final int ID_DIALOG_DELETE_LOG_BTN	    = R.id.id_friend_dialog_delete_log;

        protected Group mGroup;

        public GroupDialogBtnClickListener(Group group) {
            mGroup = group;

        }

        public void changeGroup(Group group) {
            mGroup = group;
        }


        @Override
        public void onClick(View view) {
            int id = view.getId();
            switch (id) {
                case ID_DIALOG_EDIT_GROUP_BTN:
                    mGroupDialog.dismiss();
                    startEditGroupActivity(mGroup);
                    break;
                case ID_DIALOG_LEAVE_GROUP_BTN:
                    mGroupDialog.dismiss();
                    handleLeaveGroup(mGroup);
                    break;
                case ID_DIALOG_DELETE_LOG_BTN:
                    mGroupDialog.dismiss();
                    handleRemoveMsgHistClicked(mGroup);
                    break;
            }
        }

        private void handleRemoveMsgHistClicked(final Group group){
            // Clears the stored messages of the group's chat room through ChatService. The result
            // is only reported by a toast, and the list is not reloaded.
            ChatService.getInstance(mContext).requestRemoveMsgHist(group.chatRoomId, new ChatMessageDataAgent.RemoveMsgHistCallback() {
                @Override
                public void onRemoveMsgHistReadOK(String chatRoomId) {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.friend_delete_log_success), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onRemoveMsgHistError(String chatRoomId, EECError error) {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.friend_delete_log_error), Toast.LENGTH_SHORT).show();
                }
            });
        }

        private void handleLeaveGroup(final Group group) {
            // On success the friend list is refetched so the group that was left disappears; a
            // failure only shows a toast.
            DataService.getInstance(mContext).leaveGroup(group.id, new GroupDataAgent.LeaveGroupCallback() {
                @Override
                public void onLeaveGroupOK() {

                    mGroupDialog.dismiss();
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.leave_group_successful), Toast.LENGTH_SHORT).show();
                    initFriendList();
                }

                @Override
                public void onLeaveGroupError(int groupId, EECError error) {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.leave_group_error), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }


    /**
     * Handles the four user dialog buttons for mUser and owns the rename dialog. Because
     * showChildDialog creates a new listener for each long press, the rename dialog is also built
     * anew for each long-pressed user.
     */
    private class UserDialogBtnClickListener implements View.OnClickListener {

        public static final int ID_DIALOG_EDIT_USER_BTN	    = R.id.id_friend_dialog_edit_user;
        public static final int ID_DIALOG_BLOCKADE_USER_BTN	    = R.id.id_friend_dialog_blockade_user;
        public static final int ID_DIALOG_DELETE_USER_BTN	    = R.id.id_friend_dialog_delete_user;
        public static final int ID_DIALOG_VIEW_USER_INFO_BTN		= R.id.id_friend_dialog_view_user_info;

        private User mUser;

        View mEditUserDialogView;
        EditText mEditUserNameTextView;
        ImageButton mEditUserOKBtn;
        ImageButton mEditUserCancelBtn;
        EECDialog mEditUserDialog;
        TextView mEditUserTextConstrainView;
        /**
         * Caps the name at 20 characters through a LengthFilter and is the denominator of the
         * counter text.
         */
        int maxLength = 20;

        public UserDialogBtnClickListener(User user) {
            mUser = user;
        }

        public void chageUser(User user) {
            mUser = user;
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case ID_DIALOG_EDIT_USER_BTN:
                    // Only the edit action dismisses here; block and remove dismiss in their
                    // callbacks, and view-info dismisses inside showUserInfoActivity.
                    mUserDialog.dismiss();
                    editUserNameClicked(mUser);
                    break;
                case ID_DIALOG_BLOCKADE_USER_BTN:
                    blockadeUser(mUser);
                    break;
                case ID_DIALOG_DELETE_USER_BTN:
                    removeUser(mUser);
                    break;
                case ID_DIALOG_VIEW_USER_INFO_BTN:
                    showUserInfoActivity(mUser);
                    break;
            }
        }

        private void removeUser(final User user){
            if (user != null){
                // The dialog is dismissed on both outcomes, after a null check because its dismiss
                // listener may already have cleared mUserDialog; only success reloads the list.
                DataService.getInstance(mContext).removeUser(user.id, new UserDataAgent.RemoveUserCallback() {

                    @Override
                    public void onRemoveUserOK() {
                        if (mUserDialog != null) {
                            mUserDialog.dismiss();
                        }
                        Toast.makeText(mContext, mContext.getResources().getString(R.string.friend_remove_user_success), Toast.LENGTH_SHORT).show();
                        initFriendList();
                    }

                    @Override
                    public void onRemoveUserError(int userId, EECError error) {
                        if (mUserDialog != null) {
                            mUserDialog.dismiss();
                        }
                        Toast.makeText(mContext, mContext.getResources().getString(R.string.friend_remove_user_error), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }

        private void blockadeUser(final User user){
            if (user != null){

                // The request carries this user's id with the flag set to true.
                UpdateBlockadeRequestParam param = new UpdateBlockadeRequestParam(user.id, true);

                DataService.getInstance(mContext).updateBlockade(param, new UserDataAgent.UpdateBlockadeCallback() {

                    @Override
                    public void onUpdateBlockadeSuccess() {
                        if (mUserDialog != null) {
                            mUserDialog.dismiss();
                        }
                        Toast.makeText(mContext, mContext.getResources().getString(R.string.friend_blockade_success), Toast.LENGTH_SHORT).show();
                        initFriendList();
                    }

                    @Override
                    public void onUpdateBlockadeError(UpdateBlockadeRequestParam param, EECError error) {
                        if (mUserDialog != null) {
                            mUserDialog.dismiss();
                        }
                        Toast.makeText(mContext, mContext.getResources().getString(R.string.friend_blockade_error), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }

        private void showUserInfoActivity(final User user){
            // Dismisses before the null check, so the dialog closes even when no user is set.
            mUserDialog.dismiss();
            if (user != null){
                Intent intentToUserInfoActivity = new Intent();
                intentToUserInfoActivity.setClass(mContext, UserInfoActivity.class);
                intentToUserInfoActivity.putExtra("com.index.ser.user", user);
                // This path uses startActivity, not startActivityForResult, so onActivityResult is
                // not called when the user returns.
                intentToUserInfoActivity.putExtra("com.index.ser.openuserinfofromchatroom", false);
                startActivity(intentToUserInfoActivity);
            }
        }

        private void editUserNameClicked(final User user){

            // The view, filter, watcher and buttons are wired only once per listener; later calls
            // only refill the name and counter.
            if(mEditUserDialog == null){
                mEditUserDialogView = getActivity().getLayoutInflater().inflate(R.layout.widget_edit_user_name_dialog, null);

                mEditUserTextConstrainView = (TextView) mEditUserDialogView.findViewById(R.id.id_text_constrain);
                mEditUserNameTextView = (EditText)mEditUserDialogView.findViewById(R.id.id_user_name);
                mEditUserCancelBtn = (ImageButton) mEditUserDialogView.findViewById(R.id.id_cancel);
                mEditUserOKBtn = (ImageButton) mEditUserDialogView.findViewById(R.id.id_ok);

                // The LengthFilter stops input past maxLength, and the watcher keeps the counter
                // current: a 7-character name reads "7/20".
                InputFilter[] filter = { new InputFilter.LengthFilter(maxLength) };
                mEditUserNameTextView.setFilters(filter);

                mEditUserDialog = EECDialogFactory.createDialog(getContext(), mEditUserDialogView, getResources().getString(R.string.friend_edit_user));

                mEditUserNameTextView.addTextChangedListener(new TextWatcher() {
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        int editUserTextLenth = s.length();
                            mEditUserTextConstrainView.setText(editUserTextLenth + "/" + maxLength);
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count,	int after){

                    }
                    @Override
                    public void afterTextChanged(Editable s){
                    }
                });

                View.OnClickListener btnListener = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        switch (v.getId()){
                            case R.id.id_cancel:
                                mEditUserDialog.dismiss();
                                break;
                            case R.id.id_ok:
                                // Non-empty text is trimmed and sent, and an empty field sends ""
                                // to the server. Text of only spaces passes the length check and
                                // is sent as "" after trimming, while "  Ann " is sent as "Ann".
                                // With no user, an error toast is shown.
                                if (user != null && mEditUserNameTextView.getText().toString().length() > 0){
                                    handleEditUserName(user.id,mEditUserNameTextView.getText().toString().trim());
                                }else if(user != null && mEditUserNameTextView.getText().toString().length() == 0){
                                    handleEditUserName(user.id,"");
                                }else{
                                    Toast.makeText(mContext, mContext.getResources().getString(R.string.friend_user_info_error), Toast.LENGTH_SHORT).show();
                                }
                                // The soft keyboard is hidden before dismissal on every OK path so
                                // it does not stay over the list.
                                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(mEditUserNameTextView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                                mEditUserDialog.dismiss();
                                break;
                        }
                    }
                };

                mEditUserCancelBtn.setOnClickListener(btnListener);
                mEditUserOKBtn.setOnClickListener(btnListener);

            }
            // Preloads the current name; the counter line then shows its length, so a 5-letter
            // name starts at "5/20".
            mEditUserNameTextView.setText(user.name);
            mEditUserTextConstrainView.setText(mEditUserNameTextView.getText().toString().length() + "/" + maxLength);
            mEditUserDialog.show();
        }
    }

	private void getChatRoomFromUser(final User user){
        // Marks this user's id as the latest lookup before the asynchronous request; the first
        // assignment is replaced at once by the boxed id.
        mCurrentRequest = new Object();
        mCurrentRequest = user.id;

        ChatService.getInstance(mContext).requestGetPersonalChatRoom(user.id, new ChatRoomListDataAgent.GetPersonalChatRoomCallback() {
            @Override
            public void onGetPersonalChatRoomOk(int uid, ChatRoom chatRoom) {
                // Acts only if this user is still the latest request, so an earlier tap's late
                // reply cannot open a stale room. A group lookup leaves a non-Integer here, which
                // never matches.
                if (mCurrentRequest instanceof Integer && (int)mCurrentRequest == uid) {
                    startChatRoomActivity(chatRoom);

                }
            }

            @Override
            public void onGetPersonalChatRoomError(int uid, EECError error) {

            }
        });
    }


    private void getChatRoomFromGroup(final Group group){

	    mCurrentRequest = new Object();
	    // Group lookups store the String chatRoomId as the latest request key.
	    mCurrentRequest = group.chatRoomId;

        ChatService.getInstance(mContext).requestGetChatRoomInfo(group.chatRoomId, new ChatRoomListDataAgent.GetChatRoomInfoCallback() {

	        @Override
	        public void onGetChatRoomInfoOk(String chatRoomId, ChatRoomInfo chatRoomInfo) {
                Log.d("test", "onGetChatRoomInfoOk mCurrentRequest = " + mCurrentRequest + ", chatRoomId = "+chatRoomId);

                if (mCurrentRequest == chatRoomId){
                    Log.d("test", "onGetChatRoomInfoOk startChatRoomActivity");
                    // General groups and any unrecognised type open the ordinary chat room;
                    // Official groups open the variant that also passes the group avatar.
                    if(group.groupType.equals(GroupType.General) ) {
                        startChatRoomActivity(chatRoomInfo);
                    }else  if(group.groupType.equals(GroupType.Official) ) {
                        startChatRoomActivityWithOfficialGroup(chatRoomInfo);
                    }else{
                        startChatRoomActivity(chatRoomInfo);
                    }
                }
	        }

	        @Override
	        public void onGetChatRoomError(String chatRoomId, EECError error) {

	        }
        });
    }
	
	private void startChatRoomActivity(ChatRoom chatRoom) {

	    // A null room is ignored. The flag check stops a second ChatRoomActivity when taps race,
	    // and the flag is set before starting so that later replies see it.
	    if(chatRoom == null) {
	        return;
        }

        if(mIsChatRoomOpen) {
	        return;
        }

        mIsChatRoomOpen = true;
		Intent intent = new Intent();
		intent.setClass(mContext, ChatRoomActivity.class);

		Bundle extras = new Bundle();
		extras.putSerializable("com.index.ser.chatroom", chatRoom);
        // false under "com.index.ser.group.type" marks a room that is not an official group.
        extras.putSerializable("com.index.ser.group.type", false);

		intent.putExtras(extras);
		
		try {
			// Started for result with REQ_CODE_USER_INFO so that returning clears mIsChatRoomOpen
			// in onActivityResult.
			startActivityForResult(intent, REQ_CODE_USER_INFO);
		}catch (Exception e){

		}
	}
	
	private void startChatRoomActivityWithOfficialGroup(ChatRoom chatRoom) {

	    if(chatRoom == null) {
	        return;
        }

        if(mIsChatRoomOpen) {
	        return;
        }

        mIsChatRoomOpen = true;
		Intent intent = new Intent();
		intent.setClass(mContext, ChatRoomActivity.class);

		Bundle extras = new Bundle();
		extras.putSerializable("com.index.ser.chatroom", chatRoom);
        extras.putSerializable("com.index.ser.group.type", true);
        // The avatar comes from DataService's cache by chat room id; the extra is left out when
        // the group is not cached or has no avatar.
        Group group = DataService.getInstance(mContext).getGroupInfoByChatRoomIdFromCache(chatRoom.chatRoomId);
        if(group != null && group.avatar != null) {
            extras.putSerializable("com.index.ser.group.avatar", group.avatar);
        }

		intent.putExtras(extras);

		startActivityForResult(intent, REQ_CODE_USER_INFO);
	}

	
	@Override
	protected boolean onBackPressed() {
		return false;
	}

	@Override
	public View getToolbarRightItemView() {
		// The host toolbar shows the dock built in initToolbar; it is null before onCreateView has
		// run.
		return mRightToolbarDock;
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		
		case ID_ADD_FRIEND_BTN:
			handleAddFriendClicked();
			break;

		case ID_SEARCH_FRIEND_BTN:
			handleSearchFriendClicked();
			break;
		}
	
	}

	private void handleAddFriendClicked() {
		// Invites are marked read only while invite notifications are enabled; the badge is
		// refreshed by updateInviteUnreadCount on the next onResume.
		if (!EventService.getInstance(mContext).isInviteEventCancel()){
			EventService.getInstance(mContext).markInviteEventRead();
		}
		Intent intent = new Intent();
		intent.setClass(this.getActivity(), InvitationNotifyActivity.class);
		Bundle mExtras = new Bundle();
		startActivity(intent);
	}
	
	private void handleSearchFriendClicked() {
		
		// The search dialog and its SearchUserInfo are built lazily and reused until a search
		// succeeds.
		if (mSearchDialog == null) {
			// Shared with the click listener below for this dialog's lifetime; keywordType
			// defaults to NICKNAME when unset, since the dialog offers no field choice.
			final SearchUserInfo searchUserInfo = new SearchUserInfo();

			View searchDialogContent = getActivity().getLayoutInflater().inflate(R.layout.widget_friend_search_dialog_content, null);
			mSearchEditText = (EditText) searchDialogContent.findViewById(R.id.search_edittext);
			mGoSearchBtn = (ImageView) searchDialogContent.findViewById(R.id.search_imageview);
			mGoSearchBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Empty input only shows a toast. Input of only spaces passes this check and
					// is stored as an empty keyword after trimming.
					if(mSearchEditText.getText().length() > 0){
						if(searchUserInfo.keywordType == null){
							searchUserInfo.keywordType = SearchUserKeywordType.NICKNAME;
						}
						searchUserInfo.keyword = mSearchEditText.getText().toString().trim();

						// The dismiss and null-out are posted to the root view's queue, so they
						// run after handleGoSearchClicked has used mSearchDialog; the null makes
						// the next search click build a new dialog and a new SearchUserInfo.
						if (mSearchDialog != null && mSearchDialog.isShowing()) {
							mRootView.post(new Runnable() {
								@Override
								public void run() {
									mSearchDialog.dismiss();
									mSearchDialog = null;
								}
							});
						}

						handleGoSearchClicked(searchUserInfo);
					}else{
						Toast.makeText(mContext, mContext.getResources().getString(R.string.gen_keyword_empty), Toast.LENGTH_SHORT).show();
					}

				}
			});

			
			mSearchDialog = EECDialogFactory.createDialog(getContext(), searchDialogContent, getResources().getString(R.string.gen_search));
		}

		mSearchDialog.show();
		
	}
	
	/**
	 * Maps each of the five listed FriendSearchField values to the SearchUserKeywordType of the
	 * same name; any other value yields null. searchField must be non-null because equals is
	 * called on it.
	 */
	private SearchUserKeywordType fetchSearchUserKeywordType(FriendSearchField searchField){
		
		SearchUserKeywordType keywordType = null;
		
		if(searchField.equals(FriendSearchField.NICKNAME)){
			keywordType = SearchUserKeywordType.NICKNAME;
		}
		else if(searchField.equals(FriendSearchField.HOMETOWN)){
			keywordType = SearchUserKeywordType.HOMETOWN;
		}
		else if(searchField.equals(FriendSearchField.WORKAREA)){
			keywordType = SearchUserKeywordType.WORKAREA;
		}
		else if(searchField.equals(FriendSearchField.COMPANY)){
			keywordType = SearchUserKeywordType.COMPANY;
		}
		else if(searchField.equals(FriendSearchField.MOBILE)){
			keywordType = SearchUserKeywordType.MOBILE;
		}
		
		return keywordType;
	}

	private void handleGoSearchClicked(SearchUserInfo searchUserInfo) {
		// mSearchDialog is still non-null here because the posted Runnable that clears it runs
		// later.
		mSearchDialog.dismiss();
		startSearchFriendActivity(searchUserInfo);
	}
	
	public void startSearchFriendActivity(SearchUserInfo searchUserInfo) {
		
		Intent intent = new Intent();
		intent.setClass(this.getActivity(), SearchFriendActivity.class);
		Bundle mExtras = new Bundle();
		mExtras.putSerializable("com.index.ser.searchfriend", searchUserInfo);
		intent.putExtras(mExtras);
		
		// The chosen user comes back through onActivityResult under REQ_CODE_SEARCH_FRIEND and is
		// then shown by startUserInfoActivity.
		startActivityForResult(intent, REQ_CODE_SEARCH_FRIEND);

	}
	
	private void startUserInfoActivity(User user) {

        Intent intentToUserInfoActivity = new Intent();
        intentToUserInfoActivity.setClass(this.getActivity(), UserInfoActivity.class);
        Bundle mExtras = new Bundle();
        mExtras.putSerializable("com.index.ser.user", user);
        mExtras.putSerializable("com.index.ser.openuserinfofromchatroom", false);
        intentToUserInfoActivity.putExtras(mExtras);

		// Started with REQ_CODE_USER_INFO, so returning clears mIsChatRoomOpen just as returning
		// from a chat does.
		startActivityForResult(intentToUserInfoActivity, REQ_CODE_USER_INFO);

	}
	
	private void startEditGroupActivity(Group group){
		// Only the group id is passed to EditGroupActivity; a null group is ignored, and there is
		// no result to handle.
		if(group != null){
			Intent intent = new Intent();
			intent.setClass(this.getActivity(), EditGroupActivity.class);
			intent.putExtra("com.index.ser.group.info", group.id);
			startActivity(intent);
		}
	}
	
	@Override
	public void onInviteEvent() {
		// An invite event refreshes the badge count, and is skipped if the toolbar has not been
		// inflated yet.
		if (mUnreadBadge!=null){
			updateInviteUnreadCount();
		}
		
	}

	@Override
	public void onScroll(AbsListView listView, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	    // Keeps the first visible flat position so onGetFriendCallback can restore it after a
	    // reload.
	    mLastScrollPosition = firstVisibleItem;
	}
	
	@Override
	public void onScrollStateChanged(AbsListView listView, int scrollState) {
	}

    private void handleEditUserName(int userId, String userName){

        // userName may be "" when the field was left empty. On success the whole list is refetched
        // so the new name appears, and a failure only shows a toast.
        final EditUserNameRequestParam param = new EditUserNameRequestParam(userId, userName);

        DataService.getInstance(mContext).editUserName(param, new UserDataAgent.EditUserNameCallback(){
        	@Override
        	public void onEditUserNameOK( ){

        		initFriendList();
				Toast.makeText(mContext, mContext.getResources().getString(R.string.friend_edit_user_name_success), Toast.LENGTH_SHORT).show();
        	}

        	@Override
        	public void onEditUserNameError(EditUserNameRequestParam param, EECError error) {
				Toast.makeText(mContext, mContext.getResources().getString(R.string.friend_edit_user_name_error), Toast.LENGTH_SHORT).show();
			}
        });
    }
}
