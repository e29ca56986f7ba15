/*
 * Parses a group from JSON: ID, name, description, chat room ID and avatar, then two user arrays,
 * INVITEINGUSERS into invites and MEMBERUSERS into members, with each element passed to the User
 * constructor in array order. Both lists are non-null after construction and empty when their
 * arrays are.
 */
package index.chat.data.group;

import index.chat.data.chat.User;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupInfo {
	public int groupId = -1;
	public String name = null;
	public String des = null;
	public String chatroomId = null;
	public List<User> invites = null;
	public List<User> members = null;
	public String avatar = null;
	
	
	public GroupInfo(JSONObject group) throws JSONException, ParseException {
		groupId = group.getInt("ID");
		name = group.getString("NAME");
		des = group.getString("DES");
		chatroomId = group.getString("CHATROOMID");
		avatar = group.getString("AVATAR");
		invites = new ArrayList<User>();
		members = new ArrayList<User>();
		
		JSONArray arrayInviting = group.getJSONArray("INVITEINGUSERS");
		JSONArray arrayMembers = group.getJSONArray("MEMBERUSERS");
		
		if (arrayInviting != null) {
			for (int i = 0; i < arrayInviting.length(); i++) {
				// The cast throws ClassCastException if an element is not a JSON object, and any
				// failing User aborts construction of the whole group.
				JSONObject objMember = (JSONObject)arrayInviting.get(i);
				User member = new User(objMember);
				invites.add(member);
			}
		}
		if (arrayMembers != null) {
			for (int i = 0; i < arrayMembers.length(); i++) {
				JSONObject objMember = (JSONObject)arrayMembers.get(i);
				User member = new User(objMember);
				members.add(member);
			}
		}
	}
	
	/**
	 * Non-static inner class, so each instance needs an enclosing GroupInfo, e.g. group.new
	 * GroupMemberInfo(5, name).
	 */
	public class GroupMemberInfo implements Serializable {
		public int userId;
		public String name;
		
		public GroupMemberInfo(int userId, String name){
			this.userId = userId;
			this.name = name;
		}
	}
}
