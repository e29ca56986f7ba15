/*
 * Pairs a user id with the new name to set for that user.
 */
package index.chat.dataAgent.core.requestParam;

public class EditUserNameRequestParam {

	public int userId = -1;
	public String name = null;

    public EditUserNameRequestParam(int userId, String name) {
    	this.userId = userId;
        this.name = name;
    }
}
