/*
 * Pairs a group id with the new group name.
 */
package index.chat.dataAgent.core.requestParam;

public class EditGroupNameRequestParam {

	public int groupId = -1;
	public String name = null;

    public EditGroupNameRequestParam(int groupId, String name) {
    	this.groupId = groupId;
        this.name = name;
    }
}
