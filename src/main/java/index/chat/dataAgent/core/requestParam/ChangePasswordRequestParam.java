package index.chat.dataAgent.core.requestParam;

/**
 * Carries the old password, the new one and its confirmation for a password change.
 */
public class ChangePasswordRequestParam {

	/**
	 * All three fields are stored as given, nulls included. The constructor checks nothing.
	 */
	public String oldPwd = null;
	public String newPwd = null;
	public String confirmPwd = null;

    public ChangePasswordRequestParam(String oldPwd, String newPwd, String confirmPwd) {
        this.oldPwd = oldPwd;
        this.newPwd = newPwd;
        this.confirmPwd = confirmPwd;
    }
}
