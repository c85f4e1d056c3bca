/*
 * Shows a camera preview on a SurfaceView with a MaskFinderView stacked on top, and reads bank
 * cards from its frames. Creating the surface opens the camera through CameraManager; destroying
 * the surface or detaching the view closes it. When the camera reports its preview size, an OCR
 * rectangle is computed in preview pixels, handed to the engine and scaled into the mask view.
 * startReadBankCard installs a frame delegate that passes every second frame to the engine, which
 * updates the edge flags; a successful read vibrates, stops the preview and fires a
 * BankCardFoundEvent to each listener. stopReadBankCard removes the delegate.
 */
package com.valtavel.mocr.ui.bankcard;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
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

import com.valtavel.mocr.BankCardOcrEngine;
import com.valtavel.mocr.FormType;
import com.valtavel.mocr.engine.Engine;
import com.valtavel.mocr.ui.CameraImageData;
import com.valtavel.mocr.ui.CameraManager;
import com.valtavel.mocr.ui.MaskFinderView;
import com.valtavel.mocr.util.Actions;

import java.util.ArrayList;

public class BankCardCaptureView extends FrameLayout {
	private final static String TAG = "BankCardCaptureView";
	private MaskFinderView maskView;
	private SurfaceView cameraView;
	private CameraManager cameraManager;
	private BankCardOcrEngine bankCardOcrEngine;
	private boolean isPortrait;
	/**
	 * Stops a repeated surfaceCreated from opening the camera twice; surfaceDestroyed clears it so
	 * a new surface can reopen the camera.
	 */
	private boolean hasSurface;
	/**
	 * Set only after openDriver and startPreview both succeed; it blocks a second open and gates
	 * the preview restart in startReadBankCard.
	 */
	private boolean cameraInitialized;
	private Display display;
	private FormType formType;


	/**
	 * Listeners are called in the order they were added.
	 */
	private ArrayList<BankCardFoundListener> bankCardFoundListeners = new ArrayList<BankCardFoundListener>();


	private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

		public void surfaceCreated(SurfaceHolder holder) {
			if (!hasSurface) {
				hasSurface = true;
				openCamera(holder);
			}
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			hasSurface = false;
			closeCamera();
		}

