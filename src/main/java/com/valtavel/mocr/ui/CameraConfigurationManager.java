/*
 * Picks the picture size, preview size, preview format, focus mode and recording hint from what
 * the camera reports and from the limits and preferences set here, then writes them all to the
 * camera in one setParameters call. Setters only store values. Nothing reaches the camera until
 * applyConfiguration runs, and initializeConfiguration runs it before the callback. The picture
 * size is chosen before the preview size, because deriving the preview from the picture reads the
 * freshly chosen _pictureSize. The chosen sizes and focus mode stay in fields for the getters.
 */
package com.valtavel.mocr.ui;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

import com.valtavel.mocr.util.Actions;

import java.util.ArrayList;
import java.util.List;

/**
 * Chooses the preview and picture sizes, the preview format and the focus mode, and puts them on
 * the camera for CameraManager.
 */
final class CameraConfigurationManager
{
	private static final String TAG = CameraConfigurationManager.class.getSimpleName();

	/**
	 * Minimum width and height a size must meet to count as allowed. The (0, 0) default allows
	 * every size.
	 */
	private Point _minPreviewSize = new Point(0, 0);
	private Point _minPictureSize = new Point(0, 0);
	private Point _preferredPreviewSize;
	private Point _preferredPictureSize;
	/**
	 * When set, this replaces the chosen preview size outright, whether or not the camera lists
	 * it.
	 */
	private Point _forcePreviewSize;
	private boolean _derivePreviewFromPicture = false;

	/**
	 * Last chosen sizes. They are null until applyConfiguration finds one, and a later run that
	 * finds none keeps the earlier value.
	 */
	private Point _previewSize;
	private Point _pictureSize;
	private int _previewFormat = ImageFormat.NV21;
	private boolean _isVideoCapture = false;
	private String _preferredFocusMode = Camera.Parameters.FOCUS_MODE_AUTO;
	/**
	 * Focus mode actually set: the preferred mode if the camera supports it, otherwise the first
	 * mode it lists. It is null when the camera lists none, and then no focus mode is set.
	 */
	private String _focusMode;

	private Actions.Action1<Camera> _callbackInitCamera;

	CameraConfigurationManager(Context context)
	{
	}

	public void setCallbackInitCamera(Actions.Action1<Camera> callbackInitCamera)
	{
		_callbackInitCamera = callbackInitCamera;
	}

	/**
	 * Called once the camera is opened: the sizes are chosen and put on the camera before the
	 * callback reads them.
	 */
	void initializeConfiguration(Camera camera, SurfaceHolder holder)
	{
		applyConfiguration(camera);
		if (_callbackInitCamera != null)
			_callbackInitCamera.call(camera);
	}

	void applyConfiguration(Camera camera)
	{
		if (camera == null)
			return;

		Camera.Parameters parameters = camera.getParameters();
		Camera.Size picture = getDefaultPictureSize(parameters, _preferredPictureSize);
		if (picture != null)
		{
			_pictureSize = new Point(picture.width, picture.height);
			parameters.setPictureSize(picture.width, picture.height);
		}

		if (_forcePreviewSize != null)
		{
			_previewSize = new Point(_forcePreviewSize);
		} else
		{
			Camera.Size preview = getDefaultPreviewSize(parameters, _preferredPreviewSize);
			if (preview != null)
				_previewSize = new Point(preview.width, preview.height);
		}
		if (_previewSize != null)
			parameters.setPreviewSize(_previewSize.x, _previewSize.y);

		parameters.setPreviewFormat(_previewFormat);

		List<String> focusModes = parameters.getSupportedFocusModes();
		if (focusModes != null && focusModes.contains(_preferredFocusMode))
			_focusMode = _preferredFocusMode;
		else if (focusModes != null && !focusModes.isEmpty())
			_focusMode = focusModes.get(0);
		else
			_focusMode = null;
		if (_focusMode != null)
			parameters.setFocusMode(_focusMode);

		parameters.setRecordingHint(_isVideoCapture);
		// All choices go to the camera in this one call. Android's setParameters throws a
		// RuntimeException if the camera rejects a value.
		camera.setParameters(parameters);
		Log.d(TAG, "preview " + _previewSize + ", picture " + _pictureSize + ", focus " + _focusMode);
	}

	public List<Camera.Size> getSupportedPreviewSizes(Camera.Parameters parameters)
	{
		return getAllowedSizes(parameters.getSupportedPreviewSizes(), _minPreviewSize);
	}

	public List<Camera.Size> getSupportedPictureSizes(Camera.Parameters parameters)
	{
		return getAllowedSizes(parameters.getSupportedPictureSizes(), _minPictureSize);
	}

	/**
	 * With no preference, chooseSize takes the smallest allowed size by area. For example, with a
	 * 1000x700 minimum, 1280x720 beats 1280x960 and 1920x1080.
	 */
	public Camera.Size getDefaultPreviewSize(Camera.Parameters parameters)
	{
		return getDefaultPreviewSize(parameters, null);
	}

	public Camera.Size getDefaultPictureSize(Camera.Parameters parameters)
	{
		return getDefaultPictureSize(parameters, null);
	}

