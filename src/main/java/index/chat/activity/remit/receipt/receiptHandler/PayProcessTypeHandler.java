/*
 * Middle area for payments still processing: inflates its layout, wires the close button to close
 * the receipt through the holder, and fills the invoice block from the holder's order. Unlike the
 * paid case it sets no title text. Each getContentView call inflates a new view and rebinds the
 * fields.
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

public class PayProcessTypeHandler extends BaseOrderTypeViewHandler implements
        View.OnClickListener {

    public PayProcessTypeHandler(Context c, OrderTypeViewHolder holder) {
        super(c, OrderType.PAY_PROCESSING, holder);
    }

    @Override
    public View getContentView() {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContentView = inflater.inflate(R.layout.widget_receipt_pay_process, null);
        initView();
        return mContentView;
    }
    
    private void initView() {
        this.mCloseBtn = (Button) mContentView.findViewById(R.id.id_close_btn);
        this.mCloseBtn.setOnClickListener(this);
        
        // The processing layout must contain the invoice ids, since both binding and filling run
        // against it.
        mInvoiceViewHandle.initView(mContentView);
        RemitOrderItem orderItem = mHolder.getOrderItem();
        mInvoiceViewHandle.initViewWithData(orderItem);
    }
    
    @Override
    public void onClick(View v) {
        // Any click on the close button finishes the receipt through the holder.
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
