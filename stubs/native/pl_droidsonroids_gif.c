/*
 * Stand-in for the native part of android-gif-drawable (libpl_droidsonroids_gif.so), whose AAR
 * ships it only for Android's ABIs. It decodes nothing. It holds the one native call that a GIF
 * drawable resource reaches, GifInfoHandle.createTempNativeFileDescriptor (from
 * GifInfoHandle.openFileDescriptor), and that throws java.io.IOException: GifTextView then takes
 * its own fallback and shows the resource as a still drawable.
 */
#include <jni.h>

JNIEXPORT jint JNICALL
Java_pl_droidsonroids_gif_GifInfoHandle_createTempNativeFileDescriptor(JNIEnv *env, jclass type) {
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), "GIF decoding is not available on this host");
    return -1;
}
