/*
 * Parses the server's reply to editing an article. Unlike the create reply, the title and content
 * arrive URL-encoded and are decoded as UTF-8, and the category stays a raw string rather than an
 * enum. Dates move back eight hours and attachments are built as in the other parsers.
 */
package index.chat.data.issue;

import index.chat.dataAgent.core.ISO8601DateFormat;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 編輯動態(接回Server的Info) */
public class EditArticleInfo {
	public int issueId = -1;
	public String issueTitle = null;
	public String issueContent = null;
	public String issueCategory = null;
	public ArrayList<AttachInfo> attachs = null;
    public Date createTime;
	public Date updateTime;
	
	public EditArticleInfo(JSONObject jsonObj) throws JSONException, ParseException  {
		ISO8601DateFormat dateFormtat = new ISO8601DateFormat();
		issueId = jsonObj.getInt("ARTICLEID");
		try {
			// URLDecoder turns %XX escapes back into UTF-8 characters and '+' into spaces, so
			// "a+b%21" becomes "a b!"; on UnsupportedEncodingException the trace is printed and
			// parsing carries on with these fields unset.
			issueTitle = URLDecoder.decode(jsonObj.getString("ARTICLETITLE"), "utf-8");
			issueContent = URLDecoder.decode(jsonObj.getString("ARTICLECONTENT"), "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		issueCategory = jsonObj.getString("CATEGORY");
		createTime = dateFormtat.parse(jsonObj.getString("CREATEDATE"));
		updateTime = dateFormtat.parse(jsonObj.getString("UPDATEDATE"));
		//Server 時間減去 8 小時
		createTime.setTime(createTime.getTime() - 28800000);
		updateTime.setTime(updateTime.getTime() - 28800000);
		
		// An empty ATTACHINFO array gives an empty list, not null.
		JSONArray array = new JSONArray(jsonObj.getString("ATTACHINFO"));
		attachs = new ArrayList<AttachInfo>();
		
		for(int i=0; i<array.length(); i++) {
			JSONObject obj = (JSONObject)array.get(i);
			AttachInfo attach = new AttachInfo(obj.getString("TYPE"), obj.getString("URL"));
			attachs.add(attach);
		}
	}
	

	@Override
	public String toString() {
		return "Edit Article = articleId =" + issueId + " ,title = " + issueTitle + " ,content = " + issueContent + " ,category = " + issueCategory.toString();
	}
}
