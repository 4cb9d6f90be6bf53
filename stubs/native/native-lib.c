/*
 * Stand-in for the native library "native-lib" (System.loadLibrary in
 * com.velvalix.frame.diandu.jni.NativeLib), the MP3 decoder of utils/AudioPlayer. This C side only
 * implements NativeLib's native methods and hands each call on, with the NativeLib object as the
 * stream's key, to the static methods of the Java class nativelib.Mp3Decoder (stubs/nativelib),
 * which decodes with JLayer.
 */
#include <jni.h>

static jclass decoder_class(JNIEnv *env, jmethodID *m, const char *name, const char *sig) {
    jclass cls = (*env)->FindClass(env, "nativelib/Mp3Decoder");
    *m = cls ? (*env)->GetStaticMethodID(env, cls, name, sig) : NULL;
    return *m ? cls : NULL;
}

#define CALL(type, fallback, name, sig, ...) \
    jmethodID m; \
    jclass cls = decoder_class(env, &m, name, sig); \
    return cls ? (*env)->CallStatic##type##Method(env, cls, m, thiz, ##__VA_ARGS__) : fallback

JNIEXPORT jint JNICALL Java_com_velvalix_frame_diandu_jni_NativeLib_init(JNIEnv *env, jobject thiz, jstring path, jlong offset) {
    CALL(Int, -1, "init", "(Ljava/lang/Object;Ljava/lang/String;J)I", path, offset);
}

JNIEXPORT jint JNICALL Java_com_velvalix_frame_diandu_jni_NativeLib_getMode(JNIEnv *env, jobject thiz) {
    CALL(Int, 0, "getMode", "(Ljava/lang/Object;)I");
}

JNIEXPORT jint JNICALL Java_com_velvalix_frame_diandu_jni_NativeLib_getExtMode(JNIEnv *env, jobject thiz) {
    CALL(Int, 0, "getExtMode", "(Ljava/lang/Object;)I");
}

JNIEXPORT jint JNICALL Java_com_velvalix_frame_diandu_jni_NativeLib_getTime(JNIEnv *env, jobject thiz) {
    CALL(Int, 0, "getTime", "(Ljava/lang/Object;)I");
}

JNIEXPORT jlong JNICALL Java_com_velvalix_frame_diandu_jni_NativeLib_getAudioBitrate(JNIEnv *env, jobject thiz) {
    CALL(Long, 0, "getAudioBitrate", "(Ljava/lang/Object;)J");
}

JNIEXPORT jint JNICALL Java_com_velvalix_frame_diandu_jni_NativeLib_getAudioSamplerate(JNIEnv *env, jobject thiz) {
    CALL(Int, 0, "getAudioSamplerate", "(Ljava/lang/Object;)I");
}

JNIEXPORT jint JNICALL Java_com_velvalix_frame_diandu_jni_NativeLib_getAudioBuf(JNIEnv *env, jobject thiz, jshortArray buf, jint size) {
    CALL(Int, 0, "getAudioBuf", "(Ljava/lang/Object;[SI)I", buf, size);
}

JNIEXPORT void JNICALL Java_com_velvalix_frame_diandu_jni_NativeLib_closeAudioFile(JNIEnv *env, jobject thiz) {
    jmethodID m;
    jclass cls = decoder_class(env, &m, "closeAudioFile", "(Ljava/lang/Object;)V");
    if (cls) (*env)->CallStaticVoidMethod(env, cls, m, thiz);
}
