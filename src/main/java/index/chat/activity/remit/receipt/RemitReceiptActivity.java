/*
 * Shows the receipt of one remit order that arrives serialized in the launching intent: a shared
 * header of order fields plus a middle area that depends on the order's status. onCreate reads the
 * order, initData picks one BaseOrderTypeViewHandler subclass for the status, initView binds the
 * header views and docks the handler's view, and initViewWithData fills the header. The activity
 * is itself the OrderTypeViewHolder given to every handler, so handlers read the order and close
 * or open screens through it.
 */
package index.chat.activity.remit.receipt;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import index.chat.R;
import index.chat.activity.remit.receipt.receiptHandler.BaseOrderTypeViewHandler;
import index.chat.activity.remit.receipt.receiptHandler.PayFailTypeHandler;
import index.chat.activity.remit.receipt.receiptHandler.PayOKTypeHandler;
import index.chat.activity.remit.receipt.receiptHandler.PayProblemTypeHandler;
import index.chat.activity.remit.receipt.receiptHandler.PayProcessTypeHandler;
import index.chat.activity.remit.receipt.receiptHandler.VerifyFailTypeHandler;
import index.chat.activity.remit.receipt.receiptHandler.WFPExpireTypeHandler;
import index.chat.activity.remit.receipt.receiptHandler.WFPTypeHandler;
import index.chat.activity.remit.receipt.receiptHandler.WFVTypeHandler;
import index.chat.base.EECFullScreenActivity;
import index.chat.data.remit.RemitOrderItem;
import index.chat.data.remit.TransType;

/**
 * Activity's own public startActivityForResult(Intent, int) already satisfies that method of the
 * holder interface, so only the other three are written here.
 */
