/*
 * Holds eight strings for a self-info edit request: name, arcNo, birthday, arcDate, mobile and
 * three picture strings. Dates are kept as strings, with no parsing or format check here.
 */
package index.chat.dataAgent.core.requestParam;

public class EditSelfArcInfoRequestParam {
	public String name = null;
	public String arcNo = null;
	public String birthday = null;
	public String arcDate = null; 
	public String mobile = null;
	public String arcPic = null;
	public String userPic = null; 
	public String arcBackPic = null;

    public EditSelfArcInfoRequestParam(String name, String arcNo, String birthday, String arcDate, String mobile, String arcPic, String userPic, String arcBackPic) {
        this.name = name;
        
        this.arcNo = arcNo;
        this.birthday = birthday;
        this.arcDate = arcDate;
        this.mobile = mobile;
        
        this.arcPic = arcPic;
        this.userPic = userPic;
        this.arcBackPic = arcBackPic;
    }
}
