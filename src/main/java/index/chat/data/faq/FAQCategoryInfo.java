/*
 * Reads one FAQ category from JSON: numeric ID, code, and default, TW and EN names. All five keys
 * are required, so any missing or mistyped one throws JSONException.
 */
package index.chat.data.faq;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class FAQCategoryInfo {
	public int categoryId = -1;
	public String code = null;
	public String name = null;
	public String twName = null;
	public String enName = null;
	
	public FAQCategoryInfo(JSONObject objCategory) throws JSONException, ParseException {
		categoryId = objCategory.getInt("ID");
		code = objCategory.getString("CODE");
		name = objCategory.getString("NAME");
		twName = objCategory.getString("TWNAME");
		enName = objCategory.getString("ENNAME");
	}
}
