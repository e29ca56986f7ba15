/*
 * Holds one timeline message: author name, date, text and its index, all set once by the
 * constructor.
 */
package index.chat.data.issue;

import java.util.Date;

/**
 * 動態時間軸 - Data Model  
 */
public class IssueMsg {

    public String author; //人名
    public Date date; //日期
    public String content; //內容
    public int index; //id
    
  
    public IssueMsg(String author, Date date, String content, int index) {
        this.author = author;
        this.date = date;
        this.content = content;
        this.index = index;
    }
}
