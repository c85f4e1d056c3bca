/*
 * Owns one android.hardware.Camera for the app: a private handler thread opens and configures it,
 * while callers block on that thread's monitor until each step finishes. A static one-permit
 * semaphore and a static opened flag stop a second instance from opening the camera until
 * closeDriver releases it. Preview frames flow through a single reused buffer to an optional
 * raw-data delegate. requestPhoto first runs an autofocus pass; the focus callback then calls
 * innerTakePhoto, and the JPEG is rotated by _rotation and posted to the caller's Handler. Focus
 * and photo flags are volatile and changed under _photoLock, and a 100 ms watchdog restarts focus
 * that hangs longer than five seconds.
 */
package com.valtavel.mocr.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.valtavel.mocr.util.Actions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

/**
 * This object wraps the Camera service object and expects to be the only one
 * talking to it.
 */
public class CameraManager
{

	private final static String	TAG					= CameraManager.class
													.getSimpleName();

	private final static long FOCUS_TIMEOUT = 5000; // 5s in milliseconds

	/**
	 * Focus modes in which autofocus passes are run: _canFocus is true only when the current focus
	 * mode is in this list. Each constructor adds the three modes again, but only contains() reads
	 * it, so repeats don't change the result.
	 */
	private static final List<String> AutoFocusModes = new ArrayList<String>();

	/**
	 * One permit shared by every instance: openCameraInner takes it before Camera.open and
	 * closeDriverInner or a failed open gives it back, so a second open blocks until the first
	 * camera is released. Its monitor also guards _isCameraOpened.
	 */
	private final static Semaphore cameraLock = new Semaphore(1);
	/**
	 * Build.MODEL value compared case-insensitively; on that model continuous-picture focus is
	 * chosen and focus is canceled after each photo.
	 */
	public final static String motoGmodel = "XT1032";

	private boolean						_allowFrontCamera			= true;
	private boolean						_continuousPictureSupported	= false;
	private CameraConfigurationManager	_configManager;
	private boolean						_isUsingVideo				= false;

	private Camera						_camera;
	/**
	 * Static, so it is shared across instances; read and written only while holding cameraLock's
	 * monitor.
	 */
	private static boolean 				_isCameraOpened = false;
	private Camera.PictureCallback		_cb;
	private Context						_context;
	private SurfaceHolder				_previewHolder;
	
	private boolean						_isPortrait;
	private int							_naturalOrientation;
	private int 						_appOrientation;
	private OrientationEventListener 	_orientationEventListener;

	/**
	 * focusArea - working coordinate system. [l, t] - [r, b]
	 */
	private Rect						_rectFocusArea				= null;

	/**
	 * Angle applied by RotateImage to captured JPEGs, set by setPreviewDisplayInner as the sensor
	 * orientation minus the display rotation and never normalized, so it ranges from -270 to 270.
	 */
	private int 						_rotation 				    = 0;
	/**
	 * previewing - preview started
	 */
	private boolean						_previewing;
	/**
	 * True after a focus pass reports success, or at once when the camera can't focus;
	 * requestPhoto takes the picture directly when it is set.
	 */
	private volatile boolean			_isFocused					= false;
	/**
	 * True from a successful autoFocus call until its callback, a cancel or a watchdog reset;
	 * startAutoFocus refuses to start while it is set.
	 */
	private volatile boolean			_isFocusing					= false;
	/**
	 * Set after a cancel and cleared by the next start, so cancelAutoFocus calls the camera only
	 * once per focus pass.
	 */
	private volatile boolean			_isFocusReset				= false;
	/**
	 * A photo is pending: set by requestPhoto or takePicture, cleared when the picture arrives or
	 * cannot be taken. Focus starts and cancels are skipped while it is set.
	 */
	private volatile boolean			_takingPhoto				= false;
	/**
	 * A takePicture call is in flight; blocks a second capture and makes the focus callback ignore
	 * late results.
	 */
	private volatile boolean			_photoRequested				= false;
	/**
	 * Target and message id for the Bitmap from requestPhoto; _rotateCallback uses them once and
	 * then clears them.
	 */
	private volatile Handler			_photoHandler;
	private volatile int				_photoMessage;
	/**
	 * Guards the photo and focus flags, the preview-callback state and preview start and stop.
	 * Camera callbacks take it too, so they run one at a time against these calls.
	 */
	private final Object				_photoLock					= new Object();

	/**
	 * Copy-on-write, so listeners may be added or removed while the focus callbacks iterate over
	 * them.
	 */
	private List<AutoFocusResultListener> _focusListeners			= new CopyOnWriteArrayList<AutoFocusResultListener>();

	/**
	 * Uses cameraLock's monitor, which is separate from its permit count, so this never blocks on
	 * the semaphore.
	 */
	private void setIsCameraOpened( boolean isOpened )
	{
		synchronized (cameraLock)
		{
			_isCameraOpened = isOpened;
		}
	}
	
	/**
	 * Forwards to the configuration manager, which the constructor creates, so this may be called
	 * before the camera opens.
	 */
	public void setCallbackInitCamera(Actions.Action1<Camera> callbackInitCamera) {
		_configManager.setCallbackInitCamera(callbackInitCamera);
	}

	boolean getIsCameraOpened() {
		synchronized (cameraLock) {
			return _isCameraOpened;
		}
	}

