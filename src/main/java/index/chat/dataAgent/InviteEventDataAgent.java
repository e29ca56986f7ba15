/*
 * Holds the invitation events received from the event agent until the server confirms they are
 * read, and notifies registered listeners while unread invitations are held. onEventUpdate appends
 * events of type INVITE_FRIEND_OR_GROUP to an in-memory list. markInviteEventRead posts the newest
 * event's id, and only a successful reply empties the list, which is what isInviteEventRead
 * checks.
 */
package index.chat.dataAgent;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import index.chat.base.PreferenceMgr;
import index.chat.data.event.Event;
import index.chat.data.event.EventType;
import index.chat.data.event.InviteEvent;
import index.chat.dataAgent.core.EECError;
import index.chat.dataAgent.event.EventDataAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InviteEventDataAgent extends BaseDataAgent implements EventDataAgent.IEventListener {

	private static final String apiName_markInviteEventRead = "event/markInviteEventRead";
	
	private Context mContext = null;
	
	/**
	 * Listeners are kept and called in registration order.
	 */
	List<IInviteEventListener> m_listeners;
	
	private ArrayList<InviteEvent> m_inviteEvents = null;
	public InviteEventDataAgent (Context context,
			BaseDataAgent.ITokenExpireListener tokenExpireListener) {
		super(context, tokenExpireListener);
		mContext = context;
		m_listeners = new ArrayList<InviteEventDataAgent.IInviteEventListener>();
		m_inviteEvents = new ArrayList<InviteEvent>();
		
		
	}

	public interface IInviteEventListener {
		
		public abstract void onInviteEvent();
	}

	/**
	 * contains uses equals, so registering the same listener twice has no effect.
	 */
	public void addInviteEventListener(IInviteEventListener listener) {
		if (!m_listeners.contains(listener))
			m_listeners.add(listener);
	}

	public void removeINviteEventListener(IInviteEventListener listener) {
		m_listeners.remove(listener);
	}
	
	/**
	 * True only while no invitation events are held, so it is true right after construction.
	 */
	public boolean isInviteEventRead () {
		return m_inviteEvents.size() == 0;
	}
	
	public void markInviteEventRead () {
		if (m_inviteEvents.size() > 0) {
			// Only the newest event's id is sent, yet a successful reply clears every held event.
			InviteEvent inviteEvent = m_inviteEvents.get(m_inviteEvents.size()-1);
			if (inviteEvent != null) {
				MarkInviteEventReadTask task = new MarkInviteEventReadTask(inviteEvent.eventId);
				task.start();
			}
		}
	}
	private class MarkInviteEventReadTask {
		private String eventId;
		/**
		 * The token is read when the task object is created, not when the request is sent.
		 */
		private String token = PreferenceMgr.getInstance(InviteEventDataAgent.this.mContext).getToken();

		
		public MarkInviteEventReadTask (String eventId) {
			this.eventId = eventId; 
		}

		protected void start() {
			String url = DataConstants.genUrl(apiName_markInviteEventRead);

			JSONObject request = new JSONObject();
			try {
				request.put("TOKEN", token);
				request.put("EVENTID", eventId);
			} catch (Exception ex) {
				Log.d("CancelInviteEvent", "json exception eventId = " + eventId);
			}

			JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url,
					request, new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							Log.d("CancelInviteEvent", "onResponse response = "
									+ response);
							try {
								// The list is cleared only when genError reports no error. Error
								// replies, parse failures and network errors leave it unchanged,
								// so those events still count as unread.
								EECError error = EECError.genError(response);
								if (error == null) {
									// ok
									InviteEventDataAgent.this.m_inviteEvents.clear();
								}
							} catch (JSONException e) {
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
						}
					});
			mRequestQueue.add(req);

		}
	}
	/* interface from event-dataagent */
	@Override
	public void onEventUpdate(List<Event> updateEvents) {
		for (int i = 0; i < updateEvents.size(); i++) {
			Event event = updateEvents.get(i);
			if (event.eventType == EventType.INVITE_FRIEND_OR_GROUP) {
				// The cast relies on every event of this type being an InviteEvent; any other
				// class would throw ClassCastException.
				InviteEvent inviteEvent = (InviteEvent)event;
				m_inviteEvents.add(inviteEvent);
				Log.d("InviteEventDataAgent", "onEventUpdate:[INVITE_FRIEND_OR_GROUP] ");
			}
		}
		// The check also counts events held from earlier updates. Listeners therefore fire on each
		// update while unread invitations remain, even when this batch had none.
		if (m_inviteEvents.size() > 0) {
			triggerListener();
		}
	}

	private void triggerListener() {
		for (int i = 0; i < m_listeners.size(); i++) {
			m_listeners.get(i).onInviteEvent();
		}
	}
	
	@Override
	public void onEventNoExist(EECError error) {
		
	}

}
