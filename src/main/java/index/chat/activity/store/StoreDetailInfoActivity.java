/*
 * Shows one store's details from a Store passed in the launching intent, filling text for the
 * app's current language and loading the store picture with Volley. initView reads
 * mContentRootView, which only getContentView sets, so that must already have run inside
 * super.onCreate. Tapping the phone number opens the dialer with the displayed number. Tapping the
 * address opens a map search for it in the Google Maps app.
 */
package index.chat.activity.store;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import index.chat.R;
import index.chat.base.EECFullScreenActivity;
import index.chat.base.ResourceCenter;
import index.chat.data.LanguageType;
import index.chat.data.store.Store;
import index.chat.dataAgent.core.VolleyRequestQueue;

public class StoreDetailInfoActivity extends EECFullScreenActivity{
	private View mContentRootView;
    final double lat = 0.0;
    final double lon = 0.0;
	public ImageView mStoreAvatar = null;
	private TextView mStoreName;
	private TextView mStorePhone;
	private TextView mStoreAddress;
	private TextView mStoreOpenHour;
	private TextView mStoreIntroduction;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        
        // initView dereferences the store at once, so this extra must hold a non-null Store.
        Store store = (Store)bundle.get("com.index.store.storeinfo");
        
        initView(store);
        
        mStorePhone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The number is read back from the view, so it is the trimmed phone string that
				// initView set.
				String telNum = mStorePhone.getText().toString();
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + telNum)); 
				startActivity(intent);
			}
       });
        
       mStoreAddress.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				String storeAddress = mStoreAddress.getText().toString();
				// The address is URL-encoded into the q parameter, e.g. spaces become %20.
				String uri = "http://maps.google.co.in/maps?q=" + Uri.encode(storeAddress);
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
				// The explicit component targets the Google Maps app; if no such activity exists,
				// startActivity throws ActivityNotFoundException.
				intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
				startActivity(intent);				
			}
       });
    }

    private void initView(Store store) {

    	mStoreName = (TextView) mContentRootView.findViewById(R.id.id_store_name);
    	mStoreOpenHour = (TextView) mContentRootView.findViewById(R.id.id_store_open_hour);
    	mStorePhone = (TextView) mContentRootView.findViewById(R.id.id_store_phone);
    	mStoreAddress = (TextView) mContentRootView.findViewById(R.id.id_store_address);
    	mStoreAvatar = (ImageView) mContentRootView.findViewById(R.id.id_store_pic);
    	mStoreIntroduction = (TextView) mContentRootView.findViewById(R.id.id_store_introduction_content);
    	  
    	// For ZH and IN, title, address and opening hours must be non-null because they are
    	// trimmed directly; only the detail text is null-checked. Other languages leave these
    	// views unset.
    	LanguageType languageType = ResourceCenter.getInstance().getAppCurrentLanguage();
    	 
    	if(languageType.equals(LanguageType.ZH)){
    		mStoreName.setText(store.twTitle.trim());
    		mStoreAddress.setText(store.twAddress.trim());
    		mStoreOpenHour.setText(store.twOpenHour.trim());
    		if(store.twDetail != null){
    			mStoreIntroduction.setText(store.twDetail.trim());
    		}
    	} else if(languageType.equals(LanguageType.IN)){
    		mStoreOpenHour.setText(store.enOpenHour.trim());
    		mStoreName.setText(store.enTitle.trim());
    		mStoreAddress.setText(store.enAddress.trim());
    		if(store.enDetail != null){
    			mStoreIntroduction.setText(store.enDetail.trim());
    		}
    	}   	
    	
    
    	mStorePhone.setText(store.phone.trim());
    	// The store icon stays as a placeholder until the load finishes or fails.
    	mStoreAvatar.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_store));

    	RequestQueue requestQueue = VolleyRequestQueue.getInstance(mContext).getRequestQueue();
    	// Each call builds a new ImageLoader with its own small cache over the shared request
    	// queue.
    	ImageLoader imageLoader = new ImageLoader(requestQueue, new BitmapLruCache());	 
  	
    	if(store.img == null)
    	{
    		mStoreAvatar.setImageResource(R.drawable.icon_store);
    	}else{    	
    		imageLoader.get(store.img, new ImageLoader.ImageListener(){
    			@Override
    			public void onErrorResponse(VolleyError e) {
    				mStoreAvatar.setImageResource(R.drawable.icon_store);
    			}

    			@Override
    			public void onResponse(ImageLoader.ImageContainer container,
    					boolean arg1) {
    				Bitmap bitmap = container.getBitmap();
    				// A null bitmap arrives while the request is pending; the placeholder is left
    				// in place.
    				if(bitmap != null){
    					mStoreAvatar.setImageBitmap(bitmap);
    				}
    			}
    		});
    	}    
	}
    
	@Override
	protected void onDestroy() {
		 super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private class BitmapLruCache implements ImageLoader.ImageCache{
		LruCache<String, Bitmap> mCache ;
		public BitmapLruCache(){
			// With the default sizeOf, each entry counts as one, so this holds at most five
			// bitmaps.
			mCache = new LruCache<String, Bitmap>(5);
		}
		
		public Bitmap getBitmap(String url) {
			return mCache.get(url);
		}

		
		public void putBitmap(String url, Bitmap bitmap) {
			mCache.put(url, bitmap);
		}
		
	}
	
	@Override
	protected View getContentView() {
		// The view is inflated without a parent and kept so initView can look up its children.
		mContentRootView = getLayoutInflater().inflate(R.layout.layout_store_detail_info, null);
		return mContentRootView;
	}

	@Override
	protected String getEECTitle() {
		return getResources().getString(R.string.store_title);
	}
	 
	
}
