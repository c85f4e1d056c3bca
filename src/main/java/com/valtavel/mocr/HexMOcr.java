/*
 * Front door that keeps at most one engine per EngineType in a two-slot array indexed by the enum
 * ordinal, creating each through Engine.createEngine on first load. loadEngine must run, directly
 * or through readFromFile, before setResultImgSavePath has any effect, and unloading clears the
 * slot so the next load creates the engine again. readFromFile routes every form type to the ID
 * card engine, loading it on demand. A static helper probes camera availability by opening and
 * releasing the camera.
 */
package com.valtavel.mocr;

import android.content.Context;
import android.hardware.Camera;

import com.valtavel.mocr.engine.Engine;

import java.util.Map;

/**
 * 入口类
 */
public class HexMOcr {

    private Context context;

    /**
     * One slot per EngineType constant, in ordinal order; a slot stays null until loaded and goes
     * back to null on unload.
     */
    private HexOcrEngine[] engines = { null, null };

    public HexMOcr(Context context) {
        this.context = context;
    }

    public int readFromFile(String imageFileName, FormType formType,
            Map ocrResult) {
        HexOcrEngine engine = getEngineByFormType(formType);
        return engine.readFromFile(imageFileName, formType, ocrResult);
    }

    /**
     * An existing engine is reused, but its loadEngine still runs on every call, so the license
     * check and onLoadEngine are repeated each time.
     */
    public int loadEngine(EngineType engineType) {
        int index = engineType.ordinal();
        if (null == engines[index]) {
            engines[index] = Engine.createEngine(engineType);
        }
        return engines[index].loadEngine(getContext());
    }

    /**
     * Returns false when the engine has not been created yet, so this must follow loadEngine.
     */
    public boolean setResultImgSavePath(EngineType engineType, String imagePath) {
        int index = engineType.ordinal();
        if (null != engines[index]) {
            return engines[index].setResultImgPath(imagePath);
        }
        return false;
    }

    public void unloadEngine(EngineType engineType) {
        int index = engineType.ordinal();
        if (engines[index] != null) {
            engines[index].unloadEngine();
            engines[index] = null;
        }
    }

    public void unloadAllEngine() {
        for (int i = 0; i < engines.length; i++) {
            if (null != engines[i]) {
                engines[i].unloadEngine();
                engines[i] = null;
            }
        }
    }

    /**
     * The slot is returned whether or not the load succeeded; callers that need a working engine
     * can check isLoaded.
     */
    private HexOcrEngine getOrLoadEngine(EngineType engineType) {
        int index = engineType.ordinal();
        if (engines[index] == null) {
            loadEngine(engineType);
        }

        return engines[index];
    }

    private HexOcrEngine getEngineByFormType(FormType formType) {
        EngineType engineType;
        switch (formType) {
        case IdCard2_Front:
        case IdCard2_Back:
            engineType = EngineType.Engine_IdCard;
            break;
        default:
            engineType = EngineType.Engine_IdCard;
            break;
        }

        return getOrLoadEngine(engineType);
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * 返回相机可用状态
     *
     * @return true代表可用
     */
    public static boolean isCameraAvailiable() {
        Camera theCamera = null;
        try {
            theCamera = Camera.open();
        }
        catch (Exception e) {
            return false;
        }
        theCamera.stopPreview();
        theCamera.release();
        theCamera = null;
        return true;
    }
}
