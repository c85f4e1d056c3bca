/*
 * Carries one ID card recognition result: the parsed card info, a result image string, a success
 * flag, a four-entry line-flag array and the raw camera frame it came from.
 */
package com.valtavel.mocr.ui.idcard;

import com.valtavel.mocr.ui.CameraImageData;

/**
 * 保存身份证识别结果
 */
public class IdCardOcrInfo {
    private IdCardInfo idCardInfo;

    private String resultImage;
    private boolean success;
    private int[] lineFlag;
    public CameraImageData rawImage;

    public IdCardOcrInfo(CameraImageData rawImage) {
        // Chaining to the no-argument constructor ensures idCardInfo and lineFlag exist before
        // rawImage is set.
        this();
        this.rawImage = rawImage;
    }

    public IdCardOcrInfo() {
        this.idCardInfo = new IdCardInfo();
        lineFlag = new int[4];
    }

    public boolean isSuccess() {
        return this.success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getResultImage() {
        return resultImage;
    }

    public void setResultImage(String resultImage) {
        this.resultImage = resultImage;
    }

    /**
     * 删除原始数据和图像数据，节约内存
     */
    public void clear() {

        // Only resultImage, rawImage and success are reset; idCardInfo and lineFlag keep their
        // contents.
        if (null != resultImage) {
            resultImage = null;
        }

        rawImage = null;
        success = false;
    }

    public int[] getLineFlag() {
        return lineFlag;
    }

    public void setLineFlag(int[] lineFlag) {
        this.lineFlag = lineFlag;
    }

    public IdCardInfo getIdCardInfo() {
        return this.idCardInfo;
    }
}
