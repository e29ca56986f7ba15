/*
 * An Android screen where a signed-in user fills in a shipping order for boxes and submits it.
 * onResume requests the country and box-size list and the user profile. Their callbacks fill the
 * country spinner and the read-only name, phone and member fields. Picking a country rebuilds the
 * box-size spinner. An optional photo comes from the camera or the gallery: it is rotated and
 * resized to a file, its path is kept in mImagePath, and a cropped thumbnail is shown. Confirm
 * validates the form, sets IsLock and sends one CreateShippingOrderRequestParam; the order
 * callbacks dismiss the progress dialog and clear the lock.
 */
package index.chat.activity.cargo;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import index.chat.R;
import index.chat.activity.cargo.adapter.CargoBoxSizeAdapter;
import index.chat.activity.cargo.adapter.CargoCountrySpinnerAdater;
import index.chat.base.EECFullScreenActivity;
import index.chat.base.ImageUtil;
import index.chat.base.IntentPathUtil;
import index.chat.base.ResourceCenter;
import index.chat.data.cargo.CargoBox;
import index.chat.data.cargo.CargoCountryInfo;
import index.chat.data.profile.UserProfileInfo;
import index.chat.dataAgent.CargoDataAgent;
import index.chat.dataAgent.UserDataAgent;
import index.chat.dataAgent.core.EECError;
import index.chat.dataAgent.core.requestParam.CreateShippingOrderRequestParam;
import index.chat.service.CargoService;
import index.chat.service.DataService;
import index.chat.widget.dialog.EECDialog;
import index.chat.widget.dialog.EECDialogFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class CargoActivity
        extends EECFullScreenActivity
        implements View.OnClickListener, CargoDataAgent.OnCreateShippingOrderCallback,
        CargoDataAgent.OnGetBoxSizeCallback, UserDataAgent.GetProfileCallback
{
    /**
     * These view ids serve both the findViewById lookups in initView and the case labels in
     * onClick.
     */
    private static final int ID_IMAGE_DOCK      = R.id.id_cargo_upload_image_dock;
    private static final int ID_IMAGE           = R.id.id_cargo_upload_image;
    private static final int ID_BOX_SIZE_SPINNER    = R.id.id_cargo_box_size_spinner;
    private static final int ID_BOX_COUNT_SPINNER   = R.id.id_cargo_box_count_spinner;
    private static final int ID_COUNTRY_SPINNER     = R.id.id_cargo_country_spinner;
    private static final int ID_CONTACT_TIME_DOCK   = R.id.id_cargo_contact_time_dock;
    private static final int ID_RECEIVE_TIME        = R.id.id_cargo_receive_box_time;
    private static final int ID_CARGO_SIZE_DOCK     = R.id.id_cargo_box_size_dock;
    private static final int ID_USER_NAME           = R.id.id_cargo_user_name;
    private static final int ID_USER_PHONE          = R.id.id_cargo_user_phone;
    private static final int ID_MEMBER_ID           = R.id.id_cargo_member_member_id;
    private static final int ID_ADDRESS             = R.id.id_cargo_address;
    private static final int ID_CONTACT_TIME        = R.id.id_cargo_contact_time;
    private static final int ID_MESSAGE             = R.id.id_cargo_message;
    private static final int ID_CONFIRM             = R.id.id_cargo_confirm;

    private static final int LAYOUT_CARGO   = R.layout.layout_cargo;

    /**
     * The root view is assigned in getContentView, and every later findViewById runs against it.
     */
    private View        mContentRootView    = null;

    private EditText    mCargoNameEdit      = null;
    private EditText    mCargoPhoneEdit     = null;
    private EditText    mMemberIdEdit       = null;
    private EditText    mAddressEdit        = null;
    private TextView    mContactTime        = null;
    private TextView    mReceiveTime        = null;
    private EditText    mMessageEdit        = null;
    private Spinner     mCountrySpinner     = null;
    private Spinner     mBoxSizeSpinner     = null;
    private ImageView   mImage              = null;
    private Button      mConfirm            = null;
    private Spinner     mBoxCountSpinner    = null;

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult to
     * choose the result handler.
     */
    private static final int        IMAGE_SOURCE_GALLERY    = 1004;
    private static final int        IMAGE_SOURCE_CAMERA     = 1003;
    private LinearLayout            mImageDock              = null;
    private LinearLayout            mCargoBoxSizeDock       = null;
    /**
     * This dialog is shared by the empty-field hint and the success dialog; each show replaces the
     * reference, so dismiss acts on the latest one.
     */
    private EECDialog               mFormDialog             = null;
    private LinearLayout            mDialogContentView      = null;
    /**
     * Image-source picker; its option listener dismisses it before acting on the choice.
     */
    private EECDialog               mAlertDialog            = null;
    /**
     * Path of the processed image sent with the order. It is null when no image is attached, is
     * set by the gallery and camera handlers, and is cleared by removeImage.
     */
    private String                  mImagePath              = null;
    /**
     * The camera output path is set just before the camera is launched, then replaced by the
     * rotated copy's path when the result comes back.
     */
    private String                  mImagePathCache         = null;
    /**
     * Null until the box-size callback succeeds. After that it holds only the countries with at
     * least one box, and onResume uses null to decide whether to fetch again.
     */
    private ArrayList<CargoCountryInfo> mCargoCountryInfo   = null;
    /**
     * Both selections are written only by the spinner listeners and stay null until a listener
     * fires; the order is built from whatever they hold at that moment.
     */
    private String                  mSelectedCountryCode    = null;
    private String                  mSelectedBoxSize        = null;
    /**
     * Filled from the profile's idNum and sent as the card number; it stays empty if no profile
     * has arrived.
     */
    private String                  mMemberCardNo           = "";
    private LinearLayout            mContactTimeDock        = null;

    // Thumbnail edge length: a quarter of the screen width.
    private int     THUMBNAIL_SIZE      = 0;

    /**
     * Blocks a second submission while an order is in flight. onClick sets it, and only the error
     * callback or the success dialog's OK button clears it.
     */
    private boolean IsLock                               = false;
    /**
     * Shown by createCargoOrder and dismissed by both order callbacks.
     */
    private ProgressDialog mProgressDialog               = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        THUMBNAIL_SIZE  = ResourceCenter.getInstance().getScreenWidth() / 4;

        // initView reads mContentRootView, which is only assigned in getContentView, so the layout
        // must already be inflated by this point.
        initView();
        // The box-count choices are fixed locally and do not wait for any network data.
        initBoxCountSpinner();
    }

    private void initView()
    {
        this.mCargoNameEdit     = (EditText) mContentRootView.findViewById(ID_USER_NAME);
        this.mCargoPhoneEdit    = (EditText) mContentRootView.findViewById(ID_USER_PHONE);
        this.mMemberIdEdit      = (EditText) mContentRootView.findViewById(ID_MEMBER_ID);
        this.mCountrySpinner    = (Spinner) mContentRootView.findViewById(ID_COUNTRY_SPINNER);
        this.mConfirm           = (Button) mContentRootView.findViewById(ID_CONFIRM);
        this.mBoxSizeSpinner    = (Spinner) mContentRootView.findViewById(ID_BOX_SIZE_SPINNER);
        this.mBoxCountSpinner   = (Spinner) mContentRootView.findViewById(ID_BOX_COUNT_SPINNER);
        this.mAddressEdit       = (EditText) mContentRootView.findViewById(ID_ADDRESS);
        this.mContactTime       = (TextView)mContentRootView.findViewById(ID_CONTACT_TIME);
        this.mMessageEdit       = (EditText) mContentRootView.findViewById(ID_MESSAGE);
        this.mImageDock         = (LinearLayout) mContentRootView.findViewById(ID_IMAGE_DOCK);
        this.mImage             = (ImageView) mContentRootView.findViewById(ID_IMAGE);
        this.mReceiveTime       = (TextView) mContentRootView.findViewById(ID_RECEIVE_TIME);
        this.mCargoBoxSizeDock  = (LinearLayout) mContentRootView.findViewById(ID_CARGO_SIZE_DOCK);
        this.mContactTimeDock   = (LinearLayout) mContentRootView.findViewById(ID_CONTACT_TIME_DOCK);

        // All four clickable views route to onClick, which tells them apart by id.
        this.mConfirm.setOnClickListener(this);
        this.mImageDock.setOnClickListener(this);
        this.mContactTimeDock.setOnClickListener(this);
        this.mReceiveTime.setOnClickListener(this);

        // Both date fields start three days ahead; Calendar.add carries across month ends, so day
        // 30 of a 31-day month becomes day 2 of the next month.
        Date currentDate = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(currentDate);
        cal.add(Calendar.DATE, 3);
        Date defaultDate = new Date(cal.getTimeInMillis());

        // This is the same pattern showDatePicker writes back, and createCargoOrder sends these
        // texts as they appear.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        mContactTime.setText(sdf.format(defaultDate));
        mReceiveTime.setText(sdf.format(defaultDate));

        // Name, phone and member id can't be edited; they are filled only by onGetProfileSuccess.
        mMemberIdEdit.setEnabled(false);
        mCargoNameEdit.setEnabled(false);
        mCargoPhoneEdit.setEnabled(false);
    }

    @Override
    protected View getContentView()
    {
        // The inflated root is stored and returned in one step, so initView can look up its
        // children.
        return mContentRootView = this.getLayoutInflater().inflate(LAYOUT_CARGO, null);
    }

    /**
     * Runs after onGetBoxSixOK has filtered the list. Without data it does nothing and the spinner
     * stays empty.
     */
    private void initCountrySpinner()
    {
        if (null == mCargoCountryInfo)
        {
            return;
        }

        final CargoCountrySpinnerAdater countryAdapter = new CargoCountrySpinnerAdater(mContext);
        countryAdapter.updateData(mCargoCountryInfo);
        mCountrySpinner.setAdapter(countryAdapter);

        mCountrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                CargoCountryInfo item = countryAdapter.getItem(position);
                // Every country selection builds a new box-size adapter for that country before
                // the selected code is recorded.
                syncBoxSizeSpinner(item.countryCode);
                mSelectedCountryCode = item.countryCode;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });
        // The first country is selected by default.
        mCountrySpinner.setSelection(0, false);
    }

    /**
     * Rebuilds the box-size spinner for one country. A null code is ignored. If no country
     * matches, getBoxByCountryCode returns null, and that null is handed to the adapter as it is.
     */
    private void syncBoxSizeSpinner(String countryCode)
    {
        if (null == countryCode)
        {
            return;
        }

        final CargoBoxSizeAdapter boxSizeAdapter = new CargoBoxSizeAdapter(mContext);
        boxSizeAdapter.updateData(getBoxByCountryCode(countryCode));
        mBoxSizeSpinner.setAdapter(boxSizeAdapter);
        mBoxSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // mSelectedBoxSize changes only here, so after a country change it keeps the
                // previous size code until this listener fires for the new adapter.
                CargoBox item = boxSizeAdapter.getItem(position);

                mSelectedBoxSize = item.sizeCode;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });
        mBoxSizeSpinner.setSelection(0, false);
    }

    /**
     * Fills the spinner with the texts "1" to "99", so position p always stands for p + 1 boxes;
     * createCargoOrder relies on that mapping.
     */
    private void initBoxCountSpinner()
    {
        ArrayList<String> strItems = new ArrayList<String>();
        for (int i = 1; i < 100; i++)
        {
            strItems.add(String.valueOf(i));
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, R.layout.layout_spinner_item_white, strItems);
        adapter.setDropDownViewResource(R.layout.layout_spinner_dropdown_item_white);
        mBoxCountSpinner.setAdapter(adapter);
        mBoxCountSpinner.setSelection(0, false);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Reports cancellation to the activity that started this screen for a result.
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The profile is requested again on every resume, for example after returning from the
        // camera or gallery. The country list is requested until it has loaded once.
        if (null == mCargoCountryInfo)
        {
            CargoService.getInstance().getCargoCountryInfo(this);
        }
        DataService.getInstance(this.mContext).getUserProfile(this);
    }

    /**
     * A linear search by country code over the filtered list. It returns that country's own box
     * list, not a copy, or null when the data is not loaded or no code matches.
     */
    private ArrayList<CargoBox> getBoxByCountryCode(String countryCode)
    {
        if (null == mCargoCountryInfo)
        {
            return null;
        }

        for (CargoCountryInfo item : mCargoCountryInfo)
        {
            if (item.countryCode.equals(countryCode))
            {
                return item.boxs;
            }
        }

        return null;
    }

    @Override
    protected void onDestroy()
    {
        // Drops the displayed bitmap and the view reference while the activity is being destroyed.
        if (null != mImage)
        {
            mImage.setImageBitmap(null);
            mImage = null;
        }

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only RESULT_OK is handled, so a cancelled camera or gallery leaves the previous image
        // and path untouched. super still receives every result.
        switch (requestCode)
        {
            case IMAGE_SOURCE_CAMERA:
            {
                if (resultCode == RESULT_OK)
                {
                    handleCameraIntentResultOK(data);
                }
            }
            break;

            case IMAGE_SOURCE_GALLERY:
            {
                if (resultCode == RESULT_OK)
                {
                    handleGalleryIntentResultOK(data);
                }
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The picked content Uri is resolved to a file path, and a null path means the image can't be
     * loaded. The image is then rotated and resized to a new file, which becomes the upload path
     * and the thumbnail source.
     */
    private void handleGalleryIntentResultOK(Intent data)
    {
        final Uri selectedImageUri = data.getData();
        String filemanagerstring = IntentPathUtil.getPath(this, selectedImageUri);
        if (null == filemanagerstring)
        {
            Toast.makeText(mContext, R.string.gen_load_image_error, Toast.LENGTH_SHORT).show();
            return;
        }

        // Both limits use the screen width, so the bound here is a square whose side is the screen
        // width.
        int WIDTH_THRESHOLD  = ResourceCenter.getInstance().getScreenWidth();
        int HEIGHT_THRESHOLD = ResourceCenter.getInstance().getScreenWidth();
        boolean IsRecycle = false;
        String rorateImagePath = ImageUtil.getInstace().rotatImage2(filemanagerstring,
                                                                      WIDTH_THRESHOLD,
                                                                      HEIGHT_THRESHOLD,
                                                                      60,
                                                                      IsRecycle);

        if (null == rorateImagePath)
        {
            Toast.makeText(mContext, R.string.gen_load_image_error, Toast.LENGTH_SHORT).show();
            return;
        }

        // The upload path is set before the thumbnail is built, so a failed preview still leaves
        // this image attached to the order.
        mImagePath = rorateImagePath;

        if (selectedImageUri != null)
        {
            try
            {
                File resizeImageFile = new File(rorateImagePath);
                // The preview is decoded from the rotated file, not from the picked Uri, so it
                // shows exactly what will be uploaded.
                Bitmap  selectedImage = getThumbnail(Uri.fromFile(resizeImageFile));
                Bitmap finalBitmap = ImageUtil.getInstace().cropImage(selectedImage);
                mImage.setImageBitmap(finalBitmap);
                return;
            }
            catch (FileNotFoundException e)
            {
                // Read failures are only logged; the preview keeps its old content while
                // mImagePath already points at the new file.
                e.printStackTrace();
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                return;
            }
        }
    }

    /**
     * The Intent is not read here, because the camera wrote to the file named in EXTRA_OUTPUT,
     * whose path is in mImagePathCache. Without that cached path, nothing happens.
     */
    private void handleCameraIntentResultOK(Intent data)
    {
        String rorateImagePath = null;

        if (mImagePathCache != null)
        {
            //Get rotate image
            int WIDTH_THRESHOLD  = ResourceCenter.getInstance().getScreenWidth();
            // Unlike the gallery handler, the height limit here comes from the screen height.
            int HEIGHT_THRESHOLD = ResourceCenter.getInstance().getScreenHeight();
            boolean IsRecycle = false;
            rorateImagePath = ImageUtil.getInstace().rotatImage2(mImagePathCache,
                                                                   WIDTH_THRESHOLD,
                                                                   HEIGHT_THRESHOLD,
                                                                   90,
                                                                   IsRecycle);

            // If rotation fails, the cache becomes null and the checks below skip the rest,
            // leaving mImagePath unchanged.
            mImagePathCache = rorateImagePath;

            // Check file type
            if (mImagePathCache  != null)
            {
                File f = new File(mImagePathCache);
                String fileType = ImageUtil.getInstace().getImageFileType(f);
                // Only PNG and JPEG files are accepted; any other type returns before mImagePath
                // is touched, so the earlier image stays attached.
                if (!fileType.equals("image/png") && !fileType.equals("image/jpg") && !fileType.equals("image/jpeg"))
                {
                    return;
                }
            }

            if (null != mImagePathCache)
            {
                // The upload path is updated only after the type check has passed.
                mImagePath = mImagePathCache;
                if (null != mImagePath)
                {
                    try
                    {
                        File resizeImageFile = new File(rorateImagePath);
                        Bitmap selectedImage = getThumbnail(Uri.fromFile(resizeImageFile));
                        Bitmap finalBitmap = ImageUtil.getInstace().cropImage(selectedImage);
                        mImage.setImageBitmap(finalBitmap);
                        return ;
                    }
                    catch (FileNotFoundException e)
                    {
                        e.printStackTrace();
                        return ;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        return ;
                    }
                }
            }
        }
    }

    /**
     * The dialog is inflated again on each call, with three options: take a picture, choose from
     * the gallery, or remove the image. It reuses the avatar-change layout and title, and hides
     * its close button.
     */
    private void showImageSourcePicker()
    {
        mDialogContentView = (LinearLayout) this.getLayoutInflater().inflate(
                R.layout.widget_edit_profile_change_avatar_dialog, null);

        TextView takePicture = (TextView) mDialogContentView
                .findViewById(R.id.id_widget_edit_profile_change_avatar_take_picture);

        TextView selectFromGallery = (TextView) mDialogContentView
                .findViewById(R.id.id_widget_edit_profile_change_avatar_select_from_gallery);

        TextView deletePicture = (TextView) mDialogContentView
                .findViewById(R.id.id_widget_edit_profile_change_avatar_delete_picture);

        View.OnClickListener listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mAlertDialog.dismiss();

                switch (v.getId())
                {
                    case R.id.id_widget_edit_profile_change_avatar_take_picture:
                    {
                        startCameraIntent();
                    }
                    break;

                    case R.id.id_widget_edit_profile_change_avatar_select_from_gallery:
                    {
                        startGalleryIntent();
                    }
                    break;

                    case R.id.id_widget_edit_profile_change_avatar_delete_picture:
                    {
                        removeImage();
                    }
                    break;
                }
            }
        };

        takePicture.setOnClickListener(listener);
        selectFromGallery.setOnClickListener(listener);
        deletePicture.setOnClickListener(listener);

        mAlertDialog = EECDialogFactory.createDialog(this,
                mDialogContentView,
                getResources().getString(R.string.edit_profile_change_avatar_title));
        mAlertDialog.setCloseBtnVisible(View.INVISIBLE);
        mAlertDialog.show();
    }

    /**
     * Clearing both paths means the next order is sent without an image; the placeholder icon
     * replaces the preview.
     */
    private void removeImage()
    {
        mImagePath = null;
        mImagePathCache = null;

        mImage.setImageResource(R.drawable.icon_no_image);
    }

    private void startGalleryIntent()
    {
        Intent i = new Intent(Intent.ACTION_PICK);
        i.setType("image/*");
        startActivityForResult(i, IMAGE_SOURCE_GALLERY);
    }

    private void startCameraIntent()
    {
        // The file name carries a timestamp down to the second, for example IMG followed by 14
        // digits and .jpg; two captures within one second share a name.
        Date d = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String timeStamp = sdf.format(d);

        Log.d("CargoActivity", "save paht:" + ResourceCenter.getInstance().getAvatarSavePath());
        String imagePath = ResourceCenter.getInstance().getAvatarSavePath() + "/IMG" + timeStamp + ".jpg";

        File imageFile = new File(imagePath);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // FileProvider.getUriForFile throws IllegalArgumentException when the file lies outside
        // the paths configured for this authority.
        Uri uri = FileProvider.getUriForFile(
                mContext,
                "index.chat.fileprovider", imageFile);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // The path must be cached before launching, because the camera result carries no path and
        // handleCameraIntentResultOK reads it from this field.
        mImagePathCache = imageFile.getPath();
        startActivityForResult(intent, IMAGE_SOURCE_CAMERA);
    }

    @Override
    protected String getEECTitle()
    {
        return this.getResources().getString(R.string.cargo_title);
    }

    /**
     * Confirm runs three checks in order: the required fields (failing shows the hint dialog), the
     * message length (failing shows a toast), and the IsLock guard. Only when all pass is an order
     * created.
     */
    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case ID_CONFIRM:
            {
                if (checkField())
                {
                    if (!checkWordCount())
                    {
                        return;
                    }

                    if (!IsLock)
                    {
                        IsLock = true;
                        createCargoOrder();
                    }
                }
                else
                {
                    showFieldEmptyHintDialog();
                }

            }
            break;

            case ID_IMAGE_DOCK:
            {
                showImageSourcePicker();
            }
            break;

            case ID_CONTACT_TIME_DOCK:
            {
                showDatePicker(mContactTime);
            }
            break;

            case ID_RECEIVE_TIME:
            {
                showDatePicker(mReceiveTime);
            }
            break;
        }
    }

    /**
     * Opens a date picker on today plus three days and writes the chosen date into targetView as
     * yyyy/MM/dd. Months are zero-based in both Calendar and DatePickerDialog, so they pass
     * straight through.
     */
    private void showDatePicker(final TextView targetView)
    {
        Date currentDate = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(currentDate);
        cal.add(Calendar.DATE, 3);

        final int year  = cal.get(Calendar.YEAR);
        final int month = cal.get(Calendar.MONTH);
        final int day   = cal.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog mDatePicker = new DatePickerDialog(mContext,
                new DatePickerDialog.OnDateSetListener()
                {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day)
                    {
                        // cal.set changes only year, month and day, so cal keeps the time of day
                        // taken at getInstance. Because compareCal is built a moment later,
                        // picking today plus two days makes cal slightly earlier than compareCal
                        // and is rejected. Today plus three is the earliest date accepted.
                        Calendar cal = Calendar.getInstance();
                        cal.set(year, month, day);

                        Date currentDate = new Date();
                        Calendar compareCal = Calendar.getInstance();
                        compareCal.setTime(currentDate);
                        compareCal.add(Calendar.DATE, 2);
                        Date currentDateObject = new Date(compareCal.getTimeInMillis());

                        if (!cal.after(compareCal))
                        {
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
                            // The rejection toast ends with the formatted date of today plus two
                            // days.
                            String msg = mContext.getResources().getString(R.string.cargo_time_need_over_two_day) +
                                                                    sdf.format(currentDateObject);
                            Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
                            return ;
                        }

                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
                        Date date = new Date(cal.getTimeInMillis());
                        targetView.setText(sdf.format(date));
                    }
                },
                year,
                month,
                day);
        mDatePicker.show();
    }

    /**
     * Collects the form into one request and sends it; the progress dialog stays up until one of
     * the order callbacks dismisses it.
     */
    private void createCargoOrder()
    {
        mProgressDialog = ProgressDialog.show(this, "", mContext.getResources().getString(R.string.cargo_send_order_now), true);

        String cardNo           = mMemberCardNo;
        String userName         = mCargoNameEdit.getText().toString().trim();
        String phoneNumber      = mCargoPhoneEdit.getText().toString().trim();
        String boxSize          = mSelectedBoxSize;
        String country          = mSelectedCountryCode;
        // Converts the zero-based position back to a count, so position 4 sends 5 boxes.
        int    count            = mBoxCountSpinner.getSelectedItemPosition() + 1;
        String address          = mAddressEdit.getText().toString().trim();
        // The dates are sent as the displayed yyyy/MM/dd text, not as parsed values.
        String contactTime      = mContactTime.getText().toString().trim();
        String receiveBoxTime   = mReceiveTime.getText().toString().trim();
        String message          = mMessageEdit.getText().toString().trim();

        CreateShippingOrderRequestParam orderRequestParam = new CreateShippingOrderRequestParam(userName,
                                                                                                phoneNumber,
                                                                                                cardNo,
                                                                                                country,
                                                                                                boxSize,
                                                                                                count,
                                                                                                address,
                                                                                                contactTime,
                                                                                                receiveBoxTime,
                                                                                                message,
                                                                                                mImagePath);

        // The outcome comes back through onCreateShippingOrderOK or onCreateShippingOrderError on
        // this activity.
        CargoService.getInstance().createShippingOrder(orderRequestParam, this);
    }

    /**
     * Name, phone and address must be non-blank after trimming. Member id, message, image and the
     * spinner selections are not checked here.
     */
    private boolean checkField()
    {
        if (mCargoNameEdit.getText().toString().trim().length() <= 0)
        {
            return false;
        }

        if (mCargoPhoneEdit.getText().toString().trim().length() <= 0)
        {
            return false;
        }

        if (mCargoPhoneEdit.getText().toString().trim().length() <= 0)
        {
            return false;
        }

        if (mAddressEdit.getText().toString().trim().length() <= 0)
        {
            return false;
        }

        return true;
    }

    /**
     * An empty or blank message passes. Otherwise the limit is 50 characters of the untrimmed
     * text: a 53-character message gives overFlowCount 3, which is appended to the toast, and the
     * order is blocked.
     */
    private boolean checkWordCount()
    {
        if (mMessageEdit.getText().toString().trim().length() > 0)
        {
            try
            {
                URLEncoder.encode(mMessageEdit.getText().toString().trim(), "utf-8");
                if (mMessageEdit.getText().length() > 50)
                {
                    int overFlowCount = mMessageEdit.getText().length() - 50;
                    String info = mContext.getResources().getString(R.string.cargo_message_over_count);
                    info += ResourceCenter.getInstance().createTextCountOverFlowHint(overFlowCount);
                    Toast.makeText(mContext, info, Toast.LENGTH_LONG).show();
                    return false;
                }
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Inflates a fresh hint dialog whose OK button just dismisses it; the form keeps its contents.
     */
    private void showFieldEmptyHintDialog()
    {
        LinearLayout emptyFieldDialogDlock = (LinearLayout) this.getLayoutInflater().inflate(R.layout.widget_edit_profile_field_empty_dialog, null);

        mFormDialog = EECDialogFactory.createDialog(this,
                                                    emptyFieldDialogDlock,
                                                    getResources().getString(R.string.edit_profile_field_empty_title));

        ImageButton isOK = (ImageButton) emptyFieldDialogDlock.findViewById(R.id.id_is_ok);
        isOK.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mFormDialog.dismiss();
            }
        });
        mFormDialog.show();
    }

    /**
     * Decodes in two passes: the first reads only the bounds, the second decodes with a
     * power-of-two sample size. With a 2000-pixel long side and THUMBNAIL_SIZE 270, integer
     * division gives 7, the sample size becomes 4, and the result is about 500 pixels.
     */
    public Bitmap getThumbnail(Uri uri) throws FileNotFoundException, IOException
    {
        InputStream input = this.getContentResolver().openInputStream(uri);
        BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
        onlyBoundsOptions.inJustDecodeBounds = true;
        onlyBoundsOptions.inDither = false;
        onlyBoundsOptions.inPreferredConfig = null;

        BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
        input.close();
        // A bounds result of -1 means the stream could not be decoded as an image, and the method
        // returns null.
        if ((onlyBoundsOptions.outWidth == -1) || (onlyBoundsOptions.outHeight == -1))
        {
            return null;
        }

        int originalSize = (onlyBoundsOptions.outHeight > onlyBoundsOptions.outWidth) ? onlyBoundsOptions.outHeight
                : onlyBoundsOptions.outWidth;

        // The division is between ints, so the ratio is floored before it becomes a double.
        double ratio = (originalSize > THUMBNAIL_SIZE) ? (originalSize / THUMBNAIL_SIZE) : 1.0;

        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inSampleSize = getPowerOfTwoForSampleRatio(ratio);
        onlyBoundsOptions.inJustDecodeBounds = true;
        bitmapOptions.inDither = false;
        bitmapOptions.inPreferredConfig = null;
        bitmapOptions.inPurgeable = true;
        input = this.getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
        input.close();
        return bitmap;
    }

    /**
     * Rounds the ratio down to a power of two, so 7.0 gives 4 and 1.0 gives 1. A ratio below 1
     * floors to 0, which highestOneBit keeps as 0, and that falls back to 1.
     */
    private static int getPowerOfTwoForSampleRatio(double ratio)
    {
        int k = Integer.highestOneBit((int) Math.floor(ratio));
        if (k == 0)
        {
            return 1;
        } else
        {
            return k;
        }
    }

    // === Override Interface OnCreateShippingOrderCallback === //
    @Override
    public void onCreateShippingOrderOK()
    {
        // IsLock stays set while the success dialog is up. Only its OK button clears the lock,
        // returns RESULT_OK and closes the screen, so no second order can be sent in between.
        mProgressDialog.dismiss();
        LinearLayout successDialogBodyDock = (LinearLayout) this.getLayoutInflater().
                inflate(R.layout.cargo_send_success_dialog, null);

        mFormDialog = EECDialogFactory.createDialog(this,
                                                    successDialogBodyDock,
                                                    getResources().getString(R.string.cargo_send_success));
        mFormDialog.setCloseBtnVisible(View.INVISIBLE);

        ImageButton isOk = (ImageButton) successDialogBodyDock.findViewById(R.id.id_is_ok);
        isOk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                IsLock = false;
                mFormDialog.dismiss();
                setResult(RESULT_OK);
                finish();
            }
        });

        mFormDialog.show();
    }

    @Override
    public void onCreateShippingOrderError(EECError error)
    {
        // Clears the lock so the user can retry with the same form contents.
        mProgressDialog.dismiss();
        IsLock = false;
        Toast.makeText(mContext, R.string.cargo_send_error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onGetBoxSixOK(ArrayList<CargoCountryInfo> boxSizes)
    {
        // A null list is ignored, which leaves mCargoCountryInfo null so the next onResume asks
        // again.
        if (null == boxSizes)
        {
            return;
        }

        // Countries with no boxes are dropped, so three countries, one of them empty, give a
        // two-entry spinner. Any non-null result, even an empty one, stops onResume from fetching
        // again.
        mCargoCountryInfo = new ArrayList<CargoCountryInfo>();
        for (CargoCountryInfo item : boxSizes)
        {
            int boxCount = item.boxs.size();
            if (boxCount > 0)
            {
                mCargoCountryInfo.add(item);
            }
        }

        initCountrySpinner();
    }

    @Override
    public void onGetBOxSizeError(EECError error)
    {
        // Only a toast is shown; the list stays null, so the next resume retries.
        Toast.makeText(mContext, R.string.cargo_order_box_size_error, Toast.LENGTH_SHORT).show();
    }

    // === Override Interface GetProfileCallback === //
    @Override
    public void onGetProfileSuccess(UserProfileInfo userProfileInfo)
    {
        // Each successful fetch overwrites name, phone and member id. A null profile is treated as
        // a failure.
        if (null == userProfileInfo)
        {
            Toast.makeText(mContext, R.string.edit_profile_get_profile_error, Toast.LENGTH_SHORT).show();
            return;
        }

        mMemberCardNo = userProfileInfo.idNum;

        mCargoNameEdit.setText(userProfileInfo.nickname);
        mCargoPhoneEdit.setText(userProfileInfo.mobile);
        mMemberIdEdit.setText(userProfileInfo.idNum);
        // The address is filled from the profile only while the user has not typed one.
        if (mAddressEdit.getText().toString().trim().length() <= 0)
        {
            // The profile's country field is what goes into the empty address box.
            mAddressEdit.setText(userProfileInfo.country);
        }
    }

    @Override
    public void onGetProfileError(EECError eecError)
    {
        // The fields keep their previous values; mMemberCardNo stays empty if no profile has ever
        // loaded.
        Toast.makeText(mContext, R.string.edit_profile_get_profile_error, Toast.LENGTH_SHORT).show();
    }
}
