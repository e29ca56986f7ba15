/*
 * Reads one FAQ entry: a required numeric ID plus question and answer text in default, TW and EN
 * variants.
 */
package index.chat.data.faq;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class FAQListData {
	public int id = -1;
	public String question = null;
	public String answer = null;
	public String twQuestion = null;
	public String twAnswer = null;
	public String enQuestion = null;
	public String enAnswer = null;
	
	public FAQListData(JSONObject objFAQ) throws JSONException, ParseException {
		id = objFAQ.getInt("ID");
		// isNull is true both for a missing key and for a JSON null, so in either case the field
		// stays null and getString is never called.
		question = (!objFAQ.isNull("QUESTION")) ? objFAQ.getString("QUESTION") : null;
		answer = (!objFAQ.isNull("ANSWER")) ? objFAQ.getString("ANSWER") : null;
		twQuestion = (!objFAQ.isNull("TWQUESTION")) ? objFAQ.getString("TWQUESTION") : null;
		twAnswer = (!objFAQ.isNull("TWANSWER")) ? objFAQ.getString("TWANSWER") : null;
		enQuestion = (!objFAQ.isNull("ENQUESTION")) ? objFAQ.getString("ENQUESTION") : null;
		enAnswer = (!objFAQ.isNull("ENANSWER")) ? objFAQ.getString("ENANSWER") : null;
	}
}