		public void surfaceChanged(SurfaceHolder holder, int format, int width,
								   int height) {

		}

	};

	


	public BankCardCaptureView(Context context) {
		super(context);
		init(context);

	}

	public BankCardCaptureView(Context context, AttributeSet set) {
		super(context, set);
		init(context);
	}

	public BankCardCaptureView(Context context, AttributeSet set, int defStyle) {
		super(context, set, defStyle);
		init(context);
	}

	private void init(Context context) {
		//返回true 如果此视图用于布局编辑器而不是运行真正的应用程序。
		if (isInEditMode())
			return;
		//获得银行卡引擎
		bankCardOcrEngine = Engine.getBankCardEngine();
		//实例一个显示摄像头图像的表面视图
		cameraView = new SurfaceView(context);
		//向视图组中添加一个子视图。
		addView(cameraView);
		
		SurfaceHolder holder = cameraView.getHolder();
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		holder.addCallback(surfaceCallback);
		
		cameraManager = new CameraManager(context, holder);
		cameraManager.setPreviewFormat(ImageFormat.JPEG);
		cameraManager.setMinPreviewSize(640, 480);
		cameraManager.setPreferredPreviewSize(1280,960);
		// NV21 is the format set last; BankCardFoundEvent wraps the raw frame bytes as NV21.
		cameraManager.setPreviewFormat(ImageFormat.NV21);
		// Runs with the opened Camera and uses the preview size the camera actually reports rather
		// than the requested 1280x960.
		cameraManager.setCallbackInitCamera(new Actions.Action1<Camera>()//匿名调用
		{
			@Override
			public void call(Camera camera) {
				onInitCamera(camera);
				Camera.Size previewSize = camera.getParameters().getPreviewSize();
				onChangePreviewSize(new Point(previewSize.width, previewSize.height));
			}
		});

		// check display orientation
		isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

		// Added after cameraView, so the FrameLayout draws the mask over the preview.
		maskView = initMaskFinderView(context);
		addView(maskView);

		// FrameLayout默认不绘制自身，需要 setWillNotDraw(false)
		setWillNotDraw(false);
	}

	/**
	 * Empty hook for subclasses; it runs before the OCR rectangle is laid out from the preview
	 * size.
	 */
	protected void onInitCamera(Camera camera)
	{
	}
	
	/**
	 * Subclasses can return their own overlay here; it is added above the preview in init.
	 */
	protected MaskFinderView initMaskFinderView(Context context)
	{
		return new MaskFinderView(context);
	}


	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		closeCamera();

	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// 设备方向变化监听
		  switch (newConfig.orientation) 
		  {  
		     case Configuration.ORIENTATION_LANDSCAPE://横屏
		    	 isPortrait = false;
		    	 break;  
			// Any orientation other than landscape, including undefined, counts as portrait.
			default: //竖屏
				isPortrait = true;
				break;
		  }  
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);

		// Visibility is also set on both children, so the preview surface and the overlay follow
		// this view.
		cameraView.setVisibility(visibility);
		maskView.setVisibility(visibility);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

	}


	private void openCamera(SurfaceHolder holder) {

		if (cameraInitialized || (cameraManager == null))
			return;
		try {
			// The display is fetched once and cached; getOcrMarginTopBottom uses the same cache.
			if(null==display)
			{
				WindowManager mWindowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
				display = mWindowManager.getDefaultDisplay();
			}
			int rotation = display.getRotation();
			Log.d("BankCardCaptureView", "Rotation: " + rotation);
			cameraManager.openDriver(holder, rotation, CameraManager.CaptureViewType.BANKCARD);
			cameraManager.startPreview();
			cameraInitialized = true;
			


			// Auto-focus is started only when the camera lacks continuous picture focus.
			if (!cameraManager.getContinuousPictureSupported())
				cameraManager.startAutoFocus();

		} catch (Exception e) {
			// Any failure is only logged; cameraInitialized stays false, so startReadBankCard will
			// not restart the preview.
			Log.e(TAG, "failed to init camera", e);
		}

	}

	/**
	 * 获取拍照框上下边缘距预览边缘距离
	 * @param width
	 * @param height
     * @return
     */
	protected int getOcrMarginTopBottom(int width, int height) {
		if(null==display)
		{
			WindowManager mWindowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
			display = mWindowManager.getDefaultDisplay();
		}
		DisplayMetrics metric = new DisplayMetrics();
		display.getMetrics(metric);
		int screenWidth = metric.widthPixels;
		int screenHeight = metric.heightPixels;
		// True when the screen's width-to-height ratio is at most 4:3. Example: 1080x1920 gives
		// 3240 <= 7680, true, so the margin is 0.2; 1920x1080 gives 5760 <= 4320, false, so it is
		// 0.15.
		boolean isFatty = screenWidth*3 <= screenHeight*4;
		float marginTB = isFatty ? 0.2f : 0.15f;
		// Example: preview height 960 at 0.2 gives a 192-pixel margin.
		return (int) (height * marginTB);
	}
	protected Rect getOcrRect(int width,int height)
	{
		Rect ocrRect = new Rect();
		ocrRect.top = getOcrMarginTopBottom(width,height);
		ocrRect.bottom = height - ocrRect.top;
		// Width follows from the height at a fixed ratio, and right mirrors left so the rectangle
		// is centred. Example: 1280x960 with margin 192 gives height 576, w = 913, left 183, right
		// 1097.
		int w = (int)(ocrRect.height() * 1.58577);
		ocrRect.left = (width-w)/2;
		ocrRect.right = width - ocrRect.left;
		return ocrRect;
	}
	private void onChangePreviewSize(Point size)
	{
		Log.i(TAG, "PreviewSize=" + size.x + "X" + size.y);
		
		Rect ocrRect = getOcrRect(size.x,size.y);
		
		// The engine gets the rectangle together with the frame size it refers to.
		bankCardOcrEngine.setOcrRect(ocrRect, size.x, size.y);
		
		Rect maskRect = new Rect();
		// Top and left are turned into fractions of the preview, applied to the mask view's size
		// and mirrored for bottom and right. Example: 192/960 = 0.2 of 1800 gives 360; 183/1280 of
		// 1080 gives 154. This relies on maskView already being laid out; at zero size the
		// rectangle collapses to zero.
		float percentageTop = ((float)ocrRect.top)/size.y;
		float percentageLeft = ((float)ocrRect.left)/size.x;
		maskRect.top = (int)(percentageTop * maskView.getHeight());
		maskRect.left = (int) (percentageLeft*maskView.getWidth());
		maskRect.bottom = maskView.getHeight() - maskRect.top;
		maskRect.right = maskView.getWidth() - maskRect.left;
		maskView.setMaskRect(maskRect);

	}

	private void onOcrSuccess(BankCardInfo information, BankCardOcrInfo ocrInfo)
	{
		// With the preview stopped no more frames reach the delegate until startReadBankCard
		// restarts it.
		cameraManager.stopPreview();

		// Iterating over a copy lets a listener add or remove listeners from inside its callback.
		for (BankCardFoundListener listener : new ArrayList<BankCardFoundListener>(bankCardFoundListeners)) {
			// Each listener gets its own event, and so its own cached JPEG; the rectangle is
			// recomputed from the raw frame's size.
			BankCardFoundEvent evt = new BankCardFoundEvent(this, information, ocrInfo);
			evt.setOcrRect(getOcrRect(ocrInfo.getRawImage().width,ocrInfo.getRawImage().height));
			listener.onBankCardFound(evt);
		}
	}

	private BankCardOcrInfo processCameraData(CameraImageData imageData)
	{
		BankCardOcrInfo ocrInfo = bankCardOcrEngine.processCameraData(imageData);
		//int[]的返回值，抽象为line
		int line[] = ocrInfo.getLineFlag();

		//根据找边结果设置边框绘制状态
		maskView.setLineBorderFlag(line[3] == 1, line[0] == 1, line[1] == 1, line[2] == 1);
		if(ocrInfo.isSuccess()){
			Vibrator vibrator = (Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE);
			// Vibrates for 200 milliseconds; this needs the VIBRATE permission.
			vibrator.vibrate(200);
		}
		return ocrInfo;
	}
	//关闭摄像头
	private void closeCamera() {
		// The preview is stopped before the driver is closed.
		cameraManager.stopPreview();
		cameraManager.closeDriver();
		
		cameraInitialized = false; 
	}
	
	
	public void addBankCardFoundEventListener(BankCardFoundListener listener)
	{
		bankCardFoundListeners.add(listener);
	}
	
	public void removeBankCardFoundEventListener(BankCardFoundListener listener)
	{
		bankCardFoundListeners.remove(listener);
	}

	private CameraManager.PreviewProcessRawDataDelegate previewProcessRawData = new CameraManager.PreviewProcessRawDataDelegate() {
		private int processCount = 0;
		
		@Override
		public void Process(byte[] data, int previewFormat, int width,int height) {
			// 每两帧只处理一帧
			if (processCount++%2==0)
			{
				return;
			}
			processCount = 0;
		
			CameraImageData imageData = new CameraImageData(data, previewFormat, formType);
			imageData.width=width;
			imageData.height =height;
			BankCardOcrInfo ocrInfo = processCameraData(imageData);
			// On success the card number is looked up for card info, and onOcrSuccess stops the
			// preview and notifies listeners.
			if(ocrInfo.isSuccess()){
				BankCardInfo information = bankCardOcrEngine.getCardInfo(ocrInfo.getCardNo());
				onOcrSuccess(information, ocrInfo);
			}
		}
	};

	public void startReadBankCard()
	{
		// Frame processing is switched on or off; a preview that a found card stopped starts again.
		cameraManager.setPreviewProcessRawDataDelegate(previewProcessRawData);
		// If the camera is not open yet, openCamera starts the preview once the surface exists.
		if (cameraInitialized)
			cameraManager.startPreview();
	}
	
	public void stopReadBankCard()
	{
		// Only detaches frame processing; the preview keeps running.
		cameraManager.setPreviewProcessRawDataDelegate(null);
	}
}
