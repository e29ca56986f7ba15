/*
 * Builds an existing-member record from a JSON response. Every key is read without a null guard,
 * so any missing key throws JSONException, and a BIRTHDAY value that cannot be parsed throws
 * ParseException.
 */
package index.chat.data.register;

import index.chat.dataAgent.core.ISO8601DateFormat;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PreRegisterIsMember implements Serializable {
	public boolean isMember = true;
	public int gender = 0;
	public String name = null;
	public String nickname = null;
	public String company = null;
	public String introduction =null;
	public Date birthday;
	public String country = null;
	public String hometown =null;
	public String workplace = null;
	public boolean allowquery = true;// 是否能被檢索
	
	public PreRegisterIsMember(JSONObject jsonObject)
			throws JSONException, ParseException {
		ISO8601DateFormat dateFormat = new ISO8601DateFormat();
		
		
		// Values from the JSON overwrite every field initializer, including the default of true
		// for isMember.
		isMember = jsonObject.getBoolean("ISMEMBER");
		gender = jsonObject.getInt("GENDER");
		name = jsonObject.getString("NAME");
		nickname = jsonObject.getString("NICKNAME");
		company = jsonObject.getString("COMPANY");
		introduction =jsonObject.getString("DEST");
		
		// BIRTHDAY goes to the parser with no check for the text "null", so birthday is set only
		// from a date the parser accepts.
		String dateString = jsonObject.getString("BIRTHDAY");

		birthday = dateFormat.parse(dateString);
		
		country = jsonObject.getString("COUNTRY");
		hometown =jsonObject.getString("HOMETOWN");
		workplace = jsonObject.getString("WORKPLACE");
		allowquery = jsonObject.getBoolean("ALLOWQUERY");
	}
}
