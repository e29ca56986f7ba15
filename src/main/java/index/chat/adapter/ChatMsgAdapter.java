/*
 * Binds a list of chat messages to list rows, picking a row layout and a view holder for each
 * message type and switching to reduced official layouts once official mode is enabled. getView
 * builds a row and its holder once through createContentView, keeps the holder in the row's tag,
 * and on every bind starts an avatar lookup and then calls the holder's updateData. Avatars, the
 * current user's read info and the official avatar live in adapter fields that every holder reads.
 * Images are loaded through DataService, through a local decode task on a pool of 20 threads, or
 * through the adapter's own ImageLoader, and image views carry the message id as a tag so late
 * results for a reused row can be dropped. updateData only swaps the list reference and does not
 * call notifyDataSetChanged.
 */
package index.chat.adapter;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;

import index.chat.R;
import index.chat.base.ImageUtil;
import index.chat.base.PreferenceMgr;
import index.chat.base.ResourceCenter;
import index.chat.base.UrlUtil;
import index.chat.data.MessageData.AddUserMessageData;
import index.chat.data.MessageData.EmojiMessageData;
import index.chat.data.MessageData.FileMessageData;
import index.chat.data.MessageData.ImageMessageData;
import index.chat.data.MessageData.MessageData;
import index.chat.data.MessageData.MessageType;
import index.chat.data.MessageData.RemoveUserMessageData;
import index.chat.data.MessageData.TextMessageData;
import index.chat.data.chat.ChatMsgReadInfo;
import index.chat.data.chat.User;
import index.chat.dataAgent.FileHelper;
import index.chat.dataAgent.IEmojiData.OnEmojiReady;
import index.chat.dataAgent.ImageHelper;
import index.chat.dataAgent.UserDataAgent.GetUserInfoFromCacheCallback;
import index.chat.dataAgent.core.EECError;
import index.chat.dataAgent.core.VolleyRequestQueue;
import index.chat.service.DataService;
import index.chat.service.EmojiService;
import index.chat.widget.CircularImageView;
import index.chat.widget.dialog.EECDialogFactory;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The holder classes are inner, non-static classes, so they read mContext, mAvatarMap,
 * mMsgReadInfo, isOfficialMode and the shared preview dialog straight from this adapter.
 */
public class ChatMsgAdapter extends BaseAdapter{

	private static final String TAG = "ChatMsgAdapter";
	/**
	 * Each message type has one row layout. createContentView picks the layout when a row is first
	 * created, and the holder for that layout then stays in the row's tag.
	 */
	private static final int ROW_CHAT_TEXT_LIST = R.layout.row_chat_text_msg_list;
	private static final int ROW_CHAT_IMAGE_LIST = R.layout.row_chat_image_msg_list;
	private static final int ROW_CHAT_FILE_LIST = R.layout.row_chat_file_msg_list;
	private static final int ROW_CHAT_ADDUSER_LIST = R.layout.row_chat_adduser_msg_list;
	private static final int ROW_CHAT_REMOVE_LIST = R.layout.row_chat_removeuser_msg_list;
	private static final int ROW_CHAT_EMOJI_LIST = R.layout.row_chat_emoji_msg_list;
	
    //offical
    private static final int ROW_CHAT_TEXT_LIST_OFFICAL = R.layout.row_chat_text_msg_list_offical;
    /**
     * Only text and image messages have official variants. Emoji, file, add-user and remove-user
     * rows use their normal layouts even in official mode.
     */
    private static final int ROW_CHAT_IMAGE_LIST_OFFICAL = R.layout.row_chat_image_msg_list_offical;
    private String mOfficialName;
    
	private LayoutInflater mInflater = null;
	/**
	 * This field stays null until updateData is called, and getCount reports 0 while it is null.
	 * The adapter keeps the caller's list itself, so later changes to that list show up on the
	 * next bind.
	 */
	private List<MessageData> mDataList = null;
	/**
	 * This list holds the other members' read positions, because setChatReadInfo removes the
	 * current user's entries. When it is null, no read marker is ever shown, and sent images are
	 * not loaded either.
	 */
	private List<ChatMsgReadInfo> mMsgReadInfo = null;
	/**
	 * Keys are sender user ids, and -1 is the official account. A value is either the downloaded
	 * avatar or the default friends icon stored after a failed download. No code here removes
	 * entries, so each user is looked up at most once after a result is stored.
	 */
	private HashMap<Integer, Drawable> mAvatarMap = null;
	private String mOfficialAvatar = null;
	private boolean isOfficialMode = false;
	/**
	 * The five-entry bitmap cache behind mImageLoader. clearLruCache empties it.
	 */
	private BitmapLruCache mBitmapLruCache = null;
	/**
	 * The pool on which DecodeFileTask runs. Local image decodes therefore run in parallel, not on
	 * AsyncTask's default serial executor.
	 */
	private ExecutorService mExecutor = null;
	
	private ImageHelper mImageHepler ;
	private ImageLoader mImageLoader;
	
	/*dialog*/
	Dialog mImageDialog;
	/**
	 * The preview dialog and its image view are created lazily by whichever image holder is tapped
	 * first. Both image holder types then reuse the same pair for every message.
	 */
	ImageView mImagePreview;
	
	private Context mContext;
	
	/**
	 * Volley's ImageLoader asks this cache for a bitmap before it makes a network request. sizeOf
	 * is not overridden, so the LruCache counts entries, not bytes: at most five bitmaps are kept
	 * whatever their size, and the least recently used one is evicted first.
	 */
	private class BitmapLruCache implements ImageLoader.ImageCache{
		LruCache<String, Bitmap> mCache = null;
		public BitmapLruCache(){
			mCache = new LruCache<String, Bitmap>(5);
		}
		
		/**
		 * Empties only this five-entry cache. mAvatarMap and any cache inside DataService are left
		 * as they are.
		 */
		public void clearLruCache(){
			mCache.evictAll();
		}
		
		@Override
		public Bitmap getBitmap(String url) {
			return mCache.get(url);
		}
		
		@Override
		public void putBitmap(String url, Bitmap bitmap) {
			mCache.put(url, bitmap);
		}
	}
	
	
	/**
	 * mImageLoader is assigned twice, and the second assignment is the one that remains. The
	 * adapter's loader therefore runs on the shared Volley request queue with this adapter's
	 * five-entry cache, and it serves the snapshot fallbacks and the full-size previews.
	 */
	public ChatMsgAdapter(Context context){
		mContext = context;
		mImageHepler = ImageHelper.getInstance();
		mImageLoader = mImageHepler.getImageLoader(mContext);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mAvatarMap = new HashMap<Integer, Drawable>();
		mBitmapLruCache = new BitmapLruCache();
		// A fixed pool of 20 threads, used only by preloadImageWhenMessageSending.
		mExecutor = Executors.newFixedThreadPool(20);
		mImageLoader = new ImageLoader(VolleyRequestQueue.getInstance(mContext).getRequestQueue(), mBitmapLruCache);
	}
	
	/**
	 * Stores the official avatar URL and starts loading it under key -1. The holders read that key
	 * in official mode, and getView reloads it on every bind in official mode.
	 */
	public void setOfficialInfo(String title,String avatarUrl){
		mOfficialName = title;
		mOfficialAvatar = avatarUrl;
		loadAvatar(-1,mOfficialAvatar);
	}

	/**
	 * The null check lets this be called at any time, although the constructor always creates the
	 * cache.
	 */
	public void clearLruCache(){
		if(mBitmapLruCache != null){
			mBitmapLruCache.clearLruCache();
		}
	}
	
	/**
	 * Must be called before any row is created. The official layouts are chosen when a row is
	 * inflated, and a row recycled from before the switch keeps its old holder. No method turns
	 * the mode off again.
	 */
	public void enableOfficialMode(){
		isOfficialMode = true;
	}
	
	/**
	 * Starts an avatar lookup for each id that has no entry in mAvatarMap yet. Duplicate ids are
	 * harmless once the first result is stored, but a null list throws.
	 */
	public void preloadAvatar(List<Integer> senderIdList){
		for(int i = 0; i < senderIdList.size(); i++){
			cacheUserAvatar(senderIdList.get(i));
		}
	}
	
	/**
	 * Stores the reference only. The list view redraws only when the caller notifies it, for
	 * example with notifyDataSetChanged.
	 */
	public void updateData(List<MessageData> messages){
		mDataList = messages;
	}
	
	/**
	 * The passed list itself becomes mMsgReadInfo, so removing the current user's entries changes
	 * the caller's list as well. The read-marker code then counts only other members. A null list
	 * throws, because size() is called before anything else.
	 */
	public void setChatReadInfo(List<ChatMsgReadInfo> readInfoList){
		mMsgReadInfo = readInfoList;
		for(int i = 0; i < readInfoList.size(); i++){
			ChatMsgReadInfo info = readInfoList.get(i);
			if(info.userId == PreferenceMgr.getInstance(mContext).getUserId()){
				mMsgReadInfo.remove(info);
			}
		}
	}
	
	/**
	 * ListView recycling requires each getItemViewType result to lie between 0 and this count
	 * minus one. That holds as long as MessageType.getIndex returns values in that range. The
	 * official and normal variants of a type share one index.
	 */
	@Override
	public int getViewTypeCount() {
		return MessageType.values().length;
	}
	
	@Override
	public int getItemViewType(int position) {
		// A row for one type is only ever handed back for a message of the same type, so the
		// holder cast in getView matches the message class.
		return mDataList.get(position).messageType.getIndex();
	}
	
	@Override
	public int getCount() {
		return mDataList == null ? 0 : mDataList.size();
	}

	@Override
	public MessageData getItem(int position) {
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change whenever messages are inserted above a
		// row.
		return position;
	}

