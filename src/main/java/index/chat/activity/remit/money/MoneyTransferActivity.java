/*
 * Collects the amount for a transfer: an NTD amount, the converted amount, a fee, points and a
 * voucher, plus the route (bank-to-bank or PIN) and an optional saved payee. onCreate splits the
 * saved payees from the local database by route. onResume asks four services for the remit-enabled
 * flag, exchange rate, profile points and usable vouchers, and their answers arrive through this
 * class's own callback methods. Finishing an edit in either amount field converts it with mRate
 * and queries the fee, and the fee answer recomputes the total. Confirm validates the form and
 * passes a MoneyInfo to the payee screen for the route; a RESULT_OK from there finishes this
 * activity with RESULT_OK.
 */
package index.chat.activity.remit.money;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatRadioButton;

import index.chat.R;
import index.chat.activity.remit.money.adapter.StringListAdapter;
import index.chat.activity.remit.money.data.MoneyInfo;
import index.chat.base.BaseActivity;
import index.chat.data.profile.UserProfileInfo;
import index.chat.data.remit.PayeeMgrItem;
import index.chat.data.remit.TransType;
import index.chat.data.voucher.Voucher;
import index.chat.dataAgent.RemitDataAgent;
import index.chat.dataAgent.UserDataAgent;
import index.chat.dataAgent.VoucherDataAgent;
import index.chat.dataAgent.core.EECError;
import index.chat.dataAgent.core.requestParam.remit.QueryFeeRequestParam;
import index.chat.service.DataService;
import index.chat.service.RemitService;
import index.chat.widget.EditTextBackEvent;

import java.util.ArrayList;
import java.util.List;

