/*
 * Draws a scanning overlay over a camera preview. Once a window rectangle is given through
 * setMaskRect, onDraw dims everything outside it, outlines it, draws a highlighted line over each
 * edge whose found flag is set, puts L-shaped marks on its corners and centres a tip text below
 * it. The paints are built once in init from the color, width and text size fields, so the
 * matching setters change only the stored values, not what is drawn. setLineBorderFlag is the only
 * setter that asks for a redraw, through postInvalidate, and it skips the redraw when no flag
 * changed.
 */
package com.valtavel.mocr.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * 扫描覆盖视图
 *
 */
public class MaskFinderView extends View
{
    /*
    extends View，带有一个参数的默认构造函数，在Java中使用new关键字调用该构造函数时使用。
*/
    public MaskFinderView(Context context)
    {
        super(context);
        // Field initializers have already run after super, so init sees the default colors, stroke
        // width and text size declared below.
        init();
    }

    /*
    extends View，带有两个参数的默认构造函数，在可视化编辑器中或者在布局文件layout中使用该控件时系统调用该构造函数，当有样式的时候使用。
    */
    public MaskFinderView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    /*
    extends View，带有三个参数的默认构造函数，在可视化编辑器中或者在布局文件layout中使用该控件时系统调用该构造函数，当有样式的时候使用。
    */
    public MaskFinderView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * 是否画左边框线
     */
    protected boolean leftBorderLine = false;
    /**
     * 是否画上边框线
     */
    protected boolean topBorderLine = false;
    /**
     * 是否画右边框线
     */
    protected boolean rightBorderLine = false;
    /**
     * 是否画下边框线
     */
    protected boolean bottomBorderLine = false;
    /**
     * Fills the four dimmed bands around maskRect; only its color is set.
     */
    protected Paint paintMask;
    /**
     * 边角线画笔
     */
    protected Paint paintCornerLine;
    /**
     * Overdraws an edge of the plain outline in the found color when that edge's flag is true.
     */
    protected Paint paintFoundBorderLine;
    protected Paint paintBorderLine;
    /**
     * 提示文字画笔
     */
    protected Paint paintText;

    /**
     * 边角线颜色
     */
    protected int colorCorner = 0xff00ff00;
    /**
     * 找到的边框线颜色
     */
    protected int colorFoundBorder = 0xA000FF00;
    /**
     * 边框线颜色
     */
    protected int colorBorder = 0x80FFFFFF;
    /**
     * 边线外的蒙版颜色
     */
    protected int colorMask = 0x80000000;

    /**
     * Stroke width in pixels shared by the corner, found-edge and outline paints; it is read only
     * in init.
     */
    protected float lineStrokeWidth = 10;
    /**
     * Window in this view's own pixel coordinates; while it is null, onDraw draws nothing beyond
     * the base View.
     */
    protected Rect maskRect = null;
    /**
     * 提示文字
     */
    protected String tips = "请将银行卡正面置于此区域，并对齐扫描框边缘";
    /*
    边角线边长，大于1表示像素值，其他是按maskView占用的比例
    */
    protected float cornerLength = 0.1f;
    /**
     * Read only in init, so changing it later leaves paintText's size as it was.
     */
    protected float tipsTextSize = 40;

    /**
     * 图像初始化
     */
    protected void init()
    {
        // 实例化画笔
        paintMask = new Paint();
        paintMask.setColor(colorMask);

        paintCornerLine = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintCornerLine.setColor(colorCorner);
        // With the SQUARE cap set below, each corner line reaches half the stroke (5 pixels at
        // width 10) past its endpoints, so the two arms of a corner meet without a notch.
        paintCornerLine.setStrokeWidth(lineStrokeWidth);
        //抗锯齿
        paintCornerLine.setAntiAlias(true);
        //结尾方形格式
        paintCornerLine.setStrokeCap(Paint.Cap.SQUARE);

        paintFoundBorderLine = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintFoundBorderLine.setColor(colorFoundBorder);
        paintFoundBorderLine.setStrokeWidth(lineStrokeWidth);
        paintFoundBorderLine.setAntiAlias(true);

        paintBorderLine = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintBorderLine.setColor(colorBorder);
        paintBorderLine.setStrokeWidth(lineStrokeWidth);
        paintBorderLine.setAntiAlias(true);
        //设置为空心长方形样式
        paintBorderLine.setStyle(Paint.Style.STROKE);

        paintText = new Paint();
		paintText.setTextSize(tipsTextSize);
		paintText.setAntiAlias(true);
		// CENTER alignment makes the x passed to drawText the middle of the text, which is why
		// drawTextTips passes maskRect.centerX().
		paintText.setTextAlign(Paint.Align.CENTER);
		paintText.setColor(Color.WHITE);
    }

