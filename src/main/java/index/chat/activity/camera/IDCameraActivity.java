/*
 * Shows a portrait camera preview with a card-shaped framing rectangle over it, takes one photo on
 * a button tap, and saves only the part of the photo under that rectangle. onCreate reads the
 * screen size and the "FILE_PATH" extra, builds the picture callback and binds the views. onStart
 * checks the camera permission and registers the surface callback, so the camera opens in
 * surfaceCreated, where initCamera picks the preview and picture sizes and sets the
 * layout-to-picture scale rates. The picture callback passes the JPEG bytes to an AsyncTask, which
 * rotates them, converts the rectangle's layout position with those rates, crops, writes a JPEG to
 * the path and finishes with RESULT_OK.
 */
package index.chat.activity.camera;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import index.chat.R;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 自定义身份证拍照界面
 */
public class IDCameraActivity extends AppCompatActivity implements SurfaceHolder.Callback, View.OnClickListener {

    private SurfaceView mSurfaceView;
    private Button mTakePicBtn;
    private ImageView mRangeView;
    /**
     * Stays null until initCameraPreView runs, which happens only after the camera permission is
     * granted.
     */
    private SurfaceHolder mSurfaceHolder = null;
    private String filePath;

    /**
     * Set false in initData and true by the first takePic; no shown code clears it again, so each
     * activity instance takes at most one picture.
     */
    private boolean isTakePic;

    /**
     * Screen pixels from the display metrics; they set the preview target ratio, the preview
     * scale-up and the width of the framing rectangle.
     */
    private int mScreenWidth = 0;
    private int mScreenHeight = 0;
    /**
     * Layout pixels per picture pixel, written by initCamera and read by the background save task;
     * at 1 the crop uses the rectangle's layout coordinates unchanged.
     */
    private float PIC_SCALE_RATE_W = (float)1;
    private float PIC_SCALE_RATE_H = (float)1;
    Camera.Size pictureSize = null;
    /**
     * Passed to Camera.open and getCameraInfo; the picture callback also compares it with 1.
     */
    private int mCurrentCameraIndex = 0;
    private Camera mCamera = null;
    /**
     * Built in onCreate, so it exists before any tap can reach takePic.
     */
    private Camera.PictureCallback mPictureCallback = null;

