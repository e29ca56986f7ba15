/*
 * Parses the full detail of one shipping order from JSON, reading every key tolerantly so that a
 * missing or null value becomes a default instead of an error. Text fields default to null, except
 * message, which defaults to an empty string, and numeric fields default to -1 or 0. The four date
 * strings are parsed only when present, and each parsed date is then moved eight hours earlier.
 */
package index.chat.data.cargo;

import index.chat.dataAgent.core.ISO8601DateFormat;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CargoOrderDetailInifo {
	public int orderId = 0;
	public String userName = null;
	public String userPhone = null;
	public String userNo = null;
	public String countryCode = null;
	public String boxSize = null;
	public int boxCount = 0;
	public String address = null;
	public String imgPath = null;
	public Date receiveDate = null;
	public Date contactDate = null;
	public Date createDate = null;
	public String message = null;
	public String orderNo = null;
	public OrderStatus status = null;
	public Date sendDate = null;
	public String countryTwName = null;
	public String countryEnName = null;
	public String boxSizeTitle = null;

	public CargoOrderDetailInifo(JSONObject json) throws JSONException, ParseException {

		String receiveDateString = null;
		String contactDateString = null;
		String createDateString = null;
		String sendDateString = null;

		// One formatter instance is reused for all four dates in this constructor.
		ISO8601DateFormat dateFormat = new ISO8601DateFormat();
		// A missing SHIPPINGID gives -1, not the field's initial 0.
		this.orderId = (json.isNull("SHIPPINGID") == false) ? json.getInt("SHIPPINGID") : -1;
		this.userPhone = (json.isNull("USERPHONE") == false) ? json.getString("USERPHONE") : null;
		this.userNo = (json.isNull("USERNO") == false) ? json.getString("USERNO") : null;
		this.countryCode = (json.isNull("COUNTRY") == false) ? json.getString("COUNTRY") : null;
		this.boxSize = (json.isNull("BOXSIZE") == false) ? json.getString("BOXSIZE") : null;
		this.boxCount = (json.isNull("BOXCOUNT") == false) ? json.getInt("BOXCOUNT") : 0;
		this.address = (json.isNull("ADDRESS") == false) ? json.getString("ADDRESS") : null;
		this.imgPath = (json.isNull("IMG") == false) ? json.getString("IMG") : null;
		this.orderNo = (json.isNull("ORDERNO") == false) ? json.getString("ORDERNO") : null;
		// A missing STATUS is read as 0 and so maps to WaitingToBeProcessed; a number with no
		// matching constant, such as 7, leaves status null.
		this.status = OrderStatus.getFromValue((json.isNull("STATUS") == false) ? json.getInt("STATUS") : 0);

		this.countryTwName = (json.isNull("COUNTRY_TITLETW") == false) ? json.getString("COUNTRY_TITLETW") : null;
		this.countryEnName = (json.isNull("COUNTRY_TITLEEN") == false) ? json.getString("COUNTRY_TITLEEN") : null;
		this.boxSizeTitle = (json.isNull("BOXSIZE_TITLE") == false) ? json.getString("BOXSIZE_TITLE") : null;

		this.userName = (json.isNull("USERNAME") == false) ? json.getString("USERNAME") : null;
		// Defaults to an empty string rather than null, so message is non-null whenever this
		// constructor succeeds.
		this.message = (json.isNull("MESSAGE") == false) ? json.getString("MESSAGE") : "";

		receiveDateString = (json.isNull("RECEIVEDATE") == false) ? json.getString("RECEIVEDATE") : null;
		contactDateString = (json.isNull("CONTACTDATE") == false) ? json.getString("CONTACTDATE") : null;
		createDateString = (json.isNull("CREATEDATE") == false) ? json.getString("CREATEDATE") : null;
		sendDateString = (json.isNull("SENDDATE") == false) ? json.getString("SENDDATE") : null;

		// Absent dates stay null and are never shifted.
		if (receiveDateString != null) {
			this.receiveDate = dateFormat.parse(receiveDateString);
			// 8 * 60 * 60 * 1000 is 28,800,000 ms, eight hours; for example, a parsed 12:00
			// becomes 04:00 of the same day. The same shift is applied to each date below.
			this.receiveDate.setTime(this.receiveDate.getTime() - (8 * 60 * 60 * 1000));
		}

		if (contactDateString != null) {
			this.contactDate = dateFormat.parse(contactDateString);
			this.contactDate.setTime(this.contactDate.getTime() - (8 * 60 * 60 * 1000));
		}

		if (createDateString != null) {
			this.createDate = dateFormat.parse(createDateString);
			this.createDate.setTime(this.createDate.getTime() - (8 * 60 * 60 * 1000));
		}

		if (sendDateString != null) {
			this.sendDate = dateFormat.parse(sendDateString);
			this.sendDate.setTime(this.sendDate.getTime() - (8 * 60 * 60 * 1000));
		}
	}
}
