/*
 * A SurfaceView that runs camera 0 for preview and capture. When its surface is created it opens
 * the camera and calls initCameraParam. That method picks preview and picture sizes through
 * AdapterSizeUtil and the size grade, then sets focus, display rotation and exposure, starts the
 * preview and reports the chosen sizes to CameraSizeListener, which gets null if opening fails.
 * Each preview frame is passed on to PreviewFrameListener. Zoom, flash, exposure, focus and
 * capture all act on the open camera and do nothing while it is null. surfaceDestroyed stops and
 * releases the camera, and setPreviewCamera either restarts the preview or opens the camera again.
 * One Timer runs both the periodic refocus and the two-second focus throttle.
 */
package com.minovel.camera;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CommonCameraView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private final String TAG = "CommonCameraView";
    private SurfaceHolder mHolder;
    private Camera mCamera;
    private Camera.Parameters parameters;
    private boolean isOnShutter = false;
    /**
     * alterFlash uses flashType as an index into this array: 0 auto, 1 on, 2 off, 3 torch. Any
     * other index throws ArrayIndexOutOfBoundsException.
     */
    private String []flashModels = {Camera.Parameters.FLASH_MODE_AUTO,Camera.Parameters.FLASH_MODE_ON,Camera.Parameters.FLASH_MODE_OFF,Camera.Parameters.FLASH_MODE_TORCH};
    /**
     * Size grade values for the constructor's sizeGrade. HIGH picks a larger preview band and the
     * high picture tier. Any value other than these three leaves the picture size unset in
     * initCameraParam.
     */
    public static final int HIGH = 111;
    public static final int MEDIUM = 222;
    public static final int LOW = 333;
    private Activity activity;
    private int surfaceWidth;
    private int surfaceHeight;
    private int cameraSizeGrade;

    /**
     * Stored by setInitExposureCompensationLevel before the camera opens, and applied in
     * initCameraParam only when it is nonzero.
     */
    private int mExposureCompensationLevel = 0;

    /**
     * Picture size tiers. They are not cleared between calls to initCameraParam, so in the
     * more-than-three branch a tier found in an earlier call is kept.
     */
    private Camera.Size high;
    private Camera.Size medium;
    private Camera.Size low;
    private int preWidth;
    private int preHeight;
    private int pictureWidth;
    private int pictureHeight;

    public CommonCameraView(Context context, int surfaceWidth, int surfaceHeight, int sizeGrade) {
        super(context);
        // The context must be an Activity, otherwise this cast throws. The activity is used to
        // read the display rotation.
        activity = (Activity) context;
        this.surfaceWidth = surfaceWidth;
        this.surfaceHeight = surfaceHeight;
        this.cameraSizeGrade = sizeGrade;
        mHolder = getHolder();
        // Registering this view as the callback makes surface creation open the camera and surface
        // destruction release it.
        mHolder.addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surface) {
        // Skips opening when setPreviewCamera has already opened the camera.
        if(mCamera == null){
            try {
                mCamera = Camera.open(0);
                mCamera.setPreviewDisplay(surface);
            } catch (Exception e) {
                e.printStackTrace();
                // Releases a camera that opened but failed to attach, so it is not held. A null
                // size array tells the listener that setup failed. The log text points to a camera
                // permission problem.
                if(mCamera != null){
                    mCamera.release();
                    mCamera = null;
                }
                if(cameraSizeListener != null) cameraSizeListener.setCameraSize(null);
                Log.e(TAG, "提示相机权限为打开");
                return;
            }
        }
        initCameraParam();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surface, int format, int w, int h) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mCamera != null) {
            // Clears the frame callback before release so no frame reaches the listener once the
            // camera is gone.
            mCamera.setPreviewCallback(null);
            // The timed refocus ends with the camera; the next setup schedules a new one.
            if(mFocusTask != null) mFocusTask.cancel();
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * 是否使用定时自动对焦（不支持连续对焦时开启）
     */
    private boolean mAutoFocus = false;
    /**
     * 重写参数
     */
    public void initCameraParam(){
        // Requires mCamera to be open. The local parameters hides the field of the same name.
        Camera.Parameters parameters = mCamera.getParameters();
        List<Camera.Size> previewList = parameters.getSupportedPreviewSizes();
        List<Camera.Size> pictureList = parameters.getSupportedPictureSizes();
        AdapterSizeUtil cameraAdapter = new AdapterSizeUtil();

        //预览分辨率
        List<Camera.Size> previewSizeList = cameraAdapter.getAdapterPreviewSize(previewList, surfaceWidth, surfaceHeight);
        // With an empty list, preWidth and preHeight keep their earlier values (0 on the first
        // call), and setPreviewSize below is skipped.
        if(previewSizeList != null && previewSizeList.size() > 0){
            if(previewSizeList.size() > 1){
                // The list is widest first. HIGH takes the first size with height in (900, 1300)
                // and other grades take the first in (600, 900). With no match, the last size, the
                // narrowest, is used. For heights 1080 and 720, HIGH picks 1080 and MEDIUM picks
                // 720.
                for(Camera.Size size : previewSizeList){
                    if (cameraSizeGrade == HIGH) {
                        if(size.height > 900 && size.height < 1300){
                            preWidth = size.width;
                            preHeight = size.height;
                            break;
                        }else{
                            preWidth = size.width;
                            preHeight = size.height;
                        }
                    }else{
                        if(size.height > 600 && size.height < 900){
                            preWidth = size.width;
                            preHeight = size.height;
                            break;
                        }else{
                            preWidth = size.width;
                            preHeight = size.height;
                        }
                    }
                }
            }else{
                preWidth = previewSizeList.get(0).width;
                preHeight = previewSizeList.get(0).height;
            }
        }

        List<Camera.Size> pictureSizeList = cameraAdapter.getAdapterPictureSize(pictureList, surfaceWidth, surfaceHeight);
        if(pictureSizeList != null && pictureSizeList.size() > 0){
            // With one size all tiers share it. With two sizes, medium and low share the second.
            if(pictureSizeList.size() == 1){
                high = pictureSizeList.get(0);
                medium = pictureSizeList.get(0);
                low = pictureSizeList.get(0);
            }else if(pictureSizeList.size() == 2){
                high = pictureSizeList.get(0);
                medium = pictureSizeList.get(1);
                low = pictureSizeList.get(1);
            }else if(pictureSizeList.size() == 3){
                high = pictureSizeList.get(0);
                medium = pictureSizeList.get(1);
                low = pictureSizeList.get(2);
            }else if(pictureSizeList.size() > 3){
                // Each tier takes the first, widest, size in its exclusive height band. A height
                // of exactly 2000 or 3000 fits no band.
                for(Camera.Size size : pictureSizeList){
                    if(size.height > 3000 && size.height < 4000){
                        if(high == null){
                            high = size;
                        }
                    }else if(size.height > 2000 && size.height < 3000){
                        if(medium == null){
                            medium = size;
                        }
                    }else if(size.height > 1000 && size.height < 2000){
                        if(low == null){
                            low = size;
                        }
                    }
                }

                // Without a size in the high band, the two widest sizes become high and medium,
                // overwriting any medium found.
                if(high == null){
                    high = pictureSizeList.get(0);
                    medium = pictureSizeList.get(1);
                }
                if(medium == null){
                    // Picks the size just past the middle by truncating (n+1)/2: 4 sizes give
                    // index 2, and 5 sizes give index 3.
                    int zhongjian = (int) ((pictureSizeList.size() + 1) * 0.5);
                    medium = pictureSizeList.get(zhongjian);
                }
                if(low == null){
                    low = pictureSizeList.get(pictureSizeList.size() - 1);
                }
            }

            // For a grade other than these three, pictureWidth and pictureHeight keep their
            // earlier values.
            switch (cameraSizeGrade) {
                case HIGH:
                    pictureWidth = high.width;
                    pictureHeight = high.height;
                    break;
                case MEDIUM:
                    pictureWidth = medium.width;
                    pictureHeight = medium.height;
                    break;
                case LOW:
                    pictureWidth = low.width;
                    pictureHeight = low.height;
                    break;
            }

            parameters.setPreviewSize(preWidth, preHeight);
            parameters.setPictureSize(pictureWidth, pictureHeight);
        }

        parameters.setPictureFormat(ImageFormat.JPEG);
        Log.e("previewSize","preWidth:"+preWidth+",preHeight:"+preHeight);
        Log.e("pictureSize","pictureWidth:"+pictureWidth+",pictureHeight:"+pictureHeight);

            /*1、单次自动聚焦（按下拍照时聚焦）
             2、连续自动聚焦*/
        List <String> focusModes = parameters.getSupportedFocusModes();
        // Continuous picture focus is preferred. Otherwise plain auto focus is used with the timed
        // refocus below, and with neither supported the camera's default mode stays.
        if(focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)){
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }else if(focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)){
            mAutoFocus = true;
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        int degree = getPreviewRotateDegree();
        mCamera.setDisplayOrientation(degree);
        mCamera.setPreviewCallback(this);
        // Parameters are applied before the exposure step, because setExposureCompensationLevel
        // reads them back from the camera and sets them again.
        mCamera.setParameters(parameters);
        if(mExposureCompensationLevel != 0){
            setExposureCompensationLevel(mExposureCompensationLevel);
        }
        mCamera.startPreview();
        // The array holds preview width, preview height, picture width, picture height.
        if(cameraSizeListener != null) cameraSizeListener.setCameraSize(new int[]{preWidth, preHeight, pictureWidth, pictureHeight});
        if(mAutoFocus){
            // Refocuses at once and then every 2500 ms. A new task is made on each setup because a
            // cancelled TimerTask cannot be scheduled again.
            mTimer.schedule(mFocusTask = new TimerTask() {
                @Override
                public void run() {
                    // A tick may run while surfaceDestroyed releases the camera, so it checks for null.
                    if(mCamera != null){
                        try{
                            mCamera.cancelAutoFocus();
                            mCamera.autoFocus(null);
                        }catch(RuntimeException e){
                            Log.e(TAG, "对焦异常！");
                        }
                    }
                }
            },0, 2500);
        }

    }

    private Timer mTimer = new Timer();
    private TimerTask mFocusTask;

    /**
     * 获取预览旋转的角度
     */
    private int getPreviewRotateDegree() {
        int phoneDegree = 0;
        int result = 0;
        // The display's rotation comes back as a Surface.ROTATION_* constant and is mapped to
        // degrees below.
        int phoneRotate = activity.getWindowManager().getDefaultDisplay().getOrientation();
        switch (phoneRotate) {
            case Surface.ROTATION_0:
                phoneDegree = 0;
                break;
            case Surface.ROTATION_90:
                phoneDegree = 90;
                break;
            case Surface.ROTATION_180:
                phoneDegree = 180;
                break;
            case Surface.ROTATION_270:
                phoneDegree = 270;
                break;
        }

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        // Camera 0, the one surfaceCreated opens, tells which way it faces.
        Camera.getCameraInfo(0, cameraInfo);
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            //前置摄像头
            // Front camera: add both rotations, then invert to offset the mirrored preview. A
            // sensor at 270 with the display at 90 gives 0.
            result = (cameraInfo.orientation + phoneDegree) % 360;
            result = (360 - result) % 360;

        } else {
            //后置摄像头
            // Back camera: sensor orientation minus display rotation. A sensor at 90 with the
            // display at 270 gives 180.
            result = (cameraInfo.orientation - phoneDegree + 360) % 360;
        }


        return result;
    }

    /**
     * 首次设置曝光补偿水平档次
     */
    public void setInitExposureCompensationLevel(int exposureCompensationLevel) {
        this.mExposureCompensationLevel = exposureCompensationLevel;
    }

    /**
     * 后续其它手段设置曝光补偿水平档次
     */
    public void setExposureCompensationLevel(int exposureCompensationLevel) {
        // Maps a level to a compensation index. With max 12 and step 0.5, superLevel is 24 and
        // EC_LEVEL is 6, so level 2 gives 0.5*2*6 = 6. Level 5 gives 15, which is clamped to 12.
        try{
            if (mCamera != null) {
                parameters = mCamera.getParameters();
                parameters.getExposureCompensation();
                int minExposureCompensation = parameters.getMinExposureCompensation();
                int maxExposureCompensation = parameters.getMaxExposureCompensation();
                float stepF = parameters.getExposureCompensationStep();// 补偿步长
                int superLevel = (int) (maxExposureCompensation / stepF);
                int EC_LEVEL = superLevel / 4;
                float etLevelTemp = stepF * exposureCompensationLevel * EC_LEVEL;
                if (etLevelTemp < minExposureCompensation) {
                    etLevelTemp = minExposureCompensation;
                } else if (etLevelTemp > maxExposureCompensation) {
                    etLevelTemp = maxExposureCompensation;
                }
                parameters.setExposureCompensation((int) etLevelTemp);
                mCamera.setParameters(parameters);
            }
        }catch(RuntimeException e){
            Log.e(TAG, "曝光补偿设置异常！");
        }

    }

    /**
     * Receives the four chosen sizes after setup, or null if the camera could not be opened.
     */
    public interface CameraSizeListener{
        void setCameraSize(int[] sizes);
    }
    public CameraSizeListener cameraSizeListener;

    public void setSeekNumber(int number){
        try{
            if(mCamera != null){
                int zoom;
                parameters = mCamera.getParameters();
                int maxZoom = parameters.getMaxZoom();
                // Scales number over 20 steps with integer math. With maxZoom 60, number 10 gives
                // 30, and number 20 gives full zoom.
                zoom = maxZoom*number/20;
                Log.e(number+"", zoom+"");
                parameters.setZoom(zoom);

                mCamera.setParameters(parameters);
            }
        }catch(RuntimeException e){
            Log.e(TAG, "调节焦距异常！");
        }
    }

    /**
     * 设置快门声音
     */
    public void setOnShutter(boolean isOnShutter){
        this.isOnShutter = isOnShutter;
    }

    /**
     * 获取手机型号
     */
    public String getSystemModel(){
        return Build.MODEL;
    }

    /**
     * 图像生成监听
     */
    public void setTakePicture(final Camera.PictureCallback pictureCallback){
        if(mCamera != null){
            // Switches to auto focus when supported, so the autoFocus call below can focus before
            // the shot.
            Camera.Parameters parameters = mCamera.getParameters();
            if(parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)){
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            mCamera.setParameters(parameters);
            String systemModel = getSystemModel();
            // Models whose name contains "MI" are captured at once without focusing. Other models
            // focus first, and capture directly if autoFocus throws.
            if(systemModel.contains("MI")){
                //部分小米手机
                mCamera.takePicture(isOnShutter?shutterCallback:null, null, pictureCallback);
            }else{
                try{
                    mCamera.autoFocus(new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean b, Camera camera) {
                            // The picture is taken whether focus succeeded or not, so no press is lost.
                            mCamera.takePicture(isOnShutter?shutterCallback:null, null, pictureCallback);
                        }
                    });
                }catch(RuntimeException e){
                    mCamera.takePicture(isOnShutter?shutterCallback:null, null, pictureCallback);
                }
            }

        }

    }

    /**
     * 在拍照之前获取焦点，提升拍照质量
     */
    private boolean isAutoFocus = true;
    /**
     * Triggers one focus pass, then ignores further calls for 2 seconds through isAutoFocus. It
     * does nothing while the timed refocus is on. The focus mode is forced to auto unless the
     * flash mode is auto.
     */
    public void setCameraAutoFocus(){
        if(isAutoFocus){
            if(!mAutoFocus){//未开启定时自动对焦
                isAutoFocus = false;
                if(mCamera != null){
                    Camera.Parameters parameters = mCamera.getParameters();
                    if(parameters != null){
                        String flashMode = parameters.getFlashMode();
                        if(flashMode != null){
                            if(!flashMode.equals(Camera.Parameters.FLASH_MODE_AUTO)){
                                if(parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)){
                                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                                    mCamera.setParameters(parameters);
                                }
                            }
                        }else{
                            if(parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)){
                                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                                mCamera.setParameters(parameters);
                            }
                        }
                    }
                    try{
                        mCamera.cancelAutoFocus();
                        mCamera.autoFocus(null);
                    }catch(RuntimeException e){
                        Log.e(TAG, "对焦异常！");
                    }

                }
                // Re-enables focusing after 2000 ms. The flag is reset on the Timer thread.
                mTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        isAutoFocus = true;
                    }
                }, 2000);
            }
        }
    }

    /**
     * 拍照时播放提示音
     */
    private Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        // Created on the first shutter event and reused for every later one.
        private ToneGenerator tg;

        @Override
        public void onShutter() {
            if(tg == null) tg = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);//发出提示用户的声音
            tg.startTone(ToneGenerator.TONE_PROP_BEEP);
        }
    };

    @Override
    public void onPreviewFrame(byte[] bytes, Camera camera) {
        // Passes each preview frame buffer from the camera to the listener, if one is set.
        if(listener != null) listener.setPreviewFrame(bytes);
    }

    public PreviewFrameListener listener;

    public interface PreviewFrameListener {
        void setPreviewFrame(byte[] bytes);
    }

    public void setOnPreviewFrameListener(PreviewFrameListener listener) {
        this.listener = listener;
    }

    /**
     * When the camera is open, restarts the preview and restores continuous focus, which
     * setTakePicture switched to auto. Otherwise it reopens the default camera, which can differ
     * from camera 0 used in surfaceCreated, and runs the full setup.
     */
    public void setPreviewCamera(){
        if(mCamera!=null){
            mCamera.startPreview();
            Camera.Parameters parameters = mCamera.getParameters();
            List <String> focusModes = parameters.getSupportedFocusModes();
            if(focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)){
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            mCamera.setParameters(parameters);
            mCamera.setPreviewCallback(this);
        }else{
            try {
                mHolder = getHolder();
                mHolder.addCallback(this);
                mCamera = Camera.open();
                mCamera.setPreviewDisplay(mHolder);

            } catch (Exception e) {
                e.printStackTrace();
                if(mCamera != null){
                    mCamera.release();
                    mCamera = null;
                }
                if(cameraSizeListener != null) cameraSizeListener.setCameraSize(null);
                Log.e(TAG, "提示相机权限为打开");
                return;
            }
            initCameraParam();
        }
    }

    public boolean alterFlash(int flashType) {
        if(mCamera == null) return false;
        Camera.Parameters parameters = mCamera.getParameters();
        if(parameters == null) return false;
        // Flash is changed only when the device reports a camera flash. Otherwise the method
        // returns false and nothing changes.
        if(getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)){
            parameters.setFlashMode(flashModels[flashType]);
            mCamera.setParameters(parameters);
            return true;
        }
        return false;
    }

    /**
     * 返回摄像头像素值
     */
    public void setOnCameraSizeListener(CameraSizeListener listener) {
        this.cameraSizeListener = listener;
    }

    public int getVersion() {
        return 2;
    }
}
