/*
 * A shelf tile that shows one e-book cover with a progress bar and a check mark. setBookInfo
 * stores the book and asks DataService to load its cover, passing this view as the Volley image
 * listener. onResponse then hides the progress bar and shows the bitmap. Clicks on the main dock
 * reach the registered OnBookItemClickListener only once a book has been set.
 */
package index.chat.widget.ebook;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import index.chat.R;
import index.chat.base.ResourceCenter;
import index.chat.base.UrlUtil;
import index.chat.data.ebook.EBookInfo;
import index.chat.service.DataService;

import java.lang.ref.WeakReference;

public class BookItem extends LinearLayout implements ImageLoader.ImageListener, View.OnClickListener {

	public interface OnBookItemClickListener {
		public void onBookClick(EBookInfo book);
	}
	
	private Context mContext = null;
	private LayoutInflater mInflater = null;
	private ImageView mBookCover = null;
	private ImageView mBookCheck = null;
	private ProgressBar mProgressBar = null;
	private RelativeLayout mMainDock = null;
	
	private EBookInfo mEBookInfo = null;
	private boolean mIsDownload = false;
	
	private OnBookItemClickListener mBookClickListener = null;
	
	private int mBookWidth = 0;
	private int mBookHeight = 0;
	
	private static final int LAYOUT_BOOK_ITEM      = R.layout.widget_ebook_item;
	private static final int ID_BOOK_COVER         = R.id.id_widget_ebook_item_cover;
	private static final int ID_BOOK_CHECK         = R.id.id_widget_ebook_item_checker;
	private static final int ID_PROGRESSBAR        = R.id.id_widget_ebook_item_progressbar;
	private static final int ID_MAIN_DOCK          = R.id.id_book_item_main_dock;
	
	/**
	 * resizeView edits the layout params of views that init looks up, so it has to run after init.
	 */
	public BookItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		init();
		resizeView();
	}
	
	public void setOnBookItemClickListener(OnBookItemClickListener l){
		mBookClickListener = l;
	}

	public BookItem(Context context) {
		this(context, null);
	}
	
	private void init(){
		ViewGroup root = (ViewGroup)mInflater.inflate(LAYOUT_BOOK_ITEM, null);
		mBookCover = (ImageView) root.findViewById(ID_BOOK_COVER);
		mBookCheck = (ImageView) root.findViewById(ID_BOOK_CHECK);
		mProgressBar = (ProgressBar) root.findViewById(ID_PROGRESSBAR);
		mMainDock = (RelativeLayout) root.findViewById(ID_MAIN_DOCK);
		mMainDock.setOnClickListener(this);
		
		this.addView(root);
	}
	
	private void resizeView(){
		// On a screen 1080 pixels wide, the dock becomes 360 pixels wide and the cover 216, which
		// leaves room beside the cover. The casts require the dock to sit in a LinearLayout and
		// the cover in a RelativeLayout. The params are edited in place while the view is still
		// being built in the constructor.
		mBookWidth = ResourceCenter.getInstance().getScreenWidth() / 5;
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mMainDock.getLayoutParams();
		params.width = ResourceCenter.getInstance().getScreenWidth()/3;
		RelativeLayout.LayoutParams layoutparmas = (RelativeLayout.LayoutParams) mBookCover.getLayoutParams();
		layoutparmas.width = mBookWidth;
	}

	/**
	 * INVISIBLE keeps the check mark's space reserved, so toggling it does not shift the cover.
	 */
	public void setBookChecked(boolean isChecked){
		mIsDownload = isChecked;
		if(isChecked)
			mBookCheck.setVisibility(View.VISIBLE);
		else
			mBookCheck.setVisibility(View.INVISIBLE);
	}
	
	public void setBookInfo(EBookInfo bookinfo){
		// A null book is ignored and keeps any earlier book and cover. The load asks for a fifth
		// of the screen in each dimension, and the cover URL is passed through UrlUtil before
		// loading.
		if(bookinfo != null){
			this.mEBookInfo = bookinfo;
			int width = ResourceCenter.getInstance().getScreenWidth()/5;
			int height = ResourceCenter.getInstance().getScreenHeight()/5;
			String coverUrl = UrlUtil.getInstance().refactorAndEncode(bookinfo.timImgUrl);
			DataService.getInstance(mContext).loadImage(coverUrl, width, height, this);
		}
	}

	/**
	 * Volley's ImageLoader can call this first with isImmediate true and a null bitmap when the
	 * image is not cached, then again once it has loaded. The null check skips that first call and
	 * leaves the progress bar showing.
	 */
	@Override
	public void onResponse(ImageLoader.ImageContainer container, boolean isImmediate) {
		if(container.getBitmap() != null){
			if(mProgressBar.getVisibility() == View.VISIBLE){
				mProgressBar.setVisibility(View.INVISIBLE);
			}
			WeakReference<Bitmap> bmpRef = new WeakReference<Bitmap>(container.getBitmap());
			mBookCover.setImageBitmap(bmpRef.get());
		}		
	}

	@Override
	public void onErrorResponse(VolleyError error) {
	}

	@Override
	public void onClick(View v) {
		// Both a listener and a book must be present, so clicks before setBookInfo do nothing.
		if(mBookClickListener != null && mEBookInfo != null)
			mBookClickListener.onBookClick(mEBookInfo);
	}
	
	public void resizeCover(WeakReference<Bitmap> bmpRef){
		int width = bmpRef.get().getWidth();
		int height = bmpRef.get().getHeight();
		width = ResourceCenter.getInstance().getScreenWidth()/5;
		height = ResourceCenter.getInstance().getScreenHeight()/5;
	}
}
