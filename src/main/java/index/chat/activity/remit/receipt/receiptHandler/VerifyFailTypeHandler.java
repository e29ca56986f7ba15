/*
 * Middle area for orders that failed verification: inflates its layout and makes the close button
 * finish the receipt through the holder. It shows no invoice and reads nothing from the order.
 */
package index.chat.activity.remit.receipt.receiptHandler;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import index.chat.R;
import index.chat.data.remit.OrderType;

public class VerifyFailTypeHandler extends BaseOrderTypeViewHandler implements
        View.OnClickListener {

    public VerifyFailTypeHandler(Context c, OrderTypeViewHolder holder) {
        super(c, OrderType.VERIFY_FAIL, holder);
    }

    @Override
    public View getContentView() {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, with a new view on each call; the host docks it.
        mContentView = inflater.inflate(R.layout.widget_receipt_verify_fail, null);
        initView();
        return mContentView;
    }

    private void initView() {
        this.mCloseBtn = (Button) mContentView.findViewById(R.id.id_close_btn);
        this.mCloseBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the close button has this listener.
        mHolder.closeActivity();
    }
    
    @Override
    public void onVisible() {
    }

    protected View mContentView;
    protected Button mCloseBtn;
}
