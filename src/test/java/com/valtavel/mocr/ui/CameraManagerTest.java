/*
 * Robolectric tests of CameraManager against TestCamera, a shadow back camera with four preview
 * sizes. Each test gets a fresh manager, which opens its camera when built, and closes its driver
 * afterwards. open() prepares the driver for still images at rotation 0 and starts the preview.
 * The tests fix how sizes are chosen, fallbacks for flash and focus, and the photo path from focus
 * to a rotated Bitmap message. They also cover the shutter and camera lock after failures, and the
 * restart of a focus pass that runs past its deadline.
 */
package com.valtavel.mocr.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;
import android.view.SurfaceView;

import com.valtavel.mocr.CardImages;
import com.valtavel.mocr.HexMOcr;
import com.valtavel.mocr.TestCamera;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestCamera.class)
public class CameraManagerTest {
    private CameraManager manager;
    private Camera camera;

    @Before
    public void createManager() {
        // Preview sizes 640x480, 1280x720, 1280x960 and 1920x1080, given as width, height pairs.
        TestCamera.install(640, 480, 1280, 720, 1280, 960, 1920, 1080);
        manager = new CameraManager(RuntimeEnvironment.getApplication(),
                new SurfaceView(RuntimeEnvironment.getApplication()).getHolder());
        camera = TestCamera.of(manager);
    }

    @After
    public void closeManager() {
        manager.closeDriver();
    }

    private void open() {
        manager.openDriver(null, Surface.ROTATION_0, CameraManager.CaptureViewType.IMAGE);
        manager.startPreview();
    }

    @Test
    public void aCameraIsAvailable() {
        assertTrue(HexMOcr.isCameraAvailiable());
    }

    @Test
    public void previewSizeFollowsTheMinimumAndThePreferredSize() {
        manager.setMinPreviewSize(1000, 700);
        manager.setPreferredPreviewSize(new Point(1300, 1000));
        open();
        // With a 1000x700 minimum, only the three larger sizes are allowed. Their distances to
        // 1300x1000 are 300, 60 and 700, so 1280x960 wins and is put on the camera.
        assertEquals(new Point(1280, 960), manager.getPreviewSize());
        assertEquals(960, camera.getParameters().getPreviewSize().height);
        // These numbers match the 960x1280 portrait preview scaled to the 1080 width: 1080x1440,
        // which fits within the 1800 height.
        assertEquals(new Point(1080, 1440), manager.getPreviewSizeForBound(1080, 1800));

        // With no preference, the smallest allowed size by area wins, so 1280x720 is chosen over
        // 1280x960.
        Camera.Size smallest = manager.getDefaultPreviewSize();
        assertEquals(1280, smallest.width);
        assertEquals(720, smallest.height);

        // When no size meets the minimum, the largest supported size is used.
        manager.setMinPreviewSize(4000, 3000);
        assertEquals(1920, manager.getDefaultPreviewSize().width);
    }

    @Test
    public void previewSizeCanBeForcedOrDerivedFromThePicture() {
        manager.setMinPreviewSize(1000, 700);
        open();
        manager.setDerivePreviewFromPicture(true);
        // Deriving from the picture keeps only the sizes nearest the picture's aspect ratio. Here
        // that turns the smallest allowed choice from height 720 into 960.
        assertEquals(960, manager.getDefaultPreviewSize().height);

        // A forced size is taken as given and reaches the camera's parameters at once.
        manager.setForcePreviewSize(new Point(1920, 1080));
        assertEquals(new Point(1920, 1080), manager.getPreviewSize());
        assertEquals(1080, camera.getParameters().getPreviewSize().height);
    }

    @Test
    public void flashIsSetOnlyWhereTheCameraSupportsIt() {
        open();
        // Only on and off are supported, so AUTO leaves the mode at on. With no flash modes listed
        // at all, the manager reports OFF.
        TestCamera.parameters(camera).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_OFF);
        manager.setFlash(Flash.ON);
        assertEquals(Camera.Parameters.FLASH_MODE_ON, camera.getParameters().getFlashMode());
        manager.setFlash(Flash.AUTO);
        assertEquals(Camera.Parameters.FLASH_MODE_ON, camera.getParameters().getFlashMode());

