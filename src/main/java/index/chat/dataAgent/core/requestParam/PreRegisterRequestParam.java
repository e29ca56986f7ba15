/*
 * Holds the id, mobile number, company id and birthday for a pre-registration step.
 */
package index.chat.dataAgent.core.requestParam;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PreRegisterRequestParam {

	public String userId = null;
	public String mobile = null;
	public int appCompanyId = -1;
	public String birthday = null;

    public PreRegisterRequestParam(String memberId, Date birthday, String mobile, int appCompanyId) {
        this.userId = memberId;
        this.mobile = mobile;
        this.appCompanyId = appCompanyId;
        
        // Formats the Date as a four-digit year, two-digit month and two-digit day joined by
        // hyphens, in the device's default time zone; birthday must be non-null.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String dateStr = df.format(birthday);
        this.birthday = dateStr;
    }
}
