package index.chat.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Signature pad: draws the finger's path, and gives the drawing back as a Bitmap on a white
 * background.
 */
public class SignatureView extends View {

	public interface OnTouchChangeListener {
		public void onTouchChange();
	}

	private static final float STROKE_WIDTH_DP = 3.0f;

	private Paint mPaint = new Paint();
	private Path mPath = new Path();
	private OnTouchChangeListener mListener = null;

	public SignatureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.BLACK);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(STROKE_WIDTH_DP * context.getResources().getDisplayMetrics().density);
		this.setBackgroundColor(Color.WHITE);
	}

	public void setListener(OnTouchChangeListener listener) {
		mListener = listener;
	}

	/**
	 * The drawing at the view's size. Returns null before the view has been laid out.
	 */
	public Bitmap getContentBitmap() {
		if (getWidth() <= 0 || getHeight() <= 0) {
			return null;
		}
		// RGB_565 has no alpha, so the white fill comes first; at 2 bytes per pixel, a 600 x 300
		// view takes 360,000 bytes.
		Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		// The path is never reset here, so every stroke since creation is included.
		canvas.drawPath(mPath, mPaint);
		return bitmap;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawPath(mPath, mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		// getAction, not getActionMasked, so a second finger's events do not match any case and
		// reach default.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Keeps a scrolling parent from taking the stroke.
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			mPath.moveTo(x, y);
			// A single tap also leaves a dot.
			mPath.lineTo(x + 0.1f, y + 0.1f);
			// The listener hears once per stroke, on its first touch.
			if (mListener != null) {
				mListener.onTouchChange();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Points batched since the last event; leaving them out makes fast strokes jagged.
			for (int i = 0; i < event.getHistorySize(); i++) {
				mPath.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
			}
			mPath.lineTo(x, y);
			break;
		case MotionEvent.ACTION_UP:
			mPath.lineTo(x, y);
			break;
		default:
			// Other actions, cancel included, leave the path as it is.
			return false;
		}
		invalidate();
		// Returning true on DOWN is what brings the rest of the gesture to this view.
		return true;
	}
}
