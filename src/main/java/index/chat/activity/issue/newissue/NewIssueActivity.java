/*
 * Lets a user write and post a new article. onCreate fills the category spinner from
 * ResourceCenter. Picked images arrive through onActivityResult and YouTube links through a reused
 * dialog, and both go through addMedia, which keeps mMediaDataList and the preview dock in step; a
 * preview's close icon removes its entry from both. The OK button runs checkFields, then sends the
 * trimmed title, content, chosen category and mMediaDataList to DataService.createArticle under a
 * progress dialog. The CreateArticleCallback methods dismiss that dialog and then either finish or
 * show an error and leave the form as it is.
 */
package index.chat.activity.issue.newissue;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;

import index.chat.R;
import index.chat.activity.issue.adapter.IssueCategoryItem;
import index.chat.activity.issue.adapter.IssueDoSearchAdapter;
import index.chat.base.EECFullScreenActivity;
import index.chat.base.ImageUtil;
import index.chat.base.IntentPathUtil;
import index.chat.base.ResourceCenter;
import index.chat.data.LanguageType;
import index.chat.data.issue.ArticleAttachData;
import index.chat.data.issue.ArticleCate;
import index.chat.data.issue.AttachType;
import index.chat.data.issue.CreateIssueInfo;
import index.chat.dataAgent.ArticleDataAgent;
import index.chat.dataAgent.core.EECError;
import index.chat.dataAgent.core.requestParam.CreateArticleRequestParam;
import index.chat.service.DataService;
import index.chat.widget.dialog.EECDialog;
import index.chat.widget.dialog.EECDialogFactory;

import java.io.File;
import java.util.ArrayList;

/**
 * Posts a new article: a category, a title, a content and up to five image or YouTube attachments.
 * It is EditIssueActivity's screen (layout_edit_issue) without the emoji picker. Started for result
 * by IssueActivity and IssueFragment (request 1007), it returns RESULT_OK once the article is created.
 */
public class NewIssueActivity extends EECFullScreenActivity implements View.OnClickListener, ArticleDataAgent.CreateArticleCallback {

    private static final int ID_INSERT_IMAGE_BTN = R.id.id_edit_article_insert_image_btn;
    private static final int ID_YOUTUBE_BTN = R.id.id_edit_article_youtube_btn;
    private static final int ID_CANCEL_BTN = R.id.id_edit_article_cancel_btn;
    private static final int ID_OK_BTN = R.id.id_edit_article_ok_btn;
    private static final int ID_YOUTUBE_OK_BTN = R.id.id_youtube_ok_btn;
    /**
     * All six ids are dispatched by onClick. The YouTube OK button and the preview close icons are
     * in layouts inflated later, and each gets this activity as its listener when it is built.
     */
    private static final int ID_IMAGE_CLOSE_BTN = R.id.icon_close;

    /**
     * onActivityResult matches this code, so results of any other request are ignored.
     */
    private static final int REQUEST_PICK_IMAGE = 100;
    /**
     * Images and YouTube links count together. With five entries in mMediaDataList, both insert
     * buttons only show the issue_attachment toast.
     */
    private static final int MAX_ATTACH_COUNT = 5;
    /**
     * Both limits are checked on trimmed text, so leading and trailing spaces do not count toward
     * them.
     */
    private static final int MAX_TITLE_LENGTH = 80;
    private static final int MAX_CONTENT_LENGTH = 500;
    /**
     * Category value of the catch-all entry that onCreate leaves out of the spinner.
     */
    private final static String ALL_CATEGORY = "ALL";

    private View mContentRootView;
    private Spinner mIssueSpinner;
    private EditText mTitleText;
    private EditText mContentText;
    private LinearLayout mImageInsertDock;
    private AppCompatCheckBox mCheckBox;

    private EditText mYoutubeUrlText;
    private EECDialog mYoutubeDialog;
    private ProgressDialog mProgressDialog = null;

