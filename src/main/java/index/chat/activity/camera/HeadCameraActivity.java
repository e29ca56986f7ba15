/*
 * Captures one photo with the legacy Camera API, starting on the front camera, and saves a cropped
 * JPEG to the path given in the FILE_PATH intent extra. onCreate reads the screen size and that
 * path, builds the picture callback and inflates the views. onStart checks the camera permission
 * and registers the surface callback, so surfaceCreated opens the camera through initCamera.
 * initCamera fixes the rotation, the preview and picture sizes and the sizes of the preview and
 * frame views, and stores the rotation and scale factors in fields that the background save task
 * reads later. A capture runs from takePic through mPictureCallback to SavePicturePNGFormatTask,
 * which rotates the image, crops it to the frame view, writes the file and finishes the activity.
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
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import index.chat.R;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class HeadCameraActivity extends AppCompatActivity implements SurfaceHolder.Callback,View.OnClickListener {

    private Button mTakePicBtn;
    private Button mChangeCameraBtn;
    private SurfaceHolder mSurfaceHolder = null;
    private SurfaceView mSurfaceView;
    /**
     * On-screen frame whose position and size, mapped into picture pixels, become the crop
     * rectangle.
     */
    private ImageView mRangeView;
    private String filePath;
    private int mScreenWidth = 0;
    private int mScreenHeight = 0;
    /**
     * Ratio of the preview view size to the picture size on each axis, set in initCamera; the save
     * task divides view coordinates by these to get picture pixels, and skips the mapping on an
     * axis whose ratio is exactly 1.0.
     */
    private float PIC_SCALE_RATE_W = 1.0f;
    private float PIC_SCALE_RATE_H = 1.0f;
    /**
     * The CameraInfo facing constant doubles as the id passed to Camera.open; changeCamera toggles
     * it between front and back.
     */
    private int mCurrentCameraIndex = Camera.CameraInfo.CAMERA_FACING_FRONT;
    private Camera mCamera = null;
    /**
     * Set when a capture starts so that further taps on the shutter button are ignored.
     */
    private boolean isTakePic;
    private Camera.PictureCallback mPictureCallback = null;
    /**
     * Display rotation chosen in initCamera, reused to rotate the captured bitmap so that it
     * matches the preview.
     */
    private int roationDegree;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
        createPictureCallback();
        setContentView(R.layout.layout_head_camera);
        initViews();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 111 is the request code used in checkPermisionAndInitCamera.
        switch (requestCode) {
            case 111:
                // The camera opens in surfaceCreated; a surface made before the grant gets that
                // call here.
                for (int i = 0; i < permissions.length; i++) {
                    // Only the camera permission is requested, so this runs at most once per
                    // result.
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        initCameraPreView();
                        if (mSurfaceHolder.getSurface().isValid()) {
                            surfaceCreated(mSurfaceHolder);
                        }
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        checkPermisionAndInitCamera();
    }

    /**
     * Below Android M no runtime request is made, since permissions are granted at install time
     * there; when the permission is missing on M and later, setup waits for
     * onRequestPermissionsResult.
     */
    private void checkPermisionAndInitCamera() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 111);
            }
        } else {
            initCameraPreView();
        }
    }

    private void initData() {
        isTakePic = false;
        // Screen pixels drive the preview size choice, the 720x1280 branch in the picture callback
        // and the frame view size.
        mScreenWidth = getResources().getDisplayMetrics().widthPixels;
        mScreenHeight = getResources().getDisplayMetrics().heightPixels;
        Intent intent = getIntent();
        filePath = intent.getStringExtra("FILE_PATH");
    }

    private void createPictureCallback() {
        //拍照完成之后执行
        mPictureCallback = new Camera.PictureCallback() {
            public void onPictureTaken(byte[] data, Camera camera) {
                Log.d("test", "takePic onPictureTaken");
                // The specialCase flag is true only on a 720x1280 screen with the front camera
                // active.
                if (HeadCameraActivity.this.mScreenWidth == 720 && HeadCameraActivity.this.mScreenHeight == 1280 && HeadCameraActivity.this.mCurrentCameraIndex == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    HeadCameraActivity.this.savePictureToStorage(data, HeadCameraActivity.this.mCurrentCameraIndex, true);
                } else {
                    HeadCameraActivity.this.savePictureToStorage(data, HeadCameraActivity.this.mCurrentCameraIndex, false);
                }
                // Runs after the save task is queued, so the preview stays frozen on the captured
                // frame until the task finishes the activity.
                camera.stopPreview();
            }
        };
    }

    private void initViews() {
        mTakePicBtn = findViewById(R.id.id_take_photo_btn);
        mChangeCameraBtn = findViewById(R.id.id_change_camera_btn);
        mSurfaceView = findViewById(R.id.id_surface_view);
        mRangeView = findViewById(R.id.id_range_view);
        mTakePicBtn.setOnClickListener(this);
        mChangeCameraBtn.setOnClickListener(this);
    }

    /**
     * 初始化视频预览SurfaceView
     */
    private void initCameraPreView() {
        // Registering the callback makes surfaceCreated open the camera and surfaceDestroyed
        // release it.
        mSurfaceHolder = mSurfaceView.getHolder();
        mSurfaceHolder.addCallback(this);
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * 切换摄像头：前后置摄像头
     */
    private void changeCamera(){
        // Does nothing until a camera has been opened.
        if(null != mCamera){
            // The callback is removed before the old camera is released and added back by
            // initCameraPreView after the new camera is opened.
            mSurfaceView.getHolder().removeCallback(this);
            mSurfaceView.destroyDrawingCache();
            mCamera.stopPreview();
            mCamera.stopPreview();
            mCamera.setPreviewCallback(null);
            mCamera.release();
            // Flips between the two facings; any other index is left unchanged.
            if (mCurrentCameraIndex == Camera.CameraInfo.CAMERA_FACING_FRONT){
                mCurrentCameraIndex = Camera.CameraInfo.CAMERA_FACING_BACK;
            }else if (mCurrentCameraIndex == Camera.CameraInfo.CAMERA_FACING_BACK){
                mCurrentCameraIndex = Camera.CameraInfo.CAMERA_FACING_FRONT;
            }
            // initCamera opens the camera at the new index, recomputes sizes and rotation and
            // starts the preview.
            initCamera();
            initCameraPreView();
            startPreview();
        }
    }

    private String TAG = getClass().getSimpleName();
    /**
     * Opens the camera at mCurrentCameraIndex and sets its rotation, preview size, picture size
     * and focus mode; it also resizes the SurfaceView and the frame view and fills roationDegree
     * and the two scale fields that the save task depends on.
     */
    private void initCamera() {
        mCamera = Camera.open(mCurrentCameraIndex);
        Camera.Parameters parameters = mCamera.getParameters();
        // 视频预览画面旋转角度
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCurrentCameraIndex, info);
        // Turns the Display rotation constant (0 to 3) into degrees.
        int degrees = 0;
        int deviceOrientation = getDeviceCurrentOrientation(HeadCameraActivity.this);
        switch (deviceOrientation) {
            case 0:
                degrees = 0;
                break;
            case 1:
                degrees = 90;
                break;
            case 2:
                degrees = 180;
                break;
            case 3:
                degrees = 270;
                break;
        }
        int resultDegrees = 0;
        // Front cameras are mirrored, so the sum is negated: with orientation 270 and rotation 0,
        // (270+0)%360 = 270, then (360-270)%360 = 90; a back camera with orientation 90 gives
        // (90-0+360)%360 = 90.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            resultDegrees = (info.orientation + degrees) % 360;
            resultDegrees = (360 - resultDegrees) % 360;
        } else {
            resultDegrees = (info.orientation - degrees + 360) % 360;
        }
        roationDegree = resultDegrees;
        Log.d(TAG, "result degrees:" +  resultDegrees);
        mCamera.setDisplayOrientation(resultDegrees);
        // Passed as the aspect tolerance; the size search stops at the first size whose ratio is
        // within 0.5 of the target.
        double screenSize = 0.5;
        Camera.Size mpreSize = getBestAspectPreviewSize(resultDegrees, mScreenWidth, mScreenHeight, parameters, screenSize);
        float previewSampleRate = 1.0f;
        // Scales the preview up to fill the screen width: a 1280x720 preview on a 1080-wide screen
        // gives 1080/720 = 1.5.
        if(mpreSize.height < mScreenWidth)
            previewSampleRate = (float)mScreenWidth/mpreSize.height;
        float screenSizeRate = (float)mScreenHeight/mScreenWidth;
        Log.d(TAG, "screenRatio:"+screenSizeRate);
        Camera.Size mPicSize = determinePictureSize(mpreSize);
        parameters.setPreviewSize(mpreSize.width, mpreSize.height);
        parameters.setPictureSize(mPicSize.width, mPicSize.height);
        // Continuing that example, preW = 1920 and preH = 1080, the preview's on-screen size
        // before swapping axes.
        int preW = (int)(mpreSize.width * previewSampleRate);
        int preH = (int)(mpreSize.height * previewSampleRate);
        // Heights and widths are crossed because the camera sizes are landscape while the view is
        // rotated: a 2560x1440 picture gives 1080/1440 = 0.75 and 1920/2560 = 0.75.
        PIC_SCALE_RATE_W = (float)preH/mPicSize.height;
        PIC_SCALE_RATE_H = (float)preW/mPicSize.width;
        Log.d(TAG, "screenSize:"+mScreenWidth+","+mScreenHeight);
        Log.d(TAG, "previewSize:"+mpreSize.height+","+mpreSize.width);
        Log.d(TAG, "pictureSize:"+mPicSize.height+","+mPicSize.width);
        // Continuous-picture focus is set only when the camera lists it.
        if (parameters.getSupportedFocusModes().contains(
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters
                    .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);

        }
        mCamera.setParameters(parameters);
        startPreview();
        //设置surfaceView的尺寸 因为我们的预览尺寸已经旋转了，所以将它的宽高换一下
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(preH, preW);
        mSurfaceView.setLayoutParams(params);
        // The frame keeps a width/height ratio of 0.7744: on a 1080-wide screen the width is 1060
        // and the height is (int)(1060/0.7744) = 1368.
        int rangeWidth = mScreenWidth - 20;
        int rangeHeight = (int) (rangeWidth / 0.7744f);
        // If that height would overflow the preview, the height is fixed 20 pixels short of it and
        // the width is derived from the height instead.
        if (rangeHeight > params.height){
            rangeHeight = params.height - 20;
            rangeWidth = (int) (rangeHeight * 0.7744f);
        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mRangeView.getLayoutParams();
        layoutParams.width = rangeWidth;
        layoutParams.height = rangeHeight;
        mRangeView.setLayoutParams(layoutParams);
        Log.d(TAG, "mSurfaceView:"+rangeWidth+","+rangeHeight);
        Log.d(TAG, "rangeSize:"+rangeWidth+","+rangeHeight);
    }

    /**
     * 获得设备当前方向
     *
     * @return
     */
    public int getDeviceCurrentOrientation(Context context) {
        // Returns the Display rotation constant (0, 1, 2 or 3), which initCamera maps to 0, 90,
        // 180 or 270 degrees.
        int result = 0;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        result = windowManager.getDefaultDisplay().getRotation();
        Log.d("Utils", "Current orientation = " + result);
        return result;
    }

    /**
     * 根据预览尺寸匹配到适合的照相机拍摄尺寸
     *
     * @param previewSize 预览尺寸
     * @return
     */
    protected Camera.Size determinePictureSize(Camera.Size previewSize) {
        // Returns a supported picture size equal to the preview size if there is one, otherwise
        // the one whose width/height ratio is closest to the preview's.
        Camera.Size retSize = null;
        List<Camera.Size> pictureSizeList = mCamera.getParameters().getSupportedPictureSizes();
        for (Camera.Size size : pictureSizeList) {
            if (size.equals(previewSize)) {
                return size;
            }
        }
        // Because the test is <=, a later size with an equal ratio difference replaces an earlier
        // one; the method returns null only if the camera lists no picture sizes.
        float previewDisRatio = (float)previewSize.width/previewSize.height;
        float diffRatio = Float.MAX_VALUE ;
        for (Camera.Size size : pictureSizeList) {
            Log.d(TAG, " support picture size-> w:"+size.height+" h:"+size.width);
            if (size.width == previewSize.width && size.height == previewSize.height) {
                return size;
            }
            float curDiffRatio = Math.abs(previewDisRatio - (float)size.width/size.height);
            if(curDiffRatio <= diffRatio){
                diffRatio = curDiffRatio;
                retSize = size;
            }else {
                if(curDiffRatio == 0){
                    retSize = size;
                }
            }
        }
        return retSize;
    }

    /**
     * Chooses the largest supported preview size whose ratio is within the tolerance of the screen
     * ratio and whose width is at least the screen width; if none qualifies, it drops the width
     * rule.
     */
    public static Camera.Size getBestAspectPreviewSize(int displayOrientation,
                                                       int width,
                                                       int height,
                                                       Camera.Parameters parameters, double aspectTolerance) {
        double targetRatio = (double) width / height;
        // At 90 or 270 degrees the camera's landscape sizes are compared with the screen's long
        // side over its short side, for example 1920/1080 = 1.78 for a 1080x1920 screen.
        if (displayOrientation == 90 || displayOrientation == 270) {
            targetRatio = (double) height / width;
        }


        Camera.Size optimalSize = null;

        double minDiff = Double.MAX_VALUE;

        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        // Sorts the camera's list in place, largest pixel area first, so the first match within
        // tolerance is also the largest one.
        Collections.sort(sizes,
                Collections.reverseOrder(new SizeComparator()));

        // Try to find an size match aspect ratio and size
        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            // With a 1.78 target, a 1920x1080 size (ratio 1.78, width 1920 >= 1080) gives a
            // difference of 0 and ends the loop at once.
            if (Math.abs(ratio - targetRatio) < minDiff && size.width >= width) {
                optimalSize = size;
                minDiff = Math.abs(ratio - targetRatio);
            }
            if (minDiff < aspectTolerance) {
                break;
            }
        }

        // Fallback when no size reaches the screen width: closest ratio only.
        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                double ratio = (double) size.width / size.height;
                if (Math.abs(ratio - targetRatio) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(ratio - targetRatio);
                }
                if (minDiff < aspectTolerance) {
                    break;
                }
            }
        }
        // Null only when the camera reports no preview sizes.
        return optimalSize;
    }

    /**
     * Orders sizes by pixel area (width times height), smallest first; the sort above reverses it.
     */
    private static class SizeComparator implements Comparator<Camera.Size> {

        @Override
        public int compare(Camera.Size lsh, Camera.Size rhs) {
            int left = lsh.width * lsh.height;
            int right = rhs.width * rhs.height;
            if (left < right) {
                return -1;
            } else if (left > right) {
                return 1;
            } else {
                return 0;
            }
        }

    }

    /**
     * Size changes are ignored; all sizing happens in initCamera.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {

    }

    /**
     * Keeps the live holder for startPreview, then opens and configures the camera.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceHolder = holder;
        initCamera();
        startPreview();
    }

    /**
     * 开启预览
     *
     */
    private void startPreview() {
        // An IOException from setPreviewDisplay is only logged, and startPreview is still called.
        try {
            mCamera.setPreviewDisplay(mSurfaceHolder);
        } catch (IOException e) {
            e.printStackTrace();
        }
        mCamera.startPreview();
    }

    /**
     * 停止预览，释放Camera
     *
     */
    private void stopPreview() {
        // Releases the camera; it must be reopened through initCamera before any further use.
        mCamera.stopPreview();
        mCamera.release();
    }

    /**
     * 拍照
     *
     */
    public void takePic() {
        Log.d("test", "takePic ..");
        // Only the first tap while a camera is open starts a capture.
        if (!isTakePic && null != mCamera) {
            isTakePic = true;
            // An empty shutter callback and a null raw callback leave only the JPEG callback,
            // which receives the compressed image bytes.
            mCamera.takePicture(new Camera.ShutterCallback() {
                // 按下快门瞬间做的操作
                public void onShutter() {
                }
            }, null,
                    // 创建图片
                    mPictureCallback);
        }
    }

    /**
     * Releases the camera whenever the surface goes away; the next surfaceCreated reopens it.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopPreview();
    }

    @Override
    public void onClick(View v) {
        // Views are compared by identity against the two buttons wired in initViews.
        if (v == mTakePicBtn){
            takePic();
        }else if (v == mChangeCameraBtn){
            changeCamera();
        }
    }

    /**
     * 在后台任务中裁剪拍下的照片并保存到传入的文件路径
     *
     * @param data
     */
    private void savePictureToStorage(byte[] data,int cameraInfo,boolean specialCase) {
        // The decoding, cropping and file writing run in doInBackground, off the main thread.
        SavePicturePNGFormatTask task = new SavePicturePNGFormatTask(data,cameraInfo,specialCase);
        task.execute("");
    }

    /**
     * Despite its name, it writes JPEG; it returns a CatchMediaInfo on success and null when there
     * is no image data.
     */
    private class SavePicturePNGFormatTask extends
            AsyncTask<String, Integer, CatchMediaInfo> {

        private byte[] mData;
        private int mCameraInfo;
        private boolean mSpcialCase;

        public SavePicturePNGFormatTask(byte[] data, int cameraInfo, boolean spcialCase) {
            mData = data;
            this.mCameraInfo = cameraInfo;
            this.mSpcialCase = spcialCase;
        }

        @Override
        protected CatchMediaInfo doInBackground(String... arg0) {
            CatchMediaInfo catchMediaInfo = null;
            // Null data skips all work and returns null, which onPostExecute turns into
            // RESULT_CANCELED.
            if (null != mData) {
                Log.d("test", "file orient : Orientation");
                Matrix matrix = new Matrix();
                // Rotates by the same angle as the preview, so the bitmap's axes line up with the
                // on-screen frame.
                matrix.postRotate(roationDegree);

                Bitmap bmp = BitmapFactory.decodeByteArray(mData, 0, mData.length);
                Log.d("test", "bmp : "+ bmp.getWidth() + "," + bmp.getHeight());
                Bitmap rotaBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
                        bmp.getHeight(), matrix, true);
                // For the front camera, the rotated image is also flipped top to bottom by scaling
                // y by -1.
                if (mCameraInfo == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    Matrix flippedMatrix = new Matrix();
                    flippedMatrix.postScale(1, -1);
                    rotaBitmap = Bitmap.createBitmap(rotaBitmap, 0, 0, rotaBitmap.getWidth(), rotaBitmap.getHeight(),
                            flippedMatrix, true);
                }
                Log.d("test", "rotatedBitmap : "+ rotaBitmap.getWidth() + "," + rotaBitmap.getHeight() );
                // getX and getY are relative to the frame view's parent, in screen pixels of the
                // preview layout.
                int width = mRangeView.getWidth();
                int height = mRangeView.getHeight();
                int x = (int) mRangeView.getX();
                int y = (int) mRangeView.getY();
                // Converts view pixels to picture pixels: with a ratio of 0.75, a width of 1060
                // becomes 1413 and an x of 10 becomes 13.
                if(PIC_SCALE_RATE_W != 1.0){
                    width = (int) (width / PIC_SCALE_RATE_W);
                    x = (int) (x / PIC_SCALE_RATE_W);
                    // Trims the crop so that it ends at the bitmap's right edge instead of past
                    // it.
                    if(width+x > rotaBitmap.getWidth()){
                        width = rotaBitmap.getWidth() - x;
                    }
                }
                if(PIC_SCALE_RATE_H != 1.0){
                    height = (int) (height / PIC_SCALE_RATE_H);
                    y = (int) (y / PIC_SCALE_RATE_H);
                    if(height+y > rotaBitmap.getHeight()){
                        height = rotaBitmap.getHeight() - y;
                    }
                }
                Log.d("test", "crop : x = "+x+", y = "+y+", cropW = "+width + ", cropH = "+height);
                // Cuts the frame's rectangle out of the rotated bitmap.
                Bitmap afterCutBitmap = Bitmap.createBitmap(rotaBitmap, x, y, width, height);
                FileOutputStream out = null;
                try {
                    // Writes JPEG at quality 100; a FileNotFoundException is only logged, and the
                    // finally block closes the stream when it was opened.
                    out = new FileOutputStream(filePath);
                    afterCutBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // RESULT_OK is set and the activity finishes even when opening the file failed
                // above.
                Intent intent = new Intent();
                setResult(RESULT_OK,intent);
                finish();
                // Only filePath is filled; the coordinate and size fields keep their zero
                // defaults.
                catchMediaInfo = new CatchMediaInfo();
                catchMediaInfo.filePath = filePath;
            }
            // Null only without image data, so onPostExecute then sets RESULT_CANCELED.
            return catchMediaInfo;
        }

        @Override
        protected void onPostExecute(CatchMediaInfo result) {
            // A non-null result needs no work here, because doInBackground has already set
            // RESULT_OK and finished.
            if (null == result) {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
        @Override
        protected void onProgressUpdate(Integer... values) {
        }
    }

}
