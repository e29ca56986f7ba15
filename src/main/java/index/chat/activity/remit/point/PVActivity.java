/*
 * Shows the user's point balance and two paged lists, point history and vouchers, with two tab
 * buttons that switch which list is visible. onCreate builds the views, picks the starting tab and
 * asks for the first page of both lists at once. onResume fetches the profile, which supplies the
 * balance. Each list has its own loading and has-more flags. When a list's last row comes into
 * view, onScroll asks for the next page, using the current list size as the offset. Each result
 * callback appends the rows, updates the flags, refreshes its adapter and resets the hint and
 * progress bar. The two inner adapters read the activity's lists directly, so a list must not
 * change without notifyDataSetChanged on its adapter.
 */
package index.chat.activity.remit.point;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import index.chat.R;
import index.chat.base.EECFullScreenActivity;
import index.chat.data.profile.UserProfileInfo;
import index.chat.data.remit.PointHistoryItem;
import index.chat.data.voucher.Voucher;
import index.chat.dataAgent.UserDataAgent;
import index.chat.dataAgent.VoucherDataAgent;
import index.chat.dataAgent.core.EECError;
import index.chat.dataAgent.core.requestParam.GetSelfVoucherListRP;
import index.chat.dataAgent.core.requestParam.remit.GetUserPointHistoryRequestParam;
import index.chat.service.DataService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Points and vouchers: the point balance, the paged point history and the paged voucher list,
 * in two tabs. The boolean extra "VOUCHER" (a VOUCHER push) opens it on the vouchers.
 */
