/*
 * Lets the user switch four kinds of notifications on or off and sends the result when they leave.
 * The checkboxes start disabled behind a progress bar; every resume fetches the current settings,
 * and syncNotifyStatus copies them into the boxes and into mRequestParam, which is built only on
 * the first successful fetch. Toggling a box writes TurnOn or TurnOff into the matching field of
 * mRequestParam, and pressing back sends that object through editNotifySettingInfo. The screen is
 * closed by the edit callbacks, success or error, or by a failed fetch.
 */
package index.chat.activity.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import index.chat.R;
import index.chat.base.EECFullScreenActivity;
import index.chat.data.profile.NotifyStatus;
import index.chat.data.setting.NotifySettingData;
import index.chat.dataAgent.UserDataAgent;
import index.chat.dataAgent.core.EECError;
import index.chat.dataAgent.core.requestParam.EditNotifyInfoRequestParam;
import index.chat.service.DataService;

public class NotifySettingActivity extends EECFullScreenActivity implements  CompoundButton.OnCheckedChangeListener,
                                                                            UserDataAgent.GetNotifyInfoCallback,
                                                                            UserDataAgent.EditNotifyInfoCallback {

    private static final int LAYOUT_NOTIFY_SETTING = R.layout.layout_notify_setting;

    private static final int ID_CHAT_CHECK = R.id.id_notify_setting_turn_on_chat_check;
    private static final int ID_ARTICLE_CHECK = R.id.id_notify_setting_turn_on_issue_check;
    private static final int ID_ORDER_CHECK = R.id.id_notify_setting_turn_on_order_check;
    private static final int ID_SERVICE_CHECK = R.id.id_notify_setting_turn_on_service_check;
    private static final int ID_PROGRESSBAR = R.id.id_notify_setting_progressbar;


    private View mContentRootView = null;
    private CheckBox mChatCheck;
    private CheckBox mArticleCheck;
    private CheckBox mOrderCheck;
    private CheckBox mServiceCheck = null;
    private ProgressBar mProgressbar = null;

    /**
     * Holds the values sent on back press; it is null until the first successful fetch, and the
     * check handlers write into it directly.
     */
    private EditNotifyInfoRequestParam mRequestParam = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initView();
    }
    /**
     * Boxes are disabled until the settings arrive so the user cannot toggle them while
     * mRequestParam is still null.
     */
    private void initView() {
        mChatCheck = (CheckBox) mContentRootView.findViewById(ID_CHAT_CHECK);
        mArticleCheck = (CheckBox) mContentRootView.findViewById(ID_ARTICLE_CHECK);
        mOrderCheck = (CheckBox) mContentRootView.findViewById(ID_ORDER_CHECK);
        mServiceCheck = (CheckBox) mContentRootView.findViewById(ID_SERVICE_CHECK);
        mProgressbar = (ProgressBar) mContentRootView.findViewById(ID_PROGRESSBAR);
        mProgressbar.setVisibility(View.VISIBLE);
        mChatCheck.setEnabled(false);
        mArticleCheck.setEnabled(false);
        mOrderCheck.setEnabled(false);
        mServiceCheck.setEnabled(false);
        mChatCheck.setOnCheckedChangeListener(this);
        mArticleCheck.setOnCheckedChangeListener(this);
        mOrderCheck.setOnCheckedChangeListener(this);
        mServiceCheck.setOnCheckedChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume re-fetches the settings; the reply is written into the existing
        // mRequestParam through the check listeners.
        getNotificationSettingInfo();
    }

    private void syncNotifyStatus(NotifySettingData notifySettingData){

        // Built only once; isNotify has no checkbox on this screen and is carried through
        // unchanged from the first fetch.
        if(null == mRequestParam)
            mRequestParam = new EditNotifyInfoRequestParam(notifySettingData.isNotify,notifySettingData.isChatNotify,notifySettingData.isArticleNotify,
                    notifySettingData.isShippingNotify,notifySettingData.isServiceNotify);

        // mRequestParam must exist before these setChecked calls, because each change fires
        // onCheckedChanged, whose handlers write into it. On a later fetch the same listener path
        // copies the server values into the existing object.
        if(notifySettingData.isChatNotify.equals(NotifyStatus.TurnOn)){
            mChatCheck.setChecked(true);
        }else{
            mChatCheck.setChecked(false);
        }
        if(notifySettingData.isArticleNotify.equals(NotifyStatus.TurnOn)){
            mArticleCheck.setChecked(true);
        }else{
            mArticleCheck.setChecked(false);
        }
        if(notifySettingData.isShippingNotify.equals(NotifyStatus.TurnOn)){
            mOrderCheck.setChecked(true);
        }else{
            mOrderCheck.setChecked(false);
        }
        if(notifySettingData.isServiceNotify.equals(NotifyStatus.TurnOn)){
            mServiceCheck.setChecked(true);
        }else{
            mServiceCheck.setChecked(false);
        }
        // Enabled only after both the boxes and mRequestParam hold the fetched values.
        mChatCheck.setEnabled(true);
        mArticleCheck.setEnabled(true);
        mOrderCheck.setEnabled(true);
        mServiceCheck.setEnabled(true);
    }

    private void getNotificationSettingInfo(){
        DataService.getInstance(mContext).getNotifySettingInfo(this);
    }

    private void editNoticationSettingInfo(){
        // Before the first fetch succeeds there is nothing to send, so back press then neither
        // sends a request nor closes the screen.
        if(null == mRequestParam)
            return;
        DataService.getInstance(mContext).editNotifySettingInfo(mRequestParam, this);
    }

    @Override
    protected View getContentView() {
        mContentRootView = getLayoutInflater().inflate(LAYOUT_NOTIFY_SETTING,null);
        return mContentRootView;
    }

    @Override
    protected String getEECTitle() {
        return mContext.getResources().getString(R.string.setting_notification_switch);
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int buttonId = buttonView.getId();
        switch (buttonId){
            case ID_CHAT_CHECK:
                handleChatCheckChange(isChecked);
                break;
            case ID_ARTICLE_CHECK:
                handleArticleCheckChange(isChecked);
                break;
            case ID_ORDER_CHECK:
                handleOrderCheckChange(isChecked);
                break;
            case ID_SERVICE_CHECK:
                handleServiceCheckChange(isChecked);
                break;

        }
    }

    @Override
    public void onBackPressed(){
        // super.onBackPressed is not called, so the screen closes only from onEditNotifyInfoOK or
        // onEditNotifyInfoError once the request completes.
        editNoticationSettingInfo();
    }

    private void handleChatCheckChange(boolean isChecked){
        if(isChecked){
            // Writes straight into the pending request; nothing is sent until back is pressed.
            mRequestParam.isChatNotify = NotifyStatus.TurnOn;
        }else{
            mRequestParam.isChatNotify = NotifyStatus.TurnOff;
        }
        // The box already has this state, and CompoundButton does not notify listeners when
        // setChecked leaves the state unchanged, so this does not loop.
        mChatCheck.setChecked(isChecked);
    }

    private void handleArticleCheckChange(boolean isChecked){
        if(isChecked){
            mRequestParam.isArticleNotify = NotifyStatus.TurnOn;
        }else{
            mRequestParam.isArticleNotify = NotifyStatus.TurnOff;
        }
        mArticleCheck.setChecked(isChecked);
    }

    private void handleOrderCheckChange(boolean isChecked){
        if(isChecked){
            mRequestParam.isShippingNotify = NotifyStatus.TurnOn;
        }else{
            mRequestParam.isShippingNotify = NotifyStatus.TurnOff;
        }
        mOrderCheck.setChecked(isChecked);
    }

    private void handleServiceCheckChange(boolean isChecked){
        if(isChecked){
            mRequestParam.isServiceNotify = NotifyStatus.TurnOn;
        }else{
            mRequestParam.isServiceNotify = NotifyStatus.TurnOff;
        }
        mServiceCheck.setChecked(isChecked);
    }

    @Override
    public void onGetNotifyInfoOK(NotifySettingData notifySettingData) {
        // A null reply leaves the progress bar showing and the boxes disabled.
        if(null == notifySettingData)
            return;
        mProgressbar.setVisibility(View.INVISIBLE);
        syncNotifyStatus(notifySettingData);
    }

    @Override
    public void onGetNotifyInfoError(EECError error) {
        // Without the current settings there is nothing to edit, so the screen closes after the
        // toast.
        Toast.makeText(mContext,R.string.notify_sync_error,Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void onEditNotifyInfoOK() {
        // Leaving the screen waits for this reply, so the edit is confirmed before the user
        // returns.
        finish();
    }

    @Override
    public void onEditNotifyInfoError(EECError error) {
        // Closes anyway after the toast, and the unsent toggles are lost; the next visit fetches
        // from the server again.
        Toast.makeText(mContext,R.string.notify_update_error,Toast.LENGTH_SHORT).show();
        finish();
    }
}
