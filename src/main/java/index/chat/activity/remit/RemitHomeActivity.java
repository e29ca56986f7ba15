/*
 * Shows the remittance home screen: four dock buttons that open MoneyTransferActivity,
 * RemitHistoryActivity, ReceiverMgrActivity and RemitFAQActivity, plus a ViewPager of banner
 * images. On each onResume it asks DataService for advertisements. The callback keeps only the
 * REMIT group's items in mAdvDataList, which MyAdapter reads directly, and starts a Handler loop
 * that advances the pager every 7 seconds. Results chain on: a payee returned from
 * ReceiverMgrActivity opens MoneyTransferActivity with it, and a successful transfer opens the
 * history screen. Tapping a banner opens its enLink with ACTION_VIEW.
 */
package index.chat.activity.remit;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import index.chat.R;
import index.chat.activity.remit.faq.RemitFAQActivity;
import index.chat.activity.remit.history.RemitHistoryActivity;
import index.chat.activity.remit.money.MoneyTransferActivity;
import index.chat.activity.remit.receiverMgr.ReceiverMgrActivity;
import index.chat.base.BaseActivity;
import index.chat.base.ResourceCenter;
import index.chat.data.advertisement.AdvType;
import index.chat.data.advertisement.AdvertisementInfo;
import index.chat.data.advertisement.AdvertisementItem;
import index.chat.data.remit.PayeeMgrItem;
import index.chat.dataAgent.AdvDataAgent;
import index.chat.dataAgent.core.EECError;
import index.chat.service.DataService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class RemitHomeActivity extends BaseActivity implements
	View.OnClickListener, AdvDataAgent.GetAdvertisementCallback {

	private static final int ID_ITEM_MONEY_BTN = R.id.id_item_money_dock;
	private static final int ID_ITEM_TRANS_HISTORY_BTN = R.id.id_item_transactionhistory_dock;
	private static final int ID_ITEM_DATA_MGR_BTN = R.id.id_item_data_mgr_dock;
	private static final int ID_ITEM_MENU_BTN = R.id.id_item_menu_dock;
	private static final int ID_AD_IMAGE_VIEW = R.id.id_ad_image_view;

	/**
	 * Banner items read by MyAdapter. onGetAdvertisementOK refills this list in place and never
	 * reassigns it, so the adapter always sees the current list.
	 */
	protected List<AdvertisementItem> mAdvDataList;
	protected ViewPager mAdImageView;
	protected View mMoneyBtn;
	protected View mTransHistoryBtn;
	protected View mDataMgrBtn;
	protected View mMenuBtn;
	int mAdvHigh;
	int mAdvWidth;
	MyAdapter mViewAdapter;
	/**
	 * onPause cancels this Timer and replaces it, because a cancelled Timer cannot take new tasks.
	 */
	private Timer  mAdvTimer = null;
	private int mAdvIndex = 0;
	/**
	 * Created lazily by startShowBanner; once non-null, the banner loop has been started.
	 */
	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The list must exist before initView, because setAdapter makes the pager call getCount,
		// which reads it.
		mAdvDataList = new ArrayList<AdvertisementItem>();
		mAdvTimer =  new Timer();
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Banners reload on every resume; each result replaces the list rather than adding to it.
		initAdvData();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mAdvTimer.cancel();
		mAdvTimer = new Timer();
	}

	@Override
	protected void onDestroy() {
		if(mHandler != null) {
			// Passing null removes every pending message. That stops the banner loop, which only
			// re-posts itself from inside handleMessage.
			mHandler.removeCallbacksAndMessages(null);
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A successful 1018 result closes this screen. Request 1025 is used both for a direct
		// transfer and for one started with a payee, so any successful transfer leads to the
		// history screen. Request 1023 brings the payee back.
		if(requestCode == 1018){
			if(resultCode == RESULT_OK){
				finish();
			}
		}else if(requestCode == 1025){
			if(resultCode == RESULT_OK){
				handleHistoryBtnClick();
			}
		}else if(requestCode == 1023){
			if(resultCode == RESULT_OK && data != null){
				// Without the payee extra nothing happens; with it, the item is forwarded under
				// the same key to MoneyTransferActivity.
				if(data.hasExtra("com.index.ser.remit.payee.mgr.item")) {
					PayeeMgrItem item = (PayeeMgrItem)data.getSerializableExtra("com.index.ser.remit.payee.mgr.item");

					Intent sendIntent = new Intent();
					sendIntent.setClass(this, MoneyTransferActivity.class);
					sendIntent.putExtra("com.index.ser.remit.payee.mgr.item", item);
					startActivityForResult(sendIntent, 1025);
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void initView() {
		setContentView(R.layout.layout_remit_home);

		mMoneyBtn 			= findViewById(ID_ITEM_MONEY_BTN);
		mTransHistoryBtn 	= findViewById(ID_ITEM_TRANS_HISTORY_BTN);
		mDataMgrBtn 		= findViewById(ID_ITEM_DATA_MGR_BTN);
		mMenuBtn 			= findViewById(ID_ITEM_MENU_BTN);
		mAdImageView 		= (ViewPager)findViewById(ID_AD_IMAGE_VIEW);

		mViewAdapter = new MyAdapter();
		mAdImageView.setAdapter(mViewAdapter);
		mAdImageView.setCurrentItem(0);

		mAdImageView.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				int content = position % mAdvDataList.size();
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});

		mMoneyBtn.setOnClickListener(this);
		mTransHistoryBtn.setOnClickListener(this);
		mDataMgrBtn.setOnClickListener(this);
		mMenuBtn.setOnClickListener(this);

		resizeAdDock();
	}

	private void resizeAdDock() {
		// The banner is a quarter of the screen height and the full screen width; on a 1080x1920
		// screen that gives 1080x480. The existing params object is changed in place, and onCreate
		// runs this before the first layout pass.
		mAdvHigh = ResourceCenter.getInstance().getScreenHeight() / 4;
		mAdvWidth= ResourceCenter.getInstance().getScreenWidth();

		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mAdImageView.getLayoutParams();
		layoutParams.height= mAdvHigh;
		layoutParams.width = mAdvWidth;
	}

	private void initAdvData() {
		DataService.getInstance(mContext).getAdvertisementList(this);
	}



	private void handleMoneyBtnClick() {
		Intent sendIntent = new Intent();
		sendIntent.setClass(this, MoneyTransferActivity.class);
		startActivityForResult(sendIntent, 1025);
	}

	private void handleMenuBtnClick() {
		Intent sendIntent = new Intent();
		sendIntent.setClass(this, RemitFAQActivity.class);
		startActivity(sendIntent);
	}

	private void handleDataMgrBtnClick() {
		Intent sendIntent = new Intent();
		sendIntent.setClass(this, ReceiverMgrActivity.class);
		startActivityForResult(sendIntent, 1023);
	}

	private void handleHistoryBtnClick() {
		Intent sendIntent = new Intent();
		sendIntent.setClass(this, RemitHistoryActivity.class);
		startActivity(sendIntent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case ID_ITEM_MONEY_BTN:
				handleMoneyBtnClick();
				break;
			case ID_ITEM_TRANS_HISTORY_BTN:
				handleHistoryBtnClick();
				break;
			case ID_ITEM_DATA_MGR_BTN:
				handleDataMgrBtnClick();
				break;
			case ID_ITEM_MENU_BTN:
				handleMenuBtnClick();
				break;
		}
	}

	/**
	 * Only the first call creates the handler and posts the first tick, so repeated data callbacks
	 * do not stack loops. The loop then re-posts itself every 7 s until onDestroy removes its messages.
	 */
	private void startShowBanner() {
		if(mHandler == null) {
			mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);

					int currentItem = mAdImageView.getCurrentItem();
					Log.d("test","ad currentItem"+currentItem+", mBannerList = "+mAdvDataList.size());
					if(mAdvDataList.size() > 0) {
						// Advances one page and wraps: with 3 items on page 2, (2 + 1) % 3 = 0
						// returns to the first page. An empty list skips the move, but the loop
						// keeps re-posting.
						currentItem = (currentItem + 1) % mAdvDataList.size();
						mAdImageView.setCurrentItem(currentItem);
						Log.d("test","ad move to position"+currentItem);
					}

					mHandler.sendEmptyMessageDelayed(0, 7 * 1000);
				}
			};
			mHandler.sendEmptyMessageDelayed(0, 7 * 1000);
		}
	}

	class MyAdapter extends PagerAdapter{
		@Override
		public int getCount() {
			// The page count follows the list directly, so calling notifyDataSetChanged after the
			// list changes is what refreshes the pager.
			return mAdvDataList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is its own ImageView, which lets destroyItem remove it
			// straight from the container.
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View)object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			if(mAdvDataList.size() == 0){
				return new ImageView(RemitHomeActivity.this);
			}else{
				ImageView imageView = new ImageView(RemitHomeActivity.this);
				updateViewWithBanner(mAdvDataList.get(position), imageView);

				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// updateViewWithBanner sets the tag; a view with no tag has no item to
						// open.
						if(v.getTag() == null){
							return;
						}

						AdvertisementItem advItem = (AdvertisementItem)v.getTag();
						handleAdvertisementClicked(advItem.enLink);

					}
				});

				container.addView(imageView);

				return imageView;
			}
		}

		private void updateViewWithBanner(AdvertisementItem advData,  final ImageView imageView) {
			if(advData != null){
				// The tag is set before the image request, so a tap works even while the bitmap is
				// still loading.
				imageView.setTag(advData);
				DataService.getInstance(mContext).loadAdvertisment(advData.imageUrl, ResourceCenter.getInstance().getScreenWidth(), 0,
						new ImageLoader.ImageListener() {
							@Override
							public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
								// An ImageListener can be called with a null bitmap before the
								// image arrives; only a non-null bitmap is shown.
								if (response.getBitmap() != null) {
									WeakReference<Bitmap> ref = new WeakReference<Bitmap>(response.getBitmap());
									if (imageView != null) {
										imageView.setImageBitmap(ref.get());
									}
								}
							}

							@Override
							public void onErrorResponse(VolleyError error) {

							}
						});
			}

		}
	}

	private void handleAdvertisementClicked(String url) {
		// A null or empty link does nothing.
		if(TextUtils.isEmpty(url)){
			return;
		}
		Intent intent = new Intent();
		intent.setAction(android.content.Intent.ACTION_VIEW);
		Uri content_url = Uri.parse(url);
		intent.setData(content_url);

		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.w("test", "no activity for ad link " + url);
		}
	}

	@Override
	public void onGetAdvertisementOK(ArrayList<AdvertisementInfo> dataInfoArray) {
		// A null result keeps the current banners and does not touch the loop.
		if(dataInfoArray != null && mAdvDataList != null) {
			mAdvDataList.clear();
			AdvertisementInfo remitAdvInfo = null;
			// The loop does not stop at the first match, so if several REMIT groups arrive, the
			// last one supplies the banners. With none, the list is left empty.
			for(AdvertisementInfo advInfo : dataInfoArray){
				if(advInfo.advType.equals(AdvType.REMIT)){
					remitAdvInfo = advInfo;
				}
			}

			if(remitAdvInfo != null){
				for(AdvertisementItem item : remitAdvInfo.advList){
					mAdvDataList.add(item);
				}
			}

			// The adapter is notified before the loop starts, so the first tick sees the new page
			// count.
			mViewAdapter.notifyDataSetChanged();

			startShowBanner();
		}
	}

	@Override
	public void onGetAdvertisementError(EECError error) {
	}

}
