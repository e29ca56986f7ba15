/*
 * Polls the server for events in an endless loop and passes each batch to registered listeners.
 * startGetEvent sets isStart and calls doGetEvent, which creates a GetEventTask only when none is
 * pending. The task POSTs the token and the current anchor id, and its reply handler notifies
 * listeners, advances m_anchorId and schedules the next doGetEvent. stopGetEvent only clears
 * isStart, which ends the loop at the next check.
 */
package index.chat.dataAgent.event;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import index.chat.base.PreferenceMgr;
import index.chat.data.event.Event;
import index.chat.data.event.EventFactory;
import index.chat.dataAgent.BaseDataAgent;
import index.chat.dataAgent.DataConstants;
import index.chat.dataAgent.core.EECError;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 	Event Data Agent for getting the events which assigned by server
 */

public class EventDataAgent extends BaseDataAgent{

	protected List<IEventListener> m_listeners;
	/**
	 * Id of the newest event received, sent as EVENTID; starts at -1 and goes back to -1 when the
	 * server reports the events expired.
	 */
	private Object  m_anchorId;

	private boolean isStart;
	
	private static final String apiName = "event/getPollingEvent";
	
	/**
	 * Set while a request is in flight or waiting for its delayed follow-up; doGetEvent starts
	 * nothing while it is non-null, so at most one poll runs at a time.
	 */
	private GetEventTask mCurrentTask = null; 

	public interface IEventListener {
		public void onEventUpdate(List<Event> list);
		public void onEventNoExist(EECError err);
	}

	public EventDataAgent(Context context, ITokenExpireListener listener) {
		super(context, listener);
		this.mContext = context;

		this.m_anchorId = -1;
		this.isStart = false;

		m_listeners = new ArrayList<IEventListener>();
	}

	public void addEventListener(IEventListener l) {
		if (!m_listeners.contains(l)) {
			m_listeners.add(l);
		}
	}

	public void removeEventListener(IEventListener l) {
		m_listeners.remove(l);
	}

	/**
	 * A second call while running does nothing. After stopGetEvent, a call made while a follow-up
	 * is still pending also starts nothing new; that pending follow-up then resumes the loop.
	 */
	public void startGetEvent() {
		if ( !this.isStart ) {
			this.isStart = true;
			doGetEvent(m_anchorId);
		}
	}

	public void stopGetEvent() {
		this.isStart = false;
	}

	public void triggerCallback(List<Event> m_eventList) {
		for ( int i = 0; i < m_listeners.size(); i++ ) {
			m_listeners.get(i).onEventUpdate(m_eventList);
		}
	}

	public void triggerCallbackError(EECError error) {
		for ( int i = 0; i < m_listeners.size(); i++ ) {
			m_listeners.get(i).onEventNoExist(error);
		}
	}
	
	
	private void doGetEvent(Object anchorId) {
		if(this.isStart && mCurrentTask == null) {
			Log.d("doGetEvent", "doGetEvent....");
			mCurrentTask = new GetEventTask(anchorId);
			mCurrentTask.start();
		}
	} 
	
	private class GetEventTask {
		Object anchorId;
		
		public GetEventTask(Object anchorId) {
			this.anchorId = anchorId;
		}

		protected void start() {
	  	  	String url = DataConstants.genUrl( apiName );

			JSONObject jsonObjRequest = new JSONObject();
			try {
				jsonObjRequest.put("TOKEN", PreferenceMgr.getInstance(mContext).getToken());
				jsonObjRequest.put("EVENTID", anchorId);
			} catch (Exception e) {
				Log.d("GetEventTask", "json exception anchorId = " + anchorId);
			}

			Log.d("GetEventTask", "request = " + jsonObjRequest.toString());

			JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, jsonObjRequest,
					new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							Log.d(" GetEventTask", "onResponse response = " + response);
							try {
								EECError error = EECError.genError(response);
								if(null == error) {
									JSONArray resultArray = null;

									// A reply without a RESULT array throws JSONException, which
									// is only logged; the finally block still schedules the next
									// poll.
									resultArray = response.getJSONArray("RESULT");

									List<Event> eventList = new ArrayList<Event>();
									for ( int i = 0; i < resultArray.length(); i++ ) {
										JSONObject tempObj = resultArray.getJSONObject(i);
										
										// If any item fails to parse, the whole batch is dropped
										// and the anchor stays put, so the next poll asks for the
										// same events again.
										Event event  = EventFactory.createEvent(tempObj);
										Log.d(" GetEventTask", "get [" + event.eventType.toString() + "] Event new anchorId ="+ m_anchorId);
										eventList.add(event);
									}
									triggerCallback(eventList);

									// keep the current anchor when no new events arrived
									if (!eventList.isEmpty()) {
										// The anchor becomes the id of the last event in the list;
										// for example, ids 7, 8 and 9 make the next request send
										// 9.
										int index = eventList.size()-1;
										m_anchorId = eventList.get(index).eventId;
									}

								} else if(error.errCode == EECError.TOKEN_EXPIRE.errCode) {
									Log.d(" GetEventTask", "get Event token expire");
									handleTokenExpire();
								} else if(error.errCode == EECError.EVENT_EXPIRE.errCode) {
									m_anchorId = -1;
									triggerCallbackError(EECError.EVENT_EXPIRE);
									Log.d(" GetEventTask", "get Event expire anchorId ="+ m_anchorId);
									doGetEvent(m_anchorId);
								}
							} catch (JSONException e) {
								Log.d(" GetEventTask", "get Event err JsonException anchorId ="+ m_anchorId +", ex = "+e);
							} catch (ParseException e){
								Log.d(" GetEventTask", "get Event ParseException anchorId ="+ m_anchorId);
							} finally {
								Log.d(" GetEventTask", "finally..");
								// Runs after every parsed reply, whatever its error code, so the
								// next poll starts three seconds later; mCurrentTask must be
								// cleared first or doGetEvent would refuse to start it.
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										mCurrentTask = null;
										doGetEvent(m_anchorId);
									}
								}, 3*1000);
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							Log.d("GetEventTask", "get Event onErrorResponse errMsg = " + error.getMessage() + " anchorId ="+ m_anchorId);

							// Network or HTTP failures retry sooner, after one second, with the
							// anchor unchanged.
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									mCurrentTask = null;
									doGetEvent(m_anchorId);
								}
							}, 1*1000);
						}
					});
			// Each attempt waits up to 10 seconds, with up to three retries, before the error
			// listener runs.
			request.setRetryPolicy(new DefaultRetryPolicy(10000, 3, 1.0f));
			mRequestQueue.add(request);
		}
	}


	
	
}
