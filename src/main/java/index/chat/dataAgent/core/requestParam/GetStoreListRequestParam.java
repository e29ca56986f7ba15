/*
 * Holds paging values and an optional position for a store list request. genJsonObject writes them
 * into a caller-supplied JSONObject.
 */
package index.chat.dataAgent.core.requestParam;

import org.json.JSONException;
import org.json.JSONObject;

public class GetStoreListRequestParam {
	public boolean hasGEO = false;
	public int offset = 0; 
	public int count = 0; 
	public double lan = 0;
	public double lng = 0;

    public GetStoreListRequestParam(boolean hasGEO, int offset, int count, double lan, double lng) {
        this.hasGEO = hasGEO;
        this.offset = offset;
        this.count = count;
        this.lan = lan;
        this.lng = lng;
    }
    /**
     * create json object of get store list request param
     * 
     * @throws JSONException
     */
    public JSONObject genJsonObject(JSONObject obj) throws JSONException
    {
        // Keys are written into the given object, replacing any existing values under the same
        // names, and that same object is returned.
        obj.put("HASGEO", hasGEO);
        obj.put("OFFSET", offset); 
        obj.put("COUNT", count);
        // Coordinates are added only when hasGEO is true; with hasGEO false, offset 0 and count
        // 20, the result has only HASGEO, OFFSET and COUNT.
        if (hasGEO) {
        	obj.put("LAN", lan);
            obj.put("LNG", lng);
        }
        return obj;
    }
}
