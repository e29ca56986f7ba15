/*
 * Shows one shipping order read-only. onCreate reads the shipping id extra and, when it is not -1,
 * binds and disables the form fields. Each onResume asks CargoService for the order detail, and
 * onGetCargoOrderDetailOK fills the fields, formatting dates as yyyy/MM/dd, picking the country
 * name by app language and mapping the status code to a string. An attached image is fetched
 * through DataService at up to a quarter of the screen size and cropped before display. onDestroy
 * drops the bitmap and the ImageView reference, so image replies that arrive later are ignored.
 */
package index.chat.activity.cargo;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import index.chat.R;
import index.chat.base.EECFullScreenActivity;
import index.chat.base.ImageUtil;
import index.chat.base.ResourceCenter;
import index.chat.data.LanguageType;
import index.chat.data.cargo.CargoOrderDetailInifo;
import index.chat.data.cargo.OrderStatus;
import index.chat.dataAgent.CargoDataAgent;
import index.chat.dataAgent.core.EECError;
import index.chat.service.CargoService;
import index.chat.service.DataService;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;

public class CargoOrderDetailActivity extends EECFullScreenActivity implements CargoDataAgent.OnGetCargoOrderDetailCallback
{
	private static final int LAYOUT_CARGO_ORDER_DETAIL = R.layout.layout_cargo_order_detail;

	private static final int ID_ORDER_DATE = R.id.id_cargo_detail_order_date;

	private static final int ID_ORDER_STATUS = R.id.id_cargo_detail_order_status;

	private static final int ID_ORDER_ID = R.id.id_cargo_detail_order_id;

	private static final int ID_SEND_DATE = R.id.id_cargo_detail_send_date;

	private static final int ID_SEND_TIME = R.id.id_cargo_detail_order_send_time;

	private static final int ID_USER_NAME = R.id.id_cargo_detail_user_name;

	private static final int ID_MEMBER_ID = R.id.id_cargo_detail_member_id;

	private static final int ID_USER_PHONE = R.id.id_cargo_detail_user_phone;

	private static final int ID_COUNTRY_SPINNER = R.id.id_cargo_detail_country;

	private static final int ID_BOX_SIZE_SPINNER = R.id.id_cargo_detail_box_size;

	private static final int ID_BOX_COUNT_SPINNER = R.id.id_cargo_detail_box_count;

	private static final int ID_ADDRESS = R.id.id_cargo_detail_address;

	private static final int ID_CONTACT_TIME = R.id.id_cargo_detail_contact_time;

	private static final int ID_MESSAGE = R.id.id_cargo_detail_message;

	private static final int ID_IMAGE_DOCK = R.id.id_cargo_detail_upload_image_dock;

	private static final int ID_IMAGE = R.id.id_cargo_detail_upload_image;

	private static final int ID_RECEIVE_TIME = R.id.id_cargo_detail_receive_box_time;

	private View mContextView = null;

	private TextView mOrderDate = null;

	private TextView mOrderId = null;

	private TextView mOrderStatus = null;

	private TextView mSendDate = null;

	private TextView mSendTime = null;

	private EditText mCargoNameEdit = null;

	private EditText mCargoPhoneEdit = null;

	private EditText mMemberIdEdit = null;

	private EditText mAddressEdit = null;

	private EditText mContactTimeEdit = null;

	private EditText mReceiveTimeEdit = null;

	private EditText mMessageEdit = null;

	private EditText mCountryEdit = null;

	private EditText mBoxSizeEdit = null;

	private ImageView mImage = null;

	private EditText mBoxCountEdit = null;

	private LinearLayout mImageDock = null;

	/**
	 * -1 means there is no order to show; initView and the detail request are both skipped for it.
	 */
	private int mShippingId = -1;

	@Override
	protected View getContentView()
	{
		mContextView = getLayoutInflater().inflate(LAYOUT_CARGO_ORDER_DETAIL, null);
		return mContextView;
	}

	/**
	 * Needs mContextView from getContentView; only onCreate calls it, and only for a shipping id
	 * other than -1.
	 */
	private void initView()
	{
		mOrderDate = (TextView) mContextView.findViewById(ID_ORDER_DATE);
		mOrderStatus = (TextView) mContextView.findViewById(ID_ORDER_STATUS);
		mOrderId = (TextView) mContextView.findViewById(ID_ORDER_ID);
		mSendDate = (TextView) mContextView.findViewById(ID_SEND_DATE);
		mSendTime = (TextView) mContextView.findViewById(ID_SEND_TIME);
		mCargoNameEdit = (EditText) mContextView.findViewById(ID_USER_NAME);
		mCargoPhoneEdit = (EditText) mContextView.findViewById(ID_USER_PHONE);
		mMemberIdEdit = (EditText) mContextView.findViewById(ID_MEMBER_ID);
		mCountryEdit = (EditText) mContextView.findViewById(ID_COUNTRY_SPINNER);
		mBoxSizeEdit = (EditText) mContextView.findViewById(ID_BOX_SIZE_SPINNER);
		mBoxCountEdit = (EditText) mContextView.findViewById(ID_BOX_COUNT_SPINNER);
		mAddressEdit = (EditText) mContextView.findViewById(ID_ADDRESS);
		mContactTimeEdit = (EditText) mContextView.findViewById(ID_CONTACT_TIME);
		mMessageEdit = (EditText) mContextView.findViewById(ID_MESSAGE);
		mImageDock = (LinearLayout) mContextView.findViewById(ID_IMAGE_DOCK);
		mImage = (ImageView) mContextView.findViewById(ID_IMAGE);
		mReceiveTimeEdit = (EditText) mContextView.findViewById(ID_RECEIVE_TIME);

		// The fields are disabled so the order can be viewed but not edited.
		mCargoNameEdit.setEnabled(false);
		mCargoPhoneEdit.setEnabled(false);
		mMemberIdEdit.setEnabled(false);
		mCountryEdit.setEnabled(false);
		mBoxSizeEdit.setEnabled(false);
		mBoxCountEdit.setEnabled(false);
		mAddressEdit.setEnabled(false);
		mContactTimeEdit.setEnabled(false);
		mMessageEdit.setEnabled(false);
		mReceiveTimeEdit.setEnabled(false);
	}

