/*
 * Lifecycle and file-recognition contract for every engine: load with a Context, query, unload,
 * and read image files.
 */
package com.valtavel.mocr;

import android.content.Context;

import java.util.Map;

public interface HexOcrEngine {
    int loadEngine(Context context);

    void unloadEngine();

    boolean isLoaded();

    boolean setResultImgPath(String imagePath);

    int readFromFile(String imageFileName, FormType formType, Map ocrResult);
}
