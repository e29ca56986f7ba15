/*
 * Holds the type string and target id of an invitation being refused.
 */
package index.chat.dataAgent.core.requestParam;

public class RefuseInviteRequestParam {

	public String type = null;
	public int tarId = -1;

    public RefuseInviteRequestParam(String type, int tarId) {
        this.type = type;
        this.tarId = tarId;
    }
}
