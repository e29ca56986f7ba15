/*
 * Holds a question id plus offset and count for paging through its Q&A entries.
 */
package index.chat.dataAgent.core.requestParam;

public class GetQAListRequestParam {

	public int questionId = 0, offset = 0, count = 0;

    public GetQAListRequestParam(int questionId, int offset, int count) {
    	this.questionId = questionId;
        this.offset = offset;
        this.count = count;
    }
}
