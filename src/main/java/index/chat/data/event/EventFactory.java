/*
 * Chooses the Event subclass for a JSON event by its E_TYPE: the four chat types give ChatEvent,
 * OTHER_USER_LOGIN gives MultiLoginEvent, INVITE_FRIEND_OR_GROUP gives InviteEvent.
 */
package index.chat.data.event;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class EventFactory {

	public static Event createEvent(JSONObject obj) throws JSONException, ParseException {
		EventType type = EventType.getFromValue(obj.getString("E_TYPE"));
		// unknown event types fall back to a plain Event
		if (type == null) {
			return new Event(obj);
		}
		switch (type) {
		case CHAT_ADD_USER:
			return new ChatEvent(obj);
		case CHAT_NEW_MESSAGE:
			return new ChatEvent(obj);
		case CHAT_REMOVE_USER:
			return new ChatEvent(obj);
		case CHAT_MARK_READ:
			return new ChatEvent(obj);
		case OTHER_USER_LOGIN:
			return new MultiLoginEvent(obj);
		case INVITE_FRIEND_OR_GROUP:
			return new InviteEvent(obj);
		}
		return new Event(obj);
	}
}