    private String TAG = this.getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
        createPictureCallback();
        // The layout must be inflated before initViews, because findViewById only finds views in
        // the current content view.
        setContentView(R.layout.layout_id_camera);
        initViews();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // 111 is the request code used in checkPermisionAndInitCamera.
        if (requestCode == 111) {
            for (int i = 0; i < permissions.length; i++) {
                // 如果用户同意授权
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    // 初始化预览
                    initCameraPreView();
                    // The camera opens in surfaceCreated; a surface made before the grant gets
                    // that call here.
                    if (mSurfaceHolder.getSurface().isValid()) {
                        surfaceCreated(mSurfaceHolder);
                    }
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so the permission is checked again whenever the activity returns to
        // the foreground.
        checkPermisionAndInitCamera();
    }

    private void checkPermisionAndInitCamera() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // requestPermissions exists only from API 23; its answer comes back in
                // onRequestPermissionsResult with code 111.
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 111);
            }
        } else {
            initCameraPreView();
        }
    }

    /**
     * 数据初始化
     */
    private void initData() {
        isTakePic = false;
        mScreenWidth = getResources().getDisplayMetrics().widthPixels;
        mScreenHeight = getResources().getDisplayMetrics().heightPixels;
        // getStringExtra gives null when the caller sets no "FILE_PATH" extra.
        filePath = this.getIntent().getStringExtra("FILE_PATH");
    }

    /**
     * 拍摄图片回调数据
     */
    private void createPictureCallback() {
        mPictureCallback = new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                Log.d("test", "takePic onPictureTaken");
                // The flag is true only on a 720x1280 screen while camera index 1 is in use.
                if (mScreenWidth == 720 && mScreenHeight == 1280 && mCurrentCameraIndex == 1) {
                    savePictureToStorage(data, mCurrentCameraIndex, true);
                } else {
                    savePictureToStorage(data, mCurrentCameraIndex, false);
                }
                // Stopping the preview freezes the screen image while the task crops and saves.
                camera.stopPreview();
            }
        };
    }

    /**
     * 初始化视图控件
     */
    private void initViews() {
        mTakePicBtn = (Button) findViewById(R.id.id_take_photo_btn);
        mSurfaceView = (SurfaceView) findViewById(R.id.id_surface_view);
        mRangeView = (ImageView) findViewById(R.id.id_range_view);
        mTakePicBtn.setOnClickListener(this);
    }

    /**
     * SurfaceView初始化
     */
    private void initCameraPreView() {
        // 获取surfaceholder，并且设置它的回调
        mSurfaceHolder = mSurfaceView.getHolder();
        // This registration is what makes surfaceCreated and surfaceDestroyed open and release the
        // camera.
        mSurfaceHolder.addCallback(this);
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * 拍照初始化
     */
    private void initCamera() {
        // Opens the camera, sets its display orientation, picks preview and picture sizes,
        // computes the crop scale rates and sizes the preview and framing views.
        mCamera = Camera.open(mCurrentCameraIndex);
        Camera.Parameters parameters = mCamera.getParameters();
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCurrentCameraIndex, info);
        int rotation = 0;
        // getRotation returns 0 to 3 for quarter turns; each is mapped to its angle in degrees.
        switch (getDeviceCurrentOrientation(this))
        {
            case 0:
                rotation = 0;
                break;
            case 1:
                rotation = 90;
                break;
            case 2:
                rotation = 180;
                break;
            case 3:
                rotation = 270;
                break;
        }
        int mOrientation;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // For example, a front sensor mounted at 270 with rotation 0 gives 270, and the mirror
            // step then gives (360 - 270) % 360 = 90.
            mOrientation = (info.orientation + rotation) % 360;
            mOrientation = (360 - mOrientation) % 360;  // compensate the mirror
        } else {  // back-facing
            // For example, a back sensor at 90 with rotation 0 gives (90 - 0 + 360) % 360 = 90.
            mOrientation = (info.orientation - rotation + 360) % 360;
        }
        mCamera.setDisplayOrientation(mOrientation);
        Camera.Size size = getBestAspectPreviewSize(mOrientation, mScreenWidth,mScreenHeight, parameters, 0.5);
        float best_scale = 1;
        // The preview is only scaled up, until its height fills the screen width: a 1280x720
        // preview on a 1080-wide screen gives 1080 / 720 = 1.5.
        if(size.height < mScreenWidth){
            best_scale = (float)mScreenWidth/size.height;
        }
        float screenRatio = (float) mScreenHeight / mScreenWidth;
        Log.d(TAG, "screenRatio:" + screenRatio);
        parameters.setPreviewSize(size.width, size.height);
        // 设置相片尺寸
        pictureSize = determinePictureSize(size);
        parameters.setPictureSize(pictureSize.width, pictureSize.height);
        // 得到合适的预览尺寸，和相片尺寸
        int preview_layout_width = (int) (size.width * best_scale);
        int preview_layout_height = (int) (size.height * best_scale);
        // These rates map on-screen pixels to picture pixels. The picture's height is compared
        // with the layout width because the picture is rotated into portrait before cropping. For
        // example, a 1920x1080 layout and a 1280x720 picture give 1080 / 720 = 1.5 for both rates.
        // A rate below 1 means the picture is larger than the layout.
        PIC_SCALE_RATE_W = (float)preview_layout_height/pictureSize.height;
        PIC_SCALE_RATE_H= (float)preview_layout_width/pictureSize.width;

        Log.d(TAG, "screenSize:" + mScreenWidth + "," + mScreenHeight);
        Log.d(TAG, "previewSize:" + size.width + "," + size.height);
        Log.d(TAG, "preview layout Size:" + preview_layout_width + "," + preview_layout_height);
        Log.d(TAG, "pictureSize:" + pictureSize.width + "," + pictureSize.height);
        List<String> focusModes = parameters.getSupportedFocusModes();
        // Continuous-picture focus is set only if the camera lists it; otherwise the default focus
        // mode stays.
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }

        mCamera.setParameters(parameters);
        startPreview();
        // 预览为竖屏，宽高互换
        FrameLayout.LayoutParams mSurfaceviewLP = new FrameLayout.LayoutParams(preview_layout_height, preview_layout_width);
        mSurfaceView.setLayoutParams(mSurfaceviewLP);
        // The rectangle is 10 px narrower than the screen on each side, and its height follows the
        // golden ratio: a 1080 px screen gives 1060 wide and (int)(1060 / 1.618) = 655 high.
        int range_width = mScreenWidth - 20;
        int range_height = (int) (range_width / 1.618f);
        RelativeLayout.LayoutParams mRangeViewLP = (RelativeLayout.LayoutParams) mRangeView.getLayoutParams();
        mRangeViewLP.width = range_width;
        mRangeViewLP.height = range_height;
        mRangeView.setLayoutParams(mRangeViewLP);
        Log.d(TAG, "rangeSize:" + range_width + "," + range_height);
    }

    /**
     * 获取设备当前方向
     */
    public int getDeviceCurrentOrientation(Context context) {
        // The rotation of the default display, from 0 to 3, which initCamera turns into degrees.
        Display r = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int orientation = r.getRotation();
        Log.d("Utils", "Current orientation = " + orientation);
        return orientation;
    }

    /**
     * Picks the picture size for a preview size: an exact match if the camera supports one, else
     * the size whose width/height ratio is closest. For example, preview 1280x720 (1.78) against
     * 4000x3000 (1.33) and 1920x1080 (1.78) gives 1920x1080. With `<=`, a later size with the same
     * difference replaces an earlier one. An empty size list returns null.
     */
    protected Camera.Size determinePictureSize(Camera.Size previewSize) {
        Camera.Size retSize = null;
        Camera camera = mCamera;
        final Camera.Parameters cameraParams = camera.getParameters();
        List<Camera.Size> supportedPictureSizes =  cameraParams.getSupportedPictureSizes();

        for (Camera.Size size : supportedPictureSizes) {
            if (size.equals(previewSize)) {
                return size;
            }
        }
        float mCameraPreiwiewRatio = (float)previewSize.width/previewSize.height;
        List<Camera.Size> rawSupportedSizes = supportedPictureSizes;

        float minRadio = Float.MAX_VALUE;
        for (Camera.Size size : rawSupportedSizes) {
            Log.d(TAG, " support picture size-> w:" + size.height + " h:" + size.width   );
            if (size.width == previewSize.width && size.height == previewSize.height) {
                return size;
            }
        }
        for (Camera.Size supportedPreviewSize : rawSupportedSizes) {
            float curRatio = ((float) supportedPreviewSize.width / (float) supportedPreviewSize.height);
            float radio = Math.abs(mCameraPreiwiewRatio - curRatio);
            if (radio <= minRadio) {
                minRadio = radio;
                retSize = supportedPreviewSize;
            } else if (radio == 0.0f) {
                retSize = supportedPreviewSize;
            }
        }
        return retSize;
    }


    /**
     * Sorts the supported preview sizes by area, largest first, and keeps the first size that
     * lowers the aspect difference, stopping once the difference is under closeEnough. For a
     * 1080x1920 screen at 90 degrees the target is 1920 / 1080 = 1.78. A first 4000x3000 (1.33)
     * differs by 0.44, which is under 0.5, so it is returned at once. The largest size within
     * tolerance wins, not the closest one.
     */
    public static Camera.Size getBestAspectPreviewSize(int displayOrientation,
                                                       int width,
                                                       int height,
                                                       Camera.Parameters parameters,
                                                       double closeEnough) {
        double targetRatio = (double) width / height;
        if (displayOrientation == 90 || displayOrientation == 270) {
            // A 90 or 270 degree display swaps the axes, so the screen's width and height swap
            // places in the target ratio.
            targetRatio = (double) height / width;
        }
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        Collections.sort(sizes, Collections.reverseOrder(new SizeComparator()));

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;
        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(ratio - targetRatio);
            }

            if (minDiff < closeEnough) {
                break;
            }
        }

        return optimalSize;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Keeps the holder that startPreview hands to the camera.
        this.mSurfaceHolder = holder;
        initCamera();
        startPreview();
    }

    /**
     * Does nothing, because initCamera already sizes the preview and its view when the surface is
     * created.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * 开启预览
     */
    private void startPreview() {
        // An IOException is only logged, and startPreview is still called after it.
        try {
            mCamera.setPreviewDisplay(mSurfaceHolder);
        } catch (IOException e) {
            e.printStackTrace();
        }
        mCamera.startPreview();
    }

    /**
     * 停止预览并释放镜头资源
     */
    private void stopPreview() {
        mCamera.stopPreview();
        // Releases the camera; the next surfaceCreated opens it again through initCamera.
        mCamera.release();
    }

    public void takePic() {
        Log.d("test", "takePic ..");
        // Ignores every tap after the first, so a second capture can't start while one is being
        // saved.
        if (!isTakePic) {
            isTakePic = true;
            // The second argument, the raw callback, is null, so mPictureCallback is the JPEG
            // callback that receives the compressed bytes.
            mCamera.takePicture(new Camera.ShutterCallback() {
                @Override
                public void onShutter() {

                }
            }, null, mPictureCallback);
        }
    }


    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopPreview();
    }

    /**
     * Orders sizes by pixel area, ascending; getBestAspectPreviewSize reverses it to get largest
     * first.
     */
    private static class SizeComparator implements Comparator<Camera.Size> {

        @Override
        public int compare(Camera.Size size, Camera.Size size2) {
            int left = size.width * size.height;
            int right = size2.width * size2.height;
            if (left < right) {
                return -1;
            } else if (left > right) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    @Override
    public void onClick(View v) {
        if(v == mTakePicBtn){
            takePic();
        }
    }

    /**
     * 保存照片
     */
    private void savePictureToStorage(byte[] data, int cameraInfo, boolean spcialCase){
        // The string parameter of execute is not read by the task.
        new SavePicturePNGFormatTask(data, cameraInfo, spcialCase).execute("");
    }

    /**
     * 拍照异步回调
     */
    private class SavePicturePNGFormatTask extends AsyncTask<String, Integer, CatchMediaInfo> {
        /**
         * The JPEG bytes, the camera index and the 720x1280 flag passed in from the picture
         * callback.
         */
        private byte[] mData;
        private int mCameraInfo;
        private boolean mSpcialCase;

        public SavePicturePNGFormatTask(byte[] data, int cameraInfo, boolean spcialCase) {
            mData = data;
            mCameraInfo = cameraInfo;
            mSpcialCase = spcialCase;
        }

        @Override
        protected CatchMediaInfo doInBackground(String... params) {
            // Null data skips the save and returns null, which onPostExecute turns into
            // RESULT_CANCELED.
            if (mData != null) {
                Matrix matrix = new Matrix();
                // Either camera index gets a 90 degree turn, which makes the landscape sensor
                // image portrait, matching the portrait preview.
                if (mCameraInfo == android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK) {
                    matrix.postRotate(90f);
                } else {
                    matrix.postRotate(90f);
                }
                int numberOfCameras = android.hardware.Camera.getNumberOfCameras();
                // With exactly one camera, a further 180 is added, for 270 degrees in all.
                if ((numberOfCameras < 2) &&(numberOfCameras > 0) ) {
                    matrix.postRotate(180f);
                }
                Bitmap bm = BitmapFactory.decodeByteArray(mData, 0, mData.length);
                Bitmap bmRotate = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
                Log.d(TAG, "rotatedBitmap: " + bmRotate.getWidth() + "," + bmRotate.getHeight());
                Log.d(TAG, "mSurfaceView: " + mSurfaceView.getWidth() + "," + mSurfaceView.getHeight());
                // The crop starts from the framing view's size and position in layout pixels,
                // which must be converted to rotated-picture pixels.
                int cropW = mRangeView.getWidth();
                int cropH = mRangeView.getHeight();
                int x = (int) mRangeView.getX();
                int y = (int) mRangeView.getY();
                Log.d(TAG, "before : cropW = " + cropW + ", cropH = " + cropH + ",  x = " + x + ", y = " + y);
                // Dividing by the rate converts layout pixels to picture pixels: at rate 1.5, a
                // 1060 px width becomes 706 and x = 10 becomes 6. The width is then clamped so the
                // crop ends at the bitmap's right edge.
                if(PIC_SCALE_RATE_W != 1.0){
                    cropW = (int)(cropW / PIC_SCALE_RATE_W);
                    x = (int) (x / PIC_SCALE_RATE_W);
                    if(cropW + x > bmRotate.getWidth()){
                        cropW = bmRotate.getWidth() - x;
                    }
                }
                if(PIC_SCALE_RATE_H != 1.0){
                    // The same conversion for height and y, clamped to the bottom edge of the
                    // rotated bitmap.
                    cropH = (int)(cropH / PIC_SCALE_RATE_H);
                    y = (int) (y / PIC_SCALE_RATE_H);
                    if(cropH + y > bmRotate.getHeight()){
                        cropH = bmRotate.getHeight() - y;
                    }
                }
                Log.d(TAG, "after : PIC_SCALE_RATE = " + PIC_SCALE_RATE_W + " cropW = " + cropW + ", cropH = " + cropH + ",  x = " + x + ", y = " + y);

                Bitmap scaledBitmap = Bitmap.createBitmap(bmRotate, x, y, cropW, cropH);
                try {
                    // If the file can't be opened, the stack trace is logged and the code still
                    // goes on to set RESULT_OK.
                    FileOutputStream out = new FileOutputStream(filePath);
                    scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent();
                // The result and finish are set here in the background task, so onPostExecute has
                // nothing more to do for a non-null result.
                setResult(RESULT_OK, intent);
                finish();
                CatchMediaInfo info = new CatchMediaInfo();
                // Carries the saved path back as the task's result.
                info.filePath = filePath;
                return info;
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

        }

        @Override
        protected void onPostExecute(CatchMediaInfo result) {
            // doInBackground returns null only when there was no image data; then the result is
            // RESULT_CANCELED.
            if (result != null) {

            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }
}
