/*
 * Pairs a group id with the new description text in dest.
 */
package index.chat.dataAgent.core.requestParam;

public class EditGroupDescRequestParam {

	public int groupId = -1;
	public String dest = null;

    public EditGroupDescRequestParam(int groupId, String dest) {
    	this.groupId = groupId;
        this.dest = dest;
    }
}
