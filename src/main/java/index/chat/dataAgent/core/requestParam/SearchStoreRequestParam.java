/*
 * Holds a search key and paging values. genJsonObject copies them into a caller-supplied
 * JSONObject.
 */
package index.chat.dataAgent.core.requestParam;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchStoreRequestParam {
	public String key = null;
	public int offset = 0; 
	public int count = 0; 

    public SearchStoreRequestParam(String key, int offset, int count) {
        this.key = key;
        this.offset = offset;
        this.count = count;
    }
    /**
     * create json object of search store request param
     * 
     * @throws JSONException
     */
    public JSONObject genJsonObject(JSONObject obj) throws JSONException
    {
        // Writes KEY, OFFSET and COUNT into the given object, replacing existing entries under
        // those names, and returns that same object.
        obj.put("KEY", key);
        obj.put("OFFSET", offset); 
        obj.put("COUNT", count);
        
        return obj;
    }
}
