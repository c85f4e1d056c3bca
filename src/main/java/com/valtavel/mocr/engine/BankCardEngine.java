/*
 * Bank card engine built on the native BankCardAPI, kept as a single shared instance. Loading
 * initialises the native kernel once and unloading tears it down. setOcrRect passes the scan frame
 * to the kernel. processCameraData feeds NV21 frames to it and builds a result from the card
 * number, the edge flags and the warped image. getCardInfo looks up a card number and splits the
 * dollar-separated reply into bank name, bank code, card name and card type.
 */
package com.valtavel.mocr.engine;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.valtavel.mocr.BankCardOcrEngine;
import com.valtavel.mocr.ui.CameraImageData;
import com.valtavel.mocr.ui.bankcard.BankCardInfo;
import com.valtavel.mocr.ui.bankcard.BankCardOcrInfo;

import kernal.bankcard.android.BankCardAPI;

/*
 * 银行卡OCR引擎
 */
class BankCardEngine extends AbstractEngine implements BankCardOcrEngine {

    private BankCardAPI api = new BankCardAPI();

    /**
     * Size of the warped card image the kernel writes into pLineWarp: 400 by 80 gives 32000
     * pixels.
     */
    private final static int resultBitmapOfW = 400;
    private final static int resultBitmapOfH = 80;

    static final BankCardEngine Instance = new BankCardEngine();

    private BankCardEngine() {
    }

    @Override
    protected int onLoadEngine() throws Exception {
        // Skips native initialisation when already loaded, so a repeated loadEngine does not
        // initialise the kernel twice.
        if (isLoaded()) return 0;

        return api.WTInitCardKernal("", 0);
    }

    @Override
    public void unloadEngine() {
        api.WTUnInitCardKernal();
        super.unloadEngine();
    }

    @Override
    public boolean setResultImgPath(String imagePath) {
        return false;
    }

    @Override
    public BankCardOcrInfo processCameraData(CameraImageData imageData) {
        // The result wraps the input frame and stays unsuccessful unless every later check passes.
        BankCardOcrInfo ocrInfo = new BankCardOcrInfo(imageData);

        if (!isLoaded())
            return ocrInfo;

        int[] lineFlag = new int[4];
        int[] bRotated = new int[1];
        int[] pLineWarp = new int[resultBitmapOfW * resultBitmapOfH];
        char[] recogval = new char[30];
        char[] recogdate = new char[30];

        /**
         * 引擎传出结果:
         * @param lineFlag 	四条边线中的哪条线被检测到时才做正交变换
         * 		lineFlag[0]: 上 , lineFlag[1]:右 , lineFlag[2]:下, lineFlag[3]:左
		 * @param recogval 卡号
		 * @param recogvalsize 卡号字符串长度
         * @param bRotated  0：表示没有旋转
         * @param pLineWarp 正交变换图像缓冲区
         * @param recogdate 暂不使用，保留
         * @return 返回成功、失败原因值，如果为0表示提取成功，否则提取失败
         */
        int sucessFlag = api.RecognizeNV21(imageData.data, imageData.width,
                imageData.height, lineFlag, recogval, 30, bRotated, pLineWarp,
                recogdate);
        System.out.println("sucessFlag：" + sucessFlag);
        System.out.println("LineFlag0:" + lineFlag[0]);
        System.out.println("LineFlag1:" + lineFlag[1]);
        System.out.println("LineFlag2:" + lineFlag[2]);
        System.out.println("LineFlag3:" + lineFlag[3]);

        //银行卡上、右、下、左边线的标识 全部被检测到时，才视为成功
        ocrInfo.setLineFlag(lineFlag);

        if (sucessFlag != 0)
            return ocrInfo;

        StringBuilder cardNo = new StringBuilder(30);
        // Skips NUL characters anywhere in the 30-slot buffer, so only the characters the kernel
        // filled in are kept.
        for (int i = 0; i < 30; i++) {
            if (recogval[i] != 0)
                cardNo.append(recogval[i]);
        }

        ocrInfo.setCardNo(cardNo.toString());
        System.out.println("cardNo:" + cardNo.toString());

        // An empty card number returns early, leaving success false even when recognition reported
        // zero.
        if (cardNo.length() == 0)
            return ocrInfo;

        // Success needs a zero kernel return, a non-empty card number and all four edges flagged
        // 1; only then is the 400x80 ARGB bitmap built from pLineWarp.
        if (lineFlag[0] == 1 && lineFlag[1] == 1 && lineFlag[2] == 1
                && lineFlag[3] == 1) {
            Bitmap resultBitmap = Bitmap.createBitmap(pLineWarp,
                    resultBitmapOfW, resultBitmapOfH, Bitmap.Config.ARGB_8888);
            ocrInfo.setSuccess(true);
            ocrInfo.setResultImage(resultBitmap);
        }

        return ocrInfo;
    }

    @Override
    public void setOcrRect(Rect rect, int preWidth, int preHeight) {
        // The kernel takes the frame as left, top, right, bottom together with the preview size.
        int[] borders = { rect.left, rect.top, rect.right, rect.bottom };

        api.WTSetROI(borders, preWidth, preHeight);
    }

    @Override
    public BankCardInfo getCardInfo(String cardNo) {
        BankCardInfo bankCardInfo = new BankCardInfo();

        // Spaces are stripped first, so a grouped number such as "6222 0000" is looked up as
        // "62220000".
        String info = api.GetBankInfo(cardNo.replace(" ", ""));

        String[] results = new String[4];
        StringBuffer sb = new StringBuffer(info);
        int index = 0, count = 0;
        // The first field always starts at index 1, skipping a leading separator. Tracing
        // "$B$C$N$T$": the second $ at 2 gives "B", then "C", "N" and "T". A reply with fewer than
        // five separators leaves the later fields null.
        for (int i = 0; i < sb.length(); i++) {
            if (sb.charAt(i) == 36) {  //36是$的ASCII码   ^_^ ,$为返回银行卡信息的分隔符
                count++;
                if (count == 2) results[0] = sb.substring(1, i);
                else if (count == 3) results[1] = sb.substring(index, i);
                else if (count == 4) results[2] = sb.substring(index, i);
                else if (count == 5) results[3] = sb.substring(index, i);
                index = i + 1;
            }
        }

        bankCardInfo.setCardNo(cardNo);
        bankCardInfo.setBankName(results[0]);
        bankCardInfo.setBankCode(results[1]);
        bankCardInfo.setCardName(results[2]);
        bankCardInfo.setCardType(results[3]);

        return bankCardInfo;
    }
}
