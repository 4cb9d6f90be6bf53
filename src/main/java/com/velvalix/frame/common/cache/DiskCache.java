package com.velvalix.frame.common.cache;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileWriter;
import java.io.Flushable;
import java.io.IOException;
import java.io.Writer;

/**
 * A cache kept in one folder; its journal, appended to as entries are written, is flushed with
 * flush() and released with close().
 */
public class DiskCache implements Closeable, Flushable {

    /**
     * Null after close(); flush() and close() then do nothing, so closing twice is harmless.
     */
    private Writer journal;

    public DiskCache(File directory) throws IOException {
        directory.mkdirs();
        // Append mode keeps earlier journal content when another cache opens the same folder.
        journal = new BufferedWriter(new FileWriter(new File(directory, "journal"), true));
    }

    @Override
    public synchronized void flush() throws IOException {
        if (journal != null) {
            journal.flush();
        }
    }

    @Override
    public synchronized void close() throws IOException {
        if (journal != null) {
            journal.close();
            journal = null;
        }
    }
}
