/*
 * Buffers chat events per chat room and passes change notices to registered listeners. The event
 * source calls onEventUpdate with batches; add-user, remove-user and new-message events are
 * appended to a per-room list, and each listener is told once per batch which rooms changed.
 * Readers pull a room's list with getChatRoomEvents and trim it with markChatEventRead, while
 * mark-read events are forwarded but not stored.
 */
package index.chat.dataAgent;

import index.chat.data.event.ChatEvent;
import index.chat.data.event.Event;
import index.chat.data.event.EventType;
import index.chat.dataAgent.core.EECError;
import index.chat.dataAgent.event.EventDataAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ChatEventDataAgent implements  EventDataAgent.IEventListener {
    /**
     * Listeners are called in registration order; addChatEventListener keeps duplicates out.
     */
    List<IChatEventListener> m_listeners = new ArrayList<>();
    /**
     * Keyed by chat room id; each list holds events in arrival order, oldest first.
     */
    HashMap<String, List<ChatEvent>> m_chatRoomEvents = new HashMap<String, List<ChatEvent>>();

    /**
     * Returns the stored list itself, not a copy, or null for a room that has received no events.
     */
    public List<ChatEvent> getChatRoomEvents(String chatRoomId) {
        return m_chatRoomEvents.get(chatRoomId);
    }

    public void markChatEventRead(String chatRoomId, String messageId) {
        List<ChatEvent> chatRoomEvents = m_chatRoomEvents.get(chatRoomId);

        if (chatRoomEvents != null) {
            int startIndex = -1;
            // Searches from the newest event, so the last occurrence of messageId marks the cut
            // point.
            for (int i  = chatRoomEvents.size()-1; i >=0; i--) {
                ChatEvent chatEvent = chatRoomEvents.get(i);
                if (chatEvent.messageId.equals(messageId)) {
                    startIndex = i;
                    break;
                }
            }

            // For 5 events with the match at index 4, the list is cleared; with the match at index
            // 2, only indices 3 and 4 stay. When there is no match, startIndex stays -1 and the
            // sublist keeps all events; for an empty list, -1 equals size - 1, so the list is
            // simply cleared.
            if (startIndex == chatRoomEvents.size() - 1) {
                chatRoomEvents.clear();
            } else {
                if (chatRoomEvents.size() > 0)
                    chatRoomEvents = chatRoomEvents.subList(startIndex + 1, chatRoomEvents.size());
                m_chatRoomEvents.put(chatRoomId, chatRoomEvents);
            }
        }
    }

    public void addChatEventListener(IChatEventListener listener) {
        if (!m_listeners.contains(listener))
            m_listeners.add(listener);
    }

    public void removeChatEventListener(IChatEventListener listener) {
        m_listeners.remove(listener);
    }

    @Override
    public void onEventUpdate(List<Event> evts) {
        int i;
        // Collects each room changed in this batch so that a room gets a single notification even
        // if it received several events.
        ArrayList<String> updateIds = new ArrayList<>();
        for (i = 0; i < evts.size(); i++) {
            Event e = evts.get(i);
            if (e.eventType == EventType.CHAT_ADD_USER || e.eventType == EventType.CHAT_NEW_MESSAGE ||
                    e.eventType == EventType.CHAT_REMOVE_USER) {
                ChatEvent chatEvent = (ChatEvent) e;
                List<ChatEvent> chatEvents = m_chatRoomEvents.get(chatEvent.chatRoomId);
                if (chatEvents == null) {
                    chatEvents = new ArrayList<>();
                    m_chatRoomEvents.put(chatEvent.chatRoomId, chatEvents);
                }

                chatEvents.add(chatEvent);
                if (!updateIds.contains(chatEvent.chatRoomId)) {
                    updateIds.add(chatEvent.chatRoomId);
                }
            } else if (e.eventType == EventType.CHAT_MARK_READ) {
                ChatEvent chatEvent = (ChatEvent) e;
                triggerChatMarkReadListener(chatEvent.chatRoomId);
            }
        }

        for (i = 0; i < updateIds.size(); i++) {
            triggerListener(updateIds.get(i));
        }
    }

    @Override
    public void onEventNoExist(EECError error) {

        // copy the keys, clearing the map would empty the key view
        Set<String> keySet = new HashSet<>(m_chatRoomEvents.keySet());
        m_chatRoomEvents.clear();
        // Each room that had stored events is notified once, and getChatRoomEvents now returns
        // null for it.
        for (String key : keySet) {
            triggerListener(key);
        }
    }

    private void triggerListener(String chatRoomId) {
        for (int i = 0; i < m_listeners.size(); i++) {
            IChatEventListener listener = m_listeners.get(i);
            listener.onChatEventUpdate(chatRoomId);
        }
    }

    private void triggerChatMarkReadListener(String chatRoomId) {
        for (int i = 0; i < m_listeners.size(); i++) {
            IChatEventListener listener = m_listeners.get(i);
            listener.onChatMarkReadEvent(chatRoomId);
        }
    }

    public interface IChatEventListener {
        void onChatEventUpdate(String chatRoomId);
        void onChatMarkReadEvent(String chatRoomId);
    }

}
