/*
 * A titled shelf row: a title icon and title text above a horizontally scrolling strip into which
 * callers add book views. The icon is loaded through DataService, with this view as the Volley
 * listener that shows the bitmap when it arrives. setParentHeight sizes the main dock to a third
 * of a height supplied by the owner. addBook, removeBook and clearBookcase manage the strip's
 * children directly.
 */
package index.chat.widget.ebook;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import index.chat.R;
import index.chat.base.ResourceCenter;
import index.chat.base.UrlUtil;
import index.chat.service.DataService;

import java.lang.ref.WeakReference;

public class BookcaseView extends LinearLayout implements ImageLoader.ImageListener {

	private Context mContext = null;
	private LayoutInflater mInflater = null;
	private TextView mTitleText = null;
	private RelativeLayout mTitleDock = null;
	private RelativeLayout mMainDock = null;
	private ImageView mTitleIcon = null;
	private HorizontalScrollView mScrollDock = null;
	private View mUnderLine = null;
	private LinearLayout mBookcase = null;
	
	private static final int LAYOUT_BOOKCASE_VIEW = R.layout.widget_bookcase_view;
	private static final int ID_TITLE_DOCK        = R.id.id_bookcase_view_title_dock;  
	private static final int ID_TITLE_ICON        = R.id.id_bookcase_view_title_icon;
	private static final int ID_TITLE_TEXT        = R.id.id_bookcase_view_title_text;
	private static final int ID_SCORLL_DOCK       = R.id.id_bookcase_view_scroll_dock;
	private static final int ID_MAIN_DOCK         = R.id.id_bookcase_view_main_dock;
	private static final int ID_UNDER_LINE        = R.id.id_bookcase_view_under_line;
	private static final int ID_BOOKCASE          = R.id.id_bookcase_view_bookcase;
	
	/**
	 * This is the constructor used when inflating from XML. The one-argument constructor delegates
	 * here with null attributes, so both paths build the same view tree.
	 */
	public BookcaseView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		init();
	}

	public BookcaseView(Context context) {
		this(context, null);
	}
	
	private void init(){
		ViewGroup root = (ViewGroup) mInflater.inflate(LAYOUT_BOOKCASE_VIEW, null);	
		mTitleDock = (RelativeLayout) root.findViewById(ID_TITLE_DOCK);	
		mTitleIcon = (ImageView) root.findViewById(ID_TITLE_ICON);
		mTitleText = (TextView) root.findViewById(ID_TITLE_TEXT);
		mScrollDock = (HorizontalScrollView) root.findViewById(ID_SCORLL_DOCK);
		mMainDock = (RelativeLayout) root.findViewById(ID_MAIN_DOCK);
		mUnderLine = root.findViewById(ID_UNDER_LINE);
		mBookcase = (LinearLayout) root.findViewById(ID_BOOKCASE);
		this.addView(root);
	}
	
	public void setParentHeight(int height){
		resizeView(height);
	}
	
	private void resizeView(int parentHeight){
		// For a parent 900 pixels tall, the main dock becomes 300 pixels tall; integer division
		// drops any remainder. The cast requires the main dock to sit directly in a LinearLayout.
		int mainHeight = parentHeight/3;
		LinearLayout.LayoutParams mainParams = (LinearLayout.LayoutParams) mMainDock.getLayoutParams();
		mainParams.height = mainHeight;
	}
	
	public void setIconUrl(String iconUrlString){
		// A null URL leaves the current icon unchanged.
		if(iconUrlString != null){
			// square icon: the same size is used for width and height
			int size = (int)ResourceCenter.getInstance().convertDpToPixel(30.0F);
			String imageUrl = UrlUtil.getInstance().refactorAndEncode(iconUrlString);
			DataService.getInstance(mContext).loadImage(imageUrl, size, size, this);
		}
	}
	
	public void setTitle(String title){
		// A null title keeps the previous text.
		if(title != null)
			mTitleText.setText(title);
	}
	
	public void addBook(View itemView){
		// Books are appended at the end of the inner LinearLayout, so the order of addBook calls
		// is the display order. A view that already has a parent makes addView throw.
		if(mBookcase != null){
			mBookcase.addView(itemView);
		}
	}
	
	public void removeBook(View itemView){
		if(mBookcase != null){
			mBookcase.removeView(itemView);
		}
	}
	
	public void clearBookcase(){
		if(mBookcase != null){
			mBookcase.removeAllViews();
		}
	}

	@Override
	public void onResponse(ImageLoader.ImageContainer container, boolean isImmediate) {
		// A null bitmap, as in an immediate call before the image has loaded, is skipped.
		// invalidate asks for the icon to be redrawn with the new bitmap.
		if(container.getBitmap() != null){
			WeakReference<Bitmap> bmpRef = new WeakReference<Bitmap>(container.getBitmap());
			mTitleIcon.setImageBitmap(bmpRef.get());
			mTitleIcon.invalidate();
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {
	}
}