    /**
     * Spinner data; a spinner position is an index into this list.
     */
    private ArrayList<IssueCategoryItem> mCateDataList = new ArrayList<IssueCategoryItem>();
    /**
     * Attachments in the order they were added. addMedia and handleImageCloseClick keep entry i
     * matched to child i of mImageInsertDock, and the list is handed to the create request as it
     * is.
     */
    private ArrayList<ArticleAttachData> mMediaDataList = new ArrayList<ArticleAttachData>();

    @Override
    protected String getEECTitle() {
        return getResources().getString(R.string.issue_new_article);
    }

    @Override
    protected View getContentView() {
        // onCreate reads mContentRootView right after super.onCreate, so the view must already be
        // inflated by then.
        mContentRootView = getLayoutInflater().inflate(R.layout.layout_edit_issue, null);
        return mContentRootView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mIssueSpinner = (Spinner) mContentRootView.findViewById(R.id.issue_search_spinner);
        mTitleText = (EditText) mContentRootView.findViewById(R.id.id_issue_edit_article_title_edit_text);
        mContentText = (EditText) mContentRootView.findViewById(R.id.id_issue_edit_article_edit_text);
        mImageInsertDock = (LinearLayout) mContentRootView.findViewById(R.id.id_edit_article_image_dock);
        mCheckBox = (AppCompatCheckBox) mContentRootView.findViewById(R.id.id_edit_article_user_spec_checkbox);
        mContentRootView.findViewById(R.id.id_edit_article_insert_emoji_btn).setVisibility(View.GONE);

        mContentRootView.findViewById(ID_INSERT_IMAGE_BTN).setOnClickListener(this);
        mContentRootView.findViewById(ID_YOUTUBE_BTN).setOnClickListener(this);
        mContentRootView.findViewById(ID_CANCEL_BTN).setOnClickListener(this);
        mContentRootView.findViewById(ID_OK_BTN).setOnClickListener(this);

        // The categories are already in ResourceCenter (loaded at start-up and by the list that
        // opens this screen). ALL is left out because an article belongs to one real category.
        boolean isIndonesian = ResourceCenter.getInstance().getAppCurrentLanguage().equals(LanguageType.IN);
        for (ArticleCate cate : ResourceCenter.getInstance().getArticleCategory()) {
            if (!cate.category.equals(ALL_CATEGORY)) {
                // The label is picked by the current language. The ArticleCate goes into the item,
                // and handleOKBtnClick later sends the item's category.
                mCateDataList.add(new IssueCategoryItem(isIndonesian ? cate.titleEn : cate.titleTW, null, cate));
            }
        }
        IssueDoSearchAdapter adapter = new IssueDoSearchAdapter(this, R.layout.layout_spinner_item_white, mCateDataList);
        adapter.setDropDownViewResource(R.layout.layout_spinner_dropdown_item_white);
        mIssueSpinner.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        // One dispatcher serves every listener set in this class, including the dialog's OK button
        // and each preview's close icon.
        switch (v.getId()) {
            case ID_INSERT_IMAGE_BTN:
                handleGetImage();
                break;
            case ID_YOUTUBE_BTN:
                handleYoutubeClicked();
                break;
            case ID_YOUTUBE_OK_BTN:
                handleYoutubeOKClick();
                break;
            case ID_CANCEL_BTN:
                goToCloseThis();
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

    private void handleGetImage() {
        // The attachment limit is checked before the picker opens, so a sixth item can never be
        // picked.
        if (mMediaDataList.size() < MAX_ATTACH_COUNT) {
            // The picker's answer comes back to onActivityResult under REQUEST_PICK_IMAGE.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_PICK_IMAGE);
        } else {
            Toast.makeText(mContext, getResources().getString(R.string.issue_attachment), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick, a different request code or an answer without a Uri adds nothing.
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            String path = IntentPathUtil.getPath(this, data.getData());
            // As in EditIssueActivity, the picked image is written out again at the screen size and
            // that file is the attachment.
            String outFile = (path == null) ? null : ImageUtil.getInstace().rotatImage2(path,
                    ResourceCenter.getInstance().getScreenWidth(), ResourceCenter.getInstance().getScreenHeight(), 60, false);
            // A path that can't be resolved, or a rewrite that returns null, leaves the list
            // unchanged and shows no message.
            if (outFile != null) {
                // 60dp converted to pixels, for example 120 px at density 2.0. This is the same
                // size as each preview board in addMedia, so the thumbnail is decoded close to the
                // size it is drawn at.
                int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
                Bitmap thumbnail = ImageUtil.getInstace().decodeSampledBitmapFromFile(outFile, size, size);
                // The type is read from the rewritten file, because that file is the one uploaded.
                String fileType = ImageUtil.getInstace().getImageFileType(new File(outFile));
                addMedia(new ArticleAttachData(AttachType.IMAGE, outFile, fileType), thumbnail);
            }
        }
    }

    private void handleYoutubeClicked() {
        if (mMediaDataList.size() < MAX_ATTACH_COUNT) {
            // The dialog and its EditText are built on first use and then kept. The dialog's OK
            // button reports to onClick.
            if (mYoutubeDialog == null) {
                View layout = getLayoutInflater().inflate(R.layout.layout_insert_youtube_dialog_content, null);
                mYoutubeUrlText = (EditText) layout.findViewById(R.id.id_insert_url_edittext);
                ImageButton okBtn = (ImageButton) layout.findViewById(ID_YOUTUBE_OK_BTN);
                okBtn.setOnClickListener(this);
                mYoutubeDialog = EECDialogFactory.createDialog(this, layout, getResources().getString(R.string.issue_insert_url_title));
            }
            // The field is cleared on each opening so that a link typed earlier does not show up
            // again.
            mYoutubeUrlText.setText("");
            mYoutubeDialog.show();
        } else {
            Toast.makeText(mContext, getResources().getString(R.string.issue_attachment), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Accepts the two link forms the viewers can play, www.youtube.com/watch?v=<id> and
     * youtu.be/<id>. The link is attached at once, shown with the play icon.
     */
    private void handleYoutubeOKClick() {
        String url = mYoutubeUrlText.getText().toString().trim();
        if (url.length() == 0) {
            Toast.makeText(mContext, getResources().getString(R.string.issue_insert_url_empty), Toast.LENGTH_SHORT).show();
            return;
        }

        Uri uri = Uri.parse(url);
        boolean isWatchLink = "www.youtube.com".equals(uri.getHost()) && "/watch".equals(uri.getPath())
                && uri.getQueryParameter("v") != null;
        boolean isShortLink = "youtu.be".equals(uri.getHost()) && uri.getPath() != null && uri.getPath().length() > 1;
        if (!isWatchLink && !isShortLink) {
            Toast.makeText(mContext, getResources().getString(R.string.issue_insert_url_error), Toast.LENGTH_SHORT).show();
            return;
        }

        // The link is stored as typed, not reduced to a video id. No thumbnail is passed, so no
        // bitmap is set on the preview.
        addMedia(new ArticleAttachData(AttachType.YOUTUBE, url, null), null);
        // The dialog closes only on success, so a rejected link stays in the field and can be
        // corrected.
        mYoutubeDialog.dismiss();
    }

    private void addMedia(ArticleAttachData data, Bitmap thumbnail) {
        // One preview board per attachment. It is inflated without a parent and sized by the
        // LayoutParams given to the dock below.
        ViewGroup layout = (ViewGroup) getLayoutInflater().inflate(R.layout.layout_image_preview, null);
        ImageView iconClose = (ImageView) layout.findViewById(ID_IMAGE_CLOSE_BTN);
        ImageView imagePreview = (ImageView) layout.findViewById(R.id.image_view);
        ImageView iconPlay = (ImageView) layout.findViewById(R.id.id_image_play);

        if (thumbnail != null) {
            imagePreview.setImageBitmap(thumbnail);
        }
        iconPlay.setVisibility(data.attachType.equals(AttachType.YOUTUBE) ? View.VISIBLE : View.GONE);

        // The close icon carries its attachment, and every preview has one list entry, so the list
        // index is also the dock child index.
        iconClose.setTag(data);
        iconClose.setOnClickListener(this);
        mMediaDataList.add(data);

        int boardSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
        mImageInsertDock.addView(layout, new ViewGroup.LayoutParams(boardSize, boardSize));
    }

    private void handleImageCloseClick(View v) {
        // The entry is found by the tag set in addMedia. Because dock children follow list order,
        // the same index removes the matching preview. When the index is -1, nothing changes.
        int idx = mMediaDataList.indexOf(v.getTag());
        if (idx != -1) {
            mMediaDataList.remove(idx);
            mImageInsertDock.removeViewAt(idx);
        }
    }

    private void handleOKBtnClick() {
        if (checkFields()) {
            // This overload makes a dialog that can't be cancelled. It blocks further taps,
            // including a second OK, until one of the callbacks dismisses it.
            mProgressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.issue_create_issue), true);

            // checkFields has already required a selection, so item is not null here.
            IssueCategoryItem item = (IssueCategoryItem) mIssueSpinner.getSelectedItem();
            // The request param URL-encodes the title and content itself.
            CreateArticleRequestParam param = new CreateArticleRequestParam(mTitleText.getText().toString().trim(),
                    mContentText.getText().toString().trim(), item.category, mMediaDataList);
            // The answer arrives in onCreateArticleOK or onCreateArticleError.
            DataService.getInstance(mContext).createArticle(param, this);
        }
    }

    /**
     * The same rules as EditIssueActivity: a category, a title of 1 to 80 characters, a content of
     * 1 to 500 characters and the ticked user specification. Only the first failure is shown.
     */
    private boolean checkFields() {
        String title = mTitleText.getText().toString().trim();
        String content = mContentText.getText().toString().trim();
        String warning = null;

        // The checks run in this order and stop at the first failure. Empty fields come before
        // lengths, so an empty content is reported even when the title is also too long.
        if (mIssueSpinner.getSelectedItem() == null) {
            warning = getResources().getString(R.string.issue_category);
        } else if (title.length() == 0) {
            warning = getResources().getString(R.string.issue_new_issue_title_empty);
        } else if (content.length() == 0) {
            warning = getResources().getString(R.string.issue_new_issue_content_empty);
        } else if (title.length() > MAX_TITLE_LENGTH) {
            // For example, a trimmed title of 85 characters shows the overflow text followed by
            // the hint built for 5.
            warning = getResources().getString(R.string.issue_new_issue_title_overflow)
                    + ResourceCenter.getInstance().createTextCountOverFlowHint(title.length() - MAX_TITLE_LENGTH);
        } else if (content.length() > MAX_CONTENT_LENGTH) {
            warning = getResources().getString(R.string.issue_new_issue_content_overflow)
                    + ResourceCenter.getInstance().createTextCountOverFlowHint(content.length() - MAX_CONTENT_LENGTH);
        } else if (!mCheckBox.isChecked()) {
            warning = getResources().getString(R.string.issue_new_issue_user_specification_unchecked);
        }

        if (warning != null) {
            Toast.makeText(mContext, warning, Toast.LENGTH_LONG).show();
        }
        return warning == null;
    }

    private void dismissProgressDialog() {
        // Works whether or not a dialog is up, and the field is cleared either way.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = null;
    }

    @Override
    public void onCreateArticleOK(CreateArticleRequestParam param, CreateIssueInfo result) {
        // The dialog is dismissed before finish so that it goes away with the activity's window.
        dismissProgressDialog();
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onCreateArticleError(CreateArticleRequestParam param, EECError error) {
        dismissProgressDialog();
        // The form keeps its fields and attachments, so OK can be pressed again.
        Toast.makeText(mContext, getResources().getString(R.string.issue_new_issue_error), Toast.LENGTH_SHORT).show();
    }
}
