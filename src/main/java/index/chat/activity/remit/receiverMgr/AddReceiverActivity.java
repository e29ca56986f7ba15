/*
 * Lets the user create, edit or view one saved payee, either a bank-to-bank payee or a PIN-based
 * payee. Two radio buttons choose the type and swap which of two input panels is visible. Start-up
 * reads the mode and an optional existing item from the intent, wires the views, then fills them.
 * onResume asks RemitService for the bank list, and its callback prepends a placeholder and
 * reselects the stored bank. Account verification runs through handleBankInfoBtnClick when the
 * account field loses focus, the keyboard is dismissed or a new bank is picked, and it fills the
 * payee name. Add and edit validate the visible panel into a new PayeeMgrItem and write it through
 * DataService's SQL helper, while the remit button returns the current item to the caller.
 */
package index.chat.activity.remit.receiverMgr;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatRadioButton;

import index.chat.R;
import index.chat.activity.remit.money.adapter.BankListAdapter;
import index.chat.activity.remit.money.adapter.StringListAdapter;
import index.chat.activity.remit.money.data.enums.MoneyTarget;
import index.chat.activity.remit.money.data.enums.PayeeType;
import index.chat.base.EECFullScreenActivity;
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

public class AddReceiverActivity extends EECFullScreenActivity implements View.OnClickListener,
        RemitDataAgent.QueryBankListCallback,
        RemitDataAgent.VerifyBankAccountCallback,
        TextView.OnEditorActionListener,
        EditTextBackEvent.EditTextImeBackListener,
        AdapterView.OnItemSelectedListener,
        View.OnFocusChangeListener {

    /**
     * Modes read from the intent extra in initData; updateViewWithOptionType shows one button dock
     * per mode and, for edit and view, enables or disables every input.
     */
    public static final int OPTION_ADD  = 1;
    public static final int OPTION_EDIT = 2;
    public static final int OPTION_VIEW = 3;

    protected View mContentView;
    protected ViewGroup mAddBtnDock;
    protected ViewGroup mEditBtnDock;
    protected ViewGroup mViewBtnDock;
    protected Button   mAddBtn;
    protected Button   mEditBtn;
    protected Button   mToEditBtn;
    protected Button   mToRemitBtn;

    protected ViewGroup bankViewDock;
    protected ViewGroup pinViewDock;

    protected AppCompatRadioButton mBankToBankBtn;
    protected AppCompatRadioButton mSmartPin;

    protected StringListAdapter mMoneyTargetAdapter;
    protected List<MoneyTarget> mMoneyTargetList;
    private Spinner mMoneyTargetSpinner;

    protected StringListAdapter mPayeeTypeAdapter;
    protected List<PayeeType> mPayeeTypeList;
    private Spinner mPayeeTypeSpinner;

    private TextView mBankPayeeNameTextView;

    protected List<String> mBankList;
    protected BankListAdapter mBankListAdapter;
    private Spinner mBankSpinner;

    private TextView mGetBankInfoOKTextView;

    private EditTextBackEvent mBankAccountEditText;
    private EditText mBankBirthdayEditText;

    private EditText mPinPayeeNameEdit;
    private EditText mPayeeIdEdit;
    private EditText mPayeeTelEdit;
    private EditText mPinBirthdayEditText;

    /**
     * Current mode: starts from the intent, moves to OPTION_VIEW after a successful edit and to
     * OPTION_EDIT from the view dock's edit button.
     */
    private int option;

    /**
     * Selects the visible panel and which validator add and edit use; defaults to BTB, is replaced
     * by a passed item's type, then by the radio buttons.
     */
    private TransType mTransType;

    /**
     * Item being edited or viewed, null in a plain add; the edit handlers read its dbId, so edit
     * mode needs it set. After a successful update it is replaced by the saved item, which the
     * remit button hands back.
     */
    private PayeeMgrItem mPayeeMgrItem;

    /**
     * These three keep onItemSelected from verifying the account when the bank spinner is set in
     * code: bankRealPosition is the stored bank's index, bankPrePosition the last selected index,
     * and the flag marks the one selection to ignore.
     */
    private boolean isFirstTimeBankSelect = true;
    private int bankRealPosition = 0;
    private int bankPrePosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initData();
        initView();

        initViewWithData();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, but askBankList only queries while mBankList is still null, so
        // after one successful result the list is not fetched again.
        askBankList();
    }

    private void askBankList() {
        if (mBankList == null) {
            RemitService.getInstance(this).queryBankList(this);
        }
    }

    @Override
    protected View getContentView() {
        // Keeps the inflated root in mContentView as well as returning it to the base class.
        return mContentView = getLayoutInflater().inflate(R.layout.layout_add_recevier, null);
    }

    @Override
    protected String getEECTitle() {
        return getString(R.string.remit_item_data_mgr);
    }

    /**
     * Placeholder put at index 0 of the bank list; checkBTBAndGenItem rejects it and
     * handleBankInfoBtnClick skips verification at index 0.
     */
    private static final String NEED_SELECT_STRING = "Pilih Bank";

    /**
     * Held as constants so onClick can switch on the view id.
     */
    private static final int ID_ADD_BTN = R.id.id_add_btn;
    private static final int ID_EDIT_BTN = R.id.id_edit_btn;
    private static final int ID_TO_EDIT_BTN = R.id.id_to_edit_btn;
    private static final int ID_TO_REMIT_BTN = R.id.id_to_remit_btn;

    private void initData() {
        mTransType = TransType.BTB;

        // A missing extra means add mode.
        option = getIntent().getIntExtra("com.index.ser.remit.payee.option", OPTION_ADD);

        // The spinners show these lists in order, so a spinner position is an index into the enum
        // values; the validators read selections this way and reject the None entry.
        mMoneyTargetList = Arrays.asList(MoneyTarget.values());
        mPayeeTypeList = Arrays.asList(PayeeType.values());

        if(getIntent().hasExtra("com.index.ser.remit.payee.mgr.item")) {
            mPayeeMgrItem = (PayeeMgrItem) getIntent().getSerializableExtra("com.index.ser.remit.payee.mgr.item");
            // A stored item fixes the transfer type, so initViewWithData opens the matching panel.
            mTransType = mPayeeMgrItem.transType;
        }
    }

    private void initView() {
        mAddBtnDock = (ViewGroup) findViewById(R.id.id_add_btn_dock);
        mEditBtnDock = (ViewGroup) findViewById(R.id.id_edit_btn_dock);
        mViewBtnDock = (ViewGroup) findViewById(R.id.id_view_btn_dock);

        bankViewDock = (ViewGroup) findViewById(R.id.id_btb_dock);
        pinViewDock = (ViewGroup) findViewById(R.id.id_smart_pin_dock);

        mBankToBankBtn = (AppCompatRadioButton) findViewById(R.id.id_bank_to_bank_radio_btn);
        mSmartPin = (AppCompatRadioButton) findViewById(R.id.id_smart_pin_btn);

        mBankToBankBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateViewToBTB();
            }
        });
        mSmartPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateViewToSmartPin();
            }
        });

        mAddBtn = (Button)findViewById(ID_ADD_BTN);
        mEditBtn = (Button) findViewById(ID_EDIT_BTN);
        mToEditBtn = (Button) findViewById(ID_TO_EDIT_BTN);
        mToRemitBtn = (Button) findViewById(ID_TO_REMIT_BTN);

        mAddBtn.setOnClickListener(this);
        mEditBtn.setOnClickListener(this);
        mToEditBtn.setOnClickListener(this);
        mToRemitBtn.setOnClickListener(this);

        mMoneyTargetSpinner = (Spinner) findViewById(R.id.id_payee_money_target_spinner);
        mPayeeTypeSpinner = (Spinner) findViewById(R.id.id_payee_type_spinner);

        mMoneyTargetAdapter = new StringListAdapter<MoneyTarget>(this);
        mMoneyTargetSpinner.setAdapter(mMoneyTargetAdapter);
        mMoneyTargetAdapter.updateData(mMoneyTargetList);

        mPayeeTypeAdapter = new StringListAdapter<PayeeType>(this);
        mPayeeTypeSpinner.setAdapter(mPayeeTypeAdapter);
        mPayeeTypeAdapter.updateData(mPayeeTypeList);

        mBankSpinner = (Spinner)findViewById(R.id.id_payee_bank_spinner);
        mBankListAdapter = new BankListAdapter(this);
        mBankSpinner.setAdapter(mBankListAdapter);

        // Picking a bank can start account verification, see onItemSelected.
        mBankSpinner.setOnItemSelectedListener(this);

        mBankPayeeNameTextView = (TextView) findViewById(R.id.id_bank_payee_name_edit_text);

        mGetBankInfoOKTextView = (TextView) findViewById(R.id.id_payee_bank_get_info_ok_text_view);


        // The account field starts verification two ways, on the keyboard back key via onImeBack
        // and on losing focus via onFocusChange; the editor action listener returns false, so IME
        // actions keep their default handling.
        mBankAccountEditText = (EditTextBackEvent) findViewById(R.id.id_payee_bank_account_edit_text);
        mBankAccountEditText.setOnEditorActionListener(this);
        mBankAccountEditText.setOnEditTextImeBackListener(this);

        mBankAccountEditText.setOnFocusChangeListener(this);

        mBankBirthdayEditText = (EditText) findViewById(R.id.id_bank_payee_birthday_edit_text);
        // Keeps both birthday fields in the yyyy/MM/dd shape the validators parse.
        mBankBirthdayEditText.addTextChangedListener(new DateTextWatcher(mBankBirthdayEditText));

        mPinPayeeNameEdit = (EditText) findViewById(R.id.id_pin_payee_name_edit_text);
        mPayeeIdEdit = (EditText) findViewById(R.id.id_payee_ktp_edit_text);
        mPayeeTelEdit = (EditText) findViewById(R.id.id_payee_bank_tel_edit_text);

        mPinBirthdayEditText = (EditText) findViewById(R.id.id_pin_payee_birthday_edit_text);
        mPinBirthdayEditText.addTextChangedListener(new DateTextWatcher(mPinBirthdayEditText));

        // Only the PIN name field is forced to upper case; the bank panel's name is filled from
        // verification.
        mPinPayeeNameEdit.addTextChangedListener(new UpperCaseTextWatcher(mPinPayeeNameEdit));
    }

    /**
     * Keeps the two radio buttons exclusive by hand and shows only the bank panel; mTransType then
     * routes add and edit to the bank validator.
     */
    private void updateViewToBTB() {
        mBankToBankBtn.setChecked(true);
        mSmartPin.setChecked(false);
        mTransType = TransType.BTB;

        bankViewDock.setVisibility(View.VISIBLE);
        pinViewDock.setVisibility(View.GONE);
    }

    private void updateViewToSmartPin() {
        mSmartPin.setChecked(true);
        mBankToBankBtn.setChecked(false);
        mTransType = TransType.PIN;

        bankViewDock.setVisibility(View.GONE);
        pinViewDock.setVisibility(View.VISIBLE);
    }

    /**
     * Any type other than BTB opens the PIN panel.
     */
    private void updateViewWithTransType() {
        if(mTransType == TransType.BTB) {
            updateViewToBTB();
        } else {
            updateViewToSmartPin();
        }
    }

    private void initViewWithData() {
        // Panel first, then mode, so the mode's setEnabled calls cover the controls of both
        // panels.
        updateViewWithTransType();

        updateViewWithOptionType();

        // Both panels are filled from the item whatever its type, with name and birthday written
        // into each. The bank spinner is not set here because the bank list only arrives later in
        // onQueryBankListResult.
        if(mPayeeMgrItem != null) {
            mBankPayeeNameTextView.setText(mPayeeMgrItem.name);
            mBankAccountEditText.setText(mPayeeMgrItem.bankAccount);
            mBankBirthdayEditText.setText(mPayeeMgrItem.birthday);

            mPinPayeeNameEdit.setText(mPayeeMgrItem.name);
            mPayeeIdEdit.setText(mPayeeMgrItem.pinId);
            mPayeeTelEdit.setText(mPayeeMgrItem.pinTel);
            mPinBirthdayEditText.setText(mPayeeMgrItem.birthday);

            // Looked up in the same lists the spinners show, so each index is a spinner position.
            int mMoneyTargetIdx = mMoneyTargetList.indexOf(mPayeeMgrItem.moneyTarget);
            int mPayeeTypeIdx = mPayeeTypeList.indexOf(mPayeeMgrItem.payeeType);

            mMoneyTargetSpinner.setSelection(mMoneyTargetIdx);
            mPayeeTypeSpinner.setSelection(mPayeeTypeIdx);
        }
    }

    private void updateViewWithOptionType() {
        // Add mode only switches docks; inputs keep the enabled state they have from the layout.
        if(option == OPTION_ADD) {
            mAddBtnDock.setVisibility(View.VISIBLE);
            mEditBtnDock.setVisibility(View.GONE);
            mViewBtnDock.setVisibility(View.GONE);
        } else if(option == OPTION_EDIT) {
            mAddBtnDock.setVisibility(View.GONE);
            mEditBtnDock.setVisibility(View.VISIBLE);
            mViewBtnDock.setVisibility(View.GONE);

            mMoneyTargetSpinner.setEnabled(true);
            mPayeeTypeSpinner.setEnabled(true);

            // Type radio buttons stay disabled in edit mode, so an existing payee keeps its type
            // and thus its validator.
            mBankToBankBtn.setEnabled(false);
            mSmartPin.setEnabled(false);

            mBankSpinner.setEnabled(true);
            mBankPayeeNameTextView.setEnabled(true);
            mBankAccountEditText.setEnabled(true);
            mBankBirthdayEditText.setEnabled(true);

            mPinPayeeNameEdit.setEnabled(true);
            mPayeeIdEdit.setEnabled(true);
            mPayeeTelEdit.setEnabled(true);
            mPinBirthdayEditText.setEnabled(true);
        } else if(option == OPTION_VIEW) {
            mAddBtnDock.setVisibility(View.GONE);
            mEditBtnDock.setVisibility(View.GONE);
            mViewBtnDock.setVisibility(View.VISIBLE);

            mMoneyTargetSpinner.setEnabled(false);
            mPayeeTypeSpinner.setEnabled(false);

            mBankToBankBtn.setEnabled(false);
            mSmartPin.setEnabled(false);

            mBankSpinner.setEnabled(false);
            mBankPayeeNameTextView.setEnabled(false);
            mBankAccountEditText.setEnabled(false);
            mBankBirthdayEditText.setEnabled(false);

            mPinPayeeNameEdit.setEnabled(false);
            mPayeeIdEdit.setEnabled(false);
            mPayeeTelEdit.setEnabled(false);
            mPinBirthdayEditText.setEnabled(false);
        }
    }

    /**
     * Used after a successful update to lock the form again and show the view dock.
     */
    private void toViewMode() {
        option = OPTION_VIEW;
        updateViewWithOptionType();
    }

    private void handleAddBtnClick() {
        if(mTransType == TransType.BTB) {
            handleBTBAdd();
        } else if(mTransType == TransType.PIN) {
            handlePinAdd();
        }
    }

    /**
     * A null item means validation stopped, so nothing is written; on a successful insert the
     * screen closes, otherwise a toast shows and the form stays.
     */
    private void handleBTBAdd() {
        PayeeMgrItem item = checkBTBAndGenItem();
        if(item != null) {
            DataService dataService = DataService.getInstance(null);
            boolean bRet = dataService.mSqlHelper.addPayee(item);
            if(bRet) {
                finish();
            } else {
                Toast.makeText(this, "Insert error", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private PayeeMgrItem checkBTBAndGenItem() {
        PayeeMgrItem ret = null;
        // Without a loaded bank list no bank can be read, so validation ends with null before any
        // alert.
        if(mBankList == null) {
            return null;
        }
        String payeeName = mBankPayeeNameTextView.getText().toString();
        // Position 0 yields the placeholder, caught by the first check below.
        String bank = mBankList.get(mBankSpinner.getSelectedItemPosition());
        String bankAccount = mBankAccountEditText.getText().toString();
        MoneyTarget moneyTarget = mMoneyTargetList.get(mMoneyTargetSpinner.getSelectedItemPosition());
        PayeeType payeeType = mPayeeTypeList.get(mPayeeTypeSpinner.getSelectedItemPosition());
        String strBirthDay = mBankBirthdayEditText.getText().toString();

        // Equals what DateTextWatcher shows for a field with no digits (the template letters split
        // 4/2/2), so an untouched birthday counts as blank.
        if (strBirthDay.equals("YYYY/MM/DD")) {
            strBirthDay = "";
        }

        String dateTmp = strBirthDay;
        // Non-lenient parsing rejects parts out of range, such as month 13, instead of rolling
        // them over. Parsing "" throws ParseException, leaving inputdate null and diffYear 0,
        // which is why the date checks below first test for a non-empty string.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        sdf.setLenient(false);
        Date inputdate = null;
        Date currdate = new Date();
        int diffYear = 0;

        try {
            inputdate = sdf.parse(dateTmp);
            diffYear = getDiffYears(inputdate, currdate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Checks run in this order and only the first one that fails shows an alert; the final
        // branch builds the item only when none fails.
        if(bank.equals(NEED_SELECT_STRING)) {
            EECDialogFactory.showAlertDialog(this, "BANK HARUS DIISI");
        } else if(payeeName.equals("")) {

        } else if(bankAccount.equals("")) {
            EECDialogFactory.showAlertDialog(this, "NO. REKENING TABUNGAN HARUS DIISI");
            mBankAccountEditText.requestFocus();
        } else if(!strBirthDay.equals("") && inputdate == null) {
            EECDialogFactory.showAlertDialog(this, "TANGGAL LAHIR PENERIMA FORMAT TGL SALAH");
            mBankBirthdayEditText.requestFocus();
        } else if(!strBirthDay.equals("") && (diffYear < 1 || diffYear > 80)) {
            EECDialogFactory.showAlertDialog(this, "TAHUN YANG ANDA MASUKAN SALAH");
        } else if(moneyTarget == MoneyTarget.None) {
            EECDialogFactory.showAlertDialog(this, "TUJUAN HARUS DIISI");
        } else if(payeeType == PayeeType.None) {
            EECDialogFactory.showAlertDialog(this, "HUBUNGAN DENGAN PENERIMA HARUS DIISI");
        } else {
            ret = new PayeeMgrItem();
            ret.transType = TransType.BTB;
            ret.name = payeeName;
            ret.birthday = strBirthDay;
            ret.bankName = bank;
            ret.bankAccount = bankAccount;
            ret.moneyTarget = moneyTarget;
            ret.payeeType = payeeType;
        }

        return ret;
    }

    /**
     * Whole years from first to last: the calendar-year difference, less one when last falls
     * earlier in its year than first, by month or by day within the same month. Example: first in
     * month 6, last in month 3 and years 30 apart gives 29; same month and day gives 30.
     */
    public int getDiffYears(Date first, Date last) {
        Calendar a = getCalendar(first);
        Calendar b = getCalendar(last);
        int diff = b.get(Calendar.YEAR) - a.get(Calendar.YEAR);
        if (a.get(Calendar.MONTH) > b.get(Calendar.MONTH) ||
                (a.get(Calendar.MONTH) == b.get(Calendar.MONTH) && a.get(Calendar.DATE) > b.get(Calendar.DATE))) {
            diff--;
        }
        return diff;
    }

    /**
     * Calendar in the default time zone and locale, set to the given instant.
     */
    public Calendar getCalendar(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }

    /**
     * Same flow as handleBTBAdd, using the PIN panel's validator.
     */
    private void handlePinAdd() {
        PayeeMgrItem item = checkSmartPinAndGenItem();
        if(item != null) {
            DataService dataService = DataService.getInstance(null);
            boolean bRet = dataService.mSqlHelper.addPayee(item);
            if(bRet) {
                finish();
            } else {
                Toast.makeText(this, "Insert error", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Uses the same birthday, age and spinner checks as checkBTBAndGenItem, but first checks name,
     * ID and phone in field order, focusing the first empty one.
     */
    private PayeeMgrItem checkSmartPinAndGenItem() {
        String payeeName = mPinPayeeNameEdit.getText().toString();
        String payeeId = mPayeeIdEdit.getText().toString();
        String tel = mPayeeTelEdit.getText().toString();
        MoneyTarget moneyTarget = mMoneyTargetList.get(mMoneyTargetSpinner.getSelectedItemPosition());
        PayeeType payeeType = mPayeeTypeList.get(mPayeeTypeSpinner.getSelectedItemPosition());
        String strBirthDay = mPinBirthdayEditText.getText().toString();

        if (strBirthDay.equals("YYYY/MM/DD")) {
            strBirthDay = "";
        }

        String dateTmp = strBirthDay;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        sdf.setLenient(false);
        Date inputdate = null;
        Date currdate = new Date();
        int diffYear = 0;

        try {
            inputdate = sdf.parse(dateTmp);
            diffYear = getDiffYears(inputdate, currdate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        PayeeMgrItem ret = null;
        if(payeeName.equals("")) {
            EECDialogFactory.showAlertDialog(this, "NAMA LENGKAP HARUS DIISI");
            mPinPayeeNameEdit.requestFocus();
        } else if(payeeId.equals("")) {
            EECDialogFactory.showAlertDialog(this, "NO. KTP HARUS DIISI");
            mPayeeIdEdit.requestFocus();
        } else if(tel.equals("")) {
            EECDialogFactory.showAlertDialog(this, "NO. TEL PENERIMA HARUS DIISI");
            mPayeeTelEdit.requestFocus();
        } else if(!strBirthDay.equals("") && inputdate == null) {
            EECDialogFactory.showAlertDialog(this, "TANGGAL LAHIR PENERIMA FORMAT TGL SALAH");
            mPinBirthdayEditText.requestFocus();
        } else if(!strBirthDay.equals("") && (diffYear < 1 || diffYear > 80)) {
            EECDialogFactory.showAlertDialog(this, "TAHUN YANG ANDA MASUKAN SALAH");
        } else if(moneyTarget == MoneyTarget.None) {
            EECDialogFactory.showAlertDialog(this, "TUJUAN HARUS DIISI");
        } else if(payeeType == PayeeType.None) {
            EECDialogFactory.showAlertDialog(this, "HUBUNGAN DENGAN PENERIMA HARUS DIISI");
        } else {
            ret = new PayeeMgrItem();
            ret.transType = TransType.PIN;
            ret.name = payeeName;
            ret.birthday = strBirthDay;
            ret.pinId = payeeId;
            ret.pinTel = tel;
            ret.moneyTarget = moneyTarget;
            ret.payeeType = payeeType;
        }

        return ret;
    }

    /**
     * Routes by the locked transfer type, so only the visible panel is validated.
     */
    private void handleEditBtnClick() {
        if(mTransType == TransType.BTB) {
            handleBTBEdit();
        } else if(mTransType == TransType.PIN) {
            handleSmartPinEdit();
        }
    }

    /**
     * Verifies only when the list is loaded, a real bank (not index 0) is chosen and the account
     * is non-empty. The answer arrives in onVerifyBankAccountOK or onVerifyBankAccountError.
     */
    private void handleBankInfoBtnClick() {
        if(mBankList != null) {
            int bankIdx = mBankSpinner.getSelectedItemPosition();
            final String bank = mBankList.get(bankIdx);
            String bankAccount = mBankAccountEditText.getText().toString();
            if(bankIdx != 0 && !bankAccount.equals("")) {
                RemitService.getInstance(this).verifyBankAccount(bank, bankAccount, this);
            }
        }
    }

    /**
     * Reuses the stored item's dbId so updatePayee targets the same row; on success the form
     * switches to view mode instead of closing.
     */
    private void handleBTBEdit() {
        PayeeMgrItem item = checkBTBAndGenItem();
        if(item != null) {
            item.dbId = mPayeeMgrItem.dbId;
            DataService dataService = DataService.getInstance(null);
            boolean bRet = dataService.mSqlHelper.updatePayee(item);
            if(bRet) {
                mPayeeMgrItem = item;
                toViewMode();
            } else {
                Toast.makeText(this, "Edit error", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void handleSmartPinEdit() {
        PayeeMgrItem item = checkSmartPinAndGenItem();
        if(item != null) {
            item.dbId = mPayeeMgrItem.dbId;
            DataService dataService = DataService.getInstance(null);
            boolean bRet = dataService.mSqlHelper.updatePayee(item);
            if(bRet) {
                mPayeeMgrItem = item;
                toViewMode();
            } else {
                Toast.makeText(this, "Edit error", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Re-enables the inputs through the mode switch, while the type radio buttons stay disabled.
     */
    private void handleToEditBtnClick() {
        option = OPTION_EDIT;
        updateViewWithOptionType();
    }

    /**
     * Returns the current item under the same extra key initData reads, with RESULT_OK, and
     * closes.
     */
    private void handleToRemitBtnClick() {
        Intent data = new Intent();
        data.putExtra("com.index.ser.remit.payee.mgr.item", mPayeeMgrItem);
        setResult(RESULT_OK, data);
        finish();
    }


    @Override
    public void onQueryBankListResult(List<String> banks) {
        // Rebuilt on each result with the placeholder first, so spinner positions are one higher
        // than indexes in the service's list.
        mBankList = new ArrayList<>();
        mBankList.add(NEED_SELECT_STRING);
        mBankList.addAll(banks);

        mBankListAdapter.updateData(mBankList);
        mBankListAdapter.notifyDataSetChanged();

        // For a stored bank payee, finds its bank by name; if the name is absent the index stays 0
        // and the placeholder shows.
        if(mPayeeMgrItem != null && mPayeeMgrItem.transType == TransType.BTB) {
            //to show bank position
            int bankIndex = 0;
            for(int i = 0; i < mBankList.size(); i++) {
                if(mBankList.get(i).equals(mPayeeMgrItem.bankName)) {
                    bankIndex = i;
                    break;
                }
            }

            bankRealPosition = bankIndex;
            final int realPosition = bankRealPosition;

            // Posted so the selection happens after the spinner takes the new adapter data. The
            // flag is set right before, so onItemSelected ignores this pick and does not re-verify
            // the stored account.
            mBankSpinner.post(new Runnable() {
                @Override
                public void run() {
                    isFirstTimeBankSelect = true;
                    mBankSpinner.setSelection(realPosition);
                }
            });
        }
    }

    @Override
    public void onQueryBankListError(EECError eecError) {
        // Shows the service's error message; mBankList stays null, so the next resume asks again.
        Toast.makeText(mContext, eecError.errMsg, Toast.LENGTH_LONG).show();
    }

    /**
     * One listener for all four buttons, dispatched by view id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case ID_ADD_BTN:
                handleAddBtnClick();
                break;
            case ID_EDIT_BTN:
                handleEditBtnClick();
                break;
            case ID_TO_EDIT_BTN:
                handleToEditBtnClick();
                break;
            case ID_TO_REMIT_BTN:
                handleToRemitBtnClick();
                break;
        }
    }

    /**
     * Shows the OK marker and puts the account holder name from the server into the payee name
     * field, which checkBTBAndGenItem reads.
     */
    @Override
    public void onVerifyBankAccountOK(String bank, String bankAccountNo, String bankAccountName) {
        mGetBankInfoOKTextView.setVisibility(View.VISIBLE);
        mBankPayeeNameTextView.setText(bankAccountName);
    }

    @Override
    public void onVerifyBankAccountError(String bank, String bankAccountNo, EECError eecError) {
        // An unknown account gets an alert, any other error a toast with the server's message.
        // Both paths then clear the name and hide the OK marker.
        if (eecError == EECError.BANK_ACCOUNT_NOT_FIND) {
            try {
                EECDialogFactory.showAlertDialog(this, "Rekening salah, silahkan diperiksa kembali");
            } catch (Exception e) {
            }
        } else {
            Toast.makeText(mContext, "Remit Server Error : " + eecError.errMsg, Toast.LENGTH_LONG).show();
        }

        mBankPayeeNameTextView.setText("");
        mGetBankInfoOKTextView.setVisibility(View.GONE);
    }

    //EditTextBackEvent.EditTextImeBackListener
    @Override
    public void onImeBack(EditTextBackEvent editText, String text) {
        // The field is disabled in view mode, so closing the keyboard there starts no
        // verification.
        if(editText.isEnabled()) {
            handleBankInfoBtnClick();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning false leaves the action unconsumed, so default IME handling runs.
        return false;
    }


    //AdapterView.OnItemSelectedListener
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // Verifies only for a real bank (not index 0) that differs from the previous pick.
        // Example: a stored payee's bank at index 3; the posted setSelection(3) arrives with the
        // flag set and bankRealPosition 3, so the call is suppressed and the flag cleared; a later
        // pick of 5 verifies, picking 5 again does not.
        boolean needCall = false;

        if(i != 0 && bankPrePosition != i) {
            needCall = true;
        }

        if(mPayeeMgrItem != null && bankRealPosition == i && isFirstTimeBankSelect) {
            isFirstTimeBankSelect = false;
            needCall = false;
        }

        if(needCall) {
            handleBankInfoBtnClick();
        }

        // Saved after the decision so the next callback compares against this pick.
        bankPrePosition = i;
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Leaving the account field verifies with the current bank and account.
        if(!hasFocus) {
            handleBankInfoBtnClick();
        }
    }

    /**
     * Keeps an EditText in a yyyy/MM/dd mask. Typed digits are laid over the template YYYYMMDD,
     * slashes go after the 4th and 6th characters, and the cursor is moved past the inserted
     * slashes.
     */
    private class DateTextWatcher implements TextWatcher {
        /**
         * Last text this watcher wrote; comparing against it makes the nested onTextChanged caused
         * by setText return at once.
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
            if (!s.toString().equals(current)) {
                // Drops everything but digits and dots, so slashes and template letters vanish
                // from both the new and the previous text.
                String clean = s.toString().replaceAll("[^\\d.]", "");
                String cleanC = current.replaceAll("[^\\d.]", "");

                int cl = clean.length();
                // The cursor counts one slash per digit pair typed after the year. Example: 6
                // digits give 6+2=8, just after "1990/05/", 8 digits give 10, the end, and exactly
                // 4 digits give 4, before the first slash. If the digits equal the previous ones,
                // as when a slash is deleted, it moves back one.
                int sel = cl;
                if (cl != 4) {
                    for (int i = 2; i <= cl && i < 6; i += 2) {
                        sel++;
                    }
                }
                //Fix for pressing delete next to a forward slash
                if (clean.equals(cleanC)) sel--;

                // Short input is padded from the template at the same position, so 3 digits get
                // "Y" plus "MMDD" appended; input longer than 8 keeps only its first 8 characters
                // through the substrings below.
                if (clean.length() < 8){
                    clean = clean + yyyymmdd.substring(clean.length());
                }

                clean = String.format("%s/%s/%s", clean.substring(0, 4),
                        clean.substring(4, 6),
                        clean.substring(6, 8));

                // Clamped to 0 through the text length, since the decrement can go below 0 and the
                // count can pass the 10 characters.
                sel = sel < 0 ? 0 : sel;
                // Stored before setText so the re-entrant callback sees equal text and stops.
                current = clean;
                mEditText.setText(current);
                mEditText.setSelection(sel < current.length() ? sel : current.length());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * Forces upper case. setText fires afterTextChanged again, but then the text already equals
     * its upper-case form, so it stops after one round; the cursor goes to the end each time
     * because setText moves it.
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
            String text = s.toString();
            if(!text.equals(text.toUpperCase())) {
                text = text.toUpperCase();
                mEditText.setText(text);
            }
            mEditText.setSelection(mEditText.getText().length());
        }
    }

}
