/*
 * Builds one point history entry from JSON, using defaults for absent keys.
 */
package index.chat.data.remit;

import org.json.JSONException;
import org.json.JSONObject;

public class PointHistoryItem {

	public PointHistoryItem(JSONObject jsonObject) throws JSONException {
		this.date = jsonObject.isNull("CREATETIME") ? null : jsonObject
				.getString("CREATETIME");
		if(this.date != null){
			// Keeps the first 10 characters of CREATETIME, and a shorter value makes substring
			// throw.
			this.date = this.date.substring(0, 10);
		}
		// These keys are checked with has, so a key that is present but holds JSON null is still
		// passed to the getter.
		this.desc = jsonObject.has("DESCRIPTION") ? jsonObject.getString("DESCRIPTION") : null;
		this.operator = jsonObject.has("OPERATOR") ? jsonObject.getInt("OPERATOR") : 0;
		this.point = jsonObject.has("POINT") ? jsonObject.getString("POINT") : "";
	}

	public int operator;
	public String date;
	public String desc;
	public String point;
}
