package index.chat.dataAgent.core.requestParam;

import org.json.JSONException;
import org.json.JSONObject;

public class GetSelfVoucherListRP {
    public int offset = 0; 
    public int count = 0; 

    public GetSelfVoucherListRP(int offset, int count) {
        this.offset = offset;
        this.count = count;
    }
    /**
     * create json object of get self voucher list request param
     * 
     * @throws JSONException
     */
    public JSONObject genJsonObject(JSONObject obj) throws JSONException
    {
        obj.put("OFFSET", offset); 
        obj.put("COUNT", count);
        return obj;
    }
}
