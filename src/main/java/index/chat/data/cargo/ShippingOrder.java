/*
 * Summary of one shipping order parsed tolerantly from JSON. Missing keys fall back to defaults,
 * the creation date is moved eight hours earlier as in CargoOrderDetailInifo, and a missing status
 * becomes WaitingToBeProcessed.
 */
package index.chat.data.cargo;

import index.chat.dataAgent.core.ISO8601DateFormat;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ShippingOrder {
	public int orderId = -1;
	public OrderReadStatus isRead = OrderReadStatus.UNREAD;
	public Date orderDate = null;
	public OrderStatus orderStatus = null;

	public ShippingOrder(JSONObject json) throws JSONException, ParseException {

		String dateString = null;
		Integer status = null;

		ISO8601DateFormat dateFormat = new ISO8601DateFormat();

		this.orderId = (json.isNull("SHIPPINGID") == false) ? json.getInt("SHIPPINGID") : -1;
		// A missing ISREAD counts as unread; an unmatched value such as 5 makes isRead null.
		this.isRead = OrderReadStatus
				.getFromValue((json.isNull("ISREAD") == false) ? json.getInt("ISREAD") : 0);
		dateString = (json.isNull("CREATEDATE") == false) ? json.getString("CREATEDATE") : null;
		// -1 marks a missing status
		status = (json.isNull("STATUS") == false) ? json.getInt("STATUS") : -1;

		if (dateString != null) {
			this.orderDate = dateFormat.parse(dateString);
			this.orderDate.setTime(this.orderDate.getTime() - (8 * 60 * 60 * 1000));
		}

		// The Integer is unboxed, so this compares by value; a STATUS of -1 sent in the JSON is
		// treated as missing, while one of 9 still gives null from getFromValue.
		if (status != -1) {
			orderStatus = OrderStatus.getFromValue(status);
		} else {
			orderStatus = OrderStatus.WaitingToBeProcessed;
		}
	}

}
