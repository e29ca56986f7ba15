/*
 * Builds one e-book record from a JSON object, copying each required key into a public field and
 * parsing the publish time as an ISO 8601 date. The constructor either fills every field or
 * throws: getInt and getString fail with JSONException on a missing or mistyped key, and a bad
 * date raises ParseException. Being Serializable, the finished object can be passed around whole.
 */
package index.chat.data.ebook;

import index.chat.dataAgent.core.ISO8601DateFormat;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class EBookInfo implements Serializable {
	public int timId = -1;
	public String timTitle = null;
	public String timImgUrl = null;
	public String timDetail = null;
	public String timDetailImg = null;
	public Date timPubTime = null;
	public int timPrice = -1;
	public String timFileUrl = null;
	public String timDocUrl = null;
	public String timPreviewDocUrl = null;
	public int timDownloadCount = -1;
	public String timTwTitle = null;
	public String timEnTitle = null;
	public String timTwDetail = null;
	public String timEnDetail = null;
	public String timTwFilePath = null;
	public String timEnFilePath = null;
	public String timTwPreviewDoc = null;
	public String timEnPreviewDoc = null;
	
	public EBookInfo(JSONObject obook) throws JSONException, ParseException {
		ISO8601DateFormat dateParser = new ISO8601DateFormat();
		
		timId = obook.getInt("TIMID");
		timTitle = obook.getString("TIMTITLE");
		timImgUrl = obook.getString("TIMIMG");
		timDetail = obook.getString("TIMDETAIL");
		timDetailImg = obook.getString("TIMDETAILIMG");
		// The Date parsed here is changed in place after all other fields are read: 1000 * 3600 *
		// 8 is 28,800,000 ms, which fits in an int, so a parsed 12:00 is stored as 04:00 the same
		// day.
		timPubTime = dateParser.parse(obook.getString("TIMPUBTIME"));
		timPrice = obook.getInt("TIMPRICE");
		timFileUrl = obook.getString("TIMFILEPATH");
		timDocUrl = obook.getString("TIMEDOC");
		timPreviewDocUrl = obook.getString("TIMPREVIEWEDOC");
		timDownloadCount = obook.getInt("TIMCNTDOWNLOAD");
		timTwTitle = obook.getString("TIMTWTITLE");
		timEnTitle = obook.getString("TIMENTITLE");
		timTwDetail = obook.getString("TIMTWDETAIL");
		timEnDetail = obook.getString("TIMENDETAIL");
		timTwFilePath = obook.getString("TIMTWFILEPATH");
		timEnFilePath = obook.getString("TIMENFILEPATH");
		timTwPreviewDoc = obook.getString("TIMTWPREVIEWEDOC");
		timEnPreviewDoc = obook.getString("TIMENPREVIEWEDOC");
		
		// shift the publish time back by 8 hours
		timPubTime.setTime(timPubTime.getTime() - 1000 * 3600 * 8);
	}
}
