/*
 * Builds one tab view per adapter page inside a horizontal LinearLayout when setViewPager is
 * called. The inner PageListener keeps mCurrentPosition and mCurrentPositionOffset in step with
 * the pager. onDraw reads those fields to place the indicator line, and the listener scrolls the
 * strip. Badge counts live in mBadgeCounts apart from the tab views, so they survive a rebuild of
 * the tabs. setViewPager must run before any page events matter, because mPager is only set there.
 */
package index.chat.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import index.chat.R;

/**
 * Tab strip over a ViewPager: one tab per page with the adapter's icon (when it is an
 * IconTabProvider) and title, an unread badge per tab, and a line under the current tab. It adds
 * its own page listener, so the pager's other listeners keep working.
 */
public class PagerSlidingTab extends HorizontalScrollView {

	public interface IconTabProvider {
		public int getPageIconResId(int position);
	}

	private static final int LAYOUT_TAB_ITEM       = R.layout.widget_pager_sliding_tab_item;
	private static final int ID_TAB_ICON           = R.id.id_widget_tab_icon;
	private static final int ID_TAB_TITLE          = R.id.id_widget_tab_title;
	private static final int ID_TAB_BADGE          = R.id.id_widget_tab_badge;
	private static final float INDICATOR_HEIGHT_DP = 3.0f;
	private static final float UNSELECTED_ALPHA    = 0.5f;

	private Context mContext = null;
	private LayoutInflater mInflater = null;
	private LinearLayout mTabsContainer = null;
	private ViewPager mPager = null;
	/**
	 * A single listener instance is used so that setViewPager can remove it before adding it,
	 * which keeps it from being registered twice.
	 */
	private PageListener mPageListener = new PageListener();
	/**
	 * Keyed by tab index; indices with no entry read as 0, which hides the badge.
	 */
	private SparseIntArray mBadgeCounts = new SparseIntArray();

	private int mTabCount = 0;
	private int mCurrentPosition = 0;
	private float mCurrentPositionOffset = 0f;

	private Paint mIndicatorPaint = new Paint();
	private int mIndicatorHeight = 0;

	public PagerSlidingTab(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setFillViewport(true);
		// Without this, a HorizontalScrollView skips onDraw and the indicator would never appear.
		setWillNotDraw(false);
		setHorizontalScrollBarEnabled(false);

		mTabsContainer = new LinearLayout(context);
		mTabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		mTabsContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mTabsContainer);