	private Camera.Size getDefaultPictureSize(Camera.Parameters parameters, Point preferred)
	{
		return chooseSize(parameters.getSupportedPictureSizes(), _minPictureSize, preferred);
	}

	/**
	 * Deriving from the picture keeps only the allowed preview sizes nearest the picture's aspect
	 * ratio.
	 */
	private Camera.Size getDefaultPreviewSize(Camera.Parameters parameters, Point preferred)
	{
		List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
		if (_derivePreviewFromPicture && _pictureSize != null && sizes != null)
		{
			double ratio = (double) _pictureSize.x / _pictureSize.y;
			double best = Double.MAX_VALUE;
			// Example: a 1280x960 picture has ratio 1.333. Among the allowed sizes 1280x720,
			// 1280x960 and 1920x1080, the smallest gap is 0. If no size is allowed, best stays at
			// MAX_VALUE and every size is kept.
			for (Camera.Size size : getAllowedSizes(sizes, _minPreviewSize))
				best = Math.min(best, Math.abs((double) size.width / size.height - ratio));
			List<Camera.Size> derived = new ArrayList<Camera.Size>();
			// This runs over every supported size, so 640x480 also stays in with 1280x960 in the
			// example. chooseSize then drops it again by the minimum.
			for (Camera.Size size : sizes)
				if (Math.abs((double) size.width / size.height - ratio) <= best)
					derived.add(size);
			sizes = derived;
		}
		return chooseSize(sizes, _minPreviewSize, preferred);
	}

	private List<Camera.Size> getAllowedSizes(List<Camera.Size> sizes, Point min)
	{
		List<Camera.Size> allowed = new ArrayList<Camera.Size>();
		if (sizes == null)
			return allowed;
		for (Camera.Size size : sizes)
			if (size.width >= min.x && size.height >= min.y)
				allowed.add(size);
		return allowed;
	}

	/**
	 * The allowed size nearest the preferred one; with no preference the smallest allowed; when
	 * none is allowed, the largest supported.
	 */
	private Camera.Size chooseSize(List<Camera.Size> sizes, Point min, Point preferred)
	{
		// A camera that lists no sizes yields null, and applyConfiguration then leaves the stored
		// size as it was.
		if (sizes == null || sizes.isEmpty())
			return null;
		List<Camera.Size> allowed = getAllowedSizes(sizes, min);
		Camera.Size chosen = null;
		if (allowed.isEmpty())
		{
			// Nothing meets the minimum, so the largest area is taken. On ties the first listed
			// size is kept.
			for (Camera.Size size : sizes)
				if (chosen == null || size.width * size.height > chosen.width * chosen.height)
					chosen = size;
			return chosen;
		}
		long best = Long.MAX_VALUE;
		for (Camera.Size size : allowed)
		{
			// With a preference, the distance is the sum of the width and height gaps. For
			// 1300x1000, 1280x720 scores 300, 1280x960 scores 60 and 1920x1080 scores 700. Without
			// a preference it is the area. Strict < keeps the first of equal scores.
			long distance = preferred == null ? (long) size.width * size.height
					: Math.abs(size.width - preferred.x) + Math.abs(size.height - preferred.y);
			if (distance < best)
			{
				best = distance;
				chosen = size;
			}
		}
		return chosen;
	}

	public Point getPreviewSize()
	{
		return _previewSize;
	}

	public Point getPictureSize()
	{
		return _pictureSize;
	}

	public int getPreviewFormat()
	{
		return _previewFormat;
	}

	public void setPreviewFormat(int previewFormat)
	{
		_previewFormat = previewFormat;
	}

	public void setIsVideoCapture(boolean isVideoCapture)
	{
		_isVideoCapture = isVideoCapture;
	}

	public void setMinPreviewSize(int minX, int minY)
	{
		_minPreviewSize = new Point(minX, minY);
	}

	public void setMinPictureSize(int minX, int minY)
	{
		_minPictureSize = new Point(minX, minY);
	}

	public void setPreferredPreviewSize(Point preferredPreviewSize)
	{
		_preferredPreviewSize = preferredPreviewSize;
	}

	public void setPreferredPreviewSize(int sizeX, int sizeY)
	{
		_preferredPreviewSize = new Point(sizeX, sizeY);
	}

	public void setPreferredPictureSize(Point preferredPictureSize)
	{
		_preferredPictureSize = preferredPictureSize;
	}

	public void setPreferredPictureSize(int sizeX, int sizeY)
	{
		_preferredPictureSize = new Point(sizeX, sizeY);
	}

	public void setForcePreviewSize(Point forcePreviewSize)
	{
		_forcePreviewSize = forcePreviewSize;
	}

	public Point getForcePreviewSize()
	{
		return _forcePreviewSize;
	}

	public void setDerivePreviewFromPicture(boolean derivePreviewFromPicture)
	{
		_derivePreviewFromPicture = derivePreviewFromPicture;
	}

	public void setPreferredFocusMode(String focusMode)
	{
		_preferredFocusMode = focusMode;
	}

	public String getPreferredFocusMode()
	{
		return _preferredFocusMode;
	}

	public String getFocusMode()
	{
		return _focusMode;
	}
}
