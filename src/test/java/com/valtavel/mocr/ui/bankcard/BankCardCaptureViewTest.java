/*
 * Robolectric tests that drive BankCardCaptureView through a shadowed camera. Setup loads the
 * bank-card engine, shows the view in an activity, runs the main looper so the view lays out, and
 * opens the surface so TestCamera hands the view a camera. Each test frame is a synthetic 1280x960
 * NV21 image with a bright card region and the card text written into it, sent through the camera
 * shadow's preview callback only while the preview runs. The tests check how the mask rect maps
 * from the OCR rect, the found event and its side effects, the border flag for each side, stop and
 * restart, and prefix lookup of card info. Teardown closes the surface, unloads the engine and
 * clears the licence override.
 */
package com.valtavel.mocr.ui.bankcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.os.Vibrator;

import com.valtavel.mocr.CardImages;
import com.valtavel.mocr.EngineType;
import com.valtavel.mocr.HexMOcr;
import com.valtavel.mocr.Licence;
import com.valtavel.mocr.TestCamera;
import com.valtavel.mocr.engine.Engine;
import com.valtavel.mocr.ui.MaskFinderView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestCamera.class)
public class BankCardCaptureViewTest {
    // the OCR rect that the view gives the engine for the chosen 1280x960 preview
    private static final Rect OCR = new Rect(183, 192, 1097, 768);
    /**
     * Text copied into every frame; the tests expect the digits after cardno= to come back as the
     * card number.
     */
    private static final String CARD = "CARD\ncardno=6222021234567890123\n";

    private HexMOcr ocr;
    private BankCardCaptureView view;
    private MaskFinderView mask;
    private Camera camera;
    /**
     * Collects every found event through the listener added in setup; listeners that a test adds
     * run alongside it.
     */
    private final List<BankCardFoundEvent> events = new ArrayList<>();

    @Before
    public void showView() throws Exception {
        Licence.setExpired(false);
        // Installs three preview sizes; the view is expected to pick 1280x960, which the OCR rect
        // and the frames are built for.
        TestCamera.install(640, 480, 1280, 960, 1920, 1080);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ocr = new HexMOcr(activity);
        assertEquals(0, ocr.loadEngine(EngineType.Engine_BankCard));
        assertTrue(Engine.getBankCardEngine().isLoaded());

        view = new BankCardCaptureView(activity);
        view.addBankCardFoundEventListener(events::add);
        activity.setContentView(view);
        // Runs pending main-thread work so the view is laid out before its mask child and the
        // mask's size are read.
        shadowOf(Looper.getMainLooper()).idle();
        // Child 1 of the view is the mask finder, whose rect and border flags the tests inspect.
        mask = (MaskFinderView) view.getChildAt(1);
        TestCamera.surface(view, true);
        camera = TestCamera.ofView(view);
    }

    @After
    public void closeView() throws Exception {
        TestCamera.surface(view, false);
        ocr.unloadEngine(EngineType.Engine_BankCard);
        assertFalse(Engine.getBankCardEngine().isLoaded());
        // Null clears the override set in setup, so later tests do not inherit it.
        Licence.setExpired(null);
    }

    /**
     * A 1280x960 frame, dark but for a bright card over the rect, carrying the card text. It reaches
     * the view only while the camera's preview runs.
     */
    private void frame(Rect card) {
        // The whole luminance plane starts at 20; only its first 1280*960 bytes are then
        // brightened to 200, row by row, across the card's columns.
        byte[] frame = CardImages.nv21(1280, 960, 20, null, 0, 0);
        for (int y = card.top; y < card.bottom; y++)
            java.util.Arrays.fill(frame, y * 1280 + card.left, y * 1280 + card.right, (byte) 200);
        // The trailing NUL ends the text, which goes in at row 400, column 300, inside the OCR
        // rect (columns 183..1097, rows 192..768).
        byte[] text = (CARD + "\0").getBytes();
        System.arraycopy(text, 0, frame, 400 * 1280 + 300, text.length);
        ShadowCamera shadow = Shadow.extract(camera);
        // When the preview has stopped the frame is dropped, which is how the tests see that a
        // find or a stop halted it.
        if (shadow.isPreviewing())
            shadow.invokePreviewCallback(frame);
    }

