/*
 * Carries a successful read's card info and OCR data to listeners. getCardImageData crops the raw
 * NV21 frame to the OCR rectangle grown by expandSize on each side and clipped to the frame,
 * compresses the crop to JPEG at jpegQuality and caches the bytes. It needs setOcrRect to have
 * been called first.
 */
package com.valtavel.mocr.ui.bankcard;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Build;

import com.valtavel.mocr.ui.CameraImageData;

import java.io.ByteArrayOutputStream;
import java.util.EventObject;

public class BankCardFoundEvent extends EventObject {

	private final BankCardOcrInfo ocrInfo;
	private BankCardInfo bankCardInfo;
	private Rect ocrRect;
	private byte[] cardImageJpgData;

	public BankCardFoundEvent(Object source,BankCardInfo bankCardInfo,  BankCardOcrInfo ocrInfo) {
		super(source);
		this.ocrInfo = ocrInfo;
        this.bankCardInfo = bankCardInfo;
	}
	
	public BankCardInfo getOcrResult()
	{
		return this.bankCardInfo;
	}
	
	public Bitmap getResultImage()
	{
		return ocrInfo.getResultImage();
	}


	/**
	 * Both values are read only on the first getCardImageData call, since later calls return the
	 * cached bytes.
	 */
	public int jpegQuality = 75;
	public int expandSize = 25;

	@TargetApi(Build.VERSION_CODES.FROYO)
	public byte[] getCardImageData()
	{
		if(null!= cardImageJpgData)
			return cardImageJpgData;

		CameraImageData rawImage = ocrInfo.getRawImage();
		YuvImage image = new YuvImage(rawImage.data, ImageFormat.NV21, rawImage.width, rawImage.height, null);
		ByteArrayOutputStream ms = new ByteArrayOutputStream();

		// Copied, so growing the crop leaves the event's own ocrRect unchanged.
		Rect rc = new Rect(getOcrRect());
		// Offsetting by -25 and then adding 50 to right and bottom grows each side by 25. Example:
		// (183,192,1097,768) becomes (158,167,1122,793).
		rc.offset(-expandSize,-expandSize);
		rc.right += expandSize*2;
		rc.bottom += expandSize*2;
		// Clamping keeps the crop inside the frame when the rectangle lies near an edge.
		if(rc.left<0)
			rc.left =0;
		if(rc.top<0)
			rc.top =0;
		if(rc.right>rawImage.width)
			rc.right=rawImage.width;
		if(rc.bottom>rawImage.height)
			rc.bottom=rawImage.height;

		image.compressToJpeg(rc, jpegQuality, ms);
		cardImageJpgData = ms.toByteArray();
		return cardImageJpgData;
	}

	public void setOcrRect(Rect ocrRect) {
		this.ocrRect = ocrRect;
	}

	public Rect getOcrRect() {
		return ocrRect;
	}
}
