package com.velvalix.frame.diandu.jni;

/**
 * Every method is implemented in native-lib; an UnsatisfiedLinkError is thrown if it cannot load.
 */
public class NativeLib {

    // Loads the 'native-lib' library when the class is first used.
    static {
        System.loadLibrary("native-lib");
    }

    public native int init(String path, long offset);

    public native int getMode();

    public native int getExtMode();

    public native int getTime();

    public native long getAudioBitrate();

    public native int getAudioSamplerate();

    public native int getAudioBuf(short[] audioshorts, int size);

    public native void closeAudioFile();
}
