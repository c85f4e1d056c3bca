/*
 * Holds one camera frame's bytes, format, size and form type for the OCR engine.
 */
package com.valtavel.mocr.ui;

import com.valtavel.mocr.FormType;

public class CameraImageData {
	public byte[] data;
	public int width,height;
    public int format;
    public FormType formType;
    public boolean takePic=false;
	
	public CameraImageData(byte[] iData, int iFormat,FormType iFormType){
		data = iData;
		format = iFormat;
        formType=iFormType;
	}
}
