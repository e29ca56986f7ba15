/*
 * Styles a TextView as a centred, single-line, white count whose background comes separately from
 * setBadgeBg; setUnreadCount writes the number, capped for display at MAX_COUNT.
 */
package index.chat.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Small bubble showing an unread count; counts over 99 show as "99+".
 */
public class UnreadBadge extends TextView {

	private static final int MAX_COUNT = 99;

	public UnreadBadge(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setGravity(Gravity.CENTER);
		this.setTextColor(Color.WHITE);
		this.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
		this.setSingleLine(true);
		// 3dp side padding and an 18dp minimum width keep one-digit counts from shrinking the
		// badge below that width.
		int padding = (int) (3 * context.getResources().getDisplayMetrics().density);
		this.setPadding(padding, 0, padding, 0);
		this.setMinWidth((int) (18 * context.getResources().getDisplayMetrics().density));
	}

	public void setBadgeBg(int drawableRes) {
		this.setBackgroundResource(drawableRes);
	}

	public void setUnreadCount(int count) {
		// 100 shows "99+" and 99 shows "99". Zero or negative counts are written as they are, so
		// hiding is left to the caller, as PagerSlidingTab does.
		if (count > MAX_COUNT) {
			this.setText(MAX_COUNT + "+");
		} else {
			this.setText(String.valueOf(count));
		}
	}
}
