/*
 * Robolectric tests that lay out the two mask views at fixed sizes, draw each onto a bitmap-backed
 * canvas and check the rect, line, text and bitmap calls that the canvas shadow records. The draw
 * helper renders a view that has already been laid out and returns that shadow. The third test
 * also covers a touch made before any mask rect is set, and drawing while the static camera image
 * is null.
 */
package com.valtavel.mocr.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.valtavel.mocr.ui.idcard.IdCardMaskView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
public class MaskViewsTest {
    private ShadowCanvas draw(View view) {
        // The bitmap takes the view's laid-out size, so layout must run before draw, because width
        // and height are zero until then.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        ShadowCanvas shadow = Shadow.extract(canvas);
        return shadow;
    }

    @Test
    public void maskFinderDrawsTheMaskBorderFoundSideCornersAndTips() {
        MaskFinderView view = new MaskFinderView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 400, 600);
        view.setMaskRect(new Rect(50, 100, 350, 300));
        view.setLineBorderFlag(true, false, false, false);
        ShadowCanvas canvas = draw(view);

        // Rect 0 ends at y=100, the top of the mask rect, and uses the mask colour; rect 4 uses
        // the border colour.
        assertEquals(5, canvas.getRectPaintHistoryCount());
        assertEquals(100f, canvas.getDrawnRect(0).rect.bottom, 0);
        assertEquals(view.getColorMask(), canvas.getDrawnRect(0).paint.getColor());
        assertEquals(view.getColorBorder(), canvas.getDrawnRect(4).paint.getColor());
        // Only the first side flag is set, so one line is expected in the found-side colour, plus
        // eight more lines that the test name ties to the corners.
        assertEquals(1 + 8, canvas.getLinePaintHistoryCount());
        assertEquals(view.getColorFoundBorder(), canvas.getDrawnLine(0).paint.getColor());
        // The found line starts at x=50, the left edge of the mask rect.
        assertEquals(50f, canvas.getDrawnLine(0).startX, 0);
        assertEquals(view.getTips(), canvas.getDrawnTextEvent(0).text);
    }

    @Test
    public void idCardMaskDrawsTheShutterButtonAndWorkText() {
        IdCardMaskView view = new IdCardMaskView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 600, 400);
        view.setMaskRect(new Rect(50, 50, 400, 350));
        view.drawWorkText("working");
        ShadowCanvas canvas = draw(view);

        // With a 600x400 layout, the button is a full-height strip on the right, from x=466 to the
        // 600 edge.
        assertEquals(new Rect(466, 0, 600, 400), view.rectButton);
        assertEquals(6, canvas.getRectPaintHistoryCount());
        // The camera image is drawn inside the button strip, 5 px right of its left edge.
        assertTrue(canvas.getDescription().contains("Bitmap at (471,154)"));
        assertEquals(2, canvas.getTextHistoryCount());
        // The work text is the second text drawn, after one earlier text.
        assertEquals("working", canvas.getDrawnTextEvent(1).text);
    }

    @Test
    public void idCardMaskWithoutItsRectOrCameraImage() {
        IdCardMaskView view = new IdCardMaskView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 600, 400);
        // Before a mask rect is set, an up-touch at (500,200), a point inside where the button
        // strip would be, is not consumed.
        assertFalse(view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 500, 200, 0)));

        // The camera image is a static field, so clearing it here applies to every IdCardMaskView
        // in the process; with it null, one rect fewer is drawn and no bitmap appears.
        IdCardMaskView.bitmapCameraImage = null;
        view.setMaskRect(new Rect(50, 50, 400, 350));
        ShadowCanvas canvas = draw(view);
        assertEquals(5, canvas.getRectPaintHistoryCount());
        assertFalse(canvas.getDescription().contains("Bitmap at"));
    }
}
