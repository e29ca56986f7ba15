/*
 * Builds one question or answer entry of a support thread from JSON, supplying defaults for absent
 * keys and splitting the creation timestamp into separate date and time strings for display.
 */
package index.chat.data.customservice;

import index.chat.dataAgent.core.ISO8601DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class QAInfo {

	/**
	 * Q : creatduser's question<br>
	 * A : customerservice's reply
	 */
	public QAType type;
	public int msgId;
	public String msg;
	public String createDate;
	public String createTime;
	public String answerName;
	
	public QAInfo(JSONObject json) throws JSONException, ParseException
	{
		type = null;
		msgId = -1;
		msg = null;
		createDate = null;
		createTime = null;
		answerName = null;
		String date = null;
		ISO8601DateFormat format = new ISO8601DateFormat();
		
		// A missing TYPE counts as a question.
		type = QAType.getFromValue(json.isNull("TYPE")?"Q":json.getString("TYPE"));
		msgId = json.isNull("MSGID")?-1:json.getInt("MSGID");
		msg = json.isNull("MSG")?"":json.getString("MSG");
		answerName = json.isNull("ANSWERNAME")?null:json.getString("ANSWERNAME");
		date = json.isNull("CREATEDATE")?null:json.getString("CREATEDATE");
		// Without CREATEDATE, createDate and createTime stay null; otherwise the parsed time is
		// printed in the device's default time zone.
		if(date!=null){
			Date d = format.parse(date);
			SimpleDateFormat dataFmt = new SimpleDateFormat("yyyy/MM/dd");
			// The pattern HH is the 24-hour clock, so 14:05 is shown as 14:05.
			SimpleDateFormat timeFmt = new SimpleDateFormat("HH:mm");
			createDate = dataFmt.format(d);
			createTime = timeFmt.format(d);
		}
	}
}
