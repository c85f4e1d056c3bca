/*
 * Stand-in for libAndroidIDCard, the native ID card OCR engine behind
 * kernal.idcard.android.IDCardAPI, which can't be had. It implements only the
 * natives that IdCardEngine calls, and reads the card from the card text that
 * a picture carries (see README): a block of UTF-8 lines that begins with the
 * line "CARD", then "type=<code>", then one "name=value" line a field, and
 * ends at a NUL byte or the end of the data.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_FIELDS 32
#define MAX_TYPES 16

static unsigned char *image;
static long imageSize;
static int imageWidth;
static int roi[4];
static int types[MAX_TYPES];
static int typeCount;
static char *fieldNames[MAX_FIELDS];
static char *fieldValues[MAX_FIELDS];
static int fieldCount;

static void setImage(unsigned char *data, long size, int width)
{
    free(image);
    image = data;
    imageSize = size;
    imageWidth = width;
}

static void clearFields(void)
{
    for (int i = 0; i < fieldCount; i++) {
        free(fieldNames[i]);
        free(fieldValues[i]);
    }
    fieldCount = 0;
}

/* Offset of the card text block in the image, or -1; *end gets the offset past its last byte. */
static long findBlock(long *end)
{
    for (long i = 0; i + 5 <= imageSize; i++) {
        if (memcmp(image + i, "CARD\n", 5) == 0) {
            long e = i;
            while (e < imageSize && image[e] != 0)
                e++;
            *end = e;
            return i;
        }
    }
    return -1;
}

static int insideRoi(long offset)
{
    if (imageWidth <= 0)
        return 0;
    long x = offset % imageWidth, y = offset / imageWidth;
    return x >= roi[0] && x < roi[2] && y >= roi[1] && y < roi[3];
}

static char *copyText(const unsigned char *from, long length)
{
    char *text = malloc(length + 1);
    memcpy(text, from, length);
    text[length] = 0;
    return text;
}

JNIEXPORT jint JNICALL Java_kernal_idcard_android_IDCardAPI_InitIDCard(JNIEnv *env, jobject self,
        jstring templatePath, jint run0FailBy1, jstring dataPath, jobject tm, jobject fp)
{
    if (dataPath == NULL)
        return 1;
    const char *dir = (*env)->GetStringUTFChars(env, dataPath, NULL);
    char path[4096];
    snprintf(path, sizeof(path), "%s/IDCARDANDROID.xml", dir);
    (*env)->ReleaseStringUTFChars(env, dataPath, dir);
    FILE *file = fopen(path, "rb");
    if (file == NULL)
        return 2;
    fclose(file);
    return 0;
}

JNIEXPORT void JNICALL Java_kernal_idcard_android_IDCardAPI_FreeIDCard(JNIEnv *env, jobject self)
{
    setImage(NULL, 0, 0);
    clearFields();
    typeCount = 0;
}

JNIEXPORT jstring JNICALL Java_kernal_idcard_android_IDCardAPI_GetVersionInfo(JNIEnv *env, jobject self)
{
    return (*env)->NewStringUTF(env, "stand-in 1.0");
}

JNIEXPORT void JNICALL Java_kernal_idcard_android_IDCardAPI_SetParameter(JNIEnv *env, jobject self,
        jint param, jint flag)
{
}

JNIEXPORT void JNICALL Java_kernal_idcard_android_IDCardAPI_SetProcessType(JNIEnv *env, jobject self,
        jint process, jint value)
{
}

JNIEXPORT jint JNICALL Java_kernal_idcard_android_IDCardAPI_LoadImageToMemory(JNIEnv *env, jobject self,
        jstring name, jint cardType)
{
    const char *path = (*env)->GetStringUTFChars(env, name, NULL);
    setImage(NULL, 0, 0);
    FILE *file = fopen(path, "rb");
    (*env)->ReleaseStringUTFChars(env, name, path);
    if (file == NULL)
        return 1;
    fseek(file, 0, SEEK_END);
    long size = ftell(file);
    fseek(file, 0, SEEK_SET);
    unsigned char *data = malloc(size > 0 ? size : 1);
    if (size < 0 || fread(data, 1, size, file) != (size_t) size) {
        free(data);
        fclose(file);
        return 2;
    }
    fclose(file);
    setImage(data, size, 0);
    return 0;
}