        camera.getParameters().remove("flash-mode-values");
        manager.setFlash(Flash.AUTO);
        assertEquals(Flash.OFF, manager.getFlash());
    }

    @Test
    public void autoFocusResultReachesTheListeners() {
        open();
        // The camera's default parameters list auto focus, so the preferred auto mode is kept.
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, manager.getFocusMode());
        List<Boolean> results = new ArrayList<>();
        manager.addOnAutoFocusResultListener(e -> results.add(e.getSuccess()));
        manager.setFocusArea(new Rect(-100, -100, 100, 100));
        manager.startAutoFocus();
        ((ShadowCamera) Shadow.extract(camera)).invokeAutoFocusCallback(false, camera);
        assertEquals(List.of(false), results);
    }

    @Test
    public void requestPhotoFocusesThenSendsTheRotatedPicture() throws Exception {
        open();
        TestCamera.picture = CardImages.jpeg(null);
        List<Message> messages = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper(), m -> messages.add(Message.obtain(m)));
        // requestPhoto focuses first. The picture is taken only after the focus callback, and the
        // main looper must run before the message is posted with the given what code.
        manager.requestPhoto(handler, 7);
        ((ShadowCamera) Shadow.extract(camera)).invokeAutoFocusCallback(true, camera);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, messages.size());
        assertEquals(7, messages.get(0).what);
        Bitmap photo = (Bitmap) messages.get(0).obj;
        // The 64x40 JPEG comes back 40x64, turned for the back camera's 90 degree orientation.
        assertEquals(40, photo.getWidth());
        assertEquals(64, photo.getHeight());
    }

    @Test
    public void aPictureThatCantBeTakenDoesNotLockTheShutter() {
        open();
        TestCamera.picture = new byte[] {1};
        List<byte[]> pictures = new ArrayList<>();
        manager.stopPreview();
        // A picture requested while the preview is stopped is dropped. That must not block the
        // next request.
        manager.takePicture(null, null, (data, c) -> pictures.add(data));
        assertTrue(pictures.isEmpty());

        manager.startPreview();
        manager.takePicture(null, null, (data, c) -> pictures.add(data));
        assertEquals(1, pictures.size());
        // TestCamera stops the preview when it takes a picture, so a running preview here means
        // the manager restarted it.
        assertTrue(((ShadowCamera) Shadow.extract(camera)).isPreviewing());
    }

    @Test
    public void requestPhotoOnAFixedFocusCameraTakesThePhotoAtOnce() throws Exception {
        // A camera whose only focus mode is fixed can't focus. requestPhoto skips the focus wait,
        // and the message arrives after one idle of the main looper.
        TestCamera.parameters(camera).setSupportedFocusModes("fixed");
        open();
        assertFalse(manager.canFocus());
        TestCamera.picture = CardImages.jpeg(null);
        List<Message> messages = new ArrayList<>();
        manager.requestPhoto(new Handler(Looper.getMainLooper(), m -> messages.add(Message.obtain(m))), 9);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, messages.size());
        assertEquals(9, messages.get(0).what);
    }

    @Test
    public void aFocusPassPastTheTimeoutIsRestartedOnce() {
        open();
        manager.startAutoFocus();
        // Focus passes run on the manager's cameraThread. Setting that thread's timeout field to 0
        // puts the running pass past its deadline. The next 500 ms must then start exactly one
        // more pass, two in all.
        HandlerThread thread = ReflectionHelpers.getField(manager, "cameraThread");
        ShadowLooper looper = shadowOf(thread.getLooper());
        looper.idleFor(Duration.ofMillis(100));
        // the pass has now run past its deadline
        ReflectionHelpers.setField(thread, "timeout", 0L);
        looper.idleFor(Duration.ofMillis(500));
        assertEquals(2, TestCamera.focusPasses);
    }

    @Test
    public void aCameraThatFailsToOpenIsFreeForTheNextOpen() {
        // The manager from the setup is closed first so it holds no lock. A manager whose camera
        // fails to open must still leave the static cameraLock with one free permit.
        manager.closeDriver();
        TestCamera.inUse = true;
        new CameraManager(RuntimeEnvironment.getApplication(), null).closeDriver();
        assertEquals(1, ReflectionHelpers.<Semaphore>getStaticField(CameraManager.class, "cameraLock").availablePermits());
    }

    @Test
    public void aReopenedDriverStartsItsPreview() {
        open();
        manager.closeDriver();
        open();
        // The reopened camera is looked up again, because it is a new object and the preview must
        // run on it.
        assertTrue(((ShadowCamera) Shadow.extract(TestCamera.of(manager))).isPreviewing());
    }

    @Test
    public void aCameraErrorTakesThePictureInFlightAgainForItsCaller() {
        open();
        List<byte[]> pictures = new ArrayList<>();
        // TestCamera.picture is still null, so this picture stays in flight. A camera error then
        // takes it again, now with a picture, and the caller's callback gets it once.
        manager.takePicture(null, null, (data, c) -> pictures.add(data));
        TestCamera.picture = new byte[] {1};
        ReflectionHelpers.<Camera.ErrorCallback>getField(camera, "mErrorCallback").onError(Camera.CAMERA_ERROR_UNKNOWN, camera);
        assertEquals(1, pictures.size());
    }
}
