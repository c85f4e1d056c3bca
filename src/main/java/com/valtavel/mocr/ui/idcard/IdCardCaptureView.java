/*
 * Hosts a camera preview SurfaceView with an IdCardMaskView on top and turns camera frames into ID
 * card results. When the surface is created, the camera opens through CameraManager, the OCR rect
 * is sized from the preview and handed to the engine, and each preview frame is then fed to the
 * engine. A shutter request from the mask view takes a full picture and runs the same engine on
 * it. Both paths end in onOcrSuccess, which passes the result to registered listeners and stops
 * the preview unless one of them asks to keep scanning. The camera is released when the surface is
 * destroyed or the view is detached.
 */
package com.valtavel.mocr.ui.idcard;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.valtavel.mocr.FormType;
import com.valtavel.mocr.IdCardOcrEngine;
import com.valtavel.mocr.engine.Engine;
import com.valtavel.mocr.ui.CameraImageData;
import com.valtavel.mocr.ui.CameraManager;
import com.valtavel.mocr.ui.TakePictureListener;

import java.util.ArrayList;

public class IdCardCaptureView extends FrameLayout {
    private SurfaceView cameraView;
    private Context context;
    private CameraManager cameraManager;
    private boolean hasSurface;
    private boolean cameraInitialized;
    private boolean isPortrait;
    private Display display;
    private IdCardOcrEngine idCardOcrEngine;

    private ArrayList<IdCardFoundListener> idCardFoundListeners = new ArrayList<IdCardFoundListener>();

    /**
     * Cleared only while processCameraImageData works on a taken picture, so a host can check
     * canBack before leaving mid-recognition.
     */
    private boolean isCanBack = true;
    public boolean canBack() {
        return this.isCanBack;
    }

    private static final String TAG = "IdCardCaptureView";

    public IdCardCaptureView(Context context) {
        super(context);
        init(context);
    }

    public IdCardCaptureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public IdCardCaptureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private Point previewSize = null;
    private boolean isFatty = false;

    private void init(Context context) {
        // In the layout editor nothing is set up, so cameraView, maskView and cameraManager stay
        // null there.
        if (this.isInEditMode())
            return;

        this.context = context;

        toast = Toast.makeText(context, "未识别到身份证信息，请重新拍照！", Toast.LENGTH_SHORT);
        idCardOcrEngine = Engine.getIdCardEngine();

        // Get the default display and check its aspect ratio.
        WindowManager mWindowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        display = mWindowManager.getDefaultDisplay();

        DisplayMetrics metric = new DisplayMetrics();
        display.getMetrics(metric);
        int w = metric.widthPixels;
        int h = metric.heightPixels;
        // True when width over height is at most 4:3, e.g. a 1080x1920 portrait screen gives 3240
        // <= 7680.
        if (w * 3 <= h * 4) {
            isFatty = true;
        } else {
            isFatty = false;
        }

        // Initialize the camera preview view.
        cameraView = new SurfaceView(context);
        addView(cameraView);
        SurfaceHolder holder = cameraView.getHolder();
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // Opening the camera waits for surfaceCreated through this callback, not for the
        // constructor.
        holder.addCallback(surfaceCallback);

        cameraManager = new CameraManager(context, holder);

        // NV21 matches the format IdCardFoundEvent hands to YuvImage when it crops the card from a
        // frame.
        cameraManager.setPreviewFormat(ImageFormat.NV21);
        cameraManager.setMinPreviewSize(1600, 1200);


        isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        // getMaskView is protected so a subclass can supply its own mask; it runs from the
        // constructor, before the subclass's own fields are initialised.
        setMaskView(getMaskView());
        setWillNotDraw(false);
    }

    protected IdCardMaskView getMaskView() {
        return new IdCardMaskView(context);
    }

    public void setMaskView(IdCardMaskView maskView) {
        // Passing the same instance does nothing; a replaced mask is removed and its shutter
        // listener cleared so it can no longer trigger this camera.
        if (this.maskView == maskView)
            return;

        if (null != this.maskView) {
            this.removeView(this.maskView);
            this.maskView.setTakePictureListener(null);
        }
        this.maskView = maskView;
        addView(this.maskView);

        this.maskView.setTakePictureListener(new TakePictureListener() {
            @Override
            public boolean takePicture() {
                // The picture arrives in pictureCallback; no shutter or raw callbacks are passed.
                cameraManager.takePicture(null, null, pictureCallback);
                return true;
            }
        });
    }

