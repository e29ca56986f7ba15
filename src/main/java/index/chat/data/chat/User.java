/*
 * Holds a user's profile and relationship flags, parsed from a server JSON object.
 */
package index.chat.data.chat;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements Serializable {
	public int id; // 用户id
	public String name; // 用户名
	public String des; // 用户的头衔
	public Gender gender; // 用户的性别
	public String avatar; // 用户头像
	public boolean isFriend; // 是否是好友
	public boolean isBlockade; // 是否被屏蔽

	public User(JSONObject json) throws JSONException {
		// A null JSON object leaves every field at its default: id 0, strings and gender null,
		// both flags false.
		if (json != null) {
			id = json.getInt("ID");
			name = json.getString("NAME");
			des = json.getString("DES");
			// A GENDER code other than 0 or 1 leaves gender null.
			gender = Gender.getFromValue(json.getInt("GENDER"));
			isBlockade = json.getBoolean("ISBLOCKADE");
			isFriend = json.getBoolean("ISFRIEND");
			avatar = json.getString("AVATAR");
		}
	}

	@Override
	public String toString() {
		return new String("id = " + id + ", name = " + name + ", des = " + des
				+ ", gender = " + gender + " ,isFriend = " + isFriend
				+ ",isBloclade = " + isBlockade);
	}
}
