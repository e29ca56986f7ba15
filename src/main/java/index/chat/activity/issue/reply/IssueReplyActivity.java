/*
 * Builds the screen for writing a reply to one issue: the reply text, up to five attachments
 * (gallery images or YouTube links shown as thumbnails), emoji, and a user-specification checkbox
 * that must be ticked before sending. The issue arrives as a serialized extra, and the widgets are
 * wired only when it is present. Each attachment lives both in mMediaDataList and as a preview
 * child of the image dock, at the same index, and its close button carries the attachment as a tag
 * so removal can find both. Pressing OK validates the input, sends the article id, trimmed text
 * and attachment list through DataService, and waits for the reply callbacks to close the screen
 * or show an error.
 */
package index.chat.activity.issue.reply;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import index.chat.R;
import index.chat.activity.issue.adapter.EmojiGridAdapter;
import index.chat.base.EECFullScreenActivity;
import index.chat.base.ImageUtil;
import index.chat.base.IntentPathUtil;
import index.chat.base.ResourceCenter;
import index.chat.data.issue.ArticleAttachData;
import index.chat.data.issue.AttachType;
import index.chat.data.issue.CreateIssueReplyInfo;
import index.chat.data.issue.IssueItem;
import index.chat.dataAgent.ArticleDataAgent;
import index.chat.dataAgent.core.EECError;
import index.chat.dataAgent.core.VolleyRequestQueue;
import index.chat.dataAgent.core.requestParam.CreateArticleReplyRequestParam;
import index.chat.service.DataService;
import index.chat.widget.dialog.EECDialog;
import index.chat.widget.dialog.EECDialogFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Acts as the click listener for every button it wires, including each preview's close button, and
 * as the callback target for the asynchronous reply request.
 */
