/*
 * Shows one issue passed in the launching intent as a serialized IssueItem, putting its title,
 * category title and text into views from the layout that getContentView inflates. Each attachment
 * is then loaded in the background with Volley. Image attachments and YouTube thumbnails become 60
 * dp tiles in the media dock as their downloads finish, so tiles appear in completion order and
 * failed loads add none. Tapping a tile either opens a dialog that loads the full image or hands
 * the video id to an ACTION_VIEW intent with the vnd.youtube scheme.
 */
package index.chat.activity.issue.detail;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.LruCache;
import android.util.TypedValue;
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
import index.chat.data.issue.IssueItem;
import index.chat.dataAgent.core.VolleyRequestQueue;
import index.chat.widget.dialog.EECDialog;
import index.chat.widget.dialog.EECDialogFactory;

import java.util.ArrayList;

public class IssueContentViewerActivity extends EECFullScreenActivity {

    /**
     * Volley image cache backed by an LruCache whose default sizing counts entries, so it keeps at
     * most five bitmaps; each ImageLoader here gets its own instance, so no cache is shared
     * between loaders.
     */
    private class BitmapLruCache implements ImageLoader.ImageCache
    {
        LruCache<String, Bitmap> mCache;

        public BitmapLruCache() {
            mCache = new LruCache<>(5);
        }

        public Bitmap getBitmap(String url) {
            return mCache.get(url);
        }

        public void putBitmap(String url, Bitmap bitmap) {
            mCache.put(url, bitmap);
        }
    }

    /**
     * Assigned only by getContentView; initView looks every view up under it, so getContentView
     * must have run before onCreate reaches initView.
     */
    private View mContentRootView = null;

    //Define views
    private static final int ID_ISSUE_TITLE = R.id.id_issue_viewer_article_title_text;
    private static final int ID_ISSUE_CATEGORY = R.id.id_issue_viewer_article_category_text;
    private static final int ID_ISSUE_CONTENT = R.id.id_issue_viewer_article_text;
    private static final int ID_MEDIA_DOCK = R.id.id_issue_viewer_image_dock;
    private static final int ID_IMAGE_CLOSE_BTN = R.id.icon_close;
    private static final int ID_IAMGE_PLAY_ICON = R.id.id_image_play;

    private TextView mIssueTitle = null;
    private TextView mIssueCategory = null;
    private TextView mIssueContent = null;
    private LinearLayout mMediaDock = null;
    private EECDialog mImageViewerDialog = null;

    /**
     * Attachment records built by addMediaImage, one per tile that received a record, in load
     * completion order.
     */
    private ArrayList<ArticleAttachData> mMediaDataList;
    private ArrayList<AttachInfo> mOriAttatchList = null;

    private ViewGroup mImageViewerContentView = null;

