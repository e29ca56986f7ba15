/*
 * Holds fromId, articleId and count for fetching article replies; the ids default to -1.
 */
package index.chat.dataAgent.core.requestParam;

public class GetArticleReplyRequestParam {

	public int fromId = -1, articleId = -1, count = 0;

    public GetArticleReplyRequestParam(int fromId, int articleId, int count) {
        this.fromId = fromId;
        this.articleId = articleId;
        this.count = count;
    }
}
