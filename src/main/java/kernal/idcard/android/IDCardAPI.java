/*
 * Binds Java to the native AndroidIDCard library: the static block loads it once when the class is
 * first initialized, and every method is a native instance method with no Java body. Callers pass
 * template paths, licence strings, file paths or raw image byte arrays with their sizes, and
 * mostly get back int codes or strings. The native side finds these methods by this class's fully
 * qualified name and signatures, so renaming the package, class or methods, or changing parameter
 * types, breaks the binding.
 */
package kernal.idcard.android;

import android.telephony.TelephonyManager;

import com.kernal.lisence.DeviceFP;

public class IDCardAPI {
    static {
        // Runs before any native method can be called; if the library cannot be found, loadLibrary
        // throws UnsatisfiedLinkError and the class cannot be used.
        System.loadLibrary("AndroidIDCard");
    }

    /**
     * Differs from InitIDCardTF only by also taking a TelephonyManager.
     */
    public native int InitIDCard(String templatePath, int run0FailBy1, String license, TelephonyManager tm, DeviceFP fp);

    public native void FreeIDCard();

    public native int ProcessImage(int isFlip);

    public native int AutoCropImage(int isCard);

    public native int SaveImage(String path);

    public native int RecogIDCard();

    public native int SetIDCardID(int cardId, int[] modes);

    public native int AddIDCardID(int cardId, int[] modes);

    public native int RecogIDCardEX(int imgHeight, int imgWidth);

    public native int GetSubId();

    public native String GetRecogResult(int id);

    public native String GetFieldName(int id);

    public native String GetVersionInfo();

    public native int SaveHeadImage(String path);

    public native int GetRectPos(String name, int[] poses, int nPortraitRight, String number);

    public native int GetRectPosVehicleNum(String name, int[] poses, int nPortraitRight, String number);

    /**
     * Width and height travel beside the array because a Java byte[] carries no image dimensions.
     */
    public native int GetAcquireSignalType(byte[] image, int width, int height);

    public native int SpecialAutoCropImage();

    public native int AutoRotateImage(int rotateType);

    public native int RecogThreeLinesMRZ();

    public native int GetAcquireMRZSignal(byte[] image, int width, int height, int[] pValue);

    public native int RecogMRZ(int[] pValue, int pvCount);

    public native int RecogIDNumber();

    public native int RecogMRZEx();

    public native int RecogTwoLines36MRZ();

    public native int GetAcquireMRZSignalEx(byte[] image, int imgWidth, int imgHeight, int Rect_Left_pos, int Rect_Top_pos, int Rect_Right_pos, int Rect_Bottom_pos, int cardtype);

    /**
     * The rectangle comes as left, top, right, bottom edges, and rotateType, isclear and cardType
     * are plain ints that Java does not range-check.
     */
    public native int RecogNV21ImageEx(byte[] image, int width, int height, int Rect_pos_left, int Rect_pos_top,
                                       int Rect_pos_right, int Rect_pos_bottom, int rotateType, int isclear, int cardType);

    public native int InitIDCardTF(String templatePath, int run0FailBy1, String license, DeviceFP fp);

    public native int GetAcquireSignalTypeEx(byte[] image, int width, int height);

    public native int GetAcquireSignalTypeExt(byte[] image, int width, int height, int version);

    public native int SpecialAutoCropImageEx();

    public native int SpecialAutoCropImageExt(int card_id);

    public native int SetROI(int left, int top, int right, int bottom);

    public native int ConfirmSideLine(byte[] image, int width, int height, int[] pValue);

    public native int CropBySideLine();

    public native int LoadBufferImageAndroid(byte[] nv21buf, int width, int height, int cardtype);

    public native int CheckPicIsClear(byte[] img, int width, int height);

    public native int GetRecogFieldPos(int id, int[] pValue);

    public native int SetConfirmSideMethod(int type);

    public native int IsDetectRegionValid(int flag);

    public native int IsDetect180Rotate(int flag);

    public native int SetDetectIDCardType(int flag);

    /**
     * SetParameter and SetProcessType return void, so unlike most methods here they hand back no
     * status code.
     */
    public native void SetParameter(int param, int flag);

    public native void SetProcessType(int process, int value);

    public native int LoadImageToMemory(String name, int cardType);

    /**
     * Unlike LoadImageToMemory, which takes a file name, this takes raw bytes plus a channel
     * argument.
     */
    public native int LoadBufferImageEx(byte[] image, int width, int height, int cardtype, int channel);

    public native int ConfirmSideLineEx(int pValue);

    public native int CheckPicIsClearEx();

    public native int SetSDCardPath(String path);

    public native int DetectLightspot();

    public native int SetRotateType(int cardType);
}
