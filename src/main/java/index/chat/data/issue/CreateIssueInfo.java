/*
 * Parses the server's reply to creating an article into typed fields: the id, the title and
 * content as sent, the category as an ArticleCategory, both timestamps and the attachment list.
 * Every key read here is required, since getInt and getString throw JSONException when one is
 * missing.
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

/** 新增議題(接回Server的Info) */
public class CreateIssueInfo implements Serializable {
    public int issueId = -1;
    public String issueTitle = null;
    public String issueContent = null;
    public ArticleCategory issueCategory = null;
    public ArrayList<AttachInfo> attachs = null;
    public Date createTime = null;
	public Date updateTime = null;
    
    public CreateIssueInfo(JSONObject jsonObj) throws JSONException, ParseException {
        ISO8601DateFormat dateFormtat = new ISO8601DateFormat();
        issueId = jsonObj.getInt("ARTICLEID");
        issueTitle = jsonObj.getString("ARTICLETITLE");
        issueContent = jsonObj.getString("ARTICLECONTENT");
        issueCategory = fetchArticleCategory(jsonObj.getString("CATEGORY"));
        
        //Server 時間減去 8 小時
        createTime = dateFormtat.parse(jsonObj.getString("CREATEDATE"));
        updateTime = dateFormtat.parse(jsonObj.getString("UPDATEDATE"));
        // The offset is 8 × 60 × 60 × 1000 = 28800000 ms, so a parsed 12:00 becomes 04:00; setTime
        // changes the Date objects in place.
        createTime.setTime(createTime.getTime() - 28800000);
    	updateTime.setTime(updateTime.getTime() - 28800000);
        
        // ATTACHINFO is read as a string and parsed again into an array; an empty array leaves
        // attachs empty rather than null, and an element that is not an object fails the cast.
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
        return "Create Article = articleId =" + issueId + " ,title = " + issueTitle + " ,content = " + issueContent + " ,category = " + issueCategory.toString();
    }
    
    /**
     * Compares against each constant's server string; a value outside the six known ones returns
     * null.
     */
    private ArticleCategory fetchArticleCategory(String category) {
    	if (category.equals(ArticleCategory.ALL.toString())) return ArticleCategory.ALL;
    	else if (category.equals(ArticleCategory.EMOTION.toString())) return ArticleCategory.EMOTION;
    	else if (category.equals(ArticleCategory.GAME.toString())) return ArticleCategory.GAME;
    	else if (category.equals(ArticleCategory.QA.toString())) return ArticleCategory.QA;
    	else if (category.equals(ArticleCategory.SHOPPING.toString())) return ArticleCategory.SHOPPING;
    	else if (category.equals(ArticleCategory.WORK.toString())) return ArticleCategory.WORK;
        else return null;
    }
    
}
