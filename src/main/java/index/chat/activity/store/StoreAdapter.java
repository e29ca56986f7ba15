/*
 * Binds a list of Store records to list rows that each show a picture, title, address and phone
 * number. getView inflates a new row or reuses a recycled one through a ViewHolder, and the
 * holder's update fills the text for the app language and the picture. The picture comes from an
 * in-memory LRU cache keyed by image URL, or is loaded asynchronously through DataService and then
 * added to that cache. The holder remembers the store it was last bound to, so a late image
 * callback cannot paint a row that has since been reused. After clearLruCache, pictures with a URL
 * are neither cached nor loaded.
 */
package index.chat.activity.store;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import index.chat.R;
import index.chat.base.ResourceCenter;
import index.chat.data.LanguageType;
import index.chat.data.store.Store;
import index.chat.service.DataService;

import java.lang.ref.WeakReference;
import java.util.List;

public class StoreAdapter extends BaseAdapter
{
	private static final int ROW_STORE_LIST = R.layout.row_store_list;
	
	private static final int ID_STORE_PIC = R.id.id_row_store_pic;
	private static final int ID_LOCATION = R.id.id_row_store_location;
	private static final int ID_ADDRESS = R.id.id_row_store_address;
	private static final int ID_TEL = R.id.id_row_store_tel;
	private LayoutInflater mInflater = null;
	private List<Store> mDataList = null;
	private Context mContext;
	/**
	 * Keyed by image URL; clearLruCache sets it to null, and every use checks for null first.
	 */
	private LruCache<String, Bitmap> mAvatarLruCache;
	private OnStoreItemClickListener mOnStoreItemClickListener = null;
	
	 public interface OnStoreItemClickListener {
	 	void onReviewStoreInfo(Store store);
	 }
	
	public StoreAdapter(Context context) {
        mContext = context;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The cache budget is counted in bytes because sizeOf returns getByteCount; it is one
        // eighth of the heap, e.g. 256 MB max heap yields 32 MB.
        final  int memClass = (int) Runtime.getRuntime().maxMemory() / 8;
        mAvatarLruCache = new LruCache<String, Bitmap>(memClass){
        	@Override
        	protected int sizeOf(String key, Bitmap value) {
        		// A null value counts as zero bytes against the budget.
        		if(value != null){
        			return value.getByteCount();
        		}
        		return 0;
        	}		
		};
    }
	
	/**
	 * The list is kept by reference and no refresh is triggered here, so the caller must call
	 * notifyDataSetChanged.
	 */
	public void updateData(List<Store> list)
	{
		mDataList = list;
	}
	
