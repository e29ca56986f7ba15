/*
 * Holds one support question category code with its two localized titles, each left null when its
 * key is missing or null.
 */
package index.chat.data.customservice;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class QuestionCategory {

	public String category = null;
	public String twName = null;
	public String enName = null;
	
	public QuestionCategory(JSONObject json) throws JSONException, ParseException
	{
		category = json.isNull("CATE")?null:json.getString("CATE");
		twName = json.isNull("TITLETW")?null:json.getString("TITLETW");
		enName = json.isNull("ENTITLE")?null:json.getString("ENTITLE");
	}
}
