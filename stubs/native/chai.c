/*
 * Stand-in for the device library chai (libchai.so), loaded by
 * com.obtenor.paint.ChAi with System.loadLibrary("chai").
 *
 * It cuts a page image (an OpenCV Mat, by native address) into single
 * handwritten characters for the recogniser. init() reports 0 (nothing to
 * prepare). split() hands its arguments to the Java class
 * standin.CharacterSplitter (stubs/standin), which cuts the page by the gaps
 * in its ink and gives five longs per character, in reading order: the
 * address of a new Mat holding the character's image (the caller wraps it
 * with new Mat(addr) and releases it), then its left, top, right and bottom.
 * An exception there is thrown to the caller of split.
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
    (void) cls;
    jclass splitter = (*env)->FindClass(env, "standin/CharacterSplitter");
    if (splitter == NULL)
        return NULL;
    jmethodID split = (*env)->GetStaticMethodID(env, splitter, "split", "(JI)[J");
    if (split == NULL)
        return NULL;
    return (jlongArray) (*env)->CallStaticObjectMethod(env, splitter, split, srcAddr, page);
}