    /**
     * 设置找边状态
     *
     * @param left
     * @param top
     * @param right
     * @param bottom
     */
    public void setLineBorderFlag(boolean left, boolean top, boolean right, boolean bottom)
    {
        // Returning when all four flags already match avoids posting a redraw for every processed
        // frame that finds the same edges.
        if (left == leftBorderLine && top == topBorderLine && right == rightBorderLine && bottom == bottomBorderLine)
            return;
        leftBorderLine = left;
        topBorderLine = top;
        rightBorderLine = right;
        bottomBorderLine = bottom;
        postInvalidate();//用于在非UI线程中请求刷新界面.
    }

    //获取左边状态
    public boolean isLeftBorderLine() {
        return leftBorderLine;
    }
    //获取上边状态
    public boolean isTopBorderLine() {
        return topBorderLine;
    }
    //获取右边状态
    public boolean isRightBorderLine() {
        return rightBorderLine;
    }
    //获取下边状态
    public boolean isBottomBorderLine() {
        return bottomBorderLine;
    }

    //提示文字大小
    public float getTipsTextSize() {
        return  tipsTextSize;
    }

    //设置提示文字大小
    public void setTipsTextSize(float tipsTextSize) {
        // Stores the size only; to change drawn text, set it on getPaintText().
        this.tipsTextSize = tipsTextSize;
    }

    //设置左边框线状态
    public void setLeftBorderLine(boolean leftBorderLine) {
        // These single-edge setters do not invalidate, so the change appears only at the next
        // redraw requested elsewhere.
        this.leftBorderLine = leftBorderLine;
    }

    //设置上边框线状态
    public void setTopBorderLine(boolean topBorderLine) {
        this.topBorderLine = topBorderLine;
    }

    //设置右边框线状态
    public void setRightBorderLine(boolean rightBorderLine) {
        this.rightBorderLine = rightBorderLine;
    }

    //设置下边框线状态
    public void setBottomBorderLine(boolean bottomBorderLine) {
        this.bottomBorderLine = bottomBorderLine;
    }

    public Paint getPaintMask() {
        return paintMask;
    }

    public void setPaintMask(Paint paintMask) {
        this.paintMask = paintMask;
    }

    public Paint getPaintCornerLine() {
        return paintCornerLine;
    }

    public void setPaintCornerLine(Paint paintCornerLine) {
        this.paintCornerLine = paintCornerLine;
    }

    public Paint getPaintFoundBorderLine() {
        return paintFoundBorderLine;
    }

    public void setPaintFoundBorderLine(Paint paintFoundBorderLine) {
        this.paintFoundBorderLine = paintFoundBorderLine;
    }

    public Paint getPaintBorderLine() {
        return paintBorderLine;
    }

    public void setPaintBorderLine(Paint paintBorderLine) {
        this.paintBorderLine = paintBorderLine;
    }

    public Paint getPaintText() {
        return paintText;
    }

    public void setPaintText(Paint paintText) {
        this.paintText = paintText;
    }

    public int getColorCorner() {
        return colorCorner;
    }

    /**
     * Like the other color setters, this only stores the value; a drawn color changes through the
     * Paint itself, for example getPaintCornerLine().setColor(...).
     */
    public void setColorCorner(int colorCorner) {
        this.colorCorner = colorCorner;
    }

    public int getColorFoundBorder() {
        return colorFoundBorder;
    }

    public void setColorFoundBorder(int colorFoundBorder) {
        this.colorFoundBorder = colorFoundBorder;
    }

    public int getColorBorder() {
        return colorBorder;
    }

    public void setColorBorder(int colorBorder) {
        this.colorBorder = colorBorder;
    }

    public int getColorMask() {
        return colorMask;
    }

    public void setColorMask(int colorMask) {
        this.colorMask = colorMask;
    }

    public float getLineStrokeWidth() {
        return lineStrokeWidth;
    }

    public void setLineStrokeWidth(float lineStrokeWidth) {
        this.lineStrokeWidth = lineStrokeWidth;
    }

    public Rect getMaskRect() {
        return maskRect;
    }

    /**
     * The Rect is kept by reference and used from the next onDraw; this call does not request a
     * redraw itself.
     */
    public void setMaskRect(Rect maskRect) {
        this.maskRect = maskRect;
    }

    public String getTips() {
        return tips;
    }

    public void setTips(String tips) {
        this.tips = tips;
    }

    public float getCornerLength() {
        return cornerLength;
    }

