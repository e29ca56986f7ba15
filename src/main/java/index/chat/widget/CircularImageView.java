package index.chat.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Round ImageView for avatars: whatever image is set is drawn clipped to the largest circle that
 * fits the view's content area.
 */
public class CircularImageView extends ImageView {

	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	private Path mClipPath = new Path();

	public CircularImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A photo fills the whole circle unless the layout asks for another scale type.
		if (attrs == null || attrs.getAttributeValue(ANDROID_NS, "scaleType") == null) {
			setScaleType(ScaleType.CENTER_CROP);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int left = getPaddingLeft();
		int top = getPaddingTop();
		int width = getWidth() - left - getPaddingRight();
		int height = getHeight() - top - getPaddingBottom();
		// With no content area there is no circle to clip to, so the image is drawn unclipped.
		if (width <= 0 || height <= 0) {
			super.onDraw(canvas);
			return;
		}

		// A content area of 100 x 80 px gives a radius of 40 px, centred in that area.
		float radius = Math.min(width, height) / 2.0f;
		mClipPath.reset();
		mClipPath.addCircle(left + width / 2.0f, top + height / 2.0f, radius, Path.Direction.CW);

		// Save and restore keep the circular clip from reaching anything drawn after the image.
		int saveCount = canvas.save();
		canvas.clipPath(mClipPath);
		super.onDraw(canvas);
		canvas.restoreToCount(saveCount);
	}
}
