/*
 * Collects an ARC number, a name and a birthday for a password reset. Three spinners offer years
 * counting back from the current year, months 1 to 12 and days 1 to 31. The confirm button checks
 * that both text fields are non-empty, turns the spinner picks into a yyyyMMdd string through
 * Calendar, and sends a reset request with the app's company ID. Success shows a toast and leaves
 * the screen; failure shows a toast and stays.
 */
package index.chat.activity.login;

import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import index.chat.R;
import index.chat.base.EECFullScreenActivity;
import index.chat.base.ResourceCenter;
import index.chat.dataAgent.LoginDataAgent;
import index.chat.dataAgent.core.EECError;
import index.chat.dataAgent.core.requestParam.ResetPasswordRequestParam;
import index.chat.service.DataService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ForgotPasswordActivity extends EECFullScreenActivity implements
        View.OnClickListener {
    private LinearLayout mArcNumberDock;
    private LinearLayout mNameDock;
    private LinearLayout mBirthdayDock;
    private Spinner mYearPicker;
    private Spinner mMonthPicker;
    private Spinner mDayPicker;
    private Button mConfirm;
    private EditText mARCNumEdit;
    private EditText mNameEdit;
    private TextView mForgotPwdHint;

    private View mContentRootView = null;

    private static final int ID_ARC_NO_DOCK = R.id.id_forgot_password_arc_number_dock;
    private static final int ID_NAME_DOCK = R.id.id_forgot_password_name_dock;
    private static final int ID_BIRTHDAY_DOCK = R.id.id_forgot_password_birthday_dock;
    private static final int ID_YEAR_PICKER = R.id.id_forgot_password_year_picker;
    private static final int ID_MONTH_PICKER = R.id.id_forgot_password_month_picker;
    private static final int ID_DAY_PICKER = R.id.id_forgot_password_day_picker;
    private static final int ID_CONFIRM = R.id.id_forgot_password_ok;
    private static final int ID_ARC_NUM_EDIT = R.id.id_forgot_password_arc_number;
    private static final int ID_NAME_EDIT = R.id.id_forgot_password_name;
    private static final int ID_FORGOT_PWD_HINT = R.id.id_forgot_password_birthday_hint;
    /**
     * Number of years offered, newest first. In year Y the list runs from Y down to Y - 299.
     */
    private static final int YEAR_RANGE = 300;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initViews reads mContentRootView, so getContentView must already have inflated it by the
        // time super.onCreate returns.
        initViews();
        resizeViews();
        initDatePicker();
    }

    private void initViews() {
        mArcNumberDock = (LinearLayout) mContentRootView
                .findViewById(ID_ARC_NO_DOCK);
        mNameDock = (LinearLayout) mContentRootView.findViewById(ID_NAME_DOCK);
        mBirthdayDock = (LinearLayout) mContentRootView
                .findViewById(ID_BIRTHDAY_DOCK);
        mYearPicker = (Spinner) mContentRootView.findViewById(ID_YEAR_PICKER);
        mMonthPicker = (Spinner) mContentRootView
                .findViewById(ID_MONTH_PICKER);
        mDayPicker = (Spinner) mContentRootView.findViewById(ID_DAY_PICKER);
        mConfirm = (Button) mContentRootView.findViewById(ID_CONFIRM);
        mARCNumEdit = (EditText) mContentRootView
                .findViewById(ID_ARC_NUM_EDIT);
        mNameEdit = (EditText) mContentRootView.findViewById(ID_NAME_EDIT);
        mForgotPwdHint = (TextView) mContentRootView.findViewById(ID_FORGOT_PWD_HINT);

        SpannableStringBuilder sbForgotPasswordTextHint = new SpannableStringBuilder();
        // Html.fromHtml lets the string resource carry markup for the hint text.
        sbForgotPasswordTextHint.append(Html.fromHtml(getResources().getString(R.string.forgot_password_hint_ex_date)));
        mForgotPwdHint.setText(sbForgotPasswordTextHint);

        mConfirm.setOnClickListener(this);
    }

    private void resizeViews() {
        int scrHeight = ResourceCenter.getInstance().getScreenHeight();
        int height = scrHeight / 16;
    }

    private void initDatePicker() {
        long date = new Date().getTime();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        int year = calendar.get(Calendar.YEAR);

        ArrayList<String> yearList = new ArrayList<String>();

        for (int i = 0; i < YEAR_RANGE; i++) {
            // Index 0 is the current year and each later index is one year older.
            yearList.add(String.valueOf(year - i));
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext,
                R.layout.layout_spinner_item_white, yearList);
        adapter.setDropDownViewResource(R.layout.layout_spinner_dropdown_item_white);
        mYearPicker.setAdapter(adapter);

        ArrayList<String> monthList = new ArrayList<String>();

        // Month labels run from 1 to 12 and are parsed back to numbers in handleResetPassword.
        for (int i = 1; i < 13; i++) {
            monthList.add(String.valueOf(i));
        }

        adapter = new ArrayAdapter<String>(mContext,
                R.layout.layout_spinner_item_white, monthList);
        adapter.setDropDownViewResource(R.layout.layout_spinner_dropdown_item_white);
        mMonthPicker.setAdapter(adapter);

        ArrayList<String> dayList = new ArrayList<String>();

        // Every month offers 31 days. Calendar is lenient by default, so an impossible pick rolls
        // forward; for example, month 2, day 31 becomes a date early in March.
        for (int i = 1; i < 32; i++) {
            dayList.add(String.valueOf(i));
        }

        adapter = new ArrayAdapter<String>(mContext,
                R.layout.layout_spinner_item_white, dayList);
        adapter.setDropDownViewResource(R.layout.layout_spinner_dropdown_item_white);
        mDayPicker.setAdapter(adapter);

        // Selects the current year without animating the spinner.
        mYearPicker.setSelection(0, false);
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
        mContentRootView = getLayoutInflater().inflate(
                R.layout.layout_forgot_password, null);
        return mContentRootView;
    }

    @Override
    protected String getEECTitle() {
        return mContext.getResources().getString(R.string.gen_forgot_password);
    }

    private boolean checkField() {
        // Only emptiness is checked here; the text is trimmed later in handleResetPassword.
        if (mARCNumEdit.getText().length() <= 0) {
            Toast.makeText(mContext, getResources().getString(R.string.hint_register_arc_number), Toast.LENGTH_LONG)
                    .show();
            return false;
        }
        if (mNameEdit.getText().length() <= 0) {
            Toast.makeText(mContext, getResources().getString(R.string.hint_forgot_password_name), Toast.LENGTH_LONG)
                    .show();
            return false;
        }
        return true;
    }

    private void handleResetPassword() {
        String arcNumber = mARCNumEdit.getText().toString().trim();
        String name = mNameEdit.getText().toString().trim();
        int companyId = ResourceCenter.getInstance().getAppCompanyID();
        int year = Integer.valueOf(
                mYearPicker.getSelectedItem().toString()).intValue();
        int month = Integer.valueOf(
                mMonthPicker.getSelectedItem().toString()).intValue() - 1;
        int day = Integer.valueOf(
                mDayPicker.getSelectedItem().toString()).intValue();

        // The calendar starts from the current moment, but only its year, month and day reach the
        // output, since the format has no time fields. For example, 1990, label 5 and day 7 give
        // "19900507".
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);

        Date baseDate = calendar.getTime();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
        String birthday = simpleDateFormat.format(baseDate);

        ResetPasswordRequestParam param = new ResetPasswordRequestParam(arcNumber, name, birthday, companyId);
        DataService.getInstance(mContext).resetPassword(param,
                new LoginDataAgent.ResetPasswordCallback() {
                    @Override
                    public void onResetPasswordSuccess() {
                        Toast.makeText(
                                mContext,
                                mContext.getResources().getString(R.string.hint_reset_password_success),
                                Toast.LENGTH_SHORT).show();

                        // Going back closes this screen once the reset has succeeded.
                        onBackPressed();
                    }

                    @Override
                    public void onResetPasswordError(
                            ResetPasswordRequestParam param, EECError error) {
                        Toast.makeText(
                                mContext,
                                mContext.getResources().getString(R.string.hint_reset_password_error),
                                Toast.LENGTH_SHORT).show();
                    }

                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case ID_CONFIRM:

                // A request is sent only when both text fields hold text; otherwise checkField has
                // already shown a toast.
                if (checkField()) {
                    handleResetPassword();
                }
                break;

            default:
                break;
        }
    }
}
