/*
 * Builds an address record from a JSON object, reading each key with a null guard so that an
 * absent or JSON-null key becomes 0 or an empty string instead of throwing.
 */
package index.chat.data.profile;

import org.json.JSONException;
import org.json.JSONObject;

public class AddrInfo {
	public AddrInfoStatus status;
	public int position;
	public String img;
	public String enAddress;
	public String city;
	public String area;
	public String road;
	public String address;

	public AddrInfo(JSONObject jsonObject) throws JSONException {

		// The status code goes through AddrInfoStatus.getFromValue, so a missing status reads as 0
		// and yields Fail, while an unknown code such as 7 yields None.
		status = AddrInfoStatus
				.getFromValue(jsonObject.isNull("status") ? 0 : jsonObject
						.getInt("status"));
		position = jsonObject.isNull("position") ? 0 : jsonObject
				.getInt("position");
		img = jsonObject.isNull("img") ? "" : jsonObject.getString("img");
		enAddress = jsonObject.isNull("enAddress") ? "" : jsonObject
				.getString("enAddress");
		city = jsonObject.isNull("city") ? "" : jsonObject.getString("city");
		area = jsonObject.isNull("area") ? "" : jsonObject.getString("area");
		road = jsonObject.isNull("road") ? "" : jsonObject.getString("road");
		address = jsonObject.isNull("address") ? "" : jsonObject
				.getString("address");
	}
}
