/*
 * Holds the login account, password and company id. A company id of -1 is replaced by a default.
 */
package index.chat.dataAgent.core.requestParam;

import index.chat.data.AppCompany;

public class LoginRequestParam {

	public String account = null;
	public String password = null;
	public int appCompanyId = -1;

	public LoginRequestParam(String account, String password, int appCompanyId) {
		this.account = account;
		this.password = password;
		// Since -1 is the marker for "not given", passing 3 keeps 3, while passing -1 stores
		// AppCompany.EEC.getValue().
		if (appCompanyId != -1) {
			this.appCompanyId = appCompanyId;
		} else {
			this.appCompanyId = AppCompany.EEC.getValue();
		}
	}

}
