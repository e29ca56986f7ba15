/*
 * Lists shipping orders in pages of up to REQUSET_COUNT, asking CargoService for each page and
 * getting the reply through this class's callback methods. onResume picks what to request from the
 * adapter state and from whether the add-order screen just returned OK. onGetShippingOrderOK
 * builds or updates the adapter, sets mOffset and hasMoreData, and toggles the empty hint.
 * onScroll caches the scroll position so that onScrollStateChanged can load the next page at the
 * bottom or reload from zero at the top. Tapping a row marks that order read and opens its detail
 * screen.
 */
package index.chat.activity.cargo;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import index.chat.R;
import index.chat.activity.cargo.adapter.CargoOrderListAdapter;
import index.chat.base.EECFullScreenActivity;
import index.chat.base.ResourceCenter;
import index.chat.data.cargo.ShippingOrder;
import index.chat.dataAgent.CargoDataAgent;
import index.chat.dataAgent.core.EECError;
import index.chat.service.CargoService;

import java.util.ArrayList;

public class CargoListActivity extends EECFullScreenActivity implements CargoDataAgent.OnGetShippingOrderCallback, AdapterView.OnItemClickListener, AbsListView.OnScrollListener, CargoDataAgent.OnMarkShippingOrderReadCallback
{
	private static final int LAYOUT_CARGO_LIST = R.layout.layout_cargo_list;

	private static final int ID_ORDER_LIST = R.id.id_cargo_list_order_list;

	private static final int ID_NO_DATA_HINT = R.id.id_cargo_list_order_no_data_hint;

	private static final int ID_PROGRESSBAR = R.id.id_cargo_list_progressbar;

	/**
	 * Page size for each request; a reply with fewer rows than this is taken as the last page.
	 */
	private static final int REQUSET_COUNT = 20;

	private ListView mOrderList = null;

	private View mContextView = null;

	private TextView mNoDataHint = null;

	private CargoOrderListAdapter mAdapter = null;

	private ProgressBar mProgressBar = null;

	/**
	 * Offset for the next page request; it is set to the adapter's row count after every
	 * successful reply.
	 */
	private int mOffset = 0;

	/**
	 * Cleared when a reply holds fewer than REQUSET_COUNT rows, which stops the bottom-of-list
	 * paging in onScrollStateChanged.
	 */
	private boolean hasMoreData = true;

	/**
	 * Set by onActivityResult when the add-order screen returns OK, then read and reset by the
	 * next onResume.
	 */
	private boolean isActivityResult = false;

	/**
	 * These three hold the last values reported by onScroll, because onScrollStateChanged gets no
	 * positions of its own.
	 */
	private int mFirstVisibleItem = 0;

	private int mVisibleItemCount = 0;

	private int mTotalItemCount = 0;

	@Override
	protected View getContentView()
	{
		mContextView = getLayoutInflater().inflate(LAYOUT_CARGO_LIST, null);
		return mContextView;
	}

	/**
	 * Relies on getContentView having already set mContextView, which is why onCreate calls it
	 * only after super.onCreate.
	 */
	private void initView()
	{
		mOrderList = (ListView) mContextView.findViewById(ID_ORDER_LIST);
		mNoDataHint = (TextView) mContextView.findViewById(ID_NO_DATA_HINT);
		mProgressBar = (ProgressBar) mContextView.findViewById(ID_PROGRESSBAR);
		mOrderList.setOnItemClickListener(this);
		mOrderList.setOnScrollListener(this);
	}

