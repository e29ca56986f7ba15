/*
 * Holds a category, a search keyword, and offset and count for paging article search results.
 */
package index.chat.dataAgent.core.requestParam;

public class SearchArticleRequestParam {
    public String category = null;
    public String keyword = null;
    public int offset = 0, count = 0;

    public SearchArticleRequestParam(String category, String keyword, int offset, int count) {
        this.category = category;
        this.keyword = keyword;
        this.offset = offset;
        this.count = count;
    }
}
