/*
 * Holds one news link read from a JSON object: three title fields, a position, and website values
 * under several keys. A string field becomes null, and the position becomes -1, when its key is
 * missing or holds JSON null.
 */
package index.chat.data.weblink;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsWebLink {

    public String title;
    public String website;
    public String twtitle;
    public String entitle;
    public int position;

    public String webside;
    public String twWebside;
    public String enWebside;

    public NewsWebLink(JSONObject jsonObject) throws JSONException, ParseException {
        title = jsonObject.isNull("TITLE") ? null : jsonObject.getString("TITLE");
        website = jsonObject.isNull("WEBSITE") ? null : jsonObject.getString("WEBSITE");
        twtitle = jsonObject.isNull("TWTITLE") ? null : jsonObject.getString("TWTITLE");
        entitle = jsonObject.isNull("ENTITLE") ? null : jsonObject.getString("ENTITLE");
        position = jsonObject.isNull("POSITION") ? -1 : jsonObject.getInt("POSITION");

        // webside reads the same WEBSITE key as website, so the two hold the same value right
        // after construction.
        webside = jsonObject.isNull("WEBSITE") ? null : jsonObject.getString("WEBSITE");
        twWebside = jsonObject.isNull("TWWEBSITE") ? null : jsonObject.getString("TWWEBSITE");
        enWebside = jsonObject.isNull("ENWEBSITE") ? null : jsonObject.getString("ENWEBSITE");

    }
}
