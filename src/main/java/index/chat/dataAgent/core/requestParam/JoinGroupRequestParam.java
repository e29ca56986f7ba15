/*
 * Holds only the id of the group to join.
 */
package index.chat.dataAgent.core.requestParam;

public class JoinGroupRequestParam {

	public int groupId = -1;

    public JoinGroupRequestParam(int groupId) {
    	this.groupId = groupId;
    }
}
