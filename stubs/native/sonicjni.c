/*
 * Stand-in for the native library "sonicjni" (System.loadLibrary in
 * com.velvalix.frame.diandu.jni.Sonic), the speed changer of utils/AudioPlayer. A small stream
 * processor for interleaved 16-bit PCM: a WSOLA time-stretch (speed / pitch), then a linear
 * resampler (pitch * rate), then volume with clipping. putShortsNative takes a count of shorts;
 * availableBytesNative / receiveBytesNative count bytes of 16-bit little-endian output.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    short *data;
    int frames, cap;
} Buffer;

typedef struct {
    int ch, L, D;              /* channels, overlap length and search range (frames) */
    float speed, pitch, rate, volume;
    Buffer in;                 /* input not yet consumed by the time-stretch */
    double inPos;              /* ideal start of the next segment, frames into in */
    short *nat;                /* natural continuation of the last segment, L frames */
    int hasNat;
    Buffer mid;                /* time-stretched, before resampling */
    double rsPos;              /* resampler position, frames into mid */
    Buffer out;                /* ready output */
} Stream;

static int reserve(Buffer *b, int ch, int frames) {
    if (b->frames + frames <= b->cap) return 1;
    int cap = (b->frames + frames) * 2;
    short *d = realloc(b->data, (size_t) cap * ch * sizeof(short));
    if (!d) return 0;
    b->data = d;
    b->cap = cap;
    return 1;
}

static int append(Buffer *b, int ch, const short *src, int frames) {
    if (!reserve(b, ch, frames)) return 0;
    if (src) memcpy(b->data + (size_t) b->frames * ch, src, (size_t) frames * ch * sizeof(short));
    else memset(b->data + (size_t) b->frames * ch, 0, (size_t) frames * ch * sizeof(short));
    b->frames += frames;
    return 1;
}

static void drop(Buffer *b, int ch, int frames) {
    if (frames <= 0) return;
    if (frames > b->frames) frames = b->frames;
    memmove(b->data, b->data + (size_t) frames * ch, (size_t) (b->frames - frames) * ch * sizeof(short));
    b->frames -= frames;
}

/* Start in [lo, hi] whose first L frames best match the natural continuation (normalised
 * cross-correlation on the channel sum, every second frame). */
static int best_start(Stream *s, int lo, int hi) {
    int best = lo;
    double bestScore = -1e300;
    for (int d = lo; d <= hi; d += 2) {
        double num = 0, energy = 0;
        for (int i = 0; i < s->L; i += 2) {
            double a = 0, b = 0;
            for (int c = 0; c < s->ch; c++) {
                a += s->nat[i * s->ch + c];
                b += s->in.data[(size_t) (d + i) * s->ch + c];
            }
            num += a * b;
            energy += b * b;
        }
        double score = num / sqrt(energy + 1);
        if (score > bestScore) {
            bestScore = score;
            best = d;
        }
    }
    return best;
}

static void stretch(Stream *s, int flushing) {
    int ch = s->ch, L = s->L, D = s->D;
    float tempo = s->speed / s->pitch;
    if (!s->hasNat && fabsf(tempo - 1.0f) < 1e-3f) {
        int start = (int) s->inPos;
        append(&s->mid, ch, s->in.data + (size_t) start * ch, s->in.frames - start);
        s->in.frames = 0;
        s->inPos = 0;
        return;
    }
    int real = s->in.frames;
    for (;;) {
        int base = (int) s->inPos;
        int lo = s->hasNat ? base - D : base, hi = s->hasNat ? base + D : base;
        if (lo < 0) lo = 0;
        if (hi + 2 * L > s->in.frames) {
            if (!flushing || base >= real) break;
            append(&s->in, ch, NULL, hi + 2 * L - s->in.frames);
        }
        int start = s->hasNat ? best_start(s, lo, hi) : base;
        const short *seg = s->in.data + (size_t) start * ch;
        if (!reserve(&s->mid, ch, L)) return;
        short *dst = s->mid.data + (size_t) s->mid.frames * ch;
        for (int i = 0; i < L; i++) {
            float w = (i + 0.5f) / L;
            for (int c = 0; c < ch; c++) {
                float v = s->hasNat ? s->nat[i * ch + c] * (1 - w) + seg[i * ch + c] * w : seg[i * ch + c];
                dst[i * ch + c] = (short) v;
            }
        }
        s->mid.frames += L;
        memcpy(s->nat, seg + (size_t) L * ch, (size_t) L * ch * sizeof(short));
        s->hasNat = 1;
        s->inPos += tempo * L;
        int gone = (int) s->inPos - D - 1;
        if (gone > 0) {
            drop(&s->in, ch, gone);
            s->inPos -= gone;
            real -= gone;
        }
    }
    if (flushing) {
        if (s->hasNat) append(&s->mid, ch, s->nat, L);
        s->hasNat = 0;
        s->in.frames = 0;
        s->inPos = 0;
    }
}

static short clip(float v) {
    return v > 32767 ? 32767 : v < -32768 ? -32768 : (short) v;
}

