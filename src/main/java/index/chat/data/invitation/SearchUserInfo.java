/*
 * Holds one friend-search filter: the keyword and which user attribute it applies to; both stay
 * null until a caller sets them.
 */
package index.chat.data.invitation;

import java.io.Serializable;

/**
 * 邀請好友 - Data Model - 搜尋過濾條件
 */
public class SearchUserInfo implements Serializable {
    public SearchUserKeywordType keywordType = null; //搜尋user的型態
    public String keyword = null; //關鍵字
    
    public SearchUserInfo() {

    }

    @Override
    public String toString() {
        return "[SearchUserInfo] keywordType = " + keywordType.toString() + " keyword = " + keyword;
    }
}
