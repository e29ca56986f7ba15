/*
 * Describes a shipping country with its names in two languages and the box sizes offered there.
 * Optional text keys become null, while BOXS must be present.
 */
package index.chat.data.cargo;

import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CargoCountryInfo {
	public String countryCode = null;
	public String twName = null;
	public String enName = null;
	public ArrayList<CargoBox> boxs = null;

	public CargoCountryInfo(JSONObject json) throws JSONException, ParseException {

		this.countryCode = (json.isNull("COUNTRY") == false) ? json.getString("COUNTRY") : null;
		this.twName = (json.isNull("TITLETW") == false) ? json.getString("TITLETW") : null;
		this.enName = (json.isNull("TITLEEN") == false) ? json.getString("TITLEEN") : null;
		// boxs
		this.boxs = new ArrayList<CargoBox>();
		// getJSONArray throws when BOXS is absent or not an array, unlike the tolerant reads
		// above.
		JSONArray jsonArray = json.getJSONArray("BOXS");
		for (int i = 0; i < jsonArray.length(); i++) {

			CargoBox item;
			// Only a ParseException is caught and printed, skipping that box; a JSONException from
			// a non-object element still aborts the whole country.
			try {
				item = new CargoBox(jsonArray.getJSONObject(i));
				this.boxs.add(item);
			} catch (ParseException e) {
				e.printStackTrace();
			}

		}
	}

}
