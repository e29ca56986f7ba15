/*
 * Holds a category plus offset and count for paging through an article list.
 */
package index.chat.dataAgent.core.requestParam;

public class GetArticleListRequestParam {

	public String category = null;
	public int offset = 0, count = 0;

    public GetArticleListRequestParam(String category, int offset, int count) {
    	this.category = category;
        this.offset = offset;
        this.count = count;
    }
}
