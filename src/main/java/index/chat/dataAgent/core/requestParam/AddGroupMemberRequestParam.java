/*
 * Holds a group id and the user ids to add to that group; the list reference is stored as passed.
 */
package index.chat.dataAgent.core.requestParam;

import java.util.List;

public class AddGroupMemberRequestParam {

	public int groupId = -1;
	public List<Integer> users = null;
    public AddGroupMemberRequestParam(int groupId, List<Integer> users) {
    	this.groupId = groupId;
        this.users = users;
    }
}
