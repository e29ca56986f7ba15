/*
 * Lets the user edit an existing issue article: its title, its content, its category, and its
 * image and YouTube attachments. onCreate reads the IssueItem from the intent extras and requests
 * the article categories. Views are not bound until onGetArticleCateOK arrives; that callback then
 * builds the category list, binds and fills the views, and loads the article's existing
 * attachments. Attachments are kept in mMediaDataList, and each one is shown as a tile in
 * mImageInsertDock. The OK button validates the fields, then sends an EditArticleRequestParam
 * through DataService. On success, the updated item is returned to the caller with setResult.
 */
package index.chat.activity.issue.edit;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import index.chat.R;
import index.chat.activity.issue.adapter.EmojiGridAdapter;
import index.chat.activity.issue.adapter.IssueCategoryItem;
import index.chat.activity.issue.adapter.IssueDoSearchAdapter;
import index.chat.base.EECFullScreenActivity;
import index.chat.base.ImageUtil;
import index.chat.base.IntentPathUtil;
import index.chat.base.ResourceCenter;
import index.chat.base.UrlUtil;
import index.chat.data.LanguageType;
import index.chat.data.issue.ArticleAttachData;
import index.chat.data.issue.ArticleCate;
import index.chat.data.issue.AttachInfo;
import index.chat.data.issue.AttachType;
import index.chat.data.issue.EditArticleInfo;
import index.chat.data.issue.IssueItem;
import index.chat.dataAgent.ArticleDataAgent;
import index.chat.dataAgent.core.EECError;
import index.chat.dataAgent.core.VolleyRequestQueue;
import index.chat.dataAgent.core.requestParam.EditArticleRequestParam;
import index.chat.service.DataService;
import index.chat.widget.dialog.EECDialog;
import index.chat.widget.dialog.EECDialogFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Serves as the single click listener for its own buttons, for the YouTube dialog's OK button and
 * for every attachment tile's close icon, and also receives the DataService callbacks for editing
 * an article and for fetching categories.
 */
public class EditIssueActivity extends EECFullScreenActivity implements  View.OnClickListener, ArticleDataAgent.EditArticleCallback, ArticleDataAgent.GetArticleCateCallback {

    /**
     * Holds the attachments that are submitted on OK. addMediaImage appends an entry and a dock
     * tile together, and handleImageCloseClick removes the dock child at the entry's index in this
     * list. It stays null until initCategorySpinnerItem creates it, so the image and YouTube
     * handlers check it for null before counting.
     */
    ArrayList<ArticleAttachData> mMediaDataList;

    private View mContentRootView;
    private Spinner mIssueSpinner;
    private ImageButton mYoutubeBtn;
    private Button mInsertImageBtn;
    private Button mInsertEmojiBtn;

    private ImageButton mCancelBtn;
    private ImageButton mOKBtn;

    private LinearLayout mImageInsertDock;
    private EditText mTitleText;

    private EditText mContentText;

    private AppCompatCheckBox mCheckBox;

    /**
     * Holds the attachments the article had when editing began, taken from mIssueItem.attachs in
     * initAttatchs.
     */
    private ArrayList<AttachInfo> mOriAttatchList;

    /**
     * Set by the spinner's selection listener and sent as the category of the edit request. It
     * stays null until the spinner reports a selection.
     */
    private ArticleCate mIssueCategory;

    private EmojiGridAdapter mEmojiAdapter;

    private EECDialog mEmojiDialog;

    /**
     * Holds the spinner rows built from the cached categories, skipping ALL_CATEGORY. The position
     * of a row in this list equals its spinner position, which both the selection listener and
     * retriveIssueCategory rely on.
     */
    ArrayList<IssueCategoryItem> mCateDataList;

    private TextView mUserSpecContent;
    private ImageButton mImageButton;

    private EECDialog mUserSpecDialog;
    private EditText mYoutubeUrlText;
    private EECDialog mYoutubeDialog;

    /**
     * Shown while the edit request is in flight; onEditArticleOK dismisses it and clears it.
     */
    private ProgressDialog mProgressDialog = null;

