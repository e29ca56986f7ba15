/*
 * Parses the server's reply to posting a reply on an article: reply, article and user ids, the
 * content as sent, both timestamps moved back eight hours, and the attachment list. Every key is
 * required; a missing one throws JSONException.
 */
package index.chat.data.issue;

import index.chat.dataAgent.core.ISO8601DateFormat;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 新增動態的回應(接回Server的 Info) */
public class CreateIssueReplyInfo implements Serializable {
    public int articleReplyId = -1; //文章回應的識別碼
    public int articleId = -1; //文章的識別碼
    public String replyContent = null; //回應內容
    public int userId = -1; //使用者識別碼
    public Date updateTime = null; //該回應的更新日期
    public Date createTime = null; //該回應的建立日期
    public ArrayList<AttachInfo> attachs = null; //附件資訊列表
    
    public CreateIssueReplyInfo(JSONObject jsonObj) throws JSONException, ParseException {
        ISO8601DateFormat dateFormtat = new ISO8601DateFormat();
        
        articleReplyId = jsonObj.getInt("ARTICLEREPLYID");
        articleId = jsonObj.getInt("ARTICLEID");
        userId = jsonObj.getInt("USERID");
        replyContent = jsonObj.getString("REPLYCONTENT");
        // Both dates are parsed before either is shifted; the 28800000 ms shift below is 8 × 3600
        // × 1000, turning 12:00 into 04:00.
        createTime = dateFormtat.parse(jsonObj.getString("CREATEDATE"));
        updateTime = dateFormtat.parse(jsonObj.getString("UPDATEDATE"));
        
        //Server 時間減去 8 小時
        createTime.setTime(createTime.getTime() - 28800000);
    	updateTime.setTime(updateTime.getTime() - 28800000);
        
        // Each element needs TYPE and URL, and an unknown TYPE leaves that AttachInfo's type null.
        JSONArray array = new JSONArray(jsonObj.getString("ATTACHINFO"));
        attachs = new ArrayList<AttachInfo>();
        
        for(int i=0; i<array.length(); i++) {
            JSONObject obj = (JSONObject)array.get(i);
            AttachInfo attach = new AttachInfo(obj.getString("TYPE"), obj.getString("URL"));
            attachs.add(attach);
        }
    }
}
