/*
 * Lists the user's remit orders one page at a time. onCreate asks RemitService for page 1. Each
 * answer is appended to mDataList, which the inner HistoryAdapter reads directly, and it updates
 * mPage and hasMoreData. onScroll asks for page mPage + 1 once the last row is visible, but only
 * while no request is pending and more pages remain. An error stops all further loading. Tapping a
 * row opens RemitReceiptActivity for that order.
 */
package index.chat.activity.remit.history;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import index.chat.R;
import index.chat.activity.remit.receipt.RemitReceiptActivity;
import index.chat.base.EECFullScreenActivity;
import index.chat.data.Paging;
import index.chat.data.remit.RemitOrderItem;
import index.chat.data.remit.TransType;
import index.chat.dataAgent.RemitDataAgent;
import index.chat.dataAgent.core.EECError;
import index.chat.service.RemitService;

import java.util.ArrayList;
import java.util.List;

/**
 * Remittance history: the paged order list from queryRemitOrder. Pages are numbered from 1 and
 * the next one is asked for when the list is scrolled to its end, until the server's paging says
 * the last page was reached. A tapped order opens its receipt, as a REMIT push does.
 */
public class RemitHistoryActivity extends EECFullScreenActivity implements
        RemitDataAgent.QueryRemitOrderCallback, AdapterView.OnItemClickListener,
        AbsListView.OnScrollListener {

    private static final int LAYOUT_REMIT_HISTORY = R.layout.layout_remit_history;

    private View mContentView = null;
    private ListView mListView = null;
    private TextView mNoDataHint = null;
    private ProgressBar mProgressBar = null;

    private HistoryAdapter mAdapter = null;
    private List<RemitOrderItem> mDataList = new ArrayList<RemitOrderItem>();

    /** Last page received; 0 before the first answer. */
    private int mPage = 0;
    /**
     * Cleared when the last page is reached, when an empty page comes back, or when a request
     * fails; after that, scrolling requests nothing more.
     */
    private boolean hasMoreData = true;
    /**
     * Set from a request until its answer, so the many onScroll calls send only one request per
     * page.
     */
    private boolean isLoading = false;

    @Override
    protected View getContentView() {
        mContentView = getLayoutInflater().inflate(LAYOUT_REMIT_HISTORY, null);
        return mContentView;
    }

    @Override
    protected String getEECTitle() {
        return getResources().getString(R.string.remit_history_title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        // The first page is requested here because onScroll's condition needs rows, which an empty
        // list never has.
        requestOrderList(1);
    }

    private void initView() {
        mListView = (ListView) mContentView.findViewById(R.id.id_remit_history_list);
        mNoDataHint = (TextView) mContentView.findViewById(R.id.id_remit_history_no_data_hint);
        mProgressBar = (ProgressBar) mContentView.findViewById(R.id.id_remit_history_progressbar);

        mAdapter = new HistoryAdapter(mContext);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnScrollListener(this);
    }

    private void requestOrderList(int page) {
        isLoading = true;
        // Shown until one of the two callbacks hides it.
        mProgressBar.setVisibility(View.VISIBLE);
        RemitService.getInstance(this).queryRemitOrder(page, this);
    }

    private void startReceiptActivity(RemitOrderItem item) {
        Intent intent = new Intent();
        intent.setClass(this, RemitReceiptActivity.class);
        intent.putExtra("com.index.ser.remit.order.info", item);
        startActivity(intent);
    }

    @Override
    public void onQueryRemitOrderOK(List<RemitOrderItem> orderItemList, Paging paging) {
        isLoading = false;
        mProgressBar.setVisibility(View.INVISIBLE);

        // Uses the server's page number when it is given, and otherwise counts on from the last
        // page. For example, with mPage 2 and paging.page 0, mPage becomes 3. Page 1 of totalPage
        // 3 keeps loading, while page 3 of 3 stops.
        mPage = paging.page > 0 ? paging.page : mPage + 1;
        // Without paging info (totalPage 0) only the one page is shown.
        hasMoreData = orderItemList.size() > 0 && mPage < paging.totalPage;

        // Appended rather than replaced, because each answer is the next page.
        mDataList.addAll(orderItemList);
        mAdapter.notifyDataSetChanged();

        // The hint appears only when nothing at all has been loaded.
        mNoDataHint.setVisibility(mDataList.size() == 0 ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onQueryRemitOrderError(EECError err) {
        isLoading = false;
        // Scrolling does not retry after a failure. Rows that were already loaded stay on screen.
        hasMoreData = false;
        mProgressBar.setVisibility(View.INVISIBLE);
        mNoDataHint.setVisibility(mDataList.size() == 0 ? View.VISIBLE : View.INVISIBLE);
        Toast.makeText(mContext, getResources().getString(R.string.remit_history_get_error) + " " + err.errMsg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list view has no header rows, so the position indexes mDataList directly.
        startReceiptActivity(mAdapter.getItem(position));
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Fires when the last row is on screen. For example, with 20 rows, first visible 14 and 6
        // visible, 14 + 6 >= 20. The totalItemCount > 0 check keeps an empty list from asking for
        // another page.
        if (!isLoading && hasMoreData && totalItemCount > 0
                && firstVisibleItem + visibleItemCount >= totalItemCount) {
            requestOrderList(mPage + 1);
        }
    }

    /**
     * One row per order: date, status, order id, receiver and total; the row colour tells the
     * route, as on the receipt.
     */
    private class HistoryAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater mInflater;

        public HistoryAdapter(Context context) {
            mContext = context;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Reads the activity's mDataList, so notifyDataSetChanged after addAll is enough to
            // show new rows.
            return mDataList.size();
        }

        @Override
        public RemitOrderItem getItem(int position) {
            return mDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled: a new row is inflated only when there is no old one to reuse, and
            // the holder is stored in its tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.row_remit_history, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.updateView(getItem(position));
            return convertView;
        }

        private class ViewHolder {
            View mRootView;
            TextView mDateText;
            TextView mStatusText;
            TextView mOrderIdText;
            TextView mReceiverText;
            TextView mTotalText;

            public ViewHolder(View root) {
                mRootView = root;
                mDateText = (TextView) root.findViewById(R.id.id_row_remit_history_date);
                mStatusText = (TextView) root.findViewById(R.id.id_row_remit_history_status);
                mOrderIdText = (TextView) root.findViewById(R.id.id_row_remit_history_order_id);
                mReceiverText = (TextView) root.findViewById(R.id.id_row_remit_history_receiver);
                mTotalText = (TextView) root.findViewById(R.id.id_row_remit_history_total);
            }

            public void updateView(RemitOrderItem item) {
                mDateText.setText(item.createDate);
                // A missing status is shown as blank text.
                mStatusText.setText(item.orderStatus == null ? "" : item.orderStatus.getShowName());
                mOrderIdText.setText(item.orderId);
                mReceiverText.setText(item.receiptName);
                mTotalText.setText(item.totalAmount);
                // Both branches set a colour because rows are recycled; otherwise a row would keep
                // the colour of the order it showed before.
                if (item.transType == TransType.PIN) {
                    mRootView.setBackgroundColor(mContext.getResources().getColor(R.color.gen_pink));
                } else {
                    mRootView.setBackgroundColor(mContext.getResources().getColor(R.color.gen_pink_green));
                }
            }
        }
    }
}