    private static final int ID_INSERT_IMAGE_BTN = R.id.id_edit_article_insert_image_btn;
    private static final int ID_INSERT_EMOJI_BTN = R.id.id_edit_article_insert_emoji_btn;
    private static final int ID_YOUTUBE_BTN = R.id.id_edit_article_youtube_btn;
    private static final int ID_CANCEL_BTN = R.id.id_edit_article_cancel_btn;
    private static final int ID_OK_BTN = R.id.id_edit_article_ok_btn;
    private static final int ID_IMAGE_DOCK = R.id.id_edit_article_image_dock;
    private static final int ID_YOUTUBE_OK_BTN = R.id.id_youtube_ok_btn;

    private static final int ID_IAMGE_PLAY_ICON = R.id.id_image_play;
    private static final int ID_IMAGE_CLOSE_BTN = R.id.icon_close;

    private IssueItem mIssueItem;

    /**
     * Marks the category code left out of the spinner, so an article cannot be filed under it.
     */
    private final static String ALL_CATEGORY = "ALL";

    /**
     * Sets the target length in pixels of the longer side, used by getThumbnail when choosing a
     * sample size.
     */
    private int THUMBNAIL_SIZE = 80;

    @Override
    protected String getEECTitle() {
        return this.getResources().getString(R.string.issue_edit_article);
    }

    @Override
    protected View getContentView() {
        // The root is kept because initView and initUserSpec look up every child view from it
        // after the categories arrive.
        mContentRootView = getLayoutInflater().inflate(R.layout.layout_edit_issue, null);
        return mContentRootView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        final Bundle bundle = intent.getExtras();
        // Reads the item from the same extra key that onEditArticleOK uses to return the edited
        // item. If no item is present, no categories are requested and the views are never set up.
        mIssueItem = (IssueItem)bundle.getSerializable("com.index.ser.issue.item");
        if (mIssueItem != null) {
            syncArticleCategory();
        }
    }
    /**
     *
     * 	Handles the image picked from the gallery.
     *
     **/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Handles only request code 100, which is the gallery pick started by handleGetImage. The
        // picked content URI is resolved to a file path and processed by rotatImage2 against the
        // screen size, and the file it returns becomes an IMAGE attachment with a thumbnail.
        super.onActivityResult(requestCode, resultCode, data);
        Uri insertImage = null;

