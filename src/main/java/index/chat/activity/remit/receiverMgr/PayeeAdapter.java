/*
 * Binds a list of payee records to list rows and turns row taps into callbacks. The activity
 * supplies the list through updateData and registers an OnPayeeEventHandler. getView recycles row
 * views and keeps a ViewHolder in each view's tag. The holder fills the row for its current item
 * and reports taps on the row, its edit button or its delete button to the handler. Each row shows
 * either a bank panel or a PIN line, depending on the item's transfer type.
 */
package index.chat.activity.remit.receiverMgr;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import index.chat.R;
import index.chat.data.remit.PayeeMgrItem;
import index.chat.data.remit.TransType;

import java.util.ArrayList;
import java.util.List;

public class PayeeAdapter extends BaseAdapter {

    /**
     * Each method receives the payee bound to the tapped row and matches one tap target in that
     * row.
     */
    public static interface OnPayeeEventHandler {
        void onPayeeItemClick(PayeeMgrItem item);
        void onPayeeItemEditClick(PayeeMgrItem item);
        void onPayeeItemDeleteClick(PayeeMgrItem item);
    }

    protected List<PayeeMgrItem> mDataList;
    protected Context mContext;
    protected OnPayeeEventHandler mListener;

    public PayeeAdapter(Context context) {
        mContext = context;
        mDataList = new ArrayList<>();
    }

    /**
     * Keeps the caller's list by reference, so the list must not be null, because getCount calls
     * size on it.
     */
    public void updateData(List<PayeeMgrItem> dataList) {
        mDataList = dataList;
        notifyDataSetChanged();
    }

    public void setOnPayeeEventHandler(OnPayeeEventHandler handler) {
        mListener = handler;
    }

    @Override
    public int getCount() {
        return mDataList.size();
    }

    @Override
    public Object getItem(int position) {
        return mDataList.get(position);
    }

    /**
     * The position is used as the id, so an id is tied to a row's place rather than to a payee and
     * can change after updateData.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;
        if (view == null) {
            // The adapter's context must be an Activity, because this cast is what reaches its
            // layout inflater.
            view = ((Activity)mContext).getLayoutInflater().inflate(R.layout.row_payee_mgr, null);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder)view.getTag();
        }

        // Runs for both new and recycled views, so updateView must set every field that could
        // differ between rows.
        holder.updateView(mDataList.get(position));

        return view;
    }

    private class ViewHolder
        implements View.OnClickListener {

        protected View mRootView;
        protected ViewGroup mBankDock;
        protected TextView mPinTextView;
        protected TextView mPayeeNameTextView;
        protected TextView mBankNameTextView;
        protected TextView mDetailTextView;
        protected Button mEditBtn;
        protected Button mDeleteBtn;

        /**
         * Rebound on every updateView, so a tap on a recycled row reports the payee now shown
         * there, not the one the view was first made for.
         */
        PayeeMgrItem item;

        public ViewHolder(View root) {
            mRootView = root;
            mBankDock = (LinearLayout)root.findViewById(R.id.id_btb_dock);
            mPinTextView = (TextView)root.findViewById(R.id.id_smart_pin_text_view);
            mDetailTextView = (TextView)root.findViewById(R.id.id_detail_text_view);
            mPayeeNameTextView = (TextView)root.findViewById(R.id.id_payee_name_text_view);
            mBankNameTextView = (TextView)root.findViewById(R.id.id_bank_name_text_view);
            mEditBtn = (Button)root.findViewById(R.id.id_edit_btn);
            mDeleteBtn = (Button)root.findViewById(R.id.id_delete_btn);

            // The holder itself listens on all three targets, and onClick tells them apart by
            // comparing the clicked view.
            mRootView.setOnClickListener(this);
            mEditBtn.setOnClickListener(this);
            mDeleteBtn.setOnClickListener(this);
        }

        public void updateView(PayeeMgrItem item) {
            this.item = item;
            mPayeeNameTextView.setText(item.name);
            if (item.transType == TransType.BTB) {
                mBankDock.setVisibility(View.VISIBLE);
                mPinTextView.setVisibility(View.GONE);
                mBankNameTextView.setText(item.bankName);
                mDetailTextView.setText(item.bankAccount);
                mRootView.setBackgroundColor(mContext.getResources().getColor(R.color.gen_pink_green));
            } else if (item.transType == TransType.PIN) {
                mBankDock.setVisibility(View.GONE);
                mPinTextView.setVisibility(View.VISIBLE);
                mDetailTextView.setText(item.pinId);
                mRootView.setBackgroundColor(mContext.getResources().getColor(R.color.gen_pink));
            }
        }

        @Override
        public void onClick(View view) {
            if (view == mRootView) {
                // Taps are ignored while no handler is set.
                if (mListener != null) {
                    mListener.onPayeeItemClick(item);
                }
            } else if (view == mEditBtn) {
                if (mListener != null) {
                    mListener.onPayeeItemEditClick(item);
                }
            } else if (view == mDeleteBtn) {
                if (mListener != null) {
                    mListener.onPayeeItemDeleteClick(item);
                }
            }
        }
    }
}
