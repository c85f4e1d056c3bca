package kernal.bankcard.android;

/**
 * Thin JNI binding of the bank card engine: every method here is implemented in the native
 * library loaded below, which JNI resolves by package, class and method name.
 */
public class BankCardAPI {
    static {
        System.loadLibrary("AndroidBankCard");
    }

    public native int WTInitCardKernal(String path, int type);

    public native void WTUnInitCardKernal();

    /**
     * @param borders 识别区域 left, top, right, bottom
     */
    public native void WTSetROI(int[] borders, int width, int height);

    public native int RecognizeNV21(byte[] data, int width, int height, int[] lineFlag, char[] recogval,
                                    int recogvalsize, int[] bRotated, int[] pLineWarp, char[] recogdate);

    /**
     * @return $银行名称$银行代码$卡名$卡类型$
     */
    public native String GetBankInfo(String cardNo);
}
