/*
 * Shows one user's profile and the friend actions that fit that user's current relation to the
 * viewer. The User passed in the launch intent gives the id to look up, and every onResume asks
 * DataService for fresh UserInfo, which arrives in onGetUserInfoOK. updateViewWithUser fills the
 * text fields, turns the blockade and friend flags into one FriendState, and shows only the
 * matching button dock. Each dock button starts a server call, and a successful block, unblock,
 * remove or add fetches the profile again so the dock follows the new state. The chat button
 * either goes back to the chat room that opened this screen or fetches a personal chat room and
 * opens it once.
 */
package index.chat.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import index.chat.R;
import index.chat.activity.chat.ChatRoomActivity;
import index.chat.base.EECFullScreenActivity;
import index.chat.base.ResourceCenter;
import index.chat.data.chat.ChatRoom;
import index.chat.data.chat.Gender;
import index.chat.data.chat.User;
import index.chat.data.chat.UserInfo;
import index.chat.data.friend.FriendState;
import index.chat.dataAgent.ChatRoomListDataAgent;
import index.chat.dataAgent.UserDataAgent;
import index.chat.dataAgent.core.EECError;
import index.chat.dataAgent.core.requestParam.UpdateBlockadeRequestParam;
import index.chat.service.ChatService;
import index.chat.service.DataService;
import index.chat.widget.CircularImageView;

