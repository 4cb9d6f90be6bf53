package com.velvalix.frame.pepbook.io;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * Wraps a source stream for copying; the bytes pass through unchanged.
 */
public class StreamWrapper extends FilterInputStream {

    /**
     * Every read goes straight to in; no bytes are counted or changed.
     */
    public StreamWrapper(InputStream in) {
        super(in);
    }
}
