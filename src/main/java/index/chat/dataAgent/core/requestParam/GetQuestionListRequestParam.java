/*
 * Holds paging values and a sort order for a question list request.
 */
package index.chat.dataAgent.core.requestParam;

import index.chat.data.customservice.OrderSortType;

public class GetQuestionListRequestParam {
	public int offset = 0, count = 0; 
	public String orderType = null;
	
    public GetQuestionListRequestParam(int offset, int count, OrderSortType orderType) {
        this.offset = offset;
        this.count = count;
        // The enum is reduced to its string value at construction, so orderType must be non-null
        // or this call throws.
        this.orderType = orderType.getValue();
    }
}
