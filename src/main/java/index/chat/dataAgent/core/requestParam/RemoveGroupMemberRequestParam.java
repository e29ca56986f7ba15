/*
 * Pairs a group id with the id of the member to remove from it.
 */
package index.chat.dataAgent.core.requestParam;

public class RemoveGroupMemberRequestParam {

	public int groupId = -1;
	public int memberId = -1;

    public RemoveGroupMemberRequestParam(int groupId, int memberId) {
    	this.groupId = groupId;
        this.memberId = memberId;
    }
}
