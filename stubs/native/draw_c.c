/*
 * Stand-in for the device library draw_c (libdraw_c.so), loaded by
 * com.obtenor.paint.PaintView with System.loadLibrary("draw_c").
 *
 * On the device this library draws straight to the panel and holds the
 * device licence. Here there is no panel: the drawing calls change nothing
 * (they return 0, and the pixel calls leave the caller's buffers as they are).
 * There is no licence either, so every licence call refuses: isSigned() is 0
 * (the callers treat only 1 as signed), sign/signInfo/signX return -1, getInfo
 * and getCustomerName give an empty string (PadActivity splits getInfo's text),
 * and the RSA key (getRsaPublice) is absent (NULL): RSA then fails with its "no
 * RSA public key" error, as on a device without a licence. The Qiniu storage
 * keys (getQiniuAccessKey, getQiniuSecretKey) are the system properties
 * draw.qiniu.ak / draw.qiniu.sk, the keys of the storage stand-in the run
 * points the upload at; unset, they are absent and the Qiniu Auth is not made.
 *
 * Built by the Maven build with gcc into target/native/libdraw_c.so and found
 * through -Djava.library.path.
 */
#include <jni.h>

#define PV(name) Java_com_obtenor_paint_PaintView_##name

/* ---- drawing: nothing to draw on ---- */

JNIEXPORT jint JNICALL PV(erase)(JNIEnv *env, jclass cls, jint left, jint top, jint right, jint bottom)
{
    (void) env; (void) cls; (void) left; (void) top; (void) right; (void) bottom;
    return 0;
}

JNIEXPORT jint JNICALL PV(touch)(JNIEnv *env, jclass cls, jfloat x, jfloat y, jint flag, jint mode)
{
    (void) env; (void) cls; (void) x; (void) y; (void) flag; (void) mode;
    return 0;
}

JNIEXPORT void JNICALL PV(showPoint)(JNIEnv *env, jclass cls, jfloat x, jfloat y)
{
    (void) env; (void) cls; (void) x; (void) y;
}

JNIEXPORT jint JNICALL PV(initDraw)(JNIEnv *env, jclass cls, jint xml)
{
    (void) env; (void) cls; (void) xml;
    return 0;
}

JNIEXPORT jint JNICALL PV(setScreen)(JNIEnv *env, jclass cls, jint width, jint height)
{
    (void) env; (void) cls; (void) width; (void) height;
    return 0;
}

JNIEXPORT jint JNICALL PV(clean)(JNIEnv *env, jclass cls, jint xml, jint width, jint height, jint sur)
{
    (void) env; (void) cls; (void) xml; (void) width; (void) height; (void) sur;
    return 0;
}

JNIEXPORT jint JNICALL PV(liteInit)(JNIEnv *env, jclass cls)
{
    (void) env; (void) cls;
    return 0;
}

/* The pixel calls leave pixs as the caller filled it. */
JNIEXPORT jint JNICALL PV(getPixels)(JNIEnv *env, jclass cls, jint left, jint top, jint right, jint bottom, jintArray pixs)
{
    (void) env; (void) cls; (void) left; (void) top; (void) right; (void) bottom; (void) pixs;
    return 0;
}

JNIEXPORT jint JNICALL PV(writeRect)(JNIEnv *env, jclass cls, jint left, jint top, jint right, jint bottom, jintArray pixs)
{
    (void) env; (void) cls; (void) left; (void) top; (void) right; (void) bottom; (void) pixs;
    return 0;
}

JNIEXPORT jint JNICALL PV(getPagePixels)(JNIEnv *env, jclass cls, jint pagenum, jintArray pixs)
{
    (void) env; (void) cls; (void) pagenum; (void) pixs;
    return 0;
}

JNIEXPORT jint JNICALL PV(handle)(JNIEnv *env, jclass cls, jint pagenum, jint count, jint pay, jint len, jobject image)
{
    (void) env; (void) cls; (void) pagenum; (void) count; (void) pay; (void) len; (void) image;
    return 0;
}

JNIEXPORT jint JNICALL PV(handleOffset)(JNIEnv *env, jclass cls, jint pagenum, jint count, jint pay, jint len,
                                        jint bHeights, jint iOffset, jobject image)
{
    (void) env; (void) cls; (void) pagenum; (void) count; (void) pay; (void) len;
    (void) bHeights; (void) iOffset; (void) image;
    return 0;
}

JNIEXPORT jint JNICALL PV(release)(JNIEnv *env, jclass cls)
{
    (void) env; (void) cls;
    return 0;
}

/* ---- licence: always refused ---- */

#define NOT_SIGNED 0
#define REFUSED (-1)

JNIEXPORT jint JNICALL PV(isSigned)(JNIEnv *env, jclass cls)
{
    (void) env; (void) cls;
    return NOT_SIGNED;
}

JNIEXPORT jint JNICALL PV(sign)(JNIEnv *env, jclass cls, jstring jsonlic)
{
    (void) env; (void) cls; (void) jsonlic;
    return REFUSED;
}

JNIEXPORT jint JNICALL PV(signInfo)(JNIEnv *env, jclass cls, jstring path, jstring jsonlic)
{
    (void) env; (void) cls; (void) path; (void) jsonlic;
    return REFUSED;
}

JNIEXPORT jint JNICALL PV(signX)(JNIEnv *env, jclass cls, jstring libPath, jstring customer)
{
    (void) env; (void) cls; (void) libPath; (void) customer;
    return REFUSED;
}

/* No device information to hand out: an empty text, which the callers split. */
JNIEXPORT jstring JNICALL PV(getInfo)(JNIEnv *env, jclass cls)
{
    (void) cls;
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL PV(getCustomerName)(JNIEnv *env, jclass cls)
{
    (void) cls;
    return (*env)->NewStringUTF(env, "");
}

/* Keys exist only on a licensed device: absent. */
JNIEXPORT jstring JNICALL PV(getRsaPublice)(JNIEnv *env, jclass cls)
{
    (void) env; (void) cls;
    return NULL;
}

/* System.getProperty(name), NULL when unset */
static jstring property(JNIEnv *env, const char *name)
{
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    return (jstring) (*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, name));
}

JNIEXPORT jstring JNICALL PV(getQiniuSecretKey)(JNIEnv *env, jclass cls)
{
    (void) cls;
    return property(env, "draw.qiniu.sk");
}

JNIEXPORT jstring JNICALL PV(getQiniuAccessKey)(JNIEnv *env, jclass cls)
{
    (void) cls;
    return property(env, "draw.qiniu.ak");
}
