/*
 * Holds a search keyword, its keyword type, and offset and count for paging user search results.
 */
package index.chat.dataAgent.core.requestParam;

import index.chat.data.invitation.SearchUserKeywordType;

public class SearchUserRequestParam {

	public String keyword = null;
	/**
	 * Has no initializer, so it stays null only if null is passed; the constructor always assigns
	 * it from its type argument.
	 */
	public SearchUserKeywordType keywordType;
	public int offset = 0, count = 0;

    public SearchUserRequestParam(String keyword, SearchUserKeywordType type, int offset, int count) {
        this.keyword = keyword;
        this.keywordType = type;
        this.offset = offset;
        this.count = count;
    }
}