    /**
     * Values above 1 are pixels; values up to 1 are a fraction of maskRect's height (see
     * drawCorner).
     */
    public void setCornerLength(float cornerLength) {
        this.cornerLength = cornerLength;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if (null == maskRect)//如果没有覆盖直接退出
            return;

        // The order sets the layering: mask first, then the outline and found edges, then the
        // corner marks, with the text on top.
        drawMask(canvas);
        drawBorder(canvas);
        drawCorner(canvas);
        drawTextTips(canvas);
    }

    /**
     * 绘制画布蒙版
     *
     * @param canvas
     */
    protected void drawMask(Canvas canvas)
    {
        //绘制扫描框以外的全屏蒙版
        int width = getWidth();
        int height = getHeight();
        //canvas.drawRect(left,top,right,bottom,paint)按照设置的坐标来画一个长方形
        canvas.drawRect(0, 0, width, maskRect.top, paintMask);//绘制扫描框上方区域
        canvas.drawRect(0, maskRect.top, maskRect.left, maskRect.bottom, paintMask);//绘制扫描框左侧区域
        canvas.drawRect(maskRect.right, maskRect.top, width, maskRect.bottom, paintMask);//绘制扫描框右侧区域
        canvas.drawRect(0, maskRect.bottom, width, height, paintMask);//绘制扫描框下方区域
    }

    /**
     * 绘制边角，图像四角的直线
     *
     * @param canvas
     */
    protected void drawCorner(Canvas canvas)
    {
        //获取边角线绘制的长度
        int h = getCornerLength() > 1 ? (int) getCornerLength() : (int) (maskRect.height() * getCornerLength());
        // Both arms use the height-derived length, so the marks stay square on a wide window.
        int w = h;

        int l = maskRect.left;//取出扫描框左边角坐标
        int t = maskRect.top;//取出扫描框顶边角坐标
        int r = maskRect.right;//取出扫描框右边角坐标
        int b = maskRect.bottom;//取出扫描框底边角坐标
        //画四个角
        canvas.drawLine(l, t, l + w, t, paintCornerLine);
        canvas.drawLine(l, t, l, t + h, paintCornerLine);

        canvas.drawLine(r, t, r - w, t, paintCornerLine);
        canvas.drawLine(r, t, r, t + h, paintCornerLine);

        canvas.drawLine(l, b, l + w, b, paintCornerLine);
        canvas.drawLine(l, b, l, b - h, paintCornerLine);

        canvas.drawLine(r, b, r - w, b, paintCornerLine);
        canvas.drawLine(r, b, r, b - h, paintCornerLine);

    }

    /**
     * 绘制边框
     *
     * @param canvas
     */
    protected void drawBorder(Canvas canvas)
    {
        //canvas.drawRect(left,top,right,bottom,paint)按照设置的坐标来画一个长方形
        canvas.drawRect(maskRect, paintBorderLine);

        int l = maskRect.left;//扫描框左侧坐标赋值
        int t = maskRect.top;//扫描框顶部坐标赋值
        int r = maskRect.right;//扫描框右侧坐标赋值
        int b = maskRect.bottom;//扫描框底部坐标赋值

        // Found edges are drawn after the plain outline, so they cover it with
        // paintFoundBorderLine.
        if (leftBorderLine)//扫描框左侧状态
            canvas.drawLine(l, t, l, b, paintFoundBorderLine);//绘制从左上角到左下角的线段

        if (rightBorderLine)//扫描框右侧状态
            canvas.drawLine(r, t, r, b, paintFoundBorderLine);//绘制从右上角到右下角的线段

        if (topBorderLine)//扫描框上部状态
            canvas.drawLine(l, t, r, t, paintFoundBorderLine);//绘制从左上角到右上角的线段

        if (bottomBorderLine)//扫描框下部状态
            canvas.drawLine(l, b, r, b, paintFoundBorderLine);//绘制从左下角到右下角的线段

    }

    /**
     * 绘制提示文字
     *
     * @param canvas
     */
    protected void drawTextTips(Canvas canvas)
    {
        // Null or empty tips draw nothing.
        if (null == tips || tips.length() == 0)
            return;

        Paint.FontMetrics fontMetrics = paintText.getFontMetrics();
        //获取文字高度
        float fontHeight = fontMetrics.bottom - fontMetrics.top;//fontMetrics.bottom-取出字底部 ，fontMetrics.top-取出字顶部
        //计算文字显示的位置
        float textBaseY = maskRect.bottom + fontHeight / 2;

        //计算剩余屏幕显示区域
        if(textBaseY < getHeight())
            textBaseY += (getHeight() - textBaseY ) / 2;


        canvas.drawText(tips, maskRect.centerX(), textBaseY, paintText);
    }
}
