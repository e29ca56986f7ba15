/*
 * Parses one reply to an article from server JSON: ids, timestamps, URL-decoded content, the
 * replier's id, gender and name, two relationship flags, and the attachments. All keys are
 * required; a missing one throws JSONException.
 */
package index.chat.data.issue;

import index.chat.dataAgent.core.ISO8601DateFormat;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 動態回應(接回Server的Info) */
public class IssueReply implements Serializable {
    public int replyId = -1; //回應識別碼
    public int articleId = -1; //文章的識別碼
    public Date createTime = null; //回應的建立日期
    public Date updateTime = null; //回應的更新日期
    public String content = null; //回應的內容
    public ArrayList<AttachInfo> attachs = null; //附件資訊列表
    
    public int userId = -1; //使用者識別碼
    public int gender = 0; //使用者的性別
    public String userName = null; //使用者的名字
    public boolean isFriend = false; //是否為朋友
    public boolean isBlocade = false; //是否為黑名單
    
    public IssueReply(JSONObject jsonObj) throws JSONException, ParseException {
        ISO8601DateFormat dateFormtat = new ISO8601DateFormat();
        replyId = jsonObj.getInt("REPLYID");
        articleId = jsonObj.getInt("ARTICLEID");
        
        // Both dates are parsed, then both move back 28800000 ms (8 × 3600 × 1000), so 12:00
        // becomes 04:00.
        createTime = dateFormtat.parse(jsonObj.getString("CREATEDATE"));
        updateTime = dateFormtat.parse(jsonObj.getString("UPDATEDATE"));
        
        //Server 時間減去 8 小時
        createTime.setTime(createTime.getTime() - 28800000);
    	updateTime.setTime(updateTime.getTime() - 28800000);
    	
        try {
			// Decodes %XX escapes and '+' as UTF-8; if the encoding is rejected, content stays
			// null and parsing continues.
			content = URLDecoder.decode(jsonObj.getString("CONTENT"),"utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        
        userId = jsonObj.getInt("USERID");
        gender = jsonObj.getInt("GENDER");
        userName = jsonObj.getString("NAME");
        // The key is ISBLOCKADE, though the field is named isBlocade.
        isBlocade = jsonObj.getBoolean("ISBLOCKADE");
        isFriend = jsonObj.getBoolean("ISFRIEND");
        
        // An empty array leaves an empty list; an unknown TYPE gives an attachment whose type is
        // null.
        JSONArray array = new JSONArray(jsonObj.getString("ATTACHINFO"));
        attachs = new ArrayList<AttachInfo>();
        
        for(int i=0; i<array.length(); i++) {
            JSONObject obj = (JSONObject)array.get(i);
            AttachInfo attach = new AttachInfo(obj.getString("TYPE"), obj.getString("URL"));
            attachs.add(attach);
        }
    }
}
