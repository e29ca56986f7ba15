/*
 * Collects and checks the recipient details for a bank-to-bank transfer, then hands them to the
 * payer step. onCreate reads the MoneyInfo and an optional saved PayeeMgrItem from the intent,
 * builds the views and fills the amount fields. onResume asks RemitService for the bank list, and
 * its callback fills the bank spinner with a placeholder first and reselects a saved bank.
 * Changing the bank, leaving the account field or pressing back on its keyboard asks the server to
 * verify the account, and a success fills in the holder's name. Confirm validates the form, may
 * save a new payee, and starts PayerInfoActivity for a result that also closes this screen.
 */
package index.chat.activity.remit.money;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import index.chat.R;
import index.chat.activity.remit.money.adapter.BankListAdapter;
import index.chat.activity.remit.money.adapter.StringListAdapter;
import index.chat.activity.remit.money.data.MoneyInfo;
import index.chat.activity.remit.money.data.PayeeMoneyInfo;
import index.chat.activity.remit.money.data.enums.MoneySource;
import index.chat.activity.remit.money.data.enums.MoneyTarget;
import index.chat.activity.remit.money.data.enums.PayeeType;
import index.chat.base.BaseActivity;
import index.chat.data.remit.PayeeMgrItem;
import index.chat.data.remit.TransType;
import index.chat.dataAgent.RemitDataAgent;
import index.chat.dataAgent.core.EECError;
import index.chat.service.DataService;
import index.chat.service.RemitService;
import index.chat.widget.EditTextBackEvent;
import index.chat.widget.dialog.EECDialogFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class PayeeBTBActivity extends BaseActivity implements View.OnClickListener,
        RemitDataAgent.QueryBankListCallback, TextView.OnEditorActionListener,
        EditTextBackEvent.EditTextImeBackListener, AdapterView.OnItemSelectedListener,
        RemitDataAgent.VerifyBankAccountCallback, View.OnFocusChangeListener {

    private static final int ID_CONFIRM_BTN = R.id.id_confirm_btn;
    private static final int ID_SAVE_CHECK_BOX = R.id.id_save_check_btn;

    /**
     * Always placed at index 0 of mBankList, so position 0 means no bank has been chosen yet;
     * confirm rejects it and verification skips it.
     */
    private static final String NEED_SELECT_STRING = "Pilih Bank";

    protected MoneyInfo mMoneyInfo;
    protected PayeeMgrItem mPayeeMgrItem;

    private EditText mPayeeNameEditText;
    private EditTextBackEvent mBankAccountEditText;

    private EditText mBirthdayEditText;
    private EditText mPayEditText;
    private EditText mPayFeeEditText;
    private EditText mPointEditText;
    private EditText mVoucherEditText;
    private EditText mPayTotalEditText;
    private EditText mPayTotalTransEditText;

    private Button mConfirmBtn;
    private Spinner mBankSpinner;
    private Spinner mMoneySourceSpinner;
    private Spinner mMoneyTargetSpinner;
    private Spinner mPayeeTypeSpinner;
    private CheckBox mSaveCheckBox;
    private TextView mGetBankInfoOKTextView;

    protected List<String> mBankList;
    protected BankListAdapter mBankListAdapter;

    protected List<MoneySource> mMoneySourceList;
    protected StringListAdapter mMoneySourceAdapter;

    protected List<MoneyTarget> mMoneyTargetList;
    protected StringListAdapter mMoneyTargetAdapter;

    protected List<PayeeType> mPayeeTypeList;
    protected StringListAdapter mPayeeTypeAdapter;

    private int bankRealPosition = 0; // 已保存Payee的Bank在列表中的位置
    private int bankPrePosition = 0;  // Bank选择的前一个位置(只有与其不同时才提交验证)
    /**
     * Lets the first spinner callback that lands on the restored saved bank pass without a verify
     * request; it is cleared once that happens.
     */
    private boolean isFirstTimeBankSelect = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_remit_payee_btb);
        initData();
        initView();
        initViewWithData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, but askBankList only sends a request while no list has arrived, so
        // coming back from the next step does not fetch again.
        askBankList();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1022 is the same request code used when starting PayerInfoActivity in
        // handleConfirmBtnClick; an OK result passes RESULT_OK up to this screen's caller and
        // finishes, so the whole flow closes together.
        if (requestCode == 1022) { // PayerInfoActivity的返回(最后一步)
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        }
    }

    private void askBankList() {
        if (mBankList == null) {
            RemitService.getInstance(PayeeBTBActivity.this).queryBankList(PayeeBTBActivity.this);
        }
    }

    private void initData() {
        // getExtras() is dereferenced directly, so this screen must be started with the money-info
        // extra present.
        mMoneyInfo = (MoneyInfo) getIntent().getExtras().getSerializable("com.index.ser.remit.money.info");
        mMoneySourceList = Arrays.asList(MoneySource.values());
        mMoneyTargetList = Arrays.asList(MoneyTarget.values());
        mPayeeTypeList = Arrays.asList(PayeeType.values());

        // 是否有Payee参数
        if (getIntent().hasExtra("com.index.ser.remit.payee.mgr.item")) {
            // Present only when editing a saved payee; a null mPayeeMgrItem means a new payee,
            // which decides whether saving is offered and whether a saved bank is restored.
            mPayeeMgrItem = (PayeeMgrItem) getIntent().getSerializableExtra("com.index.ser.remit.payee.mgr.item");
        }
    }

    private void initView() {
        mPayeeNameEditText = (EditText) findViewById(R.id.id_payee_name_edit_text);
        mBankAccountEditText = (EditTextBackEvent) findViewById(R.id.id_payee_bank_account_edit_text);
        mBankAccountEditText.setOnEditorActionListener(this);
        mBankAccountEditText.setOnEditTextImeBackListener(this);
        mBankAccountEditText.setOnFocusChangeListener(this);
        mGetBankInfoOKTextView = (TextView) findViewById(R.id.id_payee_bank_get_info_ok_text_view);
        mBirthdayEditText = (EditText) findViewById(R.id.id_payee_birthday_edit_text);

        // The watcher rewrites the text into a YYYY/MM/DD mask as digits are typed, which is the
        // format handleConfirmBtnClick parses.
        DateTextWatcher dateTextWatcher = new DateTextWatcher(mBirthdayEditText);
        mBirthdayEditText.addTextChangedListener(dateTextWatcher);

        mPayEditText = (EditText) findViewById(R.id.id_pay_money);
        mPayFeeEditText = (EditText) findViewById(R.id.id_pay_money_fee);
        mPointEditText = (EditText) findViewById(R.id.id_pay_money_point);
        mVoucherEditText = (EditText) findViewById(R.id.id_pay_money_voucher);
        mPayTotalEditText = (EditText) findViewById(R.id.id_pay_money_total);
        mPayTotalTransEditText = (EditText) findViewById(R.id.id_pay_money_total_transfer);
        mSaveCheckBox = (CheckBox) findViewById(ID_SAVE_CHECK_BOX);

        // Keeps the payee name in upper case, including a name filled in later by
        // onVerifyBankAccountOK.
        mPayeeNameEditText.addTextChangedListener(new UpperCaseTextWatcher(mPayeeNameEditText));
        mConfirmBtn = (Button) findViewById(ID_CONFIRM_BTN);
        mConfirmBtn.setOnClickListener(this);
        // The bank adapter starts empty; it is filled only when onQueryBankListResult arrives.
        mBankSpinner = (Spinner) findViewById(R.id.id_payee_bank_spinner);
        mBankListAdapter = new BankListAdapter(this); // 银行的列表
        mBankSpinner.setAdapter(mBankListAdapter);
        mBankSpinner.setOnItemSelectedListener(this);
        mMoneySourceSpinner = (Spinner) findViewById(R.id.id_payee_money_source_spinner);
        mMoneyTargetSpinner = (Spinner) findViewById(R.id.id_payee_money_target_spinner);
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
    }

    /**
     * Selections are set here for target and payee type only; the bank spinner cannot be set yet
     * because its list arrives later through onQueryBankListResult.
     */
    private void initViewWithData() {
        if (mPayeeMgrItem != null) {
            mPayeeNameEditText.setText(mPayeeMgrItem.name);
            mBankAccountEditText.setText(mPayeeMgrItem.bankAccount);
            mBirthdayEditText.setText(mPayeeMgrItem.birthday);
            int selectTarget = mMoneyTargetList.indexOf(mPayeeMgrItem.moneyTarget);
            int selectPayeeType = mPayeeTypeList.indexOf(mPayeeMgrItem.payeeType);
            mMoneyTargetSpinner.setSelection(selectTarget);
            mPayeeTypeSpinner.setSelection(selectPayeeType);
        }

        // Total is amount plus fee minus points and voucher price; for example amount 1000, fee
        // 50, point 20 and voucher 30 give 1000 - with voucher assumed non-null here.
        int totalPay = (mMoneyInfo.amount + mMoneyInfo.fee) - (mMoneyInfo.point + mMoneyInfo.voucher.price);

        mPayEditText.setText( "" + mMoneyInfo.amount);
        mPayFeeEditText.setText( "" + mMoneyInfo.fee);
        mPointEditText.setText( "" + mMoneyInfo.point);
        mVoucherEditText.setText( "" + mMoneyInfo.voucher.price);
        mPayTotalEditText.setText( "" + totalPay);
        mPayTotalTransEditText.setText("" + mMoneyInfo.referenceER);
    }

    private void handleConfirmBtnClick() {
        // Until the bank list arrives there is nothing to read a bank name from, so the click does
        // nothing.
        if (mBankList == null) {
            return;
        }

        String payeeName = mPayeeNameEditText.getText().toString();
        String selectBank = mBankList.get(mBankSpinner.getSelectedItemPosition());
        String payeeBankAccount = mBankAccountEditText.getText().toString();
        String payeeBirthDay = mBirthdayEditText.getText().toString();

        // An empty field is shown by DateTextWatcher as the bare mask, so the mask alone counts as
        // no birthday.
        if (payeeBirthDay.equals("YYYY/MM/DD")) {
            payeeBirthDay = "";
        }

        SimpleDateFormat oldDf = new SimpleDateFormat("yyyy/MM/dd");
        // Strict parsing rejects impossible days such as a thirtieth of February instead of
        // rolling them into the next month.
        oldDf.setLenient(false);
        Date datenow = new Date();
        Date curBirthDay = null;
        int age = 0;

        // An empty birthday also throws here; curBirthDay stays null and age stays 0, and the
        // checks below only look at them when a birthday was entered.
        try {
            curBirthDay = oldDf.parse(payeeBirthDay);
            age = getDiffYears(curBirthDay, datenow);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        MoneySource moneySource = mMoneySourceList.get(mMoneySourceSpinner.getSelectedItemPosition());
        MoneyTarget moneyTarget = mMoneyTargetList.get(mMoneyTargetSpinner.getSelectedItemPosition());
        PayeeType payeeType = mPayeeTypeList.get(mPayeeTypeSpinner.getSelectedItemPosition());

        // Checks run in a fixed order and only the first failure is shown; the age range of 1 to
        // 80 applies only when a birthday was given.
        if (payeeName.equals("")) {
            EECDialogFactory.showAlertDialog(this, "NAMA LENGKAP HARUS DIISI");
            mPayeeNameEditText.requestFocus();
        } else if (selectBank.equals(NEED_SELECT_STRING)) {
            EECDialogFactory.showAlertDialog(this, "BANK HARUS DIISI");
        } else if (payeeBankAccount.equals("")) {
            EECDialogFactory.showAlertDialog(this, "NO. REKENING TABUNGAN HARUS DIISI");
            mBankAccountEditText.requestFocus();
        } else if (!payeeBirthDay.equals("") && curBirthDay == null) {
            EECDialogFactory.showAlertDialog(this, "TANGGAL LAHIR PENERIMA FORMAT TGL SALAH");
            mBirthdayEditText.requestFocus();
        } else if (moneyTarget == MoneyTarget.None) {
            EECDialogFactory.showAlertDialog(this, "TUJUAN HARUS DIISI");
        } else if (payeeType == PayeeType.None) {
            EECDialogFactory.showAlertDialog(this, "HUBUNGAN DENGAN PENERIMA HARUS DIISI");
        } else if (!payeeBirthDay.equals("") && (age < 1 || age > 80)) {
            EECDialogFactory.showAlertDialog(this, "TAHUN YANG ANDA MASUKAN SALAH");
        } else {
            // Saving happens before the next step starts, and a failed save only shows a toast
            // without stopping the flow.
            handleSaveUserInfoIfNeed(payeeName, payeeBirthDay, selectBank, payeeBankAccount, moneyTarget, payeeType);
            PayeeMoneyInfo payeeMoneyInfo = new PayeeMoneyInfo(mMoneyInfo, payeeName, payeeBirthDay, selectBank, payeeBankAccount, moneySource, moneyTarget, payeeType);
            Intent payerInfoIntent = new Intent();
            payerInfoIntent.putExtra("com.index.ser.remit.money.payee.info", payeeMoneyInfo);
            payerInfoIntent.setClass(this, PayerInfoActivity.class);
            startActivityForResult(payerInfoIntent, 1022);
        }
    }

    private void handleSaveUserInfoIfNeed(String payeeName, String payeeBirthDay, String selectBank, String payeeBankAccount, MoneyTarget moneyTarget, PayeeType payeeType) {
        // A payee is saved only when it is new (it was not opened from a saved entry) and the save
        // box is checked. The flow then continues to the next step either way.
        if ((mPayeeMgrItem == null) && mSaveCheckBox.isChecked()) {
            boolean insertResult;
            PayeeMgrItem payeeMgrItem = new PayeeMgrItem();
            payeeMgrItem.transType = TransType.BTB;
            payeeMgrItem.name = payeeName;
            payeeMgrItem.birthday = payeeBirthDay;
            payeeMgrItem.bankName = selectBank;
            payeeMgrItem.bankAccount = payeeBankAccount;
            payeeMgrItem.moneyTarget = moneyTarget;
            payeeMgrItem.payeeType = payeeType;

            DataService dataService = DataService.getInstance(null);
            // addPayee reports success as a boolean rather than throwing, so failure is handled by
            // this check.
            insertResult = dataService.mSqlHelper.addPayee(payeeMgrItem);
            if (!insertResult) {
                Toast.makeText(PayeeBTBActivity.this, "Insert error", Toast.LENGTH_SHORT).show();
            }
        }
    }

    // full years between the two dates
    public int getDiffYears(Date first, Date last) {
        Calendar a = getCalendar(first);
        Calendar b = getCalendar(last);
        int age = b.get(Calendar.YEAR) - a.get(Calendar.YEAR);
        if (a.get(Calendar.MONTH) > b.get(Calendar.MONTH) ||
                (a.get(Calendar.MONTH) == b.get(Calendar.MONTH) && a.get(Calendar.DATE) > b.get(Calendar.DATE))) {
            age--;
        }
        return age;
    }

    public Calendar getCalendar(Date date) {
        // Uses the device's default time zone and locale, so both dates in getDiffYears are
        // compared in the same calendar.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case ID_CONFIRM_BTN:
                handleConfirmBtnClick();
                break;

            default:
                break;
        }
    }

    @Override
    public void onQueryBankListResult(List<String> bankList) {
        // A new list is built on each result, with the placeholder first and the server's banks
        // after it, so server index i appears at spinner position i + 1.
        mBankList = new ArrayList<String>();
        mBankList.add(NEED_SELECT_STRING);
        mBankList.addAll(bankList);

        mBankListAdapter.updateData(mBankList);
        mBankListAdapter.notifyDataSetChanged();
        // Only a payee saved as BTB has a bank name from this list; if the name is not found,
        // position stays 0 and the placeholder remains selected.
        if (mPayeeMgrItem != null && mPayeeMgrItem.transType == TransType.BTB) { // 之前是BTB
            int position = 0;

            for (int i = 0; i < mBankList.size(); i++) {
                if (mBankList.get(i).equals(mPayeeMgrItem.bankName)) {
                    position = i;
                    break;
                }
            }
            bankRealPosition = position;
            final int realPosition = position;

            // Posted so the selection is applied after the adapter change has been processed by
            // the spinner; the resulting onItemSelected call is the one isFirstTimeBankSelect
            // suppresses.
            mBankSpinner.post(new Runnable() { // 选中已保存的Bank
                @Override
                public void run() {
                    mBankSpinner.setSelection(realPosition);
                }
            });
        }
    }

    @Override
    public void onQueryBankListError(EECError error) {
        Toast.makeText(mContext, error.errMsg, Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        return false;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Verification starts only for a real bank that differs from the previous position. For
        // example, with a saved bank at 3, the restored selection arrives with position 3 and
        // bankPrePosition 0, but it is skipped once because it matches bankRealPosition on the
        // first pass.
        boolean isBankChanged = true;
        // Bank为第1项 或 选择未改变时
        if ((position == 0) || (bankPrePosition == position)) {
            isBankChanged = false;
        }

        if ((mPayeeMgrItem != null) && (bankRealPosition == position) && isFirstTimeBankSelect) {
            isBankChanged = false;
            isFirstTimeBankSelect = false;
        }

        if (isBankChanged) {
            handleBankInfoBtnClick();
        }
        // Recorded on every callback, including skipped ones, so picking the same bank again later
        // does not verify twice.
        bankPrePosition = position;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Shared by the spinner, keyboard-back and focus-loss paths; it asks the server only when a
     * real bank (not index 0) and a non-empty account number are both present.
     */
    private void handleBankInfoBtnClick() {
        if (mBankList == null) {
            return;
        }

        int selectBankID = mBankSpinner.getSelectedItemPosition();
        String selectBank = mBankList.get(selectBankID);
        String payeeBankAccount = mBankAccountEditText.getText().toString();

        if ((selectBankID != 0) && !payeeBankAccount.equals("")) {
            RemitService.getInstance(PayeeBTBActivity.this).verifyBankAccount(selectBank, payeeBankAccount, PayeeBTBActivity.this);
        }
    }

    @Override
    public void onImeBack(EditTextBackEvent editText, String text) {
        if (editText.isEnabled()) {
            handleBankInfoBtnClick();
        }
    }

    @Override
    public void onVerifyBankAccountOK(String payeeBank, String payeeBankAccount, String payeeBankAccountName) {
        mGetBankInfoOKTextView.setVisibility(View.VISIBLE);
        mPayeeNameEditText.setText(payeeBankAccountName);
    }

    @Override
    public void onVerifyBankAccountError(String payeeBank, String payeeBankAccount, EECError error) {

        // Only a not-found account gets a dialog; any other error is shown as a toast with the
        // server message.
        if (error == EECError.BANK_ACCOUNT_NOT_FIND) {
            try {
                EECDialogFactory.showAlertDialog(this, "Bank dan No. Rekening Tabungan tercantum tidak ditemukan");
            } catch (Exception e) {
            }
        } else {
            Toast.makeText(mContext, "Remit Server Error : " + error.errMsg, Toast.LENGTH_LONG).show();
        }

        mGetBankInfoOKTextView.setVisibility(View.GONE);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Losing focus on the account field is treated like finishing input and triggers a
        // verification attempt.
        if (!hasFocus) {
            handleBankInfoBtnClick();
        }
    }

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

        /**
         * setText calls this method again, but the second pass finds the text already upper case
         * and does not set it, which ends the loop. The cursor is then moved to the end, since
         * setText would otherwise reset it.
         */
        @Override
        public void afterTextChanged(Editable s) {
            String currentFieldText = s.toString();
            String expectedFieldText = currentFieldText.toUpperCase();
            if (!currentFieldText.equals(expectedFieldText)) {
                expectedFieldText = expectedFieldText.toUpperCase();
                mEditText.setText(expectedFieldText);
            }

            mEditText.setSelection(mEditText.getText().length());
        }
    }

    private class DateTextWatcher implements TextWatcher {

        /**
         * Last text this watcher wrote; comparing against it stops the setText below from
         * reformatting its own output endlessly.
         */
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
            // The regex keeps digits and dots only; for example typing 1990 gives clean "1990",
            // which is padded with the mask's tail "MMDD" and shown as 1990/MM/DD.
            if (!s.toString().equals(current)) {
                String clean = s.toString().replaceAll("[^\\d.]", "");
                String cleanC = current.replaceAll("[^\\d.]", "");

                // The cursor goes past one slash for each complete pair of digits after the year;
                // for 5 digits the loop runs for i = 2 and 4, giving 5 + 2 = 7, while exactly 4
                // digits keeps it at 4.
                int cl = clean.length();
                int sel = cl;
                if (cl != 4) {
                    for (int i = 2; i <= cl && i < 6; i += 2) {
                        sel++;
                    }
                }
                //Fix for pressing delete next to a forward slash
                if (clean.equals(cleanC)) sel--;

                int maxCount = 8;
                // Padding always yields at least 8 characters, so the substrings below cannot go
                // out of range; digits past the eighth are dropped.
                if (clean.length() < maxCount) {
                    String tail = yyyymmdd.substring(clean.length());
                    clean = clean + tail;
                }

                clean = String.format("%s/%s/%s", clean.substring(0, 4),
                        clean.substring(4, 6),
                        clean.substring(6, 8));

                sel = sel < 0 ? 0 : sel;
                current = clean;
                mEditText.setText(current);
                // The cursor is clamped to the new text length, so it never points past the
                // formatted string.
                mEditText.setSelection(sel < current.length() ? sel : current.length());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }
}
