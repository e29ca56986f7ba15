package index.chat.service;

import android.content.Context;

import index.chat.base.BaseService;
import index.chat.base.ResourceCenter;
import index.chat.data.MessageData.MessageData;
import index.chat.data.chat.ChatRoom;
import index.chat.data.event.ChatEvent;
import index.chat.dataAgent.BaseDataAgent;
import index.chat.dataAgent.ChatMessageDataAgent;
import index.chat.dataAgent.ChatRoomListDataAgent;
import index.chat.dataAgent.core.EECError;
import index.chat.dataAgent.core.requestParam.GetChatRoomMsgRequestParam;
import index.chat.dataAgent.core.requestParam.GetRecentChatRoomListRequestParam;
import index.chat.dataAgent.core.requestParam.MarkMsgReadRequestParam;
import index.chat.dataAgent.core.requestParam.SendMsgDataRequestParam;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Chat rooms and their messages. Owns the chat room and chat message agents, keeps the recent room
 * list and a per-room message cache, and turns EventService's chat events into unread counts and
 * listener calls. Everything runs on the thread Volley delivers on (the main thread).
 */
public class ChatService extends BaseService implements BaseDataAgent.ITokenExpireListener,
    EventService.IEventServiceChatEventListener {
  /**
   * These are the operation names sent to list listeners. The room passed with any of them may be
   * null when it is not in the recent list.
   */
  private static final String OPERATION_UPDATE = "UPDATE";
  private static final String OPERATION_MARK_READ = "MARK_READ";
  private static final String OPERATION_REMOVE = "REMOVE";
  
  protected ChatRoomListDataAgent m_chatRoomListDA = null;
  protected ChatMessageDataAgent m_chatMessageDA = null;
  private static ChatService mInstance = null;
  private Context mContext = null;
  
  /**
   * The rooms of the last list reply. Callers only ever get copies, so removing a room here never
   * changes a list an adapter holds.
   */
  private List<ChatRoom> mRecentChatRoomList = new ArrayList<>();
  /**
   * Per room, oldest first. getChatRoomAllMsg hands out these lists themselves: ChatRoomActivity
   * appends its unsent messages to them.
   */
  private HashMap<String, List<MessageData>> mChatRoomMsgs = new HashMap<>();
  /** Rooms that have had chat events, so the total also counts rooms missing from the list. */
  private Set<String> mEventRoomIds = new HashSet<>();
  
  /**
   * Keyed by room id. A key is dropped once its last listener is removed.
   */
  private HashMap<String, List<IRequestChatRoomContentListener>> mContentListeners = new HashMap<>();
  private List<IRequestChatRoomListListener> mListListeners = new ArrayList<>();
  private List<IChatRoomUnReadChangeListener> mUnReadListeners = new ArrayList<>();
  
  /**
   * The agents receive the constructor argument. Through getInstance, that argument is always the
   * application context.
   */
  private ChatService(Context context) {
    // mContext always comes from ResourceCenter. The argument reaches only the agents and
    // EventService.
    mContext = ResourceCenter.getInstance().getApplicationContext();
    m_chatRoomListDA = new ChatRoomListDataAgent(context, this);
    m_chatMessageDA = new ChatMessageDataAgent(context, this);
    // This registration is never undone, so the service receives chat events for its whole
    // lifetime.
    EventService.getInstance(context).addChatEventListener(this);
  }
  
  /**
   * The context argument is ignored (it may be null). The single instance always uses the
   * application context.
   */
  public static final ChatService getInstance(Context context) {
    if (mInstance == null) {
      mInstance = new ChatService(ResourceCenter.getInstance().getApplicationContext());
    }
    return mInstance;
  }
  
  public interface IRequestChatRoomContentListener {
    void onChatRoomContentUpdate(String chatRoomId);
    
    void onChatRoomContentMarkRead(String chatRoomId);
  }
  
  public interface IRequestChatRoomListListener {
    void onChatRoomListUpdate(String operation, ChatRoom chatRoom);
  }
  
  public interface IChatRoomUnReadChangeListener {
    void onChatRoomUnReadCountChange(int unReadCount);
  }
  
  // ---------------------------------------------------------------- rooms
  
  /**
   * Fills each room's unReadCount from the pending chat events, keeps a copy of the list for
   * getRecentChatRoomInfo, and tells the unread listeners the new total.
   */
  public void requestGetChatRoomList(GetRecentChatRoomListRequestParam param,
                                     final ChatRoomListDataAgent.GetRecentChatRoomListCallback callback) {
    m_chatRoomListDA.getRecentChatRoomList(param, new ChatRoomListDataAgent.GetRecentChatRoomListCallback() {
      @Override
      public void onGetRecentChatRoomListOk(GetRecentChatRoomListRequestParam requestParam, List<ChatRoom> chatRooms) {
        for (ChatRoom chatRoom : chatRooms) {
          chatRoom.unReadCount = getUnReadCount(chatRoom.chatRoomId);
        }
        // The list is stored before the callback, so a caller reading getRecentChatRoomInfo inside
        // it sees the new rooms. The unread total is sent after the callback.
        mRecentChatRoomList = new ArrayList<>(chatRooms);
        callback.onGetRecentChatRoomListOk(requestParam, chatRooms);
        notifyUnReadCountChange();
      }
      
      @Override
      public void onGetRecentChatRoomListError(GetRecentChatRoomListRequestParam requestParam, EECError error) {
        callback.onGetRecentChatRoomListError(requestParam, error);
      }
    });
  }
  
  /**
   * A copy of the last room list, less the rooms whose history was removed since.
   */
  public List<ChatRoom> getRecentChatRoomInfo() {
    // Only the list is copied. The ChatRoom objects are shared, so these refreshed counts also
    // change the rooms callers already hold.
    for (ChatRoom chatRoom : mRecentChatRoomList) {
      chatRoom.unReadCount = getUnReadCount(chatRoom.chatRoomId);
    }
    return new ArrayList<>(mRecentChatRoomList);
  }
  
  public void requestGetPersonalChatRoom(int userId, ChatRoomListDataAgent.GetPersonalChatRoomCallback callback) {
    m_chatRoomListDA.getPersonalChatRoom(userId, callback);
  }
  
  public void requestGetChatRoomInfo(String roomId, ChatRoomListDataAgent.GetChatRoomInfoCallback callback) {
    m_chatRoomListDA.getChatRoomInfo(roomId, callback);
  }
  
  // ---------------------------------------------------------------- messages
  
  /**
   * Merges the page into the room's cache before calling back with the same param object:
   * messageId "-1" (isMore false) replaces the cache with the latest page, isMore false with an id
   * adds the newer messages at the end (before any unsent ones), isMore true puts the older
   * messages in front. Messages already cached (same id) are not added twice.
   */
  public void requestChatRoomMsg(final GetChatRoomMsgRequestParam param,
                                 final ChatMessageDataAgent.GetChatRoomMsgCallback callback) {
    m_chatMessageDA.getMessages(param, new ChatMessageDataAgent.GetChatRoomMsgCallback() {
      @Override
      public void onGetChatRoomMsgOK(GetChatRoomMsgRequestParam requestParam, List<MessageData> results) {
        // The cache is merged before the callback so getChatRoomAllMsg already holds the page. The
        // callback receives the caller's own param object.
        mergeMessages(param, results);
        callback.onGetChatRoomMsgOK(param, results);
      }
      
      @Override
      public void onGetChatRoomMsgError(GetChatRoomMsgRequestParam requestParam, EECError error) {
        callback.onGetChatRoomMsgError(param, error);
      }
    });
  }
  
  /**
   * The room's live cache list, or null before its first message reply.
   */
  public List<MessageData> getChatRoomAllMsg(String roomId) {
    return mChatRoomMsgs.get(roomId);
  }
  
  /**
   * On success the sent message gets the server's id and date before the caller hears of it, so
   * the caller can find it by id.
   */
  public void sendMessage(SendMsgDataRequestParam param, final ChatMessageDataAgent.SendMsgDataCallback callback) {
    m_chatMessageDA.sendMessage(param, new ChatMessageDataAgent.SendMsgDataCallback() {
      @Override
      public void onSendMsgDataOK(SendMsgDataRequestParam requestParam, String messageId, Date msgDate) {
        // With no messageData, only the callback arguments carry the new id and date.
        if (requestParam.messageData != null) {
          requestParam.messageData.messageId = messageId;
          requestParam.messageData.date = msgDate;
        }
        callback.onSendMsgDataOK(requestParam, messageId, msgDate);
      }
      
      @Override
      public void onSendDataError(SendMsgDataRequestParam requestParam, EECError error) {
        callback.onSendDataError(requestParam, error);
      }
    });
  }
  
  /**
   * Once the server has the mark, the room's chat events up to that message are dropped and the
   * unread counts recomputed.
   */
  public void markMessageRead(MarkMsgReadRequestParam param, final ChatMessageDataAgent.MarkMsgReadCallback callback) {
    m_chatMessageDA.markMessageRead(param, new ChatMessageDataAgent.MarkMsgReadCallback() {
      @Override
      public void onMarkMsgReadOK(MarkMsgReadRequestParam requestParam) {
        String roomId = requestParam.chatRoomId;
        // Without a room id or message id, nothing is marked locally, but the callback still runs.
        if (roomId != null && requestParam.messageId != null) {
          // Listeners hear only of a real change. For example, 3 events marked up to the second
          // leaves 1, which notifies; marking the same id again leaves 1 to 1, which does not.
          int before = getUnReadCount(roomId);
          EventService.getInstance(mContext).markChatEventRead(roomId, requestParam.messageId);
          int after = getUnReadCount(roomId);
          if (before != after) {
            ChatRoom chatRoom = findRecentChatRoom(roomId);
            if (chatRoom != null) {
              chatRoom.unReadCount = after;
            }
            notifyUnReadCountChange();
            notifyChatRoomListChange(OPERATION_MARK_READ, chatRoom);
          }
        }
        callback.onMarkMsgReadOK(requestParam);
      }
      
      @Override
      public void onMarkMsgReadError(MarkMsgReadRequestParam requestParam, EECError error) {
        callback.onMarkMsgReadError(requestParam, error);
      }
    });
  }
  
  public void getChatRoomReadInfo(String roomId, ChatMessageDataAgent.GetChatRoomReadInfoCallback callback) {
    m_chatMessageDA.getChatRoomReadInfo(roomId, callback);
  }
  
  /**
   * The local copies go at once: the room's cached messages, its entry in the room list and its
   * pending chat events. The list listeners hear of it when the server confirms.
   */
  public void requestRemoveMsgHist(String roomId, final ChatMessageDataAgent.RemoveMsgHistCallback callback) {
    // The list is cleared in place, not removed, because ChatRoomActivity holds this same list
    // object.
    List<MessageData> messages = mChatRoomMsgs.get(roomId);
    if (messages != null) {
      messages.clear();
    }
    
    // The room is found before it is removed, so the REMOVE notification can still carry it.
    final ChatRoom chatRoom = findRecentChatRoom(roomId);
    if (chatRoom != null) {
      mRecentChatRoomList.remove(chatRoom);
    }
    
    List<ChatEvent> events = EventService.getInstance(mContext).getChatRoomEvents(roomId);
    if (events != null && events.size() > 0) {
      // Marking up to the last event's id clears every pending event of the room.
      EventService.getInstance(mContext).markChatEventRead(roomId, events.get(events.size() - 1).messageId);
    }
    notifyUnReadCountChange();
    
    m_chatMessageDA.removeMsgHist(roomId, new ChatMessageDataAgent.RemoveMsgHistCallback() {
      @Override
      public void onRemoveMsgHistReadOK(String chatRoomId) {
        callback.onRemoveMsgHistReadOK(chatRoomId);
        // List listeners run after the caller's callback. The error path only forwards the error.
        notifyChatRoomListChange(OPERATION_REMOVE, chatRoom);
      }
      
      @Override
      public void onRemoveMsgHistError(String chatRoomId, EECError error) {
        callback.onRemoveMsgHistError(chatRoomId, error);
      }
    });
  }
  
  // ---------------------------------------------------------------- unread counts
  
  /**
   * The sum of the rooms' unread counts, over the listed rooms and every room with chat events.
   */
  public int getTotalUnReadCount() {
    // The union counts a room both listed and with events only once. A listed room with 2 events
    // adds 2, not 4.
    Set<String> roomIds = new HashSet<>(mEventRoomIds);
    for (ChatRoom chatRoom : mRecentChatRoomList) {
      roomIds.add(chatRoom.chatRoomId);
    }
    int total = 0;
    for (String roomId : roomIds) {
      total += getUnReadCount(roomId);
    }
    return total;
  }
  
  /**
   * The room's pending chat events (new message, user added, user removed) not yet marked read.
   */
  private int getUnReadCount(String roomId) {
    // A null id always counts as zero.
    if (roomId == null) {
      return 0;
    }
    List<ChatEvent> events = EventService.getInstance(mContext).getChatRoomEvents(roomId);
    return events == null ? 0 : events.size();
  }
  
  // ---------------------------------------------------------------- listeners
  
  /**
   * Registration is per room; the same listener added again for the same room is kept once.
   */
  public void addChatRoomContentChangeListener(IRequestChatRoomContentListener listener, String roomId) {
    // A null listener or a null room id is ignored, so the map never holds a null key.
    if (listener == null || roomId == null) {
      return;
    }
    List<IRequestChatRoomContentListener> listeners = mContentListeners.get(roomId);
    if (listeners == null) {
      listeners = new ArrayList<>();
      mContentListeners.put(roomId, listeners);
    }
    if (!listeners.contains(listener)) {
      listeners.add(listener);
    }
  }
  
  public void removeChatRoomContentChangeListener(IRequestChatRoomContentListener listener, String roomId) {
    List<IRequestChatRoomContentListener> listeners = mContentListeners.get(roomId);
    if (listeners != null) {
      listeners.remove(listener);
      if (listeners.isEmpty()) {
        mContentListeners.remove(roomId);
      }
    }
  }
  
  public void addChatRoomListChangeListener(IRequestChatRoomListListener listener) {
    // Duplicates are detected with equals, as List.contains does.
    if (listener != null && !mListListeners.contains(listener)) {
      mListListeners.add(listener);
    }
  }
  
  public void removeChatRoomListChangeListener(IRequestChatRoomListListener listener) {
    mListListeners.remove(listener);
  }
  
  public void addChatRoomUnReadCountChangeListener(IChatRoomUnReadChangeListener listener) {
    if (listener != null && !mUnReadListeners.contains(listener)) {
      mUnReadListeners.add(listener);
    }
  }
  
  public void removeChatRoomUnReadCountChangeListener(IChatRoomUnReadChangeListener listener) {
    mUnReadListeners.remove(listener);
  }
  
  // Each notify walks a copy, so a listener may add or remove listeners from inside its callback.
  
  private void notifyUnReadCountChange() {
    int total = getTotalUnReadCount();
    for (IChatRoomUnReadChangeListener listener : new ArrayList<>(mUnReadListeners)) {
      listener.onChatRoomUnReadCountChange(total);
    }
  }
  
  private void notifyChatRoomListChange(String operation, ChatRoom chatRoom) {
    for (IRequestChatRoomListListener listener : new ArrayList<>(mListListeners)) {
      listener.onChatRoomListUpdate(operation, chatRoom);
    }
  }
  
  /**
   * A new message, an added or a removed user in the room.
   */
  @Override
  public void onChatEventUpdate(String roomId) {
    if (roomId == null) {
      return;
    }
    // Ids are never removed from this set. A room with no events left adds 0 to the total.
    mEventRoomIds.add(roomId);
    ChatRoom chatRoom = findRecentChatRoom(roomId);
    if (chatRoom != null) {
      chatRoom.unReadCount = getUnReadCount(roomId);
    }
    
    List<IRequestChatRoomContentListener> listeners = mContentListeners.get(roomId);
    if (listeners != null) {
      for (IRequestChatRoomContentListener listener : new ArrayList<>(listeners)) {
        listener.onChatRoomContentUpdate(roomId);
      }
    }
    // Listeners run in order: room content listeners, then list listeners (the room may be null),
    // then the unread total.
    notifyChatRoomListChange(OPERATION_UPDATE, chatRoom);
    notifyUnReadCountChange();
  }
  
  /**
   * Another member has read the room.
   */
  @Override
  public void onChatMarkReadEvent(String roomId) {
    // A null id finds no listeners, since the add methods never store a null key.
    List<IRequestChatRoomContentListener> listeners = mContentListeners.get(roomId);
    if (listeners != null) {
      for (IRequestChatRoomContentListener listener : new ArrayList<>(listeners)) {
        listener.onChatRoomContentMarkRead(roomId);
      }
    }
  }
  
  /**
   * Forwards token expiry to the BaseService listener, if one is set.
   */
  @Override
  public void onTokenExpire() {
    if (mTokenExpireListener != null) {
      mTokenExpireListener.onTokenExpire();
    }
  }
  
  // ---------------------------------------------------------------- cache helpers
  
  private ChatRoom findRecentChatRoom(String roomId) {
    for (ChatRoom chatRoom : mRecentChatRoomList) {
      if (chatRoom.chatRoomId != null && chatRoom.chatRoomId.equals(roomId)) {
        return chatRoom;
      }
    }
    return null;
  }
  
  private void mergeMessages(GetChatRoomMsgRequestParam param, List<MessageData> results) {
    if (param.chatRoomId == null || results == null) {
      return;
    }
    List<MessageData> cache = mChatRoomMsgs.get(param.chatRoomId);
    if (cache == null) {
      cache = new ArrayList<>();
      mChatRoomMsgs.put(param.chatRoomId, cache);
    }
    
    // isMore is checked first, so it wins even when messageId is "-1".
    if (param.isMore) {
      List<MessageData> older = filterNotCached(cache, results);
      // Example: cache [m5, m6] and older [m3, m4] give [m3, m4, m5, m6]. Then m5 at index 2 is
      // checked against m4.
      cache.addAll(0, older);
      updateDateStart(cache, older.size());
    } else if (param.messageId == null || param.messageId.equals("-1")) {
      // The latest page; unsent messages (no id yet) stay behind it.
      List<MessageData> unsent = new ArrayList<>();
      for (MessageData msg : cache) {
        if (msg.messageId == null) {
          unsent.add(msg);
        }
      }
      // A null messageId is also treated as the latest page. The old sent messages are dropped and
      // results are added unfiltered.
      cache.clear();
      cache.addAll(results);
      cache.addAll(unsent);
    } else {
      // Example: for cache [m1, m2, u1] with u1 unsent, insertAt is 2, so new messages go between
      // m2 and u1.
      int insertAt = cache.size();
      while (insertAt > 0 && cache.get(insertAt - 1).messageId == null) {
        insertAt--;
      }
      List<MessageData> newer = filterNotCached(cache, results);
      cache.addAll(insertAt, newer);
      if (newer.size() > 0) {
        // This compares the first new message with the last cached message that has an id.
        updateDateStart(cache, insertAt);
      }
    }
  }
  
  private List<MessageData> filterNotCached(List<MessageData> cache, List<MessageData> results) {
    Set<String> cachedIds = new HashSet<>();
    for (MessageData msg : cache) {
      if (msg.messageId != null) {
        cachedIds.add(msg.messageId);
      }
    }
    List<MessageData> fresh = new ArrayList<>();
    for (MessageData msg : results) {
      // Set.add returns false for a repeat, so duplicates inside the same page are dropped too.
      // Messages without an id are always kept.
      if (msg.messageId == null || cachedIds.add(msg.messageId)) {
        fresh.add(msg);
      }
    }
    return fresh;
  }
  
  /**
   * The agent flags day changes inside one page only; this sets the flag of the message at index
   * against the one before it, where two pages meet.
   */
  private void updateDateStart(List<MessageData> cache, int index) {
    // Index 0 has no previous message, and index equal to the size points past the end. In both
    // cases nothing is compared.
    if (index <= 0 || index >= cache.size()) {
      return;
    }
    MessageData previous = cache.get(index - 1);
    MessageData current = cache.get(index);
    // The flag is left unchanged when either date is missing.
    if (previous.date != null && current.date != null) {
      current.isDateStart = !ResourceCenter.isSameDate(previous.date, current.date);
    }
  }
}