JNIEXPORT jint JNICALL Java_kernal_idcard_android_IDCardAPI_LoadBufferImageEx(JNIEnv *env, jobject self,
        jbyteArray buffer, jint width, jint height, jint cardType, jint channel)
{
    if (buffer == NULL)
        return 1;
    long size = (*env)->GetArrayLength(env, buffer);
    unsigned char *data = malloc(size > 0 ? size : 1);
    (*env)->GetByteArrayRegion(env, buffer, 0, size, (jbyte *) data);
    setImage(data, size, width);
    return 0;
}

JNIEXPORT jint JNICALL Java_kernal_idcard_android_IDCardAPI_SetIDCardID(JNIEnv *env, jobject self,
        jint type, jintArray modes)
{
    types[0] = type;
    typeCount = 1;
    return 0;
}

JNIEXPORT jint JNICALL Java_kernal_idcard_android_IDCardAPI_AddIDCardID(JNIEnv *env, jobject self,
        jint type, jintArray modes)
{
    if (typeCount >= MAX_TYPES)
        return 1;
    types[typeCount++] = type;
    return 0;
}

JNIEXPORT jint JNICALL Java_kernal_idcard_android_IDCardAPI_RecogIDCard(JNIEnv *env, jobject self)
{
    long end;
    clearFields();
    long start = findBlock(&end);
    if (start < 0)
        return -1;

    int type = -1;
    long line = start + 5;
    while (line < end) {
        long eol = line;
        while (eol < end && image[eol] != '\n')
            eol++;
        const unsigned char *eq = memchr(image + line, '=', eol - line);
        if (eq != NULL) {
            long nameLength = eq - (image + line);
            if (type < 0 && nameLength == 4 && memcmp(image + line, "type", 4) == 0) {
                char *code = copyText(eq + 1, eol - line - nameLength - 1);
                type = atoi(code);
                free(code);
            } else if (type >= 0 && fieldCount < MAX_FIELDS) {
                fieldNames[fieldCount] = copyText(image + line, nameLength);
                fieldValues[fieldCount] = copyText(eq + 1, eol - line - nameLength - 1);
                fieldCount++;
            }
        }
        line = eol + 1;
    }

    for (int i = 0; i < typeCount; i++) {
        if (types[i] == type)
            return type;
    }
    clearFields();
    return -2;
}

JNIEXPORT jstring JNICALL Java_kernal_idcard_android_IDCardAPI_GetFieldName(JNIEnv *env, jobject self, jint id)
{
    if (id < 1 || id > fieldCount)
        return NULL;
    return (*env)->NewStringUTF(env, fieldNames[id - 1]);
}

JNIEXPORT jstring JNICALL Java_kernal_idcard_android_IDCardAPI_GetRecogResult(JNIEnv *env, jobject self, jint id)
{
    if (id < 1 || id > fieldCount)
        return NULL;
    return (*env)->NewStringUTF(env, fieldValues[id - 1]);
}

JNIEXPORT jint JNICALL Java_kernal_idcard_android_IDCardAPI_SetROI(JNIEnv *env, jobject self,
        jint left, jint top, jint right, jint bottom)
{
    roi[0] = left;
    roi[1] = top;
    roi[2] = right;
    roi[3] = bottom;
    return 0;
}

JNIEXPORT jint JNICALL Java_kernal_idcard_android_IDCardAPI_ConfirmSideLineEx(JNIEnv *env, jobject self, jint value)
{
    long end;
    long start = findBlock(&end);
    return start >= 0 && insideRoi(start) ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_kernal_idcard_android_IDCardAPI_CheckPicIsClearEx(JNIEnv *env, jobject self)
{
    long end;
    long start = findBlock(&end);
    return start >= 0 && insideRoi(end - 1) ? 0 : 1;
}