        switch (requestCode) {


            case 100:

                //This is Select Image from outside
                if (resultCode == Activity.RESULT_OK) {

                    insertImage = data.getData();
                    String path = IntentPathUtil.getPath(this, insertImage);
                    int originWidth = ResourceCenter.getInstance().getScreenWidth();
                    int originHeight = ResourceCenter.getInstance().getScreenHeight();

                    // The result is used as a file path. A null result means no attachment is
                    // added.
                    String outFile = ImageUtil.getInstace().rotatImage2(path, originWidth, originHeight, 60, false);

                    if (outFile != null) {
                        if (insertImage != null) {
                            try {
                                File file = new File(outFile);
                                // Decodes the thumbnail from the processed file rather than from
                                // the picked URI, so the tile shows the image that will be
                                // uploaded.
                                Bitmap thumbnail = this.getThumbnail(Uri.fromFile(file));
                                this.addMediaImage(AttachType.IMAGE, file.getPath(), thumbnail);

                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                    }
                }
                break;
        }

    }

    /**
     * Inflates one preview tile for an attachment and tags its close icon with the
     * ArticleAttachData it represents, so that a tap can be traced back to the list entry. The
     * play icon is visible only for the two YouTube types. The ORI_ types mark attachments carried
     * over from the existing article, and only IMAGE records a MIME type. A null bitmap leaves the
     * preview empty.
     */
    private void addMediaImage(AttachType type, String url, Bitmap bitmap) {

        ViewGroup layout = (ViewGroup)getLayoutInflater().inflate(R.layout.layout_image_preview, null);
        ImageView iconClose = (ImageView)layout.findViewById(R.id.icon_close);
        ImageView imagePreview = (ImageView)layout.findViewById(R.id.image_view);
        ImageView iconPlay = (ImageView)layout.findViewById(R.id.id_image_play);

        iconClose.setOnClickListener(this);

        if (bitmap != null) {
            imagePreview.setImageBitmap(bitmap);
        }

        if (type.equals(AttachType.IMAGE)) {

            // The extension is derived from the file path, so a path ending in ".jpg" gives "jpg".
            // MimeTypeMap then maps that to "image/jpeg" for the upload.
            String extension = MimeTypeMap.getFileExtensionFromUrl(url.toString());
            if (extension != null) {

                iconPlay.setVisibility(View.GONE);
                String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                ArticleAttachData data = new ArticleAttachData(type, url.toString(), mimetype);
                iconClose.setTag(data);
                mMediaDataList.add(data);
            }

        } else if (type.equals(AttachType.YOUTUBE)) {

            iconPlay.setVisibility(View.VISIBLE);
            ArticleAttachData data = new ArticleAttachData(type, url.toString(), null);
            iconClose.setTag(data);
            mMediaDataList.add(data);

        } else if (type.equals(AttachType.ORI_IMAGE)) {

            iconPlay.setVisibility(View.GONE);
            ArticleAttachData data = new ArticleAttachData(type, url.toString(), null);
            iconClose.setTag(data);
            mMediaDataList.add(data);
        } else if (type.equals(AttachType.ORI_YOUTUBE)) {

            iconPlay.setVisibility(View.VISIBLE);
            ArticleAttachData data = new ArticleAttachData(type, url.toString(), null);
            iconClose.setTag(data);
            mMediaDataList.add(data);
        }

        // Converts 60 dp to pixels for a square tile. For example, at a density of 2.0 this gives
        // 120 x 120 px.
        int boardSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
        mImageInsertDock.addView(layout, new ViewGroup.LayoutParams(boardSize, boardSize));
    }

    @Override
    public void onClick(View v) {

        // All close icons share one id, so the clicked view itself is passed on to find which
        // attachment's tag was tapped.
        int id = v.getId();
        switch (id) {

            case ID_INSERT_IMAGE_BTN:

                handleGetImage();

                break;

            case ID_INSERT_EMOJI_BTN:

                handleInsertEmoji();

                break;

            case ID_YOUTUBE_BTN:
                handleYoutubeClicked();
                break;

            case ID_YOUTUBE_OK_BTN:
                handleYoutubeOKClick();
                break;

            case ID_CANCEL_BTN:
                handleCancelBtnClick();
                break;

            case ID_OK_BTN:
                handleOKBtnClick();
                break;

            case ID_IMAGE_CLOSE_BTN:

                handleImageCloseClick(v);

                break;
            default:
                break;
        }
    }

    /**
     * Allows at most 5 attachments, counting images and YouTube links together. The dialog is
     * built lazily, and its OK button routes back through onClick. After a link loads successfully
     * the dialog is dismissed and set to null, so the next click builds a new one.
     */
    private void handleYoutubeClicked() {

        if (mMediaDataList != null && mMediaDataList.size() < 5) {

            if (mYoutubeDialog == null) {
                View layout = getLayoutInflater().inflate(R.layout.layout_insert_youtube_dialog_content, null);
                mYoutubeUrlText = (EditText)layout.findViewById(R.id.id_insert_url_edittext);
                ImageButton okBtn = (ImageButton)layout.findViewById(R.id.id_youtube_ok_btn);
                okBtn.setOnClickListener(this);

                mYoutubeDialog = EECDialogFactory.createDialog(this, layout, this.getResources().getString(R.string.issue_insert_url_title));
            }
            mYoutubeDialog.show();
        } else {

            Toast.makeText(mContext, mContext.getResources().getString(R.string.issue_attachment), Toast.LENGTH_SHORT).show();
        }
    }

    private void handleLoadYoutubeThumbnail(final AttachType type, final Uri uri) {

        String host = uri.getHost();
        String path = uri.getPath();

        // A blank field parses to an empty URI, which gets the "empty" toast instead of the
        // "error" toast.
        if (uri != null && uri.toString().length() > 0) {

            if (host != null && path != null) {

                //	Scenario 1, http://www.youtube.com/watch?v=<id>
                //	Scenario 2, http://youtu.be/<id>
                if (host.equals("www.youtube.com") && path.equals("/watch")) {

                    String query = uri.getQueryParameter("v");

                    if (query != null) {
                        RequestQueue requestQueue = VolleyRequestQueue.getInstance(this).getRequestQueue();
                        // Each call creates its own ImageLoader and cache, so thumbnails are not
                        // shared between calls.
                        ImageLoader imageLoader = new ImageLoader(requestQueue, new BitmapLruCache());
                        imageLoader.get("http://img.youtube.com/vi/" + query + "/1.jpg", new ImageLoader.ImageListener() {
                            @Override
                            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {

                                Bitmap bitmap = response.getBitmap();
                                if (bitmap != null) {
                                    // The attachment is only added once a thumbnail bitmap
                                    // arrives. A new link whose image fails to load is never attached.
                                    EditIssueActivity.this.addMediaImage(type, uri.toString(), bitmap);
                                    // Dismissing the dialog and clearing it closes the dialog only
                                    // after a link has actually been attached, and forces a fresh
                                    // dialog next time.
                                    if (mYoutubeDialog != null && mYoutubeDialog.isShowing()) {
                                        mYoutubeDialog.dismiss();
                                        mYoutubeDialog = null;
                                    }
                                }
                            }

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // For a new link the user only sees the error toast. An existing
                                // link is still kept, just without a preview.
                                Toast.makeText(mContext, mContext.getResources().getString(R.string.issue_insert_url_error), Toast.LENGTH_SHORT).show();
                                if (type.equals(AttachType.ORI_YOUTUBE)) {
                                    EditIssueActivity.this.addMediaImage(type, uri.toString(), null);
                                }
                            }
                        });
                    } else if (type.equals(AttachType.ORI_YOUTUBE)) {
                        this.addMediaImage(type, uri.toString(), null);
                    }
                }

                if (host.equals("youtu.be")) {

                    // Splitting "/abc" on "/" gives ["", "abc"], so the last element is the video
                    // id.
                    String[] pathPart = path.split("/");
                    String lastPart = null;

                    if (pathPart.length > 0) {
                        lastPart = pathPart[pathPart.length - 1];
                    }

                    RequestQueue requestQueue = VolleyRequestQueue.getInstance(this).getRequestQueue();
                    ImageLoader imageLoader = new ImageLoader(requestQueue, new BitmapLruCache());
                    imageLoader.get("http://img.youtube.com/vi/" + lastPart + "/1.jpg", new ImageLoader.ImageListener() {
                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {

                            Bitmap bitmap = response.getBitmap();
                            if (bitmap != null) {
                                EditIssueActivity.this.addMediaImage(type, uri.toString(), bitmap);
                                if (mYoutubeDialog != null && mYoutubeDialog.isShowing()) {
                                    mYoutubeDialog.dismiss();
                                    mYoutubeDialog = null;
                                }
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Toast.makeText(mContext, mContext.getResources().getString(R.string.issue_insert_url_error), Toast.LENGTH_SHORT).show();
                            if (type.equals(AttachType.ORI_YOUTUBE)) {
                                EditIssueActivity.this.addMediaImage(type, uri.toString(), null);
                            }
                        }
                    });

                } else if (!(host.equals("www.youtube.com") && path.equals("/watch")) && type.equals(AttachType.ORI_YOUTUBE)) {
                    this.addMediaImage(type, uri.toString(), null);
                }

            } else {
                Toast.makeText(mContext, mContext.getResources().getString(R.string.issue_insert_url_error), Toast.LENGTH_SHORT).show();
                if (type.equals(AttachType.ORI_YOUTUBE)) {
                    this.addMediaImage(type, uri.toString(), null);
                }
            }

        } else {
            Toast.makeText(mContext, mContext.getResources().getString(R.string.issue_insert_url_empty), Toast.LENGTH_SHORT).show();
        }
    }

    private void handleYoutubeOKClick() {

        // Parses the text as typed, without trimming, so surrounding spaces become part of the
        // URI.
        Uri uri = Uri.parse(mYoutubeUrlText.getText().toString());

        this.handleLoadYoutubeThumbnail(AttachType.YOUTUBE, uri);
    }

    /**
     * Uses the same limit of 5 attachments as YouTube links. Request code 100 must match the case
     * in onActivityResult.
     */
    private void handleGetImage() {

        if (mMediaDataList != null && mMediaDataList.size() < 5) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            startActivityForResult(intent, 100);
        } else {
            Toast.makeText(mContext, mContext.getResources().getString(R.string.issue_attachment), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a 5-column emoji grid once and reuses it. A tap appends the emoji's text to the end
     * of the content (not at the cursor) and closes the dialog.
     */
    private void handleInsertEmoji() {

        if (mEmojiDialog == null) {

            GridView gridView = new GridView(this);
            mEmojiAdapter = new EmojiGridAdapter(this, 5);
            gridView.setNumColumns(5);
            gridView.setAdapter(mEmojiAdapter);

            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                    // The adapter's items are Integer code points, which ResourceCenter converts
                    // to the displayable emoji string.
                    int unicode = (Integer)mEmojiAdapter.getItem(position);

                    mContentText.append(ResourceCenter.getInstance().getEmijoByUnicode(unicode));
                    mEmojiDialog.dismiss();
                }
            });
            mEmojiDialog = EECDialogFactory.createDialog(this, gridView, this.getResources().getString(R.string.issue_insert_emoji_title));
        }

        mEmojiDialog.show();
    }

