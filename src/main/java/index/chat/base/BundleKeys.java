package index.chat.base;

/**
 * Bundle用
 */
public class BundleKeys {

    //token string
    public static final String KEY_TOKEN = "token";

    //user id string
    public static final String KEY_USER_ID = "user_id";
}
