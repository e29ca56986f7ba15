/*
 * Carries the first-stage registration inputs set at construction, plus a member flag and member
 * details. The flag stays false and the details stay null until setMemberStatus and setMemberInfo
 * are called.
 */
package index.chat.data.register;

import java.io.Serializable;
import java.util.Date;

/**
 * 第一階段驗證的 參數內容
 */
public class PreRegisterInfo implements Serializable {

	public String arcNumber;
	public Date birthday;
	public String mobile;

	private boolean isMember = false;
	private PreRegisterIsMember memberInfo = null;

	public PreRegisterInfo(String arcNumber, Date birthday, String mobile) {
		this.arcNumber = arcNumber;
		this.birthday = birthday;
		this.mobile = mobile;
	}

	public void setMemberStatus(boolean isMember) {
		this.isMember = isMember;
	}

	public boolean isMember() {
		return this.isMember;
	}

	/**
	 * The two setters are independent: setting the details does not change the member flag.
	 */
	public void setMemberInfo(PreRegisterIsMember info) {
		this.memberInfo = info;
	}

	public PreRegisterIsMember getMemberInfo() {
		return this.memberInfo;
	}
}
