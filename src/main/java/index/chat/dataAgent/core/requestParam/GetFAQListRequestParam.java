/*
 * Holds a category id plus offset and count for paging through the FAQ list.
 */
package index.chat.dataAgent.core.requestParam;

public class GetFAQListRequestParam {

	public int categoryId = 0, offset = 0, count = 0;

    public GetFAQListRequestParam(int categoryId, int offset, int count) {
    	this.categoryId = categoryId;
        this.offset = offset;
        this.count = count;
    }
}