public class UserInfoActivity extends EECFullScreenActivity implements
		View.OnClickListener, UserDataAgent.GetUserInfoCallback {

	/**
	 * Set by getContentView, and every findViewById in initView and initBtnView searches under
	 * this view.
	 */
	private View mContentRootView = null;

	private TextView mCountryText = null;
	private TextView mHomeTownText = null;
	private TextView mWorkAreaText = null;
	private TextView mCompanyText = null;
	private TextView mSelfIntro = null;
	private CircularImageView mAvatar = null;
	private ImageView mGenderView;
	private TextView mUserNameText, mUserDesc;

	/**
	 * The user from the launch intent; its avatar URL is the one loadAvatar uses, even after fresh
	 * UserInfo arrives.
	 */
	private User mUser = null;

	private ImageButton mFriendChatBtn = null;
	private ImageButton mFriendBlockadeBtn = null;
	private ImageButton mFriendRemoveBtn = null;
	private ImageButton mUnBlockadeFriend = null;
	private ImageButton mNonFriendAddBtn = null;
	private ImageButton mNonFriendBlockadeBtn = null;

	/**
	 * At most one of these three docks is visible at a time, and updateViewWithState chooses
	 * which.
	 */
	private ViewGroup mFriendBtnDock = null;
	private ViewGroup mUnFriendBtnDock = null;
	private ViewGroup mBlockadeBtnDock = null;

	private static final int ID_COMPANY_TEXT = R.id.id_user_info_company_text;
	private static final int ID_HOME_TOWN_TEXT = R.id.id_user_info_hometown_text;
	private static final int ID_WORK_AREA_TEXT = R.id.id_user_info_work_area_text;
	private static final int ID_NATIONAL_TEXT = R.id.id_user_info_national_text;
	private static final int ID_SELF_INTRO_TEXT = R.id.id_user_info_introduction_text;
	private static final int ID_AVATAR = R.id.id_avatar;

	private static final int ID_FRIEND_DOCK_CHAT_BTN = R.id.id_chat_btn;
	private static final int ID_FRIEND_DOCK_BLOCKADE_BTN = R.id.id_friend_blockade_btn;
	private static final int ID_FRIEND_DOCK_REMOVE_BTN = R.id.id_friend_remove_btn;

	private static final int ID_BLOCKADE_DOCK_UNBLOCK_FRIEND = R.id.id_unblockade_btn;

	private static final int ID_NON_FRIEND_DOCK_ADD_FRIEND_BTN = R.id.id_add_friend_btn;
	private static final int ID_NON_FRIEND_DOCK_BLOCKADE_BTN = R.id.id_unfriend_blockade_btn;

	/**
	 * Stays true from launching ChatRoomActivity until its result (request 1001) comes back, so
	 * repeated chat taps open only one room.
	 */
	private boolean mIsChatRoomOpen = false;
	/**
	 * When true, the chat button returns to the calling chat room instead of opening a new one.
	 */
	private boolean mIsOpenFromChatRoom = false;
	private UserInfo mUserInfo = null;
	/**
	 * Stays -1 when the activity starts without extras, and that is the id the server lookup is
	 * then sent.
	 */
	private int mUserId = -1;
    /**
     * Only read by updateViewWithState, which first runs after user info arrives, so this default
     * never shows the blockade dock on its own.
     */
    private FriendState mFriendState = FriendState.BLOCKADE;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The extras must hold both the serialized User and the Boolean flag, since the flag is
		// unboxed without a check.
		if (getIntent().getExtras() != null) {
			mUser = (User) getIntent().getSerializableExtra(
					"com.index.ser.user");
			mUserId = mUser.id;
			mIsOpenFromChatRoom = (Boolean) getIntent().getSerializableExtra(
					"com.index.ser.openuserinfofromchatroom");
		}
		initView();
	}
	
	/**
	 * Results come back through this activity's GetUserInfoCallback methods below.
	 */
	private void getUserInfo() {
		DataService.getInstance(mContext)
				.getUserInfoFromServer(mUserId, this);
	}

	@Override
	protected View getContentView() {
		mContentRootView = (View) getLayoutInflater().inflate(
				R.layout.layout_user_info, null);
		return mContentRootView;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Fetching here rather than in onCreate refreshes the profile each time the screen returns
		// to the foreground, for example after the chat room closes.
		getUserInfo();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected String getEECTitle() {
		return mContext.getResources().getString(R.string.user_info_title);
	}

	/**
	 * Needs mContentRootView to be already inflated by getContentView, or these lookups fail.
	 */
	private void initView() {
		mGenderView = (ImageView) mContentRootView
				.findViewById(R.id.id_gender);
		mUserNameText = (TextView) mContentRootView
				.findViewById(R.id.id_user_name);
		mUserDesc = (TextView) mContentRootView.
				findViewById(R.id.id_user_desc);
		mCountryText = (TextView) mContentRootView
				.findViewById(ID_NATIONAL_TEXT);
		mHomeTownText = (TextView) mContentRootView
				.findViewById(ID_HOME_TOWN_TEXT);
		mWorkAreaText = (TextView) mContentRootView
				.findViewById(ID_WORK_AREA_TEXT);
		mCompanyText = (TextView) mContentRootView.findViewById(ID_COMPANY_TEXT);
		mSelfIntro = (TextView) mContentRootView.findViewById(ID_SELF_INTRO_TEXT);
		mAvatar = (CircularImageView) mContentRootView.findViewById(ID_AVATAR);
		initBtnView();
	}

	private void initBtnView() {
		mFriendBtnDock = (ViewGroup) mContentRootView
				.findViewById(R.id.id_friend_btn_dock);
		mUnFriendBtnDock = (ViewGroup) mContentRootView
				.findViewById(R.id.id_unfriend_btn_dock);
		mBlockadeBtnDock = (ViewGroup) mContentRootView
				.findViewById(R.id.id_blockade_friend_btn_dock);

		mFriendChatBtn = (ImageButton) mContentRootView
				.findViewById(ID_FRIEND_DOCK_CHAT_BTN);
		mFriendBlockadeBtn = (ImageButton) mContentRootView
				.findViewById(ID_FRIEND_DOCK_BLOCKADE_BTN);
		mFriendRemoveBtn = (ImageButton) mContentRootView
				.findViewById(ID_FRIEND_DOCK_REMOVE_BTN);

		mUnBlockadeFriend = (ImageButton) mContentRootView
				.findViewById(ID_BLOCKADE_DOCK_UNBLOCK_FRIEND);

		mNonFriendAddBtn = (ImageButton) mContentRootView
				.findViewById(ID_NON_FRIEND_DOCK_ADD_FRIEND_BTN);
		mNonFriendBlockadeBtn = (ImageButton) mContentRootView
				.findViewById(ID_NON_FRIEND_DOCK_BLOCKADE_BTN);

		mFriendChatBtn.setOnClickListener(this);
		mFriendBlockadeBtn.setOnClickListener(this);
		mFriendRemoveBtn.setOnClickListener(this);

		mUnBlockadeFriend.setOnClickListener(this);

		mNonFriendAddBtn.setOnClickListener(this);
		mNonFriendBlockadeBtn.setOnClickListener(this);

		// All docks start hidden, so no action button can be pressed before the user's state is
		// known.
		mFriendBtnDock.setVisibility(View.GONE);
		mUnFriendBtnDock.setVisibility(View.GONE);
		mBlockadeBtnDock.setVisibility(View.GONE);
	}

	private void updateViewWithUser(UserInfo userInfo) {
		if (userInfo != null) {
			// From here on, button actions use the id the server returned.
			mUserId = userInfo.id;
			loadAvatar(mUser.avatar);
			// Blockade wins over friendship: a user who is both blocked and a friend gets the
			// BLOCKADE dock with only the unblock button.
			if (userInfo.isBlockade) {
				mFriendState = FriendState.BLOCKADE;
			} else {
				if (userInfo.isFriend) {
					mFriendState = FriendState.FRIEND;
				} else {
					mFriendState = FriendState.UNFRIEND;
				}
			}
			updateViewWithState();
			// Any gender value other than Male shows the female icon.
			if (userInfo.gender.equals(Gender.Male)) {
				mGenderView.setImageResource(R.drawable.icon_male);
			} else {
				mGenderView.setImageResource(R.drawable.icon_female);
			}
			mUserNameText.setText(userInfo.name);
			mUserDesc.setText(userInfo.status);
			mCountryText.setText(userInfo.country);
			mWorkAreaText.setText(userInfo.workplace);
			mCompanyText.setText(userInfo.job);
			mHomeTownText.setText(userInfo.hometown);
			mSelfIntro.setText(userInfo.dest);
		}
	}

	private void loadAvatar(String url) {
		// Skips a missing URL and also the literal text "null", leaving the current avatar image
		// in place.
		if (url != null && !url.equals("null")) {
			// The image is requested at a quarter of the screen on each side, e.g. a 1080x1920
			// screen asks for 270x480.
			int sizeH = ResourceCenter.getInstance().getScreenHeight() / 4;
			int sizeW = ResourceCenter.getInstance().getScreenWidth() / 4;

			DataService.getInstance(mContext).loadImage(url, sizeW, sizeH,
					new ImageLoader.ImageListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							// On a load failure the circle shows the default avatar drawable.
							mAvatar.setImageDrawable(mContext.getResources()
									.getDrawable(
											R.drawable.icon_avatar));
						}

						@Override
						public void onResponse(ImageLoader.ImageContainer container,
								boolean isImmediate) {
							// Volley's ImageLoader can call onResponse at once with no bitmap
							// while the download is still running, so only a real bitmap replaces
							// the view.
							if (container.getBitmap() != null) {
								mAvatar.setImageBitmap(container.getBitmap());
							}
						}
					});
		}
	}

	private void updateViewWithState() {
		if (mFriendState != null) {
			// A null state, or a value not handled below, leaves every dock as it was.
			switch (mFriendState) {
			case FRIEND:
				mFriendBtnDock.setVisibility(View.VISIBLE);
				mUnFriendBtnDock.setVisibility(View.GONE);
				mBlockadeBtnDock.setVisibility(View.GONE);
				break;
			case UNFRIEND:
				mFriendBtnDock.setVisibility(View.GONE);
				mUnFriendBtnDock.setVisibility(View.VISIBLE);
				mBlockadeBtnDock.setVisibility(View.GONE);
				break;
			case BLOCKADE:
				mFriendBtnDock.setVisibility(View.GONE);
				mUnFriendBtnDock.setVisibility(View.GONE);
				mBlockadeBtnDock.setVisibility(View.VISIBLE);
				break;

			default:
				break;
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// 1001 is the request code startChatRoomActivity uses; clearing the flag lets the chat
		// button open a room again.
		case 1001:
			mIsChatRoomOpen = false;
			break;

		default:
			break;
		}
	}

	/**
	 * isBlockade true blocks and false unblocks; isBlockade is final so the callback can pick the
	 * matching success message.
	 */
	private void handleBlockadeFriend(int friendId, final boolean isBlockade) {
		UpdateBlockadeRequestParam param = new UpdateBlockadeRequestParam(
				friendId, isBlockade);
		DataService.getInstance(mContext).updateBlockade(param,
				new UserDataAgent.UpdateBlockadeCallback() {

					@Override
					public void onUpdateBlockadeError(
							UpdateBlockadeRequestParam requestParam, EECError error) {
						Toast.makeText(
								mContext,
								mContext.getResources().getString(
										R.string.friend_blockade_error),
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onUpdateBlockadeSuccess() {
						if (isBlockade) {
							Toast.makeText(
									mContext,
									mContext.getResources()
											.getString(
													R.string.friend_blockade_success),
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(
									mContext,
									mContext.getResources()
											.getString(
													R.string.friend_unblockade_success),
									Toast.LENGTH_SHORT).show();
						}
						// Fetching again makes the new blockade state switch the visible dock.
						getUserInfo();
					}
				});
	}

	/**
	 * Holds the boxed user id of the latest chat-room request; responses for any other id are
	 * ignored.
	 */
	private Object mCurrentRequest;

	private void handleFriendDockChatClick(int userId) {
		// Going back avoids stacking a second chat room on top of the one that opened this
		// profile.
		if (mIsOpenFromChatRoom) {
			onBackPressed();
		} else {
			mCurrentRequest = userId;
			ChatService.getInstance(null).requestGetPersonalChatRoom(userId,
					new ChatRoomListDataAgent.GetPersonalChatRoomCallback() {

						@Override
						public void onGetPersonalChatRoomOk(int userId,
								ChatRoom chatRoom) {
							// Opens the room only if the answer matches the latest request, so an
							// answer for an older request is dropped.
							if (((Integer) mCurrentRequest).intValue() == userId) {
								startChatRoomActivity(chatRoom);
							}
						}

						@Override
						public void onGetPersonalChatRoomError(int userId,
								EECError error) {
							Toast.makeText(
									mContext,
									mContext.getResources()
											.getString(
													R.string.im_get_chat_room_error),
									Toast.LENGTH_SHORT).show();
						}
					});
		}
	}

	private void startChatRoomActivity(ChatRoom chatroom) {
		if (chatroom != null) {
			// Drops the launch if a room started from here is still open.
			if (!mIsChatRoomOpen) {
				mIsChatRoomOpen = true;
				Intent intent = new Intent();
				intent.setClass(UserInfoActivity.this, ChatRoomActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("com.index.ser.chatroom", chatroom);
				// Sends false under the group-type key, since the room fetched here is a personal
				// one.
				bundle.putSerializable("com.index.ser.group.type", false);
				intent.putExtras(bundle);
				// The result arrives in onActivityResult with request code 1001, which clears
				// mIsChatRoomOpen.
				startActivityForResult(intent, 1001);
			}
		}
	}

	/**
	 * On success the profile is fetched again, so the dock switches to match the new friend state;
	 * on failure only a toast shows.
	 */
	private void handleRemoveFriend(int friendId) {
		DataService.getInstance(mContext).removeUser(friendId,
				new UserDataAgent.RemoveUserCallback() {

					@Override
					public void onRemoveUserOK() {
						Toast.makeText(
								mContext,
								mContext.getResources()
										.getString(
												R.string.friend_remove_user_success),
								Toast.LENGTH_SHORT).show();
						getUserInfo();
					}

					@Override
					public void onRemoveUserError(int userId, EECError error) {
						Toast.makeText(
								mContext,
								mContext.getResources().getString(
										R.string.friend_remove_user_error),
								Toast.LENGTH_SHORT).show();
					}
				});
	}

	/**
	 * Sends a friend request for userId; success shows a toast and refreshes the profile, and
	 * failure only shows a toast.
	 */
	private void handleAddUser(int userId) {
		DataService.getInstance(mContext).addUser(userId, new UserDataAgent.AddUserCallback() {
			
			@Override
			public void onAddUserOK(int addedUserId) {
				Toast.makeText(
						mContext,
						mContext.getResources().getString(
								R.string.search_user_add_friend_successful),
						Toast.LENGTH_SHORT).show();
				getUserInfo();
			}
			
			@Override
			public void onAddUserError(int failedUserId, EECError error) {
				Toast.makeText(
						mContext,
						mContext.getResources().getString(
								R.string.search_user_add_friend_error),
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Each button acts on mUserId, and the friend-dock and non-friend-dock blockade buttons
		// both call the same block request with true.
		switch (v.getId()) {
		case ID_FRIEND_DOCK_CHAT_BTN:
			handleFriendDockChatClick(mUserId);
			break;
		case ID_FRIEND_DOCK_BLOCKADE_BTN:
			handleBlockadeFriend(mUserId, true);
			break;
		case ID_FRIEND_DOCK_REMOVE_BTN:
			handleRemoveFriend(mUserId);
			break;
		case ID_BLOCKADE_DOCK_UNBLOCK_FRIEND:
			handleBlockadeFriend(mUserId, false);
			break;
		case ID_NON_FRIEND_DOCK_ADD_FRIEND_BTN:
			handleAddUser(mUserId);
			break;
		case ID_NON_FRIEND_DOCK_BLOCKADE_BTN:
			handleBlockadeFriend(mUserId, true);
			break;
		default:
			break;
		}
	}

	/**
	 * A failed lookup changes nothing, so on the first load all docks stay hidden.
	 */
	@Override
	public void onGetUserInfoError(int userId, EECError error) {
	}

	@Override
	public void onGetUserInfoOK(UserInfo user) {
		// A null result is ignored and the views keep their previous contents.
		if (user != null) {
			updateViewWithUser(user);
		}
	}
}
