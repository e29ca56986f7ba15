/*
 * Builds the payload for a new article. Title and content are URL-encoded as UTF-8, while the
 * category is kept as given. Each attachment becomes a JSON descriptor in attachList. YouTube
 * entries hold their path under URL. Image entries get a generated KEY that also maps to the
 * attachment object in attachFiles.
 */
package index.chat.dataAgent.core.requestParam;

import android.util.Log;

import index.chat.data.issue.ArticleAttachData;
import index.chat.data.issue.ArticleCate;
import index.chat.data.issue.AttachType;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateArticleRequestParam {

	public String title = null;
	public String content = null; 
	public ArticleCate category = null;

    public ArrayList<JSONObject> attachList = null;
    public HashMap<String, ArticleAttachData> attachFiles = null;
	public CreateArticleRequestParam(String title, String _content, ArticleCate category, ArrayList<ArticleAttachData> attachList) {
		try {
			// Logs the raw content and then its encoded form under the CreateArticle tag, so the
			// two can be compared in logcat.
			Log.d("CreateArticle", "ori content = " + _content);
			this.title = URLEncoder.encode(title, "utf-8");
			this.content = URLEncoder.encode(_content, "utf-8");
			
        	Log.d("CreateArticle", "ori URLencode content = " + this.content);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		this.category = category;
		this.attachFiles = new HashMap<String, ArticleAttachData>();
        this.attachList = new ArrayList<JSONObject>();
		
		// Only images advance the counter, so [YOUTUBE, IMAGE, IMAGE] yields one URL entry
		// followed by FILE1 and FILE2.
		int index = 1;
		for (int i = 0; i < attachList.size(); i++) {
			JSONObject json = new JSONObject();
			ArticleAttachData attach = attachList.get(i);
			
			if (attach.attachType.equals(AttachType.YOUTUBE)) {
				try {
					json.put("TYPE", AttachType.YOUTUBE.toString());
					json.put("URL", attach.filePath);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (attach.attachType.equals(AttachType.IMAGE)) {
				try {
					String key = "FILE" + index;
					index++;
					json.put("TYPE", AttachType.IMAGE.toString());
					json.put("KEY", key);
					this.attachFiles.put(key, attach);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Adds one object per input entry in the same order; a type matched by neither branch
			// adds an empty object.
			this.attachList.add(json);
		}
	}
}
