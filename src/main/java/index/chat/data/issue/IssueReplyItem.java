/*
 * Pairs a reply with the index of the article it belongs to, both given to the constructor.
 */
package index.chat.data.issue;

import java.io.Serializable;

/**
 * 動態時間軸 - 動態回覆與其索引
 */
public class IssueReplyItem implements Serializable {

    public IssueReply issueReply; //動態的回覆
    public int issueIndex; //動態的索引值
    
    public IssueReplyItem(IssueReply issueReply, int issueIndex) {
        this.issueReply = issueReply;
        this.issueIndex = issueIndex;
    }
}
