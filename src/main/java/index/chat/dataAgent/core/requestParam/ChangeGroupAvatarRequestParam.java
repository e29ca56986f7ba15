/*
 * Pairs a group id with a file path for a group avatar change request.
 */
package index.chat.dataAgent.core.requestParam;

public class ChangeGroupAvatarRequestParam {
	public int groupId = -1;
	public String filePath = null;
    public ChangeGroupAvatarRequestParam(int groupId, String filePath) {
    	this.groupId = groupId;
        this.filePath = filePath;
    }
}
