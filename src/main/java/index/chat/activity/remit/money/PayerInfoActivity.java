/*
 * Collects a sender's name, ARC number, phone, ARC expiry date and birthday, plus up to three
 * photos, validates them and submits them before moving to a disclaimer screen. On resume it
 * fetches the stored profile once through DataService, and onGetProfileSuccess fills the fields
 * and loads the server pictures. Tapping an image view stores a slot number in
 * mCurrentUploadImageNumber and launches the camera with a timestamped file path kept in
 * mImagePathCache. onActivityResult reads both back to set the matching path field and thumbnail.
 * Confirm parses and checks the inputs and sends an edit request; on success DisclaimerActivity
 * opens, and its OK result finishes this activity with RESULT_OK.
 */
package index.chat.activity.remit.money;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import index.chat.R;
import index.chat.activity.camera.HeadCameraActivity;
import index.chat.activity.camera.IDCameraActivity;
import index.chat.activity.remit.money.data.PayeeMoneyInfo;
import index.chat.base.BaseActivity;
import index.chat.base.ImageUtil;
import index.chat.base.IntentPathUtil;
import index.chat.base.ResourceCenter;
import index.chat.data.profile.UserProfileInfo;
import index.chat.dataAgent.UserDataAgent;
import index.chat.dataAgent.core.EECError;
import index.chat.dataAgent.core.requestParam.EditSelfArcInfoRequestParam;
import index.chat.service.DataService;
import index.chat.widget.dialog.EECDialog;
import index.chat.widget.dialog.EECDialogFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Acts as its own click listener and as the callback for both the profile fetch and the ARC edit
 * request, so all asynchronous results land on this instance's fields.
 */
public class PayerInfoActivity extends BaseActivity implements View.OnClickListener, UserDataAgent.GetProfileCallback, UserDataAgent.EditSelfArcInfoCallback {

    private boolean isDataDirty; // 表明数据是否已经过时

    private EditText mNameEditText;
    private EditText mArcEditText;
    private EditText mPhoneEditText;
    private EditText mArcDateEditText;
    private EditText mBirthdayEditText;

    private ImageView mArcImage;
    private ImageView mUserImage;
    private ImageView mArcBackImage;

    private Button mConfirmBtn;

    private final int ID_ARC_EDIT_TEXT = R.id.id_payer_arc_date_edit_text;
    private final int ID_BIRTHDAY_EDIT_TEXT = R.id.id_payer_birthday_edit_text;

    private final int ID_ARC_IMG_VIEW = R.id.id_arc_upload_image;
    private final int ID_ARC_BACK_IMAGE_VIEW = R.id.id_arc_back_upload_image;
    private final int ID_PROFILE_IMG_VIEW = R.id.id_profile_upload_image;

    private final int ID_CONFIRM_BTN = R.id.id_confirm_btn;

    /**
     * Target length in pixels for the longer side of a thumbnail, set in onCreate to a quarter of
     * the screen width, for example 270 on a 1080 pixel wide screen.
     */
    private int THUMBNAIL_SIZE = 0;

    /**
     * Which picture the next capture belongs to: 1 goes to mArcImagePath and mArcImage, 2 to
     * mProfileImagePath and mUserImage, 3 to mArcBackImagePath and mArcBackImage. It keeps its
     * value until the next image tap.
     */
    private int mCurrentUploadImageNumber = 1;

    /**
     * Passed on unchanged to DisclaimerActivity under the same extra key it was read with.
     */
    private PayeeMoneyInfo mPayeeMoneyInfo;

    /**
     * File path a camera screen is told to write to. It is set just before each launch and read by
     * the result handlers, so a newer launch replaces it.
     */
    private String mImagePathCache = null;

    /**
     * Stays null until the profile fetch succeeds; checkParam reads it to decide whether a local
     * photo is still required.
     */
    private UserProfileInfo mUserProfileInfo;
    /**
     * Local photo paths captured in this activity; null means nothing was captured for that slot,
     * and all three go into the edit request as they are.
     */
    private String mArcImagePath = null;
    private String mProfileImagePath = null;
    private String mArcBackImagePath = null;

