/*
 * Collects registration details for one person handed over by the previous screen as a
 * PreRegisterInfo extra, and submits them through DataService. onCreate reads that extra and, only
 * when it is present, initView binds the form fields from the root view built in getContentView
 * and pre-fills them. Member records fill name, gender, birthday and profile fields, with name,
 * gender and birthday locked against typing; non-members get birthday and mobile filled and type
 * the rest. The register button runs checkFields and then one of two submit methods, each of which
 * opens a progress dialog and passes this activity as the callback. The four callbacks close that
 * shared dialog and then either open StartActivity and finish, or show an error toast.
 */
package index.chat.activity.login;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import index.chat.R;
import index.chat.base.EECFullScreenActivity;
import index.chat.base.ResourceCenter;
import index.chat.data.LoginInfo;
import index.chat.data.register.PreRegisterInfo;
import index.chat.dataAgent.RegisterDataAgent;
import index.chat.dataAgent.core.EECError;
import index.chat.dataAgent.core.requestParam.MemberRegisterRequestParam;
import index.chat.dataAgent.core.requestParam.RegisterRequestParam;
import index.chat.service.DataService;
import index.chat.widget.dialog.EECDialog;
import index.chat.widget.dialog.EECDialogFactory;

import java.text.SimpleDateFormat;

//注册取决于从前一个Activity传递过来的组织机构人员信息（PreRegisterInfo）
public class RegisterActivity extends EECFullScreenActivity implements View.OnClickListener, RegisterDataAgent.RegisterCallback, RegisterDataAgent.MemberRegisterCallback {
    //当前Activity根内容View
    private View mContentRootView = null;
    //注册开始按钮
    private Button mStartRegister = null;
    //从前一个传递过来的组织机构中的人员信息
    private PreRegisterInfo mPreRegisterInfo = null;
    //UI元素ID
    private final static int ID_NAME_EDIT = R.id.id_register_name;
    private final static int ID_GENDER_EDIT = R.id.id_register_sex;
    private final static int ID_ARC_NUM_EDIT = R.id.id_register_arc_number;
    private final static int ID_MOBILE_EDIT = R.id.id_register_mobile;
    private final static int ID_PWD_EDIT = R.id.id_register_password;
    private final static int ID_COMPANY_EDIT = R.id.id_register_company;
    private final static int ID_START_REGISTER = R.id.id_register_start_register;

    /**
     * These IDs cover the optional profile fields; they are looked up in initView and read back by
     * both submit methods.
     */
    private final static int ID_BIRTHDAY_EDIT = R.id.id_register_birthday;
    private final static int ID_INTRO_EDIT = R.id.id_register_self_introduction;
    private final static int ID_NICKNAME_EDIT = R.id.id_register_nickname;
    private final static int ID_COUNTRY_EDIT = R.id.id_register_country;
    private final static int ID_HOMETOWN_EDIT = R.id.id_register_home_town;
    private final static int ID_WORKPLACE_EDIT = R.id.id_register_workplace;
    /**
     * Form fields bound in initView; every one is read as text when a request is built, so both
     * submit methods depend on initView having run.
     */
    private EditText mArcNumEdit = null;
    private EditText mNameEdit = null;
    private EditText mMobileEdit = null;
    private EditText mCompanyEdit = null;
    private EditText mGenderEdit = null;
    private EditText mPwdEdit = null;

