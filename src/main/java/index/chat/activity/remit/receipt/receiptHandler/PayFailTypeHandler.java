/*
 * Middle area for failed payments: inflates the pay-fail layout, makes its close button close the
 * receipt through the holder, and fills the invoice block from the holder's order. Each
 * getContentView call inflates a new view and rebinds the fields to it.
 */
package index.chat.activity.remit.receipt.receiptHandler;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import index.chat.R;
import index.chat.data.remit.OrderType;
import index.chat.data.remit.RemitOrderItem;

public class PayFailTypeHandler extends BaseOrderTypeViewHandler implements
        View.OnClickListener {
    public PayFailTypeHandler(Context c, OrderTypeViewHolder holder) {
        super(c, OrderType.PAY_FAIL, holder);
    }

    @Override
    public View getContentView() {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; the host adds it to its dock with its own layout params.
        mContentView = inflater.inflate(R.layout.widget_receipt_pay_fail, null);
        initView();
        return mContentView;
    }

    private void initView() {
        mCloseBtn = (Button) mContentView.findViewById(R.id.id_close_btn);
        mCloseBtn.setOnClickListener(this);
        // The invoice views must be bound before they are filled, and the pay-fail layout has to
        // contain the invoice ids.
        mInvoiceViewHandle.initView(mContentView);
        RemitOrderItem orderItem = mHolder.getOrderItem();
        mInvoiceViewHandle.initViewWithData(orderItem);
    }

    @Override
    public void onClick(View v) {
        mHolder.closeActivity();
    }
    
    @Override
    public void onVisible() {
    }

    protected View mContentView;
    protected Button mCloseBtn;
    protected InvoiceViewHandler mInvoiceViewHandle=new InvoiceViewHandler();
}
