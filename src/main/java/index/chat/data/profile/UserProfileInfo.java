/*
 * Builds a user profile from a JSON object in one constructor pass. Keys read with an isNull guard
 * fall back to "", false or 0. NAME, AVATAR, ALLOWQUERY, GENDER, ARCPIC, USERPIC, BIRTHDAY,
 * ARCDATETIME and BLOCKADE are read directly, so the constructor throws JSONException when any of
 * them is absent. The two date fields are parsed with one ISO8601DateFormat instance, and the
 * block list is rebuilt from BLOCKADE as BlackadeUser objects.
 */
package index.chat.data.profile;

import index.chat.dataAgent.core.ISO8601DateFormat;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileInfo {
	public int gender = 0;
	public String name = null;
	public String idNum = null;
	public String nickname = null;
	public String company = null;
	public String mobile = null;
	public String status = null;
	public String dest = null;
	public Date birthday = null;
	public String country = null;
	public String hometown = null;
	public String workplace = null;

	public String avatar = null;

	public boolean allowquery = true;// 是否能被檢索

	public String arcNo = null;
	public String arcPic = null;
	public String userPic = null;
	public String arcBackPic = null;

	public Date arcDate = null;

	public ArrayList<BlackadeUser> blackList = new ArrayList<BlackadeUser>();

	public String inviteCode;
	public boolean isInsertInvite;
	public String insertInviteCode;

	public int showPoint;

	public UserProfileInfo(JSONObject jsonObject) throws JSONException,
			ParseException {

		// One parser instance serves both BIRTHDAY and ARCDATETIME, and a malformed date text
		// makes the constructor throw ParseException.
		ISO8601DateFormat dateFormat = new ISO8601DateFormat();

		name = jsonObject.getString("NAME");
		avatar = jsonObject.getString("AVATAR");
		nickname = jsonObject.isNull("NICKNAME") ? "" : jsonObject
				.getString("NICKNAME");
		company = jsonObject.isNull("COMPANY") ? "" : jsonObject
				.getString("COMPANY");
		dest = jsonObject.isNull("DEST") ? "" : jsonObject.getString("DEST");
		hometown = jsonObject.isNull("HOMETOWN") ? "" : jsonObject
				.getString("HOMETOWN");
		country = jsonObject.isNull("COUNTRY") ? "" : jsonObject
				.getString("COUNTRY");
		workplace = jsonObject.isNull("WORKPLACE") ? "" : jsonObject
				.getString("WORKPLACE");
		allowquery = jsonObject.getBoolean("ALLOWQUERY");
		mobile = jsonObject.isNull("MOBILE") ? "" : jsonObject
				.getString("MOBILE");
		status = jsonObject.isNull("STATUS") ? "" : jsonObject
				.getString("STATUS");

		String dateString = jsonObject.getString("BIRTHDAY");

		// The text "null" is treated as no date, which leaves birthday null rather than passing
		// that text to the parser.
		if (dateString != null && !dateString.equals("null")) {
			birthday = dateFormat.parse(dateString);
		}
		gender = jsonObject.getInt("GENDER");

		idNum = jsonObject.isNull("IDNUM") ? "" : jsonObject.getString("IDNUM");
		arcNo = jsonObject.isNull("ARCNO") ? "" : jsonObject.getString("ARCNO");
		arcPic = jsonObject.getString("ARCPIC");
		userPic = jsonObject.getString("USERPIC");
		arcBackPic = jsonObject.isNull("ARCBACKPIC") ? "" : jsonObject
				.getString("ARCBACKPIC");

		dateString = jsonObject.getString("ARCDATETIME");

		// The same rule as for birthday applies here: the text "null" leaves arcDate null.
		if (dateString != null && !dateString.equals("null")) {
			arcDate = dateFormat.parse(dateString);
		}

		inviteCode = jsonObject.isNull("INVITECODE") ? "" : jsonObject
				.getString("INVITECODE");
		isInsertInvite = jsonObject.isNull("ISINSERTINVITE") ? false
				: jsonObject.getBoolean("ISINSERTINVITE");
		insertInviteCode = jsonObject.isNull("INSERTINVITECODE") ? ""
				: jsonObject.getString("INSERTINVITECODE");

		showPoint = jsonObject.isNull("SHOWPOINT") ? 0 : jsonObject
				.getInt("SHOWPOINT");

		// BLOCKADE is read as text and then parsed into a JSONArray, so its content must be valid
		// JSON array text.
		JSONArray blockades = new JSONArray(jsonObject.getString("BLOCKADE"));

		// A fresh list replaces the field's initial one, so the list holds exactly the parsed
		// entries, and an empty array gives an empty list.
		blackList = new ArrayList<BlackadeUser>();
		for (int i = 0; i < blockades.length(); i++) {
			// Each element is cast to JSONObject and must carry ISBLOCKADE, USERID, NAME and
			// AVATAR, or the cast or one of the get calls throws.
			JSONObject jo = (JSONObject) blockades.get(i);
			BlackadeUser bu = new BlackadeUser(jo.getBoolean("ISBLOCKADE"),
					jo.getInt("USERID"), jo.getString("NAME"),
					jo.getString("AVATAR"));
			blackList.add(bu);
		}

	}

}