	/**
	 * A recycled row keeps its holder in the tag, so views are looked up only once per row. The
	 * holder is used through its raw type: updateData receives the message without a compile-time
	 * check, and a message whose class does not match the holder would fail with a
	 * ClassCastException.
	 */
	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		
		ChatViewHolder holder = null;
		View rowView = view;
		MessageData item = getItem(position);

		if (rowView == null) {
			Pair<View, ChatViewHolder> viewPair = createContentView(item);
			rowView = viewPair.first;
			holder = viewPair.second;
			rowView.setTag(holder);
		} else {
			holder = (ChatViewHolder) rowView.getTag();
		}
		
		// In official mode the official avatar download is started again on every bind. In normal
		// mode the sender's avatar is fetched only while mAvatarMap has no entry for that sender.
		if(item != null){
			if(isOfficialMode){
				loadAvatar(-1,mOfficialAvatar);
			}else{
				cacheUserAvatar(item.senderId);
			}
			holder.updateData(item,position);
		}

		return rowView;
	}

	/**
	 * Goes from user id to cached user info to avatar URL, and loadAvatar stores the result under
	 * that id. Nothing is stored on error or for a null user, so the next bind tries again.
	 * Several binds before the first answer arrives each start their own lookup, because the map
	 * is filled only when a response comes in.
	 */
	private void cacheUserAvatar(final int userId){
		if(mAvatarMap.get(userId) == null){
			DataService.getInstance(mContext).getUserInfoFromCache(userId, new GetUserInfoFromCacheCallback() {
				
				@Override
				public void onGetUserInfoFromCacheOK(User user) {
					if(user != null){
						loadAvatar(userId,user.avatar);
					}
				}
				
				@Override
				public void onGetUserInfoFromError(int errType,EECError error) {
					//do nothing
				}
			});
		}
	}
	
	/**
	 * A null URL or the literal text "null" is skipped, so such users keep the default icon in the
	 * holders. The requested size is a quarter of the screen; for example, 1080x1920 gives 270
	 * wide by 480 high. No row is refreshed here, so a new avatar shows at the row's next bind.
	 */
	private void loadAvatar(final int userId,String url){
		if(url == null || url.equals("null")){
			return ;
		}
		
		int height = ResourceCenter.getInstance().getScreenHeight() / 4;
		int width = ResourceCenter.getInstance().getScreenWidth() / 4;
		
		/*refactor url path and encode it*/
		String imageUrl = UrlUtil.getInstance().refactorAndEncode(url);
		DataService.getInstance(mContext).loadImage(imageUrl,width,height, new ImageListener() {
			
			@Override
			public void onResponse(ImageContainer container, boolean arg1) {
				// A response without a bitmap stores nothing. The WeakReference is read back at
				// once, so the map holds a strong reference to the new drawable.
				if(container.getBitmap() != null){
					WeakReference<Drawable> weakDrawable = new WeakReference<Drawable>(new BitmapDrawable(mContext.getResources(),container.getBitmap()));
					mAvatarMap.put(userId, weakDrawable.get());
				}
			}
			
			@Override
			public void onErrorResponse(VolleyError arg0) {
				/*fail to download image,use default image instead*/
				WeakReference<Drawable> weakDrawable = new WeakReference<Drawable>(mContext.getResources().getDrawable(R.drawable.icon_friends));
				// Storing the default icon on failure fills the map entry, so cacheUserAvatar does
				// not request this user again.
				mAvatarMap.put(userId, weakDrawable.get());
			}
		});
	}
	
	/**
	 * Called only for a new row. The layout and holder depend on the message type and, for text
	 * and image, on isOfficialMode at the time of the call. Any other type gets the text layout
	 * with a holder that binds nothing. Rows are inflated without a parent.
	 */
	private Pair<View, ChatViewHolder> createContentView(MessageData data){
		View view = null;
		ChatViewHolder viewHolder = null;

		if(!isOfficialMode){//Now In non-official mode.
			cacheUserAvatar(data.senderId);
		}
		
		if (data.messageType.equals(MessageType.TEXT)) {
		    
		    if(isOfficialMode){
                view = mInflater.inflate(ROW_CHAT_TEXT_LIST_OFFICAL, null);
                viewHolder = new TextViewOfficalHolder(view);
		    }else{
		        view = mInflater.inflate(ROW_CHAT_TEXT_LIST, null);
                viewHolder = new TextViewHolder(view);    
		    }

		} else if(data.messageType.equals(MessageType.EMOJI)) {
			view = mInflater.inflate(ROW_CHAT_EMOJI_LIST, null);
			viewHolder = new EmojiViewHolder(view);
		}
		
		else if (data.messageType.equals(MessageType.IMAGE)) {
		    
		    if(isOfficialMode){
		        view = mInflater.inflate(ROW_CHAT_IMAGE_LIST_OFFICAL, null);
                viewHolder = new ImageViewOfficalHolder(view);
		    }else{
		        view = mInflater.inflate(ROW_CHAT_IMAGE_LIST, null);
                viewHolder = new ImageViewHolder(view);
		    }

		} else if (data.messageType.equals(MessageType.ADDUSER)) {
			view = mInflater.inflate(ROW_CHAT_ADDUSER_LIST, null);
			viewHolder = new AddUserHolder(view);

		} else if (data.messageType.equals(MessageType.FILE)) {
			view = mInflater.inflate(ROW_CHAT_FILE_LIST, null);
			viewHolder = new FileViewHolder(view);

		} else if (data.messageType.equals(MessageType.REMOVEUSER)) {
			view = mInflater.inflate(ROW_CHAT_REMOVE_LIST, null);
			viewHolder = new RemoveUserHolder(view);

		}  else {
			view = mInflater.inflate(ROW_CHAT_TEXT_LIST, null);
			viewHolder = new DefaultChatViewHolder();
		}

		return Pair.create(view, viewHolder);
	}
	
	/**
	 * The class is static, so a running decode does not reference the adapter. The bitmap is
	 * decoded off the UI thread to at most the given width and height, and onPostExecute then
	 * calls exactly one of the two callback methods on the UI thread.
	 */
	private static class DecodeFileTask extends AsyncTask<String, Integer, Bitmap>{
		private DecodeFileTaskCallback callback;
		private int width;
		private int height;
		public DecodeFileTask(DecodeFileTaskCallback cb,int w,int h){
			callback = cb;
			width = w;
			height = h;
		}
		@Override
		protected Bitmap doInBackground(String... params) {
			String filePath = params[0];
			try{
				// A null path, a missing file and any exception while decoding all end in a null
				// result, which leads to onDecodeError.
				if(filePath != null && new File(filePath).exists()){
					ImageUtil imageUtil = ImageUtil.getInstace();
					return imageUtil.decodeSampledBitmapFromFile(filePath, width, height);
				}
			}
			catch(Exception e){
				/*decoding the file failed*/
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			// A null result covers a missing file, a failed decode and a decoder that returned
			// nothing.
			if(result != null){
				WeakReference<Bitmap> bitmap = new WeakReference<Bitmap>(result);
				callback.onDecodeSuccess(bitmap.get());
			}
			else{
				callback.onDecodeError();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}
		
		/**
		 * Implemented inline by preloadImageWhenMessageSending. Both methods run on the UI thread,
		 * so they may touch views.
		 */
		public static interface DecodeFileTaskCallback{
			public void onDecodeSuccess(Bitmap bitmap);
			public void onDecodeError();
		}
	}
	
	/*  Image from local file
	*  
	*   This method can be called when messages is not sent into server yet.
	*/
	private void preloadImageWhenMessageSending(final ImageMessageData message,final ImageView view,int width ,int height){
		// The local file is shown while the server has no copy yet. The view is blanked first so a
		// reused row does not show the old picture while decoding. A decoded bitmap is drawn only
		// if the view's tag still equals this message id, or if the message has no id yet. A null
		// tag throws inside the check, and the catch then draws the bitmap anyway.
		final String filePath = message.filePath;
		view.setImageBitmap(null);
		
		Log.d("Chat Msg", "load image by file path = " + filePath);
		// executeOnExecutor with mExecutor lets up to 20 decodes run at once. The file path is the
		// single task parameter, read as params[0].
		new DecodeFileTask(new DecodeFileTask.DecodeFileTaskCallback() {
			
			@Override
			public void onDecodeSuccess(Bitmap bitmap) {
				try{
					if(view.getTag().equals(message.messageId) || message.messageId == null){
						WeakReference<Bitmap> weakBitmap = new WeakReference<Bitmap>(ImageUtil.getRoundedCornerBitmap(bitmap));
						// This resizes the container to the bitmap's aspect ratio and then sets
						// the bitmap on the view.
						changeImageContainnerSize(weakBitmap.get(), view);
						view.setImageBitmap(weakBitmap.get());
					}
				}catch(NullPointerException e){
					WeakReference<Bitmap> weakBitmap = new WeakReference<Bitmap>(ImageUtil.getRoundedCornerBitmap(bitmap));
					changeImageContainnerSize(weakBitmap.get(), view);
					view.setImageBitmap(weakBitmap.get());
				}
			}
			
			@Override
			public void onDecodeError() {
				/*now file path is not exist in system.remove it, load snapshot from server */
				FileHelper.getInstance().removeChatRoomFilePath(message.chatRoomId, message.messageId,message.fileName);
				Log.d("Chat Msg", "no such file in local ,load file link from server");
				mImageLoader.get(message.fileSnapshotLink, new ImageListener() {
						
					@Override
					public void onResponse(ImageContainer container,boolean arg1) {
						if(container.getBitmap() != null){
							WeakReference<Bitmap> weakBitmap = new WeakReference<Bitmap>(ImageUtil.getRoundedCornerBitmap(container.getBitmap()));
							changeImageContainnerSize(weakBitmap.get(), view);
							view.setImageBitmap(weakBitmap.get());
						}
					}
					
					@Override
					public void onErrorResponse(VolleyError arg0) {
						view.setImageResource(R.drawable.icon_image_missing);
					}
				});
			}							
		},width,height).executeOnExecutor(mExecutor,filePath);
	}
	
	
	/*  Image from server
	 *  
	 *  This method can be called when messages is sent into server
	 */
	protected void loadReceiveImageOffical(final ImageMessageData message, final ImageView view,int width, int height) {
        // The snapshot is requested at the size the caller passes, which is the full screen for
        // the official holder. It is drawn without rounded corners, and the official sizing makes
        // it as tall as the screen is wide. The tag check drops a response for a message the row
        // no longer shows, and on error the view stays blank.
        String url = message.fileSnapshotLink;
        DataService.getInstance(mContext).loadImage(url, width, height, new ImageListener() {

            @Override
            public void onErrorResponse(VolleyError arg0) {
                //Do nothing
            }

            @Override
            public void onResponse(ImageContainer container, boolean arg1) {
                if (container.getBitmap() != null) {
                    try {
                        if (view.getTag().equals(message.messageId)) {
                            WeakReference<Bitmap> weakBitmap = new WeakReference<Bitmap>(container.getBitmap());
                            // The official container is sized from the screen width and the
                            // bitmap's aspect ratio.
                            changeImageContainnerSizeOffical(weakBitmap.get(),view);
                            view.setImageBitmap(weakBitmap.get());
                        }
                    } catch (NullPointerException e) {
                        WeakReference<Bitmap> weakBitmap = new WeakReference<Bitmap>(container.getBitmap());
                        changeImageContainnerSizeOffical(weakBitmap.get(),view);
                        view.setImageBitmap(weakBitmap.get());
                    }
                }
            }
        });
    }
	
	/*  Image from server
	 *  
	 *  This method can be called when messages is sent into server
	 */
	protected void loadReceiveImage(final ImageMessageData message,final ImageView view, int w, int h) {
		// Same flow as the official loader, except that the bitmap gets rounded corners and the
		// container is sized against a quarter of the screen width. A null tag throws in the
		// comparison, and the catch draws the bitmap anyway.
		String url = message.fileSnapshotLink;
		
		/* load snapshot */
		DataService.getInstance(mContext).loadImage(url, w, h, new ImageListener() {
			
			@Override
			public void onErrorResponse(VolleyError arg0) {
				//Do nothing
			}
			
			@Override
			public void onResponse(ImageContainer container, boolean arg1) {
				if(container.getBitmap() != null){
					try{
						if(view.getTag().equals(message.messageId)){
							
							WeakReference<Bitmap> weakBitmap = new WeakReference<Bitmap>(ImageUtil.getRoundedCornerBitmap(container.getBitmap()));
							changeImageContainnerSize(weakBitmap.get(),view);
							view.setImageBitmap(weakBitmap.get());
						}
					}catch(NullPointerException e){
						WeakReference<Bitmap> weakBitmap = new WeakReference<Bitmap>(ImageUtil.getRoundedCornerBitmap(container.getBitmap()));
						changeImageContainnerSize(weakBitmap.get(),view);
						view.setImageBitmap(weakBitmap.get());
					}
				}
			}
		});
		
	}

	protected void loadSendImage(final ImageMessageData message,final ImageView image, int w, int h) {
	    
		// The view is blanked before the request, so a reused row does not show the previous
		// message's picture. On success the snapshot is rounded, the container is resized and the
		// bitmap is drawn. On error the view stays blank.
		String url = message.fileSnapshotLink;
		image.setImageBitmap(null);
		
		DataService.getInstance(mContext).loadImage(url, w, h, new ImageListener() {
			
			@Override
			public void onResponse(ImageContainer container, boolean arg1) {
				if(container.getBitmap() != null){
				    try{			
				        WeakReference<Bitmap> weakBitmap = new WeakReference<Bitmap>(ImageUtil.getRoundedCornerBitmap(container.getBitmap()));
						changeImageContainnerSize(weakBitmap.get(),image);
						image.setImageBitmap(weakBitmap.get());
				    }catch(NullPointerException e){
				        WeakReference<Bitmap> weakBitmap = new WeakReference<Bitmap>(ImageUtil.getRoundedCornerBitmap(container.getBitmap()));
                        changeImageContainnerSize(weakBitmap.get(),image);
                        image.setImageBitmap(weakBitmap.get());
				    }
					
				}
			}
			
			@Override
			public void onErrorResponse(VolleyError arg0) {
				
			}
		});
	}
	
	/**
	 * The height is always a quarter of the screen width, and the width follows the bitmap's
	 * aspect ratio; all three branches reduce to that. With a 1080 screen, a 400x300 bitmap gets
	 * height 270 and width 270 * 400/300 = 360, and a 300x600 bitmap gets 270 high and 135 wide.
	 * The view's parent must be a RelativeLayout, because the layout params are cast. A null
	 * bitmap leaves the size as it was.
	 */
	private void changeImageContainnerSize(Bitmap bitmap,ImageView view){
		if(bitmap != null){
			float height = bitmap.getHeight();
			float width = bitmap.getWidth();
		
			if(height > width){
				RelativeLayout.LayoutParams para = (RelativeLayout.LayoutParams)view.getLayoutParams();
				para.height = ResourceCenter.getInstance().getScreenWidth() / 4;
				para.width = (int) (ResourceCenter.getInstance().getScreenWidth() / 4.0f * (width/height));
			}
			else if(width > height){
				RelativeLayout.LayoutParams para = (RelativeLayout.LayoutParams)view.getLayoutParams();
				para.height = ResourceCenter.getInstance().getScreenWidth() / 4;
				para.width = (int) (ResourceCenter.getInstance().getScreenWidth() / 4.0f * (width/height));
			}
			else if(height == width){
				RelativeLayout.LayoutParams para = (RelativeLayout.LayoutParams)view.getLayoutParams();
				para.height = ResourceCenter.getInstance().getScreenWidth() / 4;
				para.width = ResourceCenter.getInstance().getScreenWidth() / 4;
			}
		}
	}
	
    /**
     * Height becomes the screen width and width follows the aspect ratio. getWidth() is 0
     * until the view has been laid out.
     */
    private void changeImageContainnerSizeOffical(Bitmap bitmap,ImageView view){
        // Example with a 1080 screen width: a 600x1200 bitmap gets a height of 1080 and a width of
        // 1080 * 0.5 = 540, and a square bitmap gets 1080 by 1080. A 0x0 bitmap takes the square
        // branch. As elsewhere, the parent must be a RelativeLayout.
        if(bitmap != null){
            float height = bitmap.getHeight();
            float width = bitmap.getWidth();
            int screenWidth = ResourceCenter.getInstance().getScreenWidth();
        
            if(height > width){
                RelativeLayout.LayoutParams para = (RelativeLayout.LayoutParams)view.getLayoutParams();
                para.height = screenWidth;
                para.width = (int) (screenWidth * (width/height));
            }
            else if(width > height){
                RelativeLayout.LayoutParams para = (RelativeLayout.LayoutParams)view.getLayoutParams();
                para.height = screenWidth;
                para.width = (int) (screenWidth * (width/height));
            }
            else if(height == width){
                RelativeLayout.LayoutParams para = (RelativeLayout.LayoutParams)view.getLayoutParams();
                para.height = screenWidth;
                para.width = screenWidth;
            }
        }
    }
	
	/**
	 * T ties each holder to its message class. getView calls updateData through the raw type, so
	 * the match comes from the message type that chose the layout.
	 */
	private abstract class ChatViewHolder<T extends MessageData> {
		public abstract void updateData(T data,int position);
	}
	
	/* Offical */
	private class TextViewOfficalHolder extends ChatViewHolder<TextMessageData>{

	    private static final int ID_RECEIVE_MSG_DOCK = R.id.id_chat_row_receive_dock;
	
	    private static final int ID_RECEIVE_MSG = R.id.id_chat_row_receive_msg;
	    private static final int ID_RECEIVE_TIME = R.id.id_chat_row_receive_time;
	    private static final int ID_DATE_START_TAG = R.id.id_row_chat_date_tag;
	    
	
	    public TextView receiveMsg = null;
	    public TextView receiveTime = null;
	    public  TextView dateStartTag = null;
	    
	    /**
	     * The official text row has only the message, its time and a date divider; there is no
	     * avatar, no name, no send side and no read marker. A long press copies the message text.
	     */
	    public TextViewOfficalHolder(View view){

	        receiveMsg = (TextView) view.findViewById(ID_RECEIVE_MSG);
	        receiveTime = (TextView) view.findViewById(ID_RECEIVE_TIME);
	        dateStartTag = (TextView) view.findViewById(ID_DATE_START_TAG);
	        
	        receiveMsg.setOnLongClickListener(new OnLongClickListener() {
	            
	            @Override
	            public boolean onLongClick(View v) {
	                // Returning true consumes the long press, so no click is also delivered. The
	                // toast appears just before the clip is placed on the clipboard.
	                ClipboardManager emm = (ClipboardManager) mContext
	                .getSystemService(Context.CLIPBOARD_SERVICE); 
	                ClipData clip = ClipData.newPlainText("Clip", ((TextView)v).getText());
	                Toast.makeText(mContext, mContext.getResources().getString(R.string.gen_copied_to_clipboard), Toast.LENGTH_SHORT).show();
	                emm.setPrimaryClip(clip);
	                return true;
	            }
	        });
	    }

	    /**
	     * Every official message is shown on the receive side. The divider is set on every bind,
	     * so a reused row never keeps an old date label.
	     */
	    @Override
	    public void updateData(TextMessageData data,int position) {
	        if(data.isDateStart){
	            dateStartTag.setVisibility(View.VISIBLE);
	            dateStartTag.setText(ResourceCenter.getInstance().getDivideDate(data.date));
	        }else{
	            dateStartTag.setVisibility(View.GONE);
	        }
	        receiveTime.setText(ResourceCenter.getInstance().filterDate(data.date));
	        receiveMsg.setText(data.text);
	    }
	    
	}
	
	private class TextViewHolder extends ChatViewHolder<TextMessageData> {
		
		private static final int ID_RECEIVE_MSG_DOCK = R.id.id_chat_row_receive_dock;
		private static final int ID_SENDER_MSG_DOCK = R.id.id_chat_row_send_dock;
		
		private static final int ID_RECEIVE_AVATAR = R.id.id_chat_row_receive_avatar;
		private static final int ID_RECEIVE_MSG = R.id.id_chat_row_receive_msg;
		private static final int ID_SENDER_MSG = R.id.id_chat_row_send_msg;
		private static final int ID_RECEIVE_USER_NAME = R.id.id_chat_row_receive_user_name;
		private static final int ID_RECEIVE_TIME = R.id.id_chat_row_receive_time;
		private static final int ID_SEND_TIME = R.id.id_chat_row_send_time;
		private static final int ID_DATE_START_TAG = R.id.id_row_chat_date_tag;
		private static final int ID_READ_MARKER = R.id.id_chat_row_read_marker;
		
		
		public LinearLayout sendDock = null;
		private RelativeLayout recieveDock = null;
		
		public CircularImageView receiveAvatar = null;
		public TextView receiveMsg = null;
		public TextView receiveUserName = null;
		public TextView sendMsg = null;
		public TextView receiveTime = null;
		public TextView sendTime = null;
		public  TextView dateStartTag = null;
		public TextView readMark = null;

		/**
		 * Both the send dock and the receive dock exist in one layout. updateData shows one of
		 * them and hides the other on every bind, depending on who sent the message.
		 */
		public TextViewHolder(View view) {
			sendDock = (LinearLayout) view.findViewById(ID_SENDER_MSG_DOCK);
			recieveDock = (RelativeLayout) view.findViewById(ID_RECEIVE_MSG_DOCK);
			
			receiveAvatar = (CircularImageView) view.findViewById(ID_RECEIVE_AVATAR);
			receiveMsg = (TextView) view.findViewById(ID_RECEIVE_MSG);
			sendMsg = (TextView) view.findViewById(ID_SENDER_MSG);
			receiveUserName = (TextView) view.findViewById(ID_RECEIVE_USER_NAME);
			receiveTime = (TextView) view.findViewById(ID_RECEIVE_TIME);
			sendTime = (TextView) view.findViewById(ID_SEND_TIME);
			readMark = (TextView) view.findViewById(ID_READ_MARKER);
			dateStartTag = (TextView) view.findViewById(ID_DATE_START_TAG);
			
			receiveMsg.setOnLongClickListener(new OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					ClipboardManager emm = (ClipboardManager) mContext
					.getSystemService(Context.CLIPBOARD_SERVICE); 
					ClipData clip = ClipData.newPlainText("Clip", ((TextView)v).getText());
					Toast.makeText(mContext, mContext.getResources().getString(R.string.gen_copied_to_clipboard), Toast.LENGTH_SHORT).show();
					emm.setPrimaryClip(clip);
					return true;
				}
			});
			
			sendMsg.setOnLongClickListener(new OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					ClipboardManager emm = (ClipboardManager) mContext
					.getSystemService(Context.CLIPBOARD_SERVICE); 
					ClipData clip = ClipData.newPlainText("Clip", ((TextView)v).getText());
					Toast.makeText(mContext, mContext.getResources().getString(R.string.gen_copied_to_clipboard), Toast.LENGTH_SHORT).show();
					emm.setPrimaryClip(clip);
					return true;
				}
			});
		}

		@Override
		public void updateData(TextMessageData data,int position) {
			int selfId = PreferenceMgr.getInstance(mContext).getUserId();
			// The marker is hidden first because a reused row may still show the previous
			// message's marker. Only the send branch below turns it on again.
			readMark.setVisibility(View.INVISIBLE);
			if(data.isDateStart){
				dateStartTag.setVisibility(View.VISIBLE);
				dateStartTag.setText(ResourceCenter.getInstance().getDivideDate(data.date));
			}else{
				dateStartTag.setVisibility(View.GONE);
			}
			
			// Other people's messages are capped at the screen width / 1.7, about 635 px on a 1080
			// screen, and the current user's at the screen width / 1.2, 900 px. Both text views
			// are set in each branch, so the hidden side also gets the matching width.
			if(data.senderId != selfId){
				sendMsg.setMaxWidth((int) (ResourceCenter.getInstance().getScreenWidth() / 1.7));
				receiveMsg.setMaxWidth((int) (ResourceCenter.getInstance().getScreenWidth() / 1.7));
				
				receiveTime.setText(ResourceCenter.getInstance().filterDate(data.date));
				receiveMsg.setText(data.text);
				sendDock.setVisibility(View.GONE);
				recieveDock.setVisibility(View.VISIBLE);
				
				// The avatar comes from mAvatarMap if it has arrived, otherwise the default icon
				// is shown. A later arrival shows only when the row is bound again.
				if(mAvatarMap.get(data.senderId) != null){
					WeakReference<Drawable> weakDrawable = new WeakReference<Drawable>(mAvatarMap.get(data.senderId));
					receiveAvatar.setImageDrawable(weakDrawable.get());
				}else {
					receiveAvatar.setImageResource(R.drawable.icon_friends);
				}
				
				// In official mode the avatar view is hidden and the name is made invisible; the
				// official avatar is still placed into the hidden view. Otherwise the sender's
				// name is filled in when the user-info callback answers.
				if(isOfficialMode){
					receiveAvatar.setVisibility(View.GONE);
					receiveUserName.setVisibility(View.INVISIBLE);
					if(mAvatarMap.get(-1) != null){
						WeakReference<Drawable> weakDrawable = new WeakReference<Drawable>(mAvatarMap.get(-1));
						receiveAvatar.setImageDrawable(weakDrawable.get());
					}
				}
				else{
					DataService.getInstance(mContext).getUserInfoFromCache(data.senderId, new GetUserInfoFromCacheCallback() {
						
						@Override
						public void onGetUserInfoFromCacheOK(User user) {
							receiveUserName.setText(user.name);
						}
						
						@Override
						public void onGetUserInfoFromError(int errType,EECError error) {
						}
					});
				}
				
			}else{
				sendMsg.setMaxWidth((int) (ResourceCenter.getInstance().getScreenWidth() / 1.2));
				receiveMsg.setMaxWidth((int) (ResourceCenter.getInstance().getScreenWidth() / 1.2));
				sendDock.setVisibility(View.VISIBLE);
				recieveDock.setVisibility(View.GONE);
				sendTime.setText(ResourceCenter.getInstance().filterDate(data.date));
				sendMsg.setText(data.text);
				
				// With more than one entry, one per other member in a group, the marker counts the
				// members whose read time is at or after the message time. For example, a message
				// at time 100 with read times 90, 120 and 150 shows the read label followed by 2.
				// With exactly one entry the marker is shown without a count. A message without a
				// date, or an empty list, leaves it hidden.
				if(mMsgReadInfo != null){
					if(mMsgReadInfo.size() > 1){
						if(data.date != null){
							int count = 0;
							for( ChatMsgReadInfo info : mMsgReadInfo ){
								if(data.date.getTime() <= info.date.getTime() && info.userId != PreferenceMgr.getInstance(mContext).getUserId()){
									count++;
								}
							}
							
							if(count > 0){
								readMark.setVisibility(View.VISIBLE);
								readMark.setText(mContext.getResources().getString(R.string.im_chat_mark_read) + " " + count);
							}else{
								readMark.setVisibility(View.INVISIBLE);
							}
							
						}
					}else if(mMsgReadInfo.size() == 1){
						ChatMsgReadInfo info = mMsgReadInfo.get(0);
						
						if(data.date != null){
							if(data.date.getTime() <= info.date.getTime()){
								readMark.setVisibility(View.VISIBLE);
							}else{
								readMark.setVisibility(View.INVISIBLE);
							}
						}else{
							readMark.setVisibility(View.INVISIBLE);
						}
					}
				}
			}
		}
	}
	
	private class EmojiViewHolder extends ChatViewHolder<EmojiMessageData> {

		private static final int ID_RECEIVE_MSG_DOCK = R.id.id_chat_row_receive_dock;
		private static final int ID_SENDER_MSG_DOCK = R.id.id_chat_row_send_dock;
		
		private static final int ID_RECEIVE_AVATAR = R.id.id_chat_row_receive_avatar;
		private static final int ID_RECEIVE_EMOJI = R.id.id_chat_row_receive_emoji;
		private static final int ID_SEND_EMOJI  = R.id.id_chat_row_send_emoji;
		private static final int ID_RECEIVE_USER_NAME = R.id.id_chat_row_receive_user_name;
		private static final int ID_RECEIVE_TIME = R.id.id_chat_row_receive_time;
		private static final int ID_SEND_TIME = R.id.id_chat_row_send_time;
		private static final int ID_DATE_START_TAG = R.id.id_row_chat_date_tag;
		private static final int ID_READ_MARKER = R.id.id_chat_row_read_marker;
		
		public LinearLayout sendDock = null;
		public RelativeLayout recieveDock = null;
		
		public CircularImageView receiveAvatar = null;
		public TextView receiveUserName = null;
		public TextView receiveTime = null;
		public TextView sendTime = null;
		public ImageView receiveEmoji = null;
		public ImageView sendEmoji = null;
		public TextView readMark = null;
		public TextView dateStartTag = null;

		
		
		/**
		 * Both emoji views are fixed as squares a third of the screen width, 360x360 on a 1080
		 * screen. Their parents must be LinearLayouts, because the layout params are cast.
		 */
		public EmojiViewHolder(View view) {
			sendDock = (LinearLayout) view.findViewById(ID_SENDER_MSG_DOCK);
			recieveDock = (RelativeLayout) view.findViewById(ID_RECEIVE_MSG_DOCK);
			
			receiveAvatar = (CircularImageView) view.findViewById(ID_RECEIVE_AVATAR);
			receiveEmoji = (ImageView) view.findViewById(ID_RECEIVE_EMOJI);
			sendEmoji = (ImageView) view.findViewById(ID_SEND_EMOJI);
			receiveUserName = (TextView) view.findViewById(ID_RECEIVE_USER_NAME);
			receiveTime = (TextView) view.findViewById(ID_RECEIVE_TIME);
			sendTime = (TextView) view.findViewById(ID_SEND_TIME);
			readMark = (TextView) view.findViewById(ID_READ_MARKER);
			dateStartTag = (TextView) view.findViewById(ID_DATE_START_TAG);

			LinearLayout.LayoutParams para = (LinearLayout.LayoutParams)receiveEmoji.getLayoutParams();
			para.width = ResourceCenter.getInstance().getScreenWidth() / 3;
			para.height = ResourceCenter.getInstance().getScreenWidth() / 3;
			
			para = (LinearLayout.LayoutParams)sendEmoji.getLayoutParams();
			para.width = ResourceCenter.getInstance().getScreenWidth() / 3;
			para.height = ResourceCenter.getInstance().getScreenWidth() / 3;
		}

		@Override
		public void updateData(EmojiMessageData data,int position) {
			int selfId = PreferenceMgr.getInstance(mContext).getUserId();

			if(data.isDateStart){
				dateStartTag.setVisibility(View.VISIBLE);
				dateStartTag.setText(ResourceCenter.getInstance().getDivideDate(data.date));
			}else{
				dateStartTag.setVisibility(View.GONE);
			}
			
			// Reset on every bind so a reused row does not keep an old marker. Only the send
			// branch with read info can show it again.
			readMark.setVisibility(View.INVISIBLE);
			
			if(data.senderId != selfId){
				
				if(mAvatarMap.get(data.senderId) != null){
					WeakReference<Drawable> weakDrawable  = new WeakReference<Drawable>(mAvatarMap.get(data.senderId));
					receiveAvatar.setImageDrawable(weakDrawable.get());
				}else{
					receiveAvatar.setImageResource(R.drawable.icon_friends);
				}
				
				if(isOfficialMode){
					receiveAvatar.setVisibility(View.GONE);
					if(mAvatarMap.get(-1) != null){
						WeakReference<Drawable> weakDrawable = new WeakReference<Drawable>(mAvatarMap.get(-1));
						receiveAvatar.setImageDrawable(weakDrawable.get());
					}
					
					receiveUserName.setVisibility(View.INVISIBLE);
				}
				else{
					DataService.getInstance(mContext).getUserInfoFromCache(data.senderId, new GetUserInfoFromCacheCallback() {
						
						@Override
						public void onGetUserInfoFromCacheOK(User user) {
							receiveUserName.setText(user.name);
						}
						
						@Override
						public void onGetUserInfoFromError(int errType,EECError error) {
						}
					});	
				}
				
				receiveTime.setText(ResourceCenter.getInstance().filterDate(data.date));
				sendDock.setVisibility(View.GONE);
				recieveDock.setVisibility(View.VISIBLE);
				
				// getEmoji's return value is set at once. The callback sets the drawable again
				// when EmojiService reports that it is ready, so an emoji that is not loaded yet
				// appears later without another bind.
				Drawable emoji = EmojiService.getInstance().getEmoji(data.emojiGroupId, data.emjiId, new OnEmojiReady() {

					@Override
					public void onEmojiReady(String key, Drawable value) {
						WeakReference<Drawable> weakDrawable = new WeakReference<Drawable>(value);
						receiveEmoji.setImageDrawable(weakDrawable.get());
					}
				});
				
				WeakReference<Drawable> weakDrawable = new WeakReference<Drawable>(emoji);
				receiveEmoji.setImageDrawable(weakDrawable.get());

			}else{
				sendDock.setVisibility(View.VISIBLE);
				recieveDock.setVisibility(View.GONE);
				sendTime.setText(ResourceCenter.getInstance().filterDate(data.date));
				
				Drawable emoji = EmojiService.getInstance().getEmoji(data.emojiGroupId,data.emjiId, new OnEmojiReady() {

					@Override
					public void onEmojiReady(String key, Drawable value) {
						WeakReference<Drawable> weakDrawable = new WeakReference<Drawable>(value);
						sendEmoji.setImageDrawable(weakDrawable.get());
					}
				});
				
				WeakReference<Drawable> weakDrawable = new WeakReference<Drawable>(emoji);
				sendEmoji.setImageDrawable(weakDrawable.get());

				// Same read-marker rule as for text rows: counted readers when there is more than
				// one entry, a plain marker when there is exactly one.
				if(mMsgReadInfo != null){
					if(mMsgReadInfo.size() > 1){
						if(data.date != null){
							int count = 0;
							for( ChatMsgReadInfo info : mMsgReadInfo ){
								if(data.date.getTime() <= info.date.getTime() && info.userId != PreferenceMgr.getInstance(mContext).getUserId()){
									count++;
								}
							}
							
							if(count > 0){
								readMark.setVisibility(View.VISIBLE);
								readMark.setText(mContext.getResources().getString(R.string.im_chat_mark_read) + " " + count);
							}else{
								readMark.setVisibility(View.INVISIBLE);
							}
							
						}
					}else if(mMsgReadInfo.size() == 1){
						ChatMsgReadInfo info = mMsgReadInfo.get(0);
						
						if(data.date != null){
							if(data.date.getTime() <= info.date.getTime()){
								readMark.setVisibility(View.VISIBLE);
							}else{
								readMark.setVisibility(View.INVISIBLE);
							}
						}else{
							readMark.setVisibility(View.INVISIBLE);
						}
					}
				}
			}
		}
	}
	
	/*Official*/
	private class ImageViewOfficalHolder extends ChatViewHolder<ImageMessageData> implements OnClickListener{
	    private static final int ID_RECEIVE_MSG = R.id.id_chat_row_receive_dock;
	    private static final int ID_RECEIVE_IMAGE = R.id.id_chat_row_receive_image;
	    private static final int ID_RECEIVE_TIME = R.id.id_chat_row_receive_time;
	    private static final int ID_DOWNLOAD = R.id.id_chat_row_receive_download;
	    private static final int ID_DATE_START_TAG = R.id.id_row_chat_date_tag;

	    public RelativeLayout recieveDock = null;
	    public TextView receiveTime = null;
	    public ImageView receiveImage = null;
	    public TextView receiveDownload = null;
	    public TextView dateStartTag = null;

	    /**
	     * This holder handles the clicks of both views: a tap on the image opens the preview
	     * dialog, and a tap on the download label saves the full file.
	     */
	    public ImageViewOfficalHolder(View view) {
	        recieveDock = (RelativeLayout) view.findViewById(ID_RECEIVE_MSG);
	        receiveImage = (ImageView) view.findViewById(ID_RECEIVE_IMAGE);
	        receiveTime = (TextView) view.findViewById(ID_RECEIVE_TIME);
	        receiveDownload = (TextView) view.findViewById(ID_DOWNLOAD);
	        dateStartTag = (TextView) view.findViewById(ID_DATE_START_TAG);

	        receiveImage.setOnClickListener(this);
	        receiveDownload.setOnClickListener(this);
	    }

	    /**
	     * The message bound last. The click handlers read it, so they act on whatever message the
	     * row shows when it is tapped.
	     */
	    ImageMessageData mMessageData;
	    @Override
	    public void updateData(ImageMessageData data,int position) {
	        Log.d("testQQ","ImageViewHolder updateData = " + position);
	        if(data.isDateStart){
	            dateStartTag.setVisibility(View.VISIBLE);
	            dateStartTag.setText(ResourceCenter.getInstance().getDivideDate(data.date));
	        }else{
	            dateStartTag.setVisibility(View.GONE);
	        }

	        // The old bitmap is cleared and the tag is set to the new message id before loading,
	        // so a response for the row's previous message fails the tag check and is dropped.
	        receiveImage.setImageDrawable(null);
	        mMessageData = data;

	        PreferenceMgr.getInstance(mContext).getUserId();
	       
	        int width = ResourceCenter.getInstance().getScreenWidth() ;
            int height = ResourceCenter.getInstance().getScreenHeight();
            receiveImage.setTag(data.messageId);
            loadReceiveImageOffical(data, receiveImage, width, height);
            receiveTime.setText(ResourceCenter.getInstance().filterDate(data.date));
            recieveDock.setVisibility(View.VISIBLE);
    
	    }
	    
        /**
         * The dialog is shown and the preview cleared before loading, so the preview never shows
         * another message's picture. Without a local path, the full image at fileLink is fetched
         * through mImageLoader at no more than screen size. Errors leave the preview empty.
         */
        private void showImageDialog(){
            if(mImageDialog == null){
                View view = mInflater.inflate(R.layout.widget_chat_image_preview_dialog, null);
                mImagePreview = (ImageView) view.findViewById(R.id.image);
                mImageDialog  = EECDialogFactory.createDialog(mContext, view);
            }
            mImagePreview.setImageDrawable(null);
            mImageDialog.show();
            int width = ResourceCenter.getInstance().getScreenWidth();
            int height = ResourceCenter.getInstance().getScreenHeight();
            mImagePreview.setTag(mMessageData.messageId);
            String filePath = mMessageData.filePath;
            if(filePath == null){
                mImageLoader.get(mMessageData.fileLink, new ImageListener() {
                    
                    @Override
                    public void onResponse(ImageContainer container, boolean arg1) {
                        if(container.getBitmap() != null){
                            WeakReference<Bitmap> weakBitmap = new WeakReference<Bitmap>(container.getBitmap());
                            mImagePreview.setImageBitmap(weakBitmap.get());
                        }
                    }
                    
                    @Override
                    public void onErrorResponse(VolleyError arg0) {
                    }
                },width ,height);

                return;
            }
            
            // A local file is decoded at no more than screen size. If the file is gone or decoding
            // throws, the image is loaded from fileLink instead.
            try{
                // The local file is decoded right here, on the thread handling the click, not on
                // mExecutor.
                if(new File(filePath).exists()){
                    WeakReference<Bitmap> weakBitmap = new WeakReference<Bitmap>(ImageUtil.getInstace().decodeSampledBitmapFromFile(mMessageData.filePath, width, height));
                    mImagePreview.setImageBitmap(weakBitmap.get());
                }else{
                    mImageLoader.get(mMessageData.fileLink, new ImageListener() {
                        
                        @Override
                        public void onResponse(ImageContainer container, boolean arg1) {
                            if(container.getBitmap() != null){
                                WeakReference<Bitmap> weakBitmap = new WeakReference<Bitmap>(container.getBitmap());
                                mImagePreview.setImageBitmap(weakBitmap.get());
                            }
                        }
                        
                        @Override
                        public void onErrorResponse(VolleyError arg0) {
                        }
                    },width ,height);
                }
            }catch(Exception e){
                mImageLoader.get(mMessageData.fileLink, new ImageListener() {
                    
                    @Override
                    public void onResponse(ImageContainer container, boolean arg1) {
                        if(container.getBitmap() != null){
                            WeakReference<Bitmap> weakBitmap = new WeakReference<Bitmap>(container.getBitmap());
                            mImagePreview.setImageBitmap(weakBitmap.get());
                        }
                    }
                    
                    @Override
                    public void onErrorResponse(VolleyError arg0) {
                    }
                },width ,height);
            }
        }
        
        /**
         * A successful download records the local path for this room and message and also writes
         * it into the message object, so the next preview of this row decodes the local file
         * instead of fetching fileLink. Failures are silent after the first toast.
         */
        private void handleDownloadImage(){
            Toast.makeText(mContext, mContext.getResources().getString(R.string.im_download_image_now), Toast.LENGTH_SHORT).show();
            FileHelper.getInstance().downLoadFile(mMessageData.fileLink,mMessageData.fileName,new FileHelper.IDownLoadFileCallback() {
                
                @Override
                public void onDownLoadOK(String filePath) {
                    
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.im_download_image_success), Toast.LENGTH_SHORT).show();

                    FileHelper.getInstance().saveChatRoomFilePath(mMessageData.chatRoomId, mMessageData.messageId, filePath);
                    mMessageData.filePath = filePath;

                }
                
                @Override
                public void onDownLoadError(VolleyError error) {
                    
                }
            });
        }

        @Override
        public void onClick(View v) {
            // Dispatches on the clicked view's id, so one listener serves both the image and the
            // download label.
            switch(v.getId()){
                case R.id.id_chat_row_receive_image:
                    showImageDialog();
                    break;
                case R.id.id_chat_row_receive_download:
                    handleDownloadImage();
                    break;
            }            
        }
	}
	
	/**
	 * Handles both sides of a normal image row. Images on the send side can come from the local
	 * file while the message is unsent, and from the server snapshot once the message has a date.
	 */
	private class ImageViewHolder extends ChatViewHolder<ImageMessageData> implements OnClickListener{

		private static final int ID_RECEIVE_MSG_DOCK = R.id.id_chat_row_receive_dock;
		private static final int ID_SENDER_MSG_DOCK = R.id.id_chat_row_send_dock;
		
		private static final int ID_RECEIVE_AVATAR = R.id.id_chat_row_receive_avatar;
		private static final int ID_RECEIVE_IMAGE = R.id.id_chat_row_receive_image;
		private static final int ID_SEND_IMAGE  = R.id.id_chat_row_send_image;
		private static final int ID_RECEIVE_USER_NAME = R.id.id_chat_row_receive_user_name;
		private static final int ID_RECEIVE_TIME = R.id.id_chat_row_receive_time;
		private static final int ID_SEND_TIME = R.id.id_chat_row_send_time;
		private static final int ID_READ_MARK = R.id.id_chat_row_read_marker;
		private static final int ID_DOWNLOAD = R.id.id_chat_row_receive_download;
		private static final int ID_DATE_START_TAG = R.id.id_row_chat_date_tag;
		private static final int ID_PROGRESSBAR = R.id.id_chat_row_send_image_progressbar;
		
		public RelativeLayout sendDock = null;
		public RelativeLayout recieveDock = null;
		
		public CircularImageView receiveAvatar = null;
		public TextView receiveUserName = null;
		public TextView receiveTime = null;
		public TextView sendTime = null;
		public ImageView receiveImage = null;
		public ImageView sendImage = null;
		public TextView readMark = null;
		public TextView receiveDownload = null;
		public ProgressBar sendProgressbar = null;
		public TextView dateStartTag = null;

		/**
		 * Both images start as squares a quarter of the screen width, 270 on a 1080 screen.
		 * changeImageContainnerSize later replaces the size with one matching the loaded bitmap's
		 * aspect ratio.
		 */
		public ImageViewHolder(View view) {
			sendDock = (RelativeLayout) view.findViewById(ID_SENDER_MSG_DOCK);
			recieveDock = (RelativeLayout) view.findViewById(ID_RECEIVE_MSG_DOCK);
			
			receiveAvatar = (CircularImageView) view.findViewById(ID_RECEIVE_AVATAR);
			receiveImage = (ImageView) view.findViewById(ID_RECEIVE_IMAGE);
			sendImage = (ImageView) view.findViewById(ID_SEND_IMAGE);
			receiveUserName = (TextView) view.findViewById(ID_RECEIVE_USER_NAME);
			receiveTime = (TextView) view.findViewById(ID_RECEIVE_TIME);
			sendTime = (TextView) view.findViewById(ID_SEND_TIME);
			readMark = (TextView) view.findViewById(ID_READ_MARK);
			receiveDownload = (TextView) view.findViewById(ID_DOWNLOAD);
			sendProgressbar = (ProgressBar) view.findViewById(ID_PROGRESSBAR);
			dateStartTag = (TextView) view.findViewById(ID_DATE_START_TAG);
		
			sendImage.setOnClickListener(this);
			receiveImage.setOnClickListener(this);
			receiveDownload.setOnClickListener(this);
			
			RelativeLayout.LayoutParams para = (RelativeLayout.LayoutParams)receiveImage.getLayoutParams();
			para.width = ResourceCenter.getInstance().getScreenWidth() / 4;
			para.height = ResourceCenter.getInstance().getScreenWidth() / 4;
			
			para = (RelativeLayout.LayoutParams)sendImage.getLayoutParams();
			para.width = ResourceCenter.getInstance().getScreenWidth() / 4;
			para.height = ResourceCenter.getInstance().getScreenWidth() /  4;
		}
		
		ImageMessageData mMessageData;
		@Override
		public void updateData(ImageMessageData data,int position) {
			Log.d("testQQ","ImageViewHolder updateData = " + position);
			if(data.isDateStart){
				dateStartTag.setVisibility(View.VISIBLE);
				dateStartTag.setText(ResourceCenter.getInstance().getDivideDate(data.date));
			}else{
				dateStartTag.setVisibility(View.GONE);
			}
			
			readMark.setVisibility(View.INVISIBLE);
			receiveImage.setImageDrawable(null);
			mMessageData = data;

			int selfId = PreferenceMgr.getInstance(mContext).getUserId();
			// Received images get the message id as their tag before the load, so loadReceiveImage
			// can drop a response meant for the row's previous message.
			if(data.senderId != selfId){
				int width = ResourceCenter.getInstance().getScreenWidth() / 4;
				int height = ResourceCenter.getInstance().getScreenHeight() / 4;
				receiveImage.setTag(data.messageId);
				loadReceiveImage(data, receiveImage, width, height);
				
				if(mAvatarMap.get(data.senderId) != null){
					WeakReference<Drawable> weakDrawable = new WeakReference<Drawable>(mAvatarMap.get(data.senderId));
					receiveAvatar.setImageDrawable(weakDrawable.get());
				}else{
					receiveAvatar.setImageResource(R.drawable.icon_friends);
				}
				
				// In official mode the avatar view is hidden and the name made invisible; the
				// official avatar, or the default icon, is still set on the hidden view.
				if(isOfficialMode){
					receiveAvatar.setVisibility(View.GONE);
					if(mAvatarMap.get(-1) != null){
						WeakReference<Drawable> weakDrawable = new WeakReference<Drawable>(mAvatarMap.get(-1));
						receiveAvatar.setImageDrawable(weakDrawable.get());
					}else{
						receiveAvatar.setImageResource(R.drawable.icon_friends);
					}
							
					receiveUserName.setVisibility(View.INVISIBLE);
				}
				else{
					DataService.getInstance(mContext).getUserInfoFromCache(data.senderId,new GetUserInfoFromCacheCallback() {
						
						@Override
						public void onGetUserInfoFromCacheOK(User user) {
							receiveUserName.setText(user.name);
						}
						
						@Override
						public void onGetUserInfoFromError(int errType,EECError error) {
						}
					});	
				}
				
				receiveTime.setText(ResourceCenter.getInstance().filterDate(data.date));
				sendDock.setVisibility(View.GONE);
				recieveDock.setVisibility(View.VISIBLE);
				
			}else{
				
				int width = ResourceCenter.getInstance().getScreenWidth() / 4;
				int height = ResourceCenter.getInstance().getScreenHeight() / 4;
				sendDock.setVisibility(View.VISIBLE);
				sendImage.setVisibility(View.VISIBLE);
				recieveDock.setVisibility(View.GONE);

				sendTime.setText(ResourceCenter.getInstance().filterDate(data.date));
				
				// Here the tag is set only when it is empty. The unsent branches below overwrite
				// it with this message's id before decoding, so the decode callback's comparison
				// matches this message.
				try{
				    if(sendImage.getTag() == null){
	                    sendImage.setTag(data.messageId);
	                }
				}catch(NullPointerException e){
                    sendImage.setTag(data.messageId);
                }

				// A null date means the message is not on the server yet: the progress bar is
				// shown and the local file is decoded. A dated message hides the bar and loads the
				// server snapshot. All of this sits inside the read-info check, so sent images
				// load only after setChatReadInfo has been called, even with an empty list.
				if(mMsgReadInfo != null){
					if(mMsgReadInfo.size() > 1){
					
						if(data.date != null){
							sendProgressbar.setVisibility(View.INVISIBLE);
							loadSendImage(data, sendImage, width, height);
							int count = 0;
							for( ChatMsgReadInfo info : mMsgReadInfo ){
								if(data.date.getTime() <= info.date.getTime() && info.userId != PreferenceMgr.getInstance(mContext).getUserId()){
									count++;
								}
							}
							
							if(count > 0){
								readMark.setVisibility(View.VISIBLE);
								readMark.setText(mContext.getResources().getString(R.string.im_chat_mark_read) + " " + count);
							}else{
								readMark.setVisibility(View.INVISIBLE);
							}
							
						}else{
							sendImage.setTag(data.messageId);
							sendProgressbar.setVisibility(View.VISIBLE);
							preloadImageWhenMessageSending(data, sendImage, width, height);
						}
					}else if(mMsgReadInfo.size() == 1){
						ChatMsgReadInfo info = mMsgReadInfo.get(0);
						
						if(data.date != null){
							sendProgressbar.setVisibility(View.INVISIBLE);
							loadSendImage(data, sendImage, width, height);
							
							if(data.date.getTime() <= info.date.getTime()){
								readMark.setVisibility(View.VISIBLE);
							}else{
								readMark.setVisibility(View.INVISIBLE);
							}
						}else{
							sendImage.setTag(data.messageId);
							sendProgressbar.setVisibility(View.VISIBLE);
							preloadImageWhenMessageSending(data, sendImage, width, height);

							readMark.setVisibility(View.INVISIBLE);
						}
					}
					else if(mMsgReadInfo.size() == 0){

						if(data.date != null){
							sendProgressbar.setVisibility(View.INVISIBLE);
							loadSendImage(data, sendImage, width, height);
						}else{
							sendImage.setTag(data.messageId);
							sendProgressbar.setVisibility(View.VISIBLE);
							preloadImageWhenMessageSending(data, sendImage, width, height);

							readMark.setVisibility(View.INVISIBLE);
						}
					}
				}
			}
		}
		
		/**
		 * Same flow as the official holder's preview. The preview tag is set to the message id,
		 * but nothing here compares it.
		 */
		private void showImageDialog(){
			if(mImageDialog == null){
				View view = mInflater.inflate(R.layout.widget_chat_image_preview_dialog, null);
				mImagePreview = (ImageView) view.findViewById(R.id.image);
				mImageDialog  = EECDialogFactory.createDialog(mContext, view);
			}
			mImagePreview.setImageDrawable(null);
			mImageDialog.show();
			int width = ResourceCenter.getInstance().getScreenWidth();
			int height = ResourceCenter.getInstance().getScreenHeight();
			mImagePreview.setTag(mMessageData.messageId);
			String filePath = mMessageData.filePath;
			if(filePath == null){
				mImageLoader.get(mMessageData.fileLink, new ImageListener() {
					
					@Override
					public void onResponse(ImageContainer container, boolean arg1) {
						if(container.getBitmap() != null){
							WeakReference<Bitmap> weakBitmap = new WeakReference<Bitmap>(container.getBitmap());
							mImagePreview.setImageBitmap(weakBitmap.get());
						}
					}
					
					@Override
					public void onErrorResponse(VolleyError arg0) {
					}
				},width ,height);

				return;
			}
			
			try{
				if(new File(filePath).exists()){
					// A synchronous decode capped at screen size. A missing file or an exception
					// falls back to fetching fileLink.
					WeakReference<Bitmap> weakBitmap = new WeakReference<Bitmap>(ImageUtil.getInstace().decodeSampledBitmapFromFile(mMessageData.filePath, width, height));
					mImagePreview.setImageBitmap(weakBitmap.get());
				}else{
					mImageLoader.get(mMessageData.fileLink, new ImageListener() {
						
						@Override
						public void onResponse(ImageContainer container, boolean arg1) {
							if(container.getBitmap() != null){
								WeakReference<Bitmap> weakBitmap = new WeakReference<Bitmap>(container.getBitmap());
								mImagePreview.setImageBitmap(weakBitmap.get());
							}
						}
						
						@Override
						public void onErrorResponse(VolleyError arg0) {
						}
					},width ,height);
				}
			}catch(Exception e){
				mImageLoader.get(mMessageData.fileLink, new ImageListener() {
					
					@Override
					public void onResponse(ImageContainer container, boolean arg1) {
						if(container.getBitmap() != null){
							WeakReference<Bitmap> weakBitmap = new WeakReference<Bitmap>(container.getBitmap());
							mImagePreview.setImageBitmap(weakBitmap.get());
						}
					}
					
					@Override
					public void onErrorResponse(VolleyError arg0) {
					}
				},width ,height);
			}
		}
		
		/**
		 * The same download flow as the official holder. On success the message object gets the
		 * local path, which showImageDialog then prefers.
		 */
		private void handleDownloadImage(){
		    Toast.makeText(mContext, mContext.getResources().getString(R.string.im_download_image_now), Toast.LENGTH_SHORT).show();
		    FileHelper.getInstance().downLoadFile(mMessageData.fileLink,mMessageData.fileName,new FileHelper.IDownLoadFileCallback() {
                
                @Override
                public void onDownLoadOK(String filePath) {
                    
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.im_download_image_success), Toast.LENGTH_SHORT).show();

                    FileHelper.getInstance().saveChatRoomFilePath(mMessageData.chatRoomId, mMessageData.messageId, filePath);
                    mMessageData.filePath = filePath;

                }
                
                @Override
                public void onDownLoadError(VolleyError error) {
                    
                }
            });
		}

		@Override
		public void onClick(View v) {
			// A tap on either the sent or the received image opens the preview. Only the receive
			// side has a download label.
			switch(v.getId()){
				case R.id.id_chat_row_send_image:
				case R.id.id_chat_row_receive_image:
					showImageDialog();
					break;
				case R.id.id_chat_row_receive_download:
					handleDownloadImage();
					break;
			}
		}
	}

	private class AddUserHolder extends ChatViewHolder<AddUserMessageData> {
		
		public TextView mAddUserHint = null;
		private static final int ID_ADD_USER_HINT = R.id.id_row_chat_add_user_hint;
		
		public AddUserHolder(View view) {			
			mAddUserHint = (TextView) view.findViewById(ID_ADD_USER_HINT);
		}

		/**
		 * The current user appears as the localized "myself" text right away. Every other id is
		 * resolved through the user-info cache, so names appear in the order the callbacks arrive,
		 * not in list order. Comparing the tag by identity with this message keeps a late callback
		 * from writing into a row that now shows another message.
		 */
		@Override
		public void updateData(AddUserMessageData data,int position) {
			int selfId = PreferenceMgr.getInstance(mContext).getUserId();
			// Names are collected through cache callbacks, and the hint is shown again as each
			// later name arrives.
			final List<String> userNames = new ArrayList<String>();
			String hint = "";
			mAddUserHint.setTag(data);
					
			for( int i = 0; i < data.addUsers.size(); i++){	
				int row = data.addUsers.get(i);
				if(row != selfId){
					DataService.getInstance(mContext).getUserInfoFromCache(row ,new GetUserInfoFromCacheCallback() {
						
						@Override
						public void onGetUserInfoFromCacheOK(User user) {
							if(user != null){
								userNames.add(user.name);
								if(mAddUserHint.getTag() == data){
									mAddUserHint.setText(TextUtils.join(",", userNames) + mContext.getResources().getString(R.string.enter_group_chat_room));
								}
							}
						}
						
						@Override
						public void onGetUserInfoFromError(int errType,EECError error) {
								
						}
					});
				}else{
					userNames.add(mContext.getResources().getString(R.string.gen_my_self));
				}
			}
			
			// Joins the names gathered so far with commas, the same result as TextUtils.join. For
			// example, a list with only the current user gives the "myself" text followed by the
			// entered-room text. Names resolved later replace this through the callbacks.
			for(int i = 0; i < userNames.size(); i++){	
				if(i == 0){
					hint += userNames.get(i).toString();
				}else{
					hint = hint + "," + userNames.get(i);
				}
			}
			
			hint += mContext.getResources().getString(R.string.enter_group_chat_room);
			mAddUserHint.setText(hint);
		}
	}
	
	private class FileViewHolder extends ChatViewHolder<FileMessageData> implements OnClickListener{
		
		private static final int ID_RECEIVE_MSG_DOCK = R.id.id_chat_row_receive_dock;
		private static final int ID_SENDER_MSG_DOCK = R.id.id_chat_row_send_dock;
		
		private static final int ID_RECEIVE_AVATAR = R.id.id_chat_row_receive_avatar;
		private static final int ID_RECEIVE_IMAGE = R.id.id_chat_row_receive_image;
		private static final int ID_SEND_IMAGE  = R.id.id_chat_row_send_image;
		private static final int ID_RECEIVE_USER_NAME = R.id.id_chat_row_receive_user_name;
		private static final int ID_RECEIVE_TIME = R.id.id_chat_row_receive_time;
		private static final int ID_SEND_TIME = R.id.id_chat_row_send_time;
		private static final int ID_DOWNLOAD_RECIEVE_TIME = R.id.id_chat_row_receive_download;
		private static final int ID_DOWNLOAD_SEND_TIME = R.id.id_chat_row_send_download;

		private static final int ID_READ_MARK = R.id.id_chat_row_read_marker;
		
		public RelativeLayout sendDock = null;
		public RelativeLayout recieveDock = null;
		public CircularImageView receiveAvatar = null;
		public TextView receiveUserName = null;
		public TextView receiveTime = null;
		public TextView sendTime = null;
		public ImageView receiveImage = null;
		public ImageView sendImage = null;
		public TextView recieveBtn = null;
		public TextView sendBtn = null;
		public TextView readMark = null;
		
		/**
		 * All four clickable views lead to handleDownloadFile. The icons are squares a third of
		 * the screen width, and their parents must be RelativeLayouts.
		 */
		public FileViewHolder(View view) {
			sendDock = (RelativeLayout) view.findViewById(ID_SENDER_MSG_DOCK);
			recieveDock = (RelativeLayout) view.findViewById(ID_RECEIVE_MSG_DOCK);
			
			receiveAvatar = (CircularImageView) view.findViewById(ID_RECEIVE_AVATAR);
			receiveImage = (ImageView) view.findViewById(ID_RECEIVE_IMAGE);
			sendImage = (ImageView) view.findViewById(ID_SEND_IMAGE);
			receiveUserName = (TextView) view.findViewById(ID_RECEIVE_USER_NAME);
			receiveTime = (TextView) view.findViewById(ID_RECEIVE_TIME);
			sendTime = (TextView) view.findViewById(ID_SEND_TIME);
			recieveBtn = (TextView) view.findViewById(ID_DOWNLOAD_RECIEVE_TIME);
			sendBtn = (TextView) view.findViewById(ID_DOWNLOAD_SEND_TIME);
			readMark = (TextView) view.findViewById(ID_READ_MARK);
			
			sendImage.setOnClickListener(this);
			receiveImage.setOnClickListener(this);
			recieveBtn.setOnClickListener(this);
			sendBtn.setOnClickListener(this);

			RelativeLayout.LayoutParams para = (RelativeLayout.LayoutParams)receiveImage.getLayoutParams();
			para.width = ResourceCenter.getInstance().getScreenWidth() / 3;
			para.height = ResourceCenter.getInstance().getScreenWidth() / 3;
			
			para = (RelativeLayout.LayoutParams)sendImage.getLayoutParams();
			para.width = ResourceCenter.getInstance().getScreenWidth() / 3;
			para.height = ResourceCenter.getInstance().getScreenWidth() /  3;
		}
		
		
		FileMessageData mMessageData;
		@Override
		public void updateData(FileMessageData data,int position) {
			// Kept so the click handlers act on the file this row shows now. Unlike the other
			// rows, file rows have no date divider.
			mMessageData = data;
			int selfId = PreferenceMgr.getInstance(mContext).getUserId();
			if(data.senderId != selfId){
				
				if(mAvatarMap.get(data.senderId) != null){
					WeakReference<Drawable> weakDrawable = new WeakReference<Drawable>(mAvatarMap.get(data.senderId));
					receiveAvatar.setImageDrawable(weakDrawable.get());	
				}else{
					receiveAvatar.setImageResource(R.drawable.icon_friends);
				}
				
				
				if(isOfficialMode){
					receiveAvatar.setVisibility(View.GONE);
					
					if(mAvatarMap.get(-1) != null){
						WeakReference<Drawable> weakDrawable = new WeakReference<Drawable>(mAvatarMap.get(-1));
						receiveAvatar.setImageDrawable(weakDrawable.get());
					}
					
					receiveUserName.setVisibility(View.INVISIBLE);
				}
				else{
					DataService.getInstance(mContext).getUserInfoFromCache(data.senderId ,new GetUserInfoFromCacheCallback() {
						
						@Override
						public void onGetUserInfoFromCacheOK(User user) {
							receiveUserName.setText(user.name);
						}
						
						@Override
						public void onGetUserInfoFromError(int errType,EECError error) {
						}
					});	
				}
				
				receiveTime.setText(ResourceCenter.getInstance().filterDate(data.date));
				sendDock.setVisibility(View.GONE);
				recieveDock.setVisibility(View.VISIBLE);
				
			}else{
				sendDock.setVisibility(View.VISIBLE);
				recieveDock.setVisibility(View.GONE);
				sendTime.setText(ResourceCenter.getInstance().filterDate(data.date));
				// Same read-marker rule as text and emoji rows.
				if(mMsgReadInfo != null){
					if(mMsgReadInfo.size() > 1){
						if(data.date != null){
							int count = 0;
							for( ChatMsgReadInfo info : mMsgReadInfo ){
								if(data.date.getTime() <= info.date.getTime() && info.userId != PreferenceMgr.getInstance(mContext).getUserId()){
									count++;
								}
							}
							
							if(count > 0){
								readMark.setVisibility(View.VISIBLE);
								readMark.setText(mContext.getResources().getString(R.string.im_chat_mark_read) + " " + count);
							}else{
								readMark.setVisibility(View.INVISIBLE);
							}
							
						}
					}else if(mMsgReadInfo.size() == 1){
						ChatMsgReadInfo info = mMsgReadInfo.get(0);
						
						if(data.date != null){
							if(data.date.getTime() <= info.date.getTime()){
								readMark.setVisibility(View.VISIBLE);
							}else{
								readMark.setVisibility(View.INVISIBLE);
							}
						}else{
							readMark.setVisibility(View.INVISIBLE);
						}
					}
				}
			}
		}
		
		
		@Override
		public void onClick(View v) {
			// Every tap on a file row, on either side, leads to the same download-or-open action.
			switch(v.getId()){
				case R.id.id_chat_row_receive_image:
				case R.id.id_chat_row_receive_download:
				case R.id.id_chat_row_send_image:
				case R.id.id_chat_row_send_download:
					handleDownloadFile();
					break;
			}
		}
		
		/**
		 * Without a recorded local path the file is downloaded first. The path is then saved for
		 * this room and message, copied into the message, and the file is opened. An existing path
		 * is opened directly, with no download.
		 */
		private void handleDownloadFile(){
			String localPath = mMessageData.filePath;
			if(localPath == null){
				FileHelper.getInstance().downLoadFile(mMessageData.fileLink, mMessageData.fileName, new FileHelper.IDownLoadFileCallback() {
					
					@Override
					public void onDownLoadOK(String filePath) {
						FileHelper.getInstance().saveChatRoomFilePath(mMessageData.chatRoomId, mMessageData.messageId, filePath);
						mMessageData.filePath = filePath;
						previewFile(filePath);
					}
					
					@Override
					public void onDownLoadError(VolleyError error) {
					}
				});
			}else{
				previewFile(localPath);
			}
		}

		private String fileExt(String url) {
			if (url.indexOf("?") > -1) {
				url = url.substring(0, url.indexOf("?"));
			}
			if (url.lastIndexOf(".") == -1) {
				return null;
			} else {
				String ext = url.substring(url.lastIndexOf(".") + 1);
				if (ext.indexOf("%") > -1) {
					ext = ext.substring(0, ext.indexOf("%"));
				}
				if (ext.indexOf("/") > -1) {
					ext = ext.substring(0, ext.indexOf("/"));
				}
				return ext.toLowerCase();
			}
		}

		/**
		 * The MIME type comes from the extension of the file URI, and stays null when the
		 * extension is unknown. FLAG_ACTIVITY_NEW_TASK is set because mContext is started from
		 * directly and may not be an Activity. If no installed app handles the intent, the failure
		 * is only logged.
		 */
		private void previewFile(String localPath) {		
			String extension = null;
			String mimetype = null;

			MimeTypeMap.getSingleton();
			Intent targetIntent = new Intent(Intent.ACTION_VIEW);
			File newfile = new File(localPath);
			Uri uri = Uri.fromFile(newfile);
			extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
			if (extension != null) {
				mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			}
			Log.d("test","filePath = " + localPath + ",  mimeType = " + mimetype);
			targetIntent.setDataAndType(Uri.fromFile(newfile), mimetype);
			targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				mContext.startActivity(targetIntent);
			} catch (ActivityNotFoundException e) {
				Log.d("test"," No handler for this type of file ");
			}
		}	
	}

	
	/**
	 * mAddUserHint here holds the remove-user hint view. Until the callback answers, a reused row
	 * keeps its earlier text.
	 */
	private class RemoveUserHolder extends ChatViewHolder<RemoveUserMessageData> {
		
		private static final int ID_REMOVE_USER_HINT = R.id.id_row_chat_remove_user_hint;
		public TextView mAddUserHint = null;
		
		public RemoveUserHolder(View view) {			
			mAddUserHint = (TextView) view.findViewById(ID_REMOVE_USER_HINT);
		}

		@Override
		public void updateData(RemoveUserMessageData data,int position) {
			// On success the hint is the user's name followed by the left-room text. On error it
			// is the left-room text alone. A null user changes nothing.
			DataService.getInstance(mContext).getUserInfoFromCache(data.removeUser ,new GetUserInfoFromCacheCallback() {
				
				@Override
				public void onGetUserInfoFromCacheOK(User user) {
					if(user != null){
						String hint = "";
						hint = user.name + mContext.getResources().getString(R.string.leave_group_chat_room);
						mAddUserHint.setText(hint);
					}
				}
				
				@Override
				public void onGetUserInfoFromError(int errType,EECError error) {
					String hint = "";
					hint += mContext.getResources().getString(R.string.leave_group_chat_room);
					mAddUserHint.setText(hint);
				}
			});
		}
	}

	/**
	 * Used for any message type without its own layout. It binds nothing, so such rows show the
	 * text layout as inflated.
	 */
	private class DefaultChatViewHolder extends ChatViewHolder<MessageData> {

		@Override
		public void updateData(MessageData data,int position) {

		}
	}
}
