/*
 * Holds the two-language titles of a marquee text; both keys are required, so a missing one throws
 * JSONException.
 */
package index.chat.data.advertisement;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class MarqueeData {
    public String twTitle = null;
    public String enTitle = null;




    public MarqueeData(JSONObject json) throws JSONException, ParseException {

        this.twTitle = json.getString("TWTITLE");
        this.enTitle = json.getString("ENTITLE");

    }
}
