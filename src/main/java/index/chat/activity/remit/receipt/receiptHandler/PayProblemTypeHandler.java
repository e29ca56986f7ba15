/*
 * Middle area for orders with a payment problem: inflates its layout, wires the close button to
 * the holder, and fills the invoice block. The title view shows the order's trans remark. Each
 * getContentView call inflates a new view.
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

public class PayProblemTypeHandler extends BaseOrderTypeViewHandler implements
        View.OnClickListener {
    public PayProblemTypeHandler(Context c, OrderTypeViewHolder holder) {
        super(c, OrderType.PAY_PROBLEM, holder);
    }

    @Override
    public View getContentView() {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContentView = inflater.inflate(R.layout.widget_receipt_pay_problem,
                null);
        initView();
        return mContentView;
    }
    
    private void initView() {
        this.mCloseBtn = (Button) mContentView.findViewById(R.id.id_close_btn);
        this.mCloseBtn.setOnClickListener(this);
        // Reuses the success title id, but it shows the order's remark rather than a fixed string.
        mSuccessTextView = (TextView) mContentView.findViewById(R.id.id_success_title);
        
        mInvoiceViewHandle.initView(mContentView);
        RemitOrderItem orderItem = mHolder.getOrderItem(); 
        // The remark is shown as sent, with no fallback text.
        String transRemark = orderItem.transRemark;
        mSuccessTextView.setText(transRemark);
        // Called after the title is set; the two steps touch different views, so their order does
        // not matter.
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
    protected TextView mSuccessTextView;
    protected InvoiceViewHandler mInvoiceViewHandle=new InvoiceViewHandler();

}
