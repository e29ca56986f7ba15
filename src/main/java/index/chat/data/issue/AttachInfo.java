/*
 * Describes one attachment from server data: its kind, resolved from a type string, and its URL.
 */
package index.chat.data.issue;

import java.io.Serializable;

public class AttachInfo implements Serializable {
    public AttachType type = null;
    public String url = null;
    
    public AttachInfo(String type, String url) {
        this.type = fetchAttachType(type);
        this.url = url;
    }
    
    /**
     * Matches the server string, so "ORIIMAGE" gives ORI_IMAGE; an unknown string yields null, and
     * a null string throws NullPointerException.
     */
    private AttachType fetchAttachType(String type) {
        if (type.equals(AttachType.YOUTUBE.toString())) return AttachType.YOUTUBE;
        else if (type.equals(AttachType.IMAGE.toString())) return AttachType.IMAGE;
        else if (type.equals(AttachType.ORI_IMAGE.toString())) return AttachType.ORI_IMAGE;
        else if (type.equals(AttachType.ORI_YOUTUBE.toString())) return AttachType.ORI_YOUTUBE;
        else return null;
    }
}
