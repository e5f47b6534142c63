/*
 * Stand-in for the native packet engine (libredmorph.so) behind BlockerService's private native
 * jni_* methods. There is no packet processing: jni_init hands out the engine context (1),
 * jni_get_mtu reports 1500, jni_run blocks until jni_stop or jni_done is called for that context
 * (it returns at once when the context was already stopped or is unknown), jni_get_stats returns
 * new int[5], and the other calls do nothing. No Java callbacks are made.
 */
#include <jni.h>
#include <pthread.h>

#define ENGINE_CONTEXT 1

static pthread_mutex_t engine_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t engine_cond = PTHREAD_COND_INITIALIZER;
/* 1 while jni_run may block; cleared by jni_stop/jni_done, set again by jni_init/jni_start. */
static int engine_running = 0;

static void engine_set_running(int running) {
    pthread_mutex_lock(&engine_lock);
    engine_running = running;
    pthread_cond_broadcast(&engine_cond);
    pthread_mutex_unlock(&engine_lock);
}

JNIEXPORT jlong JNICALL
Java_com_quavitec_privacy_services_BlockerService_jni_1init(JNIEnv *env, jobject instance, jint sdk) {
    engine_set_running(1);
    return ENGINE_CONTEXT;
}

JNIEXPORT void JNICALL
Java_com_quavitec_privacy_services_BlockerService_jni_1start(JNIEnv *env, jobject instance, jlong context,
                                                              jint loglevel) {
    if (context == ENGINE_CONTEXT)
        engine_set_running(1);
}

JNIEXPORT void JNICALL
Java_com_quavitec_privacy_services_BlockerService_jni_1run(JNIEnv *env, jobject instance, jlong context,
                                                            jint tun, jboolean fwd53, jint rcode) {
    if (context != ENGINE_CONTEXT)
        return;
    pthread_mutex_lock(&engine_lock);
    while (engine_running)
        pthread_cond_wait(&engine_cond, &engine_lock);
    pthread_mutex_unlock(&engine_lock);
}

JNIEXPORT void JNICALL
Java_com_quavitec_privacy_services_BlockerService_jni_1stop(JNIEnv *env, jobject instance, jlong context) {
    if (context == ENGINE_CONTEXT)
        engine_set_running(0);
}

JNIEXPORT void JNICALL
Java_com_quavitec_privacy_services_BlockerService_jni_1clear(JNIEnv *env, jobject instance, jlong context) {
}

JNIEXPORT jint JNICALL
Java_com_quavitec_privacy_services_BlockerService_jni_1get_1mtu(JNIEnv *env, jobject instance) {
    return 1500;
}

JNIEXPORT jintArray JNICALL
Java_com_quavitec_privacy_services_BlockerService_jni_1get_1stats(JNIEnv *env, jobject instance, jlong context) {
    return (*env)->NewIntArray(env, 5);
}

JNIEXPORT void JNICALL
Java_com_quavitec_privacy_services_BlockerService_jni_1done(JNIEnv *env, jobject instance, jlong context) {
    if (context == ENGINE_CONTEXT)
        engine_set_running(0);
}

JNIEXPORT void JNICALL
Java_com_quavitec_privacy_services_BlockerService_jni_1socks5(JNIEnv *env, jobject instance, jstring addr,
                                                               jint port, jstring username, jstring password) {
}

JNIEXPORT void JNICALL
Java_com_quavitec_privacy_services_BlockerService_jni_1pcap(JNIEnv *env, jclass type, jstring name,
                                                             jint record_size, jint file_size) {
}
