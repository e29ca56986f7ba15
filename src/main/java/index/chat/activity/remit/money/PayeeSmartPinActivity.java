/*
 * Collects a remittance payee's name, ID, phone and optional birthday, shows the amount breakdown
 * from the incoming MoneyInfo, and on confirm passes a PayeeMoneyInfo on to PayerInfoActivity.
 * onCreate runs initData (reads the extras), then initView (binds widgets, attaches the text
 * watchers and fills the three enum spinners), then initViewWithData (pre-fills the form). A
 * confirm click runs a chain of checks and shows only the first failure. On success it may save
 * the payee, then starts PayerInfoActivity with request 1022. A RESULT_OK for that request closes
 * this screen with RESULT_OK as well.
 */
package index.chat.activity.remit.money;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import index.chat.R;
import index.chat.activity.remit.money.adapter.StringListAdapter;
import index.chat.activity.remit.money.data.MoneyInfo;
import index.chat.activity.remit.money.data.PayeeMoneyInfo;
import index.chat.activity.remit.money.data.enums.MoneySource;
import index.chat.activity.remit.money.data.enums.MoneyTarget;
import index.chat.activity.remit.money.data.enums.PayeeType;
import index.chat.base.BaseActivity;
import index.chat.data.remit.PayeeMgrItem;
import index.chat.data.remit.TransType;
import index.chat.service.DataService;
import index.chat.widget.dialog.EECDialogFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class PayeeSmartPinActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Used as a case label in onClick, so it has to be a compile-time constant.
     */
    private static final int ID_CONFIRM_BTN = R.id.id_confirm_btn;
    private static final int ID_SAVE_CHECK_BOX = R.id.id_save_check_btn;

    private Button mConfirmBtn;
    private EditText mPayeeNameEdit;
    private EditText mPayeeIdEdit;
    private EditText mPayeeTelEdit;
    private CheckBox mSaveCheckBox;
    private EditText mBirthdayEditText;

    private EditText mPayEditText;
    private EditText mPayFeeEditText;
    private EditText mPointEditText;
    private EditText mVoucherEditText;
    private EditText mPayTotalEditText;
    private EditText mPayTotalTransEditText;

    private Spinner mMoneySourceSpinner;
    /**
     * Built from the enum's values() in declaration order, so a spinner position is also an index
     * into this list.
     */
    protected List<MoneySource> mMoneySourceList;
    protected StringListAdapter mMoneySourceAdapter;

    private Spinner mMoneyTargetSpinner;
    protected List<MoneyTarget> mMoneyTargetList;
    protected StringListAdapter mMoneyTargetAdapter;

    private Spinner mPayeeTypeSpinner;
    protected List<PayeeType> mPayeeTypeList;
    protected StringListAdapter mPayeeTypeAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_remit_payee_smart_pin);

        // initData must come first because initViewWithData reads mMoneyInfo. initView must also
        // run before it, since it binds the views being filled.
        initData();
        initView();
        initViewWithData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1022 is the request code used in handleConfirmBtnClick, so success on the payer screen
        // closes this screen too and passes RESULT_OK back to its caller.
        if (requestCode == 1022 &&  resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    protected MoneyInfo mMoneyInfo;
    protected PayeeMgrItem mPayeeMgrItem;
    private void initData() {
        Bundle bundle = getIntent().getExtras();
        // The extras must carry this MoneyInfo with a voucher, because initViewWithData reads both
        // without null checks.
        mMoneyInfo = (MoneyInfo) bundle.getSerializable("com.index.ser.remit.money.info");

        mMoneySourceList = Arrays.asList(MoneySource.values());
        mMoneyTargetList = Arrays.asList(MoneyTarget.values());
        mPayeeTypeList = Arrays.asList(PayeeType.values());

        // The saved-payee item is optional. When present it pre-fills the form, and
        // handleSaveUserInfoIfNeed skips saving.
        if (getIntent().hasExtra("com.index.ser.remit.payee.mgr.item")) {
            mPayeeMgrItem = (PayeeMgrItem)getIntent().getSerializableExtra("com.index.ser.remit.payee.mgr.item");
        }
    }

    private void initView() {
        mConfirmBtn = (Button)findViewById(ID_CONFIRM_BTN);

        mPayeeNameEdit = (EditText)findViewById(R.id.id_payee_name_edit_text);
        mPayeeIdEdit = (EditText)findViewById(R.id.id_payee_ktp_edit_text);
        mPayeeTelEdit = (EditText)findViewById(R.id.id_payee_bank_tel_edit_text);
        mBirthdayEditText = (EditText)findViewById(R.id.id_payee_birthday_edit_text);
        mBirthdayEditText.addTextChangedListener(new DateTextWatcher(mBirthdayEditText));

        mPayEditText = (EditText)findViewById(R.id.id_pay_money);
        mPayFeeEditText = (EditText)findViewById(R.id.id_pay_money_fee);
        mPointEditText = (EditText)findViewById(R.id.id_pay_money_point);
        mVoucherEditText = (EditText)findViewById(R.id.id_pay_money_voucher);
        mPayTotalEditText = (EditText)findViewById(R.id.id_pay_money_total);
        mPayTotalTransEditText = (EditText)findViewById(R.id.id_pay_money_total_transfer);

        mSaveCheckBox = (CheckBox)findViewById(ID_SAVE_CHECK_BOX);

        mPayeeNameEdit.addTextChangedListener(new UpperCaseTextWatcher(mPayeeNameEdit));

        mMoneySourceSpinner = (Spinner)findViewById(R.id.id_payee_money_source_spinner);
        mMoneyTargetSpinner = (Spinner)findViewById(R.id.id_payee_money_target_spinner);
        mPayeeTypeSpinner = (Spinner) findViewById(R.id.id_payee_type_spinner);

        mMoneySourceAdapter = new StringListAdapter<MoneySource>(this);
        mMoneySourceSpinner.setAdapter(mMoneySourceAdapter);
        mMoneySourceAdapter.updateData(mMoneySourceList);

        mMoneyTargetAdapter = new StringListAdapter<MoneyTarget>(this);
        mMoneyTargetSpinner.setAdapter(mMoneyTargetAdapter);
        mMoneyTargetAdapter.updateData(mMoneyTargetList);

        mPayeeTypeAdapter = new StringListAdapter<PayeeType>(this);
        mPayeeTypeSpinner.setAdapter(mPayeeTypeAdapter);
        mPayeeTypeAdapter.updateData(mPayeeTypeList);

        mConfirmBtn.setOnClickListener(this);
    }

    private void initViewWithData() {
        if (mPayeeMgrItem != null) {
            mPayeeNameEdit.setText(mPayeeMgrItem.name);
            mPayeeIdEdit.setText(mPayeeMgrItem.pinId);
            mPayeeTelEdit.setText(mPayeeMgrItem.pinTel);
            mBirthdayEditText.setText(mPayeeMgrItem.birthday);
        }

        // For example, amount 1000 + fee 50 - point 20 - voucher 30 gives a total of 1000. The
        // transfer field does not use this total; it shows referenceER.
        int total = mMoneyInfo.amount + mMoneyInfo.fee - mMoneyInfo.point - mMoneyInfo.voucher.price;

        mPayEditText.setText("" + mMoneyInfo.amount);
        mPayFeeEditText.setText("" + mMoneyInfo.fee);
        mPointEditText.setText("" + mMoneyInfo.point);
        mVoucherEditText.setText("" + mMoneyInfo.voucher.price);
        mPayTotalEditText.setText("" + total);
        mPayTotalTransEditText.setText("" + mMoneyInfo.referenceER);
    }

    private void handleConfirmBtnClick() {
        String name = mPayeeNameEdit.getText().toString();
        String id = mPayeeIdEdit.getText().toString();
        String tel = mPayeeTelEdit.getText().toString();
        String birthday = mBirthdayEditText.getText().toString();
        // The date watcher fills a cleared field with this mask, so an untouched field counts as
        // no birthday.
        if (birthday.equals("YYYY/MM/DD")) {
            birthday = "";
        }

        int age = 0;
        Date d = null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        // With lenient parsing off, a month of 13 fails instead of rolling over into the next
        // year. A failed parse, including the empty string or a half-typed "1990/MM/DD", leaves d
        // null and age 0.
        sdf.setLenient(false);
        Date todayDate = new Date();
        try {
            d = sdf.parse(birthday);
            age = getDiffYears(d,todayDate);
        } catch (ParseException e1) {
            e1.printStackTrace();
        }

        // Selected positions index straight into the enum lists, which only works while each
        // adapter holds the same list in the same order.
        MoneySource moneySource = mMoneySourceList.get(mMoneySourceSpinner.getSelectedItemPosition());
        MoneyTarget moneyTarget = mMoneyTargetList.get(mMoneyTargetSpinner.getSelectedItemPosition());
        PayeeType payeeType = mPayeeTypeList.get(mPayeeTypeSpinner.getSelectedItemPosition());

        //check valid
        if (name.equals("")) {
            EECDialogFactory.showAlertDialog(this, "NAMA LENGKAP HARUS DIISI");
            mPayeeNameEdit.requestFocus();
        }
        else if (id.equals("")) {
            EECDialogFactory.showAlertDialog(this, "NO. KTP HARUS DIISI");
            mPayeeIdEdit.requestFocus();
        }
        else if (tel.equals("")) {
            EECDialogFactory.showAlertDialog(this, "NO. TEL PENERIMA HARUS DIISI");
            mPayeeTelEdit.requestFocus();
        }
        else if ((!birthday.equals("")) && (d == null)) {
            EECDialogFactory.showAlertDialog(this, "TANGGAL LAHIR PENERIMA FORMAT TGL SALAH");
            mBirthdayEditText.requestFocus();
        }
        else if (moneyTarget == MoneyTarget.None) {
            EECDialogFactory.showAlertDialog(this, "TUJUAN HARUS DIISI");
        }
        else if (payeeType == PayeeType.None) {
            EECDialogFactory.showAlertDialog(this, "HUBUNGAN DENGAN PENERIMA HARUS DIISI");
        }
        else if ((!birthday.equals("")) && ((age < 1) || (age > 80))) {
            EECDialogFactory.showAlertDialog(this, "TAHUN YANG ANDA MASUKAN SALAH");
        }
        else {
            //save
            handleSaveUserInfoIfNeed(name,birthday, id, tel, moneyTarget, payeeType);

            PayeeMoneyInfo payeeMoneyInfo = new PayeeMoneyInfo(mMoneyInfo, name, birthday, tel, id,
                    moneySource, moneyTarget, payeeType, true);

            Intent intent = new Intent();
            intent.putExtra("com.index.ser.remit.money.payee.info", payeeMoneyInfo);
            intent.setClass(this, PayerInfoActivity.class);
            startActivityForResult(intent, 1022);
        }
    }

    private void handleSaveUserInfoIfNeed(String name, String birthday, String id,
                                          String tel, MoneyTarget moneyTarget,
                                          PayeeType payeeType) {
        // Saves only for a payee typed fresh, not one opened from a saved item, and only when the
        // box is ticked. A failed insert shows a toast, but the flow still continues to the payer
        // screen.
        if ( (mPayeeMgrItem == null) && (mSaveCheckBox.isChecked())) {
            PayeeMgrItem item = new PayeeMgrItem();
            item.transType = TransType.PIN;
            item.name = name;
            item.birthday = birthday;
            item.pinId = id;
            item.pinTel = tel;
            item.moneyTarget = moneyTarget;
            item.payeeType = payeeType;

            if (!DataService.getInstance(null).mSqlHelper.addPayee(item)) {
                Toast.makeText(this, "Insert error", Toast.LENGTH_SHORT).show();
            }
        }
    }



    /**
     * Keeps the field in the YYYY/MM/DD mask. Typed digits replace the mask letters from the left,
     * and the cursor is moved past the inserted slashes. current holds the last text this watcher
     * wrote.
     */
    private class DateTextWatcher implements TextWatcher {
        private String current = "";
        private String yyyymmdd = "YYYYMMDD";
        private Calendar cal = Calendar.getInstance();

        private EditText mEditText;
        public DateTextWatcher(EditText editText) {
            mEditText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // setText below fires this callback again with the same text. Comparing against
            // current stops that from recursing.
            if (!s.toString().equals(current)) {
                // Strips the slashes and mask letters, keeping digits (and dots), so clean is the
                // raw digit run entered so far.
                String clean = s.toString().replaceAll("[^\\d.]", "");
                String cleanC = current.replaceAll("[^\\d.]", "");

                int cl = clean.length();
                // Cursor position in the formatted text starts at the digit count, plus one for
                // each separator already passed. For 6 digits the loop adds 2, giving 8, which is
                // just after "1990/12/". For 8 digits it gives 10, the end.
                int sel = cl;
                // account for the separators inserted before the cursor
                if (cl != 4) {
                    for (int i = 2; i <= cl && i < 6; i += 2) {
                        sel++;
                    }
                }
                // When the digits did not change (for example, a slash was deleted), the cursor
                // steps back one instead of forward.
                if (clean.equals(cleanC)) sel--;

                if (clean.length() < 8){
                    // Pads with the mask's own letters, for example "1990" becomes "1990MMDD".
                    // This way the substrings below always have 8 characters.
                    clean = clean + yyyymmdd.substring(clean.length());
                }

                // The substrings take only the first 8 characters, so any digit typed beyond the
                // eighth is dropped.
                clean = String.format("%s/%s/%s", clean.substring(0, 4),
                        clean.substring(4, 6),
                        clean.substring(6, 8));

                sel = sel < 0 ? 0 : sel;
                current = clean;
                mEditText.setText(current);
                // Clamped so a computed position past the end cannot exceed the text length.
                mEditText.setSelection(sel < current.length() ? sel : current.length());
            }

        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Forces the name to upper case after each edit.
     */
    private class UpperCaseTextWatcher implements TextWatcher {
        private EditText mEditText;
        public UpperCaseTextWatcher(EditText editText) {
            mEditText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {


        }

        @Override
        public void afterTextChanged(Editable s) {
            String nickname = s.toString();
            if (!nickname.equals(nickname.toUpperCase())) {
                nickname = nickname.toUpperCase();
                // setText triggers afterTextChanged again, but the text is then already upper
                // case, so it is not set a second time.
                mEditText.setText(nickname);
            }
            // Runs on every edit, so the cursor always jumps to the end, even after an edit in the
            // middle.
            mEditText.setSelection(mEditText.getText().length());
        }
    }

    /**
     * returns number of years between dates
     * @param firstDate
     * @param secondDate
     * @return Years
     */
    public int getDiffYears(Date firstDate, Date secondDate) {
        Calendar a = getCalendar(firstDate);
        Calendar b = getCalendar(secondDate);
        // Subtracts one when the second date's month and day come before the first's. For example,
        // born in June of year Y, on a day in May of Y+30 this gives 30 - 1 = 29.
        int diff = b.get(Calendar.YEAR) - a.get(Calendar.YEAR);
        if (a.get(Calendar.MONTH) > b.get(Calendar.MONTH) ||
                (a.get(Calendar.MONTH) == b.get(Calendar.MONTH) && a.get(Calendar.DATE) > b.get(Calendar.DATE))) {
            diff--;
        }
        return diff;
    }

    public Calendar getCalendar(Date date) {
        // Uses the default time zone and locale, the same ones the SimpleDateFormat in
        // handleConfirmBtnClick parses with.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }

    @Override
    public void onClick(View v) {
        // Only the confirm button is registered with this listener. Any other id falls through and
        // does nothing.
        switch (v.getId()) {
            case ID_CONFIRM_BTN: {
                handleConfirmBtnClick();
                break;
            }
        }
    }
}