public class PVActivity extends EECFullScreenActivity implements View.OnClickListener,
        AbsListView.OnScrollListener,
        UserDataAgent.GetProfileCallback,
        UserDataAgent.GetUserPointHistoryCallback,
        VoucherDataAgent.IGetVoucherListCallback {

    private static final int LAYOUT_PV = R.layout.layout_remit_pv;
    /**
     * Page size for both lists. The voucher callback reads it back as requestParam.count to
     * recognise a short last page.
     */
    private static final int REQUEST_COUNT = 20;

    private View mContentView = null;
    private TextView mPointText;
    private Button mPointTabBtn;
    private Button mVoucherTabBtn;
    private ListView mPointListView;
    private ListView mVoucherListView;
    private TextView mNoDataHint;
    private ProgressBar mProgressBar;

    private PointAdapter mPointAdapter;
    private VoucherAdapter mVoucherAdapter;
    /**
     * Rows are only ever appended, so each list's size also serves as the offset of the next page
     * to ask for.
     */
    private List<PointHistoryItem> mPointList = new ArrayList<PointHistoryItem>();
    private List<Voucher> mVoucherList = new ArrayList<Voucher>();

    /**
     * Marks the visible tab; updateHintAndProgress looks only at that tab's flags and list.
     */
    private boolean isVoucherTab = false;
    /**
     * Cleared when a page shows the end or when any load fails, so a single error stops paging for
     * that list for the life of the activity.
     */
    private boolean hasMorePoint = true;
    private boolean hasMoreVoucher = true;
    /**
     * Set before each request and cleared in both callbacks. onScroll checks it, so the many
     * scroll events fired while the last row stays visible cannot send a second request for the
     * same offset.
     */
    private boolean isPointLoading = false;
    private boolean isVoucherLoading = false;

    @Override
    protected View getContentView() {
        // initView finds every view inside mContentView, so it only works after this has run and
        // stored the root.
        mContentView = getLayoutInflater().inflate(LAYOUT_PV, null);
        return mContentView;
    }

    @Override
    protected String getEECTitle() {
        return getResources().getString(R.string.remit_pv_title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();

        // Both lists start loading immediately, so switching tabs later only changes visibility
        // and sends no request.
        showTab(getIntent().getBooleanExtra("VOUCHER", false));
        requestPointHistory(0);
        requestVoucherList(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The balance can change after a transfer, so it is read again on every resume.
        DataService.getInstance(this).getUserProfile(this);
    }

    /**
     * Both lists share this activity as their scroll listener; onScroll tells them apart by
     * comparing the view objects.
     */
    private void initView() {
        mPointText = (TextView) mContentView.findViewById(R.id.id_pv_point_text);
        mPointTabBtn = (Button) mContentView.findViewById(R.id.id_pv_point_tab_btn);
        mVoucherTabBtn = (Button) mContentView.findViewById(R.id.id_pv_voucher_tab_btn);
        mPointListView = (ListView) mContentView.findViewById(R.id.id_pv_point_list);
        mVoucherListView = (ListView) mContentView.findViewById(R.id.id_pv_voucher_list);
        mNoDataHint = (TextView) mContentView.findViewById(R.id.id_pv_no_data_hint);
        mProgressBar = (ProgressBar) mContentView.findViewById(R.id.id_pv_progressbar);

        mPointAdapter = new PointAdapter(mContext);
        mPointListView.setAdapter(mPointAdapter);
        mPointListView.setOnScrollListener(this);
        mVoucherAdapter = new VoucherAdapter(mContext);
        mVoucherListView.setAdapter(mVoucherAdapter);
        mVoucherListView.setOnScrollListener(this);

        mPointTabBtn.setOnClickListener(this);
        mVoucherTabBtn.setOnClickListener(this);
    }

    private void showTab(boolean voucher) {
        isVoucherTab = voucher;
        mPointTabBtn.setSelected(!voucher);
        mVoucherTabBtn.setSelected(voucher);
        mPointListView.setVisibility(voucher ? View.GONE : View.VISIBLE);
        mVoucherListView.setVisibility(voucher ? View.VISIBLE : View.GONE);
        updateHintAndProgress();
    }

    /**
     * Example: on the voucher tab, with isVoucherLoading false and no vouchers, the hint shows and
     * the spinner hides. While loading, the hint stays hidden even on an empty list. INVISIBLE
     * keeps both views' space in the layout.
     */
    private void updateHintAndProgress() {
        boolean loading = isVoucherTab ? isVoucherLoading : isPointLoading;
        int count = isVoucherTab ? mVoucherList.size() : mPointList.size();
        mProgressBar.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
        mNoDataHint.setVisibility(!loading && count == 0 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * offset is the number of rows already held; onCreate passes 0 for the first page.
     */
    private void requestPointHistory(int offset) {
        isPointLoading = true;
        updateHintAndProgress();
        DataService.getInstance(this).getUserPointHistory(new GetUserPointHistoryRequestParam(offset, REQUEST_COUNT), this);
    }

    private void requestVoucherList(int offset) {
        isVoucherLoading = true;
        updateHintAndProgress();
        DataService.getInstance(this).getSelfVoucherList(new GetSelfVoucherListRP(offset, REQUEST_COUNT), this);
    }

    @Override
    public void onClick(View v) {
        if (v == mPointTabBtn) {
            showTab(false);
        } else if (v == mVoucherTabBtn) {
            showTab(true);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Continues only when the last row is visible. Example: with 20 rows, first visible 14 and
        // 6 visible, 14+6=20 is not below 20, so the next page is asked for. An empty list never
        // pages from here; its first page comes from onCreate.
        if (totalItemCount == 0 || firstVisibleItem + visibleItemCount < totalItemCount) {
            return;
        }
        if (view == mPointListView && hasMorePoint && !isPointLoading) {
            // After one full page the offset is 20, so the server returns the rows that follow the
            // ones already shown.
            requestPointHistory(mPointList.size());
        } else if (view == mVoucherListView && hasMoreVoucher && !isVoucherLoading) {
            requestVoucherList(mVoucherList.size());
        }
    }

    @Override
    public void onGetProfileSuccess(UserProfileInfo profileInfo) {
        // Concatenating with an empty string makes a String, so the text overload of setText is
        // the one called.
        mPointText.setText("" + profileInfo.showPoint);
    }

    @Override
    public void onGetProfileError(EECError error) {
    }

    @Override
    public void onGetUserPointHistoryOK(GetUserPointHistoryRequestParam requestParam, int total, List<PointHistoryItem> listItem) {
        isPointLoading = false;
        // Example with total 45: after pages of 20, 20 and 5 the list holds 45, so paging stops.
        // An empty page also stops paging, even if the list is still short of total.
        mPointList.addAll(listItem);
        // TOTAL is the full count, so paging stops once every item is here.
        hasMorePoint = listItem.size() > 0 && mPointList.size() < total;
        mPointAdapter.notifyDataSetChanged();
        updateHintAndProgress();
    }

    @Override
    public void onGetUserPointHistoryError(GetUserPointHistoryRequestParam requestParam, EECError error) {
        isPointLoading = false;
        // No further pages are asked for this list after a failure; the toast adds the server's
        // message.
        hasMorePoint = false;
        updateHintAndProgress();
        Toast.makeText(mContext, getResources().getString(R.string.remit_pv_get_error) + " " + error.errMsg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onGetVoucherListOK(GetSelfVoucherListRP requestParam, List<Voucher> voucherList) {
        isVoucherLoading = false;
        // Example with count 20: a page of 20 keeps paging open, and a page of 7 closes it. If the
        // last full page was exactly the end, one more request returns an empty page, and that
        // closes paging.
        mVoucherList.addAll(voucherList);
        // No total comes with the vouchers: a short page is the last one.
        hasMoreVoucher = voucherList.size() >= requestParam.count;
        mVoucherAdapter.notifyDataSetChanged();
        updateHintAndProgress();
    }

    @Override
    public void onGetVoucherListError(GetSelfVoucherListRP requestParam, EECError eecError) {
        isVoucherLoading = false;
        // Same handling as a point history failure.
        hasMoreVoucher = false;
        updateHintAndProgress();
        Toast.makeText(mContext, getResources().getString(R.string.remit_pv_get_error) + " " + eecError.errMsg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Point history rows: date, description and the points, signed by OPERATOR (1 adds points,
     * any other value takes them away).
     */
    private class PointAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public PointAdapter(Context context) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mPointList.size();
        }

        @Override
        public PointHistoryItem getItem(int position) {
            return mPointList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions; because rows are only appended, a row keeps its id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is; every field is set again below, so no text from an
            // earlier row remains.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.row_remit_point_history, parent, false);
            }
            // Example: operator 1 with 30 points shows "+30"; operator 2 with 30 points shows
            // "-30".
            PointHistoryItem item = getItem(position);
            ((TextView) convertView.findViewById(R.id.id_row_point_date)).setText(item.date);
            ((TextView) convertView.findViewById(R.id.id_row_point_desc)).setText(item.desc);
            ((TextView) convertView.findViewById(R.id.id_row_point_value)).setText((item.operator == 1 ? "+" : "-") + item.point);
            return convertView;
        }
    }

    /**
     * Voucher rows: name, end date, value and whether it is still usable, used or expired.
     */
    private class VoucherAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        /**
         * Created once per adapter and used only in getView; it uses the default locale and time
         * zone.
         */
        private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy/MM/dd");

        public VoucherAdapter(Context context) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mVoucherList.size();
        }

        @Override
        public Voucher getItem(int position) {
            return mVoucherList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.row_remit_voucher, parent, false);
            }
            Voucher item = getItem(position);
            ((TextView) convertView.findViewById(R.id.id_row_voucher_name)).setText(item.name);
            ((TextView) convertView.findViewById(R.id.id_row_voucher_price)).setText(item.price + "NT");
            ((TextView) convertView.findViewById(R.id.id_row_voucher_end_date)).setText(
                    item.endDateTime == null ? "" : mDateFormat.format(item.endDateTime));
            // Expired outranks used: a voucher that is both shows as expired, and only one that is
            // neither shows as usable.
            int stateRes = item.isExpire ? R.string.remit_pv_voucher_expired
                    : (item.isUsed ? R.string.remit_pv_voucher_used : R.string.remit_pv_voucher_usable);
            ((TextView) convertView.findViewById(R.id.id_row_voucher_state)).setText(stateRes);
            return convertView;
        }
    }
}
