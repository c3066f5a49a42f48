/*
 * Stand-in for the device library chai (libchai.so), loaded by
 * com.obtenor.paint.ChAi with System.loadLibrary("chai").
 *
 * On the device it cuts a page image (an OpenCV Mat, by native address) into
 * single handwritten characters for the recogniser. That model is not here:
 * init() reports 0 and split() finds no characters, an empty array (the caller
 * reads five longs per character, so it gets none and recognises nothing).
 *
 * Built by the Maven build with gcc into target/native/libchai.so and found
 * through -Djava.library.path.
 */
#include <jni.h>

JNIEXPORT jint JNICALL Java_com_obtenor_paint_ChAi_init(JNIEnv *env, jclass cls)
{
    (void) env; (void) cls;
    return 0;
}

JNIEXPORT jlongArray JNICALL Java_com_obtenor_paint_ChAi_split(JNIEnv *env, jclass cls, jlong srcAddr, jint page)
{
    (void) cls; (void) srcAddr; (void) page;
    return (*env)->NewLongArray(env, 0);
}
