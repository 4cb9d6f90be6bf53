/*
 * Keeps a list of deletable temporary resources under the system temp directory and deletes them
 * on cleanup, logging any failures.
 */
package org.zentelor.tempfiles;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.zentelor.HttpServer;

/**
 * 默认临时文件管理器。
 */
public class DefaultTempFileManager implements TempFileManager {

    private final File tmpdir;

    private final List<Deletable> files;

    public DefaultTempFileManager() {
        // Creates the directory named by java.io.tmpdir if it does not exist yet.
        this.tmpdir = new File(System.getProperty("java.io.tmpdir"));
        if (!tmpdir.exists()) {
            tmpdir.mkdirs();
        }
        this.files = new ArrayList<Deletable>();
    }

    /**
     * 删除所有登记的临时文件并清空列表。
     */
    @Override
    public void cleanup() {
        // A failing entry is logged and skipped so the later entries are still deleted, and the
        // list is emptied afterwards in every case.
        for (Deletable file : this.files) {
            try {
                file.delete();
            } catch (Exception ignored) {
                HttpServer.LOGGER.log(Level.WARNING, "could not delete file ", ignored);
            }
        }
        this.files.clear();
    }

}
