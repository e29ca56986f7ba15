/*
 * Holds the name, description, avatar string and member user ids for creating a group. Every value
 * is stored as passed, with no encoding or checks.
 */
package index.chat.dataAgent.core.requestParam;

import java.util.List;

public class CreateGroupRequestParam {

	public String groupName = null;
	public String groupDescription = null;
	public String groupAvatar = null;
	public List<Integer> users = null;
	
    public CreateGroupRequestParam(String groupName, String groupDescription, String groupAvatar, List<Integer> users) {
        this.groupName = groupName;
        this.groupDescription = groupDescription;
        
        // The avatar is assigned after the user list, but the order has no effect.
        this.users = users;
        this.groupAvatar = groupAvatar;
    }
}
