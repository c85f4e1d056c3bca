/*
 * Robolectric tests that drive IdCardCaptureView through a shadowed camera. Setup marks external
 * storage as mounted, loads the ID-card engine, shows the view and opens the surface so the view
 * gets a camera. Preview frames are 1600x1200 NV21 images with card text placed at a given point,
 * and shutter presses are touches dispatched at the centre of the mask's button, with the picture
 * bytes taken from TestCamera.picture. The tests cover the found event and stopping the preview,
 * filtering by card side, continue-scan, saving the shutter picture, the toast for a picture
 * without a card, bytes that do not decode, camera release after a failed preview start, and a
 * hidden shutter. Teardown closes the surface and unloads every engine.
 */
package com.valtavel.mocr.ui.idcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;

import com.valtavel.mocr.CardImages;
import com.valtavel.mocr.EngineType;
import com.valtavel.mocr.FormType;
import com.valtavel.mocr.HexMOcr;
import com.valtavel.mocr.Licence;
import com.valtavel.mocr.TestCamera;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestCamera.class)
public class IdCardCaptureViewTest {
    private HexMOcr ocr;
    private IdCardCaptureView view;
    private Camera camera;
    private final List<IdCardFoundEvent> events = new ArrayList<>();

    @Before
    public void showView() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Licence.setExpired(false);
        // Frames below are 1600x1200, one of the installed preview sizes.
        TestCamera.install(1280, 720, 1600, 1200, 2048, 1536);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ocr = new HexMOcr(activity);
        assertEquals(0, ocr.loadEngine(EngineType.Engine_IdCard));

