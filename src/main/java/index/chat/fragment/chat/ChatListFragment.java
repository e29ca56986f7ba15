/*
 * Shows the user's recent chat rooms in a list fetched through ChatService, with a request size
 * that grows as the user scrolls. onResume registers this fragment as a chat-room-list listener
 * and issues a request. Each success callback sets hasMoreData and either builds the adapter or
 * refreshes it, and every list-change notification simply requests the list again. Tapping a room
 * opens ChatRoomActivity one at a time, guarded by mIsChatRoomOpen until a result comes back.
 * Long-pressing a non-official room opens a shared confirm dialog whose OK button asks ChatService
 * to remove that room's message history.
 */
package index.chat.fragment.chat;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import index.chat.R;
import index.chat.activity.chat.ChatRoomActivity;
import index.chat.activity.chat.adapter.ChatListAdapter;
import index.chat.data.chat.ChatRoom;
import index.chat.data.chat.Group;
import index.chat.dataAgent.ChatMessageDataAgent;
import index.chat.dataAgent.ChatRoomListDataAgent;
import index.chat.dataAgent.core.EECError;
import index.chat.dataAgent.core.requestParam.GetRecentChatRoomListRequestParam;
import index.chat.fragment.MainChildFragment;
import index.chat.service.ChatService;
import index.chat.service.DataService;
import index.chat.widget.dialog.EECDialog;
import index.chat.widget.dialog.EECDialogFactory;

import java.util.List;