	private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // An entry is added only when the key is absent, so an existing bitmap for the same URL is
        // kept rather than replaced.
        if (getBitmapFromMemCache(key) == null && bitmap != null) {
        	if(mAvatarLruCache != null){
        		mAvatarLruCache.put(key, bitmap);
        	}	
        }
    }

    private Bitmap getBitmapFromMemCache(String key) {
        if(mAvatarLruCache != null && key != null){
        	return mAvatarLruCache.get(key);
        }
        return null;
    }
    
    /**
     * Once the cache is null, update skips both the network branch and the cache branch, so a row
     * with an image URL is left without a picture.
     */
    public void clearLruCache() {
    	if(mAvatarLruCache != null){
    		mAvatarLruCache.evictAll();
    		mAvatarLruCache = null;
    	}
    }

    public int getCount() {
        
        // updateData must have been given a non-null list before the list view asks for a count.
        return mDataList.size();
    }

    public Store getItem(int position) {
        
        return mDataList.get(position);
    }

    public long getItemId(int position) {
        
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
    	 View rowView = null;
    	 ViewHolder holder = null;
         // A new row looks up its child views once and stores them as its tag, so recycled rows
         // skip findViewById.
         if (convertView == null) {
             holder = new ViewHolder();
             rowView = mInflater.inflate(ROW_STORE_LIST, null);
             holder.storePic = (ImageView) rowView.findViewById(ID_STORE_PIC);
             holder.location = (TextView) rowView.findViewById(ID_LOCATION);
             holder.address = (TextView) rowView.findViewById(ID_ADDRESS);
             holder.tel = (TextView) rowView.findViewById(ID_TEL);
             RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.storePic.getLayoutParams();
             // The picture is a square a quarter of the screen width, e.g. 1080 px gives 270 px;
             // recycled rows keep this size.
             params.height = params.width = ResourceCenter.getInstance().getScreenWidth() / 4;
             rowView.setTag(holder);
         } else {
             holder = (ViewHolder) convertView.getTag();
             rowView = convertView;
         }
         
         // A null entry skips binding, so a reused row keeps whatever it showed last.
         if(mDataList != null && mDataList.get(position) != null){
        	 holder.update(mDataList.get(position));
         }
         return rowView;
    }

    private class ViewHolder
    {
    	public ImageView storePic = null;
    	public TextView location = null;
    	public TextView address = null;
    	public TextView tel = null;
    	/**
    	 * Callbacks compare this field with their own store by identity to detect that the row has
    	 * been rebound.
    	 */
    	private Store boundStore = null;

    	public void update(final Store store){
    		boundStore = store;

    		LanguageType languageType = ResourceCenter.getInstance().getAppCurrentLanguage();
    		// Only ZH and IN set the title and address; for any other language the text views keep
    		// their previous content.
    		if(languageType.equals(LanguageType.ZH)){
    			location.setText(store.twTitle);
    			address.setText(store.twAddress);
    		}else if(languageType.equals(LanguageType.IN)){
    			location.setText(store.enTitle);
    			address.setText(store.enAddress);
    		}
    		tel.setText(store.phone);
    		address.setSelected(true);
    		
    		// Clearing first stops a reused row from showing the previous store's picture while
    		// the new one loads.
    		storePic.setImageBitmap(null);
    		// The literal string "null" is treated like a missing URL.
    		if(store.img == null || store.img.equals("null")) {
        		//add dummy square box
        		storePic.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_no_image));
            }else if(store.img != null &&  mAvatarLruCache != null 
        			&&  getBitmapFromMemCache(store.img) == null ){
        		
        		// The requested size is a sixth of the screen width, e.g. 1080 px gives 180 px on
        		// each side.
        		int shortSide = ResourceCenter.getInstance().getScreenWidth()/6;
        		DataService.getInstance(mContext).loadImage(store.img, shortSide, shortSide, new ImageLoader.ImageListener(){
        		 	@Override
        			public void onErrorResponse(VolleyError e) {
        		 		// An error paints the placeholder only if this row still shows the same
        		 		// store.
        		 		if(boundStore == store){
        		 			storePic.setImageResource(R.drawable.icon_no_image);
        		 		}
        			}
	
        			@Override
        			public void onResponse(ImageLoader.ImageContainer container,
        					boolean arg1) {
        				// Volley's ImageLoader can call back with a null bitmap while the request
        				// is still pending, so only a real bitmap is cached and shown.
        				if(container.getBitmap() != null){
        					WeakReference<Bitmap> mWeakBitmapRef = new WeakReference<Bitmap>(container.getBitmap());
        					// The bitmap is cached even if the row was rebound, so the next bind
        					// of this store hits the cache.
        					addBitmapToMemoryCache(store.img, mWeakBitmapRef.get());
        					if(boundStore == store){
        						storePic.setImageBitmap(mWeakBitmapRef.get());
        					}
        				}
        			}
         		});
        	}else if(store.img != null &&  mAvatarLruCache != null 
        			&&  getBitmapFromMemCache(store.img) != null){
        		// Cache hit: the bitmap is shown at once, with no request.
        		storePic.setImageBitmap(getBitmapFromMemCache(store.img));
        	}

    		storePic.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if(mOnStoreItemClickListener != null){
						// Reports the store captured when the row was last bound.
						mOnStoreItemClickListener.onReviewStoreInfo(store);
					}
				}
			});
    	}
    }

}
