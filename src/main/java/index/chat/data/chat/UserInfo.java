/*
 * Holds a user's full profile, parsed from JSON, adding location, work and status text to the
 * basic fields.
 */
package index.chat.data.chat;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
	public int id; // 用户id
	public String name; // 用户名
	public String dest; // 用户的头衔
	public Gender gender; // 用户的性别
	public boolean isFriend; // 是否是好友
	public boolean isBlockade; // 是否被屏蔽

	public String country; // 国家
	public String hometown; // 家乡
	public String workplace; // 工作单位
	public String job; // 职务
	public String status;

	public UserInfo(JSONObject json) throws JSONException {
		// There are no isNull checks here, so a missing key makes construction fail with
		// JSONException.
		id = json.getInt("ID");
		name = json.getString("NAME");
		// The title is read from the DEST key, not the DES key that User reads.
		dest = json.getString("DEST");
		gender = Gender.getFromValue(json.getInt("GENDER"));
		isBlockade = json.getBoolean("ISBLOCKADE");
		isFriend = json.getBoolean("ISFRIEND");

		country = json.getString("COUNTRY");
		hometown = json.getString("HOMETOWN");

		workplace = json.getString("WORKPLACE");
		job = json.getString("JOB");
		status = json.getString("STATUS");
	}
}
