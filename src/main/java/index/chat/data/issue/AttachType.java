/*
 * Lists attachment kinds for posts and replies with their server strings; the ORI_ kinds drop the
 * underscore, so ORI_YOUTUBE reads as "ORIYOUTUBE".
 */
package index.chat.data.issue;

/** 動態/回應的附件類別 */
public enum AttachType {
	    YOUTUBE("YOUTUBE"),
	    IMAGE("IMAGE"),
	    ORI_YOUTUBE("ORIYOUTUBE"),
	    ORI_IMAGE("ORIIMAGE");

	    private final String type;

	    AttachType(String type) {
	        this.type = type;
	    }

	    public boolean equalsName(String controlType) {
	        if (controlType == null) 
	        	return false;
	        else 
	        	return type.equals(controlType);
	    }

	    @Override
	    public String toString() {
	        return type;
	    }
}
