/*
 * Shared engine base that gates loading behind a license file read from the app assets. The
 * license is Base64-decoded JSON whose md5 field must match the MD5 of the company, serial and
 * expiry fields. The verdict is cached in a static field for the life of the process. loadEngine
 * stores the Context first, so the license check and getAssets work only after it. Subclasses add
 * their own startup in onLoadEngine, and the loaded flag follows its return code.
 */
package com.valtavel.mocr.engine;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import com.valtavel.mocr.FormType;
import com.valtavel.mocr.HexOcrEngine;
import com.valtavel.mocr.util.B64;
import com.valtavel.mocr.util.IOUtils;
import com.valtavel.mocr.util.MD5Utils;

import java.io.File;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

abstract class AbstractEngine implements HexOcrEngine {
    protected static ClassLoader classLoader = AbstractEngine.class
            .getClassLoader();

    protected Context context;

    @Override
    public int readFromFile(String imageFileName, FormType formType, Map ocrResult) {
        return 0;
    }

    protected AssetManager getAssets() {
        return context.getAssets();
    }

    protected String getVersion() throws Exception {
        return IOUtils.readTextFromClassPath(classLoader, "engine/version.txt");
    }

    /**
     * Cached license verdict shared by all engine instances: null until the first check, then
     * fixed, so a license file changed later is not reread.
     */
    private static Boolean licenseExpired = null;

    private boolean isEngineExpired() {
        try {
            if (null != licenseExpired) {
                return licenseExpired;
            }

            String lic = IOUtils.readTextFromAsset(getAssets(), "mocr.lic");
            byte[] data = B64.decode(lic);

            String strJson = new String(data, Charset.forName("UTF-8"));
            JSONObject jsonObject = new JSONObject(strJson);

            // 使用客户名:企业代码:到期时间，来算出他的license.
            String company = jsonObject.getString("company");
            String sno = jsonObject.getString("sno");
            long expired = jsonObject.getLong("expired");
            String md5 = jsonObject.getString("md5");
            // The signed text joins the fields with slashes and prefixes the expiry with T;
            // company "A", serial "1" and expiry 0 give "A/1/T0".
            String text = String.format("%s/%s/%s", company, sno, "T" + expired);

            String md5_r = MD5Utils.md5(text);
            if (!md5_r.equalsIgnoreCase(md5)) {
                Log.w("hexmocr", "invalid license!");
                return licenseExpired = true;
            }

            String strExpired = "untimed";
            String strType = "formal";

            // An expiry of zero or less means an untimed formal license; a positive value is epoch
            // milliseconds compared against the current time.
            if (expired > 0) {
                long now = new Date().getTime();
                if (expired < now) {
                    Log.w("hexmocr", "the license is expired!");
                    return licenseExpired = true;
                }

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                strExpired = sdf.format(new Date(expired));
                strType = "trial";
            }

            String msg = String.format(
                "License to [%s], LicenseType:[%s], SNO:[%s], Expired date:%s",
                company, strType, sno, strExpired);
            Log.i("hexmocr", msg);
            return licenseExpired = false;
        }
        catch (Exception e) {
            e.printStackTrace();
            return licenseExpired = true;
        }
    }

    @Override
    public final int loadEngine(Context context) {
        try {
            this.context = context;
            if (isEngineExpired()) {
                Log.e("HexMOCR", "识别引擎许可无效或过期!");
                return -99;
            }

            int ret = onLoadEngine();
            // Only a zero return from onLoadEngine marks the engine loaded, and
            // processCameraData-style callers check this flag.
            loaded = ret == 0;
            return ret;
        }
        catch (Throwable t) {
            t.printStackTrace();
        }

        return -1;
    }

    protected int onLoadEngine() throws Exception {
        return 0;
    }

    @Override
    public void unloadEngine() {
        loaded = false;
    }

    private boolean loaded = false;

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Returns an empty string rather than null when external storage is not mounted.
     */
    protected String getSDPath() {
        File sdDir = null;
        boolean sdCardExist = Environment.getExternalStorageState().equals(
            android.os.Environment.MEDIA_MOUNTED);
        if (sdCardExist) {
            sdDir = Environment.getExternalStorageDirectory();
        }
        return null == sdDir ? "" : sdDir.toString();
    }
}
