/*
 * Draws a scan-frame overlay above a camera preview: a translucent mask around a target rectangle,
 * green corner marks, optional full edges, a tip line below the frame, an optional status text
 * over the frame, and a shutter button to the right of it. Nothing is drawn until setMaskRect
 * supplies the frame, which also lays out the button and the text metrics, so it must run after
 * the view has a size. setLineFlag and drawWorkText update state and post a redraw, and a release
 * inside the shown button calls the TakePictureListener. All instances share one static button
 * bitmap.
 */
package com.valtavel.mocr.ui.idcard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.valtavel.mocr.ui.TakePictureListener;
import com.valtavel.mocr.util.IOUtils;

import java.io.InputStream;

/**
 * 绘制扫描线条 绘制蒙起来区域
 */
public class IdCardMaskView extends View {

    public final Paint paintMask;
    public final Paint paintButtonMask;
    public final Paint paintLine;
    public final Paint paintText;
    public final Paint paintWorkText;

    public int cornerColor = Color.GREEN;
    public int maskColor = Color.argb(0x80, 0, 0, 0);
    public int maskButtonNormalColor = Color.argb(0x80, 0x05, 0x00, 0x00);
    public int maskButtonTouchColor = Color.argb(0x40, 0xff, 0x00, 0x00);

    public int leftLine = 0;
    public int topLine = 0;
    public int rightLine = 0;
    public int bottomLine = 0;

    public Rect maskRect = null;
    public Rect rectButton;
    public String workText = "";
    public String tips = "请将证件正面置于此区域，并对齐扫描框边缘";
    public Paint.FontMetrics fontMetrics;

    /**
     * Loaded from the classpath by the first constructor; it stays null if loading fails, and each
     * later constructor tries again while it is null.
     */
    public static Bitmap bitmapCameraImage = null;
    public boolean showCampImageButton;
    public TakePictureListener takePictureListener;

    public IdCardMaskView(Context context) {
        super(context);

        paintMask = new Paint();
        paintMask.setColor(maskColor);

        paintButtonMask = new Paint();
        this.showCampImageButton = true;

        paintLine = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintLine.setColor(cornerColor);
        paintLine.setStrokeWidth(10F);
        paintLine.setAntiAlias(true);
        paintLine.setStrokeCap(Paint.Cap.SQUARE);

        paintText = new Paint();
        paintText.setTextSize(45f);
        paintText.setAntiAlias(true);
        paintText.setTextAlign(Paint.Align.CENTER);
        paintText.setColor(Color.WHITE);

        paintWorkText = new Paint();
        paintWorkText.setTextSize(70f);
        paintWorkText.setAntiAlias(true);
        paintWorkText.setTextAlign(Paint.Align.CENTER);
        paintWorkText.setColor(Color.RED);

        if (null == bitmapCameraImage) {
            bitmapCameraImage = loadBitmapCameraImage();
        }
    }

    public boolean isShowCampImageButton() {
        return this.showCampImageButton;
    }

    public void setShowCampImageButton(boolean showCampImageButton) {
        this.showCampImageButton = showCampImageButton;
    }

    public String getTips() {
        return this.tips;
    }

    public void setTips(String tips) {
        this.tips = tips;
    }

    /**
     * Returns null instead of throwing on any failure, including a missing resource; the stream is
     * passed to IOUtils.closeQuiet in every case.
     */
    private Bitmap loadBitmapCameraImage() {
        InputStream inputStream = null;

        try {
            inputStream = IdCardMaskView.class.getClassLoader().getResourceAsStream("com/valtavel/mocr/ui/camera.png");
            return BitmapFactory.decodeStream(inputStream);
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        } finally {
            IOUtils.closeQuiet(inputStream);
        }
    }

    /**
     * 设置边线标志并重绘视图
     */
    public void setLineFlag(int left, int top, int right, int bottom) {
        // Skipping unchanged flags avoids a redraw for each repeated call; postInvalidate lets
        // this be called from a non-UI thread.
        if (left == leftLine && top == topLine && right == rightLine && bottom == bottomLine) {
            return;
        }
        leftLine = left;
        topLine = top;
        rightLine = right;
        bottomLine = bottom;
        postInvalidate();
    }

    /**
     * 绘制边角线
     */
    public void drawCorner(Canvas canvas, Rect rect) {
        // Arms are a tenth of the frame height on both axes, e.g. a 300 px tall frame gets 30 px
        // arms at each corner.
        int cornerLength = rect.height() / 10;
        int cornerWidth = cornerLength;
        int left = rect.left;
        int top = rect.top;
        int right = rect.right;
        int bottom = rect.bottom;
        canvas.drawLine(left, top, left + cornerWidth, top, paintLine);
        canvas.drawLine(left, top, left, top + cornerLength, paintLine);

        canvas.drawLine(right, top, right - cornerWidth, top, paintLine);
        canvas.drawLine(right, top, right, top + cornerLength, paintLine);

        canvas.drawLine(left, bottom, left + cornerWidth, bottom, paintLine);
        canvas.drawLine(left, bottom, left, bottom - cornerLength, paintLine);

        canvas.drawLine(right, bottom, right - cornerWidth, bottom, paintLine);
        canvas.drawLine(right, bottom, right, bottom - cornerLength, paintLine);

        // A flag of exactly 1 turns that side into a full edge; any other value leaves only the
        // corner arms.
        if (leftLine == 1) {
            canvas.drawLine(left, top, left, bottom, paintLine);
        }
        if (rightLine == 1) {
            canvas.drawLine(right, top, right, bottom, paintLine);
        }
        if (topLine == 1) {
            canvas.drawLine(left, top, right, top, paintLine);
        }
        if (bottomLine == 1) {
            canvas.drawLine(left, bottom, right, bottom, paintLine);
        }
    }

