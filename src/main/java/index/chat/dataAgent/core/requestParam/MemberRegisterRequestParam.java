/*
 * Holds the account, profile and company details for member registration. Each value is stored as
 * passed; birthday is kept as a string here.
 */
package index.chat.dataAgent.core.requestParam;

public class MemberRegisterRequestParam {

	public int appCompanyId = -1;
	public String userId = null;
	public String password = null;
	public String mobile = null;
	public String birthday = null;
	public String nickname = null;
	public String dest = null;
	public String country = null;
	public String hometown = null;
	public String workplace = null;
	public String company = null;

    /**
     * The constructor always overwrites the -1 default of appCompanyId with its argument.
     */
    public MemberRegisterRequestParam(int appCompanyId, String userId, String password, int gender,
			String mobile, String birthday, String nickname, String dest,
			String country, String hometown, String workplace, String company) {
    	this.appCompanyId = appCompanyId;
        this.userId = userId;
        this.password = password;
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
