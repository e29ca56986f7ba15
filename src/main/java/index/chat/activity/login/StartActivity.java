/*
 * Launch screen that decides where the app goes at start-up. onResume calls checkPermission, which
 * asks for the notification permission on API 33+ or the storage permissions on API 23–32. Once
 * the permission is granted, or if it is already held, a first install shows a language picker,
 * and other starts go straight to startEECLogin. With a stored token, the session is checked and,
 * if needed, renewed with stored credentials; article categories and friends then load in a chain
 * of callbacks before MainActivity opens. Without a token, LoginActivity opens, and failures along
 * the chain show a toast and finish this screen.
 */
package index.chat.activity.login;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import index.chat.R;
import index.chat.activity.MainActivity;
import index.chat.app.EECApplication;
import index.chat.base.BaseActivity;
import index.chat.base.PreferenceMgr;
import index.chat.base.ResourceCenter;
import index.chat.data.LanguageType;
import index.chat.data.LoginInfo;
import index.chat.data.OtherLoginType;
import index.chat.data.chat.Group;
import index.chat.data.chat.User;
import index.chat.data.issue.ArticleCate;
import index.chat.dataAgent.ArticleDataAgent;
import index.chat.dataAgent.LoginDataAgent;
import index.chat.dataAgent.core.EECError;
import index.chat.dataAgent.core.requestParam.LoginRequestParam;
import index.chat.service.DataService;
import index.chat.service.EventService;
import index.chat.widget.dialog.EECDialog;
import index.chat.widget.dialog.EECDialogFactory;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StartActivity extends BaseActivity implements LoginDataAgent.LoginCallback, LoginDataAgent.GetFriendCallback, ArticleDataAgent.GetArticleCateCallback {

    /**
     * Request code used both for the storage pair and, on API 33 and later, for the notification
     * permission, so onRequestPermissionsResult handles both under this one case.
     */
    private final static int PERMISSIONS_REQUEST_READ_WRITE_STORAGE = 0;
    private final static int PERMISSIONS_REQUEST_POST_NOTIFICATION = 1;

    private final static int ID_LOGO = R.id.id_eec_logo_image;

    private ImageView mLogo = null;
    /**
     * Non-null only while the picker is shown, because the dismiss listener clears it; this keeps
     * showLanguagePickerDialog from stacking a second dialog when onResume runs again.
     */
    private EECDialog mLanguageDialog = null;
    /**
     * Latch read and set only by startEECLogin; once true it stays true for the life of this
     * activity.
     */
    private boolean mLoginStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_start);

        ResourceCenter.getInstance().setApplicationContext(getApplicationContext());

        mLogo = (ImageView) findViewById(ID_LOGO);

        // HashKey
        try {
            // Logs the Base64 form of a SHA digest of each signing certificate of the package
            // named here; lookup or digest failures are swallowed so start-up goes on.
            PackageInfo info = getPackageManager().getPackageInfo(
                    "index.chat",
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {
        } catch (NoSuchAlgorithmException e) {
        }
    }

    /**
     * Builds and shows the picker only when none is on screen. It has no close button and cannot
     * be cancelled by back or an outside touch, so one of the two language entries must be tapped
     * to continue.
     */
    private void showLanguagePickerDialog() {
        if (mLanguageDialog == null) {
            View view = getLayoutInflater().inflate(R.layout.widget_setting_language_dialog, null);
            TextView zhTV = (TextView) view.findViewById(R.id.id_widget_setting_language_dialog_zh);
            TextView inTV = (TextView) view.findViewById(R.id.id_widget_setting_language_dialog_in);

            View.OnClickListener click = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int id = v.getId();

                    // The dialog is dismissed before the language switch, and its dismiss listener
                    // clears mLanguageDialog.
                    mLanguageDialog.dismiss();
                    if (id == R.id.id_widget_setting_language_dialog_zh) {
                        handleChangeLanguage("zh", "TW", LanguageType.ZH);
                    } else if (id == R.id.id_widget_setting_language_dialog_in) {
                        handleChangeLanguage("in", "ID", LanguageType.IN);
                    } else {
                        handleChangeLanguage("zh", "TW", LanguageType.ZH);
                    }
                }
            };

            zhTV.setOnClickListener(click);
            inTV.setOnClickListener(click);

            mLanguageDialog = EECDialogFactory.createDialog(mContext, view, mContext.getResources().getString(R.string.setting_language_picker_title));
            mLanguageDialog.setCloseBtnVisible(View.INVISIBLE);
            mLanguageDialog.setCancelable(false);
            mLanguageDialog.setCanceledOnTouchOutside(false);
            mLanguageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mLanguageDialog = null;
                }
            });
            mLanguageDialog.show();
        }
    }

    /**
     * Deletes each entry directly inside the e-book save directory, but only while the
     * first-install flag is still set. It is called only after a grant in
     * onRequestPermissionsResult, and startEECLogin clears the flag, so later starts skip this.
     */
    private void cleanEBookFile() {
        // 首次安裝時清除電子書下載目錄中的檔案
        if (PreferenceMgr.getInstance(mContext).isFirstTimeInstall()) {
            File path = new File(ResourceCenter.getInstance().getEBookSavePath());

            if (path.isDirectory()) {
                String[] children = path.list();
                for (int i = 0; i < children.length; i++) {
                    new File(path, children[i]).delete();
                }
            }
        }
    }

    /**
     * Switches the app locale by writing the new Locale into the base context's resource
     * configuration, records the matching LanguageType in ResourceCenter, then goes on to
     * startEECLogin; for example, the in entry gives Locale in_ID with LanguageType.IN.
     */
    private void handleChangeLanguage(String language, String country, LanguageType languageType) {
        // 設定語系
        Locale current = Locale.getDefault();
        Locale locale = new Locale(language, country);

        current.getLanguage();
        // update app use language
        Configuration configuration = getBaseContext().getResources().getConfiguration();
        configuration.locale = locale;
        getBaseContext().getResources().updateConfiguration(configuration, getBaseContext().getResources().getDisplayMetrics());

        ResourceCenter.getInstance().setLanguageType(languageType);
        startEECLogin();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case PERMISSIONS_REQUEST_READ_WRITE_STORAGE: {
                // On API 33+ the request held only the notification permission, so only the first
                // result is checked; below that, both storage results must be granted. An empty
                // result array, as when the request is interrupted, counts as a denial and
                // finishes the activity.
                if (Build.VERSION.SDK_INT >= 33) {
                    if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                        cleanEBookFile();
                        if (PreferenceMgr.getInstance(mContext).isFirstTimeInstall()) {
                            // 彈出language picker

                            showLanguagePickerDialog();
                        } else {
                            startEECLogin();
                        }
                    } else {
                        finish();
                    }
                } else {
                    if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                        cleanEBookFile();
                        if (PreferenceMgr.getInstance(mContext).isFirstTimeInstall()) {
                            // 彈出language picker

                            showLanguagePickerDialog();
                        } else {
                            startEECLogin();
                        }
                    } else {
                        finish();
                    }
                }
            }
        }
    }

    /**
     * Called from every onResume. Chooses which runtime permission to ask for by API level:
     * notification on 33+, storage on 23–32, nothing below 23. If it is already held, the flow
     * goes straight to the picker or login; otherwise the answer arrives in
     * onRequestPermissionsResult.
     */
    private void checkPermission() {
        PackageManager pm = mContext.getPackageManager();

        try {
            pm.getPackageInfo(mContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (Build.VERSION.SDK_INT >= 33) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERMISSIONS_REQUEST_READ_WRITE_STORAGE);
            } else {
                if (PreferenceMgr.getInstance(mContext).isFirstTimeInstall()) {
                    // 彈出language picker
                    showLanguagePickerDialog();
                } else {
                    startEECLogin();
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only WRITE_EXTERNAL_STORAGE is checked, but both read and write are requested, so
            // the result handler can require both.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_READ_WRITE_STORAGE);
            } else {
                if (PreferenceMgr.getInstance(mContext).isFirstTimeInstall()) {
                    // 彈出language picker
                    showLanguagePickerDialog();
                } else {
                    startEECLogin();
                }
            }
        } else {
            if (PreferenceMgr.getInstance(mContext).isFirstTimeInstall()) {
                // 彈出language picker
                showLanguagePickerDialog();
            } else {
                startEECLogin();
            }
        }

    }

    private void resizeLogo() {
        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) mLogo.getLayoutParams();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        resizeLogo();
        checkPermission();
    }

    /**
     * Clears the first-install flag, so later starts skip the picker and e-book cleanup, then
     * branches on the stored token: a token means checkTokenStatus, and no token means
     * LoginActivity.
     */
    private void startEECLogin() {
        // The result handler and the following onResume can both reach this point; run it once.
        if (mLoginStarted) {
            return;
        }
        mLoginStarted = true;

        if (PreferenceMgr.getInstance(mContext).isFirstTimeInstall()) {
            PreferenceMgr.getInstance(mContext).markNotFirstTimeInstall();
        }

        if (PreferenceMgr.getInstance(mContext).getToken() != null) {
            checkTokenStatus();
        } else {
            startLoginActivity();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Opens MainActivity and finishes this screen; reached from onGetFriendCallback at the end of
     * the preload chain.
     */
    public void startMainActivity() {
        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    public void startLoginActivity() {
        Intent intent = new Intent();
        intent.setClass(this, LoginActivity.class);
        startActivity(intent);

        // runOnUiThread runs the finish at once when already on the main thread and posts it
        // otherwise, so this can be called from a data callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    /**
     * Asks the server about the stored token's session. A current session goes to preloadData;
     * expired, another-device or error results log in again through handleLogin. If the user id is
     * -1 or the token is null, no request is made and the screen stays as it is.
     */
    private void checkTokenStatus() {
        int userID = PreferenceMgr.getInstance(mContext).getUserId();
        String token = PreferenceMgr.getInstance(mContext).getToken();
        if (userID != -1 && token != null) {
            Log.d("test", "call isOtherLogin  checkTokenStatus");
            DataService.getInstance(mContext).isOtherLogin(token, new LoginDataAgent.IsOtherLoginCallback() {
                @Override
                public void onIsOtherLoginResult(OtherLoginType result) {
                    if (result.equals(OtherLoginType.EXPIRE)) {
                        // not login yet
                        handleLogin();
                    } else if (result.equals(OtherLoginType.CURRENTSESSION)) {
                        // already login
                        preloadData();
                    } else if (result.equals(OtherLoginType.OTHERLOGIN)) {
                        // other machine login
                        // handle re-login
                        handleLogin();
                    }
                }

                @Override
                public void onIsOtherLoginError(EECError error) {
                    handleLogin();
                }
            });
        }
    }

    /**
     * Logs in again with the account and password saved in preferences and the app company id; for
     * a Facebook account, the saved account string is sent in both fields. The result arrives in
     * onLoginOK or onLoginError.
     */
    private void handleLogin() {
        boolean isFb = PreferenceMgr.getInstance(mContext).getIsFb();
        int companyID = ResourceCenter.getInstance().getAppCompanyID();

        String email = PreferenceMgr.getInstance(mContext).getAccount();
        String pwd = PreferenceMgr.getInstance(mContext).getUserPassword();

        if (isFb) {
            LoginRequestParam param = new LoginRequestParam(email, email, companyID);
            DataService.getInstance(mContext).loginFB(param, StartActivity.this);
        } else {
            LoginRequestParam param = new LoginRequestParam(email, pwd, companyID);
            DataService.getInstance(mContext).login(param, StartActivity.this);
        }
    }

    @Override
    public void onLoginOK(LoginInfo info) {
        // Success continues the same preload chain as an already valid session.
        Log.d("StartActivity", "token:" + info);
        preloadData();
    }

    /**
     * First step of the preload chain: article categories here, then friends in
     * onGetArticleCateOK, then MainActivity in onGetFriendCallback.
     */
    private void preloadData() {
        DataService.getInstance(mContext).getArticleCate(StartActivity.this);
    }

    @Override
    public void onLoginError(LoginRequestParam loginRequestParam, EECError error) {
        // Shows the server message after the login error hint, closes this screen and logs out
        // through the application.
        Toast.makeText(mContext, mContext.getResources().getString(R.string.hint_login_error) + error.errMsg, Toast.LENGTH_LONG).show();
        finish();
        ((EECApplication) getApplication()).doLogout();
    }

    @Override
    public void onGetFriendCallback(List<User> members, List<Group> groups) {
        startMainActivity();
    }

    @Override
    public void onGetFriendError(EECError error) {
        Toast.makeText(mContext, mContext.getResources().getString(R.string.gen_create_system_obj_error), Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public void onGetArticleCateOK(ArrayList<ArticleCate> categories) {
        // 登入成功時紀錄文件分類
        ResourceCenter.getInstance().setArticleCategory(categories);
        // Friends load next, and event receiving starts at the same time without waiting for the
        // friend result.
        DataService.getInstance(mContext).getFriends(this);
        // 開始持續接收事件
        EventService.getInstance(mContext).startGetEvent();
    }

    @Override
    public void onGetArticleCateError(EECError error) {
        Toast.makeText(mContext, mContext.getResources().getString(R.string.gen_create_system_obj_error), Toast.LENGTH_LONG).show();
        finish();
    }
}