public class ChatListFragment extends MainChildFragment implements ChatRoomListDataAgent.GetRecentChatRoomListCallback,
        AdapterView.OnItemClickListener,
        ChatService.IRequestChatRoomListListener, AdapterView.OnItemLongClickListener, View.OnClickListener,AbsListView.OnScrollListener {

	private ViewGroup mRootView = null;
	private ListView mChatList = null;
	private ProgressBar mProgressbar = null;
	private ChatListAdapter mAdapter = null;
	
	private EECDialog mEECDialog;
	/**
	 * Set when a chat room activity is launched and cleared in onActivityResult, so repeated taps
	 * before the result cannot start a second room.
	 */
	private boolean mIsChatRoomOpen = false;
	private ChatRoom mCurrentSelectChatRoom;
	
	/**
	 * Number of rooms asked for in each request. It grows by 50 when scrolling stops at the bottom
	 * and returns to 50 at the top, so each request fetches the whole list from the newest room
	 * rather than one page.
	 */
	private int mRequestCount = 50;
	/**
	 * Last positions reported by onScroll, read by onScrollStateChanged once scrolling stops.
	 */
	private int mFirstVisibleItem = 0; 
	private int mVisibleItemCount = 0; 
	private int mTotalItemCount = 0; 
	
	/**
	 * True when the last result filled the requested count, meaning more rooms may exist.
	 */
	private boolean hasMoreData;

	private static final int LAYOUT_CHAT_LIST = R.layout.fragment_chat_list;
	private static final int ID_LISTVIEW = R.id.id_chat_list_listview;
	private static final int ID_PROGRESSBAR = R.id.id_chat_list_progressbar;

	private static final int ID_CANCEL_BTN = R.id.id_cancel;
	private static final int ID_OK_BTN = R.id.id_ok;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mRootView = (ViewGroup) inflater.inflate(LAYOUT_CHAT_LIST, null);
		mChatList = (ListView) mRootView.findViewById(ID_LISTVIEW);
		mProgressbar = (ProgressBar) mRootView.findViewById(ID_PROGRESSBAR);
		mChatList.setOnItemClickListener(this);
		mChatList.setOnItemLongClickListener(this);
		mChatList.setOnScrollListener(this);
		return mRootView;
	}
	
	private void requestChatRoomList(){
		// Shows the spinner and asks for the newest mRequestCount rooms; the answer arrives
		// through onGetRecentChatRoomListOk or onGetRecentChatRoomListError.
		mProgressbar.setVisibility(View.VISIBLE);
		GetRecentChatRoomListRequestParam param = new GetRecentChatRoomListRequestParam(mRequestCount);
		ChatService.getInstance(mContext).requestGetChatRoomList(param, this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Registered here and removed only in onDestroy, so list changes keep arriving and
		// triggering reloads while the fragment is paused.
		ChatService.getInstance(mContext).addChatRoomListChangeListener(this);
		requestChatRoomList();
	}

	@Override
	public void onDestroy() {
		ChatService.getInstance(mContext).removeChatRoomListChangeListener(this);
		if (mAdapter != null) {
			mAdapter.clearLruCache();
			mAdapter = null;
			mChatList = null;
		}
		super.onDestroy();
	}

	@Override
	protected boolean onBackPressed() {
		return false;
	}

	@Override
	public void onGetRecentChatRoomListOk(GetRecentChatRoomListRequestParam param, List<ChatRoom> chatRoomList) {
		// onDestroy clears the list view once an adapter exists, so an answer that arrives after
		// that is dropped here.
		if(mChatList == null)return;
		if(mProgressbar != null){
			mProgressbar.setVisibility(View.INVISIBLE);
		}

		if (null != chatRoomList) {
			// Example: with mRequestCount at 50, a result of 37 rooms sets hasMoreData to false,
			// while exactly 50 rooms sets it to true.
			if(chatRoomList.size() < mRequestCount){
				hasMoreData = false;
			}else{
				hasMoreData = true;
			}
			
			// The adapter is made on the first non-null result and reused after that; a null list
			// leaves the current data and flags unchanged.
			if (null == mAdapter) {
				mAdapter = new ChatListAdapter(mContext);
				mAdapter.updateData(chatRoomList);
				if(mChatList != null){
					mChatList.setAdapter(mAdapter);
				}
			} else {
				mAdapter.updateData(chatRoomList);
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onGetRecentChatRoomListError(GetRecentChatRoomListRequestParam param, EECError error) {
		mProgressbar.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cleared for every request code, so any returning activity lets the next tap open a room
		// again.
		mIsChatRoomOpen = false;
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		if(mAdapter != null){
			ChatRoom chatRoom = mAdapter.getItem(position);
			if (null != chatRoom && !mIsChatRoomOpen) {
				mIsChatRoomOpen = true;
				Intent intent = new Intent();
				intent.setClass(getActivity(), ChatRoomActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("com.index.ser.chatroom", chatRoom);
				bundle.putSerializable("com.index.ser.group.type", chatRoom.isOfficial);
				// The avatar is added only when the cached group for this room has one.
				Group group = DataService.getInstance(mContext).getGroupInfoByChatRoomIdFromCache(chatRoom.chatRoomId);
				if(group != null && group.avatar != null){
					bundle.putSerializable("com.index.ser.group.avatar", group.avatar);
				}
				intent.putExtras(bundle);
				startActivityForResult(intent, 1001);
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if(mAdapter != null) {
            ChatRoom chatRoom = mAdapter.getItem(position);
            if(null != chatRoom) {
                if(chatRoom.isOfficial) {
                    //官方账号无需弹出删除提示框
                    return false;
                }
                showDeleteChatLogDialog(mAdapter.getItem(position));
                return true;
            }
        }
		return false;
	}
	
	private void showDeleteChatLogDialog(ChatRoom chatRoom){
		// The dialog is built once and reused, and this fragment's onClick handles both of its
		// buttons. Only mCurrentSelectChatRoom changes between long presses.
		if(mEECDialog == null){
			View v = getActivity().getLayoutInflater().inflate(R.layout.widget_delete_chat_log_dialog,null);
			ImageButton cancel = (ImageButton)v.findViewById(ID_CANCEL_BTN);
			ImageButton ok = (ImageButton)v.findViewById(ID_OK_BTN);
			cancel.setOnClickListener(this);
			ok.setOnClickListener(this);
			mEECDialog = EECDialogFactory.createDialog(getContext(), v, getResources().getString(R.string.friend_delete_user));
			mEECDialog.setCloseBtnVisible(View.INVISIBLE);
		}
		mCurrentSelectChatRoom = chatRoom;
		mEECDialog.show();
	}

	@Override
	public void onChatRoomListUpdate(String operation, ChatRoom chatRoom) {
		// Any operation on any room triggers a full reload with the current mRequestCount rather
		// than a change to the adapter's data.
		requestChatRoomList();
	}
	
	@Override
	public View getToolbarRightItemView() {
		return null;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case ID_CANCEL_BTN:
			mEECDialog.dismiss();
			break;
		case ID_OK_BTN:
			handleRemoveMsgHistClicked();
			mEECDialog.dismiss();
			break;
		}
	}
	private void handleRemoveMsgHistClicked() {
			// The removal result is reported only by toast. The list below is refreshed from
			// ChatService's recent-room info right after the request is made, not from inside
			// either callback.
			ChatService.getInstance(mContext).requestRemoveMsgHist(mCurrentSelectChatRoom.chatRoomId, new ChatMessageDataAgent.RemoveMsgHistCallback() {
				
				@Override
				public void onRemoveMsgHistReadOK(String chatId) {
					Toast.makeText(mContext, mContext.getResources().getString(R.string.friend_delete_log_success), Toast.LENGTH_SHORT).show();
				}
				
				@Override
				public void onRemoveMsgHistError(String chatId, EECError error) {
					Toast.makeText(mContext, mContext.getResources().getString(R.string.friend_delete_log_error), Toast.LENGTH_SHORT).show();
				}
			});
			List<ChatRoom> newChatRoomList = ChatService.getInstance(mContext).getRecentChatRoomInfo();
			mAdapter.updateData(newChatRoomList);
			mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		mFirstVisibleItem = firstVisibleItem; 
		mVisibleItemCount = visibleItemCount; 
		mTotalItemCount = totalItemCount; 
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if(SCROLL_STATE_IDLE==scrollState){ 
			// Example: with 120 items and 10 visible, the bottom is reached when the first visible
			// item is 110. If the last result was full, the next request asks for 50 more rooms
			// than before.
			if (mFirstVisibleItem == mTotalItemCount - mVisibleItemCount && hasMoreData) { 
				mRequestCount += 50;
				requestChatRoomList();
			}else{
				// Scrolling back to the top resets the request to the first 50 rooms and reloads,
				// even when the list is shorter than that.
				if(mFirstVisibleItem == 0){
					mRequestCount = 50;
					hasMoreData = true;
					requestChatRoomList();
				}
			}
		} 
		
	}
}