    //==============================================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.layout_remit_payer_info);

        THUMBNAIL_SIZE = ResourceCenter.getInstance().getScreenWidth() / 4;

        Bundle bundle = this.getIntent().getExtras();
        // The extra key must match the one startDisclaimerAcitivy uses, so the same payee object
        // flows through both screens.
        mPayeeMoneyInfo = (PayeeMoneyInfo) bundle.getSerializable("com.index.ser.remit.money.payee.info");
        // Starting dirty makes the first onResume, which always follows onCreate, fetch the
        // profile.
        isDataDirty = true;

        initView();
        initViewWithData();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Also runs after returning from any camera or the disclaimer screen; the dirty flag
        // inside requestData keeps those returns from refetching.
        requestData();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 111 is the request code used in checkCameraPermission. Only CAMERA is requested, so a
        // grant launches the camera once, where the permission check now passes. A denial does
        // nothing and the user has to tap again.
        if(requestCode == 111){
            for(int i=0;i<permissions.length;i++){
                if(grantResults[i] == PackageManager.PERMISSION_GRANTED){
                    startCameraIntent();
                }
            }
        }else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private boolean checkCameraPermission() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {

            // Below API 23 no request is made; the method just reports false.
            if (Build.VERSION.SDK_INT >= 23)
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 111);

