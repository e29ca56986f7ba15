package index.chat.base;

import android.content.Context;
import android.content.SharedPreferences;

import index.chat.data.LanguageType;

/**
 * Process-wide wrapper around the "index_preference" SharedPreferences file: the login session,
 * the app language, the avatar and the first-install flag. BaseActivity listens on the same file
 * and restarts itself when "key_language" changes.
 */
public class PreferenceMgr {

    private static final String PREFERENCE_NAME = "index_preference";

    /**
     * These strings are the stored keys. Renaming one drops the value saved under the old name.
     */
    private static final String KEY_LANGUAGE = "key_language";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_ACCOUNT = "account";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_IS_FB = "is_fb";
    private static final String KEY_REMIT_UUID = "remit_uuid";
    private static final String KEY_USER_AVATAR = "user_avatar";
    private static final String KEY_FIRST_TIME_INSTALL = "first_time_install";

    /**
     * One instance per process, created on first use.
     */
    private static PreferenceMgr mInstance = null;
    private Context mContext = null;

    private PreferenceMgr() {
    }

    /**
     * The argument may be null. The file is always read through the application context that
     * ResourceCenter holds; the argument is only kept as a fallback while ResourceCenter has none.
     */
    public static PreferenceMgr getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new PreferenceMgr();
        }
        // Only the first non-null context is kept, and later arguments are ignored. The
        // application context is kept, so no Activity is held.
        if (mInstance.mContext == null && context != null) {
            mInstance.mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
        return mInstance;
    }

    /**
     * ResourceCenter's context is checked on every call. If it has none and no context was ever
     * passed to getInstance, the next line throws NullPointerException.
     */
    private SharedPreferences getPreferences() {
        Context context = ResourceCenter.getInstance().getApplicationContext();
        if (context == null) {
            context = mContext;
        }
        // Mode 0 is Context.MODE_PRIVATE.
        return context.getSharedPreferences(PREFERENCE_NAME, 0);
    }

    /**
     * A null value removes the key, so the getter gives its default again.
     */
    private void putString(String key, String value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        // commit writes to disk before it returns, on the calling thread. Its result is not
        // checked.
        editor.commit();
    }

    public String getToken() {
        return getPreferences().getString(KEY_TOKEN, null);
    }

    public void setToken(String token) {
        putString(KEY_TOKEN, token);
    }

    /**
     * -1 means nobody is logged in.
     */
    public int getUserId() {
        return getPreferences().getInt(KEY_USER_ID, -1);
    }

    public void setUserId(int userId) {
        // As with the string setters, this writes synchronously through commit.
        getPreferences().edit().putInt(KEY_USER_ID, userId).commit();
    }

    public String getAccount() {
        return getPreferences().getString(KEY_ACCOUNT, null);
    }

    public void setAccount(String account) {
        putString(KEY_ACCOUNT, account);
    }

    public String getUserPassword() {
        return getPreferences().getString(KEY_PASSWORD, null);
    }

    public void setUserPassword(String password) {
        putString(KEY_PASSWORD, password);
    }

    public boolean getIsFb() {
        return getPreferences().getBoolean(KEY_IS_FB, false);
    }

    public void setISFb(boolean isFb) {
        getPreferences().edit().putBoolean(KEY_IS_FB, isFb).commit();
    }

    public String getRemitUUID() {
        return getPreferences().getString(KEY_REMIT_UUID, null);
    }

    public void setRemitUUID(String remitUUID) {
        putString(KEY_REMIT_UUID, remitUUID);
    }

    public String getUserAvatar() {
        return getPreferences().getString(KEY_USER_AVATAR, null);
    }

    public void setUserAvatar(String avatar) {
        putString(KEY_USER_AVATAR, avatar);
    }

    /**
     * Never null: "in" or "zh" (LanguageType.toString()), "zh" until a language is chosen.
     */
    public String getLanguage() {
        return getPreferences().getString(KEY_LANGUAGE, LanguageType.ZH.toString());
    }

    /**
     * Writing a different value fires BaseActivity's restart; a null type is ignored.
     */
    public void setLanguage(LanguageType type) {
        if (type != null) {
            putString(KEY_LANGUAGE, type.toString());
        }
    }

    public boolean isFirstTimeInstall() {
        // Stays true until markNotFirstTimeInstall runs. Clearing the app's data makes it true
        // again.
        return getPreferences().getBoolean(KEY_FIRST_TIME_INSTALL, true);
    }

    public void markNotFirstTimeInstall() {
        getPreferences().edit().putBoolean(KEY_FIRST_TIME_INSTALL, false).commit();
    }
}
