/*
 * Holds the account, user name, birthday string and company id used to request a password reset.
 */
package index.chat.dataAgent.core.requestParam;

public class ResetPasswordRequestParam {

	public String account = null;
	public String username = null;
	public String birthday = null;
	public int appCompanyId = -1;
	

    public ResetPasswordRequestParam(String account, String username, String birthday, int appCompanyId) {
        this.account = account;
        this.username = username;
        this.birthday = birthday;
        this.appCompanyId = appCompanyId;
    }
}