            return false;
        }
        return true;
    }



    //==============================================================================================
    private void requestData(){
        // The profile is fetched only once per activity instance unless that fetch failed. Later resumes, such as returning
        // from the camera, do not overwrite what the user has already typed.
        if(isDataDirty){
            DataService.getInstance(this).getUserProfile(this);
            isDataDirty = false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1003 is the system camera, 1024 the disclaimer, 1030 IDCameraActivity and 1031
        // HeadCameraActivity. Any result other than RESULT_OK is ignored, so a cancelled capture
        // leaves the slot's earlier path and thumbnail in place.
        switch (requestCode) {
            // ACTION_IMAGE_CAPTURE Intent
            case 1003:
                if (resultCode == Activity.RESULT_OK) {
                    handleCameraIntentResultOK(data);
                }
                break;
            case 1024:
                if (resultCode == Activity.RESULT_OK) {
                    // Passes the disclaimer's success back to whoever started this screen and
                    // closes it.
                    setResult(Activity.RESULT_OK);
                    finish();
                }
                break;
            case 1030:
                if (resultCode == Activity.RESULT_OK) {
                    handleIDCameraIntentResultOK(data);
                }
                break;
            case 1031:
                if (resultCode == Activity.RESULT_OK) {
                    handleHeadCameraIntentResultOK(data);
                }
                break;
            default:

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void handleGalleryIntentResultOK(Intent data){
        Uri uri = data.getData();
        String sourcePath = null;

        if ((sourcePath = IntentPathUtil.getPath(this, uri)) == null) {
            Toast.makeText(mContext, R.string.gen_load_image_error, Toast.LENGTH_SHORT).show();
            return;
        }

        //调整图片方向
        String photoPath = ImageUtil.getInstace().rotatImage(sourcePath, 60, false);
        if (photoPath == null) {
            Toast.makeText(mContext, R.string.gen_load_image_error, Toast.LENGTH_SHORT).show();
            return;
        }

        if(mCurrentUploadImageNumber == 1){
            mArcImagePath = photoPath;
        }else if(mCurrentUploadImageNumber == 2){
            mProfileImagePath = photoPath;
        }

        if (uri != null) {
            try {
                Bitmap bitmap = getThumbnail(Uri.fromFile(new File(photoPath)));
                updateUploadImageView(mCurrentUploadImageNumber, bitmap);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    //==============================================================================================

    private void handleCameraIntentResultOK(Intent data){
        if (mImagePathCache != null) {

            // The rotated result replaces the cached path, so the stored path and the thumbnail
            // both come from the file rotatImage returns; a null return stops all further
            // handling.
            mImagePathCache = ImageUtil.getInstace().rotatImage(mImagePathCache, 90, false);

            if (mImagePathCache != null) {
                File tempImageFile = new File(mImagePathCache);
                String imageType = ImageUtil.getInstace().getImageFileType(tempImageFile);
                // Only these three type strings are accepted; any other type is dropped silently
                // and the slot keeps its previous picture.
                if (imageType.equals("image/png") || imageType.equals("image/jpg") || imageType.equals("image/jpeg")) {
                    if (mImagePathCache != null) {

                        if(mCurrentUploadImageNumber == 1){
                            mArcImagePath = mImagePathCache;
                        }else if(mCurrentUploadImageNumber == 2){
                            mProfileImagePath = mImagePathCache;
                        }else if(mCurrentUploadImageNumber == 3){
                            mArcBackImagePath = mImagePathCache;
                        }

                        if (mImagePathCache != null) {
                            try {
                                // If decoding throws, the path field has already been set above,
                                // so the upload still uses the new file even though the thumbnail
                                // was not updated.
                                Bitmap bitmap = getThumbnail(Uri.fromFile(tempImageFile));
                                updateUploadImageView(mCurrentUploadImageNumber, bitmap);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles IDCameraActivity results the same way as the system camera, but uses the file at the
     * cached path directly with no rotation step.
     */
    private void handleIDCameraIntentResultOK(Intent data){
        if(mImagePathCache != null){
            if (mImagePathCache != null) {
                File tempPICFile = new File(mImagePathCache);

                String imageType = ImageUtil.getInstace().getImageFileType(tempPICFile);
                if (imageType.equals("image/png") || imageType.equals("image/jpg") || imageType.equals("image/jpeg")) {
                    if (mImagePathCache != null) {

                        if(mCurrentUploadImageNumber == 1){
                            mArcImagePath = mImagePathCache;
                        }else if(mCurrentUploadImageNumber == 2){
                            mProfileImagePath = mImagePathCache;
                        }else if(mCurrentUploadImageNumber == 3){
                            mArcBackImagePath = mImagePathCache;
                        }

                        if (mImagePathCache != null) {
                            try {
                                Bitmap bitmap = getThumbnail(Uri.fromFile(tempPICFile));
                                updateUploadImageView(mCurrentUploadImageNumber, bitmap);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles HeadCameraActivity results without rotation and stores the path only for slots 1 and
     * 2.
     */
    private void handleHeadCameraIntentResultOK(Intent data){
        if(mImagePathCache != null){
            if (mImagePathCache != null) {
                File tempFile = new File(mImagePathCache);

                String imageType = ImageUtil.getInstace().getImageFileType(tempFile);
                if (imageType.equals("image/png") || imageType.equals("image/jpg") || imageType.equals("image/jpeg")) {
                    if (mImagePathCache != null) {

                        if(mCurrentUploadImageNumber == 1){
                            mArcImagePath = mImagePathCache;
                        }else if(mCurrentUploadImageNumber == 2){
                            mProfileImagePath = mImagePathCache;
                        }

                        if (mImagePathCache != null) {
                            try {
                                Bitmap bitmap = getThumbnail(Uri.fromFile(tempFile));
                                updateUploadImageView(mCurrentUploadImageNumber, bitmap);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }

    }

    //==============================================================================================
    private void updateUploadImageView(int imageNumber, Bitmap bitmap){
        // A null bitmap, which getThumbnail returns for an undecodable file, clears the view.
        // Numbers outside 1 to 3 change nothing.
        switch (imageNumber){
            case 1:
                mArcImage.setImageBitmap(bitmap);
                break;
            case 2:
                mUserImage.setImageBitmap(bitmap);
                break;
            case 3:
                mArcBackImage.setImageBitmap(bitmap);
                break;
        }
    }
    //==============================================================================================
    private void initView() {
        mNameEditText = (EditText) this.findViewById(R.id.id_payer_name_edit_text);
        mArcEditText = (EditText) this.findViewById(R.id.id_payer_arc_edit_text);
        mPhoneEditText = (EditText) this.findViewById(R.id.id_payer_tel_edit_text);
        mArcDateEditText = (EditText) this.findViewById(R.id.id_payer_arc_date_edit_text);
        mBirthdayEditText = (EditText) this.findViewById(R.id.id_payer_birthday_edit_text);

        // Appends AllCaps to the filters already on the field instead of replacing them, so any
        // length limit set in the layout stays in force.
        InputFilter[] editFilters = mArcEditText.getFilters();
        InputFilter[] newFilters = new InputFilter[editFilters.length + 1];
        System.arraycopy(editFilters, 0, newFilters, 0, editFilters.length);
        newFilters[editFilters.length] = new InputFilter.AllCaps();
        mArcEditText.setFilters(newFilters);

        // Each date field gets its own watcher instance, because each watcher remembers the last
        // text it wrote.
        mArcDateEditText.addTextChangedListener(new DateTextWatcher(mArcDateEditText));
        mBirthdayEditText.addTextChangedListener(new DateTextWatcher(mBirthdayEditText));

        mArcImage = (ImageView) this.findViewById(R.id.id_arc_upload_image);
        mUserImage = (ImageView) this.findViewById(R.id.id_profile_upload_image);
        mArcBackImage = (ImageView) this.findViewById(R.id.id_arc_back_upload_image);

        mConfirmBtn = (Button) this.findViewById(R.id.id_confirm_btn);

        // Upper-casing the name is done by a watcher instead of an InputFilter; see
        // NameTextWatcher.
        mNameEditText.addTextChangedListener(new NameTextWatcher(mNameEditText));

        mArcImage.setOnClickListener(this);
        mUserImage.setOnClickListener(this);
        mArcBackImage.setOnClickListener(this);
        mConfirmBtn.setOnClickListener(this);
    }


    //==============================================================================================
    private class NameTextWatcher implements TextWatcher{

        private EditText mEditText;

        public NameTextWatcher(EditText editText){
            mEditText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {

            String string = editable.toString();
            // setText below runs this callback again. On that second pass the text is already
            // upper case, so no further setText happens and the recursion stops after one level.
            if(!string.equals(string.toUpperCase())) {

                string = string.toUpperCase();
                mEditText.setText(string);
            }

            // The cursor goes to the end on every edit, including edits made in the middle of the
            // name.
            mEditText.setSelection(mEditText.getText().length());
        }
    }
    //==============================================================================================

    private class DateTextWatcher implements TextWatcher{
        /**
         * The last text this watcher wrote itself. onTextChanged compares against it so that its
         * own setText call does not trigger another reformat.
         */
        private String current = "";
        /**
         * Letters that stand in for the digits not typed yet; the suffix from the current digit
         * count is appended.
         */
        private String yyyymmdd = "YYYYMMDD";
        private Calendar cal = Calendar.getInstance();

        private EditText mEditText;

        public DateTextWatcher(EditText editText){
            mEditText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Keeps only digits and dots from the text, pads them to eight characters with the
            // placeholder and rewrites the field as four/two/two characters separated by slashes.
            // Digits past the eighth are dropped. An empty field becomes "YYYY/MM/DD", which
            // checkParam treats as unfilled.
            if (!charSequence.toString().equals(current)) {
                String clean = charSequence.toString().replaceAll("[^\\d.]", "");
                String cleanC = current.replaceAll("[^\\d.]", "");

                int cl = clean.length();
                // The cursor index is the digit count plus one for each slash already passed. With
                // 8 digits the loop adds 1 at i_index 2 and again at 4, stopping before 6, so
                // "11112233" becomes "1111/22/33" with the cursor at 10, the end. With 6 digits
                // the cursor lands at 8, after the second slash.
                int sel = cl;
                // Exactly 4 digits skips the loop, so the cursor stays at 4, just before the first
                // slash.
                if (cl != 4) {
                    for (int i_index = 2; i_index <= cl && i_index < 6; i_index += 2) {
                        sel++;
                    }
                }
                //Fix for pressing delete next to a forward slash
                if (clean.equals(cleanC)) sel--;

                if (clean.length() < 8){
                    clean = clean + yyyymmdd.substring(clean.length());
                }

                String formatted = String.format("%s/%s/%s", clean.substring(0, 4),
                        clean.substring(4, 6),
                        clean.substring(6, 8));
                // The decrement above can take an empty field below zero, so the cursor is clamped
                // to the range of the new text.
                sel = sel < 0 ? 0 : sel;
                current = formatted;
                mEditText.setText(current);
                mEditText.setSelection(sel < current.length() ? sel : current.length());
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    }

    //==============================================================================================
    private void startIDCarmeraIntent(){
        Date date = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String nowTime = simpleDateFormat.format(date);
        // Names the file with a seconds-resolution timestamp, so two launches within the same
        // second get the same path. The camera writes to this path and
        // handleIDCameraIntentResultOK reads it back.
        mImagePathCache = ResourceCenter.getInstance().getTempPictureSavePath() + "/" + "IMG" + nowTime + ".jpg";

        Intent intent = new Intent();
        intent.setClass(this, IDCameraActivity.class);
        intent.putExtra("FILE_PATH", mImagePathCache);
        this.startActivityForResult(intent, 1030);
    }

    //==============================================================================================
    private void startHeadCameraIntent(){
        Date date = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String nowTime = simpleDateFormat.format(date);
        mImagePathCache = ResourceCenter.getInstance().getTempPictureSavePath() + "/" + "IMG" + nowTime + ".jpg";

        Intent intent = new Intent();
        intent.setClass(this, HeadCameraActivity.class);
        intent.putExtra("FILE_PATH", mImagePathCache);
        // Request code 1031 routes the result to handleHeadCameraIntentResultOK.
        this.startActivityForResult(intent, 1031);
    }

    //==============================================================================================
    public Bitmap getThumbnail(Uri uri) throws FileNotFoundException, IOException {
        // Decodes in two passes: the first reads only the image size, the second decodes a
        // downsampled bitmap. The stream is opened again for the second pass because the first
        // pass used it up.
        InputStream input = this.getContentResolver().openInputStream(uri);

        BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
        onlyBoundsOptions.inJustDecodeBounds = true;
        onlyBoundsOptions.inDither = false;     /* 不进行图片抖动处理 */
        onlyBoundsOptions.inPreferredConfig = null;  /* 设置让解码器以最佳方式解码 */
        BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
        input.close();

        // A size of -1 means the decoder could not read the image, so no thumbnail is produced.
        if ((onlyBoundsOptions.outWidth == -1) || (onlyBoundsOptions.outHeight == -1))  {
            return null;
        }

        int originalSize = (onlyBoundsOptions.outHeight > onlyBoundsOptions.outWidth) ? onlyBoundsOptions.outHeight
                : onlyBoundsOptions.outWidth;

        // Integer division of the longer side by THUMBNAIL_SIZE: 4000 by 270 gives 14, which
        // getPowerOfTwoForSampleRatio turns into a sample size of 8, so a thumbnail about 500
        // pixels on its longer side is decoded. Images no larger than the target use ratio 1.
        double ratio = (originalSize > THUMBNAIL_SIZE) ? (originalSize / THUMBNAIL_SIZE) : 1.0;

        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inSampleSize = getPowerOfTwoForSampleRatio(ratio);
        onlyBoundsOptions.inJustDecodeBounds = true;
        bitmapOptions.inDither = false;     /* 不进行图片抖动处理 */
        bitmapOptions.inPreferredConfig = null;  /* 设置让解码器以最佳方式解码 */
        bitmapOptions.inPurgeable = true;
        input = this.getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
        input.close();
        return  bitmap;
    }

    //==============================================================================================
    private static int getPowerOfTwoForSampleRatio(double ratio) {
        // Rounds the ratio down to a power of two, for example 14 to 8 and 1 to 1. A ratio below 1
        // gives 0, which is mapped to 1 so the image is decoded at full size.
        int k = Integer.highestOneBit((int) Math.floor(ratio));

        if(k == 0)
            return 1;
        else
            return k;
    }

    //==============================================================================================
    private void handleConfirmBtnClick(){
        String name = mNameEditText.getText().toString();
        String arcNo = mArcEditText.getText().toString();
        String birthday = mBirthdayEditText.getText().toString();
        String arcDate = mArcDateEditText.getText().toString();
        String tel = mPhoneEditText.getText().toString();

        Date arcExpiredDate = null;
        Date dobDate = null;

        // Strict parsing rejects text that still has placeholders, such as "1111/MM/DD", and
        // impossible days such as a thirtieth of February. On failure the Date stays null and the
        // string keeps its slash form. On success the string is rewritten in dash form for the
        // request.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
        formatter.setLenient(false);
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");

        try {
            Date date = formatter.parse(arcDate);
            arcDate = fmt.format(date);
            arcExpiredDate = date;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        try {
            Date date = formatter.parse(birthday);
            birthday = fmt.format(date);
            dobDate = date;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Both the parsed Date and the string go to checkParam, which needs the string to tell an
        // unfilled field apart from a badly formed one.
        boolean isPass = checkParam(name, arcNo, arcExpiredDate, arcDate, dobDate, birthday, tel);
        Log.d("test", "isPass = " + isPass);
        if(isPass){
            EditSelfArcInfoRequestParam params = new EditSelfArcInfoRequestParam(name, arcNo, birthday, arcDate, tel, mArcImagePath, mProfileImagePath, mArcBackImagePath);
            // The outcome arrives later through onEditSelfArcInfoOK or onEditSelfArcInfoError on
            // this activity.
            DataService.getInstance(null).editUserArcInfo(params, this);
        }
    }

    //==============================================================================================
    private boolean checkParam(String name, String arcNo, Date arcExpireDate, String arcDate, Date birthdayDate, String birthday, String tel){
        // Combined with the length-10 check below, this allows one letter followed by nine digits,
        // or two letters followed by eight digits.
        boolean arcIsPass = arcNo.matches("[A-Z]{1,2}[0-9]{8,9}");

        // Checks run in a fixed order, and the first failure shows its message, focuses the field
        // where that applies and returns false. The user therefore sees one problem at a time. The
        // loop body runs only once.
        do{
            String errorMsg = null;
            if(empty(name)){
                errorMsg = "NAMA PENGIRIM HARUS DIISI";
                showCheckErrorDialog(errorMsg);
                mNameEditText.requestFocus();
                return false;
            }

            if(empty(tel)){
                errorMsg = "NO. HANDPHONE HARUS DIISI";
                showCheckErrorDialog(errorMsg);
                mPhoneEditText.requestFocus();
                return false;
            }

            // The number must be exactly ten characters, all digits, starting with 09, for example
            // 0912345678.
            if(tel.length() != 10 || !tel.matches("09[0-9]+")){
                errorMsg = "NO. HANDPHONE HARUS 10 ANGKA. CONTOH : 0911111111";
                showCheckErrorDialog(errorMsg);
                mPhoneEditText.requestFocus();
                return false;
            }

            if(!arcIsPass || arcNo.length() != 10){
                errorMsg = "FORMAT NO. ARC SALAH";
                showCheckErrorDialog(errorMsg);
                mArcEditText.requestFocus();
                return false;
            }

            Date nowDate = new Date();
            // A parsed date string has already been rewritten with dashes, so this comparison only
            // matches a field that was never filled or was left empty.
            if(arcDate.equals("YYYY/MM/DD") || arcDate.equals("")){
                errorMsg = "MASA BERLAKU ARC HARUS DIIS";
                showCheckErrorDialog(errorMsg);
                mArcDateEditText.requestFocus();
                return false;
            }

            if(arcExpireDate == null){
                errorMsg = "MASA BERLAKU ARC FORMAT TGL SALAH";
                showCheckErrorDialog(errorMsg);
                mArcDateEditText.requestFocus();
                return false;
            }

            // The expiry date parses to midnight at the start of that day, so a date equal to
            // today is already at or before now and is rejected; only later days pass.
            if(arcExpireDate.compareTo(nowDate) <= 0){
                errorMsg = getResources().getString(R.string.remit_payer_arc_expire_error);
                showCheckErrorDialog(errorMsg);
                mArcDateEditText.requestFocus();
                return false;
            }


            if(birthday.equals("YYYY/MM/DD") || birthday.equals("")){
                errorMsg = "TANGGAL LAHIR HARUS DIIS";
                showCheckErrorDialog(errorMsg);
                mBirthdayEditText.requestFocus();
                return false;
            }

            if(birthdayDate == null){
                errorMsg = "TANGGAL LAHIR FORMAT TGL SALAH";
                showCheckErrorDialog(errorMsg);
                mBirthdayEditText.requestFocus();
                return false;
            }

            // Whole years between birthday and now; ages 16 through 80 inclusive pass.
            int age = getDiffYears(birthdayDate, nowDate);
            if(age < 16 || age > 80){
                errorMsg = "TAHUN YANG ANDA MASUKAN SALAH";
                showCheckErrorDialog(errorMsg);
                mBirthdayEditText.requestFocus();
                return false;
            }

            // A picture is only required when the loaded profile has none on the server. This
            // is always required until mUserProfileInfo has been set by onGetProfileSuccess.
            if((mUserProfileInfo == null || empty(mUserProfileInfo.arcPic)) && mArcImagePath == null){
                errorMsg = "SERTAKAN FOTO ARC";
                showCheckErrorDialog(errorMsg);
                return false;
            }

            // There is no check for the ARC back photo, so it never blocks submission.
            if((mUserProfileInfo == null || empty(mUserProfileInfo.userPic)) && mProfileImagePath == null){
                errorMsg = "SERTAKAN FOTO DIRI";
                showCheckErrorDialog(errorMsg);
                return false;
            }
        }while(false);


        return true;
    }

    /**
     * Subtracts one from the year difference when last has not yet reached first's month and day.
     * For a June birthday and a May "last" date sixteen years later, the result is 15.
     */
    public int getDiffYears(Date first, Date last) {
        Calendar a = getCalendar(first);
        Calendar b = getCalendar(last);
        int diff = b.get(Calendar.YEAR) - a.get(Calendar.YEAR);
        if (a.get(Calendar.MONTH) > b.get(Calendar.MONTH) ||
                (a.get(Calendar.MONTH) == b.get(Calendar.MONTH) && a.get(Calendar.DATE) > b.get(Calendar.DATE))) {
            diff--;
        }
        return diff;
    }

    public Calendar getCalendar(Date date) {
        // Uses the device's default time zone and locale, matching the formatters that produced
        // the dates.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }

    //==============================================================================================
    private void showCheckErrorDialog(String infoStr){
        // A fresh layout and dialog are built on each call; the OK button only dismisses it.
        ViewGroup layout = (ViewGroup)getLayoutInflater().inflate(R.layout.widget_remit_param_error_dialog, null);
        final EECDialog msgBox = EECDialogFactory.createDialog(this, layout);


        TextView textView = (TextView)layout.findViewById(R.id.id_widget_remit_param_msg);
        Button button = (Button)layout.findViewById(R.id.id_is_ok);

        textView.setText(infoStr);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                msgBox.dismiss();
            }
        });

        msgBox.show();
    }

    //==============================================================================================
    public static boolean empty(String s) {
        // Also treats the literal text "null" and whitespace-only text as empty, so a profile
        // field holding that text still counts as missing.
        return s == null || s.trim().isEmpty() || s.equals("null");
    }

    //==============================================================================================
    private void startDisclaimerAcitivy(){
        Intent intent = new Intent();
        intent.putExtra("com.index.ser.remit.money.payee.info", mPayeeMoneyInfo);
        intent.setClass(this, DisclaimerActivity.class);
        // Request code 1024; an OK result from the disclaimer finishes this activity as well.
        this.startActivityForResult(intent, 1024);
    }

    //==============================================================================================
    private void showImageSelectSourcePicker(){
        // There is no choice shown; the system camera is always used.
        startCameraIntent();
    }


    //==============================================================================================
    private void startCameraIntent(){
        // Without the permission, a request is raised instead, and onRequestPermissionsResult
        // calls this again once it is granted.
        if(checkCameraPermission()) {
            Date date = new Date();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            String nowTime = simpleDateFormat.format(date);
            mImagePathCache = ResourceCenter.getInstance().getTempPictureSavePath() + "/" + "IMG" + nowTime + ".jpg";
            File file = new File(mImagePathCache);

            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // 通过FileProvider提供拍照保存路径
            Uri uri = FileProvider.getUriForFile(this, "index.chat.fileprovider", file);

            cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

            this.startActivityForResult(cameraIntent, 1003);
        }
    }


    //==============================================================================================

    private void loadImage(String imagePath, final ImageView imageView){

        // Volley's ImageLoader can call onResponse with a null bitmap before the real image
        // arrives, so only non-null bitmaps are shown. Errors are ignored and the view keeps what
        // it had.
        DataService.getInstance(this).loadImage(imagePath, -1, -1, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer imageContainer, boolean isCached) {
                if(null != imageContainer.getBitmap()){
                    WeakReference<Bitmap> wb = new WeakReference<Bitmap>(imageContainer.getBitmap());
                    imageView.setImageBitmap(wb.get());
                }
            }

            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        });
    }


    //==============================================================================================
    //==============================================================================================
    //==============================================================================================
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.id_arc_upload_image:
                // The slot must be set before launching, because the result handlers read it to
                // decide where the captured file goes.
                mCurrentUploadImageNumber = 1;
                showImageSelectSourcePicker();
                break;
            case R.id.id_profile_upload_image:
                mCurrentUploadImageNumber = 2;
                showImageSelectSourcePicker();
                break;
            case R.id.id_arc_back_upload_image:
                mCurrentUploadImageNumber = 3;
                showImageSelectSourcePicker();
                break;
            case R.id.id_confirm_btn:
                handleConfirmBtnClick();
                break;
        }
    }

    //==============================================================================================
    //==============================================================================================
    @Override
    public void onGetProfileSuccess(UserProfileInfo userProfileInfo) {
        // The reply arrives asynchronously and replaces whatever the user has already typed in
        // these fields.
        mUserProfileInfo = userProfileInfo;

        mNameEditText.setText(userProfileInfo.name);
        mArcEditText.setText(userProfileInfo.arcNo);
        mPhoneEditText.setText(userProfileInfo.mobile);

        // This pattern prints year, month and day and then the hour. The date fields' watcher
        // keeps the first eight digits, so the field ends up as year/month/day and the hour is
        // dropped.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MMdd/HH");
        if(userProfileInfo.birthday != null){
            String timeString = sdf.format(userProfileInfo.birthday);
            mBirthdayEditText.setText(timeString);
        }

        if(userProfileInfo.arcDate != null){
            String timeString = sdf.format(userProfileInfo.arcDate);
            mArcDateEditText.setText(timeString);
        }

        // Server pictures are only displayed; the local path fields stay null, and checkParam
        // accepts these pictures through mUserProfileInfo instead.
        loadImage(userProfileInfo.arcPic, mArcImage);
        loadImage(userProfileInfo.userPic, mUserImage);
        loadImage(userProfileInfo.arcBackPic, mArcBackImage);
    }

    //==============================================================================================
    @Override
    public void onGetProfileError(EECError error) {
        // Marking the data dirty again makes the next onResume retry the fetch.
        isDataDirty = true;
        Toast.makeText(this, getResources().getString(R.string.edit_profile_get_profile_error), Toast.LENGTH_SHORT).show();
    }

    //==============================================================================================
    @Override
    public void onEditSelfArcInfoOK(EditSelfArcInfoRequestParam editSelfArcInfoRequestParam) {
        // The disclaimer opens only after the server accepts the edit.
        startDisclaimerAcitivy();
    }

    //==============================================================================================
    @Override
    public void onEditSelfArcInfoError(EditSelfArcInfoRequestParam editSelfArcInfoRequestParam, EECError error) {
        // Uses the same message resource as the profile fetch error, and the screen stays open so
        // the user can submit again.
        Toast.makeText(this, getResources().getString(R.string.edit_profile_get_profile_error), Toast.LENGTH_SHORT).show();
    }

    //==============================================================================================
    private void initViewWithData(){

    }

}