    private boolean touchDownButton = false;

    public void drawMask(Canvas canvas, Rect frame) {
        int width = getWidth();
        int height = getHeight();
        // The four bands cover everything outside the frame; the right and bottom bands start one
        // pixel past frame.right and frame.bottom, so the frame's own edge column and row stay
        // unmasked.
        canvas.drawRect(0, 0, width, frame.top, paintMask);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paintMask);
        canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paintMask);
        canvas.drawRect(0, frame.bottom + 1, width, height, paintMask);

        // The button color follows touchDownButton, and onDraw later reuses this paint for the
        // work-text backdrop, so that backdrop takes the same color.
        paintButtonMask.setColor(touchDownButton ? this.maskButtonTouchColor : this.maskButtonNormalColor);

        if (showCampImageButton) {
            canvas.drawRect(rectButton, paintButtonMask);
        }
        // Without the camera image, the button is drawn as a plain rect.
        if (null == IdCardMaskView.bitmapCameraImage)
            return;

        Rect src = new Rect(0, 0, IdCardMaskView.bitmapCameraImage.getWidth(), IdCardMaskView.bitmapCameraImage.getHeight());
        // The image is scaled to the button width minus a 5 px margin on each side, keeping its
        // aspect ratio, and centered vertically; e.g. a 110 px wide button and a 64x48 image give
        // a 100x75 target.
        int btnBmpWidth = rectButton.width() - 10;
        int btnBmpHeight = (btnBmpWidth * IdCardMaskView.bitmapCameraImage.getHeight()) / (IdCardMaskView.bitmapCameraImage.getWidth());
        Rect dst = new Rect(rectButton.left + 5, rectButton.centerY() - btnBmpHeight / 2,
                rectButton.right - 5, rectButton.centerY() + btnBmpHeight / 2);
        if (showCampImageButton) {
            canvas.drawBitmap(IdCardMaskView.bitmapCameraImage, src, dst, this.paintButtonMask);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        boolean handled = false;
        // Cleared on every event, so the pressed color lasts only while the latest event is an
        // ACTION_DOWN inside the button.
        touchDownButton = false;

        // Touches inside the button are consumed even when the button is hidden, but only
        // ACTION_UP with the button shown takes a photo. Before setMaskRect there is no button.
        if (null != rectButton && rectButton.contains((int) event.getX(), (int) event.getY())) {
            handled = true;

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                touchDownButton = true;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                if (showCampImageButton) {
                    requestTakePhoto();
                }
            }

            postInvalidate();
        }

        if (handled) {
            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }

    private void requestTakePhoto() {
        if (null != this.takePictureListener) {
            this.takePictureListener.takePicture();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (null == maskRect) {
            return;
        }

        drawMask(canvas, maskRect);
        drawCorner(canvas, maskRect);

        // Tips are drawn only after setMaskRect has filled fontMetrics.
        if (null != tips && null != this.fontMetrics) {
            float textHeight = fontMetrics.bottom - fontMetrics.top;
            // The line starts half a text height below the frame and then moves halfway toward the
            // view bottom; e.g. height 1000, frame bottom 800 and text height 60 give 830, then
            // 915.
            float textY = maskRect.bottom + textHeight / 2;
            if (textY < getHeight()) {
                textY += (getHeight() - textY) / 2;
            }

            canvas.drawText(tips, maskRect.centerX(), textY, paintText);
        }

        // A non-empty workText dims the whole frame and prints the text in red at its center;
        // workText must not be null because length() is called on it.
        if (workText.length() > 0) {
            float textY = maskRect.centerY();
            canvas.drawRect(maskRect, this.paintButtonMask);
            canvas.drawText(workText, maskRect.centerX(), textY, paintWorkText);
        }
    }

    public void drawWorkText(String workText) {
        this.workText = workText;
        postInvalidate();
    }

    public Rect getMaskRect() {
        return maskRect;
    }

    /**
     * 根据maskRect绘制矫正的区域
     */
    public void setMaskRect(Rect maskRect) {
        this.maskRect = maskRect;
        // Uses the current view size, so the view must already be laid out. The button starts a
        // third of the way into the gap to the right of the frame and spans the full height; e.g.
        // width 1920 and frame right 1500 give a button from 1640 to 1920.
        int buttonWidth = getWidth() - maskRect.right;
        rectButton = new Rect(maskRect.right + buttonWidth / 3, 0, getWidth(), getHeight());
        fontMetrics = paintText.getFontMetrics();
        postInvalidate();
    }

    /**
     * 根据maskRect绘制矫正的区域
     */
    public void setMaskRect(Rect rect, float factor) {
        // The factor is applied twice, with truncation after each step, so the size scales by
        // about factor squared and the result stays centered on the input; e.g. 100x60 with 1.1
        // becomes 121x72, shifted left by 10 and up by 6.
        int w = (int) (rect.width() * factor);
        int h = (int) (rect.height() * factor);
        w = (int) (w * factor);
        h = (int) (h * factor);
        int dw = w - rect.width();
        int dh = h - rect.height();

        int x = rect.left - dw / 2;
        int y = rect.top - dh / 2;
        setMaskRect(new Rect(x, y, x + w, y + h));
    }


    public TakePictureListener getTakePictureListener() {
        return takePictureListener;
    }

    public void setTakePictureListener(TakePictureListener takePictureListener) {
        this.takePictureListener = takePictureListener;
    }
}
