/*
 * Collects registration details (ARC number, mobile number, name, gender, birthday and password)
 * on one screen and registers the user in two network steps. A confirm click validates the fields,
 * locks further clicks, shows a progress dialog and sends a pre-register request through
 * DataService with this activity as callback. The pre-register reply chooses the member or
 * non-member registration request, and that request's reply either opens StartActivity or shows an
 * error. The progress dialog, the click lock, the selected gender and the formatted birthday are
 * fields shared between the click handler and these asynchronous callbacks.
 */
package index.chat.activity.login;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import index.chat.R;
import index.chat.base.EECFullScreenActivity;
import index.chat.base.ResourceCenter;
import index.chat.data.LoginInfo;
import index.chat.data.chat.Gender;
import index.chat.data.register.PreRegisterInfo;
import index.chat.data.register.PreRegisterIsMember;
import index.chat.dataAgent.RegisterDataAgent;
import index.chat.dataAgent.core.EECError;
import index.chat.dataAgent.core.requestParam.MemberRegisterRequestParam;
import index.chat.dataAgent.core.requestParam.PreRegisterRequestParam;
import index.chat.dataAgent.core.requestParam.RegisterRequestParam;
import index.chat.service.DataService;
import index.chat.widget.PasswordEventHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class PreRegisterActivity extends EECFullScreenActivity implements View.OnClickListener
        , RegisterDataAgent.PreRegisterCallback, RadioGroup.OnCheckedChangeListener, RegisterDataAgent.RegisterCallback
        , RegisterDataAgent.MemberRegisterCallback {
    private static final int LAYOUT_PREREGISTER = R.layout.layout_pre_register;
    /**
     * Number of years offered in the year spinner, counting back from the current year.
     */
    private static final int YEAR_RANGE = 100;

    private static final int ID_ARC_NO = R.id.id_register_arc_number;
    private static final int ID_ARC_NO_DOCK = R.id.id_register_arc_number_dock;
    private static final int ID_MOBILE = R.id.id_register_mobile;
    private static final int ID_MOBILE_DOCK = R.id.id_register_mobile_dock;
    private static final int ID_NAME_DOCK = R.id.id_register_name_dock;
    private static final int ID_GENDER_DOCK = R.id.id_register_gender_dock;
    private static final int ID_BIRTHDAY_DOCK = R.id.id_register_birthday_dock;
    private static final int ID_PASSWORD_DOCK = R.id.id_register_password_dock;
    private static final int ID_YEAR_PICKER = R.id.id_register_year_picker;
    private static final int ID_MONTH_PICKER = R.id.id_register_month_picker;
    private static final int ID_DAY_PICKER = R.id.id_register_day_picker;
    private static final int ID_CONFIRM = R.id.id_register_ok;
    private static final int ID_NAME_EDIT = R.id.id_register_name;
    private static final int ID_PASSWORD_EDIT = R.id.id_register_password;
    private static final int ID_GENDER_RADIO_GROUP = R.id.id_register_gender_radio_group;
    private static final int ID_RADIO_MALE = R.id.id_register_gender_radio_male;
    private static final int ID_RADIO_FEMALE = R.id.id_register_gender_radio_female;

    private LinearLayout mArcNumberDock;
    private LinearLayout mMobileDock;
    private LinearLayout mNameDock;
    private LinearLayout mGenderDock;
    private LinearLayout mBirthdayDock;
    private LinearLayout mPasswordDock;
    private Spinner mYearPicker;
    private Spinner mMonthPicker;
    private Spinner mDayPicker;
    private Button mConfirm;
    /**
     * Password text copied from the field when a registration request is built.
     */
    private String mPwdTemp;
    private EditText mArcNumberEdit;
    PasswordEventHandler mPassEventHandler;
    private EditText mMobileEdit;
    private EditText mNameEdit;
    private RadioGroup mRadioGroup;
    /**
     * Birthday as "yyyy-MM-dd", set in handleConfirmClick and read later by both registration
     * builders, so those builders rely on a confirm click having run first.
     */
    private String mBirthdayString;
    private EditText mPasswordEdit;
    private ProgressDialog mProgressDialog;
    /**
     * True from a validated confirm click until a final callback arrives, so repeated taps cannot
     * start a second request while one is pending.
     */
    private boolean mConfirmLock;
    private PreRegisterInfo mPreRegisterInfo;

    /**
     * Assigned only by getContentView; initViews dereferences it and so needs that inflation to
     * have happened first.
     */
    private View mContentRootView = null;
    /**
     * Gender value sent in registration requests; initViews overwrites the initial 0 with the male
     * value by checking the male radio button.
     */
    private int mGender = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Views must be bound before initDatePicker, which fills the spinners found here.
        initViews();
        initDatePicker();
    }

    private void initViews() {
        mArcNumberDock = (LinearLayout) mContentRootView.findViewById(ID_ARC_NO_DOCK);
        mBirthdayDock = (LinearLayout) mContentRootView.findViewById(ID_BIRTHDAY_DOCK);
        mMobileDock = (LinearLayout) mContentRootView.findViewById(ID_MOBILE_DOCK);
        mYearPicker = (Spinner) mContentRootView.findViewById(ID_YEAR_PICKER);
        mMonthPicker = (Spinner) mContentRootView.findViewById(ID_MONTH_PICKER);
        mDayPicker = (Spinner) mContentRootView.findViewById(ID_DAY_PICKER);
        mConfirm = (Button) mContentRootView.findViewById(ID_CONFIRM);

        mArcNumberEdit = (EditText) mContentRootView.findViewById(ID_ARC_NO);
        mMobileEdit = (EditText) mContentRootView.findViewById(ID_MOBILE);
        mGenderDock = (LinearLayout) mContentRootView.findViewById(ID_GENDER_DOCK);
        mNameDock = (LinearLayout) mContentRootView.findViewById(ID_NAME_DOCK);
        mPasswordDock = (LinearLayout) mContentRootView.findViewById(ID_PASSWORD_DOCK);
        mNameEdit = (EditText) mContentRootView.findViewById(ID_NAME_EDIT);
        mPasswordEdit = (EditText) mContentRootView.findViewById(ID_PASSWORD_EDIT);
        mRadioGroup = (RadioGroup) mContentRootView.findViewById(ID_GENDER_RADIO_GROUP);

        // This check box is looked up on the activity rather than on mContentRootView.
        CheckBox cb_seepassword = (CheckBox) findViewById(R.id.id_pass_check_box);

        // The handler is given the password field and the check box that toggles whether the
        // password is shown.
        mPassEventHandler = new PasswordEventHandler(mPasswordEdit, cb_seepassword);

        // 设置IC number自动大写
        InputFilter[] arcInputs = mArcNumberEdit.getFilters();
        InputFilter[] inputFilters = new InputFilter[arcInputs.length + 1];
        System.arraycopy(arcInputs, 0, inputFilters, 0, arcInputs.length);
        InputFilter allCapsFilter = new InputFilter.AllCaps();
        inputFilters[arcInputs.length] = allCapsFilter;
        mArcNumberEdit.setFilters(inputFilters);

        mConfirm.setOnClickListener(this);
        // The listener is registered before check() so that checking the male button also runs
        // onCheckedChanged and sets mGender.
        mRadioGroup.setOnCheckedChangeListener(this);
        mRadioGroup.check(ID_RADIO_MALE);
    }

    private void initDatePicker() {
        long date = new Date().getTime();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(date);
        // The time is converted through Calendar only to read the current year.
        int currentYear = cal.get(Calendar.YEAR);
        List<String> yearList = new ArrayList<String>();
        // Years run downward: if the current year is Y, item 0 is Y and item 99 is Y minus 99.
        for (int i = 0; i < YEAR_RANGE; ++i)
            yearList.add(currentYear - i + "");
        ArrayAdapter yearAdapter = new ArrayAdapter<String>(mContext
                , R.layout.layout_spinner_item_white, yearList);
        yearAdapter.setDropDownViewResource(R.layout.layout_spinner_dropdown_item_white);
        mYearPicker.setAdapter(yearAdapter);

        List<String> monthList = new ArrayList<String>();
        // Months are listed as 1 to 12; handleConfirmClick subtracts one to match Calendar's
        // zero-based months.
        for (int i = 1; i < 13; ++i)
            monthList.add(i + "");

        ArrayAdapter monthAdapter = new ArrayAdapter<String>(mContext
                , R.layout.layout_spinner_item_white, monthList);
        monthAdapter.setDropDownViewResource(R.layout.layout_spinner_dropdown_item_white);
        mMonthPicker.setAdapter(monthAdapter);

        List<String> dayList = new ArrayList<String>();
        // Days are always 1 to 31 whatever month is selected.
        for (int i = 1; i < 32; ++i)
            dayList.add(i + "");

        ArrayAdapter dayAdapter = new ArrayAdapter<String>(mContext
                , R.layout.layout_spinner_item_white, dayList);
        dayAdapter.setDropDownViewResource(R.layout.layout_spinner_dropdown_item_white);
        mDayPicker.setAdapter(dayAdapter);

        // Selects item 0, the current year, without animation.
        mYearPicker.setSelection(0, false);
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, LoginActivity is started explicitly and this activity
        // is finished.
        super.onBackPressed();

        Intent intent = new Intent();
        intent.setClass(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Validates the fields in screen order, shows a toast for the first failure and returns false,
     * or returns true if all pass.
     */
    private boolean checkFields() {
        // The pattern allows 1–2 upper-case letters then 8–9 digits; with the length check below
        // only 10-character forms pass, e.g. "A123456789" or "AB12345678", while "A12345678" (9
        // characters) fails.
        boolean flag = mArcNumberEdit.getText().toString().matches("[A-Z]{1,2}[0-9]{8,9}");

        if (mArcNumberEdit.getText().length() <= 0) {
            Toast.makeText(mContext
                    , mContext.getResources().getString(R.string.register_arc_number_empty)
                    , Toast.LENGTH_SHORT).show();
            return false;
        } else if (flag && (mArcNumberEdit.getText().toString().length() == 10)) {


        } else {
            Toast.makeText(mContext, "FORMAT NO. ARC SALAH", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (mMobileEdit.getText().length() <= 0) {
            Toast.makeText(mContext
                    , mContext.getResources().getString(R.string.register_mobile_empty)
                    , Toast.LENGTH_SHORT).show();
            return false;
        } else if (mMobileEdit.getText().length() != 10) {
            Toast.makeText(mContext, "NO. HANDPHONE HARUS 10 ANGKA. CONTOH : 0911111111",
                    Toast.LENGTH_SHORT).show();
            return false;
        }

        if (mNameEdit.getText().length() <= 0) {
            Toast.makeText(mContext
                    , mContext.getResources().getString(R.string.register_name_empty)
                    , Toast.LENGTH_SHORT).show();
            return false;
        }

        // Password length must lie between 4 and 10 characters inclusive.
        if (mPasswordEdit.getText().length() < 4 || mPasswordEdit.getText().length() > 10) {
            Toast.makeText(mContext, mContext.getResources().getString(R.string.hint_password_length_error)
                    , Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    private void handleConfirmClick() {
        // Ignores clicks while a request is in flight.
        if (mConfirmLock) {
            return;
        }

        if (!checkFields())
            return;

        // The lock is taken only after validation passes, so a failed validation leaves the button
        // usable.
        mConfirmLock = true;

        mProgressDialog = ProgressDialog.show(mContext, ""
                , mContext.getResources().getString(R.string.register_register_now), true);

        int year = Integer.valueOf(mYearPicker.getSelectedItem().toString());
        // Spinner month "3" becomes Calendar.MONTH 2, which is March.
        int month = Integer.valueOf(mMonthPicker.getSelectedItem().toString()) - 1;
        int day = Integer.valueOf(mDayPicker.getSelectedItem().toString());
        int companyID = ResourceCenter.getInstance().getAppCompanyID();

        // The calendar starts at the current instant, so the birthday Date keeps today's time of
        // day; only the date part reaches mBirthdayString. With Calendar's default lenient mode, a
        // day past the end of the month rolls forward, e.g. month 2 and day 31 give a date in
        // March.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);
        Date birthday = cal.getTime();
        mBirthdayString = new SimpleDateFormat("yyyy-MM-dd").format(birthday);

        // The request carries the ARC text untrimmed and the mobile number trimmed, while
        // mPreRegisterInfo below trims both.
        PreRegisterRequestParam preRequestParam = new PreRegisterRequestParam(
                mArcNumberEdit.getText().toString()
                , birthday
                , mMobileEdit.getText().toString().trim()
                , companyID);
        mPreRegisterInfo = new PreRegisterInfo(
                mArcNumberEdit.getText().toString().trim()
                , birthday
                , mMobileEdit.getText().toString().trim());

        // The reply comes back through onPreRegisterIsMember, onPreRegisterNonMember or
        // onPreRegisterError.
        DataService.getInstance(mContext).preRegister(preRequestParam, this);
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
        // Inflated without a parent; the result is kept so initViews can look up views in it.
        mContentRootView = getLayoutInflater().inflate(LAYOUT_PREREGISTER, null);
        return mContentRootView;
    }

    @Override
    protected String getEECTitle() {
        return mContext.getResources().getString(R.string.gen_register);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case ID_CONFIRM:
                handleConfirmClick();
                break;
        }
    }

    /**
     * The success paths keep the lock and progress dialog active; they are released by the
     * registration callbacks that follow.
     */
    @Override
    public void onPreRegisterIsMember(PreRegisterRequestParam request, PreRegisterIsMember preRegIsMember) {
        // pre register success, start register
        registerEECMember();
    }

    @Override
    public void onPreRegisterNonMember(PreRegisterRequestParam request) {
        // pre register success, start register
        registerNonEECMember();
    }

    /**
     * Ends the pending flow: closes the dialog, releases the lock so the user can retry, and maps
     * two known error codes to specific messages.
     */
    @Override
    public void onPreRegisterError(PreRegisterRequestParam request, EECError error) {

        if (null != mProgressDialog && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        mConfirmLock = false;

        if (error.errCode == EECError.REGISTER_USER_EXIST.errCode) {
            // user exist
            Toast.makeText(mContext
                    , mContext.getResources().getString(R.string.register_user_exist)
                    , Toast.LENGTH_SHORT).show();
        } else if (error.errCode == EECError.REGISTER_USER_ALREADY_REGISTER.errCode) {
            // user already register
            Toast.makeText(mContext
                    , mContext.getResources().getString(R.string.register_arc_number_exist)
                    , Toast.LENGTH_SHORT).show();
        } else {
            // Any other error code gets a generic registration error message.
            Toast.makeText(mContext
                    , mContext.getResources().getString(R.string.register_register_error)
                    , Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the member registration request from the current field values; userId, employee and
     * job fields are sent empty.
     */
    private void registerEECMember() {
        int companyID = ResourceCenter.getInstance().getAppCompanyID();
        String arcNo = mArcNumberEdit.getText().toString();
        mPwdTemp = mPasswordEdit.getText().toString();
        int gender = mGender;
        String mobileNo = mMobileEdit.getText().toString();
        String birthday = mBirthdayString;
        String name = mNameEdit.getText().toString();
        String userId = "";
        String employeeId = "";
        String title = "";
        String departNum = "";
        String jobTitle = "";
        MemberRegisterRequestParam param = new MemberRegisterRequestParam(companyID
                , arcNo, mPwdTemp, gender, mobileNo, birthday, name, userId, employeeId, title, departNum,jobTitle);
        DataService.getInstance(mContext).memberRegister(param, this);
    }

    /**
     * Builds the non-member registration request; unlike the member path, the entered name is also
     * sent as userId.
     */
    private void registerNonEECMember() {
        int companyID = ResourceCenter.getInstance().getAppCompanyID();
        String arcNo = mArcNumberEdit.getText().toString();
        mPwdTemp = mPasswordEdit.getText().toString();
        int gender = mGender;
        String mobileNo = mMobileEdit.getText().toString();
        String birthday = mBirthdayString;
        String name = mNameEdit.getText().toString();
        String userId = mNameEdit.getText().toString();
        String employeeId = "";
        String title = "";
        String departNum = "";
        String jobTitle = "";
        String position = "";
        RegisterRequestParam param = new RegisterRequestParam(companyID
                , arcNo, mPwdTemp, userId, gender,  mobileNo, birthday, name, position, employeeId, title, departNum,jobTitle);
        DataService.getInstance(mContext).register(param, this);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case ID_RADIO_MALE:
                // Stores the gender enum's numeric value, the form used in both registration
                // requests.
                mGender = Gender.Male.getValue();
                break;
            case ID_RADIO_FEMALE:
                mGender = Gender.Female.getValue();
                break;
            // Other ids leave mGender unchanged.
            default:
                break;
        }
    }

    /**
     * On success the dialog and lock are cleared, then StartActivity replaces this screen.
     */
    @Override
    public void onMemberRegisterOK(MemberRegisterRequestParam param, LoginInfo loginInfo) {
        if (null != mProgressDialog && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        mConfirmLock = false;

        Intent intent = new Intent();
        intent.setClass(this, StartActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onMemberRegisterError(MemberRegisterRequestParam param, EECError error) {
        if (null != mProgressDialog && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        mConfirmLock = false;

        Toast.makeText(mContext
                , mContext.getResources().getString(R.string.register_register_error) + ":" + error.errMsg
                , Toast.LENGTH_SHORT).show();
    }

    /**
     * Same ending as onMemberRegisterOK, for the non-member path.
     */
    @Override
    public void onRegisterOK(RegisterRequestParam param, LoginInfo loginInfo) {
        if (null != mProgressDialog && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        mConfirmLock = false;

        Intent intent = new Intent();
        intent.setClass(this, StartActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Same recovery as onMemberRegisterError, for the non-member path.
     */
    @Override
    public void onRegisterError(RegisterRequestParam param, EECError error) {
        if (null != mProgressDialog && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        mConfirmLock = false;

        Toast.makeText(mContext
                , mContext.getResources().getString(R.string.register_register_error) + ":" + error.errMsg
                , Toast.LENGTH_SHORT).show();
    }
}
