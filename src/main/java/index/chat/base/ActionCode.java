package index.chat.base;

/**
 * Action Codes
 */
public class ActionCode {

    //改變 App 全域語系
    public static final String ACTION_CHANGE_LANGUAGE = "action.changelanguage";

    /**
     * Receivers of this broadcast react to a logout.
     */
    public static final String ACTION_LOGOUT = "action.logout";
}
