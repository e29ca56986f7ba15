/*
 * Reads paging counters from a JSON object, defaulting each missing key to 0; the key "items"
 * fills total and "pageNumbers" fills totalPage. For example, {"page":2,"items":45} gives page 2
 * and total 45, with the other two fields 0.
 */
package index.chat.data;

import org.json.JSONException;
import org.json.JSONObject;

public class Paging
{
        public int page = 0;
        public int pageItems = 0;
        public int total = 0;
        public int totalPage = 0;

        public Paging(JSONObject paging) throws JSONException
        {
            // A key that is present but not numeric makes getInt throw JSONException.
            this.page = paging.has("page")? paging.getInt("page"):0;
            this.pageItems = paging.has("pageItems")? paging.getInt("pageItems"):0;
            this.total = paging.has("items")? paging.getInt("items"):0;
            this.totalPage = paging.has("pageNumbers")? paging.getInt("pageNumbers"):0;
        }

        public Paging()
        {
        }
}
