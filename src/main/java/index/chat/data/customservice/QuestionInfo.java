/*
 * Builds the summary of one support question from JSON: category titles, asker, reply count, read
 * and reply state, and the last update times of the question and of its replies. Every key is
 * optional, and an absent or null value falls back to a default.
 */
package index.chat.data.customservice;

import index.chat.dataAgent.core.ISO8601DateFormat;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class QuestionInfo implements Serializable {

	public String category;
	public String enTitle;
	public String twTitle;
	public String userName;
	public int questionId = -1;
	public int replyTotal;
	public QAReadStatus isRead;
	public QuestionStatus status;
	public Date questionUpdateDate;
	public Date replyUpdateDate;
	
	public QuestionInfo(JSONObject json) throws JSONException, ParseException
	{
		category = null;
		enTitle = null;
		twTitle = null;
		userName = null;
		questionId = -1;
		replyTotal = 0;
		isRead = QAReadStatus.UnRead;
		status = QuestionStatus.UnReply;
		questionUpdateDate = null;
		replyUpdateDate = null;
		
		String qdatestr = null;
		String rdatestr = null;
		ISO8601DateFormat format = new ISO8601DateFormat();
		
		// A missing title shows as "---", and a missing category as an empty string.
		category = json.isNull("CATE")?"":json.getString("CATE");
		enTitle = json.isNull("CATETITLEEN")?"---":json.getString("CATETITLEEN");
		twTitle = json.isNull("CATETITLETW")?"---":json.getString("CATETITLETW");
		userName = json.isNull("USERNAME")?null:json.getString("USERNAME");
		// A missing QUESTIONID gives 0 here, overriding the -1 set above.
		questionId = json.isNull("QUESTIONID")?0:json.getInt("QUESTIONID");
		replyTotal = json.isNull("APPLYTOTAL")?0:json.getInt("APPLYTOTAL");
		// An absent ISREAD or STATUS counts as 0, meaning unread and unreplied; a value other than
		// 0 or 1 makes the field null.
		isRead = QAReadStatus.getFromValue(json.isNull("ISREAD")?0:json.getInt("ISREAD"));
		status = QuestionStatus.getFromValue(json.isNull("STATUS")?0:json.getInt("STATUS"));
		rdatestr = json.isNull("AUPDTEDATE")?null:json.getString("AUPDTEDATE");
		qdatestr = json.isNull("QUPDTEDATE")?null:json.getString("QUPDTEDATE");
		if(rdatestr!=null){
			replyUpdateDate = format.parse(rdatestr);
			// Both parsed times are moved back by 8 hours: 8 × 3600 × 1000 = 28,800,000 ms is
			// subtracted.
			replyUpdateDate.setTime(replyUpdateDate.getTime()-( 8 *3600*1000));
		}
		
		if(qdatestr!=null){
			questionUpdateDate = format.parse(qdatestr);
			questionUpdateDate.setTime(questionUpdateDate.getTime()-( 8 *3600*1000));
		}

	}
}
