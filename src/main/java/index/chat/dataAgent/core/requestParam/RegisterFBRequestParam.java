/*
 * Holds the company id, user id, display name and photo string for a registration through
 * Facebook.
 */
package index.chat.dataAgent.core.requestParam;

public class RegisterFBRequestParam {

	public int appCompanyId = -1;
	public String userId = null;
	public String name = null;
	public String photo = null;

    public RegisterFBRequestParam(int appCompanyId, String userId, String name, String photo) {
    	this.appCompanyId = appCompanyId;
        this.userId = userId;
        this.name = name;
        this.photo = photo;
    }
}
