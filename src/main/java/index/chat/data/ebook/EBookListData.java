/*
 * Parses a book category: its icon URL and two titles, then every entry of the TIM array turned
 * into an EBookInfo, kept in array order.
 */
package index.chat.data.ebook;

import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EBookListData {
	public String categoryIconUrl = null;
	public String categoryTwTitle = null;
	public String categoryEnTitle = null;
	public ArrayList<EBookInfo> bookList = null;
	
	public EBookListData(JSONObject object) throws JSONException, ParseException {
		categoryIconUrl = object.getString("CATIMG");
		categoryTwTitle = object.getString("CATTWTITLE");
		categoryEnTitle = object.getString("CATENTITLE");
		
		bookList = new ArrayList<EBookInfo>();
		
		// An empty TIM array gives an empty, non-null list; one malformed entry throws and aborts
		// the whole category.
		JSONArray arrayBooks = object.getJSONArray("TIM");
		if (arrayBooks != null) {
			for (int i = 0; i < arrayBooks.length(); i++) {
				EBookInfo eBookInfo = new EBookInfo(arrayBooks.getJSONObject(i));
				bookList.add(eBookInfo);
			}
		}
	}
}
