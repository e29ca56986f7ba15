/*
 * Holds one game link read from a JSON object: three title fields, a website and a list position.
 * A string field becomes null, and the position becomes -1, when its key is missing or holds JSON
 * null.
 */
package index.chat.data.weblink;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class GameWebLink {

    public String title;
    public String website;
    public String twtitle;
    public String entitle;
    public int position;

    public GameWebLink(JSONObject jsonObject) throws JSONException, ParseException {
        title = jsonObject.isNull("TITLE") ? null : jsonObject.getString("TITLE");
        website = jsonObject.isNull("WEBSITE") ? null : jsonObject.getString("WEBSITE");
        twtitle = jsonObject.isNull("TWTITLE") ? null : jsonObject.getString("TWTITLE");
        entitle = jsonObject.isNull("ENTITLE") ? null : jsonObject.getString("ENTITLE");
        position = jsonObject.isNull("POSITION") ? -1 : jsonObject.getInt("POSITION");
    }
}
