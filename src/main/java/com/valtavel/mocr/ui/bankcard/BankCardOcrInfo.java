/*
 * Carries one bank card recognition result between the engine and the UI: a success flag, a result
 * bitmap, the camera frame it came from, four edge flags and the card number. clear drops the
 * frame and recycles the bitmap, but leaves the flags and card number as they were.
 */
package com.valtavel.mocr.ui.bankcard;

import android.graphics.Bitmap;

import com.valtavel.mocr.ui.CameraImageData;

public class BankCardOcrInfo {
    private boolean success;
    private Bitmap resultImage;
    private CameraImageData rawImage;

    private int[] lineFlag;

    private String cardNo = "";

    public BankCardOcrInfo(CameraImageData cameraImageData) {
        this();
        rawImage = cameraImageData;
    }

    public BankCardOcrInfo() {
        // Starts with four zero flags, so readers can index 0 to 3 before any result is set.
        lineFlag = new int[4];
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Bitmap getResultImage() {
        return resultImage;
    }

    public void setResultImage(Bitmap image) {
        resultImage = image;
    }

    public void clear() {
        // recycle frees the bitmap's pixels, so any other holder of the same Bitmap can no longer
        // draw it.
        if (null != resultImage) {
            resultImage.recycle();
            resultImage = null;
        }
        rawImage = null;
        success = false;
    }

    public int[] getLineFlag() {
        return lineFlag;
    }

    public void setLineFlag(int[] lines) {
        // Stores the caller's array itself, so later writes to that array show through
        // getLineFlag.
        lineFlag = lines;
    }

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public CameraImageData getRawImage() {
        return rawImage;
    }
}
