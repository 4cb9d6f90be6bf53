/*
 * Stand-in for the native PDF library "com_pelviro_PDFLib" (System.loadLibrary in
 * com.zalratec.bookreadpdf.bookreadslideview.PDFViewShowActivity), the C side of com.pelviro.PDFLib.
 * Only the methods the reader calls are here (JNI binds lazily): each hands its call on to the
 * static methods of the Java helper pdflib.PdfEngine (stubs/pdflib), which reads the PDF with
 * PDFBox. The handle from newHandle is the helper's key; the helper serialises calls per handle.
 * displayPatch's parameters are named for what the reader passes:
 * (handle, screenMode, bitmap, page, fullW, fullH, patchX, patchY, patchW, patchH).
 * setRCPath (fonts and cache) has nothing to do: PDFBox brings its own fonts.
 */
#include <jni.h>

#define ENGINE "pdflib/PdfEngine"

static jclass engine(JNIEnv *env) {
    return (*env)->FindClass(env, ENGINE);
}

static jmethodID method(JNIEnv *env, jclass cls, const char *name, const char *sig) {
    return cls ? (*env)->GetStaticMethodID(env, cls, name, sig) : NULL;
}

JNIEXPORT jlong JNICALL
Java_com_pelviro_PDFLib_newHandle(JNIEnv *env, jobject self, jlong context) {
    jclass cls = engine(env);
    jmethodID m = method(env, cls, "newHandle", "()J");
    return m ? (*env)->CallStaticLongMethod(env, cls, m) : 0;
}

JNIEXPORT void JNICALL
Java_com_pelviro_PDFLib_setRCPath(JNIEnv *env, jobject self, jlong h, jstring cachePath, jstring fontPath,
                                  jstring libPath) {
}

JNIEXPORT jlong JNICALL
Java_com_pelviro_PDFLib_openFile(JNIEnv *env, jobject self, jlong h, jstring path, jstring password) {
    jclass cls = engine(env);
    jmethodID m = method(env, cls, "openFile", "(JLjava/lang/String;Ljava/lang/String;)J");
    return m ? (*env)->CallStaticLongMethod(env, cls, m, h, path, password) : -1;
}

JNIEXPORT jlong JNICALL
Java_com_pelviro_PDFLib_closeFile(JNIEnv *env, jobject self, jlong h) {
    jclass cls = engine(env);
    jmethodID m = method(env, cls, "closeFile", "(J)J");
    return m ? (*env)->CallStaticLongMethod(env, cls, m, h) : -1;
}

JNIEXPORT void JNICALL
Java_com_pelviro_PDFLib_freeHandle(JNIEnv *env, jobject self, jlong h) {
    jclass cls = engine(env);
    jmethodID m = method(env, cls, "freeHandle", "(J)V");
    if (m)
        (*env)->CallStaticVoidMethod(env, cls, m, h);
}

JNIEXPORT jlong JNICALL
Java_com_pelviro_PDFLib_getMaxPage(JNIEnv *env, jobject self, jlong h) {
    jclass cls = engine(env);
    jmethodID m = method(env, cls, "getMaxPage", "(J)J");
    return m ? (*env)->CallStaticLongMethod(env, cls, m, h) : 0;
}

JNIEXPORT jlong JNICALL
Java_com_pelviro_PDFLib_getOriPageWidth(JNIEnv *env, jobject self, jlong h, jint page) {
    jclass cls = engine(env);
    jmethodID m = method(env, cls, "getOriPageWidth", "(JI)J");
    return m ? (*env)->CallStaticLongMethod(env, cls, m, h, page) : 0;
}

JNIEXPORT jlong JNICALL
Java_com_pelviro_PDFLib_getOriPageHeight(JNIEnv *env, jobject self, jlong h, jint page) {
    jclass cls = engine(env);
    jmethodID m = method(env, cls, "getOriPageHeight", "(JI)J");
    return m ? (*env)->CallStaticLongMethod(env, cls, m, h, page) : 0;
}

JNIEXPORT jfloat JNICALL
Java_com_pelviro_PDFLib_getZoom(JNIEnv *env, jobject self, jlong h) {
    jclass cls = engine(env);
    jmethodID m = method(env, cls, "getZoom", "(J)F");
    return m ? (*env)->CallStaticFloatMethod(env, cls, m, h) : 1.0f;
}

JNIEXPORT jint JNICALL
Java_com_pelviro_PDFLib_displayPatch(JNIEnv *env, jobject self, jlong h, jlong screenMode, jobject bitmap,
                                     jint page, jlong fullW, jlong fullH, jlong patchX, jlong patchY,
                                     jlong patchW, jlong patchH) {
    jclass cls = engine(env);
    jmethodID m = method(env, cls, "displayPatch", "(JLandroid/graphics/Bitmap;IIIIIII)I");
    if (!m)
        return -1;
    return (*env)->CallStaticIntMethod(env, cls, m, h, bitmap, page, (jint) fullW, (jint) fullH,
                                       (jint) patchX, (jint) patchY, (jint) patchW, (jint) patchH);
}

JNIEXPORT jboolean JNICALL
Java_com_pelviro_PDFLib_SetupOutline(JNIEnv *env, jobject self, jlong h) {
    jclass cls = engine(env);
    jmethodID m = method(env, cls, "setupOutline", "(J)Z");
    return m ? (*env)->CallStaticBooleanMethod(env, cls, m, h) : JNI_FALSE;
}

JNIEXPORT jobject JNICALL
Java_com_pelviro_PDFLib_getOutlineItemlist(JNIEnv *env, jobject self, jlong h) {
    jclass cls = engine(env);
    jmethodID m = method(env, cls, "getOutlineItemlist", "(J)Ljava/util/ArrayList;");
    return m ? (*env)->CallStaticObjectMethod(env, cls, m, h) : NULL;
}

JNIEXPORT jobject JNICALL
Java_com_pelviro_PDFLib_GetCharArr(JNIEnv *env, jobject self, jlong h, jlong page) {
    jclass cls = engine(env);
    jmethodID m = method(env, cls, "getCharArr", "(JI)Ljava/util/ArrayList;");
    return m ? (*env)->CallStaticObjectMethod(env, cls, m, h, (jint) page) : NULL;
}
