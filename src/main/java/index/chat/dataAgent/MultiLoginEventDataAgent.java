/*
 * Collects multi-login events from the event stream and passes them to registered listeners.
 * onEventUpdate adds each OTHER_USER_LOGIN event in a batch to a list that is kept between calls.
 * It then hands only the newest one to each listener, in the order they were registered.
 */
package index.chat.dataAgent;

import android.content.Context;

import index.chat.data.event.Event;
import index.chat.data.event.EventType;
import index.chat.data.event.MultiLoginEvent;
import index.chat.dataAgent.core.EECError;
import index.chat.dataAgent.event.EventDataAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * IndexChatSDK Android
 *
 * 事件监听代理
 * */
public class MultiLoginEventDataAgent implements EventDataAgent.IEventListener {

	public interface IMultiLoginEventListener {
		public void onMultiLogin(MultiLoginEvent suspendEvent);
	}
	
	private Context mContext = null;
	List<IMultiLoginEventListener> m_listeners = null;
	private ArrayList<MultiLoginEvent> m_multiLoginEvent = null;
	public MultiLoginEventDataAgent(Context context) {
		mContext = context;
		m_listeners = new ArrayList<>();
		m_multiLoginEvent = new ArrayList<>();
	}
	
	public void addMultiLoginEventListener(IMultiLoginEventListener listener) {
		// Duplicates are judged by equals, so adding the same listener twice leaves one entry.
		if (!m_listeners.contains(listener)) {
			m_listeners.add(listener);
		}
	}

	public void removeINviteEventListener(IMultiLoginEventListener listener) {
		m_listeners.remove(listener);
	}

	@Override
	public void onEventUpdate(List<Event> events) {
        // Example: with 2 events already stored and a batch holding two multi-login events, the
        // size goes from 2 to 4 and only the fourth is sent.
        int storedBefore = m_multiLoginEvent.size();
        for (int i=0; i<events.size(); i++) {
        	Event e = events.get(i);
        	if (e.eventType == EventType.OTHER_USER_LOGIN) {
        		// This cast requires every OTHER_USER_LOGIN event to be a MultiLoginEvent; any
        		// other type throws ClassCastException.
        		MultiLoginEvent multiLoginEvent = (MultiLoginEvent)e;
        		m_multiLoginEvent.add(multiLoginEvent);
        	}
        }
		// Listeners get only the newest stored event. This happens only when the current batch
		// held at least one multi-login event.
		if (m_multiLoginEvent.size() > storedBefore) {
			triggerListener(m_multiLoginEvent.get(m_multiLoginEvent.size() - 1));
		}
    }

	@Override
	public void onEventNoExist(EECError error) {
	}
	
	private void triggerListener(MultiLoginEvent suspendEvent) {
		for (int i = 0; i < m_listeners.size(); i++) {
			IMultiLoginEventListener l = m_listeners.get(i);
			l.onMultiLogin(suspendEvent);
		}
	}
}