    private IssueItem mIssueItem = null;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // The item travels under this fixed extra key; if it is absent, no view is filled and no
        // attachment is loaded.
        mIssueItem = (IssueItem)extras.getSerializable("com.index.ser.issue.item");
        if (mIssueItem != null) {
            initView();
            initAttatchs();
        }
    }

    private void initView() {
        mIssueTitle = (TextView)mContentRootView.findViewById(ID_ISSUE_TITLE);
        mIssueCategory = (TextView)mContentRootView.findViewById(ID_ISSUE_CATEGORY);
        mIssueContent = (TextView)mContentRootView.findViewById(ID_ISSUE_CONTENT);
        mMediaDock = (LinearLayout)mContentRootView.findViewById(ID_MEDIA_DOCK);

        mIssueTitle.setText(mIssueItem.title);
        mIssueContent.setText(mIssueItem.content);
        mIssueCategory.setText(mIssueItem.issueCategoryTitle);
    }

    private void initAttatchs() {
        mMediaDataList = new ArrayList<>();
        // Kept as the IssueItem's own list; each entry's type decides which loader handles it, and
        // entries of any other type are skipped.
        mOriAttatchList = mIssueItem.attachs;

        RequestQueue mQueue = VolleyRequestQueue.getInstance(this).getRequestQueue();
        ImageLoader mImgLoader = new ImageLoader(mQueue, new BitmapLruCache());

        if (mOriAttatchList.size() > 0) {
            for(AttachInfo info : mOriAttatchList) {
                // Image URLs pass through UrlUtil before loading, and the converted string also
                // becomes the tile's tag that the viewer dialog later loads; YouTube links below
                // use the raw URL.
                final String convertResult = UrlUtil.getInstance().refactorAndEncode(info.url);
                if (info.type.equals(AttachType.IMAGE)) {
                    mImgLoader.get(convertResult, new ImageLoader.ImageListener() {
                        // Volley's ImageLoader first calls back immediately with a null bitmap
                        // when the image is not cached, then again once it is loaded, so the null
                        // check drops the placeholder call.
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                            Bitmap bitmap = response.getBitmap();
                            if (bitmap != null) {
                                addMediaImage(AttachType.IMAGE, convertResult, bitmap);
                            }
                        }

                        // Failed image loads are ignored, so that attachment simply gets no tile.
                        public void onErrorResponse(VolleyError error) {

                        }
                    });
                } else if (info.type.equals(AttachType.YOUTUBE)) {
                    handleLoadYoutubeThumbnail(AttachType.YOUTUBE, Uri.parse(info.url));
                }
            }
        }
    }

    private void startYoutubeAttach(String url) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        String path = uri.getPath();

        if (host.equals("youtu.be")) {
            String[] strs = url.split("/");
            String id = strs[strs.length-1];
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("vnd.youtube:" + id)));
            return;
        }

        if (host.equals("www.youtube.com") && path.equals("/watch")) {
            // The long form carries the id in its v query parameter.
            String id = uri.getQueryParameter("v");
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("vnd.youtube:" + id)));
        }
    }

    /**
     * The dialog is built lazily and reused while it exists; its dismiss listener clears the
     * field, so the next tap builds a fresh dialog for the tapped URL. A call while the field is
     * still set shows the existing dialog and ignores url.
     */
    private void showImageAttach(String url) {

        if (mImageViewerDialog == null) {

            RequestQueue mQueue = VolleyRequestQueue.getInstance(this).getRequestQueue();
            ImageLoader mImageLoader = new ImageLoader(mQueue, new BitmapLruCache());

            ViewGroup contentView = (ViewGroup)getLayoutInflater().inflate(R.layout.widget_issue_image_viewer_dialog, null);
            final ImageView attachImageView = (ImageView)contentView.findViewById(R.id.id_widget_issue_image_viewer_dialog_image);
            final ProgressBar progressBar = (ProgressBar)contentView.findViewById(R.id.id_widget_issue_image_viewer_dialog_progressbar);

            mImageLoader.get(url, new ImageLoader.ImageListener() {
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    Bitmap bitmap = response.getBitmap();
                    // Skips the immediate null callback, so the progress bar stays visible until
                    // the real bitmap arrives.
                    if (bitmap != null) {
                        attachImageView.setImageBitmap(bitmap);
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                }

                public void onErrorResponse(VolleyError error) {
                    // On failure a toast is shown and the progress bar hidden, leaving the image
                    // view empty.
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.gen_load_image_error), Toast.LENGTH_SHORT).show();
                    progressBar.setVisibility(View.INVISIBLE);
                }
            });

            mImageViewerDialog =
                    EECDialogFactory.createDialog(mContext, contentView,
                            getResources().getString(R.string.issue_show_attachs));

            mImageViewerDialog.setCanceledOnTouchOutside(true);

            // Drops the bitmap from the view and clears the dialog reference, then requests a
            // garbage collection.
            mImageViewerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                public void onDismiss(DialogInterface dialog) {
                    if (mImageViewerDialog != null) {
                        attachImageView.setImageBitmap(null);
                        mImageViewerDialog = null;
                        Runtime.getRuntime().gc();
                    }
                }
            });
        }

        mImageViewerDialog.show();
    }

    /**
     * Builds one dock tile for an already loaded bitmap; the url is stored as the view tag so the
     * click handler can open it later.
     */
    private void addMediaImage(final AttachType attachType, String url, Bitmap bitmap) {
        ViewGroup containerView = (ViewGroup)getLayoutInflater().inflate(R.layout.layout_image_preview, null);
        ImageView closeBtn = (ImageView)containerView.findViewById(ID_IMAGE_CLOSE_BTN);
        ImageView mediaImage = (ImageView)containerView.findViewById(R.id.image_view);
        ImageView playIcon = (ImageView)containerView.findViewById(ID_IAMGE_PLAY_ICON);

        // The close button is hidden here, though it still carries the attachment record as its
        // tag.
        closeBtn.setVisibility(View.GONE);
        containerView.setTag(url);

        containerView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (attachType.equals(AttachType.YOUTUBE)) {
                    startYoutubeAttach((String)view.getTag());
                } else {
                    showImageAttach((String)view.getTag());
                }
            }
        });

        if (bitmap != null) {
            mediaImage.setImageBitmap(bitmap);
        }

        if (attachType.equals(AttachType.IMAGE)) {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(url.toString());
            // The play icon is hidden and a record added only when an extension is returned; the
            // tile is added to the dock in any case.
            if (fileExtension != null) {
                playIcon.setVisibility(View.GONE);
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
                ArticleAttachData data = new ArticleAttachData(attachType, url.toString(), mimeType);
                closeBtn.setTag(data);
                mMediaDataList.add(data);
            }
        } else if (attachType.equals(AttachType.YOUTUBE)){
            // YouTube tiles show the play icon and record no MIME type.
            playIcon.setVisibility(View.VISIBLE);
            ArticleAttachData data = new ArticleAttachData(attachType, url.toString(), null);
            closeBtn.setTag(data);
            mMediaDataList.add(data);
        }

        // 60 dp converted to pixels for the current screen, e.g. 120 px at a density of 2.0, used
        // for both sides of the tile.
        int width =
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());

        ViewGroup.LayoutParams params =
                new ViewGroup.LayoutParams(width, width);

        mMediaDock.addView(containerView, params);
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Also stores the inflated root in mContentRootView, which initView depends on.
     */
    @Override
    protected View getContentView() {
        mContentRootView = getLayoutInflater().inflate(R.layout.layout_issue_viewer, null);
        return mContentRootView;
    }

    @Override
    protected String getEECTitle() {
        return mContext.getResources().getString(R.string.issue_content);
    }

    /**
     * Extracts the video id from the two supported URL forms, fetches its thumbnail with a new
     * loader and, once a non-null bitmap arrives, adds a YouTube tile tagged with the original URI
     * string. A null host or path, a watch URL without v, any other host and failed downloads all
     * produce no tile.
     */
    private void handleLoadYoutubeThumbnail(final AttachType attachType, final Uri uri){
        String host = uri.getHost();
        String path = uri.getPath();

        if (host != null && path != null) {
            // The two host checks are separate ifs, but a host can match only one, so at most one
            // thumbnail request is made.
            if (host.equals("www.youtube.com") && path.equals("/watch")) {
                String id = uri.getQueryParameter("v");
                if (id != null) {
                    RequestQueue mQueue = VolleyRequestQueue.getInstance(this).getRequestQueue();
                    ImageLoader mImgLoader = new ImageLoader(mQueue, new BitmapLruCache());
                    mImgLoader.get("http://img.youtube.com/vi/" + id + "/1.jpg", new ImageLoader.ImageListener(){
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                            Bitmap bitmap = response.getBitmap();
                            if (bitmap != null) {
                                addMediaImage(attachType, uri.toString(), bitmap);
                            }
                        }
                        public void onErrorResponse(VolleyError error) {

                        }
                    });
                }
            }

            if (host.equals("youtu.be") && path.split("/").length > 1) {
                String[] fragments = path.split("/");
                // The path of youtu.be/<id> is "/<id>", so the split gives "" at index 0 and the
                // id at index 1. An empty or bare "/" path has no id and is skipped.
                String id = fragments[1];
                RequestQueue mQueue = VolleyRequestQueue.getInstance(this).getRequestQueue();
                ImageLoader mImgLoader = new ImageLoader(mQueue, new BitmapLruCache());
                mImgLoader.get("http://img.youtube.com/vi/" + id + "/1.jpg", new ImageLoader.ImageListener(){
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        Bitmap bitmap = response.getBitmap();
                        if (bitmap != null) {
                            addMediaImage(attachType, uri.toString(), bitmap);
                        }
                    }

                    public void onErrorResponse(VolleyError error) {

                    }
                });
            }
        }
    }
}
