/*
 * An Event that also carries the chat room and message IDs; the base constructor parses the shared
 * fields first, and both extra keys are required.
 */
package index.chat.data.event;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatEvent extends Event {

	public String chatRoomId;
	public String messageId;

	public ChatEvent(JSONObject obj) throws JSONException, ParseException {
		super(obj);
		this.chatRoomId = obj.getString("CHATROOMID"); 
		this.messageId = obj.getString("MESSAGEID"); 
	}
	
}
