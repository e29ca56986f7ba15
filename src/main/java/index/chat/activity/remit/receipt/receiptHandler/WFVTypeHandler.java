/*
 * Shows the receipt view for an order waiting for verification. getContentView inflates the layout
 * and wires its close button, and a tap on it closes the activity through the holder. onVisible
 * does nothing, so no order data is read or shown here.
 */
package index.chat.activity.remit.receipt.receiptHandler;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import index.chat.R;
import index.chat.data.remit.OrderType;

public class WFVTypeHandler extends BaseOrderTypeViewHandler implements
		View.OnClickListener {

	public WFVTypeHandler(Context context, OrderTypeViewHolder holder) {
		super(context, OrderType.WAIT_FOR_VERIFY, holder);
	}

	@Override
	public void onVisible() {
		// ignore
	}

	/**
	 * Set by getContentView; null before it runs.
	 */
	protected View mContentView;
	protected ImageView mProgressImageView;
	protected Button mCloseBtn;

	@Override
	public View getContentView() {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContentView = inflater.inflate(
				R.layout.widget_receipt_wait_for_verify, null);
		initView();
		return mContentView;
	}

	private void initView() {
		mCloseBtn = (Button) mContentView.findViewById(R.id.id_close_btn);
		mCloseBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		mHolder.closeActivity();
	}

}
