/*
 * Holds paging values for a point-history query and writes them into a JSON object supplied by the
 * caller.
 */
package index.chat.dataAgent.core.requestParam.remit;

import org.json.JSONException;
import org.json.JSONObject;

public class GetUserPointHistoryRequestParam {

    public int	offset = 0;
    public int	count = 0;

    public GetUserPointHistoryRequestParam(int offset, int count) {
        this.offset = offset;
        this.count = count;
    }

    /**
     * Adds OFFSET and COUNT to the given object, replacing any keys of the same name, and returns
     * that same instance.
     */
    public JSONObject genJsonObject(JSONObject obj) throws JSONException
    {
        obj.put("OFFSET", offset);
        obj.put("COUNT", count);

        return obj;
    }
}