        view = new IdCardCaptureView(activity);
        view.addIdCardFoundEventListener(events::add);
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        TestCamera.surface(view, true);
        camera = TestCamera.ofView(view);
    }

    @After
    public void closeView() throws Exception {
        TestCamera.surface(view, false);
        ocr.unloadAllEngine();
        Licence.setExpired(null);
    }

    /** A frame with the card reaches the view only while the camera's preview runs. */
    private void frame(String card, int x, int y) {
        ShadowCamera shadow = Shadow.extract(camera);
        if (shadow.isPreviewing())
            shadow.invokePreviewCallback(CardImages.nv21(1600, 1200, 128, card, x, y));
    }

    private long vibrated() {
        Vibrator vibrator = (Vibrator) view.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        return shadowOf(vibrator).getMilliseconds();
    }

    private void touchShutter() {
        IdCardMaskView mask = (IdCardMaskView) view.getChildAt(1);
        Rect button = mask.rectButton;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the button centre make one press; rectButton is set only after the
        // mask has been laid out and drawn.
        mask.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, button.centerX(), button.centerY(), 0));
        mask.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, button.centerX(), button.centerY(), 0));
    }

    @Test
    public void aFrontCardInTheRectIsFoundAndStopsThePreview() {
        // Removing itself during the callback leaves the setup listener as the only one for any
        // later event.
        view.addIdCardFoundEventListener(new IdCardFoundListener() {
            @Override
            public void onIdCardFound(IdCardFoundEvent evt) {
                view.removeIdCardFoundEventListener(this);
            }
        });
        // At (400,600) the card lies inside the mask rect; at (100,100) in a later test it does
        // not.
        frame(CardImages.FRONT, 400, 600);
        assertEquals(1, events.size());
        IdCardInfo info = events.get(0).getOcrResult();
        assertEquals(FormType.IdCard2_Front, info.getFormType());
        assertEquals("张三", info.getCardInfo().get("姓名"));
        // Reads the private _previewing flag of the view's camera manager by reflection, so
        // renaming either field breaks this line.
        assertFalse(ReflectionHelpers.<Boolean>getField(ReflectionHelpers.getField(view, "cameraManager"), "_previewing"));
        assertEquals(200, vibrated());
    }

    @Test
    public void theFormTypeTurnsTheOtherSideAway() {
        view.setFormType(FormType.IdCard2_Back);
        // With the form type set to the back side, a front card gives no event and a back card
        // then does.
        frame(CardImages.FRONT, 400, 600);
        assertTrue(events.isEmpty());
        frame(CardImages.BACK, 400, 600);
        assertEquals(FormType.IdCard2_Back, events.get(0).getOcrResult().getFormType());
    }

    @Test
    public void aCardOutsideTheRectGivesNothing() {
        frame(CardImages.FRONT, 100, 100);
        assertTrue(events.isEmpty());
    }

    @Test
    public void continueScanKeepsThePreviewAndSkipsTheVibration() {
        // Setting continue-scan on the event keeps the preview running and skips the vibration, so
        // a second frame gives a second event.
        view.addIdCardFoundEventListener(evt -> evt.setContinueScan(true));
        frame(CardImages.FRONT, 400, 600);
        assertEquals(1, events.size());
        assertEquals(0, vibrated());
        frame(CardImages.BACK, 400, 600);
        assertEquals(FormType.IdCard2_Back, events.get(1).getOcrResult().getFormType());
    }

    @Test
    public void theShutterSavesAndReadsTheCardPicture() throws Exception {
        File saved = new File(view.getContext().getCacheDir(), "card.jpg");
        // The path must be accepted before the shutter press for the picture to be written there.
        assertTrue(ocr.setResultImgSavePath(EngineType.Engine_IdCard, saved.getPath()));
        TestCamera.picture = CardImages.jpeg(CardImages.FRONT);
        touchShutter();
        assertEquals(1, events.size());
        assertEquals(saved.getPath(), events.get(0).getResultImage());
        assertEquals(saved.getPath(), events.get(0).getOcrResult().getCardImage());
        // The saved file holds exactly as many bytes as the picture the camera returned.
        assertEquals(TestCamera.picture.length, saved.length());
        // After a shutter find, further preview frames give no event.
        frame(CardImages.FRONT, 400, 600);
        assertEquals(1, events.size());
    }

    @Test
    public void aPictureWithoutACardShowsTheToastAndRestartsThePreview() throws Exception {
        // A picture with no card gives no event and shows the toast; the second press still works,
        // so the preview was restarted.
        TestCamera.picture = CardImages.jpeg(null);
        touchShutter();
        assertTrue(events.isEmpty());
        assertEquals("未识别到身份证信息，请重新拍照！", ShadowToast.getTextOfLatestToast());

        TestCamera.picture = CardImages.jpeg(CardImages.BACK);
        touchShutter();
        assertEquals(FormType.IdCard2_Back, events.get(0).getOcrResult().getFormType());
    }

    @Test
    public void aPictureThatDoesNotDecodeIsStillRead() {
        // With invalid image data disallowed, decoding the raw card-text bytes fails, yet the card
        // is still read as the front side.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        TestCamera.picture = CardImages.FRONT.getBytes(StandardCharsets.UTF_8);
        touchShutter();
        assertEquals(FormType.IdCard2_Front, events.get(0).getOcrResult().getFormType());
    }

    @Test
    public void aPreviewThatFailsToStartStillReleasesTheCamera() {
        // Closes the setup surface, makes the next preview start fail, then reopens, so the camera
        // checked below is the one opened for the failing preview.
        TestCamera.surface(view, false);
        TestCamera.previewFails = true;
        TestCamera.surface(view, true);
        Camera opened = TestCamera.ofView(view);
        TestCamera.surface(view, false);
        assertTrue(((ShadowCamera) Shadow.extract(opened)).isReleased());
    }

    @Test
    public void aHiddenShutterTakesNoPicture() throws Exception {
        // With the shutter hidden, a press takes no picture: no event and no toast.
        view.setShowCampImageButton(false);
        TestCamera.picture = CardImages.jpeg(CardImages.FRONT);
        touchShutter();
        assertTrue(events.isEmpty());
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
