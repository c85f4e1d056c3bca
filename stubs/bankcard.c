/*
 * Stand-in for libAndroidBankCard, the native bank card OCR engine behind
 * kernal.bankcard.android.BankCardAPI, which can't be had. It implements only
 * the natives that BankCardEngine calls: the card's sides are found from the
 * luminance around the ROI, the number from the card text that the frame
 * carries (a block of UTF-8 lines that begins with the line "CARD" and holds
 * a "cardno=" line, see README), and the bank from a small table of public
 * card number prefixes.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define WARP_WIDTH 400
#define WARP_HEIGHT 80
#define BAND 8
#define CONTRAST 40

static int roi[4];

static const char *banks[][5] = {
    /* prefix, bank name, bank code, card name, card type */
    { "622202", "中国工商银行", "01020000", "牡丹灵通卡", "借记卡" },
    { "622848", "中国农业银行", "01030000", "金穗通宝卡", "借记卡" },
    { "456351", "中国银行", "01040000", "长城电子借记卡", "借记卡" },
    { "621700", "中国建设银行", "01050000", "龙卡储蓄卡", "借记卡" },
    { "622588", "招商银行", "03080000", "一卡通", "借记卡" },
};

/* Mean luminance of the rect [x0, x1) x [y0, y1), clipped to the frame; -1 when empty. */
static int meanLuma(const unsigned char *y, int width, int height, int x0, int y0, int x1, int y1)
{
    if (x0 < 0) x0 = 0;
    if (y0 < 0) y0 = 0;
    if (x1 > width) x1 = width;
    if (y1 > height) y1 = height;
    if (x0 >= x1 || y0 >= y1)
        return -1;
    long sum = 0;
    for (int row = y0; row < y1; row++)
        for (int col = x0; col < x1; col++)
            sum += y[(long) row * width + col];
    return (int) (sum / ((long) (x1 - x0) * (y1 - y0)));
}

static int edgeFound(int inside, int outside)
{
    return inside >= 0 && outside >= 0 && abs(inside - outside) >= CONTRAST;
}

JNIEXPORT jint JNICALL Java_kernal_bankcard_android_BankCardAPI_WTInitCardKernal(JNIEnv *env, jobject self,
        jstring path, jint type)
{
    return 0;
}

JNIEXPORT void JNICALL Java_kernal_bankcard_android_BankCardAPI_WTUnInitCardKernal(JNIEnv *env, jobject self)
{
    memset(roi, 0, sizeof(roi));
}

JNIEXPORT void JNICALL Java_kernal_bankcard_android_BankCardAPI_WTSetROI(JNIEnv *env, jobject self,
        jintArray borders, jint width, jint height)
{
    (*env)->GetIntArrayRegion(env, borders, 0, 4, roi);
}

JNIEXPORT jint JNICALL Java_kernal_bankcard_android_BankCardAPI_RecognizeNV21(JNIEnv *env, jobject self,
        jbyteArray data, jint width, jint height, jintArray lineFlag, jcharArray recogval, jint recogvalsize,
        jintArray bRotated, jintArray pLineWarp, jcharArray recogdate)
{
    long size = (*env)->GetArrayLength(env, data);
    if (width <= 0 || height <= 0 || size < (long) width * height)
        return 2;
    unsigned char *y = (unsigned char *) (*env)->GetByteArrayElements(env, data, NULL);
    int l = roi[0], t = roi[1], r = roi[2], b = roi[3];

    jint flags[4];
    flags[0] = edgeFound(meanLuma(y, width, height, l, t, r, t + BAND), meanLuma(y, width, height, l, t - BAND, r, t));
    flags[1] = edgeFound(meanLuma(y, width, height, r - BAND, t, r, b), meanLuma(y, width, height, r, t, r + BAND, b));
    flags[2] = edgeFound(meanLuma(y, width, height, l, b - BAND, r, b), meanLuma(y, width, height, l, b, r, b + BAND));
    flags[3] = edgeFound(meanLuma(y, width, height, l, t, l + BAND, b), meanLuma(y, width, height, l - BAND, t, l, b));
    (*env)->SetIntArrayRegion(env, lineFlag, 0, 4, flags);

    jint rotated = 0;
    (*env)->SetIntArrayRegion(env, bRotated, 0, 1, &rotated);

    jint *warp = malloc(sizeof(jint) * WARP_WIDTH * WARP_HEIGHT);
    for (int j = 0; j < WARP_HEIGHT; j++) {
        for (int i = 0; i < WARP_WIDTH; i++) {
            int col = l + (int) ((long) i * (r - l) / WARP_WIDTH);
            int row = t + (int) ((long) j * (b - t) / WARP_HEIGHT);
            int g = col >= 0 && col < width && row >= 0 && row < height ? y[(long) row * width + col] : 0;
            warp[j * WARP_WIDTH + i] = (jint) (0xFF000000u | (g << 16) | (g << 8) | g);
        }
    }
    (*env)->SetIntArrayRegion(env, pLineWarp, 0, WARP_WIDTH * WARP_HEIGHT, warp);
    free(warp);

    int ret = 1;
    for (long i = 0; i + 5 <= size && ret != 0; i++) {
        if (memcmp(y + i, "CARD\n", 5) != 0)
            continue;
        for (long line = i + 5; line < size && y[line] != 0 && ret != 0;) {
            long eol = line;
            while (eol < size && y[eol] != 0 && y[eol] != '\n')
                eol++;
            if (eol - line > 7 && memcmp(y + line, "cardno=", 7) == 0) {
                jchar number[64];
                int count = 0;
                for (long k = line + 7; k < eol && count < recogvalsize - 1 && count < 64; k++)
                    number[count++] = y[k];
                (*env)->SetCharArrayRegion(env, recogval, 0, count, number);
                ret = 0;
            }
            line = eol + 1;
        }
        break;
    }
    (*env)->ReleaseByteArrayElements(env, data, (jbyte *) y, JNI_ABORT);
    return ret;
}

JNIEXPORT jstring JNICALL Java_kernal_bankcard_android_BankCardAPI_GetBankInfo(JNIEnv *env, jobject self,
        jstring cardNo)
{
    const char *number = (*env)->GetStringUTFChars(env, cardNo, NULL);
    int best = -1;
    size_t bestLength = 0;
    for (int i = 0; i < (int) (sizeof(banks) / sizeof(banks[0])); i++) {
        size_t length = strlen(banks[i][0]);
        if (length > bestLength && strncmp(number, banks[i][0], length) == 0) {
            best = i;
            bestLength = length;
        }
    }
    (*env)->ReleaseStringUTFChars(env, cardNo, number);
    if (best < 0)
        return (*env)->NewStringUTF(env, "$$$$$");
    char info[256];
    strcpy(info, "$");
    for (int k = 1; k < 5; k++) {
        strcat(info, banks[best][k]);
        strcat(info, "$");
    }
    return (*env)->NewStringUTF(env, info);
}
