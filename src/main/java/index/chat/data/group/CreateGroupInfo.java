/*
 * Holds a group's numeric ID and chat room ID. The empty constructor keeps the -1 and null
 * defaults for filling in by hand; the JSON one requires GROUPID and CHATROOMID and throws if
 * either is missing.
 */
package index.chat.data.group;

import java.io.Serializable;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 带进群的两个id
 */
public class CreateGroupInfo implements Serializable{
	public int groupId = -1; // 群组编号
	public String chatRoomId = null; // 群的chatRoomId
	
	public CreateGroupInfo(){
		
	}
	public CreateGroupInfo(JSONObject obj) throws JSONException, ParseException{
		updateData(obj);
	}
	
	private void updateData(JSONObject obj) throws JSONException, ParseException{
		this.groupId = obj.getInt("GROUPID");
		this.chatRoomId = obj.getString("CHATROOMID");
	}
}
