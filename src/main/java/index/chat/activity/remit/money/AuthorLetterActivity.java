/*
 * Shows the final authorisation letter of a transfer and sends it as an order. onCreate reads the
 * PayeeMoneyInfo and the signature bitmap from the intent extras, then fills the letter with
 * payee, amount, fee, discount and total. Confirm builds a CreateRemitOrderRequestParam from the
 * same values and hands it to RemitService. The button stays disabled until the error callback
 * re-enables it or the success callback finishes the screen.
 */
package index.chat.activity.remit.money;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import index.chat.R;
import index.chat.activity.remit.money.data.MoneyInfo;
import index.chat.activity.remit.money.data.PayeeMoneyInfo;
import index.chat.base.BaseActivity;
import index.chat.data.remit.OrderType;
import index.chat.dataAgent.RemitDataAgent;
import index.chat.dataAgent.core.EECError;
import index.chat.dataAgent.core.requestParam.remit.CreateRemitOrderRequestParam;
import index.chat.service.RemitService;

/**
 * Last step of a transfer: shows the authorisation letter with the amounts and the signature,
 * and on confirm creates the remit order. RESULT_OK then closes the whole chain back to
 * RemitHomeActivity, which opens the history.
 */
public class AuthorLetterActivity extends BaseActivity implements View.OnClickListener,
        RemitDataAgent.CreateRemitOrderCallback {

    private static final int ID_CONFIRM_BTN = R.id.id_confirm_btn;

    private PayeeMoneyInfo mPayeeMoneyInfo;
    private Bitmap mSignBitmap;

    private Button mConfirmBtn;
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_remit_author_letter);

        // Both extras are put by DisclaimerActivity; the signature travels as a Parcelable bitmap.
        Bundle bundle = getIntent().getExtras();
        mPayeeMoneyInfo = (PayeeMoneyInfo) bundle.getSerializable("com.index.ser.remit.money.payee.info");
        // The signature may be absent; initViewWithData then leaves the signature image empty.
        mSignBitmap = (Bitmap) bundle.getParcelable("Image");

        initView();
        initViewWithData();
    }

    private void initView() {
        TextView contentTextView = (TextView) findViewById(R.id.id_author_letter_content_text_view);
        // The letter text is an HTML string resource, shown as styled text.
        contentTextView.setText(Html.fromHtml(getResources().getString(R.string.remit_author_letter_content)));

        mProgressBar = (ProgressBar) findViewById(R.id.id_author_letter_progressbar);
        mConfirmBtn = (Button) findViewById(ID_CONFIRM_BTN);
        mConfirmBtn.setOnClickListener(this);
    }

    private void initViewWithData() {
        MoneyInfo moneyInfo = mPayeeMoneyInfo.moneyInfo;
        // For example, amount 5000, fee 150, point 100 and voucher price 50 give a discount of 150
        // and a total of 5000 + 150 - 150 = 5000.
        int discount = getDiscount(moneyInfo);

        ((TextView) findViewById(R.id.id_author_letter_payee_name_text)).setText(mPayeeMoneyInfo.payeeName);
        ((TextView) findViewById(R.id.id_author_letter_amount_text)).setText("" + moneyInfo.amount);
        ((TextView) findViewById(R.id.id_author_letter_fee_text)).setText("" + moneyInfo.fee);
        ((TextView) findViewById(R.id.id_author_letter_discount_text)).setText("" + discount);
        ((TextView) findViewById(R.id.id_author_letter_total_text)).setText("" + (moneyInfo.amount + moneyInfo.fee - discount));

        if (mSignBitmap != null) {
            ((ImageView) findViewById(R.id.id_author_letter_sign_image)).setImageBitmap(mSignBitmap);
        }
    }

    /**
     * The discount is the points used plus the voucher value, as in the totals of the payee
     * screens: total = amount + fee - (point + voucher price).
     */
    private int getDiscount(MoneyInfo moneyInfo) {
        return moneyInfo.point + moneyInfo.voucher.price;
    }

    private void handleConfirmBtnClick() {
        MoneyInfo moneyInfo = mPayeeMoneyInfo.moneyInfo;
        int discount = getDiscount(moneyInfo);
        // Recomputed from moneyInfo with the same formula as the letter, so the total that is sent
        // matches the one shown.
        int totalAmount = moneyInfo.amount + moneyInfo.fee - discount;

        // Arguments are positional, and several ints sit side by side (fee, discount, amount,
        // total, rate, referenceER). Keep this order in line with the constructor, because a swap
        // still compiles.
        CreateRemitOrderRequestParam param = new CreateRemitOrderRequestParam(moneyInfo.transType,
                mPayeeMoneyInfo.payeeName, mPayeeMoneyInfo.bankName,
                moneyInfo.fee, discount, moneyInfo.amount,
                totalAmount, moneyInfo.rate, moneyInfo.referenceER,
                mPayeeMoneyInfo.bankAccount, mSignBitmap, mPayeeMoneyInfo.recId,
                mPayeeMoneyInfo.recTel, moneyInfo.point, mPayeeMoneyInfo.moneySource,
                mPayeeMoneyInfo.moneyTarget, mPayeeMoneyInfo.payeeType, moneyInfo.voucher.voucherId,
                moneyInfo.voucher.price, mPayeeMoneyInfo.payeeBirthday);

        // The button stays disabled while the order is sent, so one confirm makes one order.
        mConfirmBtn.setEnabled(false);
        mProgressBar.setVisibility(View.VISIBLE);
        RemitService.getInstance(this).createRemitOrder(param, this);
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
    public void onCreateRemitOrderOK(String orderId, OrderType type) {
        mProgressBar.setVisibility(View.INVISIBLE);
        // The order id is filled into the message string as its format argument.
        Toast.makeText(mContext, getResources().getString(R.string.remit_author_letter_create_ok, orderId), Toast.LENGTH_LONG).show();
        // The button is left disabled because the screen closes right after.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onCreateRemitOrderError(EECError err) {
        mProgressBar.setVisibility(View.INVISIBLE);
        // Re-enabled so the user can confirm again after a failure; the entered data is unchanged.
        mConfirmBtn.setEnabled(true);
        Toast.makeText(mContext, getResources().getString(R.string.remit_author_letter_create_error) + " " + err.errMsg, Toast.LENGTH_LONG).show();
    }
}
