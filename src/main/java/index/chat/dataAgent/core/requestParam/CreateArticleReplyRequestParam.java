/*
 * Builds the payload for a reply to an article. The text is URL-encoded as UTF-8, and each
 * attachment is turned into a small JSON descriptor in attachList. YouTube entries carry their
 * path inline under URL. Image entries instead get a generated KEY, and the same attachment object
 * is stored in attachFiles under that key, which ties the descriptor to the file data.
 */
package index.chat.dataAgent.core.requestParam;

import index.chat.data.issue.ArticleAttachData;
import index.chat.data.issue.AttachType;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateArticleReplyRequestParam {
	
	public int articleId = -1;
	public String content = null;
	public ArrayList<JSONObject> attachList = null;
    public HashMap<String, ArticleAttachData> attachFiles = null;

	public CreateArticleReplyRequestParam(int articleId, String content, ArrayList<ArticleAttachData> attachList) {
		this.articleId = articleId;
		
		
		try {
			// URLEncoder turns spaces into '+' and reserved characters into %XX bytes, so "a b&c"
			// becomes "a+b%26c".
			this.content = URLEncoder.encode(content, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        
		this.attachFiles = new HashMap<String, ArticleAttachData>();
        this.attachList = new ArrayList<JSONObject>();
        
        // Image keys start at 1 and only image entries advance the counter: for [IMAGE, YOUTUBE,
        // IMAGE] the keys are FILE1 and FILE2.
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
            // Each input entry adds exactly one object, in input order; an entry of any other type
            // adds an empty object.
            this.attachList.add(json);
        }
	}
}
