/*
 * Parses an advertisement group: a TYPE plus an Ads field that holds a JSON array encoded as a
 * string, each element becoming an AdvertisementItem in the same order.
 */
package index.chat.data.advertisement;

import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdvertisementInfo {
	public AdvType advType = null;
	public ArrayList<AdvertisementItem> advList = null;

	public AdvertisementInfo(JSONObject json) throws JSONException, ParseException {

		// An unknown TYPE leaves advType null rather than throwing.
		advType = AdvType.fromValueOf(json.getString("TYPE"));
		JSONArray itemArry = new JSONArray(json.getString("Ads"));
		advList = new ArrayList<AdvertisementItem>();
		for (int i = 0; i < itemArry.length(); i++) {
			// A non-object element throws ClassCastException, and any item that fails to parse
			// aborts the whole group.
			AdvertisementItem item = new AdvertisementItem((JSONObject) itemArry.get(i));
			advList.add(item);
		}

	}

}