	private void initTitlebarButtons()
	{
		ArrayList<View> btnList = new ArrayList<View>();

		TextView addBtn = new TextView(mContext);
		addBtn.setGravity(Gravity.CENTER);
		addBtn.setBackgroundResource(R.drawable.shape_issue_category_btn_bg);
		addBtn.setText(mContext.getResources().getString(R.string.gen_add));

		addBtn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				startAddOrderActivity();
			}
		});

		btnList.add(addBtn);

		addTitlebarRightView(btnList);

		// getLayoutParams is null until the view has a parent, so margin and height are set only
		// after addTitlebarRightView has placed the button; the cast expects a LinearLayout
		// parent.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) addBtn.getLayoutParams();
		params.setMargins(0, 0, (int) ResourceCenter.getInstance().convertDpToPixel(10), 0);
		params.height = (int) ResourceCenter.getInstance().convertDpToPixel(30);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 1015 must match the request code used in startAddOrderActivity; any other result leaves
		// isActivityResult false.
		if (requestCode == 1015 && resultCode == RESULT_OK)
		{
			isActivityResult = true;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void startAddOrderActivity()
	{
		Intent intent = new Intent();
		intent.setClass(this, CargoActivity.class);
		intent.putExtras(new Bundle());
		startActivityForResult(intent, 1015);
	}

	private void startOrderDetailActivity(int shippingId)
	{
		Intent intent = new Intent();
		intent.setClass(this, CargoOrderDetailActivity.class);
		// CargoOrderDetailActivity.onCreate reads this extra back under the same key.
		intent.putExtra("com.index.ser.cargo.shippingid", shippingId);
		startActivity(intent);
	}

	@Override
	protected String getEECTitle()
	{
		return mContext.getResources().getString(R.string.cargo_order_list_title);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		initView();
		initTitlebarButtons();

		mProgressBar.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Three cases: the first resume requests the first page, an ordinary return refreshes what
		// was already loaded, and a return after a successful add clears the list and reloads the
		// first page.
		if (mAdapter == null)
		{
			// 第一次的時候，抓前 REQUSET_COUNT 筆資料
			requestOrderList(0, REQUSET_COUNT);
		}
		else
		{
			if (!isActivityResult)
			{
				// When rows are present, the refresh asks for offset 0 and as many rows as are
				// loaded, so 35 shown rows give a request for 35 and the list keeps its length;
				// cleanData is called right after the request is sent.
				if (mAdapter.getCount() == 0)
				{
					// 抓前 REQUSET_COUNT 筆資料
					requestOrderList(0, REQUSET_COUNT);
				}
				else
				{
					// 如果有資料的時候刷新目前看得到的訊息
					requestOrderList(0, mAdapter.getCount());
					mAdapter.cleanData();
					mAdapter.notifyDataSetChanged();
				}
			}
			else
			{
				mAdapter.cleanData();
				mAdapter.notifyDataSetChanged();
				requestOrderList(0, REQUSET_COUNT);
				// Reset so that later resumes go back to the plain refresh path.
				isActivityResult = false;
			}
		}
	}

	private void requestOrderList(int offset, int count)
	{
		CargoService.getInstance().getShippingOrder(offset, count, this);
	}

	private void markShippingOrderRead(int orderId)
	{
		CargoService.getInstance().markShippingOrderRead(orderId, this);

	}

	@Override
	public void onGetShippingOrderOK(ArrayList<ShippingOrder> orderList)
	{
		mProgressBar.setVisibility(View.INVISIBLE);
		if (orderList != null)
		{
			// With REQUSET_COUNT 20, a reply of 20 rows sets hasMoreData true, while 13 rows or 0
			// rows set it false.
			if (orderList.size() == 0)
			{
				hasMoreData = false;
			}
			else
			{
				if (orderList.size() < REQUSET_COUNT)
				{
					hasMoreData = false;
				}
				else
				{
					hasMoreData = true;
				}

				mNoDataHint.setVisibility(View.INVISIBLE);
			}

			// The adapter is created only on the first non-null reply, which is why onResume,
			// onItemClick and onScrollStateChanged test it for null.
			if (mAdapter == null)
			{
				mAdapter = new CargoOrderListAdapter(mContext);
				mAdapter.updateData(orderList);
				mOrderList.setAdapter(mAdapter);
			}
			else
			{
				mAdapter.updateData(orderList);
				mAdapter.notifyDataSetChanged();
			}

			// The next page starts after the rows now in the adapter, so 40 rows make the next
			// bottom request start at offset 40.
			mOffset = mAdapter.getCount();

			if (mAdapter != null)
			{
				if (mAdapter.getCount() <= 0)
				{
					mNoDataHint.setVisibility(View.VISIBLE);
				}
				else
				{
					mNoDataHint.setVisibility(View.INVISIBLE);
				}
			}
		}
		else
		{
			// A null list shows the empty hint but leaves hasMoreData, mOffset and the adapter
			// unchanged.
			mNoDataHint.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onGetShippingOrderError(EECError error)
	{
		mProgressBar.setVisibility(View.INVISIBLE);
		// Only hides the progress bar and shows a toast; paging state is kept, so scrolling can
		// issue the same request again.
		Toast.makeText(mContext, R.string.cargo_order_get_order_list_error, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onMarkShippingOrderRead()
	{

	}

	@Override
	public void onMarkShippingOrderReadError(EECError error)
	{

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		if (mAdapter != null)
		{
			ShippingOrder order = mAdapter.getItem(position);

			if (order != null)
			{
				// The order id is used both as the id to mark read and as the shipping id extra
				// for the detail screen.
				markShippingOrderRead(order.orderId);
				startOrderDetailActivity(order.orderId);
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		// 0 is AbsListView.SCROLL_STATE_IDLE, so these checks run only once scrolling stops.
		if (scrollState == 0)
		{
			// Bottom test: with 20 total rows and 8 visible, the last row shows when the first
			// visible index is 12, and the next page is then requested from mOffset.
			if (mFirstVisibleItem == mTotalItemCount - mVisibleItemCount && hasMoreData)
			{
				mProgressBar.setVisibility(View.VISIBLE);
				// 拿下20筆
				requestOrderList(mOffset, REQUSET_COUNT);
			}
			else if (mFirstVisibleItem == 0)
			{
				// Resting at the top resets paging: the offset goes back to 0, hasMoreData becomes
				// true, and the first page is requested again.
				if (mAdapter != null)
				{
					mAdapter.cleanData();
					mAdapter.notifyDataSetChanged();
					mOffset = 0;
					hasMoreData = true;
					mProgressBar.setVisibility(View.VISIBLE);

					if (mAdapter != null)
					{
						mAdapter.cleanData();
						mAdapter.notifyDataSetChanged();
					}

					requestOrderList(mOffset, REQUSET_COUNT);
				}
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		// Only caches the numbers; whether to load is decided in onScrollStateChanged.
		mFirstVisibleItem = firstVisibleItem;
		mVisibleItemCount = visibleItemCount;
		mTotalItemCount = totalItemCount;
	}

}
