/*
 * Middle area for paid orders: inflates the pay-OK layout, wires the close button to the holder,
 * and fills the invoice block. It also sets a success title that depends on the order's trans
 * type. Each getContentView call inflates a new view and rebinds the fields.
 */
package index.chat.activity.remit.receipt.receiptHandler;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import index.chat.R;
import index.chat.data.remit.OrderType;
import index.chat.data.remit.RemitOrderItem;

public class PayOKTypeHandler extends BaseOrderTypeViewHandler implements
        View.OnClickListener {

    public PayOKTypeHandler(Context c, OrderTypeViewHolder holder) {
        super(c, OrderType.PAY_OK, holder);
    }

    @Override
    public View getContentView() {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // 中间区域视图文件
        mContentView = inflater.inflate(R.layout.widget_receipt_pay_ok, null);
        initView();
        return mContentView;
    }

    private void initView() {
        this.mCloseBtn = (Button) mContentView.findViewById(R.id.id_close_btn);
        this.mCloseBtn.setOnClickListener(this);
        mSuccessTextView = (TextView) mContentView
                .findViewById(R.id.id_success_title);

        // Binding has to come before filling; both work on the order the holder hands out.
        mInvoiceViewHandle.initView(mContentView);
        RemitOrderItem orderItem = mHolder.getOrderItem();
        mInvoiceViewHandle.initViewWithData(orderItem);

        // BTB and PIN each get their own success string; any other type keeps the empty default,
        // so the title is cleared. A null transType makes the switch throw.
        String transType = "";
        switch (orderItem.transType) {
        case BTB:
            transType = mContext.getResources().getString(
                    R.string.remit_receipt_pay_ok_btb);
            break;
        case PIN:
            transType = mContext.getResources().getString(
                    R.string.remit_receipt_pay_ok_pin);
            break;
        }
        mSuccessTextView.setText(transType);

    }

    @Override
    public void onClick(View v) {
        // The close button is the only view given this listener, so any click closes the receipt.
        mHolder.closeActivity();
    }

    @Override
    public void onVisible() {
    }
    
    protected View mContentView;
    protected Button mCloseBtn;
    protected TextView mSuccessTextView;
    protected InvoiceViewHandler mInvoiceViewHandle=new InvoiceViewHandler();

}
