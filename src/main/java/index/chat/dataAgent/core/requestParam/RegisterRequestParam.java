/*
 * Holds the full set of sign-up fields: company id, credentials, name, gender as an int, contact
 * details and profile strings. Every value is stored exactly as passed.
 */
package index.chat.dataAgent.core.requestParam;

public class RegisterRequestParam {

	public int appCompanyId = -1;
	public String userId = null;
	public String password = null;
	public String name = null;
	public int gender = -1;
	public String mobile = null;
	public String birthday = null;
	public String nickname = null;
	public String dest = null;

	public String country = null;
	public String hometown = null;
	public String workplace = null;
	public String company = null;

	/**
	 * Unlike the pre-registration parameters, birthday arrives here as an already formatted string
	 * and is not checked.
	 */
	public RegisterRequestParam(int appCompanyId, String userId, String password, String name, int gender,
			String mobile, String birthday, String nickname, String dest,
			String country, String hometown, String workplace, String company) {
		this.appCompanyId = appCompanyId;
		this.userId = userId;
		this.password = password;
		this.name = name;
		this.gender = gender;
		this.mobile = mobile;
		this.birthday = birthday;
		this.nickname = nickname;
		this.dest = dest;
		this.country = country;
		this.hometown = hometown;
		this.workplace = workplace;
		this.company = company;
	}

}
