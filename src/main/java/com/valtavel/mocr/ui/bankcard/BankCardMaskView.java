/*
 * Draws the scan viewfinder over a camera preview. A translucent dark band covers everything
 * outside maskRect, and a pale outline with green corner marks frames the rect. Each edge whose
 * line flag is 1 gets a thicker, translucent green line, and the tips text sits below the rect.
 * Nothing is drawn until setMaskRect supplies the rect and captures the text font metrics.
 * setLineFlag and setMaskRect only store state and call postInvalidate, so onDraw picks up each
 * change on a later redraw.
 */
package com.valtavel.mocr.ui.bankcard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

/**
 * 扫描取景窗口，仅扫描该窗口内的内容
 */
final class BankCardMaskView extends View {
    // 四角标记颜色
    public int cornerColor = 0xFF00FF00;
    /**
     * These colours, like the stroke widths below, are read only in the constructor, so changing
     * them afterwards does not recolour the paints.
     */
    public int foundBoundColor = 0xA000FF00;
    public int maskColor = 0x80000000;

    /**
     * Edge flags in left, top, right, bottom order; drawCorner highlights an edge only when its
     * flag equals exactly 1, so any other value leaves that edge plain.
     */
    private int leftLine = 0;
    private int topLine = 0;
    private int rightLine = 0;
    private int bottomLine = 0;

    private final Paint paintMask;
    private final Paint paintLine;
    private final Paint paintFoundBoundLine;
    private final Paint paintBoundLine;
    private final Paint paintText;

    // 四角标记线宽
    private float cornerStrokeWidth = 10;
    private float foundBoundStrokeWidth = 10;

    private Paint.FontMetrics fontMetrics;
    private Rect maskRect = null;

    private String tips = "请将银行卡正面置于此区域，并对齐扫描框边缘";

    public BankCardMaskView(Context context) {
        super(context);
        paintMask = new Paint();
        paintMask.setColor(maskColor);

        paintLine = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintLine.setColor(cornerColor);
        paintLine.setStrokeWidth(cornerStrokeWidth);
        paintLine.setAntiAlias(true);
        paintLine.setStrokeCap(Paint.Cap.SQUARE);

        paintFoundBoundLine = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintFoundBoundLine.setColor(foundBoundColor);
        paintFoundBoundLine.setStrokeWidth(foundBoundStrokeWidth);
        paintFoundBoundLine.setAntiAlias(true);

        paintBoundLine = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintBoundLine.setColor(0x80FFFFFF);
        paintBoundLine.setStrokeWidth(cornerStrokeWidth);
        paintBoundLine.setAntiAlias(true);
        paintBoundLine.setStyle(Paint.Style.STROKE);

        paintText = new Paint();
        paintText.setTextSize(45f);
        paintText.setAntiAlias(true);
        paintText.setTextAlign(Paint.Align.CENTER);
        paintText.setColor(Color.WHITE);
    }

    /**
     * Returns early when all four flags are unchanged, so calling this for every preview frame
     * schedules a redraw only when an edge changes; postInvalidate lets the call come from a
     * non-UI thread.
     */
    public void setLineFlag(int left, int top, int right, int bottom) {
        if (left == leftLine && top == topLine && right == rightLine && bottom == bottomLine)
            return;
        leftLine = left;
        topLine = top;
        rightLine = right;
        bottomLine = bottom;
        postInvalidate();
    }

    private void drawCorner(Canvas canvas, Rect maskRect) {
        // Corner arms are a tenth of the rect height, e.g. a 600 px tall rect gets 60 px arms
        // running along both sides of every corner.
        int cornerLength = maskRect.height() / 10;
        int w = cornerLength;
        int h = cornerLength;
        int left = maskRect.left;
        int top = maskRect.top;
        int right = maskRect.right;
        int bottom = maskRect.bottom;
        canvas.drawRect(maskRect, paintBoundLine);
        canvas.drawLine(left, top, left + w, top, paintLine);
        canvas.drawLine(left, top, left, top + h, paintLine);
        canvas.drawLine(right, top, right - w, top, paintLine);
        canvas.drawLine(right, top, right, top + h, paintLine);
        canvas.drawLine(left, bottom, left + w, bottom, paintLine);
        canvas.drawLine(left, bottom, left, bottom - h, paintLine);
        canvas.drawLine(right, bottom, right - w, bottom, paintLine);
        canvas.drawLine(right, bottom, right, bottom - h, paintLine);

        if (leftLine == 1) {
            canvas.drawLine(left, top, left, bottom, paintFoundBoundLine);
        }
        if (rightLine == 1) {
            canvas.drawLine(right, top, right, bottom, paintFoundBoundLine);
        }
        if (topLine == 1) {
            canvas.drawLine(left, top, right, top, paintFoundBoundLine);
        }
        if (bottomLine == 1) {
            canvas.drawLine(left, bottom, right, bottom, paintFoundBoundLine);
        }
    }

    private void drawMask(Canvas canvas, Rect maskRect) {
        int w = getWidth();
        int h = getHeight();
        // The four bands tile the area outside maskRect without overlap: full-width strips above
        // and below, and side strips limited to the rect's own rows.
        canvas.drawRect(0, 0, w, maskRect.top, paintMask);
        canvas.drawRect(0, maskRect.top, maskRect.left, maskRect.bottom, paintMask);
        canvas.drawRect(maskRect.right, maskRect.top, w, maskRect.bottom, paintMask);
        canvas.drawRect(0, maskRect.bottom, w, h, paintMask);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (null == maskRect)
            return;

        drawMask(canvas, maskRect);
        drawCorner(canvas, maskRect);

        // fontMetrics stays null until setMaskRect runs, so the tip is skipped in that case or
        // when tips is null, while the mask and corners are still drawn.
        if (null == tips || null == fontMetrics)
            return;

        // The baseline starts half a text height below the rect, then moves halfway toward the
        // view bottom; with the rect bottom at 1200, a 50 px text height and a 1920 px tall view,
        // 1225 becomes 1572.5.
        float top = maskRect.bottom;
        float height = fontMetrics.bottom - fontMetrics.top;
        top += height / 2;

        if(top<getHeight()){
            top +=(getHeight()-top)/2;
        }

        canvas.drawText(tips, maskRect.centerX(), top, paintText);
    }

    public Rect getMaskRect() {
        return maskRect;
    }

    public void setMaskRect(Rect maskRect) {
        this.maskRect = maskRect;
        fontMetrics = paintText.getFontMetrics();
        postInvalidate();
    }

    public void setMaskRect(Rect maskRect, float zoomScale) {
        // zoomScale is applied twice to each side, so the growth is its square. A 1000x600 rect at
        // (100,200) with 1.01 becomes 1010 then 1020 wide and 606 then 612 tall, and is shifted by
        // half the growth to stay centred, giving (90,194,1110,806).
        int newWidth = (int) (maskRect.width() * zoomScale);
        int newHeight = (int) (maskRect.height() * zoomScale);
        newWidth = (int) (newWidth * zoomScale);
        newHeight = (int) (newHeight * zoomScale);

        int offWidth = newWidth - maskRect.width();
        int offHeight = newHeight - maskRect.height();

        int x = maskRect.left - offWidth / 2;
        int y = maskRect.top - offHeight / 2;

        setMaskRect(new Rect(x, y, x + newWidth, y + newHeight));
    }
}
