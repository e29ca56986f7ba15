/*
 * Shows one chat room and lets the user send text, emoji, photo and file messages to it. The room
 * passed in the launching intent sets up the views and adapter once, and every resume fetches
 * ChatRoomInfo from ChatService before loading messages, first from the cache and then from the
 * server. ChatService reports content and read-state changes through the listener interfaces this
 * class implements, and each report re-reads the cached message list into ChatMsgAdapter. Every
 * outgoing message goes through handleSendMessageData, which appends it locally before the server
 * replies. The emoji panel and the add-file panel are tracked by two flags, and opening either one
 * closes the other.
 */
package index.chat.activity.chat;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import index.chat.R;
import index.chat.activity.UserInfoActivity;
import index.chat.activity.chat.ChatRoomDialogHandler.OnChatRoomDialogItemClickListener;
import index.chat.adapter.ChatMsgAdapter;
import index.chat.app.EmojiKeyboardController;
import index.chat.app.EmojiKeyboardController.OnEmojiClickListener;
import index.chat.base.EECFullScreenActivity;
import index.chat.base.ImageUtil;
import index.chat.base.IntentPathUtil;
import index.chat.base.PreferenceMgr;
import index.chat.base.ResourceCenter;
import index.chat.data.MessageData.EmojiMessageData;
import index.chat.data.MessageData.FileMessageData;
import index.chat.data.MessageData.ImageMessageData;
import index.chat.data.MessageData.MessageData;
import index.chat.data.MessageData.MessageType;
import index.chat.data.MessageData.TextMessageData;
import index.chat.data.chat.ChatMsgReadInfo;
import index.chat.data.chat.ChatRoom;
import index.chat.data.chat.ChatRoomInfo;
import index.chat.data.chat.ChatRoomType;
import index.chat.data.chat.EmojiData;
import index.chat.data.chat.Group;
import index.chat.data.chat.User;
import index.chat.dataAgent.ChatMessageDataAgent.GetChatRoomMsgCallback;
import index.chat.dataAgent.ChatMessageDataAgent.GetChatRoomReadInfoCallback;
import index.chat.dataAgent.ChatMessageDataAgent.MarkMsgReadCallback;
import index.chat.dataAgent.ChatMessageDataAgent.RemoveMsgHistCallback;
import index.chat.dataAgent.ChatMessageDataAgent.SendMsgDataCallback;
import index.chat.dataAgent.ChatRoomListDataAgent.GetChatRoomInfoCallback;
import index.chat.dataAgent.GroupDataAgent.LeaveGroupCallback;
import index.chat.dataAgent.LoginDataAgent.GetFriendCallback;
import index.chat.dataAgent.UserDataAgent.GetUserInfoFromCacheCallback;
import index.chat.dataAgent.UserDataAgent.RemoveUserCallback;
import index.chat.dataAgent.UserDataAgent.UpdateBlockadeCallback;
import index.chat.dataAgent.core.EECError;
import index.chat.dataAgent.core.requestParam.GetChatRoomMsgRequestParam;
import index.chat.dataAgent.core.requestParam.MarkMsgReadRequestParam;
import index.chat.dataAgent.core.requestParam.SendMsgDataRequestParam;
import index.chat.dataAgent.core.requestParam.UpdateBlockadeRequestParam;
import index.chat.service.ChatService;
import index.chat.service.ChatService.IRequestChatRoomContentListener;
import index.chat.service.DataService;
import index.chat.service.EventService;
import index.chat.widget.ChatRoomAddFileView;
import index.chat.widget.ChatRoomAddFileView.OnAddFileItemClickListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Implements its own service, scroll, click, focus and dialog callbacks, so every asynchronous
 * result writes straight into this instance's fields on whatever call the service makes.
 */
