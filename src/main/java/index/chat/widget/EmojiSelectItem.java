/*
 * Builds a fixed-size, clickable square icon cell whose picture is set through setIcon; the dp
 * sizes are turned into pixels with the screen density.
 */
package index.chat.widget;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * One icon in the emoji keyboard's select bar, standing for an emoji group.
 */
public class EmojiSelectItem extends ImageView {

	private static final float ITEM_SIZE_DP = 48.0f;
	private static final float ITEM_PADDING_DP = 6.0f;

	public EmojiSelectItem(Context context) {
		super(context);
		float density = context.getResources().getDisplayMetrics().density;
		// At density 2.0 this gives a 96px square with 12px padding; the int cast drops any
		// fraction.
		int size = (int) (ITEM_SIZE_DP * density);
		int padding = (int) (ITEM_PADDING_DP * density);
		this.setLayoutParams(new ViewGroup.LayoutParams(size, size));
		this.setPadding(padding, padding, padding, padding);
		this.setScaleType(ScaleType.FIT_CENTER);
		this.setClickable(true);
	}

	public void setIcon(int drawableRes) {
		this.setImageResource(drawableRes);
	}
}
