package com.valtavel.mocr.ui;

public interface TakePictureListener {
    /**
     * return false if you don't want take picture;
     * @return  return false if you don't want take picture;
     */
    boolean takePicture();
}
