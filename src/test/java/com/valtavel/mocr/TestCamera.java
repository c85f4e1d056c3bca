package com.valtavel.mocr;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.valtavel.mocr.ui.CameraManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * The device's camera: camera 0, facing back at 90 degrees, with the given preview sizes and the
 * parameters Robolectric gives it (auto focus, flash auto, on and off).
 * Robolectric's camera hands over an empty picture; this one stops the preview, as a device does,
 * and hands over {@link #picture}, or keeps the picture in flight while there is none. It counts
 * focus passes, and fails to open, or to start its preview, when a test says so.
 */
@Implements(Camera.class)
public class TestCamera extends ShadowCamera {
    public static byte[] picture;
    public static int focusPasses;
    public static boolean inUse, previewFails;

    @RealObject
    private Camera camera;

    public static void install(int... previewSizes) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        ReflectionHelpers.<Map<?, ?>>getStaticField(ShadowCamera.class, "cameraParameters").clear();
        Camera camera = Camera.open(0);
        ShadowParameters parameters = parameters(camera);
        parameters.initSupportedPreviewSizes();
        for (int i = 0; i < previewSizes.length; i += 2)
            parameters.addSupportedPreviewSize(previewSizes[i], previewSizes[i + 1]);
        camera.release();
        picture = null;
        focusPasses = 0;
        inUse = previewFails = false;
    }

    /** The camera that a CameraManager opened. */
    public static Camera of(CameraManager manager) {
        return ReflectionHelpers.getField(manager, "_camera");
    }

    /** The camera that a capture view's CameraManager opened. */
    public static Camera ofView(Object view) {
        return of(ReflectionHelpers.<CameraManager>getField(view, "cameraManager"));
    }

    /** Tells a capture view that its preview surface was created, or destroyed. */
    public static void surface(ViewGroup view, boolean created) {
        SurfaceView surface = (SurfaceView) view.getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(surface)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            if (created)
                callback.surfaceCreated(holder);
            else
                callback.surfaceDestroyed(holder);
        }
    }

    public static ShadowParameters parameters(Camera camera) {
        return Shadow.extract(camera.getParameters());
    }

    @Override
    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
            Camera.PictureCallback jpeg) {
        stopPreview();
        if (picture != null)
            jpeg.onPictureTaken(picture, camera);
    }

    @Implementation
    protected static Camera open() {
        if (inUse)
            throw new RuntimeException("Fail to connect to camera service");
        return ShadowCamera.open();
    }

    @Override
    @Implementation
    protected void startPreview() {
        if (previewFails)
            throw new RuntimeException("startPreview failed");
        super.startPreview();
    }

    @Override
    @Implementation
    protected void autoFocus(Camera.AutoFocusCallback callback) {
        focusPasses++;
        super.autoFocus(callback);
    }
}