public class RemitReceiptActivity extends EECFullScreenActivity implements
        BaseOrderTypeViewHandler.OrderTypeViewHolder {

    @Override
    protected View getContentView() {
        // Kept in mContentView as well as returned to the base class.
        this.mContentView = getLayoutInflater().inflate(
                R.layout.layout_remit_receipt, null);
        return this.mContentView;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The intent must carry extras holding the order under this key: getExtras is null when
        // there are no extras, and a missing key leaves mOrderItem null for initData.
        Bundle b = getIntent().getExtras();
        mOrderItem = (RemitOrderItem) b
                .getSerializable("com.index.ser.remit.order.info");

        // Order matters: the handler must exist before initView asks for its view, and building
        // that view reads mOrderItem, which is set just above.
        initData();
        initView();
        initViewWithData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one right after onCreate, so the handler is
        // told each time the receipt comes to the front.
        this.mOrderTypeViewHandler.onVisible();
    }

    private void initData() {
        // orderStatus must be one of these eight values: a null status throws here, and any other
        // value leaves the handler null, while initView and onResume use it without a check.
        switch (mOrderItem.orderStatus) {
        case WAIT_FOR_VERIFY:
            mOrderTypeViewHandler = new WFVTypeHandler(RemitReceiptActivity.this,
                    this);
            break;
        case WAIT_FOR_PAY:
            mOrderTypeViewHandler = new WFPTypeHandler(RemitReceiptActivity.this,
                    this);
            break;
        case PAY_OK:
            mOrderTypeViewHandler = new PayOKTypeHandler(RemitReceiptActivity.this,
                    this);
            break;
        case PAY_PROCESSING:
            mOrderTypeViewHandler = new PayProcessTypeHandler(
                   RemitReceiptActivity.this, this);
            break;
        case PAY_PROBLEM:
            mOrderTypeViewHandler = new PayProblemTypeHandler(
                    RemitReceiptActivity.this, this);
            break;
        case WAIT_FOR_PAY_EXPIRE:
            mOrderTypeViewHandler = new WFPExpireTypeHandler(
                    RemitReceiptActivity.this, this);
            break;
        case PAY_FAIL:
            mOrderTypeViewHandler = new PayFailTypeHandler( RemitReceiptActivity.this, this);
            break;
        case VERIFY_FAIL:
            mOrderTypeViewHandler = new VerifyFailTypeHandler( RemitReceiptActivity.this, this);
            break;
        }
    }

    private void initView() {

        this.mInfoViewDock = (ViewGroup) findViewById(R.id.id_text_info_dock);
        this.mTradeDateText = (TextView) findViewById(R.id.id_trade_date_text);
        this.mOrderIdText = (TextView) findViewById(R.id.id_order_id_text);
        this.mReceiverNameText = (TextView) findViewById(R.id.id_receiver_name_text);
        this.mBankNameText = (TextView) findViewById(R.id.id_bank_name_text);
        this.mBankAccountDock = (ViewGroup) findViewById(R.id.id_bank_account_dock);
        this.mBankAccountNameText = (TextView) findViewById(R.id.id_bank_account_name_text);
        this.mAmountText = (TextView) findViewById(R.id.id_price_text);
        this.mFeeText = (TextView) findViewById(R.id.id_fee_price_text);
        this.mTotalText = (TextView) findViewById(R.id.id_total_price_text);
        this.mOrderTypeText = (TextView) findViewById(R.id.id_status_text);

        this.mInnerViewDock = (ViewGroup) findViewById(R.id.id_remit_content_dock);
        // The handler builds its middle view here; the dock gives it full width and lets it wrap
        // its own height.
        View viewHandlerContentView = this.mOrderTypeViewHandler.getContentView();
        ViewGroup.LayoutParams layoutParams=new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT ,ViewGroup.LayoutParams.WRAP_CONTENT);
        this.mInnerViewDock.addView(viewHandlerContentView,layoutParams);

    }

    private void initViewWithData() {
        // BTB orders get the pink-green header and PIN orders pink; any other trans type keeps the
        // layout's own background.
        if (mOrderItem.transType == TransType.BTB)
            mInfoViewDock.setBackgroundColor(mContext.getResources().getColor(
                    R.color.gen_pink_green));
        else if (mOrderItem.transType == TransType.PIN)
            mInfoViewDock.setBackgroundColor(mContext.getResources().getColor(
                    R.color.gen_pink));

        this.mTradeDateText.setText(mOrderItem.createDate);
        this.mOrderIdText.setText(mOrderItem.orderId);
        this.mReceiverNameText.setText(mOrderItem.receiptName);
        this.mBankNameText.setText(mOrderItem.bankName);
        this.mBankAccountNameText.setText(mOrderItem.bankAccount);

        this.mAmountText.setText(mOrderItem.amount);
        this.mFeeText.setText(mOrderItem.fee);
        this.mTotalText.setText(mOrderItem.totalAmount);
        // The status line shows the enum's display name rather than its constant name.
        this.mOrderTypeText.setText(mOrderItem.orderStatus.getShowName());
    }

    @Override
    protected String getEECTitle() {
        return this.getResources().getString(R.string.remit_receipt_title);
    }

    private ViewGroup mInfoViewDock;
    private TextView mTradeDateText;
    private TextView mOrderIdText;
    private TextView mReceiverNameText;
    private TextView mBankNameText;
    private ViewGroup mBankAccountDock;
    private TextView mBankAccountNameText;
    private TextView mAmountText;
    private TextView mFeeText;
    private TextView mTotalText;
    private TextView mOrderTypeText;
    protected ViewGroup mInnerViewDock;

    protected View mContentView;
    RemitOrderItem mOrderItem;
    /**
     * Picked once in initData and used for the rest of the activity's life.
     */
    BaseOrderTypeViewHandler mOrderTypeViewHandler;

    @Override
    public void closeActivity() {
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        // Any result for request code 1014, whatever its resultCode or data, makes this receipt
        // return RESULT_OK to its caller and close.
        case 1014:

            setResult(RESULT_OK);
            finish();
            break;
        }
    }

    @Override
    public RemitOrderItem getOrderItem() {
        return mOrderItem;
    }

    @Override
    public void startActitity(Class<?> intentClass) {
        Intent intent = new Intent();
        intent.setClass(this, intentClass);
        startActivity(intent);
    }

}
