/*
 * Holds a file picked for attaching to an article: its path, its type string and its AttachType,
 * which the constructor takes first.
 */
package index.chat.data.issue;

public class ArticleAttachData {
    public String filePath = null;
    public String fileType = null;
    public AttachType attachType = null;
    
    public ArticleAttachData(AttachType attachType, String path, String type) {
        this.filePath = path;
        this.fileType = type;
        this.attachType = attachType;
    }
}
