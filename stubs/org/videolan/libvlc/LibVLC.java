/*
 * Stand-in for the libVLC media engine (org.videolan.libvlc, libvlc-android). The real AAR
 * carries Android-only native libraries that cannot load on this JVM; this engine holds no native
 * state and leaves playback to android.media.MediaPlayer (see MediaPlayer in this package).
 * Only the members the app calls.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;

public class LibVLC {

    /** The options are libVLC command-line switches; the stand-in has no use for them. */
    public LibVLC(Context context, ArrayList<String> options) {
    }
}