	/**
	 * Runs the camera's looper. Camera.open is called from this thread, so the camera delivers its
	 * callbacks here and not on the UI thread. The constructor starts the thread before
	 * getLooper() so the Handler binds to its looper.
	 */
	private class CameraHandlerThread extends HandlerThread
	{
		private Handler	handler	= null;
		/**
		 * Watchdog deadline and last-seen focusing state; only the watchdog runnable reads or
		 * writes them, always on this thread.
		 */
		private long timeout;
		private boolean wasFocusing = false;

		public CameraHandlerThread()
		{
			super("CameraHandlerThread");
			start();
			handler = new Handler(getLooper());
		}

		/**
		 * Synchronized on this thread object, so it must wait until the blocked caller in
		 * openCamera or setPreviewDisplay has released the monitor inside wait().
		 */
		synchronized void notifyCameraOpened()
		{
			notify();
		}

		/**
		 * The caller must hold this thread's monitor. Because notifyCameraOpened needs the same
		 * monitor, the posted runnable cannot notify before wait() has released it, so the wake-up
		 * can't be lost.
		 */
		private void openCamera()
		{

			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					try {
                        Log.d(TAG, "openCamera()");
                        // A CameraException is only logged and _camera stays null; later calls
                        // that touch _camera then see no camera.
                        openCameraInner();
                    } catch (CameraException e) {
                        Log.e(TAG, "CameraException: Failed to open camera driver");
					} catch(final RuntimeException e) {
                        Log.e(TAG, "RuntimeException: Failed to open camera driver");
                        // rethrow on the main thread
                        Handler uiHandler = new Handler(Looper.getMainLooper());
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                throw e;
                            }
                        });
                    } finally {
						// Runs on every path, so the caller blocked in wait() always wakes up,
						// even after a failure.
						notifyCameraOpened();
					}
				}
			});
			try
			{
				// An interrupt is only logged, so the caller may go on before the open has
				// finished.
				wait();
			} catch (InterruptedException e)
			{
				Log.w(TAG, "Wait was interrupted");
			}
		}

		/**
		 * Same blocking pattern as openCamera: openDriver holds this thread's monitor while
		 * calling it, and each call also starts a focus watchdog loop on this looper.
		 */
		private void setPreviewDisplay(final SurfaceHolder holder,
				final int rotation, final CaptureViewType captureViewType)
		{
			
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						setPreviewDisplayInner(holder, rotation, captureViewType);
					} catch (CameraException e)
					{
						Log.e(TAG, "Failed to set preview display");
					} finally
					{
						notifyCameraOpened();
					}
					notifyCameraOpened();
				}
			});
			
			// Repeats every 100 ms for the life of the looper. The first tick that sees focusing
			// records a deadline, and any tick that sees focus finished clears it. Focusing still
			// in progress after FOCUS_TIMEOUT is cleared and restarted, with a new deadline.
			handler.post(new Runnable()
			{
                // Watchdog for focus not reset
				@Override
				public void run()
				{
					if (CameraManager.this._isFocusing && !wasFocusing)
					{
						timeout = System.currentTimeMillis() + FOCUS_TIMEOUT;
						wasFocusing = true;
					} else if (!CameraManager.this._isFocusing)
						wasFocusing = false;
					else if (CameraManager.this._isFocusing && wasFocusing
							&& System.currentTimeMillis() > timeout)
					{
						CameraManager.this._isFocusing = false;
						wasFocusing = false;
						Log.e(TAG, "FOCUS WATCHDOG RESET!");
						CameraManager.this.startAutoFocus();
					}

					handler.postDelayed(this, 100);
				}
			});
			
			try
			{
				wait();
			} catch (InterruptedException e)
			{
				Log.w(TAG, "Wait was interrupted");
			}
		}
		
	}
	
	/**
	 * Delivers preview frames through one reused buffer: each frame is handed to the delegate and
	 * the same array is then queued again. The next frame therefore cannot arrive until the
	 * delegate has returned, and the delegate must not keep the array.
	 */
	private class CameraPreviewCallbackInline implements Camera.PreviewCallback
    {
		private byte[] frameBuffer;
		private int previewWidth;
		private int previewHeight;
		private boolean active = false;

        /**
         * The delegate runs outside _photoLock, so a long frame job doesn't block stop(), photos
         * or focus calls; the buffer is queued again only if stop() hasn't run in the meantime.
         */
        public void onPreviewFrame(final byte[] data, final Camera camera) {
            synchronized (_photoLock) {
                if (!this.active) {
                    return;
                }
            }

            final Point cameraResolution = _configManager.getPreviewSize();
            final int previewFormat = _configManager.getPreviewFormat();
            if (processRawDataDelegate != null) {
                processRawDataDelegate.Process(data, previewFormat, cameraResolution.x, cameraResolution.y);
            }

            synchronized (_photoLock) {
                if (this.active) {
                    _camera.addCallbackBuffer(frameBuffer);
                }
            }
        }

        public void start() {
            synchronized (_photoLock) {
                if (this.active) {
                    return;
                }

                Point previewSize = _configManager.getPreviewSize();
                // A new preview size drops the old buffer so it is reallocated below at the new
                // size.
                if (previewSize.x != this.previewWidth || previewSize.y != this.previewHeight) {
                    this.frameBuffer = null;
                    this.previewWidth = previewSize.x;
                    this.previewHeight = previewSize.y;
                }
                if (this.frameBuffer == null) {
                    // Two bytes per pixel plus 10 percent: for 1280x720 that is 921600 * 2 * 110 /
                    // 100 = 2027520 bytes.
                    this.frameBuffer = new byte[this.previewWidth * this.previewHeight * 2 * 110 / 100]; // +10% reserve
                    Log.i("preview resolution", String.valueOf(previewWidth)+"x"+String.valueOf(previewHeight));
                }

                // The callback is registered before the buffer is queued, so the first filled
                // buffer goes to this object.
                _camera.setPreviewCallbackWithBuffer(this);
                _camera.addCallbackBuffer(frameBuffer);
                this.active = true;
            }
        }

        /**
         * Clears both callback kinds and drops the buffer, so the next start() allocates it again;
         * requires an open camera.
         */
        public void stop() {
            synchronized (_photoLock) {
                _camera.setPreviewCallbackWithBuffer(null);
                _camera.setPreviewCallback(null);
                if (frameBuffer != null) {
                    frameBuffer = null;
                }
                active = false;
            }
        }

		 /**
		  * Picks up a changed preview size by stopping and starting again; does nothing when
		  * frames are not being delivered. The nested calls take _photoLock again, which Java
		  * monitors allow.
		  */
		 public void restartIfActive() {
			  synchronized (_photoLock)
			  {
				  if (active)
				  {
					  stop();
					  start();
				  }
			  }
		 }
	}

	/**
	 * Null after closeDriver; openDriver creates a new one.
	 */
	private CameraHandlerThread	cameraThread	= null;
	
	/**
	 * Opens the camera synchronously on a new handler thread before returning; the preview surface
	 * and parameters are set up later by openDriver. The orientation listener is created here but
	 * not enabled, and _appOrientation is read only once.
	 */
	@TargetApi(14)
	public CameraManager(Context context, SurfaceHolder previewHolder) {

		AutoFocusModes.add(Camera.Parameters.FOCUS_MODE_AUTO);
		AutoFocusModes.add(Camera.Parameters.FOCUS_MODE_MACRO);
		AutoFocusModes.add(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);

		_context = context;
		_appOrientation = _context.getResources().getConfiguration().orientation;
		_configManager = new CameraConfigurationManager(context);
		_previewHolder = previewHolder;

        _orientationEventListener = new OrientationEventListener(_context, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                Log.d("onOrientationChanged", "onOrientationChanged orientation=" + orientation);
            }
        };

        cameraThread = new CameraHandlerThread();
        // openCamera calls wait(), which requires holding this monitor.
        synchronized (cameraThread) {
            cameraThread.openCamera();
        }

	}
	
	/**
	 * Forwarded only when the value changes; the setting is stored in the configuration manager.
	 */
	public void setUseVideo(boolean useVideo)
	{
		if (useVideo != _isUsingVideo)
		{
			_isUsingVideo = useVideo;
			_configManager.setIsVideoCapture(useVideo);
		}
	}

	public boolean getUseVideo()
	{
		return _isUsingVideo;
	}
	
	public void setPreviewFormat(int format)
	{
		if (format != _configManager.getPreviewFormat())
		{
			_configManager.setPreviewFormat(format);
		}
	}

	/**
	 * The frame callback is restarted so start() reads the preview size again and reallocates its
	 * buffer if the size changed.
	 */
	public void setMinPreviewSize(int minX, int minY) {
		_configManager.setMinPreviewSize( minX, minY );
		_previewCallback.restartIfActive();
	}

	public void setMinPictureSize(int minX, int minY) {
		_configManager.setMinPictureSize( minX, minY );
	}

    /**
     * Reads the parameters of the open camera, so _camera must not be null; the same holds for the
     * other size queries below.
     */
    List<Camera.Size> getAllowedPreviewSizes()
	{
		return _configManager.getSupportedPreviewSizes(_camera.getParameters());
	}

    /**
     * Null clears the preference without touching the camera; a point is handled by the int
     * overload.
     */
    public void setPreferredPreviewSize(Point newPreferredSize) {
        if ( newPreferredSize == null ) {
            _configManager.setPreferredPreviewSize(null);
        } else {
            setPreferredPreviewSize(newPreferredSize.x, newPreferredSize.y);
        }
    }

    /*
     * Setter with a confirmation and restart Preview
     */
    public void setPreferredPreviewSize(int sizeX, int sizeY)
    {
        // Sizes are compared in either orientation: with 1280x720 active, asking for 720x1280
        // returns without any change. The preview is stopped around applyConfiguration and
        // restarted only if it was running.
        Point prevSize = _configManager.getPreviewSize();
        if (prevSize != null && ( (prevSize.x == sizeX && prevSize.y == sizeY) || (prevSize.x == sizeY && prevSize.y == sizeX) ) )
            return;
        boolean wasPreviewing = _previewing;
        if (wasPreviewing)
        {
            stopPreview();
        }
		_configManager.setPreferredPreviewSize(sizeX, sizeY);
		_configManager.applyConfiguration(_camera);
        if (wasPreviewing)
        {
			startPreview();
        }
    }
    
    public Camera.Size getDefaultPictureSize()
    {
        return _configManager.getDefaultPictureSize(_camera.getParameters());
    }

    public Camera.Size getDefaultPreviewSize()
    {
        return _configManager.getDefaultPreviewSize(_camera.getParameters());
    }
    
    List<Camera.Size> getAllowedPictureSizes()
    {
        return _configManager.getSupportedPictureSizes(_camera.getParameters());
    }
    
    public void setPreferredPictureSize( Point newPreferredSize ) {
        if ( newPreferredSize == null ) {
            _configManager.setPreferredPictureSize(null);
        } else {
            setPreferredPictureSize(newPreferredSize.x, newPreferredSize.y);
        }
    }
    
	/*
	 * Setter with a confirmation and restart of the preview callback
	 */
	public void setPreferredPictureSize(int sizeX, int sizeY)
	{
		// Same swapped-orientation check as the preview setter, but only the frame callback is
		// paused while the configuration is applied; the preview keeps running.
		Point prevSize = _configManager.getPictureSize();
        if (prevSize != null && ( (prevSize.x == sizeX && prevSize.y == sizeY) || (prevSize.x == sizeY && prevSize.y == sizeX) ) )
            return;
		boolean wasPreviewing = _previewCallback.active;
		if (wasPreviewing)
		{
			_previewCallback.stop();
		}
        _configManager.setPreferredPictureSize(sizeX, sizeY);
        _configManager.applyConfiguration(_camera);
		if (wasPreviewing)
		{
			_previewCallback.start();
		}
	}
	 
	public void setDerivePreviewFromPicture(boolean value)
	{
		// The frame callback is restarted so its buffer follows any preview size change.
		_configManager.setDerivePreviewFromPicture(value);	
		_previewCallback.restartIfActive();
	}

	public Point getPreviewSize()
	{
		return _configManager.getPreviewSize();
	}
	
	public Point getPictureSize()
	{
		return _configManager.getPictureSize();
	}
	
	/**
	 * Width over height of the current preview, for example 1280x720 gives 1.777...; returns 0
	 * while no size is known.
	 */
	public double getPreviewAspectRatio(){
	    Point size = _configManager.getPreviewSize();
	    if (size == null) return 0;
	    return (double)size.x/(double)size.y;
	}
	
    public double getPictureAspectRatio(){
        Point size = _configManager.getPictureSize();
        if (size == null) return 0;
        return (double)size.x/(double)size.y;
    }
	
	public boolean getContinuousPictureSupported()
	{
		return _continuousPictureSupported;
	}

	/**
	 * Swaps the preview dimensions when _isPortrait is set and then scales both by the smaller
	 * ratio so the result fits the bounds. For 1280x720 in portrait (720x1280) and bounds
	 * 1000x1000, the scale is min(1.389, 0.781) = 0.781, giving 563x1000. Requires a known preview
	 * size.
	 */
	public Point getPreviewSizeForBound(int maxX, int maxY) {
		Point prevSize = _configManager.getPreviewSize();
		int width = _isPortrait ? prevSize.y : prevSize.x;
		int height = _isPortrait ? prevSize.x : prevSize.y;

		float scaleX = (1f * maxX) / (1f * width);
		float scaleY = (1f * maxY) / (1f * height);
        float scale = Math.min(scaleX, scaleY);
		return new Point(Math.round(scale*width), Math.round(scale*height));
	}

    public String getFocusMode()
    {
        return _configManager.getFocusMode();
    }

	public Rect getFocusArea()
	{
		return _rectFocusArea;
	}

	/**
	 * The rect is passed unchanged to Camera.Area, so it must use that class's -1000..1000
	 * coordinate space; null makes the next pass use the camera's default area.
	 */
	public void setFocusArea(Rect viewFocusArea)
	{

		_rectFocusArea = viewFocusArea;

		updateFocusArea();
	}

	/**
	 * A new area takes effect only on a focus pass, so a running pass is canceled and started
	 * again; when no pass is running the area is used by the next startAutoFocus.
	 */
	private void updateFocusArea()
	{

		if (!_isFocusing) return;
		cancelAutoFocus();
		startAutoFocus();
	}

	/**
	 * Called on the camera thread for each preview frame; while it is null frames are still queued
	 * again but not processed.
	 */
	private PreviewProcessRawDataDelegate processRawDataDelegate;

	/**
	 * Used for requestPhoto. It runs inside innerTakePhoto's picture callback, so the JPEG is
	 * decoded and rotated while _photoLock is held, and then sent to the stored Handler.
	 */
	private Camera.PictureCallback		_rotateCallback = new Camera.PictureCallback()
	{
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			Message mess = CameraManager.this._photoHandler.obtainMessage();
			mess.what = CameraManager.this._photoMessage;
			mess.obj = CameraManager.this.RotateImage(data);
			mess.sendToTarget();
			CameraManager.this._photoHandler = null;
			CameraManager.this._photoMessage = 0;
		}			
	};

	public int getRotation() {
		return this._rotation;
	}


	private Camera.ErrorCallback		_errorCallback = new Camera.ErrorCallback()
	{
		public void onError(int error, Camera camera)
		{
			Log.e(TAG, "Camera Error: " + error);

			// A dead camera server can't be recovered from here, so the exception is thrown on the
			// camera thread.
			if (error == Camera.CAMERA_ERROR_SERVER_DIED) {
				throw new RuntimeException("Camera Error: " + error);
			}

			synchronized (_photoLock)
			{
				// For other errors, the in-flight flag is cleared and the photo is tried again, for
				// the picture in flight or else for requestPhoto. innerTakePhoto does nothing unless
				// _takingPhoto is set.
				Camera.PictureCallback retry = _photoRequested ? _cb : _rotateCallback;
				_photoRequested = false;
				innerTakePhoto(null, null, retry);
			}
		}
	};

	/**
	 * Blocks until the camera thread has opened the camera if needed, attached the surface and
	 * applied the configuration. It also starts the frame callback and the focus watchdog, but not
	 * the preview itself.
	 */
	public void openDriver(final SurfaceHolder previewHolder, int rotation, final CaptureViewType captureViewType) {
		if (cameraThread == null)
			cameraThread = new CameraHandlerThread();
		synchronized (cameraThread)
		{
			_previewHolder = previewHolder;
			cameraThread.setPreviewDisplay(previewHolder, rotation, captureViewType);
		}
	}
	
	/**
	 * The camera is released on the calling thread, then the looper quits, dropping pending
	 * runnables such as the watchdog; this does nothing once the thread is gone.
	 */
	public void closeDriver()
	{
        Log.d(TAG, "closeDriver()");
		if ( cameraThread == null ) return;
		synchronized (cameraThread)
		{
			closeDriverInner();
			cameraThread.quit();
		}
		cameraThread = null;
	}

	/**
	 * Set from the focus mode each time the preview display is set up; the flash choice is kept
	 * across opens and applied to each new camera.
	 */
	private boolean _canFocus;
	private Flash _flash = Flash.AUTO;

	/**
	 * Does nothing when a camera is already held. Otherwise it blocks on cameraLock until any
	 * other instance has closed its camera; an interrupt while waiting becomes a RuntimeException.
	 */
	private void openCameraInner() throws CameraException
	{									
		if (_camera == null)
		{
            Log.d(TAG, "openCameraInner: Camera.open()");
            try {
                cameraLock.acquire();
                Log.d(TAG, "cameraLock acquired (thread=" + Thread.currentThread().getId() + ")");
            } catch (InterruptedException ex) {
                throw new RuntimeException("cameraLock acquired failure");
            }
            // The flag is read after the permit is taken, so it reflects only a camera still
            // marked open after the previous holder gave the permit back.
            if (getIsCameraOpened()) { // camera is still marked as opened by another instance
                throw new RuntimeException("camera_already_open");
            }
            // Camera.open() returns null when there is no back-facing camera. In that case camera
            // 0 is tried, if the front camera is allowed. A failed open returns the permit.
            try {
                _camera = Camera.open();

                if (_camera == null && _allowFrontCamera)
                {
                    Log.d(TAG, "openCameraInner: Camera.open(0)");
                    _camera = Camera.open(0);
                }
            } catch (RuntimeException e) {
                cameraLock.release();
                throw e;
            }

			if (_camera == null) {
				cameraLock.release();
				throw new CameraException("android.hardware.Camera _camera == null");
			}

            // Marked only after a non-null camera is held; the permit stays taken until
            // closeDriverInner.
            setIsCameraOpened(true);
        }
	}

    /**
     * BANKCARD selects continuous-picture focus when the camera supports it; IMAGE uses auto focus
     * except on the listed model.
     */
    public enum CaptureViewType {
        BANKCARD,
        IMAGE
    }

	/**
	 * Runs on the camera thread: opens the camera if needed, computes the orientation values,
	 * attaches the surface, chooses the focus mode, applies the configuration and flash, and
	 * starts frame delivery. Orientation data is read from camera id 0.
	 */
	@TargetApi(14)
	private void setPreviewDisplayInner(SurfaceHolder holder, int rotation, CaptureViewType captureViewType) throws CameraException
	{
        openCameraInner();
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(0, info);
        boolean appIsPortraitOriented = _appOrientation == Configuration.ORIENTATION_PORTRAIT;

        // With rotation 0 or 180 the natural orientation is the app's orientation; with 90 or 270
        // it is taken as landscape.
        if ( rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180 ) {
            if (!appIsPortraitOriented) {
                //landscape app but rotation 0 || 180
                _naturalOrientation = Configuration.ORIENTATION_LANDSCAPE;
            } else {
                //portrait app and rotation 0 || 180
                _naturalOrientation = Configuration.ORIENTATION_PORTRAIT;
            }
        } else {
            _naturalOrientation = Configuration.ORIENTATION_LANDSCAPE;
        }

        final int degrees;
        switch (rotation) {
            case Surface.ROTATION_0: degrees = 0; _isPortrait = true; break;
            case Surface.ROTATION_90: degrees =  90; _isPortrait = false; break;
            case Surface.ROTATION_180: degrees =  180; _isPortrait = true; break;
            case Surface.ROTATION_270: degrees =  270; _isPortrait = false; break;
            default: degrees = 0;
        }

        //Set Portrait flag by device naturalOrientation
        if ( _isPortrait && _naturalOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            _isPortrait = false;
        } else if (!_isPortrait && _naturalOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            _isPortrait = true;
        }

        // Back camera with sensor orientation 90 at ROTATION_0 gives (90 - 0 + 360) % 360 = 90.
        // Front camera with orientation 270 at ROTATION_0 gives 270, mirrored to (360 - 270) % 360
        // = 90.
        if ( info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ) {
            _rotation = (info.orientation + degrees) % 360;
            _rotation = (360 - _rotation) % 360;  // compensate the mirror
        } else {  // back-facing
            _rotation = (info.orientation - degrees + 360) % 360;
        }

        _camera.setDisplayOrientation(_rotation);
        // Replaced after the display is set, so RotateImage uses the raw difference: sensor 90 at
        // ROTATION_270 gives -180, which Matrix rotates the same as 180. For the front camera this
        // can differ from the display angle.
        _rotation = info.orientation - degrees;

		try
		{
            // A null holder reuses the surface stored by the constructor or an earlier call.
            if ( holder != null ) {
                _previewHolder = holder;
                _camera.setPreviewDisplay(holder);
            } else {
                _camera.setPreviewDisplay(_previewHolder);
            }
		} catch (IOException e)
		{
			throw new CameraException(e);
		}
		_camera.setErrorCallback(_errorCallback);
		_configManager.initializeConfiguration(_camera, holder);

		Camera.Parameters p = _camera.getParameters();
		List<String> focusModes = p.getSupportedFocusModes();
		Log.d(TAG, "getSupportedFocusModes:");
		for(String sfm : focusModes) Log.d(TAG, "    "+sfm);
		_continuousPictureSupported = focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		try
		{
			// Clears any focus pass left from an earlier setup; cameras that reject the call are
			// ignored.
			_camera.cancelAutoFocus();
		} catch (RuntimeException e) {}

        if (_continuousPictureSupported && captureViewType == CaptureViewType.BANKCARD) {
            _configManager.setPreferredFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else if ( _continuousPictureSupported && Build.MODEL.equalsIgnoreCase(motoGmodel) ) {
            _configManager.setPreferredFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else {
            _configManager.setPreferredFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        Log.d(TAG, "setPreferredFocusMode to "+_configManager.getPreferredFocusMode());

		_configManager.applyConfiguration(_camera);

        // An unknown focus mode leaves _canFocus at its previous value.
        if ( _configManager.getFocusMode() != null )
            _canFocus = AutoFocusModes.contains( _configManager.getFocusMode() );

		// Applies the flash chosen before this camera was opened.
		setFlash(_flash);
		
		_previewCallback.start();
	}
	
	/**
	 * Frame delivery stops before release so no buffer callback runs against a released camera.
	 * The permit is returned last, and only when a camera was held, so one open gives back exactly
	 * one permit.
	 */
	private void closeDriverInner() {
		if (_camera != null)
		{
			_previewCallback.stop();
            Log.d(TAG, "closeDriverInner(): _camera.release() thread=" + Thread.currentThread().getId());
			_camera.release();
            setIsCameraOpened(false);
            _camera = null;
            _previewing = false;
            cameraLock.release();
            Log.d(TAG, "cameraLock released (thread=" + Thread.currentThread().getId() + ")");
        }
	}
	
	/**
	 * Restarting the frame callback after startPreview queues its buffer again for the new
	 * preview.
	 */
	public void startPreview() {
		synchronized (_photoLock)
		{
			if (_camera != null && !_previewing)
			{
				_camera.startPreview();
				_previewCallback.restartIfActive();
				_previewing = true;
			}
		}
	}

	/**
	 * Tells the camera to stop drawing preview frames.
	 */
	public void stopPreview() {
		synchronized (_photoLock)
		{
			if (_camera != null && _previewing)
			{
				_camera.stopPreview();
				_previewing = false;
			}
		}
	}

	/**
	 * Asks the camera hardware to take a picture. Returns immediately and
	 * calls 'pictureCallback' when the picture is ready.
	 */
	private void innerTakePhoto(final Camera.ShutterCallback shutterCallback, final Camera.PictureCallback rawCallback, final Camera.PictureCallback pictureCallback) {
		
		synchronized (_photoLock)
		{
			// Requires a running preview, a pending photo (_takingPhoto), and no picture already
			// in flight. A photo that can't be taken clears its pending flag.
			if (!_previewing || !_takingPhoto || _photoRequested) {
				if (!_photoRequested) _takingPhoto = false;
				return;
			}
			
			// Marked before takePicture so the focus callback and the error callback treat this
			// capture as in flight.
			_photoRequested = true;
			
			// Frame delivery is paused during capture and restarted in the picture callback.
			_previewCallback.stop();
			
			// Kept so the error callback can retry the same capture with this callback.
			_cb = pictureCallback;
			Log.d(TAG, "Taking photo");

			_camera.takePicture(shutterCallback,
					rawCallback,
					new Camera.PictureCallback()
					{
						@Override
						public void onPictureTaken(byte[] data, Camera camera)
						{
							Log.d(TAG, "innerTakePhoto.PictureCallback.onPictureTaken(byte[" + data.length + "], " + camera + ")");
							synchronized (_photoLock)
							{
								Log.d(TAG, "Photo taken");
								_takingPhoto = false;
								_photoRequested = false;
								// _takingPhoto is already false here, so cancelAutoFocus, which is
								// skipped while a photo is pending, does run on the listed model
								// in continuous-picture mode.
								final String focusMode = _configManager.getFocusMode();
								final boolean isTargetDevice = Build.MODEL.equalsIgnoreCase(motoGmodel);
								if (isTargetDevice && null != focusMode && focusMode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
									cancelAutoFocus();
								}
								// The caller's callback runs while _photoLock is held.
								_cb.onPictureTaken(data, camera);
								// Taking a picture stops the preview, so both the preview and the
								// frame callback are restarted here, unless the callback stopped
								// the preview.
								if (_previewing) {
									_camera.startPreview();
									_previewCallback.start();
								}
							}
						}
					}
			);
			Log.d(TAG, "_camera.takePicture called");
		}
		
	}

	/**
	 * Decodes the JPEG and, when _rotation is nonzero, returns a filtered copy rotated by that
	 * angle and recycles the decoded original; with zero rotation the decoded Bitmap is returned
	 * as is. An OutOfMemoryError causes one retry with inPurgeable and inInputShareable set and
	 * partial bitmaps recycled; a second one is rethrown.
	 */
	public Bitmap RotateImage( byte[] imgData ) {
		Bitmap bitmap = null;

		Bitmap scaledrotated = null;
		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		bitmapOptions.inPreferredConfig = null;
		bitmapOptions.inPurgeable = false;
		bitmapOptions.inInputShareable = false;

		while (scaledrotated == null) {
			try {
				bitmap = BitmapFactory.decodeByteArray(imgData, 0, imgData.length, bitmapOptions);
                Log.d(TAG, "BitmapFactory.decodeByteArray: Bitmap.Config="+bitmap.getConfig().name());

				if (_rotation != 0) {
					Matrix matrix = new Matrix();
					matrix.postRotate(_rotation);
					scaledrotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
					// Leaves the loop, since scaledrotated is now set.
					continue;
				}
				return bitmap;
			} catch (OutOfMemoryError ex) {
                Log.e(TAG, ex.toString());
                if (!bitmapOptions.inPurgeable && !bitmapOptions.inInputShareable) {
                    // retry once with purgeable, shareable decoding
                    Log.d(TAG, "OutOfMemoryError err caught in RotateImage. Retry with inPurgeable = true, inInputShareable = true");
                    bitmapOptions.inPurgeable = true;
                    bitmapOptions.inInputShareable = true;
                    if (bitmap != null) {
                        bitmap.recycle();
                        bitmap = null;
                    }
                    if (scaledrotated != null) {
                        scaledrotated.recycle();
                        scaledrotated = null;
                    }
                } else throw ex;
            }
        }

		bitmap.recycle();
		bitmap = null;
		System.gc();

		return scaledrotated;
	}

    /**
     * The only frame callback; every start, stop and restart in this class goes through it.
     */
    private CameraPreviewCallbackInline _previewCallback = new CameraPreviewCallbackInline();
	
	/**
	 * While a focus pass is running, only the handler and message are stored and _takingPhoto
	 * stays unset. Otherwise, if not yet focused, a pass is started and the photo marked pending
	 * for the focus callback to take; if already focused, the photo is taken at once.
	 */
	public void requestPhoto(Handler handler, int message)
	{
		if (_camera != null)
		{
			synchronized (_photoLock)
			{
				Log.d(TAG, "Request photo");
				_photoHandler = handler;
				_photoMessage = message;
				
				if (!_isFocusing)
				{
					if (!_isFocused)
					{
						Log.d(TAG, "Not focusing");
						// Called before _takingPhoto is set, because startAutoFocus refuses to
						// start while a photo is pending.
						startAutoFocus();
						_takingPhoto = true;
						// A camera that can't focus is only marked focused, with no callback.
						if (!_canFocus) innerTakePhoto(null, null, _rotateCallback);
					}
					else
					{
						_takingPhoto = true;
						innerTakePhoto(null, null, _rotateCallback);
					}
				}
			}
		}
	}

	/**
	 * Can the focus be adjusted?
	 * 
	 * @return true if the current focus mode supports auto focus
	 */
	public boolean canFocus()
	{
		return _canFocus;
	}
	
	public Flash getFlash() {
		return _flash;
	}

	/**
	 * The choice is always stored, and applied only when a camera is open. A mode the camera
	 * doesn't list leaves its current flash mode unchanged; a camera with no flash modes at all
	 * turns the stored value into OFF. Errors are logged.
	 */
	public void setFlash(Flash flash) {
		_flash = flash;
		if (_camera != null)
		{
			try {
				Camera.Parameters parameters = _camera.getParameters();
				List supportedFlashModes = parameters.getSupportedFlashModes();
				if (supportedFlashModes != null) {
					switch(_flash)
					{
					case AUTO: 
						if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_AUTO))
						{
							parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
							_camera.setParameters(parameters);
						}
						break;
					case ON:
						if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_ON))
						{
							parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
							_camera.setParameters(parameters);
						}
						break;
					case OFF:
					default:
						if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_OFF))
						{
							parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
							_camera.setParameters(parameters);
						}
						break;
					}
				} else {
					_flash = Flash.OFF;
				}
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
		}
	}	
	
	public void takePicture(Camera.ShutterCallback shutterCb, Camera.PictureCallback rawCb, Camera.PictureCallback jpegCb)
	{		
		// From API 14 the picture is taken without a focus pass. Earlier versions mark the photo
		// pending and focus first; the focus result then takes the picture.
		if (Build.VERSION.SDK_INT >= 14) {
			synchronized (_photoLock)
			{
				// A second request while a photo is pending or in flight is ignored.
				if (_photoRequested || _takingPhoto) return;
				_takingPhoto = true;
				innerTakePhoto(shutterCb, rawCb, jpegCb);
			}
		} else {
			// Only here is _isFocusReset cleared and the focus pass started without setting
			// _isFocusing; the callback then takes the picture if the photo is still pending, or
			// else informs the focus listeners.
			_isFocusReset = false;
			_takingPhoto = true;
			_camera.autoFocus(new Camera.AutoFocusCallback()
			{
				public void onAutoFocus(boolean focused, Camera camera)
				{
					synchronized (_photoLock)
					{
						Log.d(TAG, "Focused: " + focused);
						_isFocused = focused;
						_isFocusing = false;
				
						if (_takingPhoto)
						{
							innerTakePhoto(shutterCb, rawCb, jpegCb);
						}
						else
						{
							for(AutoFocusResultListener listener : _focusListeners) {
								listener.onAutoFocus(new AutoFocusResultEvent(camera, focused));
							}
						}
					}
				}
			});
		}

	}
	
	/**
	 * A camera that can't focus is only marked focused. The conditions are checked before and
	 * again inside _photoLock, because another thread may start a photo or a pass in between.
	 */
	@SuppressLint("NewApi")
	public void startAutoFocus() {


		if (!_canFocus) {
			_isFocused = true;
			return;
		}
		if (_camera != null && !_takingPhoto && _previewing && !_isFocusing) {
			synchronized (_photoLock) {
				if (_camera == null || _takingPhoto || !_previewing || _isFocusing)
					return;

				Log.v(TAG, "Start AutoFocus");
				_isFocused = false;
				_isFocusReset = false;
				try {

					if (Build.VERSION.SDK_INT >= 14) {
						Camera.Parameters cameraParameters = _camera.getParameters();
						if (_rectFocusArea != null && cameraParameters.getMaxNumFocusAreas() > 0) {
							List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
							// The area gets weight 1000 and is used for both focus and metering
							// where the camera supports them; without an area both lists are
							// cleared to the camera default.
							focusAreas.add(new Camera.Area(_rectFocusArea, 1000));
							if (cameraParameters.getMaxNumFocusAreas() > 0)
								cameraParameters.setFocusAreas(focusAreas);
							if (cameraParameters.getMaxNumMeteringAreas() > 0)
								cameraParameters.setMeteringAreas(focusAreas);
						} else {
							if (cameraParameters.getMaxNumFocusAreas() > 0)
								cameraParameters.setFocusAreas(null);
							if (cameraParameters.getMaxNumMeteringAreas() > 0)
								cameraParameters.setMeteringAreas(null);
						}

						// A rejected area setting is ignored so the focus pass still starts.
						try {
							_camera.setParameters(cameraParameters);
						} catch (RuntimeException e) {

						}
					}

					_camera.autoFocus(_focusCallback);
					// Set only after autoFocus returned normally; a failed call leaves _isFocusing
					// false so a later start can try again.
					_isFocusing = true;
				} catch (RuntimeException e) {
					Log.e(TAG, "Focus exception: " + e.getMessage());
				}
			}
		}
	}

	public void cancelAutoFocus() {
		synchronized (_photoLock)
		{
			// Skipped while a photo is pending, without a running preview, or when already
			// canceled since the last start.
			if (_camera != null && !_takingPhoto && _previewing && !_isFocusReset) {
				Log.v(TAG, "Cancel auto focus.  isFocusing: " + _isFocusing + ", isFocused: " + _isFocused);
				try {
					_camera.cancelAutoFocus();
					_isFocusing = false;
					_isFocusReset = true;
				} catch (RuntimeException e) {
					Log.e(TAG, "Cancel focus exception: " + e.getMessage());
				}
			}
		}
	}
	
	/**
	 * A result that comes while a picture is in flight is ignored. Otherwise it records the focus
	 * state and either takes the pending photo or informs every listener.
	 */
	private Camera.AutoFocusCallback	_focusCallback = new Camera.AutoFocusCallback()
	{
		public void onAutoFocus(boolean focused, Camera camera)
		{
			synchronized (_photoLock)
			{
				Log.d(TAG, "Focused: " + focused);
				
				if (_photoRequested)
				{
					Log.d(TAG, "Unexpected auto-focus callback");
					return;
				}

				// any focus mode other than "auto" is treated as focused
				if (null != _configManager) {
					String focusMode = _configManager.getFocusMode();
					if (null != focusMode && !focusMode.equalsIgnoreCase(Camera.Parameters.FOCUS_MODE_AUTO)) {
						focused = true;
					}
				}

				_isFocused = focused;				
				_isFocusing = false;
				if (_takingPhoto)
				{
					innerTakePhoto(null, null, _rotateCallback);
				}
				else
				{
					for(AutoFocusResultListener listener : _focusListeners) {
						listener.onAutoFocus(new AutoFocusResultEvent(camera, focused));
					}
				}
			}
		}
	};

	public void addOnAutoFocusResultListener(AutoFocusResultListener listener) {
		_focusListeners.add(listener);
	}
	public void removeOnAutoFocusResultListener(AutoFocusResultListener listener) {
		_focusListeners.remove(listener);
	}

	public boolean isFocused() {
		return _isFocused;
	}

	/**
	 * data is the reused preview buffer, valid only until Process returns; width and height come
	 * from the current preview size.
	 */
	public interface PreviewProcessRawDataDelegate {
        void Process(byte[] data, int previewFormat, int width, int height);
    }
	
	public void setPreviewProcessRawDataDelegate(PreviewProcessRawDataDelegate delegate) {
		processRawDataDelegate = delegate;
	}

    /**
     * NV21 frames are first compressed to JPEG at quality 90 over the full frame; other formats
     * must already be decodable by BitmapFactory. With rotate set, the result is rotated by
     * _rotation through RotateImage.
     */
    public Bitmap imageDataToBitmap(byte[] imgData, int previewWidth, int previewHeight, int previewFormat, boolean rotate) {

        byte[] compressedData = imgData;
        Bitmap res;

        if (previewFormat == ImageFormat.NV21)
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            YuvImage yuv = new YuvImage(imgData, ImageFormat.NV21, previewWidth, previewHeight, null);
            yuv.compressToJpeg(new Rect(0, 0, previewWidth, previewHeight), 90, out);
            yuv = null;
            compressedData = out.toByteArray();
        }

        if (rotate) {
           res = RotateImage(compressedData);
        } else {
            res = BitmapFactory.decodeByteArray(compressedData, 0, compressedData.length);
        }
        return res;
    }

	/**
	 * Applied to the open camera at once, without restarting the preview or the frame callback.
	 */
	public void setForcePreviewSize(Point forcePreviewSize) {
        _configManager.setForcePreviewSize(forcePreviewSize);
        _configManager.applyConfiguration(_camera);
	}

    public Point getForcePreviewSize() {
        return _configManager.getForcePreviewSize();
    }

}