public class IssueReplyActivity extends EECFullScreenActivity implements View.OnClickListener,
        ArticleDataAgent.CreateArticleReplyCallback
{

    private static final int ID_YOUTUBE_BTN = R.id.id_youtube_btn;
    private static final int ID_INSERT_IMAGE_BTN = R.id.id_insert_image_btn;
    private static final int ID_INSERT_EMOJI_BTN = R.id.id_insert_emoji_btn;
    private static final int ID_CANCEL_BTN = R.id.id_cancel_btn;
    private static final int ID_OK_BTN = R.id.id_ok_btn;
    private static final int ID_IMAGE_CLOSE_BTN = R.id.icon_close;
    private static final int ID_YOUTUBE_OK_BTN = R.id.id_youtube_ok_btn;
    private static final int ID_IAMGE_PLAY_ICON = R.id.id_image_play;
    private static final int ID_ISSUE_TITLE = R.id.id_detail_topic_title;
    private static final int ID_SPEC_CHECK = R.id.user_spec_checkbox;
    private View mContentRootView;
    private ImageButton mYoutubeBtn;
    private Button mInsertImageBtn;
    private Button mInsertEmojiBtn;
    private ImageButton mCancelBtn;
    private ImageButton mOKBtn;
    private LinearLayout mImageInsertDock;
    private EditText mContentText;
    /**
     * Target largest side, in pixels, used to choose the sample size when decoding a picked image
     * for its preview.
     */
    private int THUMBNAIL_SIZE = 80;
    /**
     * Attachments in insertion order; index i always matches child i of mImageInsertDock, which
     * handleImageCloseClick relies on.
     */
    ArrayList<ArticleAttachData> mMediaDataList;
    private EECDialog mYoutubeDialog;
    private EECDialog mEmojiDialog;
    private EECDialog mUserSpecDialog;
    private EditText mYoutubeUrlText;
    private EmojiGridAdapter mEmojiAdapter;

    private ProgressDialog mProgressDialog;
    private IssueItem mIssueItem;
    private TextView mIssueTitle;
    private AppCompatCheckBox mCheckBox;
    private CheckBox mSpecCheckBox;
    private TextView mUserSpecContent;
    private ImageButton mImageButton;

    /**
     * The inflated root is kept because initView and initUserSpec look up all their widgets inside
     * it.
     */
    @Override
    protected View getContentView()
    {
        mContentRootView = getLayoutInflater().inflate(R.layout.layout_issue_reply, null);
        return mContentRootView;
    }

    @Override
    protected String getEECTitle()
    {
        return getResources().getString(R.string.issue_reply_title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        // The issue is read from the launching intent's extras under this key; without an extras
        // bundle the getSerializable call cannot run.
        mIssueItem = (IssueItem) bundle.getSerializable("com.index.ser.issue.item");
        // Without an issue neither the attachment list nor any listener is set up, so the buttons
        // do nothing.
        if (mIssueItem != null)
        {
            initData();
            initView();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        // 100 is the request code handleGetImage passes to the gallery picker, so only its results
        // are handled here.
        if (requestCode == 100 && resultCode == RESULT_OK)
        {
            Uri selectedImage = intent.getData();
            String filePath = IntentPathUtil.getPath(this, selectedImage);
            // The picked file is replaced by the path returned from ImageUtil, and that returned
            // path is what gets attached and previewed.
            filePath = ImageUtil.getInstace().rotatImage2(filePath, ResourceCenter.getInstance().getScreenWidth(),
                    ResourceCenter.getInstance().getScreenHeight(), 60, false);
            // A null path from either the lookup or the rotation step drops the pick silently.
            if (filePath != null && selectedImage != null)
            {
                Bitmap thumbnail = null;
                try
                {
                    File imageFile = new File(filePath);
                    Uri selectedImageUri = Uri.fromFile(imageFile);
                    // The thumbnail is decoded from the processed file, not from the gallery URI,
                    // so the preview matches what is uploaded.
                    thumbnail = getThumbnail(selectedImageUri);
                    addMediaImage(AttachType.IMAGE, imageFile.getPath(), thumbnail);
                } catch (FileNotFoundException e)
                {
                    e.printStackTrace();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

        }

    }

    private void initData()
    {
        mMediaDataList = new ArrayList<ArticleAttachData>();

    }

    @Override
    protected void onDestroy()
    {
        // Preview views are detached and the dock reference dropped before the base class finishes
        // teardown.
        if (mImageInsertDock != null)
        {
            mImageInsertDock.removeAllViews();
            mImageInsertDock = null;
        }
        super.onDestroy();
    }

    private void addMediaImage(AttachType attachType, String fileUrl, Bitmap thumbNail)
    {
        // The MIME type is derived from the file name's extension through the platform
        // MimeTypeMap.
        String extension = MimeTypeMap.getFileExtensionFromUrl(fileUrl.toString());
        String mimeType = null;
        if (extension != null)
        {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        else
        {
            // Returning before anything is added keeps the attachment list and the dock children
            // the same length.
            return;
        }
        ArticleAttachData mediaData = new ArticleAttachData(attachType, fileUrl.toString(), mimeType);
        mMediaDataList.add(mediaData);
        ViewGroup mediaItemView = (ViewGroup) getLayoutInflater().inflate(R.layout.layout_image_preview, null);
        ImageView closeBtn = (ImageView) mediaItemView.findViewById(ID_IMAGE_CLOSE_BTN);
        ImageView playIconView = (ImageView) mediaItemView.findViewById(ID_IAMGE_PLAY_ICON);
        closeBtn.setOnClickListener(IssueReplyActivity.this);
        // The tag links the close button back to its attachment entry
        closeBtn.setTag(mediaData);
        ImageView iamgePreview = (ImageView) mediaItemView.findViewById(R.id.image_view);
        iamgePreview.setImageBitmap(thumbNail);
        // Each preview square is 60 dp converted to pixels for this display; on a density of 2.0
        // that is 120 pixels per side.
        int dim = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
        // Appending at the end of the dock mirrors the append to mMediaDataList above, keeping the
        // two indexes aligned.
        mImageInsertDock.addView(mediaItemView, new ViewGroup.LayoutParams(dim, dim));
    }

    private void initView()
    {
        mYoutubeBtn = (ImageButton) mContentRootView.findViewById(ID_YOUTUBE_BTN);
        mInsertImageBtn = (Button) mContentRootView.findViewById(ID_INSERT_IMAGE_BTN);
        mInsertEmojiBtn = (Button) mContentRootView.findViewById(ID_INSERT_EMOJI_BTN);
        mCancelBtn = (ImageButton) mContentRootView.findViewById(ID_CANCEL_BTN);
        mOKBtn = (ImageButton) mContentRootView.findViewById(ID_OK_BTN);
        mImageInsertDock = (LinearLayout) mContentRootView.findViewById(R.id.id_image_dock);
        mContentText = (EditText) mContentRootView.findViewById(R.id.id_issue_new_article_edit_text);
        mIssueTitle = (TextView) mContentRootView.findViewById(ID_ISSUE_TITLE);
        mSpecCheckBox = (CheckBox) mContentRootView.findViewById(ID_SPEC_CHECK);
        mYoutubeBtn.setOnClickListener(this);
        mInsertImageBtn.setOnClickListener(this);
        mInsertEmojiBtn.setOnClickListener(this);
        mCancelBtn.setOnClickListener(this);
        mOKBtn.setOnClickListener(this);
        // Shows the title of the issue being replied to above the editor.
        mIssueTitle.setText(mIssueItem.title);
        initUserSpec();

    }

    private void initUserSpec()
    {
        // Same view as mSpecCheckBox, found by the same id; this field is used for the label and
        // dialog, the other for validation.
        mCheckBox = (AppCompatCheckBox) mContentRootView.findViewById(ID_SPEC_CHECK);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // Both label parts come from HTML string resources, so their markup becomes text styling.
        Spanned spa1 = Html.fromHtml(getResources().getString(R.string.issue_user_spec));
        Spanned spa2 = Html.fromHtml(getResources().getString(R.string.issue_user_spec_more));
        builder.append(spa1);
        builder.append(spa2);
        // Only the "more" part of the label opens the specification dialog
        builder.setSpan(new ClickableSpan()
        {

            @Override
            public void onClick(View widget)
            {
                handleUserSpecClicked();
                mCheckBox.setChecked(!mCheckBox.isSelected());
            }
        }, spa1.length(), spa1.length() + spa2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mCheckBox.setText(builder);
        // LinkMovementMethod is what makes the ClickableSpan receive taps inside the checkbox
        // label.
        mCheckBox.setMovementMethod(LinkMovementMethod.getInstance());

    }

    private void handleUserSpecClicked()
    {
        // The dialog and its views are built on first use and then reused for every later tap.
        if (mUserSpecDialog == null)
        {
            View contentView = getLayoutInflater().inflate(R.layout.layout_user_spec_content, null);
            mUserSpecDialog = EECDialogFactory.createDialog(this, contentView,
                    getResources().getString(R.string.gen_user_specification));
            // Hiding the close button leaves the confirm button as the dialog's own way out, and
            // that button ticks the checkbox.
            mUserSpecDialog.setCloseBtnVisible(View.INVISIBLE);
            mUserSpecContent = (TextView) contentView.findViewById(R.id.id_user_spec_content_text);
            mImageButton = (ImageButton) contentView.findViewById(R.id.id_user_spec_content_check_btn);
            mUserSpecContent.setText(Html.fromHtml(getResources().getString(R.string.issue_user_spec_content)));
            mImageButton.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    mCheckBox.setChecked(true);
                    mUserSpecDialog.dismiss();
                }
            });
        }
        mUserSpecDialog.show();
    }

    @Override
    public void onClick(View v)
    {
        // Each preview close button shares one id, so the case only routes the click; the view's
        // tag identifies which attachment it belongs to.
        switch (v.getId())
        {
        case ID_IMAGE_CLOSE_BTN:
            handleImageCloseClick(v);
            break;
        case ID_YOUTUBE_BTN:
            handleYoutubeClicked();
            break;
        case ID_INSERT_IMAGE_BTN:
            handleGetImage();
            break;
        case ID_INSERT_EMOJI_BTN:
            handleInsertEmoji();
            break;
        case ID_CANCEL_BTN:
            handleCancelBtnClick();
            break;
        case ID_OK_BTN:
            handleOKBtnClick();
            break;
        case ID_YOUTUBE_OK_BTN:
            handleYoutubeOKClick();
            break;
        default:
            break;
        }
    }

    private void handleYoutubeClicked()
    {
        // The limit of five counts images and video links together, and is checked when the dialog
        // opens, not when the thumbnail arrives.
        if (mMediaDataList != null && mMediaDataList.size() < 5)
        {
            // The dialog is rebuilt after a successful insert because the success path sets it to
            // null, which also gives a fresh empty URL field.
            if (mYoutubeDialog == null)
            {
                View contentView = getLayoutInflater().inflate(R.layout.layout_insert_youtube_dialog_content, null);
                mYoutubeUrlText = (EditText) contentView.findViewById(R.id.id_insert_url_edittext);
                ((ImageButton) contentView.findViewById(ID_YOUTUBE_OK_BTN)).setOnClickListener(IssueReplyActivity.this);
                mYoutubeDialog = EECDialogFactory.createDialog(this, contentView,
                        getResources().getString(R.string.issue_insert_url_title));
            }
            mYoutubeDialog.show();
        }
        else
        {
            Toast.makeText(mContext, mContext.getResources().getString(R.string.issue_attachment),
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void handleYoutubeOKClick()
    {
        String targetUrlStr = mYoutubeUrlText.getText().toString();
        Uri uri = Uri.parse(targetUrlStr);
        // An empty field parses to an empty string, which this length check routes to the
        // empty-URL message.
        if (uri != null && uri.toString().length() > 0)
        {
            String host = uri.getHost();
            String path = uri.getPath();
            if (host != null && path != null)
            {
                if (host.equals("www.youtube.com") && path.equals("/watch"))
                {
                    // The video id is taken from the v query parameter; a watch link without it
                    // does nothing, with no message.
                    String imageId = uri.getQueryParameter("v");
                    if (imageId != null)
                    {
                        // Load the video thumbnail to use as the attachment preview
                        RequestQueue rq = VolleyRequestQueue.getInstance(IssueReplyActivity.this).getRequestQueue();
                        // A new loader and cache are created per insert, so the cache never holds
                        // more than this one request's bitmap.
                        ImageLoader imageLoader = new ImageLoader(rq, new BitmapLruCache());
                        imageLoader.get("http://img.youtube.com/vi/" + imageId + "/1.jpg", new ImageLoader.ImageListener()
                        {

                            @Override
                            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate)
                            {
                                Bitmap bitmap = response.getBitmap();
                                // Volley can call onResponse first with no bitmap while the
                                // request is still in flight; the null check skips that call and
                                // acts only on the delivered image.
                                if (bitmap != null)
                                {
                                    // The stored attachment keeps the URL the user typed, not the
                                    // thumbnail URL.
                                    addMediaImage(AttachType.YOUTUBE, uri.toString(), bitmap);
                                    if (mYoutubeDialog != null && mYoutubeDialog.isShowing())
                                    {
                                        mYoutubeDialog.dismiss();
                                        // Clearing the field makes the next YouTube tap build a
                                        // new dialog with an empty input.
                                        mYoutubeDialog = null;
                                    }
                                }
                            }

                            @Override
                            public void onErrorResponse(VolleyError error)
                            {
                                Toast.makeText(mContext, mContext.getResources().getString(R.string.issue_insert_url_error),
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
                else if (host.equals("youtu.be"))
                {
                    // Short links carry the video id as the last path segment
                    String imageId = null;
                    // A path of /abc splits into an empty first element and abc, so the last
                    // element is the id.
                    String[] paths = path.split("/");
                    if (paths.length > 0)
                    {
                        imageId = paths[paths.length - 1];
                    }
                    RequestQueue rq = VolleyRequestQueue.getInstance(IssueReplyActivity.this).getRequestQueue();
                    ImageLoader imageLoader = new ImageLoader(rq, new BitmapLruCache());
                    // Unlike the watch-link branch there is no null check on the id here; a path
                    // with no segments produces an empty array and the id stays null in the built
                    // URL.
                    imageLoader.get("http://img.youtube.com/vi/" + imageId + "/1.jpg", new ImageLoader.ImageListener()
                    {

                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate)
                        {
                            Bitmap bitmap = response.getBitmap();
                            if (bitmap != null)
                            {
                                addMediaImage(AttachType.YOUTUBE, uri.toString(), bitmap);
                                if (mYoutubeDialog != null && mYoutubeDialog.isShowing())
                                {
                                    mYoutubeDialog.dismiss();
                                    mYoutubeDialog = null;
                                }
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error)
                        {
                            Toast.makeText(mContext, mContext.getResources().getString(R.string.issue_insert_url_error),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });

                }
                else
                {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.issue_insert_url_error),
                            Toast.LENGTH_SHORT).show();
                }
            }
            else
            {
                Toast.makeText(mContext, mContext.getResources().getString(R.string.issue_insert_url_error),
                        Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
            Toast.makeText(mContext, mContext.getResources().getString(R.string.issue_insert_url_empty), Toast.LENGTH_SHORT)
                    .show();
        }

    }

    /**
     * Adapter that lets Volley's ImageLoader keep decoded bitmaps in an in-memory LruCache keyed
     * by request URL.
     */
    private class BitmapLruCache implements ImageLoader.ImageCache
    {

        LruCache<String, Bitmap> mCache;

        public BitmapLruCache()
        {
            // With no sizeOf override each entry counts as one, so this holds at most five
            // bitmaps.
            mCache = new LruCache<String, Bitmap>(5);
        }

        @Override
        public Bitmap getBitmap(String url)
        {
            return mCache.get(url);
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap)
        {
            mCache.put(url, bitmap);
        }

    }

    private void handleGetImage()
    {
        // Same five-attachment limit as the YouTube button, shared through the size of
        // mMediaDataList.
        if (mMediaDataList != null && mMediaDataList.size() < 5)
        {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            // The result comes back in onActivityResult under request code 100.
            startActivityForResult(intent, 100);
        }
        else
        {
            Toast.makeText(mContext, mContext.getResources().getString(R.string.issue_attachment), Toast.LENGTH_SHORT).show();
        }
    }

    private void handleInsertEmoji()
    {
        if (mEmojiDialog == null)
        {
            GridView gridView = new GridView(this);
            // Also passed to the adapter, so the grid layout and the adapter agree on five
            // columns.
            int columeSize = 5;
            mEmojiAdapter = new EmojiGridAdapter(this, columeSize);
            gridView.setNumColumns(columeSize);
            gridView.setAdapter(mEmojiAdapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // Adapter items are Unicode code points; ResourceCenter turns one into the
                    // text appended to the reply.
                    int codePoint = (Integer) mEmojiAdapter.getItem(position);
                    mContentText.append(ResourceCenter.getInstance().getEmijoByUnicode(codePoint));
                    // Dismissing after every pick means one emoji per dialog opening.
                    mEmojiDialog.dismiss();
                }
            });
            mEmojiDialog = EECDialogFactory.createDialog(this, gridView, getResources()
                    .getString(R.string.issue_insert_emoji_title));
        }
        mEmojiDialog.show();
    }

    /**
     * Returns false after showing a toast for the first failed rule: empty trimmed text, unticked
     * specification box, then more than 500 characters.
     */
    private boolean checkReplayContent()
    {
        if (mContentText != null)
        {

            String contentString = mContentText.getText().toString().trim();
            if (contentString.length() <= 0)
            {
                Toast.makeText(mContext, mContentText.getResources().getString(R.string.issue_issue_reply_content_empty),
                        Toast.LENGTH_LONG).show();
                return false;
            }
        }

        // mSpecCheckBox is looked up in initView, so this check only works once the issue was
        // present in onCreate.
        if (!mSpecCheckBox.isChecked())
        {
            Toast.makeText(mContext, mContentText.getResources().getString(R.string.issue_new_issue_user_specification_unchecked),
                    Toast.LENGTH_LONG).show();
            return false;

        }
        if (mContentText.getText().toString().trim().length() > 0)
        {
            try
            {
                URLEncoder.encode(mContentText.getText().toString().trim(), "utf-8");
                // The 500 limit is measured on the untrimmed text; a 520-character entry gives an
                // overflow of 20 in the hint.
                if (mContentText.getText().length() > 500)
                {
                    int overFlow = mContentText.getText().length() - 500;
                    String hint = mContext.getResources().getString(R.string.issue_new_issue_content_overflow);
                    // The overflow count is appended to the base message through ResourceCenter's
                    // formatter.
                    hint = hint + ResourceCenter.getInstance().createTextCountOverFlowHint(overFlow);
                    Toast.makeText(mContext, hint, Toast.LENGTH_LONG).show();
                    return false;
                }
            } catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
        }
        return true;
    }

    private void handleCancelBtnClick()
    {
        goToCloseThis();
    }

    private void handleOKBtnClick()
    {
        // The keyboard is hidden before validation so the toasts and progress dialog are not
        // covered.
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mContentText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        if (!checkReplayContent())
        {
            return;
        }
        if (mIssueItem != null)
        {
            // The indeterminate progress dialog stays up until one of the two reply callbacks
            // dismisses it.
            mProgressDialog = ProgressDialog.show(this, "", mContext.getResources().getString(R.string.issue_create_issue_reply),
                    true);
            // Sends the issue's article id, the trimmed text and the same attachment list object
            // shown in the dock.
            CreateArticleReplyRequestParam requestParam = new CreateArticleReplyRequestParam(mIssueItem.articleId, mContentText
                    .getText().toString().trim(), mMediaDataList);
            DataService.getInstance(mContext).createArticleReply(requestParam, IssueReplyActivity.this);
        }

    }

    private void handleImageCloseClick(View view)
    {
        Object object = view.getTag();
        // indexOf finds the entry by the tag set in addMediaImage; the same index then removes the
        // matching dock child.
        int index = mMediaDataList.indexOf(object);
        if (index != -1)
        {
            mMediaDataList.remove(index);
            mImageInsertDock.removeViewAt(index);
        }
    }

    public Bitmap getThumbnail(Uri uri) throws FileNotFoundException, IOException
    {
        // The stream is opened twice because the first decode only reads the header and consumes
        // the stream.
        InputStream input = this.getContentResolver().openInputStream(uri);

        // First pass reads only the image bounds to pick a sample size
        BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
        onlyBoundsOptions.inJustDecodeBounds = true;
        onlyBoundsOptions.inDither = false;
        onlyBoundsOptions.inPreferredConfig = null;

        BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
        input.close();
        // A width or height of -1 after the bounds pass means the data could not be decoded, so no
        // thumbnail is returned.
        if ((onlyBoundsOptions.outWidth == -1) || (onlyBoundsOptions.outHeight == -1))
            return null;

        int originalSize = (onlyBoundsOptions.outHeight > onlyBoundsOptions.outWidth) ? onlyBoundsOptions.outHeight
                : onlyBoundsOptions.outWidth;

        // The division is done on integers before becoming a double: a 1000-pixel side gives 1000
        // / 80 = 12, and images at or under 80 pixels use 1.0.
        double ratio = (originalSize > THUMBNAIL_SIZE) ? (originalSize / THUMBNAIL_SIZE) : 1.0;

        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        // Continuing the example, a ratio of 12 becomes a sample size of 8, so a 1000-pixel side
        // decodes to about 125 pixels.
        bitmapOptions.inSampleSize = getPowerOfTwoForSampleRatio(ratio);
        bitmapOptions.inDither = false;
        // A null preferred config lets the decoder choose the bitmap format.
        bitmapOptions.inPreferredConfig = null;

        input = this.getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
        input.close();
        return bitmap;
    }

    private static int getPowerOfTwoForSampleRatio(double ratio)
    {
        // Rounds the ratio down to the nearest power of two, so 12 gives 8 and 3.0 gives 2; a
        // ratio below 1 floors to 0 and becomes 1.
        int k = Integer.highestOneBit((int) Math.floor(ratio));
        if (k == 0)
            return 1;
        else
            return k;
    }

    @Override
    public void onCreateArticleReplyOK(CreateArticleReplyRequestParam requestParam, CreateIssueReplyInfo data)
    {
        // The dialog reference is cleared after dismissal so a later callback finds nothing to
        // dismiss.
        if (mProgressDialog != null && mProgressDialog.isShowing())
        {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        // The result is set before closing so the launching screen receives RESULT_OK for a
        // successful reply.
        setResult(RESULT_OK);
        goToCloseThis();
    }

    @Override
    public void onCreateArticleReplyError(CreateArticleReplyRequestParam requestParam, EECError error)
    {
        if (mProgressDialog != null && mProgressDialog.isShowing())
        {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        // The screen stays open with the text and attachments intact, so OK can be pressed again.
        Toast.makeText(mContext, mContentText.getResources().getString(R.string.issue_issue_reply_error), Toast.LENGTH_SHORT).show();
    }
}
