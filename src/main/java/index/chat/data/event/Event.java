/*
 * Parses the fields shared by every server event: ID, type, target ID, ISO 8601 date and a PARAM
 * list of typed object references. Subclasses call this constructor first, then read their own
 * keys.
 */
package index.chat.data.event;

import index.chat.dataAgent.core.ISO8601DateFormat;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Event {
	public String eventId;
	public EventType eventType;
	public String tarId;
	public Date eventDate;
	public List<EventParamItem> param;
	
	public Event(JSONObject obj) throws JSONException, ParseException {
		eventId=obj.getString("EVENTID");
		// Null when the E_TYPE string matches no EventType value, rather than an error.
		eventType=EventType.getFromValue(obj.getString("E_TYPE"));
		tarId=obj.getString("TAR_ID");
		String dateString=obj.getString("DATE");
		ISO8601DateFormat df=new ISO8601DateFormat();
		eventDate=df.parse(dateString);
		param=new ArrayList<EventParamItem>();
		JSONArray array=obj.getJSONArray("PARAM");
		for(int i=0;i<array.length();i++){
			JSONObject json=array.getJSONObject(i);
			EventParamItem item=new EventParamItem();
			item.soType=SOType.getFromValue(json.getString("TYPE"));
			// ID keeps the raw JSON value whatever its type; an unrecognized TYPE leaves soType
			// null instead of failing.
			item.id=json.get("ID");
			param.add(item);
		}
	}
}
