/*
 * Builds an article category from one server JSON object, keeping its key, three title variants,
 * an image URL and a sort position.
 */
package index.chat.data.issue;

import java.io.Serializable;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class ArticleCate implements Serializable {
    public String category = null;
    public String title = null;
    public String titleTW = null;
    public String titleEn = null;
    public String imgUrl = null;
    public int position = -1;

    /**
     * Every key is optional: isNull is true for a missing key or a JSON null, so such strings stay
     * null and POSITION falls back to -1.
     */
    public ArticleCate(JSONObject jsonObj) throws JSONException, ParseException {
        category = !jsonObj.isNull("CATEGORY") ? jsonObj.getString("CATEGORY") : null;
        title = !jsonObj.isNull("TITLE") ? jsonObj.getString("TITLE") : null;
        titleTW = !jsonObj.isNull("TITLETW") ? jsonObj.getString("TITLETW") : null;
        titleEn = !jsonObj.isNull("TITLEEN") ? jsonObj.getString("TITLEEN") : null;
        imgUrl = !jsonObj.isNull("IMG") ? jsonObj.getString("IMG") : null;
        position = !jsonObj.isNull("POSITION") ? jsonObj.getInt("POSITION") : -1;
    }
}
