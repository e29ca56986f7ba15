/*
 * Relays server events from three event agents to listeners registered by the rest of the app. The
 * constructor wires a chain: m_eventDA passes events to the chat, invite and multi-login agents.
 * Each of those agents calls back into this service, which then calls every listener in the
 * matching list. startGetEvent and stopGetEvent only switch m_eventDA on and off, and other
 * methods delegate chat and invite read state to the sub-agents. onTokenExpire forwards to the
 * listener held by BaseService.
 */
package index.chat.service;

import android.content.Context;

import index.chat.base.BaseService;
import index.chat.base.ResourceCenter;
import index.chat.data.event.ChatEvent;
import index.chat.data.event.MultiLoginEvent;
import index.chat.dataAgent.BaseDataAgent;
import index.chat.dataAgent.ChatEventDataAgent;
import index.chat.dataAgent.InviteEventDataAgent;
import index.chat.dataAgent.MultiLoginEventDataAgent;
import index.chat.dataAgent.event.EventDataAgent;

import java.util.ArrayList;
import java.util.List;

public class EventService extends BaseService implements ChatEventDataAgent.IChatEventListener,
    InviteEventDataAgent.IInviteEventListener, MultiLoginEventDataAgent.IMultiLoginEventListener,
    BaseDataAgent.ITokenExpireListener {
  protected EventDataAgent m_eventDA = null;
  protected ChatEventDataAgent m_chatEventDA = null;
  protected InviteEventDataAgent m_inviteEventDA = null;
  protected MultiLoginEventDataAgent m_MultiLoginDA = null;
  
  private static EventService mInstance = null;
  List<IEventServiceChatEventListener> mChatEventListeners = null;
  List<IEventServiceInviteEventListener> mInviteEventListeners = null;
  List<IEventServiceMultiLoginEventListener> mMultiLoginEventListener = null;
  private Context mContext;
  
  /**
   * The listener lists are created last, so they are null until the constructor finishes. The null
   * checks in the callbacks skip dispatch in that window.
   */
  private EventService(Context context) {
    mContext = context;
    m_chatEventDA = new ChatEventDataAgent();
    m_chatEventDA.addChatEventListener(this);
    
    m_inviteEventDA = new InviteEventDataAgent(context, this);
    m_inviteEventDA.addInviteEventListener(this);
    
    m_MultiLoginDA = new MultiLoginEventDataAgent(context);
    m_MultiLoginDA.addMultiLoginEventListener(this);
    
    m_eventDA = new EventDataAgent(context, this);
    m_eventDA.addEventListener(m_chatEventDA);
    m_eventDA.addEventListener(m_inviteEventDA);
    m_eventDA.addEventListener(m_MultiLoginDA);
    
    mChatEventListeners = new ArrayList<>();
    mInviteEventListeners = new ArrayList<>();
    mMultiLoginEventListener = new ArrayList<>();
  }
  
  public static interface IEventServiceChatEventListener {
    void onChatEventUpdate(String roomId);
    
    void onChatMarkReadEvent(String roomId);
  }
  
  /**
   * A null listener is ignored. The list allows duplicates, so a listener added twice is called
   * twice per event until it has been removed twice.
   */
  public void addChatEventListener(IEventServiceChatEventListener listener) {
    if (listener != null) {
      mChatEventListeners.add(listener);
    }
  }
  
  /**
   * ArrayList.remove drops only the first matching entry and does nothing if the listener is
   * absent.
   */
  public void removeChatEventListener(IEventServiceChatEventListener listener) {
    mChatEventListeners.remove(listener);
  }
  
  public static interface IEventServiceInviteEventListener {
    void onInviteEvent();
  }
  
  public void addInviteEventListener(IEventServiceInviteEventListener listener) {
    if (listener != null) {
      mInviteEventListeners.add(listener);
    }
  }
  
  public void removeInviteEventListener(IEventServiceInviteEventListener listener) {
    mInviteEventListeners.remove(listener);
  }
  
  public static interface IEventServiceMultiLoginEventListener {
    void onMultiLoginEvent(MultiLoginEvent data);
  }
  
  public void addMultiLoginEventListener(IEventServiceMultiLoginEventListener listener) {
    if (listener != null) {
      mMultiLoginEventListener.add(listener);
    }
  }
  
  public void removeMultiLoginEventListener(IEventServiceMultiLoginEventListener listener) {
    mMultiLoginEventListener.remove(listener);
  }
  
  /**
   * The context argument is unused; the instance is always built with the application context, so
   * it holds no activity.
   */
  public static final EventService getInstance(Context context) {
    if (mInstance == null) {
      mInstance = new EventService(ResourceCenter.getInstance().getApplicationContext());
    }
    return mInstance;
  }
  
  public void startGetEvent() {
    m_eventDA.startGetEvent();
  }
  
  public void stopGetEvent() {
    m_eventDA.stopGetEvent();
  }
  
  public void markChatEventRead(String roomId, String roomKey) {
    m_chatEventDA.markChatEventRead(roomId, roomKey);
  }
  
  public List<ChatEvent> getChatRoomEvents(String roomId) {
    return m_chatEventDA.getChatRoomEvents(roomId);
  }
  
  /**
   * Returns the invite agent's read flag under this name.
   */
  public boolean isInviteEventCancel() {
    return m_inviteEventDA.isInviteEventRead();
  }
  
  public void markInviteEventRead() {
    m_inviteEventDA.markInviteEventRead();
  }
  
  @Override
  public void onChatEventUpdate(String roomId) {
    if (mChatEventListeners != null) {
      // Iterating over a copy lets a listener add or remove chat listeners from inside this
      // callback.
      for (IEventServiceChatEventListener listener : new ArrayList<>(mChatEventListeners)) {
        listener.onChatEventUpdate(roomId);
      }
    }
  }
  
  @Override
  public void onChatMarkReadEvent(String roomId) {
    if (mChatEventListeners != null) {
      for (IEventServiceChatEventListener listener : new ArrayList<>(mChatEventListeners)) {
        listener.onChatMarkReadEvent(roomId);
      }
    }
  }
  
  @Override
  public void onInviteEvent() {
    if (mInviteEventListeners != null) {
      for (IEventServiceInviteEventListener listener : new ArrayList<>(mInviteEventListeners)) {
        listener.onInviteEvent();
      }
    }
  }
  
  @Override
  public void onMultiLogin(MultiLoginEvent data) {
    if (mMultiLoginEventListener != null) {
      for (IEventServiceMultiLoginEventListener listener : new ArrayList<>(mMultiLoginEventListener)) {
        listener.onMultiLoginEvent(data);
      }
    }
  }
  
  /**
   * Forwards only when BaseService holds a listener; if none is set, the expiry goes no further.
   */
  @Override
  public void onTokenExpire() {
    if (mTokenExpireListener != null) {
      mTokenExpireListener.onTokenExpire();
    }
  }
  
}