    private EditText mBirthdayEdit = null;
    private EditText mIntroEdit = null;
    private EditText mNickNameEdit = null;
    private EditText mCountryEdit = null;
    private EditText mHomeTownEdit = null;
    private EditText mWorkPlaceEdit = null;
    //性别选择时的对话框内容视图
    private LinearLayout mGenderPickerContentView = null;
    //性别选择对话框
    private EECDialog mAlertDialog = null;
    //下标索引，代表性别，0：男，1：女
    private int mGenderIndex = 0;
    //注册进度框
    private ProgressDialog mProgressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra key must match the one the previous screen used; if the value is absent,
        // initView is skipped, no click listeners are attached and the form cannot be submitted.
        mPreRegisterInfo = (PreRegisterInfo) getIntent().getExtras().get("com.index.ser.issue.preregister");
        if (mPreRegisterInfo != null) {
            initView();
        }
    }

    private void initView() {
        // mContentRootView is assigned only in getContentView, so that method must have run before
        // initView for these lookups to find the fields.
        mArcNumEdit = (EditText) mContentRootView.findViewById(ID_ARC_NUM_EDIT);
        mPwdEdit = (EditText) mContentRootView.findViewById(ID_PWD_EDIT);
        mNameEdit = (EditText) mContentRootView.findViewById(ID_NAME_EDIT);
        mGenderEdit = (EditText) mContentRootView.findViewById(ID_GENDER_EDIT);
        mMobileEdit = (EditText) mContentRootView.findViewById(ID_MOBILE_EDIT);

        mBirthdayEdit = (EditText) mContentRootView.findViewById(ID_BIRTHDAY_EDIT);
        mNickNameEdit = (EditText) mContentRootView.findViewById(ID_NICKNAME_EDIT);
        mIntroEdit = (EditText) mContentRootView.findViewById(ID_INTRO_EDIT);
        mCountryEdit = (EditText) mContentRootView.findViewById(ID_COUNTRY_EDIT);
        mHomeTownEdit = (EditText) mContentRootView.findViewById(ID_HOMETOWN_EDIT);
        mWorkPlaceEdit = (EditText) mContentRootView.findViewById(ID_WORKPLACE_EDIT);
        mCompanyEdit = (EditText) mContentRootView.findViewById(ID_COMPANY_EDIT);

        mStartRegister = (Button) mContentRootView.findViewById(ID_START_REGISTER);
        // Both the button and the gender field route to this activity's onClick, which dispatches
        // on the view id.
        mStartRegister.setOnClickListener(this);
        mGenderEdit.setOnClickListener(this);
        //设置证件号为大写字母填充
        mArcNumEdit.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        // The ID number is pre-filled for members and non-members alike, and stays editable.
        mArcNumEdit.setText(mPreRegisterInfo.arcNumber);
        //1.来自会员用户，基本资料直接填入
        if (mPreRegisterInfo.isMember()) {
            // Clearing the key listener stops typing while keeping the text and the click
            // listener, so the member's name stays as supplied; a tap on the gender field still
            // opens the picker.
            mNameEdit.setKeyListener(null);
            mNameEdit.setText(mPreRegisterInfo.getMemberInfo().name);
            mGenderEdit.setKeyListener(null);
            //默认0，为男性，1则为女性
            if (mPreRegisterInfo.getMemberInfo().gender == 0) {
                mGenderEdit.setText(getResources().getString(R.string.gen_male));
            } else {
                mGenderEdit.setText(getResources().getString(R.string.gen_female));
            }
            mMobileEdit.setText(mPreRegisterInfo.mobile);

            mNickNameEdit.setText(mPreRegisterInfo.getMemberInfo().nickname);
            mBirthdayEdit.setKeyListener(null);
            // Birthday is shown as a four-digit year, two-digit month and two-digit day joined by
            // hyphens; this text is sent unchanged by the submit methods.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            mBirthdayEdit.setText(sdf.format(mPreRegisterInfo.getMemberInfo().birthday));
            mIntroEdit.setText(mPreRegisterInfo.getMemberInfo().introduction);
            mCountryEdit.setText(mPreRegisterInfo.getMemberInfo().country);
            mHomeTownEdit.setText(mPreRegisterInfo.getMemberInfo().hometown);
            mWorkPlaceEdit.setText(mPreRegisterInfo.getMemberInfo().workplace);
            mCompanyEdit.setText(mPreRegisterInfo.getMemberInfo().company);
        } else {
            //2.非会员，部分基本资料需要用户自己填写
            mBirthdayEdit.setKeyListener(null);
            mGenderEdit.setKeyListener(null);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            mBirthdayEdit.setText(sdf.format(mPreRegisterInfo.birthday));
            mMobileEdit.setText(mPreRegisterInfo.mobile);
            // The style2_on background marks the name and gender fields.
            mNameEdit.setBackgroundResource(R.drawable.shape_edittext_style2_on);
            mGenderEdit.setBackgroundResource(R.drawable.shape_edittext_style2_on);
            mGenderEdit.setBackgroundResource(R.drawable.shape_edittext_style2_on);
        }
    }

    //显示性别选择的对话框
    private void showGenderPicker() {
        //从布局文件中创建性别选择的视图，包括：男、女
        mGenderPickerContentView = (LinearLayout) getLayoutInflater().inflate(R.layout.widget_register_gender_picker_dialog, null);
        // The picker's two text views act as the choices for male and female.
        TextView male = (TextView) mGenderPickerContentView.findViewById(R.id.id_widget_register_gender_picker_male);
        TextView female = (TextView) mGenderPickerContentView.findViewById(R.id.id_widget_register_gender_picker_female);

        male.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //0为男，1为女
                mGenderIndex = 0;
                // Each choice stores its index, closes the dialog and writes the label; the submit
                // methods send mGenderIndex, not the label text.
                mAlertDialog.dismiss();
                mGenderEdit.setText(mContext.getResources().getString(R.string.gen_male));
            }
        });
        female.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //0为男，1为女
                mGenderIndex = 1;
                mAlertDialog.dismiss();
                mGenderEdit.setText(mContext.getResources().getString(R.string.gen_female));
            }
        });
        //创建自定义对话框
        mAlertDialog = EECDialogFactory.createDialog(this, mGenderPickerContentView, this.getResources().getString(R.string.register_select_gender));
        //设置关闭按钮的可见性
        mAlertDialog.setCloseBtnVisible(0);
        mAlertDialog.show();
    }

    private boolean checkFields() {
        // The trimmed password must be 6 to 8 characters inclusive: 5 or 9 characters fail, 6, 7
        // or 8 pass. Checks run in order and stop at the first failure, so only one toast appears.
        if (mPwdEdit.getText().toString().trim().length() < 6 || mPwdEdit.getText().toString().trim().length() > 8) {
            Toast.makeText(mContext, mContext.getResources().getString(R.string.hint_password_length_error), Toast.LENGTH_LONG).show();
            return false;
        }

        // A name of only spaces trims to length 0 and is rejected.
        if (mNameEdit.getText().toString().trim().length() <= 0) {
            Toast.makeText(mContext, mContext.getResources().getString(R.string.hint_forgot_password_name), Toast.LENGTH_LONG).show();
            return false;
        }

        if (mMobileEdit.getText().toString().trim().length() <= 0) {
            Toast.makeText(mContext, mContext.getResources().getString(R.string.hint_register_mobile), Toast.LENGTH_LONG).show();
            return false;
        }

        // Nickname is required even though the other profile fields may stay empty.
        if (mNickNameEdit.getText().toString().trim().length() <= 0) {
            Toast.makeText(mContext, mContext.getResources().getString(R.string.hint_nickname_empty), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * 开始注册
     */
    private void startRegister() {
        // If any check fails, no progress dialog is shown and nothing is sent.
        if (checkFields()) {
            //1.注册会员的情况
            if (mPreRegisterInfo.isMember()) {
                registerEECMember();
            } else {
                //2.注册非会员的情况
                registerNonEECMember();
            }
        }
    }

    private void registerNonEECMember() {
        //阻塞式进度框，等待注册结果
        mProgressDialog = ProgressDialog.show(mContext, "",
                mContext.getResources().getString(R.string.register_register_now), true);
        // The company ID comes from ResourceCenter, separate from the typed company text that is
        // sent as well.
        int companyID = ResourceCenter.getInstance().getAppCompanyID();
        String arcNumber = mArcNumEdit.getText().toString();
        String pwd = mPwdEdit.getText().toString();
        String name = mNameEdit.getText().toString();
        // Gender comes from mGenderIndex, which only the picker changes; it starts at 0.
        int gender = mGenderIndex;
        String mobile = mMobileEdit.getText().toString();
        String birthday = mBirthdayEdit.getText().toString();

        String nickname = mNickNameEdit.getText().toString();
        String introduction = mIntroEdit.getText().toString();
        String country = mCountryEdit.getText().toString();
        String hometown = mHomeTownEdit.getText().toString();
        String workplace = mWorkPlaceEdit.getText().toString();
        String company = mCompanyEdit.getText().toString();

        // Arguments are positional, so their order must match the RegisterRequestParam
        // constructor.
        RegisterRequestParam param = new RegisterRequestParam(companyID, arcNumber, pwd, name, gender, mobile, birthday, nickname,
                introduction,
                country, hometown, workplace, company);
        //通过用户信息框架服务注册
        DataService.getInstance(mContext).register(param, this);
    }

    /**
     * Unlike the non-member request, this one carries no name, since the member's name was filled
     * from the member record.
     */
    private void registerEECMember() {
        //阻塞式进度框，等待注册结果
        mProgressDialog = ProgressDialog.show(mContext, "",
                mContext.getResources().getString(R.string.register_register_now), true);
        int companyID = ResourceCenter.getInstance().getAppCompanyID();
        String arcNumber = mArcNumEdit.getText().toString();
        String pwd = mPwdEdit.getText().toString();
        int gender = mGenderIndex;
        String mobile = mMobileEdit.getText().toString();
        String birthday = mBirthdayEdit.getText().toString();

        String nickname = mNickNameEdit.getText().toString();
        String introduction = mIntroEdit.getText().toString();
        String country = mCountryEdit.getText().toString();
        String hometown = mHomeTownEdit.getText().toString();
        String workplace = mWorkPlaceEdit.getText().toString();
        String company = mCompanyEdit.getText().toString();

        // Arguments are positional, so their order must match the MemberRegisterRequestParam
        // constructor.
        MemberRegisterRequestParam param = new MemberRegisterRequestParam(companyID, arcNumber, pwd, gender, mobile, birthday, nickname,
                introduction,
                country, hometown, workplace, company);
        //通过用户信息框架服务注册
        DataService.getInstance(mContext).memberRegister(param, this);
    }

    @Override
    protected void onDestroy() {
        // Only forwards to the base class; the activity keeps no resources to release here.
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Only forwards to the base class; the form is not refreshed on resume.
        super.onResume();
    }

    @Override
    protected String getEECTitle() {
        // Title text shown for this screen.
        return mContext.getResources().getString(R.string.gen_register);
    }

    @Override
    protected View getContentView() {
        //解析布局文件充气成为视图结构
        mContentRootView = getLayoutInflater().inflate(R.layout.layout_register, null);
        return mContentRootView;
    }

    @Override
    public void onClick(View v) {
        // Only the register button and the gender field are wired to this listener; any other id
        // falls to default and does nothing.
        switch (v.getId()) {
            //注册按钮
            case ID_START_REGISTER:
                startRegister();
                break;
            case ID_GENDER_EDIT:
                showGenderPicker();
                break;
            default:
                break;
        }
    }

    //注册成功
    @Override
    public void onRegisterOK(RegisterRequestParam param, LoginInfo loginInfo) {
        // The check skips the dismiss when the dialog was never shown or has already been closed
        // and cleared.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        //注册成功后跳转到开屏界面
        Intent intent = new Intent();
        // finish after startActivity removes the register screen, so back does not return to the
        // filled form.
        intent.setClass(RegisterActivity.this, StartActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onRegisterError(RegisterRequestParam param, EECError error) {
        // Same dialog cleanup as the success path, done before the toast.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        // The form keeps its contents, so the user can press register again after the error toast.
        Toast.makeText(mContext, mContext.getResources().getString(R.string.register_register_error), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onMemberRegisterOK(MemberRegisterRequestParam param, LoginInfo loginInfo) {
        // Member success mirrors the non-member path: close the dialog, open StartActivity and
        // finish.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        //注册成功后跳转到开屏界面
        Intent intent = new Intent();
        intent.setClass(RegisterActivity.this, StartActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onMemberRegisterError(MemberRegisterRequestParam memberRegisterRequestParam, EECError error) {
        // Member failure mirrors the non-member path: close the dialog and show the same error
        // toast.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        Toast.makeText(mContext, mContext.getResources().getString(R.string.register_register_error), Toast.LENGTH_SHORT).show();
    }
}
