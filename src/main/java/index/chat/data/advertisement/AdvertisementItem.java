/*
 * Holds one advertisement entry read field by field from JSON. Every key is required, so a missing
 * one throws JSONException, and the start and end strings are parsed into dates.
 */
package index.chat.data.advertisement;

import index.chat.dataAgent.core.ISO8601DateFormat;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AdvertisementItem implements Serializable {

	/**
	 * These defaults are always overwritten, since the only constructor either sets every field or
	 * throws.
	 */
	public int id = -1;
	public AdvType type = null;
	public String position = null;
	public String title = null;
	public int sn = -1;
	public int priority = -1;
	public String imageUrl = null;
	public String advLink = null;
	public Date startTime = null;
	public Date endTime = null;
	public String enLink = null;
	public String twLink = null;




	public AdvertisementItem(JSONObject json) throws JSONException, ParseException {

		String startTimeString = null;
		String endTimeString = null;

		ISO8601DateFormat dateFormat = new ISO8601DateFormat();


		this.id = json.getInt("ID");
		// PAGE is mapped through AdvType; an unrecognized page leaves type null.
		this.type = AdvType.fromValueOf(json.getString("PAGE"));
		this.position = json.getString("POSITION");
		this.title = json.getString("TITLE");
		this.sn = json.getInt("SN");
		this.priority = json.getInt("PRIORITY");
		this.imageUrl = json.getString("IMG");
		this.advLink = json.getString("LINK");
		this.enLink = json.getString("ENLINK");
		this.twLink = json.getString("TWLINK");

		startTimeString = json.getString("STARTTIME");
		// Unlike the cargo classes, no hour offset is applied to these times.
		this.startTime = dateFormat.parse(startTimeString);

		endTimeString = json.getString("ENDTIME");
		this.endTime = dateFormat.parse(endTimeString);

	}

}
