/*
 * Bundles an article search: the keyword and the chosen ArticleCate, either of which may be null.
 */
package index.chat.data.issue;

import java.io.Serializable;

public class IssueSearchInfo implements Serializable {
    public String keyword = null; //關鍵字
    public ArticleCate category = null; //何種類別
    
    public IssueSearchInfo(String keyword, ArticleCate category) {
        this.category = category;
        this.keyword = keyword;
    }
}
