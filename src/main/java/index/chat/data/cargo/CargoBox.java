/*
 * Describes one box size option; each field becomes null when its key is absent or JSON null, so
 * parsing does not fail on missing keys.
 */
package index.chat.data.cargo;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class CargoBox {
	public String sizeCode = null;
	public String title = null;

	public CargoBox(JSONObject json) throws JSONException, ParseException {

		this.sizeCode = (json.isNull("BOXSIZE") == false) ? json.getString("BOXSIZE") : null;
		this.title = (json.isNull("TITLE") == false) ? json.getString("TITLE") : null;

	}

}