public class MoneyTransferActivity extends BaseActivity implements View.OnClickListener,
        RemitDataAgent.QueryERCallback,
        TextView.OnEditorActionListener,
        EditTextBackEvent.EditTextImeBackListener,
        RemitDataAgent.QueryFeeCallback,
        UserDataAgent.GetProfileCallback,
        VoucherDataAgent.GetVoucherUsefulListCallback,
        AdapterView.OnItemSelectedListener,
        View.OnFocusChangeListener,
        UserDataAgent.GetRemitEnableCallback {

    private static final int ID_NTD_EDIT_TEXT = R.id.id_ntd_price_text;
    private static final int ID_INDO_EDIT_TEXT = R.id.id_indo_price_text;
    private static final int ID_FEE_EDIT_TEXT = R.id.id_fee_text;
    private static final int ID_TOTAL_PRICE_TEXT = R.id.id_total_price_text;

    private static final int ID_CONFIRM_BTN = R.id.id_confirm_btn;
    private static final int ID_RESET_BTN = R.id.id_reset_btn;

    /**
     * The overlay is shown while remitting is disabled; only its content view reacts to clicks,
     * opening the store listing.
     */
    private static final int ID_REMITECH_INDEX_POPUP_OVERLAY = R.id.id_remitech_index_popup_overlay;
    private static final int ID_REMITECH_INDEX_POPUP_CONTENT = R.id.id_remitech_index_popup_content;

    /**
     * The market URI is tried first, and the web URL is used when no installed app can handle it.
     */
    private static final String REMITECH_INDEX_MARKET_URL = "market://details?id=com.index.remitech";
    private static final String REMITECH_INDEX_PLAY_STORE_URL = "https://play.google.com/store/apps/details?id=com.index.remitech";

    private View mRemitechIndexPopupOverlay = null;
    private View mRemitechIndexPopupContent = null;

    /**
     * Holds the available point balance as text from the profile answer; confirm parses it back to
     * an int.
     */
    protected TextView mPointTextView;


    private EditTextBackEvent mNTDEditText;
    private EditTextBackEvent mIndoEditText;
    private EditText mFeeEditText;
    private EditText mTotalPriceTextView;
    private AppCompatRadioButton mBankToBankBtn;
    private AppCompatRadioButton mSmartPin;
    private CheckBox mPayeeCheckBox;
    private Spinner mPayeeSpinner;
    private Spinner mVoucherSpinner;
    private Button confirmBtn;
    private Button resetBtn;
    private EditTextBackEvent mUsePointEditText;

    /**
     * Index 0 of mVoucherList is always Voucher.NONE_VOUCHER, and the adapter holds the same list,
     * so a spinner position is also a list index.
     */
    private StringListAdapter<Voucher> mVoucherAdapter;
    private StringListAdapter mPayeeAdapter;
    private List<Voucher> mVoucherList;

    /**
     * Saved payees split by route; the payee spinner shows one of these lists, so its position
     * indexes into the list for the current route.
     */
    private List<PayeeMgrItem> mBankPayeeItemList;
    private List<PayeeMgrItem> mPinPayeeItemList;
    private boolean mIsRemitEnable;
    private PayeeMgrItem mPayeeMgrItem;


    /**
     * Current route; BTB unless a payee item passed in the intent says otherwise.
     */
    private TransType mTransType;
    /**
     * Exchange rate, 0 until the first onQueryERResult answer.
     */
    private int mRate = 0;
    /**
     * Last fee returned by the fee query; it is used for the total and is the fee put into
     * MoneyInfo.
     */
    private int mFee = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_remit_money_transfer);

        initData();
        initView();
        initViewWithData();
    }

    @Override
    protected void onResume() {
        // These queries run on every resume, so the enabled state, rate, points and vouchers are
        // refreshed after returning from the payee screen.
        super.onResume();

        askForRemitEnable();
        askForRate();
        askForProfile();
        askForVoucher();


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A RESULT_OK for either request code closes this screen as well; confirm itself only uses
        // 1020.
        if (requestCode == 1020 || requestCode == 1021) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    private void askForRemitEnable() {
        DataService.getInstance(this).getRemitEnable(this);
    }

    private void askForRate() {
        RemitService.getInstance(this).queryER(this);
    }

    private void askForProfile() {
        DataService.getInstance(this).getUserProfile(this);
    }

    private void askForVoucher() {
        DataService.getInstance(this).getSelfUsefulVoucherList(this);
    }

    /**
     * Must run before initView, which hands mVoucherList to the adapter, and before
     * initViewWithData, which reads the payee lists.
     */
    private void initData() {

        // A payee passed in fixes the route to that payee's type and is preselected later in
        // initViewWithData.
        if (getIntent().hasExtra("com.index.ser.remit.payee.mgr.item")) {
            mPayeeMgrItem = (PayeeMgrItem)getIntent().getSerializableExtra("com.index.ser.remit.payee.mgr.item");
            mTransType = mPayeeMgrItem.transType;
        } else {
            mTransType = TransType.BTB;
        }

        mBankPayeeItemList = new ArrayList<>();
        mPinPayeeItemList = new ArrayList<>();
        mVoucherList = new ArrayList<>();
        mVoucherList.add(0, Voucher.NONE_VOUCHER);
        List<PayeeMgrItem> payeeMgrItemList = DataService.getInstance(this).mSqlHelper.getPayeeList();
        // Payees of any route other than BTB or PIN are left out of both lists.
        for (PayeeMgrItem it : payeeMgrItemList) {
            if (it.transType == TransType.BTB) {
                mBankPayeeItemList.add(it);
            } else if (it.transType == TransType.PIN) {
                mPinPayeeItemList.add(it);
            }
        }
    }

    private void initView() {
        mNTDEditText = (EditTextBackEvent)findViewById(ID_NTD_EDIT_TEXT);
        mIndoEditText = (EditTextBackEvent)findViewById(ID_INDO_EDIT_TEXT);
        mFeeEditText = (EditText)findViewById(ID_FEE_EDIT_TEXT);
        mTotalPriceTextView = (EditText)findViewById(ID_TOTAL_PRICE_TEXT);
        mUsePointEditText = (EditTextBackEvent)findViewById(R.id.id_use_point_edit_text);
        mPointTextView = (TextView)findViewById(R.id.id_point_text_view);


        // All three editable fields share the same listeners, so an IME action, the back key or
        // losing focus all end in handleEditTextEnd.
        mNTDEditText.setOnEditorActionListener(this);
        mIndoEditText.setOnEditorActionListener(this);
        mUsePointEditText.setOnEditorActionListener(this);
        mNTDEditText.setOnEditTextImeBackListener(this);
        mIndoEditText.setOnEditTextImeBackListener(this);
        mUsePointEditText.setOnEditTextImeBackListener(this);
        mNTDEditText.setOnFocusChangeListener(this);
        mIndoEditText.setOnFocusChangeListener(this);
        mUsePointEditText.setOnFocusChangeListener(this);


        // route
        mBankToBankBtn = (AppCompatRadioButton)findViewById(R.id.id_bank_to_bank_radio_btn);
        mSmartPin = (AppCompatRadioButton)findViewById(R.id.id_smart_pin_btn);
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
        mPayeeCheckBox = (CheckBox)findViewById(R.id.id_use_payee_mgr_check_box);
        mPayeeSpinner = (Spinner)findViewById(R.id.id_payee_spinner);
        mPayeeAdapter = new StringListAdapter(this);
        mPayeeSpinner.setAdapter(mPayeeAdapter);

        mVoucherSpinner = (Spinner)findViewById(R.id.id_use_voucher_spinner);
        mVoucherAdapter = new StringListAdapter(this);
        mVoucherSpinner.setAdapter(mVoucherAdapter);
        mVoucherAdapter.updateData(mVoucherList);
        mVoucherSpinner.setOnItemSelectedListener(this);

        resetBtn = (Button)findViewById(ID_RESET_BTN);
        confirmBtn = (Button)findViewById(ID_CONFIRM_BTN);

        resetBtn.setOnClickListener(this);
        confirmBtn.setOnClickListener(this);


        mRemitechIndexPopupOverlay = findViewById(ID_REMITECH_INDEX_POPUP_OVERLAY);
        mRemitechIndexPopupContent = findViewById(ID_REMITECH_INDEX_POPUP_CONTENT);
        mRemitechIndexPopupContent.setOnClickListener(this);
    }

    private void showRemitechIndexPopup() {
        if (mRemitechIndexPopupOverlay != null) {
            mRemitechIndexPopupOverlay.setVisibility(View.VISIBLE);
        }
    }

    private void hideRemitechIndexPopup() {
        if (mRemitechIndexPopupOverlay != null) {
            mRemitechIndexPopupOverlay.setVisibility(View.GONE);
        }
    }

    /**
     * Opening the market URI throws ActivityNotFoundException when nothing can handle it, and the
     * catch then opens the web page instead.
     */
    private void handleRemitechIndexPopupClick()
    {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(REMITECH_INDEX_MARKET_URL));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(REMITECH_INDEX_PLAY_STORE_URL));
            startActivity(intent);
        }
    }

    private void initViewWithData() {
        updateViewWithTransType();

        // updateViewWithTransType has already forced mTransType to BTB or PIN, so itemList is
        // always one of the two lists.
        if (mPayeeMgrItem != null) {
            mPayeeCheckBox.setChecked(true);
            List<PayeeMgrItem> itemList = null;
            if (mTransType == TransType.BTB) {
                itemList = mBankPayeeItemList;
            } else if (mTransType == TransType.PIN) {
                itemList = mPinPayeeItemList;
            }

            // If no payee in the list has a matching dbId, the selection stays at 0, the first
            // payee of the route.
            int realPosition = 0;
            for (int i = 0; i < itemList.size(); ++i) {
                PayeeMgrItem it = itemList.get(i);
                if (it.dbId == mPayeeMgrItem.dbId) {
                    realPosition = i;
                    break;
                }
            }
            final int selection = realPosition;
            // Deferred with post so the selection is applied on a later pass of the UI thread,
            // after the adapter data set by updateViewWithTransType.
            mPayeeSpinner.post(new Runnable() {
                @Override
                public void run() {
                    mPayeeSpinner.setSelection(selection);
                }
            });
        }
    }

    private void updateViewWithTransType() {
        if (mTransType == TransType.BTB) {
            updateViewToBTB();
        } else {
            updateViewToSmartPin();
        }
    }

    /**
     * Switching route swaps the payee list in the spinner; the checkbox is unticked only when the
     * new list is empty, otherwise it keeps its state.
     */
    private void updateViewToBTB() {
        mBankToBankBtn.setChecked(true);
        mSmartPin.setChecked(false);
        mTransType = TransType.BTB;
        mPayeeAdapter.updateData(mBankPayeeItemList);
        if (mBankPayeeItemList.size() == 0) {
            mPayeeCheckBox.setChecked(false);
        }
    }

    private void updateViewToSmartPin() {
        mSmartPin.setChecked(true);
        mBankToBankBtn.setChecked(false);
        mTransType = TransType.PIN;
        mPayeeAdapter.updateData(mPinPayeeItemList);
        if (mPinPayeeItemList.size() == 0) {
            mPayeeCheckBox.setChecked(false);
        }
    }

    /**
     * Checks run in order: points against the balance, then empty fields, then the amount limit.
     * For example, an NTD amount of 19000 with fee 1200 and 100 points gives 20100 and is
     * rejected. With 200 points it gives exactly 20000 and passes, since only amounts above 20000
     * fail. The voucher price is not part of this limit.
     */
    private void handleConfirmBtnClick() {

        String ntdPrice = mNTDEditText.getText().toString();
        String indoPrice = mIndoEditText.getText().toString();
        String feePrice = mFeeEditText.getText().toString();
        String pointPrice = mUsePointEditText.getText().toString();

        // The balance is whatever the profile answer last wrote into the text view.
        int point = Integer.parseInt(mPointTextView.getText().toString());
        int userPoint = 0;
        if (!pointPrice.equals("")) {
            userPoint = Integer.parseInt(pointPrice);
        }

        if(userPoint > point) {
            String msg = "Points are not enough";
            showErrorDialog(msg);
            return;
        }

        // An empty NTD amount shows a message. An empty fee, meaning the fee query has not
        // answered yet, or an empty converted amount blocks silently.
        if (ntdPrice.equals("") || feePrice.equals("") || indoPrice.equals("")) {
            if (ntdPrice.equals("")) {
                String msg = "NOMINAL HARUS DIISI";
                showErrorDialog(msg);
            }
            return;
        }

        int ntdP = Integer.parseInt(ntdPrice);
        int feeP = Integer.parseInt(feePrice);
        int indoP = Integer.parseInt(indoPrice);
        int pointP = userPoint;
        if (feeP + ntdP - pointP > 20000){
            String msg = "max. $ 20000";
            showErrorDialog(msg);
            return;
        }

        int payeeIndex = mVoucherSpinner.getSelectedItemPosition();
        Voucher voucher = mVoucherList.get(payeeIndex);

        // The fee passed on is mFee from the last query, while the converted amount is the one
        // currently in its field.
        MoneyInfo moneyInfo = new MoneyInfo(mTransType, ntdP, mFee, mRate, pointP, voucher, indoP);

        Intent intent = new Intent();

        intent.putExtra("com.index.ser.remit.money.info", moneyInfo);
        // A payee is attached only when the checkbox is ticked and the route's list is non-empty;
        // the spinner position picks the item from that list.
        if (mPayeeCheckBox.isChecked()) {
            PayeeMgrItem payeeMgrItem = null;
            if (mTransType == TransType.BTB) {
                if (mBankPayeeItemList.size() > 0) {
                    payeeMgrItem = mBankPayeeItemList.get(mPayeeSpinner.getSelectedItemPosition());
                }
            } else if (mTransType == TransType.PIN) {
                if (mPinPayeeItemList.size() > 0) {
                    payeeMgrItem = mPinPayeeItemList.get(mPayeeSpinner.getSelectedItemPosition());
                }
            }
            if (payeeMgrItem != null) {
                intent.putExtra("com.index.ser.remit.payee.mgr.item", payeeMgrItem);
            }
        }
        // Both routes use request code 1020, which onActivityResult checks.
        if (mTransType == TransType.BTB) {
            intent.setClass(this, PayeeBTBActivity.class);

            startActivityForResult(intent, 1020);

        } else {
            intent.setClass(this, PayeeSmartPinActivity.class);

            startActivityForResult(intent, 1020);

        }
    }

    /**
     * Despite its name, shows a short toast rather than a dialog.
     */
    private void showErrorDialog(String err) {
        Toast.makeText(mContext, err, Toast.LENGTH_SHORT).show();
    }

    /**
     * Clears the amounts and total, but the fee and point fields keep their text. The voucher list
     * falls back to only the placeholder until the next resume fetches vouchers again.
     */
    private void handleRestBtnClick() {
        mNTDEditText.setText("");
        mTotalPriceTextView.setText("");
        mIndoEditText.setText("");
        mVoucherList = new ArrayList<>();
        mVoucherList.add(0, Voucher.NONE_VOUCHER);
        mVoucherAdapter.updateData(mVoucherList);
    }

    /**
     * For the NTD field, converted = NTD × rate, e.g. 1000 at rate 500 gives 500000. For the
     * converted field, NTD = round(amount ÷ rate), e.g. 1234 at rate 500 gives 2.468, which rounds
     * to 2. Only the converted-field branch catches parse failures, clearing the NTD field. Both
     * amount branches then query the fee; the points field only recomputes the total.
     */
    private void handleEditTextEnd(EditTextBackEvent v) {
        if (v == mNTDEditText) {
            String str = mNTDEditText.getText().toString();
            if (!str.equals("")) {
                int price = Integer.parseInt(str);
                int tmpIndoPrice = Math.round(price * mRate);
                mIndoEditText.setText("" + tmpIndoPrice);
                askForFee();
            }
        } else if (v == mIndoEditText) {
            String str = mIndoEditText.getText().toString();
            if (!str.equals("")) {
                try {
                    int price = Integer.parseInt(str);
                    int tmpNTDPrice = (int)Math.round(price / (double)mRate);
                    mNTDEditText.setText("" + tmpNTDPrice);
                    askForFee();
                } catch (Exception e) {
                    mNTDEditText.setText("");
                }
            }
        } else if (v == mUsePointEditText) {
            reCalculateAndUpdateView();
        }
    }

    /**
     * The fee depends only on the route and the NTD amount; callers invoke this only after writing
     * a value into the NTD field.
     */
    private void askForFee() {
        String ntdPrice = mNTDEditText.getText().toString();
        int ntdPriceInt = Integer.parseInt(ntdPrice);
        QueryFeeRequestParam param = new QueryFeeRequestParam(mTransType, ntdPriceInt, "");
        RemitService.getInstance(this).queryFee(param, this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case ID_CONFIRM_BTN:
                handleConfirmBtnClick();
                break;
            case ID_RESET_BTN:
                handleRestBtnClick();
                break;
            case ID_REMITECH_INDEX_POPUP_CONTENT:
                handleRemitechIndexPopupClick();
            // The popup case runs into default, which only breaks.
            default:
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH
                || actionId == EditorInfo.IME_ACTION_DONE
                || actionId == EditorInfo.IME_ACTION_GO
                ||actionId == EditorInfo.IME_ACTION_NEXT) {

            handleEditTextEnd((EditTextBackEvent)v);
        }
        // Returning false lets the IME's default handling go on, e.g. NEXT still moves focus, and
        // the focus loss calls handleEditTextEnd again.
        return false;
    }

    @Override
    public void onImeBack(EditTextBackEvent ctrl, String text) {
        handleEditTextEnd(ctrl);
    }

    /**
     * Registered only on the three EditTextBackEvent fields, so the cast holds.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            handleEditTextEnd((EditTextBackEvent)v);
        }
    }

    @Override
    public void onQueryERResult(int result) {
        // Only stored; amounts already in the fields are not converted again until the next edit.
        mRate = result;
    }

    @Override
    public void onQueryERError(EECError err) {
        Toast.makeText(mContext, err.errMsg, Toast.LENGTH_LONG).show();
    }

    /**
     * Total = NTD + fee − points − voucher price, e.g. 1000 + 60 − 100 − 50 = 910. Nothing is
     * updated while the NTD field is empty, and mFee may still belong to an earlier amount if a
     * fee answer is pending.
     */
    private void reCalculateAndUpdateView() {
        String ntdPrice = mNTDEditText.getText().toString();
        if (!ntdPrice.equals("")) {
            int ntdPriceInt = Integer.parseInt(ntdPrice);
            String pointPrice = mUsePointEditText.getText().toString();
            int pointPriceInt = 0;
            try {
                pointPriceInt = Integer.parseInt(pointPrice);
            }
            catch (Exception e) {
                // an empty or invalid point entry counts as zero
            }

            // The spinner position indexes mVoucherList directly because the placeholder at 0 is
            // shared by both.
            int payeeIndex = mVoucherSpinner.getSelectedItemPosition();
            Voucher voucher = mVoucherList.get(payeeIndex);
            int totalPrice = ntdPriceInt + mFee - pointPriceInt - voucher.price;
            mTotalPriceTextView.setText("" + totalPrice);
        }
    }

    @Override
    public void onQueryFeeResult(int fee) {
        // Stored before the total is recomputed, since reCalculateAndUpdateView reads mFee.
        mFee = fee;
        mFeeEditText.setText("" + fee);

        reCalculateAndUpdateView();
    }

    @Override
    public void onQueryFeeError(EECError err) {
        Toast.makeText(mContext, err.errMsg, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onGetProfileSuccess(UserProfileInfo info) {
        mPointTextView.setText("" + info.showPoint);
    }

    @Override
    public void onGetProfileError(EECError err) {

    }

    @Override
    public void onGetVoucherUsefulListOK(List<Voucher> ls) {
        // The placeholder is inserted into the received list itself, which then replaces
        // mVoucherList and the adapter data together.
        ls.add(0, Voucher.NONE_VOUCHER);
        mVoucherList = ls;
        mVoucherAdapter.updateData(mVoucherList);
    }

    @Override
    public void onGetVoucherUsefulListError(EECError err) {
        Toast.makeText(mContext, err.errMsg, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Any voucher choice, including the placeholder, changes the total.
        reCalculateAndUpdateView();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void oGetRemitEnableDataOK(boolean isEnable) {
        // When remitting is disabled, the overlay is shown and both form buttons are disabled
        // until a later answer enables them.
        if (isEnable) {
            hideRemitechIndexPopup();
            resetBtn.setEnabled(true);
            confirmBtn.setEnabled(true);
        } else {
            showRemitechIndexPopup();
            resetBtn.setEnabled(false);
            confirmBtn.setEnabled(false);
        }
    }

    @Override
    public void oGetRemitEnableDataError(EECError error) {
        Toast.makeText(this, "oGetRemitEnableDataError " + error.errMsg, Toast.LENGTH_LONG).show();
    }
}
