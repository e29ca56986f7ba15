/*
 * Builds one row of the article list from a server JSON object. Ids, the category key, the reply
 * count and the poster name are read directly; the title and content are URL-decoded; both
 * timestamps move back eight hours. The category key is also turned into a display title by
 * looking it up in ResourceCenter's category list and picking the variant for the current app
 * language.
 */
package index.chat.data.issue;

import android.util.Log;

import index.chat.base.ResourceCenter;
import index.chat.data.LanguageType;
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

/**
 * 動態型態 - Data Model - List 中的資料項目
 */
public class IssueItem implements Serializable {
    public int articleId = -1; // 文章ID
    public int userId = -1; // 使用者ID
    public String issueCategory = null; // 屬於哪個文章分類
    public String name = null; //發文者名字
    public Date createTime; //建立日期
    public Date updateTime; //更新日期
    public int replyCount = 0; //動態的回覆數量
    public String title = null; //動態標題
    public String content = null; //動態內容
    public ArrayList<AttachInfo> attachs = null; //附件檔案
    public String issueCategoryTitle = null; //屬於哪個分類的標題
    
    public IssueItem(JSONObject jsonObj) throws JSONException, ParseException {
        ISO8601DateFormat dateFormtat = new ISO8601DateFormat();
        articleId = jsonObj.getInt("ARTICLEID");
        userId = jsonObj.getInt("USERID");
        issueCategory = jsonObj.getString("CATEGORY");
        
        createTime = dateFormtat.parse(jsonObj.getString("CREATEDATE"));
        updateTime = dateFormtat.parse(jsonObj.getString("UPDATEDATE"));
        replyCount = jsonObj.getInt("REPLYCOUNT");
        // Runs during construction, so ResourceCenter must already hold the category list and the
        // language.
        issueCategoryTitle = fetchArticleTitle(issueCategory);
        
        //Server 時間減去 8 小時
        createTime.setTime(createTime.getTime() - 28800000);
    	updateTime.setTime(updateTime.getTime() - 28800000);
    	
    	// Logs the raw CREATEDATE beside the shifted Date, so the eight-hour offset can be checked
    	// in logcat.
    	Log.d("test", "createDateString = " + jsonObj.getString("CREATEDATE") + ", format : = " + createTime);
    	
        try {
			title = URLDecoder.decode(jsonObj.getString("ARTICLETITLE"),"utf-8"); 
			// The content key here is CONTENT, not ARTICLECONTENT as in the create and edit
			// replies.
			content = URLDecoder.decode(jsonObj.getString("CONTENT"),"utf-8"); 
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        name = jsonObj.getString("NAME");
        
        
        JSONArray array   = new JSONArray(jsonObj.getString("ATTACHINFO"));
        attachs = new ArrayList<AttachInfo>();
        
        for(int i=0; i<array.length(); i++) {
            JSONObject obj = (JSONObject)array.get(i);
            AttachInfo attach = new AttachInfo(obj.getString("TYPE"), obj.getString("URL"));
            attachs.add(attach);
        }
    }

    /**
     * Scans every entry without stopping, so if two share a key the last one wins. ZH picks
     * titleTW and IN picks titleEn; any other language, or no match, gives "". For example, key
     * "QA" under ZH returns that entry's titleTW, which may itself be null.
     */
    private String fetchArticleTitle(String category) {
        String result = "";
        ArticleCate temp = null;
        
        LanguageType lang = ResourceCenter.getInstance().getAppCurrentLanguage();
        ArrayList<ArticleCate> cateList = ResourceCenter.getInstance().getArticleCategory();
        
        for (ArticleCate cate : cateList) {
        	if (cate.category.equals(category)) temp = cate;
        }
        
        
        if (temp != null) {
            if (lang.equals(LanguageType.ZH)) result = temp.titleTW;
            else if (lang.equals(LanguageType.IN)) result = temp.titleEn;
            else result = "";
        } else
            result = "";
        
        return result;
    }
}