		// 3dp at density 2.0 is a 6px line; the int cast truncates.
		mIndicatorHeight = (int) (INDICATOR_HEIGHT_DP * context.getResources().getDisplayMetrics().density);
		mIndicatorPaint.setAntiAlias(true);
		mIndicatorPaint.setStyle(Paint.Style.FILL);
		mIndicatorPaint.setColor(context.getResources().getColor(R.color.pager_sliding_tab_indicator));
	}

	public void setViewPager(ViewPager pager) {
		// mPager is set before the adapter check, so a failed call still leaves this pager stored.
		mPager = pager;
		if (pager.getAdapter() == null) {
			throw new IllegalStateException("ViewPager does not have adapter instance.");
		}
		pager.removeOnPageChangeListener(mPageListener);
		pager.addOnPageChangeListener(mPageListener);
		notifyDataSetChanged();
	}

	/**
	 * Shows count on the tab at tabIndex (hidden when 0 or less). Counts given before the tabs
	 * exist are kept and shown when they are built.
	 */
	public void updateBadgeCount(int count, int tabIndex) {
		mBadgeCounts.put(tabIndex, count);
		updateBadge(tabIndex);
	}

	private void notifyDataSetChanged() {
		// Rebuilding discards old tab views and their click listeners; badges are restored from
		// mBadgeCounts through updateBadge(i).
		mTabsContainer.removeAllViews();
		PagerAdapter adapter = mPager.getAdapter();
		mTabCount = adapter.getCount();

		for (int i = 0; i < mTabCount; i++) {
			View tab = mInflater.inflate(LAYOUT_TAB_ITEM, mTabsContainer, false);
			ImageView icon = (ImageView) tab.findViewById(ID_TAB_ICON);
			TextView title = (TextView) tab.findViewById(ID_TAB_TITLE);

			if (adapter instanceof IconTabProvider) {
				icon.setImageResource(((IconTabProvider) adapter).getPageIconResId(i));
			} else {
				icon.setVisibility(View.GONE);
			}
			CharSequence pageTitle = adapter.getPageTitle(i);
			if (pageTitle != null) {
				title.setText(pageTitle);
			} else {
				title.setVisibility(View.GONE);
			}

			final int position = i;
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mPager.setCurrentItem(position);
				}
			});
			// Width 0 with weight 1 gives every tab an equal share of the container, which fills
			// the viewport because of setFillViewport(true).
			mTabsContainer.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
			updateBadge(i);
		}

		// After a rebuild the line starts under the pager's current page with no slide offset.
		mCurrentPosition = mPager.getCurrentItem();
		mCurrentPositionOffset = 0f;
		updateTabStates(mCurrentPosition);
		invalidate();
	}

	private void updateBadge(int tabIndex) {
		// Indices with no tab yet are ignored here; the count stays stored until
		// notifyDataSetChanged builds that tab.
		if (tabIndex < 0 || tabIndex >= mTabsContainer.getChildCount()) {
			return;
		}
		UnreadBadge badge = (UnreadBadge) mTabsContainer.getChildAt(tabIndex).findViewById(ID_TAB_BADGE);
		int count = mBadgeCounts.get(tabIndex, 0);
		if (count > 0) {
			badge.setUnreadCount(count);
			badge.setVisibility(View.VISIBLE);
		} else {
			badge.setVisibility(View.GONE);
		}
	}

	private void updateTabStates(int selected) {
		for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
			View tab = mTabsContainer.getChildAt(i);
			boolean isSelected = (i == selected);
			// Only the selected tab's icon and title are fully opaque; the others are drawn at
			// half alpha.
			float alpha = isSelected ? 1.0f : UNSELECTED_ALPHA;
			tab.setSelected(isSelected);
			tab.findViewById(ID_TAB_ICON).setAlpha(alpha);
			tab.findViewById(ID_TAB_TITLE).setAlpha(alpha);
		}
	}

	private void scrollToChild(int position, int offset) {
		if (mTabCount == 0 || position >= mTabsContainer.getChildCount()) {
			return;
		}
		// The offset moves past the tab's left edge: a tab at left 200 with offset 50 scrolls to x
		// 250.
		int newScrollX = mTabsContainer.getChildAt(position).getLeft() + offset;
		scrollTo(newScrollX, 0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The guards cover edit-mode previews, an empty adapter, and a position past the built
		// tabs.
		if (isInEditMode() || mTabCount == 0 || mCurrentPosition >= mTabsContainer.getChildCount()) {
			return;
		}
		int height = getHeight();

		View currentTab = mTabsContainer.getChildAt(mCurrentPosition);
		float lineLeft = currentTab.getLeft();
		float lineRight = currentTab.getRight();

		// While the pager is between two pages, the line slides toward the next tab.
		if (mCurrentPositionOffset > 0f && mCurrentPosition < mTabCount - 1) {
			View nextTab = mTabsContainer.getChildAt(mCurrentPosition + 1);
			// Each edge is a linear blend of the two tabs. With the current tab at 0 to 100, the
			// next at 100 to 200 and an offset of 0.3, the line spans 30 to 130.
			lineLeft = (mCurrentPositionOffset * nextTab.getLeft() + (1f - mCurrentPositionOffset) * lineLeft);
			lineRight = (mCurrentPositionOffset * nextTab.getRight() + (1f - mCurrentPositionOffset) * lineRight);
		}
		// The line is mIndicatorHeight tall and sits flush with the bottom edge.
		canvas.drawRect(lineLeft, height - mIndicatorHeight, lineRight, height, mIndicatorPaint);
	}

	private class PageListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			if (position >= mTabsContainer.getChildCount()) {
				return;
			}
			mCurrentPosition = position;
			mCurrentPositionOffset = positionOffset;
			// The scroll offset is the part of the current tab's width the pager has crossed, so
			// the strip moves in step with the page swipe.
			scrollToChild(position, (int) (positionOffset * mTabsContainer.getChildAt(position).getWidth()));
			invalidate();
		}

		@Override
		public void onPageSelected(int position) {
			// Only the alpha and selected state change here; the line itself follows
			// onPageScrolled and the idle snap.
			updateTabStates(position);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (state == ViewPager.SCROLL_STATE_IDLE) {
				// Once scrolling stops, the fields snap to the pager's settled page, so the line
				// and the scroll rest exactly on that tab.
				mCurrentPosition = mPager.getCurrentItem();
				mCurrentPositionOffset = 0f;
				scrollToChild(mCurrentPosition, 0);
				invalidate();
			}
		}
	}
}
