/*
 * Wraps a native audio stream processor reached through an opaque long handle. The constructor
 * creates it from a sample rate and channel count, and each public method passes the handle and
 * its arguments to a matching private native method. Samples go in through putSamples, bytes come
 * out through receiveBytes, and availableBytes and flush sit between. release closes the native
 * object.
 */
package com.velvalix.frame.diandu.jni;

public class Sonic {
    /**
     * Zero means no native object is held; release sets it back to zero after closing.
     */
    long handle = 0;

    static {
        System.loadLibrary("sonicjni");
    }

    public Sonic(int sampleRate, int numChannels) {
        release();
        this.handle = initNative(sampleRate, numChannels);
    }

    private native int availableBytesNative(long handle);

    private native void closeNative(long handle);

    private native void flushNative(long handle);

    private native long initNative(int sampleRate, int numChannels);

    private native boolean putShortsNative(long handle, short[] samples, int length);

    private native int receiveBytesNative(long handle, byte[] buffer, int maxLength);

    private native void setPitchNative(long handle, float pitch);

    private native void setRateNative(long handle, float rate);

    private native void setSpeedNative(long handle, float speed);

    private native void setVolumeNative(long handle, float volume);

    public int receiveBytes(byte[] buffer, int maxLength) {
        return receiveBytesNative(this.handle, buffer, maxLength);
    }

    /**
     * Closes only a nonzero handle and then zeroes it, so a second call, or the later finalize
     * call, does nothing more.
     */
    public void release() {
        long currentHandle = this.handle;
        if (currentHandle != 0) {
            closeNative(currentHandle);
            this.handle = 0;
        }
    }

    public void setPitch(float pitch) {
        setPitchNative(this.handle, pitch);
    }

    public boolean putSamples(short[] samples, int length) {
        return putShortsNative(this.handle, samples, length);
    }

    public void flush() {
        flushNative(this.handle);
    }

    public void setSpeed(float speed) {
        setSpeedNative(this.handle, speed);
    }

    public int availableBytes() {
        return availableBytesNative(this.handle);
    }

    public void setRate(float rate) {
        setRateNative(this.handle, rate);
    }

    public void setVolume(float volume) {
        setVolumeNative(this.handle, volume);
    }

    @Override
    protected void finalize() {
        release();
    }
}
