/*
 * Event handed to IdCardFoundListener for one recognised ID card, carrying the parsed info and the
 * engine's OCR result. A listener sets continueScan to keep the preview running. getCardImageData
 * crops the source frame to JPEG on its first call and caches the bytes for later calls.
 */
package com.valtavel.mocr.ui.idcard;

import android.annotation.TargetApi;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Build;

import com.valtavel.mocr.ui.CameraImageData;

import java.io.ByteArrayOutputStream;
import java.util.EventObject;

public class IdCardFoundEvent extends EventObject {
    private boolean continueScan = false;

    private IdCardInfo idCardInfo;
    private IdCardOcrInfo ocrInfo;
    private byte[] cardImageJpgData;
    private Rect ocrRect;

    public IdCardFoundEvent(Object source, IdCardInfo idCardInfo, IdCardOcrInfo ocrInfo) {
        super(source);

        this.ocrInfo = ocrInfo;
        this.idCardInfo = idCardInfo;
    }

    public IdCardInfo getOcrResult() {
        return this.idCardInfo;
    }

    public String getResultImage() {
        return ocrInfo.getResultImage();
    }

    /**
     * Public settings for getCardImageData; changing them after the first call has no effect
     * because the JPEG is cached.
     */
    public int jpegQuality = 75;
    public int expandSize = 65;

    @TargetApi(Build.VERSION_CODES.FROYO)
    public byte[] getCardImageData() {
        if (null != this.cardImageJpgData)
            return this.cardImageJpgData;

        CameraImageData im = this.ocrInfo.rawImage;
        if (null == im || null == im.data)
            return null;

        // Without a rect from setOcrRect, one is derived from the frame: 20% to 85% of the width,
        // about 0.41 of the width tall and centred vertically; a 1600x1200 frame gives (320, 271,
        // 1360, 928).
        if (null == ocrRect) {
            int x = (int) (im.width * 0.2);
            int y = (int) (im.height - 0.41004673 * im.width) / 2;
            int x2 = (int) (im.width * 0.85);
            int y2 = (int) (im.height + 0.41004673 * im.width) / 2;
            ocrRect = new Rect(x, y, x2, y2);
        }

        // The bytes are read as NV21 at im.width by im.height.
        YuvImage image = new YuvImage(im.data, ImageFormat.NV21, im.width, im.height, null);
        ByteArrayOutputStream ms = new ByteArrayOutputStream();
        // getOcrRect returns the held Rect itself, so the growth below changes ocrRect, including
        // a Rect passed to setOcrRect. Each side grows by expandSize and is clamped to the frame,
        // so the 1600x1200 example becomes (255, 206, 1425, 993).
        Rect rc = this.getOcrRect();
        rc.offset(-expandSize, -expandSize);
        rc.right += expandSize * 2;
        rc.bottom += expandSize * 2;

        if (rc.left < 0)
            rc.left = 0;
        if (rc.top < 0)
            rc.top = 0;

        if (rc.right > im.width)
            rc.right = im.width;
        if (rc.bottom > im.height)
            rc.bottom = im.height;

        image.compressToJpeg(rc, jpegQuality, ms);

        this.cardImageJpgData = ms.toByteArray();
        return this.cardImageJpgData;
    }

    public void setOcrRect(Rect r) {
        this.ocrRect = r;
    }

    public Rect getOcrRect() {
        return this.ocrRect;
    }

    public boolean isContinueScan() {
        return continueScan;
    }

    public void setContinueScan(boolean continueScan) {
        this.continueScan = continueScan;
    }
}
