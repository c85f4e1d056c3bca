package com.valtavel.mocr;

import android.graphics.Rect;

import com.valtavel.mocr.ui.CameraImageData;
import com.valtavel.mocr.ui.idcard.IdCardOcrInfo;

public interface IdCardOcrEngine extends HexOcrEngine {

    /**
     * 处理相机数据数据,可能属于一个耗时操纵 所以请异步调用
     *
     * @param imageData 相机捕捉的数据
     * @return 身份证信息
     */
    IdCardOcrInfo processCameraData(CameraImageData imageData);

    /**
     * 设置引擎检测矩形识别区域
     *
     * @param rect 识别框区域
     * @param preWidth 相机预览宽度
     * @param preHeight 相机预览高度
     */
    void setOcrRect(Rect rect, int preWidth, int preHeight);
}