public class ChatRoomActivity extends EECFullScreenActivity implements IRequestChatRoomContentListener, GetChatRoomMsgCallback, OnScrollListener, OnClickListener, OnEmojiClickListener,
		OnFocusChangeListener, OnChatRoomDialogItemClickListener, GetFriendCallback, GetChatRoomReadInfoCallback, OnAddFileItemClickListener
{
	// View ID
	private static final int LAYOUT_CHAT_ROOM = R.layout.layout_chat_room;
	/**
	 * These resource ids are used both to look up views in initView and as the case labels in
	 * onClick and onFocusChange.
	 */
	private static final int ID_TITLE_BAR_DOCK = R.id.id_chat_room_title_bar;
	private static final int ID_CHAT_LIST = R.id.id_messenger_chat_list;
	private static final int ID_INPUT_DOCK = R.id.id_messenger_chat_input_dock;
	private static final int ID_INPUT_EDITTEXT = R.id.id_messenger_chat_input_edittext; // 输入框
	private static final int ID_SEND_MSG = R.id.id_messenger_chat_send_message;
	private static final int ID_PROGRESSBAR = R.id.id_messenger_chat_progressbar;
	private static final int ID_TITLE_TEXT = R.id.id_chat_room_title_bar_text;
	private static final int ID_MORE_BTN = R.id.id_chat_room_more;
	private static final int ID_EMOJI = R.id.id_messenger_chat_emoji;
	private static final int ID_SEND_FILE = R.id.id_messenger_chat_file; // 发送文件的按钮
	private static final int ID_DATE_DIVIDE = R.id.id_messenger_chat_date_divide;
	private static final int ID_EMOJI_KEYBOARD_DOCK = R.id.id_messenger_chat_emoji_keyboard_dock;
	private static final int ID_ADD_FILE_DOCK = R.id.id_messenger_chat_add_file_dock;

	/**
	 * Read from the intent extras; when it is null, onCreate wires no views and loads no data, and
	 * onResume and onDestroy skip their work too.
	 */
	private ChatRoom mPreloadChatRoom = null;
	/**
	 * Set only by the room-info callback in onResume. The dialog actions are reached through
	 * mChatRoomDialogHandler, which is created in that same callback, so they run only after this
	 * field is set.
	 */
	private ChatRoomInfo mChatRoomInfo = null;
	/**
	 * Replaced as a whole by ChatService.getChatRoomAllMsg on each load, and the same reference is
	 * handed to the adapter through updateData.
	 */
	private List<MessageData> mMessageList; // 聊天信息的数据

	// 滚动条动画的变量
	private int mFirstVisibleItem;
	private int mVisibleItemCount;
	private int mTotalItemCount = 0;
	private int mScrollState;

	// 请求的变量
	private GetChatRoomMsgRequestParam mRequestParam;

	/**
	 * Set to true by initData and by every content update, and cleared only when a newest-messages
	 * load succeeds; handleOnVieVisible reloads only while it is true.
	 */
	private boolean mIsDataDirty;

	/**
	 * Maps a group's chat room id to its Group, filled by onGetFriendCallback. A room missing from
	 * the map makes the leave and edit actions report permission denied.
	 */
	private  HashMap<String, Group> mGroupChatRoomMap = null;

	// 日期分隔
	private TextView mDateDivideView;

	// View变量
	private ListView mChatList = null; // 聊天记录的界面
	private ViewGroup mTitleBar; // 整个上方的bar界面
	private ImageView mSendMsg = null;
	private EditText mInputEditText = null;
	private ProgressBar mProgressbar = null; // 载入信息点的条条
	private TextView mTitleText = null;
	private ImageView mMoreBtn = null;
	private ImageView mEmojiBtn = null;
	private ImageView mSendFileBtn = null;
	private ViewGroup mEmojiKeyBoardDock = null;
	private EmojiKeyboardController mEmojiKeyboardController;
	private boolean isEmojiKeyboardOpen = false;
	private boolean isAddFileDockOpen = false;

	/**
	 * When true, the input dock, the more button and the title bar are hidden, and the adapter
	 * shows the room name and the official avatar.
	 */
	private boolean mIsOfficalGroupMode = false; // 官方群组模式
	private String mOfficialAvatar = null; // 设置头像
	private ChatRoomAddFileView mChatAddFileView = null;
	/**
	 * Destination path for a camera capture. startCameraIntent sets it, and onActivityResult for
	 * request 1003 replaces it with the rotated image's path.
	 */
	private String mImagePathCache = null;

	// 用户编辑信息的弹出窗口
	private ChatRoomDialogHandler mChatRoomDialogHandler;

	/**
	 * True from the room-info result after a resume until onPause. While it is false, content
	 * updates only mark the data dirty.
	 */
	private boolean isVisible; // 是否起作用的变量
	private RelativeLayout mInputDock = null;
	private ChatMsgAdapter mChatMsgAdapter = null; // 消息列表的填充
	/**
	 * The outstanding history request, used for the identity check in its callback and reset to
	 * null on every response.
	 */
	private GetChatRoomMsgRequestParam mHistRequestParam; // 获得过去信息的参数

	@Override
	protected View getContentView()
	{
		return getLayoutInflater().inflate(LAYOUT_CHAT_ROOM, null);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Created before requestFriendList because the friend callback writes into this map.
		mGroupChatRoomMap = new HashMap<>();
		// The friend and event requests start even when no room was passed.
		requestFriendList();
		if (getIntent().getExtras() != null)
		{
			// All three extras are read whenever any extras exist; the group-type value is cast to
			// Boolean and unboxed.
			mPreloadChatRoom = (ChatRoom) getIntent().getSerializableExtra("com.index.ser.chatroom");
			mIsOfficalGroupMode = (Boolean) getIntent().getSerializableExtra("com.index.ser.group.type");
			mOfficialAvatar = (String) getIntent().getSerializableExtra("com.index.ser.group.avatar");

		}
		// The views are wired before initData builds the adapter; both need mPreloadChatRoom and
		// the official-mode flag that were read above.
		if (mPreloadChatRoom != null)
		{
			Log.d("ChatRoomActivity", "ChatRoomId = " + mPreloadChatRoom.chatRoomId + " UserId = "
					+ PreferenceMgr.getInstance(mContext).getUserId());
			initView();
			initData();
		}
	}

	// 初始化用户界面的方法
	private void initView()
	{
		mProgressbar = (ProgressBar) findViewById(ID_PROGRESSBAR);
		mTitleBar = (ViewGroup) findViewById(ID_TITLE_BAR_DOCK);
		mChatList = (ListView) findViewById(ID_CHAT_LIST);
		mSendMsg = (ImageView) findViewById(ID_SEND_MSG);
		mInputEditText = (EditText) findViewById(ID_INPUT_EDITTEXT);
		mTitleText = (TextView) findViewById(ID_TITLE_TEXT);
		mMoreBtn = (ImageView) findViewById(ID_MORE_BTN);
		mEmojiBtn = (ImageView) findViewById(ID_EMOJI);
		mSendFileBtn = (ImageView) findViewById(ID_SEND_FILE);
		mDateDivideView = (TextView) findViewById(ID_DATE_DIVIDE);
		mEmojiKeyBoardDock = (ViewGroup) findViewById(ID_EMOJI_KEYBOARD_DOCK);
		mInputDock = (RelativeLayout) findViewById(ID_INPUT_DOCK);
		mChatAddFileView = (ChatRoomAddFileView) findViewById(ID_ADD_FILE_DOCK);

		// 添加文件的监听
		mChatAddFileView.setOnAddFileItemClickListener(this);

		// The controller's view fills the emoji dock, and this activity receives the emoji clicks.
		mEmojiKeyboardController = new EmojiKeyboardController(this);

		mEmojiKeyBoardDock.addView(mEmojiKeyboardController.getView(getLayoutInflater()), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mEmojiKeyboardController.setEmonjiClickListener(this);

		mProgressbar.setVisibility(View.INVISIBLE);
		mSendMsg.setOnClickListener(this);
		mMoreBtn.setOnClickListener(this);
		mChatList.setOnScrollListener(this);
		mEmojiBtn.setOnClickListener(this);
		mSendFileBtn.setOnClickListener(this);
		mInputEditText.setOnFocusChangeListener(this);

		// 发送框管理
		if (mIsOfficalGroupMode)
		{
			mInputDock.setVisibility(View.GONE);
			mMoreBtn.setVisibility(View.INVISIBLE);
			mTitleBar.setVisibility(View.GONE);
		}
		else
		{
			mInputDock.setVisibility(View.VISIBLE);
			mMoreBtn.setVisibility(View.VISIBLE);
			mTitleBar.setVisibility(View.VISIBLE);
		}
		// 标题管理
		if (mPreloadChatRoom != null)
		{
			// 个人聊天
			if (mPreloadChatRoom.chatRoomType.equals(ChatRoomType.CHAT_ROOM_PERSONAL))
			{
				setEECTitle(getResources().getString(R.string.im_chat_room_title_personal));
				for (int userId : mPreloadChatRoom.chatRoomUsers)
				{
					// 获得个人ID
					if (userId != PreferenceMgr.getInstance(mContext).getUserId())
					{
						DataService.getInstance(mContext).getUserInfoFromCache(userId, new GetUserInfoFromCacheCallback()
						{
							@Override
							public void onGetUserInfoFromCacheOK(User user)
							{
								if (user != null)
								{
									mTitleText.setText(user.name);
								}
							}

							@Override
							public void onGetUserInfoFromError(int userId, EECError error)
							{
							}
						});
					}
				}
			}
			else// 组管理
			{
				String title = "";
				if (mIsOfficalGroupMode)
				{
					setEECTitle(getResources().getString(R.string.gen_official_group));
					title = mPreloadChatRoom.chatRoomName;
				}
				else
				{
					// A group room named Team with 5 users gets the title Team(5).
					title = mPreloadChatRoom.chatRoomName + "(" + mPreloadChatRoom.chatRoomUsers.size() + ")";
					setEECTitle(getResources().getString(R.string.im_chat_room_title_group));
				}
				mTitleText.setText(title);
			}
		}
	}

	// 活动（选择照片等）
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
		// Camera result. The captured file at mImagePathCache is passed through
		// ImageUtil.rotatImage2 with the screen size, and a null result drops the photo. Only the
		// four listed image types are sent, and any other type is dropped in this branch.
		case 1003: // 照相图片的选择
			if (resultCode == RESULT_OK)
			{
				if (mImagePathCache != null)
				{
					// 旋转的照片
					mImagePathCache = ImageUtil.getInstace().rotatImage2(mImagePathCache, ResourceCenter.getInstance().getScreenWidth(), ResourceCenter.getInstance().getScreenHeight(),
							90, false);
					if (mImagePathCache != null)
					{
						File file = new File(mImagePathCache);
						String fileType = ImageUtil.getInstace().getImageFileType(file);
						if (fileType.equals("image/png") || fileType.equals("image/jpg") || fileType.equals("image/gif") || fileType.equals("image/jpeg"))
						{
							ImageMessageData msg = new ImageMessageData();
							msg.chatRoomId = mPreloadChatRoom.chatRoomId;
							msg.messageType = MessageType.IMAGE;
							msg.filePath = mImagePathCache;
							msg.fileType = fileType;
							msg.senderId = PreferenceMgr.getInstance(mContext).getUserId();
							handleSendMessageData(msg);
						}
					}

				}
			}
			break;

		// Gallery result. The content URI is turned into a file path and rotated like a camera
		// photo. Listed image types go out as image messages, and anything else goes out as a file
		// message.
		case 1005: // 图片也可以获得
			if (resultCode == RESULT_OK)
			{
				Uri uri = data.getData();
				String imagePath = IntentPathUtil.getPath(this, uri);
				imagePath = ImageUtil.getInstace().rotatImage2(imagePath, ResourceCenter.getInstance().getScreenWidth(), ResourceCenter.getInstance().getScreenHeight(), 90, false);
				if (imagePath != null)
				{
					File file = new File(imagePath);
					String fileType = ImageUtil.getInstace().getImageFileType(file);
					Log.d("test", "fileType = " + fileType);
					if (fileType.equals("image/png") || fileType.equals("image/jpg") || fileType.equals("image/gif") || fileType.equals("image/jpeg"))
					{
						ImageMessageData msg = new ImageMessageData();
						msg.chatRoomId = mPreloadChatRoom.chatRoomId;
						msg.messageType = MessageType.IMAGE;
						msg.filePath = imagePath;
						msg.fileType = fileType;
						msg.senderId = PreferenceMgr.getInstance(mContext).getUserId();
						handleSendMessageData(msg);
					}
					else
					{
						// The MIME type comes from the path's extension; for example, a path
						// ending in .pdf gives pdf, which MimeTypeMap maps to application/pdf.
						// When no type is found, fileType stays null and the file is sent without
						// one.
						String extension = MimeTypeMap.getFileExtensionFromUrl(imagePath);
						fileType = null;
						if (extension != null)
						{
							fileType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
						}
						this.sendFileMessage(mPreloadChatRoom.chatRoomId, imagePath, fileType);
					}
				}
			}
			break;
		}
	}

	/**
	 * Builds a FILE message for the current user and sends it through the same path as every other
	 * message; fileType may be null.
	 */
	private void sendFileMessage(String chatroomId, String imagePath, String fileType)
	{
		FileMessageData fileMessageData = new FileMessageData();
		fileMessageData.chatRoomId = chatroomId;
		fileMessageData.messageType = MessageType.FILE;
		fileMessageData.filePath = imagePath;
		fileMessageData.fileType = fileType;
		fileMessageData.senderId = PreferenceMgr.getInstance(mContext).getUserId();
		handleSendMessageData(fileMessageData);
	}

	// 相机中得得图片拍照
	private void startCameraIntent()
	{
		// The file name is IMG, then the 14-digit yyyyMMddHHmmss timestamp, then .jpg, so two
		// captures within the same second get the same name.
		Date date = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		String fileName = "IMG" + formatter.format(date) + ".jpg";
		mImagePathCache = ResourceCenter.getInstance().getPictureSavePath() + "/" + fileName;
		File imageFile = new File(mImagePathCache);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera app receives a FileProvider content URI under the index.chat.fileprovider
		// authority rather than a raw file path.
		Uri imageUri = FileProvider.getUriForFile(mContext, "index.chat.fileprovider", imageFile);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		startActivityForResult(intent, 1003);
	}

	private void initData()
	{
		// Registers the listener under the preloaded room id. onDestroy removes it under the same
		// id, and handleOnVieVisible registers again under the room info's id.
		ChatService.getInstance(mContext).addChatRoomContentChangeListener(this, mPreloadChatRoom.chatRoomId);
		mIsDataDirty = true;
		mMessageList = new ArrayList<MessageData>();
		// Official mode gives the adapter a fixed name and avatar for every message. Otherwise the
		// adapter preloads the avatars of the room members.
		if (mIsOfficalGroupMode) // 如果是宣传模式的话
		{
			mChatMsgAdapter = new ChatMsgAdapter(mContext);
			mChatMsgAdapter.enableOfficialMode();
			mChatMsgAdapter.setOfficialInfo(mPreloadChatRoom.chatRoomName, mOfficialAvatar);
			mChatMsgAdapter.updateData(mMessageList);
		}
		else
		{
			mChatMsgAdapter = new ChatMsgAdapter(mContext);
			mChatMsgAdapter.preloadAvatar(mPreloadChatRoom.chatRoomUsers);
			mChatMsgAdapter.updateData(mMessageList);
		}
	}

	/**
	 * Starts the friend and group fetch, whose result fills mGroupChatRoomMap, and starts
	 * EventService event polling.
	 */
	private void requestFriendList()
	{
		DataService.getInstance(mContext).getFriends(this);
		EventService.getInstance(mContext).startGetEvent();
	}

	/**
	 * Runs on every room-info arrival. It rebuilds the dialog handler for the new info and shows
	 * any cached messages at once, before the server request.
	 */
	private void initViewWithDefaultData()
	{
		mChatRoomDialogHandler = new ChatRoomDialogHandler(mChatRoomInfo, this, getLayoutInflater());
		mChatRoomDialogHandler.setOnChatRoomDialogItemClickListener(this);
		mMessageList = ChatService.getInstance(mContext).getChatRoomAllMsg(mChatRoomInfo.chatRoomId);
		if (mMessageList != null && mMessageList.size() != 0)
		{
			refreshMessageView();
		}
	}

	// 界面可用时的设置
	private void handleOnVieVisible()
	{
		// The first resume always loads, because initData left the data dirty; later resumes load
		// only if an update arrived in the meantime.
		if (mIsDataDirty)
		{
			ChatService.getInstance(mContext).addChatRoomContentChangeListener(this, mChatRoomInfo.chatRoomId);
			requestNewMessageData();
		}
	}

	/**
	 * With an empty cache it asks for 20 messages anchored at id "-1". Otherwise it anchors at the
	 * newest cached message that has an id. If no cached message has an id, no request is sent and
	 * the data stays dirty.
	 */
	private void requestNewMessageData()
	{
		mMessageList = ChatService.getInstance(mContext).getChatRoomAllMsg(mChatRoomInfo.chatRoomId);
		mRequestParam = new GetChatRoomMsgRequestParam();
		if (mMessageList == null || mMessageList.size() == 0)
		{
			mRequestParam.chatRoomId = mChatRoomInfo.chatRoomId;
			mRequestParam.isMore = false;
			mRequestParam.count = 20;
			mRequestParam.messageId = "-1";
			ChatService.getInstance(mContext).requestChatRoomMsg(mRequestParam, this);
		}
		else
		{
			int index = getLatestAvailableMsg();
			if (index >= 0)
			{
				mRequestParam.chatRoomId = mChatRoomInfo.chatRoomId;
				mRequestParam.isMore = false;
				mRequestParam.count = 20;
				mRequestParam.messageId = mMessageList.get(index).messageId;
				ChatService.getInstance(mContext).requestChatRoomMsg(mRequestParam, this);
			}
		}

	}

	// 获得最近的消息
	private int getLatestAvailableMsg()
	{
		// Scans from the tail for the newest message with a non-null messageId. For ids [a, b,
		// null] it returns 1, and it returns -1 when none has an id.
		for (int i = mMessageList.size() - 1; i >= 0; i--)
		{
			if (mMessageList.get(i).messageId != null)
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Marks read up to the last message in the list, whether or not that message has an id yet;
	 * both the success and the error result are ignored.
	 */
	private void markMessageRead()
	{
		if (mMessageList != null && mMessageList.size() > 0)
		{
			MessageData msgData = mMessageList.get(mMessageList.size() - 1);
			MarkMsgReadRequestParam param = new MarkMsgReadRequestParam();
			param.messageId = msgData.messageId;
			param.chatRoomId = msgData.chatRoomId;
			ChatService.getInstance(mContext).markMessageRead(param, new MarkMsgReadCallback()
			{
				@Override
				public void onMarkMsgReadOK(MarkMsgReadRequestParam param)
				{
				}

				@Override
				public void onMarkMsgReadError(MarkMsgReadRequestParam param, EECError error)
				{
				}
			});
		}
	}

	// 单击返回，将返回值定为-1
	private void handleBackClick()
	{
		// The keyboard is hidden before finishing, and RESULT_OK is returned to the caller.
		hideSoftwareKeyboard();
		setResult(RESULT_OK);
		finish();
	}

	// 隐藏键盘
	private void hideSoftwareKeyboard()
	{
		// The chat list's window token is used, so this needs mChatList, which initView sets.
		InputMethodManager imf = (InputMethodManager) mContext.getSystemService(Activity.INPUT_METHOD_SERVICE);
		imf.hideSoftInputFromWindow(mChatList.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	@Override
	protected void onDestroy()
	{
		// Unregisters under the same id used in initData. The adapter and list are then nulled, so
		// late send and refresh callbacks fail their null checks and do nothing.
		if (mPreloadChatRoom != null)
		{
			ChatService.getInstance(mContext).removeChatRoomContentChangeListener(this, mPreloadChatRoom.chatRoomId);
		}
		if (mChatMsgAdapter != null)
		{
			mChatMsgAdapter.clearLruCache();
		}
		mChatMsgAdapter = null;
		mChatList = null;
		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (mPreloadChatRoom != null)
		{
			// Room info is fetched again on every resume, and message loading starts only after it
			// arrives, because the read and history paths read mChatRoomInfo.
			ChatService.getInstance(mContext).requestGetChatRoomInfo(mPreloadChatRoom.chatRoomId, new GetChatRoomInfoCallback()
			{
				@Override
				public void onGetChatRoomInfoOk(String chatRoomId, ChatRoomInfo chatRoomInfo)
				{
					mChatRoomInfo = chatRoomInfo;
					initViewWithDefaultData();
					isVisible = true;
					handleOnVieVisible();
				}

				@Override
				public void onGetChatRoomError(String chatRoomId, EECError error)
				{
				}
			});
		}
	}

	@Override
	protected void onPause()
	{
		// Cleared before the superclass call, so updates that arrive while paused only mark the
		// data dirty, and the next resume reloads.
		isVisible = false;
		super.onPause();
	}

	@Override
	public void onBackPressed()
	{
		// Back first closes whichever panel is open, because each handler toggles its own panel
		// shut. It leaves the screen only when neither panel is open.
		if (isEmojiKeyboardOpen)
		{
			handleEmojiClick();
		}
		else if (isAddFileDockOpen)
		{
			handleSendFileClicked();
		}
		else
		{
			handleBackClick();
		}
	}

	@Override
	public void onGetChatRoomMsgOK(GetChatRoomMsgRequestParam param, List<MessageData> data)
	{
		// Responses to superseded requests are ignored. The full list is re-read from ChatService
		// instead of using data, so cached and new messages appear together.
		if (mRequestParam == param)
		{
			mMessageList = ChatService.getInstance(mContext).getChatRoomAllMsg(mChatRoomInfo.chatRoomId);
			mIsDataDirty = false;
			refreshMessageView();
			markMessageRead();
		}
	}

	@Override
	public void onGetChatRoomMsgError(GetChatRoomMsgRequestParam param, EECError error)
	{
	}

	@Override
	public void onChatRoomContentUpdate(String chatRoomId)
	{
		// Always marks the data dirty, even when the screen is not shown, so the next resume
		// refetches.
		mIsDataDirty = true;
		if (isVisible && chatRoomId.equals(chatRoomId))
		{
			Log.d("ChatRoomActivity", "onChatRoomContentUpdate:" + chatRoomId);
			requestNewMessageData();
		}
	}

	@Override
	public void onChatRoomContentMarkRead(String chatRoomId)
	{
		// Read receipts are refetched only for this room, and only once room info is known.
		if (chatRoomId != null)
		{
			if (mChatRoomInfo != null && mChatRoomInfo.chatRoomId != null && chatRoomId.equals(mChatRoomInfo.chatRoomId))
			{
				ChatService.getInstance(mContext).getChatRoomReadInfo(chatRoomId, this);
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case ID_MORE_BTN:
			handleMoreClicked();
			break;
		case ID_EMOJI:
			handleEmojiClick();
			break;
		case ID_SEND_MSG: // 点击发信号
			handleSendTextMessage();
			break;
		case ID_SEND_FILE:
			handleSendFileClicked();
			break;
		}
	}

	@Override
	public void onEmojiClick(EmojiData emojiData)
	{
		// Does nothing before room info arrives. After sending, it calls handleEmojiClick, which
		// closes the open emoji panel.
		if (mChatRoomInfo != null)
		{
			EmojiMessageData msg = new EmojiMessageData();
			msg.chatRoomId = mChatRoomInfo.chatRoomId;
			msg.messageType = MessageType.EMOJI;
			msg.emjiId = emojiData.key;
			msg.emojiGroupId = emojiData.groupId;
			msg.senderId = PreferenceMgr.getInstance(mContext).getUserId();
			handleSendMessageData(msg);
			handleEmojiClick();
		}

	}

	// 控制发信号 聊天文字框的输入
	private void handleSendTextMessage()
	{
		// Input that is empty or only whitespace is ignored; otherwise the text is sent untrimmed
		// and the box is cleared.
		if (mInputEditText.getText().toString().trim().length() <= 0)
		{
			return;
		}
		TextMessageData msg = new TextMessageData();
		msg.chatRoomId = mPreloadChatRoom.chatRoomId;
		msg.messageType = MessageType.TEXT;
		msg.text = mInputEditText.getText().toString();
		msg.senderId = PreferenceMgr.getInstance(mContext).getUserId();
		Log.d("Chat Room Activity", "senderId:" + msg.senderId);
		handleSendMessageData(msg);
		mInputEditText.setText("");
	}

	/**
	 * Optimistic send. The message is appended and shown immediately. On success, the entry whose
	 * id matches msgId gets the server date, and isDateStart is recomputed against the previous
	 * message. On error, a toast is shown and the entry stays in the list.
	 */
	private void handleSendMessageData(MessageData data)
	{
		SendMsgDataRequestParam param = new SendMsgDataRequestParam();
		param.chatRoomId = data.chatRoomId;
		param.messageData = data;
		ChatService.getInstance(mContext).sendMessage(param, new SendMsgDataCallback()
		{
			@Override
			public void onSendMsgDataOK(SendMsgDataRequestParam param, String msgId, Date date)
			{
				if (mChatMsgAdapter != null)
				{
					if (mMessageList != null)
					{

						for (int i = 0; i < mMessageList.size(); i++)
						{
							MessageData msgData = mMessageList.get(i);
							if (msgId.equals(msgData.messageId))
							{
								msgData.date = date;
								msgData.messageId = msgId;
								// The first message (i equal to 0) keeps its existing isDateStart
								// flag. For any other message, a different day from the previous
								// one, such as yesterday followed by today, sets the flag to true.
								if (mMessageList.size() >= 2 && i > 0)
								{
									boolean isSameDate = ResourceCenter.getInstance().isSameDate(mMessageList.get(i - 1).date, msgData.date);
									if (!isSameDate)
									{
										msgData.isDateStart = true;
									}
									else
									{
										msgData.isDateStart = false;
									}
								}
							}
						}
					}
					// After the adapter update, the row at the bottom of the last visible range is
					// rebound directly, using the positions recorded by onScroll.
					mChatMsgAdapter.updateData(mMessageList);
					View view = mChatList.getChildAt((mMessageList.size() - 1) - mFirstVisibleItem);
					mChatList.getAdapter().getView(mFirstVisibleItem + mVisibleItemCount - 1, view, mChatList);
				}
			}

			@Override
			public void onSendDataError(SendMsgDataRequestParam param, EECError error)
			{
				Toast.makeText(mContext, mContext.getResources().getString(R.string.hint_send_msg_error) + error.errMsg, Toast.LENGTH_LONG).show();
			}
		});
		// Nothing is appended if the list has not been created, which happens only when no room
		// was passed.
		if (mMessageList != null)
		{
			mMessageList.add(data);
			refreshMessageView();
		}
	}

	// emoji表情的单击事件
	private void handleEmojiClick()
	{
		// Focus is moved off the input first, so the soft keyboard does not stay attached to it.
		mInputEditText.clearFocus();
		mEmojiBtn.requestFocus();
		// An open file panel is closed first, so only one panel is ever open; then the emoji panel
		// toggles.
		if (isAddFileDockOpen) // 判断文件栏是否开启
		{
			hideSoftwareKeyboard();
			mChatAddFileView.setVisibility(View.GONE);
			isAddFileDockOpen = !isAddFileDockOpen;
		}
		if (!isEmojiKeyboardOpen)
		{
			hideSoftwareKeyboard();
			mEmojiKeyBoardDock.setVisibility(View.VISIBLE);
			mEmojiKeyboardController.show();
			mEmojiKeyBoardDock.requestFocus();
			isEmojiKeyboardOpen = true;
		}
		else
		{
			mEmojiKeyBoardDock.setVisibility(View.GONE);
			isEmojiKeyboardOpen = false;
		}
	}

	// 对个人信息更改的弹出窗口的确定
	private void handleMoreClicked()
	{
		// The handler exists only after room info has arrived, so the button does nothing before
		// then.
		if (mChatRoomDialogHandler != null)
		{
			mChatRoomDialogHandler.showDialog();
		}
	}

	// 发送文件版面
	private void handleSendFileClicked()
	{
		// Mirrors handleEmojiClick: it closes the emoji panel, then toggles the file panel and
		// hides the soft keyboard when opening.
		if (isEmojiKeyboardOpen)
		{
			hideSoftwareKeyboard();
			mEmojiKeyBoardDock.setVisibility(View.GONE);
			isEmojiKeyboardOpen = !isEmojiKeyboardOpen;
		}
		if (isAddFileDockOpen)
		{
			mChatAddFileView.setVisibility(View.GONE);
			isAddFileDockOpen = false;
		}
		else
		{
			isAddFileDockOpen = true;
			hideSoftwareKeyboard();
			mChatAddFileView.setVisibility(View.VISIBLE);
			mChatAddFileView.requestFocus();
		}
	}

	@SuppressWarnings("unchecked")
	private void refreshMessageView()
	{
		// The first call attaches the adapter to the list, after giving it the room's read
		// receipts. Later calls only notify it, and a null list after onDestroy skips both.
		if (mChatMsgAdapter != null)
		{
			mChatMsgAdapter.updateData(mMessageList);
		}
		if (mChatList != null)
		{
			if (mChatList.getAdapter() == null)
			{
				if (mChatRoomInfo != null)
				{
					mChatMsgAdapter.setChatReadInfo(mChatRoomInfo.readInfos);
				}
				mChatList.setAdapter(mChatMsgAdapter);
			}
			else
			{
				mChatMsgAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		// Stopping at the very top loads older messages, and every stop starts the date overlay's
		// animation.
		mScrollState = scrollState;
		switch (scrollState)
		{
		case OnScrollListener.SCROLL_STATE_IDLE:
			if (mFirstVisibleItem == 0)
			{
				handleGetHistoryData();
			}

			handleDivideDateDisappear();
			break;
		case OnScrollListener.SCROLL_STATE_FLING:
			break;
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			break;

		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		this.mFirstVisibleItem = firstVisibleItem;
		this.mVisibleItemCount = visibleItemCount;
		this.mTotalItemCount = totalItemCount;
		// The overlay is updated only while the user is scrolling, from the message at the first
		// visible position.
		if (mScrollState != OnScrollListener.SCROLL_STATE_IDLE)
		{
			handleDivideDateChange(firstVisibleItem);
		}
	}

	private void handleDivideDateChange(int position)
	{
		if (mMessageList != null)
		{
			// The adapter position is used directly as an index into mMessageList, so this relies
			// on one row per message.
			MessageData msgData = mMessageList.get(position);
			String dateString = ResourceCenter.getInstance().getDivideDate(msgData.date);
			mDateDivideView.setText(dateString);
			mDateDivideView.setVisibility(View.VISIBLE);
		}
	}

	private void handleDivideDateDisappear()
	{
		mDateDivideView.clearAnimation();
		// Any running animation is cleared first. This one runs alpha from 0 to 1, and its end
		// listener then sets the overlay to GONE.
		AlphaAnimation dissappearAnim = new AlphaAnimation(0f, 1.0f);
		dissappearAnim.setAnimationListener(new AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				mDateDivideView.setVisibility(View.GONE);
			}
		});
		mDateDivideView.setAnimation(dissappearAnim);
	}

	/**
	 * Anchors at the oldest loaded message and asks for up to 20 messages before it. An empty
	 * reply means no more history, and the request is dropped.
	 */
	private void handleGetHistoryData()
	{
		if (mMessageList != null && mMessageList.size() > 0)
		{
			MessageData messageData = mMessageList.get(0);
			mHistRequestParam = new GetChatRoomMsgRequestParam();
			mHistRequestParam.chatRoomId = mChatRoomInfo.chatRoomId;
			mHistRequestParam.messageId = messageData.messageId;
			mHistRequestParam.isMore = true;
			mHistRequestParam.count = 20;
			ChatService.getInstance(mContext).requestChatRoomMsg(mHistRequestParam, new GetChatRoomMsgCallback()
			{
				@Override
				public void onGetChatRoomMsgOK(GetChatRoomMsgRequestParam param, List<MessageData> data)
				{
					if (data.size() == 0)
					{
						mHistRequestParam = null;
						return;
					}
					if (param == mHistRequestParam)
					{
						// The adapter is set again and then the selection is restored by count.
						// With 20 messages before and 40 after, setSelection(20) keeps the
						// previously top message at the top.
						int lastOldVisiblePositionCount = mMessageList.size();
						mMessageList = ChatService.getInstance(mContext).getChatRoomAllMsg(mChatRoomInfo.chatRoomId);
						int newTotalPositionCount = mMessageList.size();
						if (mChatMsgAdapter != null && mMessageList != null)
						{
							mChatMsgAdapter.updateData(mMessageList);
							mChatList.setAdapter(mChatMsgAdapter);
							mChatList.setSelection(newTotalPositionCount - lastOldVisiblePositionCount);
						}
					}
					mHistRequestParam = null;
				}

				@Override
				public void onGetChatRoomMsgError(GetChatRoomMsgRequestParam param, EECError error)
				{
					mHistRequestParam = null;
				}
			});
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{
		// Focusing the text input closes both panels so they do not share the screen with the soft
		// keyboard.
		if (v.getId() == ID_INPUT_EDITTEXT)
		{
			if (hasFocus)
			{
				mChatAddFileView.setVisibility(View.GONE);
				isAddFileDockOpen = false;
				mEmojiKeyBoardDock.setVisibility(View.GONE);
				isEmojiKeyboardOpen = false;
			}
		}
	}

	@Override
	protected String getEECTitle()
	{
		return null;
	}

	@Override
	public void onDeleteLogClick()
	{
		// The server deletion is requested and its result ignored. The local list is cleared at
		// once, whatever the outcome.
		ChatService.getInstance(mContext).requestRemoveMsgHist(mChatRoomInfo.chatRoomId, new RemoveMsgHistCallback()
		{
			@Override
			public void onRemoveMsgHistReadOK(String chatRoomId)
			{
			}

			@Override
			public void onRemoveMsgHistError(String chatRoomId, EECError error)
			{

			}
		});
		mMessageList.clear();
		mChatMsgAdapter.updateData(mMessageList);
		mChatMsgAdapter.notifyDataSetChanged();

	}

	@Override
	public void onLeaveGroupClick()
	{
		// Only rooms found in mGroupChatRoomMap can be left. On success the screen closes.
		Group group = mGroupChatRoomMap.get(mChatRoomInfo.chatRoomId);
		if (group != null)
		{
			DataService.getInstance(mContext).leaveGroup(group.id, new LeaveGroupCallback()
			{
				@Override
				public void onLeaveGroupOK()
				{
					Toast.makeText(mContext, mContext.getResources().getString(R.string.leave_group_successful), Toast.LENGTH_LONG).show();
					finish();
				}

				@Override
				public void onLeaveGroupError(int groupId, EECError error)
				{
					Toast.makeText(mContext, mContext.getResources().getString(R.string.leave_group_error), Toast.LENGTH_SHORT).show();
				}
			});
		}
		else
		{
			Toast.makeText(mContext, mContext.getResources().getString(R.string.gen_permission_denied), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Acts only on personal rooms, and does nothing for groups. It looks up the other member,
	 * blocks them, and closes the screen on success. Every failure shows the same error toast.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onBlockadeFriendClick()
	{
		if (mChatRoomInfo.chatRoomType.equals(ChatRoomType.CHAT_ROOM_PERSONAL))
		{
			for (int userId : mChatRoomInfo.chatRoomUsers)
			{
					// 获得个人ID
				if (userId != PreferenceMgr.getInstance(mContext).getUserId())
					{
					DataService.getInstance(mContext).getUserInfoFromCache(userId, new GetUserInfoFromCacheCallback()
					{
						@Override
						public void onGetUserInfoFromCacheOK(User user)
						{
							if (user != null)
							{
								UpdateBlockadeRequestParam param = new UpdateBlockadeRequestParam(user.id, true);
								DataService.getInstance(mContext).updateBlockade(param, new UpdateBlockadeCallback()
								{
									@Override
									public void onUpdateBlockadeSuccess()
									{
										Toast.makeText(mContext, mContext.getResources().getString(R.string.friend_blockade_success), Toast.LENGTH_SHORT).show();
										finish();
									}

									@Override
									public void onUpdateBlockadeError(UpdateBlockadeRequestParam param, EECError error)
									{
										Toast.makeText(mContext, mContext.getResources().getString(R.string.friend_blockade_error), Toast.LENGTH_SHORT).show();
									}
								});
							}
						}

						@Override
						public void onGetUserInfoFromError(int userId, EECError error)
						{
							Toast.makeText(mContext, mContext.getResources().getString(R.string.friend_blockade_error), Toast.LENGTH_SHORT).show();
						}
					});
					}
				}
			}
		}

		/**
		 * Same flow as blocking, but removes the other member of a personal room as a friend;
		 * group rooms are ignored.
		 */
		@SuppressWarnings("unchecked")
	@Override
	public void onRemoveFriendClick()
	{
		if (mChatRoomInfo.chatRoomType.equals(ChatRoomType.CHAT_ROOM_PERSONAL))
		{
			for (int userId : mChatRoomInfo.chatRoomUsers)
			{
					// 获得个人ID
				if (userId != PreferenceMgr.getInstance(mContext).getUserId())
					{
					DataService.getInstance(mContext).getUserInfoFromCache(userId, new GetUserInfoFromCacheCallback()
					{
						@Override
						public void onGetUserInfoFromCacheOK(User user)
						{
							if (user != null)
							{
								DataService.getInstance(mContext).removeUser(user.id, new RemoveUserCallback()
								{
									@Override
									public void onRemoveUserOK()
									{
										Toast.makeText(mContext, mContext.getResources().getString(R.string.friend_remove_user_success), Toast.LENGTH_SHORT).show();
										finish();
									}

									@Override
									public void onRemoveUserError(int userId, EECError error)
									{
										Toast.makeText(mContext, mContext.getResources().getString(R.string.friend_remove_user_error), Toast.LENGTH_SHORT).show();
									}
								});
							}
						}

						@Override
						public void onGetUserInfoFromError(int userId, EECError error)
						{
							Toast.makeText(mContext, mContext.getResources().getString(R.string.friend_remove_user_error), Toast.LENGTH_SHORT).show();
						}
					});
					}
				}
			}
		}

		/**
		 * Opens UserInfoActivity for each member other than the current user, taking the members
		 * from the preloaded room without checking the room type.
		 */
		@SuppressWarnings("unchecked")
	@Override
	public void onViewUserInfo()
	{
		if (mPreloadChatRoom != null)
		{
				for (int userId : mPreloadChatRoom.chatRoomUsers)
				{
					if (userId != PreferenceMgr.getInstance(mContext).getUserId())
					{
						DataService.getInstance(mContext).getUserInfoFromCache(userId, new GetUserInfoFromCacheCallback()
						{
							@Override
							public void onGetUserInfoFromCacheOK(User user)
							{
								if (user != null)
								{
									showUserInfoActivity(user);
								}
							}

							@Override
							public void onGetUserInfoFromError(int userId, EECError error)
							{
							}
						});
				}
			}
		}
	}

	private void showUserInfoActivity(User user)
	{
		if (user != null)
		{
			Intent intent = new Intent();
			intent.setClass(this, UserInfoActivity.class);
			// The second extra marks the profile screen as opened from a chat room.
			intent.putExtra("com.index.ser.user", user);
			intent.putExtra("com.index.ser.openuserinfofromchatroom", true);
			startActivity(intent);
		}
	}

	/**
	 * With an empty group map nothing happens at all. If the map has entries but not this room, a
	 * permission-denied toast is shown.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onEditGroupClick()
	{
		if (mGroupChatRoomMap.size() > 0)
		{
			Group group = mGroupChatRoomMap.get(mChatRoomInfo.chatRoomId);
			if (group != null)
			{
				Intent intent = new Intent();
				intent.setClass(this, EditGroupActivity.class);
				intent.putExtra("com.index.ser.group.info", group.id);
				startActivity(intent);
			}
			else
			{
				Toast.makeText(mContext, mContext.getResources().getString(R.string.gen_permission_denied), Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onGetFriendCallback(List<User> users, List<Group> groupData)
	{
		// Entries accumulate across callbacks, and a later group with the same chat room id
		// replaces the earlier one; a null list leaves the map unchanged.
		if (groupData != null)
		{
			for (Group group : groupData)
			{
				mGroupChatRoomMap.put(group.chatRoomId, group);
			}
		}
	}

	@Override
	public void onGetFriendError(EECError error)
	{

	}

	@Override
	public void onGetChatRoomReadInfoOK(String chatRoomId, ArrayList<ChatMsgReadInfo> chatReadInfo)
	{
		// Read receipts for other rooms are ignored; this room's receipts replace the adapter's
		// and redraw the rows.
		if (chatRoomId.equals(mChatRoomInfo.chatRoomId))
		{
			if (mChatMsgAdapter != null)
			{
				mChatMsgAdapter.setChatReadInfo(chatReadInfo);
				mChatMsgAdapter.notifyDataSetChanged();
			}
		}

	}

	@Override
	public void onGetCHatRoomReadInfoError(String chatRoomId, EECError error)
	{
			
	}

	@Override
	public void onAddFileFromAlbum()
	{
		// The file panel is closed before the picker opens; the chosen image comes back in
		// onActivityResult as request 1005.
		if (isAddFileDockOpen)
		{
			mChatAddFileView.setVisibility(View.GONE);
			isAddFileDockOpen = !isAddFileDockOpen;
		}
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		this.startActivityForResult(intent, 1005);
	}

	@Override
	public void onAddFileFromCamera()
	{
		// The file panel is closed, then the camera opens; the photo comes back in
		// onActivityResult as request 1003.
		if (isAddFileDockOpen)
		{
			mChatAddFileView.setVisibility(View.GONE);
			isAddFileDockOpen = !isAddFileDockOpen;
		}
		startCameraIntent();
	}
}
