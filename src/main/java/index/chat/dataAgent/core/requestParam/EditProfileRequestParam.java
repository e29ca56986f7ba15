/*
 * Holds the editable profile fields, including gender as an int defaulting to -1 and an allowquery
 * flag. Values are stored without checks.
 */
package index.chat.dataAgent.core.requestParam;

public class EditProfileRequestParam {

	public String name = null;
	public String mobile = null;
	public int gender = -1;
	public String nickname = null;

	public String dest = null;
	public String country = null;
	public String hometown = null;
	public String workplace = null;
	public String company = null;
	public String status = null;
	public boolean allowquery = false;

    /**
     * Parameter order (name, gender, nickname, mobile, …) differs from the field order, so
     * positional arguments must follow this signature.
     */
    public EditProfileRequestParam(String name, int gender, String nickname, String mobile, String dest, String country, String hometown, String workplace, String company, String status, boolean allowquery) {
        this.name = name;
        this.mobile = mobile;
        this.gender = gender;
        this.nickname = nickname;
        this.dest = dest;
        this.country = country;
        this.hometown = hometown;
        this.workplace = workplace;
        this.company = company;
        this.status = status;
        this.allowquery = allowquery;
    }
}
