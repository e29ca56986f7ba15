/*
 * Presents the settings menu: rows for language, FAQ, version information and notifications, each
 * dispatched from onClick. FAQ and notifications open FAQActivity and NotifySettingActivity.
 * Version and language open dialogs held in fields that their dismiss listeners reset to null,
 * which stops a second dialog from opening while one is shown. Choosing a language closes this
 * screen and, 600 ms later, broadcasts action "action.changelanguage" with a LocalChangeData
 * extra.
 */
package index.chat.activity.setting;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import index.chat.R;
import index.chat.base.EECFullScreenActivity;
import index.chat.base.ResourceCenter;
import index.chat.data.LanguageType;
import index.chat.data.setting.LocalChangeData;
import index.chat.widget.dialog.EECDialog;
import index.chat.widget.dialog.EECDialogFactory;

public class SettingActivity extends EECFullScreenActivity implements View.OnClickListener {


    private static final int ID_LANGUAGE_DOCK = R.id.id_setting_language_dock;
    private static final int ID_COMMON_PROBLEM_DOCK = R.id.id_setting_common_problem_dock;
    private static final int ID_VERSION_INFO_DOCK = R.id.id_setting_version_info_dock;
    private static final int ID_LANGUAGE_TEXT = R.id.id_setting_language_type;
    private static final int ID_NOTIFY_DOCK = R.id.id_setting_notification_switch_dock;

    private View mContentRootView;
    private RelativeLayout mLanguageDock;
    private RelativeLayout mCommonProblemDock;
    private RelativeLayout mVersionInfoDock;
    private TextView mLanguageText;
    private RelativeLayout mNotifyDock = null;
    /**
     * Non-null only while the dialog is showing; each dismiss listener clears its field.
     */
    private EECDialog mLanguageDialog = null;
    private EECDialog mVersionInfoDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    private void initView(){
        mLanguageDock = (RelativeLayout)mContentRootView.findViewById(ID_LANGUAGE_DOCK);
        mCommonProblemDock = (RelativeLayout)mContentRootView.findViewById(ID_COMMON_PROBLEM_DOCK);
        mVersionInfoDock = (RelativeLayout)mContentRootView.findViewById(ID_VERSION_INFO_DOCK);
        mLanguageText = (TextView)mContentRootView.findViewById(ID_LANGUAGE_TEXT);
        mNotifyDock = (RelativeLayout) mContentRootView.findViewById(ID_NOTIFY_DOCK);

        LanguageType appLanguage = ResourceCenter.getInstance().getAppCurrentLanguage();

        // Only ZH and IN get a label here; any other language keeps the text from the layout.
        if(appLanguage.equals(LanguageType.ZH)){
            mLanguageText.setText(mContext.getResources().getString(R.string.setting_zh_tw));
        }
        else if(appLanguage.equals(LanguageType.IN)){
            mLanguageText.setText(mContext.getResources().getString(R.string.setting_in));
        }
        mLanguageDock.setOnClickListener(this);
        mCommonProblemDock.setOnClickListener(this);
        mVersionInfoDock.setOnClickListener(this);
        mNotifyDock.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected View getContentView() {
        mContentRootView = getLayoutInflater().inflate(R.layout.layout_setting,null);
        return mContentRootView;
    }

    @Override
    protected String getEECTitle() {
        return getResources().getString(R.string.setting_title);
    }

    /**
     * Choosing Indonesian passes "in", "ID" and LanguageType.IN; the three values are copied into
     * a LocalChangeData when the delayed task runs.
     */
    private void handleChangeLanguage(String language,String country,LanguageType languageType){
        finish();

        // broadcast the locale change shortly after this screen has closed
        Handler handler = new Handler();
        // The no-argument Handler posts to the looper of the calling thread, here the UI thread
        // that ran the click.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LocalChangeData localChangeData = new LocalChangeData();
                localChangeData.languageCode = language;
                localChangeData.country = country;
                localChangeData.languageType = languageType;

                Intent intent = new Intent();
                intent.setAction("action.changelanguage");
                // Receivers read the LocalChangeData from the intent under this extra key.
                intent.putExtra("com.index.ser.change.locale", localChangeData);
                sendBroadcast(intent);
            }
        }, 600);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case ID_LANGUAGE_DOCK:
                showLanguagePickerDialog();
                break;
            case ID_COMMON_PROBLEM_DOCK:
                startCommonProblemActivity();
                break;
            case ID_VERSION_INFO_DOCK:
                showVersionInfoDialog();
                break;

            case ID_NOTIFY_DOCK:
                startNotifySettingActivity();
                break;
        }
    }

    private void startCommonProblemActivity(){
        Intent intent = new Intent();
        intent.setClass(this,FAQActivity.class);
        startActivity(intent);
    }
    private void startNotifySettingActivity(){
        Intent intent = new Intent();
        intent.setClass(this,NotifySettingActivity.class);
        startActivity(intent);
    }

    private void showVersionInfoDialog(){
        // A tap while the dialog is showing does nothing, because the field is still set.
        if(mVersionInfoDialog == null) {
            LayoutInflater inflater = getLayoutInflater();
            View rootView = inflater.inflate(R.layout.widget_setting_version_info_dialog, null);

            TextView versionInfoText = (TextView) rootView.findViewById(R.id.id_widget_setting_version_info_content);

            PackageManager packgeManager =mContext.getPackageManager();
            PackageInfo packgeInfo = null;
            try {
                // Flag 0 asks only for basic package info, which includes versionName.
                packgeInfo = packgeManager.getPackageInfo(mContext.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e1) {
                e1.printStackTrace();
            }

            // Produces text such as the app-version label, a space, then versionName.
            String contentString = this.mContext.getResources().getString(R.string.gen_app_version) + " " + packgeInfo.versionName;
            versionInfoText.setText(contentString);

            mVersionInfoDialog = EECDialogFactory.createDialog(mContext,rootView,
                    this.mContext.getResources().getString(R.string.setting_version_info));

            mVersionInfoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mVersionInfoDialog = null;
                }
            });
            mVersionInfoDialog.show();
        }
    }

    private void showLanguagePickerDialog() {
        // Same guard as the version dialog: a repeated tap while the picker is open is ignored.
        if(null == mLanguageDialog){

            LayoutInflater inflater = getLayoutInflater();
            View rootView = inflater.inflate(R.layout.widget_setting_language_dialog,null);

            TextView zhText = (TextView) rootView.findViewById(R.id.id_widget_setting_language_dialog_zh);
            TextView enText = (TextView) rootView.findViewById(R.id.id_widget_setting_language_dialog_in);

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int id = v.getId();
                    // The dialog is dismissed before the language is applied, so its dismiss
                    // listener clears mLanguageDialog first.
                    mLanguageDialog.dismiss();
                    if(id == R.id.id_widget_setting_language_dialog_zh){
                        handleChangeLanguage("zh","TW",LanguageType.ZH);
                    }
                    else if(id == R.id.id_widget_setting_language_dialog_in){
                        handleChangeLanguage("in","ID",LanguageType.IN);
                    }
                    else{
                        // Any other view that uses this listener falls back to Traditional Chinese
                        // (zh, TW).
                        handleChangeLanguage("zh","TW",LanguageType.ZH);
                    }
                }
            };

            zhText.setOnClickListener(listener);
            enText.setOnClickListener(listener);

            mLanguageDialog = EECDialogFactory.createDialog(mContext,rootView,
                    this.mContext.getResources().getString(R.string.setting_language_picker_title));
            mLanguageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mLanguageDialog = null;
                }
            });
            mLanguageDialog.show();
        }
    }
}
