/*
 * Stand-in for the libVLC media engine: a media item is the local path it was made from.
 * Only the members the app calls.
 */
package org.videolan.libvlc;

public class Media {
    final String mPath;

    public Media(LibVLC libVLC, String path) {
        mPath = path;
    }

    /** The player keeps its own copy of the path; this item holds nothing else to free. */
    public void release() {
    }
}
