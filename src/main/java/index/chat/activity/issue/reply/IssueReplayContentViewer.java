/*
 * Full-screen screen that shows one issue reply passed in the launching intent: author, formatted
 * time, text, and a row of 60dp thumbnails for its image and YouTube attachments. onCreate reads
 * the reply and, when it is present, fills the text views and starts loading attachments. Each
 * loaded bitmap is added to the media dock through addMediaImage, in the order the responses
 * arrive. Tapping a thumbnail opens the image in a lazily built dialog or hands a short YouTube
 * link to a viewer intent. Image loads go through Volley's ImageLoader with a small BitmapLruCache
 * per loader.
 */
package index.chat.activity.issue.reply;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import index.chat.R;
import index.chat.base.EECFullScreenActivity;
import index.chat.base.UrlUtil;
import index.chat.data.issue.ArticleAttachData;
import index.chat.data.issue.AttachInfo;
import index.chat.data.issue.AttachType;
import index.chat.data.issue.IssueReplyItem;
import index.chat.dataAgent.core.VolleyRequestQueue;
import index.chat.widget.dialog.EECDialog;
import index.chat.widget.dialog.EECDialogFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class IssueReplayContentViewer extends EECFullScreenActivity {
	private static final int ID_REPLAY_CONTENT =R.id.id_issue_reply_viewer_reply_content_text;
	private static final int ID_MEDIA_DOCK = R.id.id_issue_reply_viewer_image_dock;
	private static final int ID_REPLY_AUTHOR = R.id.id_issue_reply_viewer_reply_author_name;
	private static final int ID_REPLAY_TIME = R.id.id_issue_reply_viewer_reply_time;
	private static final int ID_IMAGE_CLOSE_BTN = R.id.icon_close;
	private static final int ID_IAMGE_PLAY_ICON = R.id.id_image_play;
	
	/**
	 * Inflated by getContentView. initView reads every view from it, so getContentView must have
	 * run before onCreate reaches initView.
	 */
	private View mContentRootView = null;
	private IssueReplyItem mIssueReplyItem = null;
	
	private TextView mReplyAuthorName = null;
	private TextView mReplyTime = null;
	private TextView mReplyContent = null;
	private LinearLayout mMediaDock = null;
	private EECDialog mImageViewerDialog = null;
	private ArrayList<AttachInfo>	mOriAttatchList			= null;
	/**
	 * Collects one ArticleAttachData per recorded thumbnail and is filled only by addMediaImage.
	 */
	private ArrayList<ArticleAttachData> mMediaDataList = null;
			
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getExtras();
		// If the reply extra is missing, no views are bound and no attachments are loaded.
		mIssueReplyItem = (IssueReplyItem)bundle.getSerializable("com.index.ser.issue.issuereply");
		
		if(mIssueReplyItem != null) {
			initView();
			initAttatchs();
		}
	}
	
	
	private void initView() {
		mReplyAuthorName=(TextView)mContentRootView.findViewById(ID_REPLY_AUTHOR);
		mReplyTime = (TextView)mContentRootView.findViewById(ID_REPLAY_TIME);
		mReplyContent = (TextView)mContentRootView.findViewById(ID_REPLAY_CONTENT);
		mMediaDock = (LinearLayout)mContentRootView.findViewById(ID_MEDIA_DOCK);
		
		mReplyAuthorName.setText(mIssueReplyItem.issueReply.userName);
		mReplyContent.setText(mIssueReplyItem.issueReply.content);
		
		// The pattern prints 24-hour time followed by the AM/PM marker.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm aa");
		String timeText = formatter.format(mIssueReplyItem.issueReply.createTime);
		
		mReplyTime.setText(timeText);
	}
	
	private void initAttatchs() {
		mMediaDataList = new  ArrayList<ArticleAttachData>();
		mOriAttatchList = mIssueReplyItem.issueReply.attachs;
		
		RequestQueue queue = VolleyRequestQueue.getInstance(
				IssueReplayContentViewer.this).getRequestQueue();
		// One cache and loader serve all image attachments of this reply, holding up to five
		// bitmaps.
		BitmapLruCache cache = new BitmapLruCache();
		ImageLoader loader = new ImageLoader(queue, cache);

		// Only IMAGE and YOUTUBE attachments get thumbnails; other types are skipped.
		for (final AttachInfo attachInfo : mOriAttatchList) {
			if(attachInfo.type.equals(AttachType.IMAGE)) {
				String mediaUrl = attachInfo.url;
				String encodedUrl = UrlUtil.getInstance().refactorAndEncode(
						mediaUrl);
				// Requests use the re-encoded URL, but the tile keeps the raw attachment URL,
				// which showImageAttach encodes again when the tile is opened.
				loader.get(encodedUrl, new ImageLoader.ImageListener() {
					@Override
					public void onResponse(ImageLoader.ImageContainer response,
							boolean isImmediate) {
						Bitmap bmp = response.getBitmap();
						
						if(bmp != null) {

							addMediaImage(AttachType.IMAGE, attachInfo.url,bmp);
						}
					}

					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});
			}else if(attachInfo.type.equals(AttachType.YOUTUBE)) {
				handleLoadYoutubeThumbnail(AttachType.YOUTUBE, Uri.parse(attachInfo.url));
			}
		}
	}
	
	/**
	 * Builds one thumbnail tile tagged with its URL, so the click handler reads the target from
	 * the view. The close button is hidden here and only carries the ArticleAttachData as its tag.
	 */
	private void addMediaImage(final AttachType attachType, String thismediaUrl,Bitmap bmp) {
		ViewGroup container = (ViewGroup) getLayoutInflater().inflate(
				R.layout.layout_image_preview, null);
		ImageView closeBtn = (ImageView) container
				.findViewById(ID_IMAGE_CLOSE_BTN);
		ImageView imageView = (ImageView) container.findViewById(R.id.image_view);
		ImageView playIcon = (ImageView) container.findViewById(ID_IAMGE_PLAY_ICON);
		
		closeBtn.setVisibility(View.GONE);
		final String mediaUrl = thismediaUrl;
		
		container.setTag(mediaUrl);
		container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(attachType.equals(AttachType.YOUTUBE)) {
					String youtubeUrl = (String) v.getTag();
					startYoutubeAttach(youtubeUrl);
				}
				else {
					String url = (String) v.getTag();
					showImageAttach(url);
				}
			}
		});

		if (bmp != null) {
			imageView.setImageBitmap(bmp);
		}
		
		// An image is recorded in mMediaDataList only when MimeTypeMap finds an extension in its
		// URL; the tile is added to the dock either way.
		if(attachType.equals(AttachType.IMAGE)) {
			String fileExtension = MimeTypeMap.getFileExtensionFromUrl(thismediaUrl.toString());
				
				if(fileExtension != null) {
					playIcon.setVisibility(View.GONE);
					
					String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
							fileExtension);
				ArticleAttachData data = new ArticleAttachData(attachType,thismediaUrl.toString(),
						mimeType);
				closeBtn.setTag(data);
				mMediaDataList.add(data);
			}
		}else if(attachType.equals(AttachType.YOUTUBE)) {
			playIcon.setVisibility(View.VISIBLE);
			ArticleAttachData data = new ArticleAttachData(attachType,thismediaUrl.toString(),
					null);
			closeBtn.setTag(data);
			mMediaDataList.add(data);
		}

		// Converts 60dp to pixels for the tile size, e.g. 120 by 120 pixels at density 2.0.
		int sizeInDip = 60;
		int sizeInPixel = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, sizeInDip, this.getResources()
						.getDisplayMetrics());

		mMediaDock.addView(container, new ViewGroup.LayoutParams(sizeInPixel,
				sizeInPixel));
	}
	
	/**
	 * Only short-link hosts open. The last '/' segment is taken as the video id, so a path ending
	 * in /abc starts vnd.youtube:abc; other hosts do nothing.
	 */
	private void startYoutubeAttach(String url) {
		Uri youtubeUri = Uri.parse(url);
		if (youtubeUri.getHost().equals("youtu.be")) {
			String[] urlSegs = url.split("/");
			String videoID = urlSegs[urlSegs.length-1];
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:"
					+ videoID));
			startActivity(intent);
		}
	}
	
	/**
	 * Builds the viewer dialog on first use and starts loading the image; while the dialog exists,
	 * further taps just show it again. Dismissing it clears the image and drops the dialog, so the
	 * next tap builds a fresh one for the tapped URL.
	 */
	private void showImageAttach(String url) {
		if (mImageViewerDialog == null) {
			RequestQueue queue = VolleyRequestQueue.getInstance(this)
					.getRequestQueue();
			BitmapLruCache cache = new BitmapLruCache();
			ImageLoader loader = new ImageLoader(queue, cache);

			ViewGroup container = (ViewGroup) getLayoutInflater().inflate(
					R.layout.widget_issue_image_viewer_dialog, null);
			final ImageView imageView = (ImageView) container
					.findViewById(R.id.id_widget_issue_image_viewer_dialog_image);
			final ProgressBar progressBar = (ProgressBar) container
					.findViewById(R.id.id_widget_issue_image_viewer_dialog_progressbar);
			String encodedUrl = UrlUtil.getInstance().refactorAndEncode(url);
			loader.get(encodedUrl, new ImageLoader.ImageListener() {
				@Override
				public void onResponse(ImageLoader.ImageContainer response,
						boolean isImmediate) {
					if (response.getBitmap() != null) {
						imageView.setImageBitmap(response.getBitmap());
						// The spinner hides once a bitmap or an error arrives. A null bitmap, as
						// Volley delivers on the immediate callback for an uncached image, keeps
						// it running.
						progressBar.setVisibility(View.INVISIBLE);
					}
				}

				@Override
				public void onErrorResponse(VolleyError error) {
					Toast.makeText(
							mContext,
							mContext.getResources().getString(
									R.string.gen_load_image_error),
							Toast.LENGTH_SHORT).show();

					progressBar.setVisibility(View.INVISIBLE);
				}
			});
			String title = getResources().getString(R.string.issue_show_attachs);
			mImageViewerDialog = EECDialogFactory.createDialog(mContext,
					container, title);
			mImageViewerDialog.setCanceledOnTouchOutside(true);
			mImageViewerDialog
					.setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface paramDialogInterface) {
							if (mImageViewerDialog != null) {
								imageView.setImageBitmap(null);
								mImageViewerDialog = null;
								Runtime.getRuntime().gc();
							}
						}
					});
		}
		mImageViewerDialog.show();
	}
	
	/**
	 * Volley image cache backed by an LruCache that counts entries, not bytes, since sizeOf is not
	 * overridden, so it keeps the five most recently used bitmaps.
	 */
	private class BitmapLruCache implements ImageLoader.ImageCache {
		LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(5);

		public BitmapLruCache() {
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
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected View getContentView() {
		LayoutInflater inflater = getLayoutInflater();
		mContentRootView = inflater.inflate(R.layout.layout_issue_reply_viewer, null);
		
		return mContentRootView;
	}

	@Override
	protected String getEECTitle() {
		return mContext.getResources().getString(R.string.issue_reply_content);
	}
	
	/**
	 * Derives a thumbnail URL from a YouTube link: a watch link with v=abc and a short link with
	 * path /abc both map to the same vi/abc/1.jpg thumbnail path. Other hosts, and watch links
	 * without v, add no tile.
	 */
	private void handleLoadYoutubeThumbnail(final AttachType attachType, final Uri uri) {
		String host = uri.getHost();
		String path = uri.getPath();
		if (host.equals("www.youtube.com")) {
			if (path.equals("/watch")) {
				String youtubeId = uri.getQueryParameter("v");
				
				if (youtubeId != null) {
					String thumbnailUrl = "http://img.youtube.com/vi/"
							+ youtubeId + "/1.jpg";

					RequestQueue volleyQueue = VolleyRequestQueue.getInstance(
							this).getRequestQueue();
					
					// Each thumbnail request gets its own loader and cache, shared with nothing
					// else.
					ImageLoader loader = new ImageLoader(volleyQueue, new BitmapLruCache());
					
					loader.get(thumbnailUrl, new ImageLoader.ImageListener() {
						@Override
						public void onErrorResponse(VolleyError error) {

						}

						@Override
						public void onResponse(ImageLoader.ImageContainer response,
								boolean isImmediate) {
							Bitmap bmp = response.getBitmap();
							
							if(bmp != null) {
								// The tile keeps the original link as its tag, which
								// startYoutubeAttach later opens.
								addMediaImage(attachType, uri.toString(), bmp);
							}
						}
					});
				}
			}
		}
		
		if(host.equals("youtu.be") && path.split("/").length > 1) {
			String[] urlSegs = path.split("/");
			// For "/abc" split gives ["", "abc"], so index 1 is the id; an empty or bare "/" path has
			// no id and is skipped.
			String youtubeId = urlSegs[1];
			
			String thumbnailUrl = "http://img.youtube.com/vi/"
					+ youtubeId + "/1.jpg";

			RequestQueue volleyQueue = VolleyRequestQueue.getInstance(
					this).getRequestQueue();
			
			ImageLoader loader = new ImageLoader(volleyQueue, new BitmapLruCache());
			
			loader.get(thumbnailUrl, new ImageLoader.ImageListener() {
				@Override
				public void onErrorResponse(VolleyError error) {

				}

				@Override
				public void onResponse(ImageLoader.ImageContainer response,
						boolean isImmediate) {
					Bitmap bmp = response.getBitmap();
					
					if(bmp != null) {
						addMediaImage(attachType, uri.toString(), bmp);
					}
				}
			});
		}
	}
}