    @Test
    public void aCardFillingTheRectIsReadFromEveryOtherFrame() {
        // The mask rect scales the OCR margins by the view size, e.g. a 720-pixel-wide mask gives
        // left (int)(183f/1280*720)=102 and right 720-102=618; mirroring works because OCR is
        // symmetric (1097=1280-183, 768=960-192).
        assertEquals(new Rect((int) (183f / 1280 * mask.getWidth()), (int) (192f / 960 * mask.getHeight()),
                mask.getWidth() - (int) (183f / 1280 * mask.getWidth()), mask.getHeight() - (int) (192f / 960 * mask.getHeight())),
                mask.getMaskRect());
        view.startReadBankCard();
        frame(OCR);
        // The first frame yields no event; only the second one does.
        assertTrue(events.isEmpty());
        frame(OCR);

        assertEquals(1, events.size());
        BankCardInfo info = events.get(0).getOcrResult();
        assertEquals("6222021234567890123", info.getCardNo());
        assertEquals("中国工商银行", info.getBankName());
        assertEquals(400, events.get(0).getResultImage().getWidth());
        assertEquals(80, events.get(0).getResultImage().getHeight());
        assertTrue(mask.isLeftBorderLine() && mask.isTopBorderLine() && mask.isRightBorderLine() && mask.isBottomBorderLine());
        // After a find the preview is stopped and the device vibrates for 200 ms.
        assertFalse(((ShadowCamera) Shadow.extract(camera)).isPreviewing());
        Vibrator vibrator = (Vibrator) view.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(200, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void readingAgainAfterAFoundCardRestartsThePreview() {
        List<BankCardFoundEvent> once = new ArrayList<>();
        // This listener removes itself inside its own callback, so it hears only the first find
        // while the setup listener keeps receiving events.
        view.addBankCardFoundEventListener(new BankCardFoundListener() {
            @Override
            public void onBankCardFound(BankCardFoundEvent evt) {
                once.add(evt);
                view.removeBankCardFoundEventListener(this);
            }
        });
        view.startReadBankCard();
        frame(OCR);
        frame(OCR);
        assertEquals(1, events.size());

        // Calling start again restarts the preview, so two more frames give a second event.
        view.startReadBankCard();
        frame(OCR);
        frame(OCR);
        assertEquals(2, events.size());
        assertEquals(1, once.size());
    }

    @Test
    public void aCardOffOneSideLeavesThatSideUnlit() {
        view.startReadBankCard();
        // The card runs from x=0, past the left edge of the OCR rect, so only the left border
        // stays unlit and nothing is reported.
        frame(new Rect(0, OCR.top, OCR.right, OCR.bottom));
        frame(new Rect(0, OCR.top, OCR.right, OCR.bottom));
        assertTrue(events.isEmpty());
        assertFalse(mask.isLeftBorderLine());
        assertTrue(mask.isTopBorderLine() && mask.isRightBorderLine() && mask.isBottomBorderLine());
    }

    @Test
    public void noFrameIsReadAfterStop() {
        view.startReadBankCard();
        // Once reading has stopped, frames give neither an event nor a lit border.
        view.stopReadBankCard();
        frame(OCR);
        frame(OCR);
        assertTrue(events.isEmpty());
        assertFalse(mask.isTopBorderLine());
    }

    @Test
    public void cardInfoComesFromTheNumberPrefix() {
        // Card info is looked up from the number's prefix, with spaces in the number allowed; an
        // unknown prefix gives empty strings rather than null.
        BankCardInfo info = Engine.getBankCardEngine().getCardInfo("6228 4800 1234 5678");
        assertEquals("中国农业银行", info.getBankName());
        assertEquals("01030000", info.getBankCode());
        assertEquals("金穗通宝卡", info.getCardName());
        assertEquals("借记卡", info.getCardType());

        info = Engine.getBankCardEngine().getCardInfo("9999000011112222");
        assertEquals("", info.getBankName());
        assertEquals("", info.getCardType());
    }
}
