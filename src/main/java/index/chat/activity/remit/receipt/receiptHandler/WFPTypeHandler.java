/*
 * Builds and fills the receipt view for an order waiting for payment. getContentView inflates the
 * layout and initView binds the widgets and click listeners, so it must run before onVisible;
 * until then every view field is null. onVisible reads the first ECPay entry of the holder's order
 * item. For that entry it shows either a CVS dock, with one CODE_128 barcode and one QR code of
 * the payment number, or a barcode dock with three CODE_128 barcodes. It also stores the three
 * payment URLs and shows the expiry date and time. onClick matches the clicked view against the
 * stored fields and hands navigation to the holder.
 */
package index.chat.activity.remit.receipt.receiptHandler;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import index.chat.R;
import index.chat.activity.news.DetailWebViewActivity;
import index.chat.activity.remit.faq.RemitFAQActivity;
import index.chat.base.ResourceCenter;
import index.chat.data.remit.OrderType;
import index.chat.data.remit.PaymentType;
import index.chat.data.remit.RemitOrderItem;
import index.chat.widget.dialog.EECDialog;
import index.chat.widget.dialog.EECDialogFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumMap;
import java.util.Map;

public class WFPTypeHandler extends BaseOrderTypeViewHandler implements
		View.OnClickListener {

	/**
	 * Opaque ARGB colours for set and unset barcode modules in encodeAsBitmap.
	 */
	private static final int WHITE = 0xFFFFFFFF;
	private static final int BLACK = 0xFF000000;

	/**
	 * Payment page URLs copied from the first ECPay entry by updateViewWithData; each stays null
	 * until then, and its pay button does nothing while it is null.
	 */
	String ibonURL;
	String famailyURL;
	String hiLifeURL;

	/**
	 * Ties this handler to OrderType.WAIT_FOR_PAY through the base class.
	 */
	public WFPTypeHandler(Context context, OrderTypeViewHolder holder) {
		super(context, OrderType.WAIT_FOR_PAY, holder);
	}

	/**
	 * Inflates a new layout on every call and rebinds all view fields, so the fields always point
	 * into the most recently returned view.
	 */
	@Override
	public View getContentView() {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContentView = inflater.inflate(R.layout.widget_receipt_wait_for_pay,
				null);
		initView();
		return mContentView;
	}

	/**
	 * Re-reads the holder's order item on every call, so changes to it appear the next time the
	 * view becomes visible.
	 */
	@Override
	public void onVisible() {
		updateViewWithData();
	}

	/**
	 * Uses only the first ECPay entry; an empty list leaves every view and URL as it was. A
	 * payment type other than CVS or BARCODE leaves both docks as laid out, but still sets the
	 * URLs and expiry.
	 */
	private void updateViewWithData() {
		if (mHolder.getOrderItem().ecPayList.size() > 0) {
			RemitOrderItem.ECPayItem item = mHolder.getOrderItem().ecPayList.get(0);
			if (item.paymentType == PaymentType.CVS) {
				updateViewWithPaymentCVS(item);
			} else if (item.paymentType == PaymentType.BARCODE) {
				updateViewWithPaymentBarcode(item);
			}
			ibonURL = item.iBonPayURL;
			famailyURL = item.familyPayURL;
			hiLifeURL = item.hilifePayURL;
			try {
				// "aa hh:mm " gives the AM/PM marker and 12-hour time, e.g. 14:05 becomes "PM
				// 02:05 " in an English locale. A null expireDate makes format throw, which is
				// caught here and leaves both expiry texts unchanged.
				Date date = item.expireDate;
				SimpleDateFormat timeFormat = new SimpleDateFormat("aa hh:mm ");
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
				String timeStr = timeFormat.format(date);
				String dateStr = dateFormat.format(date);

				mExpireDateText.setText(dateStr);
				mExpireTimeText.setText(timeStr);
			} catch (Exception e) {

			}
		}
	}

	private void updateViewWithPaymentCVS(RemitOrderItem.ECPayItem item) {
		try {
			// Shows the CVS dock and hides the three-barcode dock.
			mCVSBarcodeDock.setVisibility(View.VISIBLE);
			mBarcodeDock.setVisibility(View.GONE);
			// The barcode is the screen width less 80 wide and 50 dp high. For example, a width of
			// 1080 gives 1000, and 50 dp at density 2.0 gives 100 px.
			int screenWidth = ResourceCenter.getInstance().getScreenWidth() - 80;
			int height = dpToPx(50);

			String barcode1 = item.paymentNo;
			Bitmap barcodeBitmap1 = encodeAsBitmap(barcode1,
					BarcodeFormat.CODE_128, screenWidth, height);
			mCVSBarcode1Image.setImageBitmap(barcodeBitmap1);
			mCVSBarcode1TextView.setText(barcode1);

			// Encodes the same payment number a second time, as a 120 dp square QR code.
			int qrCodeSize = dpToPx(120);
			Bitmap bitmap = encodeAsBitmap(item.paymentNo, BarcodeFormat.QR_CODE, qrCodeSize, qrCodeSize);
			mQRcode1Image.setImageBitmap(bitmap);

		} catch (WriterException e) {
			// A WriterException skips every later step, so a failed barcode leaves the QR image
			// and the text unset.
			e.printStackTrace();
		}
	}

	private void updateViewWithPaymentBarcode(RemitOrderItem.ECPayItem item) {

		try {
			// Shows the three-barcode dock and hides the CVS dock. The three codes are encoded in
			// order, and a WriterException on one skips the ones after it.
			mCVSBarcodeDock.setVisibility(View.GONE);
			mBarcodeDock.setVisibility(View.VISIBLE);
			int screenWidth = ResourceCenter.getInstance().getScreenWidth() - 80;
			int height = dpToPx(50);
			String barcode1 = item.barcode1;
			String barcode2 = item.barcode2;
			String barcode3 = item.barcode3;

			// A null barcode value makes encodeAsBitmap return null, and setImageBitmap(null)
			// clears that image.
			Bitmap barcodeBitmap1 = encodeAsBitmap(barcode1,
					BarcodeFormat.CODE_128, screenWidth, height);
			mBarcode1Image.setImageBitmap(barcodeBitmap1);
			mBarcode1TextView.setText(barcode1);

			barcodeBitmap1 = encodeAsBitmap(barcode2, BarcodeFormat.CODE_128,
					screenWidth, height);
			mBarcode2Image.setImageBitmap(barcodeBitmap1);
			mBarcode2TextView.setText(barcode2);

			barcodeBitmap1 = encodeAsBitmap(barcode3, BarcodeFormat.CODE_128,
					screenWidth, height);
			mBarcode3Image.setImageBitmap(barcodeBitmap1);
			mBarcode3TextView.setText(barcode3);
		} catch (WriterException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Multiplies by the system display density and truncates, e.g. 120 dp at density 2.625 gives
	 * 315 px.
	 */
	private int dpToPx(int dp) {
		mContext.getResources();
		return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
	}

	/**
	 * Bound by initView from the view that getContentView inflates; null before that.
	 */
	protected ViewGroup mBarcodeDock;
	protected ViewGroup mCVSBarcodeDock;
	protected TextView mExpireDateText;
	protected TextView mExpireTimeText;
	protected ImageView mBarcode1Image;
	protected ImageView mBarcode2Image;
	protected ImageView mBarcode3Image;
	protected ImageView mCVSBarcode1Image;
	
	protected ImageView mQRcode1Image;

	protected TextView mBarcode1TextView;
	protected TextView mBarcode2TextView;
	protected TextView mBarcode3TextView;

	protected TextView mCVSBarcode1TextView;

	protected ImageView mPayIBonBtn;
	protected ImageView mPayFamilyBtn;
	protected ImageView mPayHilifeBtn;
	protected Button mCloseBtn;
	protected Button mFAQBtn;
	protected View mContentView;

	/**
	 * Each cast must match the widget type in the layout. All five click targets share this
	 * handler as listener, and onClick tells them apart by reference.
	 */
	private void initView() {
		mBarcodeDock = (ViewGroup) mContentView
				.findViewById(R.id.barcode_dock);
		mCVSBarcodeDock = (ViewGroup) mContentView
				.findViewById(R.id.barcode_cvs_dock);
		mExpireDateText = (TextView) mContentView
				.findViewById(R.id.id_expire_date);
		mExpireTimeText = (TextView) mContentView
				.findViewById(R.id.id_expire_time);
		mBarcode1Image = (ImageView) mContentView.findViewById(R.id.id_barcode1);
		mBarcode2Image = (ImageView) mContentView.findViewById(R.id.id_barcode2);
		mBarcode3Image = (ImageView) mContentView.findViewById(R.id.id_barcode3);
		mBarcode1TextView = (TextView) mContentView
				.findViewById(R.id.id_barcode1_text);
		mBarcode2TextView = (TextView) mContentView
				.findViewById(R.id.id_barcode2_text);
		mBarcode3TextView = (TextView) mContentView
				.findViewById(R.id.id_barcode3_text);
		mCVSBarcode1Image = (ImageView) mContentView
				.findViewById(R.id.id_cvs_barcode1);
		mCVSBarcode1TextView = (TextView) mContentView
				.findViewById(R.id.id_cvs_barcode1_text);
		mQRcode1Image= (ImageView) mContentView
				.findViewById(R.id.id_cvs_qrcode);
		
		mPayFamilyBtn = (ImageView) mContentView
				.findViewById(R.id.id_pay_family_btn);
		mPayHilifeBtn = (ImageView) mContentView
				.findViewById(R.id.id_pay_hilife_btn);
		mPayIBonBtn = (ImageView) mContentView.findViewById(R.id.id_pay_ibon_btn);
		mCloseBtn = (Button) mContentView.findViewById(R.id.id_close_btn);
		mFAQBtn = (Button) mContentView.findViewById(R.id.id_faq_btn);

		mCloseBtn.setOnClickListener(this);
		mFAQBtn.setOnClickListener(this);
		mPayFamilyBtn.setOnClickListener(this);
		mPayHilifeBtn.setOnClickListener(this);
		mPayIBonBtn.setOnClickListener(this);
	}

	/**
	 * Close does not leave at once. It shows a hint dialog, and only that dialog's own close
	 * button closes the activity. The dialog layout is inflated separately, so its id_close_btn is
	 * a different view from mCloseBtn.
	 */
	private void handleCloseBtnClick() {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogContentView = inflater.inflate(
				R.layout.widget_pay_hint_dialog, null);
		final EECDialog dialog = EECDialogFactory.createDialog(mContext,
				dialogContentView);
		Button closeBtn = (Button) dialogContentView
				.findViewById(R.id.id_close_btn);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is dismissed before the holder is asked to close the activity.
				dialog.dismiss();
				mHolder.closeActivity();
			}
		});

		dialog.show();
	}

	private void handleFAQBtnClicked() {
		mHolder.startActitity(RemitFAQActivity.class);
	}

	/**
	 * Does nothing until updateViewWithData has stored a non-null iBon URL.
	 */
	private void handlePayIbonBtnClick() {
		if (ibonURL != null) {
			statPaymentHtml(ibonURL);
		}

	}

	private void handlePayFamilyBtnClick() {
		if (famailyURL != null) {
			statPaymentHtml(famailyURL);
		}
	}

	private void handlePayhilifeBtnClick() {
		if (hiLifeURL != null) {
			statPaymentHtml(hiLifeURL);
		}
	}

	/**
	 * Sends the URL and an empty title as extras to DetailWebViewActivity, started for a result
	 * through the holder with request code 1014.
	 */
	private void statPaymentHtml(String url) {
		Intent intent = new Intent();
		intent.putExtra("com.index.ser.url",
				url);
		intent.putExtra("com.index.title", "");
		intent.setClass(mContext, DetailWebViewActivity.class);

		mHolder.startActivityForResult(intent,
				1014);

	}

	@Override
	public void onClick(View v) {
		// Compares by reference against the fields bound in initView; any other view is ignored.
		if (v == mCloseBtn) {
			handleCloseBtnClick();
		} else if (v == mFAQBtn) {
			handleFAQBtnClicked();
		} else if (v == mPayIBonBtn) {
			handlePayIbonBtnClick();
		} else if (v == mPayFamilyBtn) {
			handlePayFamilyBtnClick();
		} else if (v == mPayHilifeBtn) {
			handlePayhilifeBtnClick();
		}
	}

	/**
	 * Returns null for null contents or a format the writer rejects, and callers pass that
	 * straight to setImageBitmap. The character set hint is added only when the contents hold a
	 * character above 0xFF.
	 */
	Bitmap encodeAsBitmap(String contents, BarcodeFormat format, int img_width,
			int img_height) throws WriterException {

		if (contents == null) {
			return null;
		}

		String encoding = guessAppropriateEncoding(contents);
		Map<EncodeHintType, Object> hints = null;
		if (encoding != null) {
			hints = new EnumMap<EncodeHintType, Object>(
					EncodeHintType.class);
			hints.put(EncodeHintType.CHARACTER_SET, encoding);
		}
		MultiFormatWriter writer = new MultiFormatWriter();
		BitMatrix result = null;
		try {
			result = writer.encode(contents, format, img_width, img_height,
					hints);
		} catch (IllegalArgumentException iae) {
			// Unsupported format
			return null;
		}
		// Sizes the bitmap from the matrix, not from the requested size, because the two can
		// differ.
		int width = result.getWidth();
		int height = result.getHeight();
		// Fills the pixels row by row, so pixel (x, y) sits at y * width + x; with width 100, (3,
		// 2) lands at 203. setPixels then reads them with stride width.
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			int offset = y * width;
			for (int x = 0; x < width; x++) {
				pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
			}
		}

		Bitmap bitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}

	// Returns "UTF-8" if any character lies outside Latin-1, otherwise null
	private static String guessAppropriateEncoding(CharSequence contents) {
		// Returns at the first character above 0xFF; empty contents return null, so no hint is
		// added.
		for (int i = 0; i < contents.length(); i++) {
			if (contents.charAt(i) > 0xFF) {
				return "UTF-8";
			}
		}
		return null;
	}
}