static void resample(Stream *s, int flushing) {
    int ch = s->ch;
    double step = s->pitch * s->rate;
    while (s->rsPos < s->mid.frames && (flushing || s->rsPos + 1 < s->mid.frames)) {
        int i = (int) s->rsPos;
        int j = i + 1 < s->mid.frames ? i + 1 : i;
        float f = (float) (s->rsPos - i);
        if (!reserve(&s->out, ch, 1)) return;
        short *dst = s->out.data + (size_t) s->out.frames * ch;
        for (int c = 0; c < ch; c++) {
            float v = s->mid.data[(size_t) i * ch + c] * (1 - f) + s->mid.data[(size_t) j * ch + c] * f;
            dst[c] = clip(v * s->volume);
        }
        s->out.frames++;
        s->rsPos += step;
    }
    int gone = (int) s->rsPos;
    if (gone > s->mid.frames) gone = s->mid.frames;
    drop(&s->mid, ch, gone);
    s->rsPos -= gone;
    if (flushing) {
        s->mid.frames = 0;
        s->rsPos = 0;
    }
}

#define STREAM(handle) Stream *s = (Stream *) (intptr_t) (handle)

JNIEXPORT jlong JNICALL Java_com_velvalix_frame_diandu_jni_Sonic_initNative(JNIEnv *env, jobject thiz, jint sampleRate, jint channels) {
    if (sampleRate <= 0 || channels <= 0) return 0;
    Stream *s = calloc(1, sizeof(Stream));
    if (!s) return 0;
    s->ch = channels;
    s->L = sampleRate / 50;    /* 20 ms */
    s->D = sampleRate / 100;   /* 10 ms */
    s->speed = s->pitch = s->rate = s->volume = 1.0f;
    s->nat = calloc((size_t) s->L * channels, sizeof(short));
    if (!s->nat) {
        free(s);
        return 0;
    }
    return (jlong) (intptr_t) s;
}

JNIEXPORT void JNICALL Java_com_velvalix_frame_diandu_jni_Sonic_closeNative(JNIEnv *env, jobject thiz, jlong handle) {
    STREAM(handle);
    if (!s) return;
    free(s->in.data);
    free(s->mid.data);
    free(s->out.data);
    free(s->nat);
    free(s);
}

JNIEXPORT void JNICALL Java_com_velvalix_frame_diandu_jni_Sonic_flushNative(JNIEnv *env, jobject thiz, jlong handle) {
    STREAM(handle);
    if (!s) return;
    stretch(s, 1);
    resample(s, 1);
}

JNIEXPORT jboolean JNICALL Java_com_velvalix_frame_diandu_jni_Sonic_putShortsNative(JNIEnv *env, jobject thiz, jlong handle, jshortArray samples, jint length) {
    STREAM(handle);
    if (!s || length < 0 || length > (*env)->GetArrayLength(env, samples)) return JNI_FALSE;
    int frames = length / s->ch;
    if (!reserve(&s->in, s->ch, frames)) return JNI_FALSE;
    (*env)->GetShortArrayRegion(env, samples, 0, frames * s->ch, s->in.data + (size_t) s->in.frames * s->ch);
    s->in.frames += frames;
    stretch(s, 0);
    resample(s, 0);
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_com_velvalix_frame_diandu_jni_Sonic_availableBytesNative(JNIEnv *env, jobject thiz, jlong handle) {
    STREAM(handle);
    return s ? s->out.frames * s->ch * 2 : 0;
}

JNIEXPORT jint JNICALL Java_com_velvalix_frame_diandu_jni_Sonic_receiveBytesNative(JNIEnv *env, jobject thiz, jlong handle, jbyteArray buffer, jint maxLength) {
    STREAM(handle);
    if (!s) return 0;
    int room = (*env)->GetArrayLength(env, buffer);
    if (maxLength > room) maxLength = room;
    int frames = maxLength / (s->ch * 2);
    if (frames > s->out.frames) frames = s->out.frames;
    int count = frames * s->ch;
    jbyte *bytes = malloc((size_t) count * 2 + 1);
    if (!bytes) return 0;
    for (int i = 0; i < count; i++) {
        bytes[2 * i] = (jbyte) (s->out.data[i] & 0xff);
        bytes[2 * i + 1] = (jbyte) ((s->out.data[i] >> 8) & 0xff);
    }
    (*env)->SetByteArrayRegion(env, buffer, 0, count * 2, bytes);
    free(bytes);
    drop(&s->out, s->ch, frames);
    return count * 2;
}

JNIEXPORT void JNICALL Java_com_velvalix_frame_diandu_jni_Sonic_setPitchNative(JNIEnv *env, jobject thiz, jlong handle, jfloat pitch) {
    STREAM(handle);
    if (s && pitch > 0) s->pitch = pitch;
}

JNIEXPORT void JNICALL Java_com_velvalix_frame_diandu_jni_Sonic_setRateNative(JNIEnv *env, jobject thiz, jlong handle, jfloat rate) {
    STREAM(handle);
    if (s && rate > 0) s->rate = rate;
}

JNIEXPORT void JNICALL Java_com_velvalix_frame_diandu_jni_Sonic_setSpeedNative(JNIEnv *env, jobject thiz, jlong handle, jfloat speed) {
    STREAM(handle);
    if (s && speed > 0) s->speed = speed;
}

JNIEXPORT void JNICALL Java_com_velvalix_frame_diandu_jni_Sonic_setVolumeNative(JNIEnv *env, jobject thiz, jlong handle, jfloat volume) {
    STREAM(handle);
    if (s) s->volume = volume;
}
