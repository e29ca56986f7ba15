/*
 * Builds the payload for editing an existing article identified by articleId. Title and content
 * are URL-encoded as UTF-8, and the category is stored as given. Attachments are split into two
 * groups. Already uploaded ones (ORI_IMAGE, ORI_YOUTUBE) and new YouTube links are sent by their
 * path under URL. Only new IMAGE entries get a generated KEY and an entry in attachFiles, which
 * holds the file data to upload.
 */
package index.chat.dataAgent.core.requestParam;

import index.chat.data.issue.ArticleAttachData;
import index.chat.data.issue.ArticleCate;
import index.chat.data.issue.AttachType;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class EditArticleRequestParam {
	
	public int articleId = -1;
	public String title = null;
	public String content = null;
	public ArticleCate category = null;
	public ArrayList<JSONObject> attachList = null;
    public HashMap<String, ArticleAttachData> attachFiles = null;
	
	public EditArticleRequestParam(int articleId, String title, String content, ArticleCate category, ArrayList<ArticleAttachData> attachList) {
		this.articleId = articleId;
		this.category = category;
		this.attachFiles = new HashMap<String, ArticleAttachData>();
        this.attachList = new ArrayList<JSONObject>();
        
        // The encoding happens after both collections are created, so attachFiles and attachList
        // are never null once the constructor returns.
        try {
			this.title = URLEncoder.encode(title, "utf-8");
			this.content = URLEncoder.encode(content, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        
        // The counter advances only for new images: [ORI_IMAGE, IMAGE, ORI_YOUTUBE, IMAGE] gives
        // URL, FILE1, URL, FILE2.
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
            } else if (attach.attachType.equals(AttachType.ORI_IMAGE)) {
                try {
                    json.put("TYPE", AttachType.ORI_IMAGE.toString());
                    json.put("URL", attach.filePath);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (attach.attachType.equals(AttachType.ORI_YOUTUBE)) {
                try {
                    json.put("TYPE", AttachType.ORI_YOUTUBE.toString());
                    json.put("URL", attach.filePath);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Each input entry adds one object, keeping input order; a type none of the four
            // branches match adds an empty object.
            this.attachList.add(json);
        }
	}
}
