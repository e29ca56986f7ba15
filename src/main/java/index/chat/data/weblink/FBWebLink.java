/*
 * Reads one Facebook link entry from JSON, leaving the website or page id null when its key is
 * missing or holds JSON null.
 */
package index.chat.data.weblink;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class FBWebLink {

    public String website;
    public String pageId;

    public FBWebLink(JSONObject jsonObject) throws JSONException, ParseException {
        website = jsonObject.isNull("WEBSITE") ? null : jsonObject.getString("WEBSITE");
        pageId = jsonObject.isNull("PAGEID") ? null : jsonObject.getString("PAGEID");
    }
}