    public boolean isShowCampImageButton() {
        if (maskView != null)
            return maskView.isShowCampImageButton();
        return false;
    }

    public void setShowCampImageButton(boolean show) {
        if (maskView != null)
            maskView.setShowCampImageButton(show);
    }

    public void setTips(String tips){
        if (maskView != null)
            maskView.setTips(tips);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stop using the camera, to avoid conflicting with other camera-based apps
        closeCamera();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any orientation other than landscape, including undefined, counts as portrait.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                isPortrait = false;
                break;
            default:
                isPortrait = true;
                break;
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        cameraView.setVisibility(visibility);
        maskView.setVisibility(visibility);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    private void openCamera(SurfaceHolder surfaceHolder) {
        // This guard stops repeated surface or attach events from reopening the driver. It is set
        // once the driver is open, so closeCamera releases the camera even when the preview fails.
        if (cameraInitialized || cameraManager == null)
            return;

        try {
            // Open and initialize the camera.
            int rotation = display.getRotation();
            Log.d(TAG, "Rotation: " + rotation);

            cameraManager.openDriver(surfaceHolder, rotation, CameraManager.CaptureViewType.BANKCARD);
            cameraInitialized = true;
            cameraManager.startPreview();

            Point s = cameraManager.getPreviewSize();
            // Recalculate the OCR and mask rects when the preview size changes.
            if (null == previewSize || !previewSize.equals(s.x, s.y)) {
                previewSize = s;
                onChangePreviewSize(previewSize);
            }

            // The frame delegate is installed after onChangePreviewSize, so setOcrRect has already
            // run by then.
            cameraManager.setPreviewProcessRawDataDelegate(previewProcessRawData);
            // Without continuous-picture focus support, focus is driven by CameraManager's
            // autofocus instead.
            if (!this.cameraManager.getContinuousPictureSupported()) {
                this.cameraManager.startAutoFocus();
            }
        } catch (Exception e) {
            // Failures are only logged and not passed back to the surface callback.
            Log.e(TAG, "failed to init camera", e);
        }
    }

    /**
     * Runs for each preview frame. On success the listeners are told, and onOcrSuccess stops the
     * preview unless one of them sets continueScan.
     */
    private CameraManager.PreviewProcessRawDataDelegate previewProcessRawData = new CameraManager.PreviewProcessRawDataDelegate() {
        private int processCount = 0;

        @Override
        public void Process(byte[] data, int format, int w, int h) {
            // formType is read on each frame, so setFormType takes effect on the next frame
            // without reopening the camera.
            CameraImageData im = new CameraImageData(data, format, formType);
            im.width = w;
            im.height = h;

            // 开始处理视频数据
            IdCardOcrInfo ocrInfo = idCardOcrEngine.processCameraData(im);
            // Frames that fail recognition are dropped silently; only a success reaches
            // onOcrSuccess.
            if (ocrInfo.isSuccess()) {
                onOcrSuccess(ocrInfo);
            }
        }
    };

    private Rect ocrRect = new Rect(0, 0, 0, 0);
    private RectF ocrMarginPer = null;

    private void autoCalcOcrRect(Point s) {
        int w = s.x;
        int h = s.y;
        this.ocrMarginPer = new RectF();
        // Margins are fractions of the preview size and are wider on the right; for a 1600x1200
        // preview the OCR rect is (96, 96, 1360, 1104).
        ocrMarginPer.left = 0.06f;
        ocrMarginPer.right = 0.15f;
        ocrMarginPer.bottom = 0.08f;
        ocrMarginPer.top = 0.08f;

        ocrRect.left = (int) (w * ocrMarginPer.left);
        ocrRect.top = (int) (h * ocrMarginPer.top);
        ocrRect.right = w - (int) (w * ocrMarginPer.right);
        ocrRect.bottom = h - (int) (h * ocrMarginPer.bottom);
    }

    private void onChangePreviewSize(Point s) {
        Log.i(TAG, "PreviewSize=" + s.x + "X" + s.y);
        this.autoCalcOcrRect(s);
        // The engine gets the rect together with the preview size it was computed against.
        this.idCardOcrEngine.setOcrRect(this.ocrRect, s.x, s.y);

        int maskViewWidth = maskView.getWidth();
        int maskViewHeight = maskView.getHeight();

        // The mask rect spans 20% to 85% of the mask view's current width, is 0.45 of that width
        // tall and is centred vertically; a 1080x1920 mask view gives (216, 717, 918, 1203) before
        // the 1.01 scale.
        int x = (int) (maskViewWidth * 0.2);
        int y = (int) (maskViewHeight - 0.45 * maskViewWidth) / 2;
        int x2 = (int) (maskViewWidth * 0.85);
        int y2 = (int) (maskViewHeight + 0.45 * maskViewWidth) / 2;
        Rect maskRect = new Rect(x, y, x2, y2);
        maskView.setMaskRect(maskRect, 1.01f);
    }

    private IdCardMaskView maskView = null;
    private Toast toast = null;
    private FormType formType = FormType.IdCard2;

    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // Width, height and format come from the camera's picture settings, and takePic is set
            // to true here and not on the preview path.
            CameraImageData im = new CameraImageData(data, camera.getParameters().getPictureFormat(), formType);
            Camera.Size s = camera.getParameters().getPictureSize();
            im.width = s.width;
            im.height = s.height;
            im.formType = formType;
            im.takePic = true;

            processCameraImageData(im);
        }
    };

    private void processCameraImageData(CameraImageData im) {
        try {
            // isCanBack and the work text are restored in finally, so they reset even when the
            // engine throws.
            isCanBack = false;
            maskView.drawWorkText("正在识别身份证信息，请稍候...");

            IdCardOcrInfo ocrInfo = idCardOcrEngine.processCameraData(im);
            if (ocrInfo.isSuccess()) {
                onOcrSuccess(ocrInfo);
            } else {
                // After takePicture the camera preview has stopped, so a failed recognition
                // restarts it for another try; a thrown error is only printed and leaves the
                // preview stopped.
                toast.show();
                cameraManager.startPreview();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            isCanBack = true;
            maskView.drawWorkText("");
        }
    }

    private void onOcrSuccess(IdCardOcrInfo ocrInfo) {
        // Each listener gets its own event, and if any of them sets continueScan, the stop and
        // vibration below are skipped, and the preview goes on. The loop runs over a copy, so a
        // listener may add or remove listeners from inside the callback.
        boolean isContinueScan = false;
        for (IdCardFoundListener listener : new ArrayList<IdCardFoundListener>(idCardFoundListeners)) {
            IdCardFoundEvent evt = new IdCardFoundEvent(this, ocrInfo.getIdCardInfo(), ocrInfo);
            listener.onIdCardFound(evt);
            if (evt.isContinueScan())
                isContinueScan = true;
        }
        if (!isContinueScan) {
            cameraManager.stopPreview();
            // Vibrate.
            Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(200L);
        }
    }

    private IdCardOcrInfo processCameraData(CameraImageData im) {

        // Unlike the frame delegate, this path pushes the engine's edge flags to the mask and
        // vibrates on success without notifying listeners; the flag array needs at least four
        // entries.
        IdCardOcrInfo ocrInfo = idCardOcrEngine.processCameraData(im);
        int[] lines = ocrInfo.getLineFlag();
        if (null != lines)
            maskView.setLineFlag(lines[0], lines[1], lines[2], lines[3]);
        if (ocrInfo.isSuccess()) {
            // Vibrate.
            Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(200L);
        }
        return ocrInfo;
    }

    private void closeCamera() {
        // The preview is stopped before the driver is closed, and resetting the flag lets a later
        // surfaceCreated reopen the camera.
        if (cameraInitialized) {
            cameraManager.stopPreview();
            cameraManager.closeDriver();
            cameraInitialized = false;
        }
    }

    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // hasSurface keeps a repeated surfaceCreated from opening the camera twice;
            // surfaceDestroyed clears it.
            if (!hasSurface) {
                hasSurface = true;
                openCamera(holder);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            hasSurface = false;
            closeCamera();
        }
    };

    /**
     * Listeners are kept in a plain list, so adding the same one twice makes it called twice per
     * result.
     */
    public void addIdCardFoundEventListener(IdCardFoundListener listener) {
        idCardFoundListeners.add(listener);
    }

    public void removeIdCardFoundEventListener(IdCardFoundListener listener) {
        idCardFoundListeners.remove(listener);
    }

    public FormType getFormType() {
        return formType;
    }

    public void setFormType(FormType formType) {
        this.formType = formType;
    }
}