    private void handleCancelBtnClick() {
        goToCloseThis();
    }

    //	檢查title
    private boolean checkFieldAndTitle() {

        // Checks run in order, and the first failure shows a toast and returns false. The order
        // is: empty title, empty content, title longer than 80, content longer than 500, then the
        // unchecked user-specification box. Emptiness is tested on trimmed text, but the length
        // limits count the untrimmed text.
        if (mTitleText.getText().toString().trim().length() <= 0) {
            Toast.makeText(mContext, mContentText.getResources().getString(R.string.issue_new_issue_title_empty), Toast.LENGTH_LONG).show();
            return false;
        }

        if (mContentText.getText().toString().trim().length() <= 0) {

            Toast.makeText(mContext, mContentText.getResources().getString(R.string.issue_new_issue_content_empty), Toast.LENGTH_LONG).show();
            return false;
        }

        if (mTitleText.getText().toString().trim().length() > 0) {

            try {
                URLEncoder.encode(mTitleText.getText().toString().trim(), "utf-8");
                if (mTitleText.getText().length() > 80) {

                    // Gives the number of characters over the limit for the hint. For example, an
                    // 85-character title gives an overflow of 5.
                    int overFlow = mTitleText.getText().length() - 80;
                    String warning = mContext.getResources().getString(R.string.issue_new_issue_title_overflow) + ResourceCenter.getInstance().createTextCountOverFlowHint(overFlow);
                    Toast.makeText(mContext, warning, Toast.LENGTH_LONG).show();
                    return false;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        if (mContentText.getText().toString().trim().length() > 0) {

            try {
                URLEncoder.encode(mContentText.getText().toString().trim(), "utf-8");
                if (mContentText.getText().length() > 500) {

                    // For example, 520 characters of content give an overflow of 20 in the hint.
                    int overFlow = mContentText.getText().length() - 500;
                    String warning = mContext.getResources().getString(R.string.issue_new_issue_content_overflow) + ResourceCenter.getInstance().createTextCountOverFlowHint(overFlow);
                    Toast.makeText(mContext, warning, Toast.LENGTH_LONG).show();
                    return false;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        if (!mCheckBox.isChecked()) {

            Toast.makeText(mContext, mContentText.getResources().getString(R.string.issue_new_issue_user_specification_unchecked), Toast.LENGTH_LONG).show();
            return false;

        }

        return true;
    }

    /**
     * The reply arrives in onGetArticleCateOK or onGetArticleCateError, and only the OK path goes
     * on to set up the screen.
     */
    private void syncArticleCategory() {

        DataService service = DataService.getInstance(mContext);
        service.getArticleCate(this);
    }

    /**
     * Loads each existing attachment as an ORI_ type. Image tiles are added when their download
     * finishes, so tile order can differ from the order of the original list. The image is fetched
     * from an encoded form of the URL, but the raw URL is what gets stored in the attachment.
     * Attachment types other than IMAGE and YOUTUBE are not shown.
     */
    private void initAttatchs() {

        mOriAttatchList = mIssueItem.attachs;
        final RequestQueue requestQueue = VolleyRequestQueue.getInstance(this).getRequestQueue();
        final ImageLoader imageLoader = new ImageLoader(requestQueue, new BitmapLruCache());

        for (final AttachInfo attachInfo : mOriAttatchList) {

            if (attachInfo.type.equals(AttachType.IMAGE)) {
                String encodeUrl = UrlUtil.getInstance().refactorAndEncode(attachInfo.url);
                imageLoader.get(encodeUrl, new ImageLoader.ImageListener() {

                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        Bitmap bitmap = response.getBitmap();
                        if (bitmap != null) {
                            EditIssueActivity.this.addMediaImage(AttachType.ORI_IMAGE, attachInfo.url, bitmap);
                        }
                    }

                    // When an existing image fails to load, it is kept in the edit without a
                    // preview.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // If an existing image fails to load, it is still added, but without a
                        // preview bitmap.
                        EditIssueActivity.this.addMediaImage(AttachType.ORI_IMAGE, attachInfo.url, null);
                    }
                });
            } else if (attachInfo.type.equals(AttachType.YOUTUBE)) {
                this.handleLoadYoutubeThumbnail(AttachType.ORI_YOUTUBE, Uri.parse(attachInfo.url));
            }
        }
    }

    /**
     * Creates both mMediaDataList and mCateDataList, so it must run before initView and
     * initAttatchs. The row labels use titleTW for ZH and titleEn for IN, and any other language
     * leaves the list empty.
     */
    private void initCategorySpinnerItem() {

        mMediaDataList = new ArrayList<ArticleAttachData>();
        mCateDataList = new ArrayList<IssueCategoryItem>();

        LanguageType currentLanguage = ResourceCenter.getInstance().getAppCurrentLanguage();
        ArrayList<ArticleCate> categories = ResourceCenter.getInstance().getArticleCategory();

        if (currentLanguage.equals(LanguageType.ZH)) {

            for (ArticleCate cate : categories) {

                if (!cate.category.equals(ALL_CATEGORY)) {
                    // The reference is read back immediately, so each item holds the bitmap
                    // exactly as ResourceCenter returned it.
                    WeakReference<Bitmap> ref = new WeakReference<Bitmap>(ResourceCenter.getInstance().getArticleCategoryIcon(cate.category));
                    IssueCategoryItem item = new IssueCategoryItem(cate.titleTW, ref.get(), cate);
                    mCateDataList.add(item);
                }
            }

        } else if (currentLanguage.equals(LanguageType.IN)) {
            for (ArticleCate cate : categories) {

                if (!cate.category.equals(ALL_CATEGORY)) {
                    WeakReference<Bitmap> ref = new WeakReference<Bitmap>(ResourceCenter.getInstance().getArticleCategoryIcon(cate.category));
                    IssueCategoryItem item = new IssueCategoryItem(cate.titleEn, ref.get(), cate);
                    mCateDataList.add(item);
                }
            }
        }
    }

    /**
     * Selects the spinner row whose category code matches the article's category. If several rows
     * match, the last one wins. If none match, the spinner keeps its default row.
     */
    private void retriveIssueCategory(String category) {

        if (mCateDataList != null) {
            for (int i = 0; i < mCateDataList.size(); i++) {
                if (mCateDataList.get(i).category.category.equals(category)) {
                    mIssueSpinner.setSelection(i);
                }
            }
        }
    }

    /**
     * Must run after initCategorySpinnerItem, because the spinner adapter is built from
     * mCateDataList. The category is selected last, once the adapter is set.
     */
    private void initView() {

        mTitleText = (EditText)mContentRootView.findViewById(R.id.id_issue_edit_article_title_edit_text);
        mIssueSpinner = (Spinner)mContentRootView.findViewById(R.id.issue_search_spinner);
        mYoutubeBtn = (ImageButton)mContentRootView.findViewById(ID_YOUTUBE_BTN);
        mInsertImageBtn = (Button)mContentRootView.findViewById(ID_INSERT_IMAGE_BTN);
        mInsertEmojiBtn = (Button)mContentRootView.findViewById(ID_INSERT_EMOJI_BTN);
        mCancelBtn = (ImageButton)mContentRootView.findViewById(ID_CANCEL_BTN);
        mOKBtn = (ImageButton)mContentRootView.findViewById(ID_OK_BTN);
        mImageInsertDock = (LinearLayout)mContentRootView.findViewById(ID_IMAGE_DOCK);
        mContentText = (EditText)mContentRootView.findViewById(R.id.id_issue_edit_article_edit_text);

        mYoutubeBtn.setOnClickListener(this);
        mInsertImageBtn.setOnClickListener(this);
        mInsertEmojiBtn.setOnClickListener(this);
        mCancelBtn.setOnClickListener(this);
        mOKBtn.setOnClickListener(this);

        mTitleText.setText(mIssueItem.title);
        mContentText.setText(mIssueItem.content);

        this.initCategorySpinner();
        this.initUserSpec();
        this.retriveIssueCategory(mIssueItem.issueCategory);
    }

    /**
     * Builds the checkbox label from two HTML strings and makes only the second part clickable,
     * which opens the specification dialog. The span covers the second part. For example, if the
     * first part is 10 characters long and the second is 6, the span runs from 10 to 16.
     * LinkMovementMethod is what lets the ClickableSpan receive taps.
     */
    private void initUserSpec() {

        mCheckBox = (AppCompatCheckBox) mContentRootView.findViewById(R.id.id_edit_article_user_spec_checkbox);

        SpannableStringBuilder builder = new SpannableStringBuilder();
        Spanned linkSpec = Html.fromHtml(this.getResources().getString(R.string.issue_user_spec));
        Spanned linkSpecMore = Html.fromHtml(this.getResources().getString(R.string.issue_user_spec_more));

        builder.append(linkSpec);
        builder.append(linkSpecMore);

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {

                EditIssueActivity.this.handleUserSpecClicked();
                mCheckBox.setChecked(!mCheckBox.isSelected());
            }
        };
        builder.setSpan(clickableSpan, linkSpec.length(), linkSpec.length() + linkSpecMore.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mCheckBox.setText(builder);
        mCheckBox.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Builds the dialog once. Its close button is hidden, so it is dismissed through the check
     * button, which also ticks mCheckBox.
     */
    private void handleUserSpecClicked() {

        if (mUserSpecDialog == null) {
            View layout = this.getLayoutInflater().inflate(R.layout.layout_user_spec_content, null);
            mUserSpecDialog = EECDialogFactory.createDialog(this, layout, this.getResources().getString(R.string.gen_user_specification));
            mUserSpecDialog.setCloseBtnVisible(View.INVISIBLE);
            mUserSpecContent = (TextView)layout.findViewById(R.id.id_user_spec_content_text);
            mImageButton = (ImageButton)layout.findViewById(R.id.id_user_spec_content_check_btn);

            Spanned linkSpec = Html.fromHtml(this.getResources().getString(R.string.issue_user_spec_content));
            mUserSpecContent.setText(linkSpec);

            mImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    mCheckBox.setChecked(true);
                    mUserSpecDialog.dismiss();
                }
            });
        }

        mUserSpecDialog.show();
    }

    /**
     * The position passed to the listener indexes mCateDataList, because the adapter is built
     * directly from that list.
     */
    private void initCategorySpinner() {

        IssueDoSearchAdapter adapter = new IssueDoSearchAdapter(this, R.layout.layout_spinner_item_white, mCateDataList);
        adapter.setDropDownViewResource (R.layout.layout_spinner_dropdown_item_white);
        mIssueSpinner.setAdapter(adapter);

        mIssueSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                mIssueCategory = mCateDataList.get(position).category;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Runs only after checkFieldAndTitle passes. It shows the progress dialog, then sends the
     * article id, the trimmed title and content, the chosen category and mMediaDataList, which
     * includes any carried-over ORI_ attachments still present.
     */
    private void handleOKBtnClick() {

        if (this.checkFieldAndTitle()) {

            mProgressDialog = ProgressDialog.show(this, "", mContext.getResources().getString(R.string.issue_create_issue), true);

            //	 1. Parse out these information.
            //	 2. Call the edit article API here.
            String articlTitle = mTitleText.getText().toString().trim();
            String content = mContentText.getText().toString().trim();
            ArticleCate category = mIssueCategory;
            ArrayList<ArticleAttachData> mediaArray = new ArrayList<ArticleAttachData>();
            if (mMediaDataList != null) {
                for (ArticleAttachData data : mMediaDataList) {
                    mediaArray.add(data);
                }
            }

            EditArticleRequestParam param = new EditArticleRequestParam(mIssueItem.articleId, articlTitle, content, category, mMediaDataList);
            DataService service = DataService.getInstance(mContext);
            service.editArticle(param, this);
        }
    }

    /**
     * Finds the tapped attachment's index by equality in mMediaDataList and removes both the list
     * entry and the dock child at that index. If the tag is not in the list, nothing changes.
     */
    private void handleImageCloseClick(final View v) {

        ArticleAttachData obj = (ArticleAttachData)v.getTag();
        int idx = mMediaDataList.indexOf(obj);
        if (idx != -1) {
            mMediaDataList.remove(idx);
            mImageInsertDock.removeViewAt(idx);
        }
    }

    /**
     * Decodes in two passes. The first pass reads only the bounds, and the stream is then reopened
     * because that pass has consumed it. The second pass decodes with a power-of-two sample size.
     * For example, a 1000x800 image gives 1000 / 80 = 12 by integer division, highestOneBit gives
     * 8, and the result is about 125x100. Bounds of -1 mean the data could not be decoded, and the
     * method returns null.
     */
    public Bitmap getThumbnail(Uri uri) throws FileNotFoundException, IOException {
        InputStream input = this.getContentResolver().openInputStream(uri);

        BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
        onlyBoundsOptions.inJustDecodeBounds = true;
        onlyBoundsOptions.inDither=false;
        onlyBoundsOptions.inPreferredConfig=null;


        BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
        input.close();

        if ((onlyBoundsOptions.outWidth == -1) || (onlyBoundsOptions.outHeight == -1)) 	 {
            return null;
        }

        int originalSize = (onlyBoundsOptions.outHeight > onlyBoundsOptions.outWidth) ? onlyBoundsOptions.outHeight : onlyBoundsOptions.outWidth;

        double ratio = (originalSize > THUMBNAIL_SIZE) ? (originalSize / THUMBNAIL_SIZE) : 1.0;

        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inSampleSize = getPowerOfTwoForSampleRatio(ratio);
        bitmapOptions.inDither = false;
        bitmapOptions.inPreferredConfig = null;

        input = this.getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
        input.close();
        return bitmap;
    }

    /**
     * Returns the largest power of two that is not above floor(ratio), so 12.0 gives 8 and 1.0
     * gives 1. It falls back to 1 when the floor is 0.
     */
    private static int getPowerOfTwoForSampleRatio(double ratio) {
        int k = Integer.highestOneBit((int)Math.floor(ratio));
        if (k == 0) return 1;
        else return k;
    }


    /**
     * If the result is null, the progress dialog is closed but the screen stays open. Otherwise
     * the server's title, content, category and attachments are copied into mIssueItem. The item
     * is then returned to the caller under the extra key that onCreate read, with RESULT_OK,
     * before the activity closes.
     */
    @Override
    public void onEditArticleOK(final EditArticleRequestParam param, final EditArticleInfo result) {

        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        if (result != null) {

            Toast.makeText(mContext, mContentText.getResources().getString(R.string.issue_edit_issue_successful), Toast.LENGTH_SHORT).show();
            mIssueItem.title = result.issueTitle;
            mIssueItem.content = result.issueContent;
            mIssueItem.issueCategory = result.issueCategory;
            mIssueItem.attachs = result.attachs;

            Intent extras = new Intent();
            extras.putExtra("com.index.ser.issue.item", mIssueItem);
            this.setResult(Activity.RESULT_OK, extras);

            this.goToCloseThis();
        }
    }

    @Override
    public void onEditArticleError(final EditArticleRequestParam param, final EECError error) {

    }

    /**
     * Stores the categories in ResourceCenter first, because initCategorySpinnerItem reads them
     * back from there. The three calls that follow depend on each other's fields and must stay in
     * this order.
     */
    @Override
    public void onGetArticleCateOK(final ArrayList<ArticleCate> result) {

        ResourceCenter.getInstance().setArticleCategory(result);
        this.initCategorySpinnerItem();
        this.initView();
        this.initAttatchs();
    }

    @Override
    public void onGetArticleCateError(final EECError error) {

    }

    /**
     * Backs each ImageLoader with an LruCache of 5. Because sizeOf is not overridden, this size
     * counts entries (bitmaps) rather than bytes.
     */
    private class BitmapLruCache implements ImageLoader.ImageCache {

        LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(5);
        @Override
        public Bitmap getBitmap(String url) {
            return mCache.get(url);
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            mCache.put(url, bitmap);
        }
    }
}
