/*
 * Backs a list of downloaded e-books: getView inflates a row or reuses a recycled one, and a
 * ViewHolder kept in the row's tag caches its child views and sizes the cover. Each bind fills the
 * date, download count and language-specific title, then loads the cover through DataService,
 * ignoring responses that arrive after the row was rebound to another book. The remove icon
 * forwards its book to the registered OnBookRemoveListener. The list given to updateData must be
 * set before the list view asks for its count.
 */
package index.chat.fragment.ebook.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import index.chat.R;
import index.chat.base.ResourceCenter;
import index.chat.data.LanguageType;
import index.chat.data.ebook.EBookInfo;
import index.chat.service.DataService;
import index.chat.widget.ebook.StarScoreView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class BookDownloadAdapter extends BaseAdapter {
	
	private static final int ROW_BOOK_DOWNLOAD = R.layout.row_book_download_list;
	
	private LayoutInflater mInflater = null;
	
	private ArrayList<EBookInfo> mDataList = null;
	
	private OnBookRemoveListener mOnBookRemoveListener = null;

	private Context mContext;
	
	public interface OnBookRemoveListener {
		void onRemoveBook(EBookInfo bookInfo);
	}
	
	/**
	 * Inner rather than static so it can read mContext and the adapter's current remove listener
	 * at click time.
	 */
	private class ViewHolder {
		
		/**
		 * Local view resource id.
		 */
		private static final int ID_COVER = R.id.id_row_book_download_book_cover;
		
		private static final int ID_DATE = R.id.id_row_book_download_publish_date;
		
		private static final int ID_STAR_SCORE = R.id.id_row_book_download_star_score_view;
		
		private static final int ID_DOWNLOAD_COUNT = R.id.id_row_book_download_download_count;
		
		private static final int ID_REMOVE_BOOK = R.id.id_row_book_download_book_remove;
		
		private static final int ID_PROGRESSBAR = R.id.id_row_book_download_book_cover_progressbar;
		
		private static final int ID_BOOK_NAME = R.id.id_row_book_download_book_name;
		
		/**
		 * Local view resource.
		 */
		private ImageView bookCover = null;
		
		private TextView publishDate = null;
		
		private StarScoreView starScoreView = null;
		
		private TextView downloadCount = null;
		
		private ImageView removeBook = null;
		
		private ProgressBar progressBar = null;
		
		private TextView bookName = null;
		
		/**
		 * Layout size of the cover, e.g. a 1080x1920 screen gives 216x384.
		 */
		private int coverW = 0;
		
		private int coverH = 0;
		
		/**
		 * Book whose cover this row currently expects; image callbacks compare against it so that
		 * a late response for a recycled row's previous book is dropped.
		 */
		private EBookInfo boundBook = null;
		
		/**
		 * Handle to the last delivered image load, kept so it can be cancelled when the row is
		 * rebound.
		 */
		private ImageLoader.ImageContainer imageContainer = null;
		
		public ViewHolder(View view) {
			if(view != null) {
				bookCover = (ImageView) view.findViewById(ID_COVER);
				
				publishDate = (TextView) view.findViewById(ID_DATE);
				
				starScoreView = (StarScoreView) view.findViewById(ID_STAR_SCORE);
				
				downloadCount = (TextView) view.findViewById(ID_DOWNLOAD_COUNT);
				
				removeBook = (ImageView) view.findViewById(ID_REMOVE_BOOK);
				
				progressBar = (ProgressBar) view.findViewById(ID_PROGRESSBAR);
				
				bookName = (TextView) view.findViewById(ID_BOOK_NAME);
				
				int width = ResourceCenter.getInstance().getScreenWidth();
				
				int height = ResourceCenter.getInstance().getScreenHeight();
				
				// Cover takes a fifth of the screen in each dimension
				this.coverW = width/5;
				
				this.coverH = height/5;
				
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bookCover
						.getLayoutParams();
				
				layoutParams.width = coverW;

				layoutParams.height = coverH;

			}
		}
		
		public void updateData(final EBookInfo bookInfo) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			
			publishDate.setText(sdf.format(bookInfo.timPubTime));
			
			downloadCount.setText("(" + bookInfo.timDownloadCount + ")");
			
			LanguageType languageType = ResourceCenter.getInstance().getAppCurrentLanguage();
			// Only ZH and IN set a title; any other language leaves whatever text the row already
			// had.
			if(languageType.equals(LanguageType.ZH)){
				bookName.setText(bookInfo.timTwTitle);
			} else if(languageType.equals(LanguageType.IN)){
				bookName.setText(bookInfo.timEnTitle);
			}
			
			// The image is requested at a sixth of the screen, smaller than the fifth-sized view,
			// e.g. 180x320 on a 1080x1920 screen.
			int height = ResourceCenter.getInstance().getScreenHeight()/6;
			
			int width = ResourceCenter.getInstance().getScreenWidth()/6;
			
			if(bookInfo != null){
				// Cancels the previous book's load before the row is rebound, so it no longer
				// competes for this view.
				if(imageContainer != null) {
					imageContainer.cancelRequest();
					imageContainer = null;
				}
				boundBook = bookInfo;
				// Clears the old cover so a recycled row does not show the previous book's image
				// while the new one loads.
				bookCover.setImageBitmap(null);
				DataService.getInstance(mContext).loadImage(bookInfo.timImgUrl, width, height, new ImageLoader.ImageListener() {
					
					@Override
					public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
						// Identity check: the row may already show a different book by the time
						// this callback runs.
						if(boundBook != bookInfo) {
							return;
						}
						imageContainer = response;
						// Volley may call back at once with a null bitmap when the image is not
						// cached yet; only a real bitmap hides the spinner and is shown.
						if(response.getBitmap() != null) {
							if(progressBar.getVisibility() == View.VISIBLE) {
								progressBar.setVisibility(View.GONE);
							}
							
							WeakReference<Bitmap> weakBitmap = new WeakReference<Bitmap>(response.getBitmap());
							bookCover.setImageBitmap(weakBitmap.get());
							bookCover.invalidate();
						}
					}
					
					@Override
					public void onErrorResponse(VolleyError error) {
						if(boundBook != bookInfo) {
							return;
						}
						if(progressBar.getVisibility() == View.VISIBLE) {
							progressBar.setVisibility(View.GONE);
						}
					}
				});
			}
			
			// Rebound on every bind so the click always reports the book currently shown in this
			// row.
			removeBook.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (mOnBookRemoveListener != null) {
						mOnBookRemoveListener.onRemoveBook(bookInfo);
					}
				}
			});
		}
		
	}
	
	public BookDownloadAdapter(Context context) {
		mContext = context;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Replaces the backing list by reference; the caller must call notifyDataSetChanged for the
	 * view to refresh.
	 */
	public void updateData(ArrayList<EBookInfo> dataList) {
		mDataList = dataList;
	}
	
	public void setOnBookRemoveListener(OnBookRemoveListener onBookRemoveListener) {
		mOnBookRemoveListener = onBookRemoveListener;
	}
	
	@Override
	public int getCount() {
		return mDataList.size();
	}

	@Override
	public EBookInfo getItem(int position) {
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids, so ids are not stable across list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		EBookInfo bookInfo = getItem(position);
		
		ViewHolder viewHolder = null;
		if(convertView == null) {
			convertView = mInflater.inflate(ROW_BOOK_DOWNLOAD, null);

			viewHolder = new ViewHolder(convertView);
			// Storing the holder in the tag lets recycled rows skip the findViewById lookups and
			// cover sizing.
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		if(bookInfo != null) {
			viewHolder.updateData(bookInfo);
		}
		
		return convertView;
	}

}