	private void initOrderDetail()
	{
		// Runs on every resume, so coming back to this screen fetches the detail again.
		if (mShippingId != -1)
		{
			CargoService.getInstance().getOrderDetail(mShippingId, this);
		}
	}

	private void loadImage(String url)
	{
		// Caps the decoded size at a quarter of the screen, so a 1080 by 1920 screen gives
		// maxWidth 270 and maxHeight 480.
		int maxHeight = ResourceCenter.getInstance().getScreenHeight() / 4;
		int maxWidth = ResourceCenter.getInstance().getScreenWidth() / 4;
		DataService.getInstance(mContext).loadImage(url, maxWidth, maxHeight, new ImageLoader.ImageListener()
		{

			@Override
			public void onResponse(final ImageLoader.ImageContainer response, boolean isImmediate)
			{
				// Volley's ImageLoader can call back with a null bitmap before the image is ready,
				// and mImage is null after onDestroy, so both cases draw nothing.
				if (response.getBitmap() != null && mImage != null)
				{
					final WeakReference<Bitmap> bitmapRef = new WeakReference<Bitmap>(response.getBitmap());

					mImage.setImageBitmap(ImageUtil.getInstace().cropImage(bitmapRef.get()));
				}
			}

			@Override
			public void onErrorResponse(VolleyError error)
			{ // There was an error getting the image.
			}
		});
	}

	private String fetchStatus(int status)
	{
		// Maps OrderStatus values to strings: Cancel uses resource code_3 and Error uses code_2,
		// and any other value shows three dashes.
		if (status == OrderStatus.WaitingToBeProcessed.getValue())
		{
			return mContext.getResources().getString(R.string.cargo_order_status_code_0);
		}
		else if (status == OrderStatus.Finish.getValue())
		{
			return mContext.getResources().getString(R.string.cargo_order_status_code_1);
		}
		else if (status == OrderStatus.Cancel.getValue())
		{
			return mContext.getResources().getString(R.string.cargo_order_status_code_3);
		}
		else if (status == OrderStatus.Error.getValue())
		{
			return mContext.getResources().getString(R.string.cargo_order_status_code_2);
		}
		else
		{
			return "---";
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// CargoListActivity puts this extra under the same key; the cast unboxes it to an int.
		mShippingId = (Integer) getIntent().getExtras().get("com.index.ser.cargo.shippingid");

		if (mShippingId != -1)
		{
			initView();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (mImage != null)
		{
			// Clearing the bitmap and nulling mImage makes any image reply that arrives after
			// destroy find nothing to draw into.
			mImage.setImageBitmap(null);
			mImage = null;
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		initOrderDetail();
	}

	@Override
	protected String getEECTitle()
	{
		return mContext.getResources().getString(R.string.cargo_order_detail_title);
	}

	@Override
	public void onGetCargoOrderDetailOK(CargoOrderDetailInifo orderDetail)
	{
		if (orderDetail != null)
		{
			LanguageType language = ResourceCenter.getInstance().getAppCurrentLanguage();
			// One pattern is reused for every date field below.
			SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
			mOrderDate.setText(format.format(orderDetail.createDate));
			mOrderId.setText(orderDetail.orderNo);
			mCargoNameEdit.setText(orderDetail.userName);
			mCargoPhoneEdit.setText(orderDetail.userPhone);
			mMemberIdEdit.setText(orderDetail.userNo);
			// Country starts as the raw code and is replaced below by countryEnName for IN or
			// countryTwName for ZH; any other language keeps the code.
			mCountryEdit.setText(orderDetail.countryCode);
			mBoxCountEdit.setText(String.valueOf(orderDetail.boxCount));
			mBoxSizeEdit.setText(orderDetail.boxSizeTitle);
			mAddressEdit.setText(orderDetail.address);
			mContactTimeEdit.setText(format.format(orderDetail.contactDate));
			mMessageEdit.setText(orderDetail.message);
			mReceiveTimeEdit.setText(format.format(orderDetail.receiveDate));

			if (language.equals(LanguageType.IN))
			{
				mCountryEdit.setText(orderDetail.countryEnName);
			}
			else if (language.equals(LanguageType.ZH))
			{
				mCountryEdit.setText(orderDetail.countryTwName);
			}

			// status is an OrderStatus; its int value goes through fetchStatus to get the shown
			// text.
			mOrderStatus.setText(fetchStatus(orderDetail.status.getValue()));

			// sendDate can be null, and in that case the send-date field keeps its layout text.
			if (orderDetail.sendDate != null)
			{
				mSendDate.setText(format.format(orderDetail.sendDate));
			}

			// No image request is made when the order has no image path.
			if (orderDetail.imgPath != null)
			{
				loadImage(orderDetail.imgPath);
			}
		}
	}

	/**
	 * A failed detail request changes nothing on screen and shows no message.
	 */
	@Override
	public void onGetCargoOrderDetailError(EECError error)
	{

	}

}
