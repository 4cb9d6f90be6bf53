package com.velvalix.frame.pepbook.unzip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unzips a zip into the target folder, keeping the folder layout stored in the archive.
 */
class ZipExtractor {

    /**
     * Progress is the share of entries done, 0..100. An entry that would land outside targetDir is
     * skipped and reported through onError; any I/O failure is thrown.
     *
     * @param overwrite false keeps files that already exist in targetDir
     */
    static void extract(String targetDir, String zip, boolean overwrite, UnzipListener listener) throws IOException {
        File target = new File(targetDir);
        // The trailing separator keeps "/data/out2" from passing the prefix check for "/data/out".
        String targetPath = target.getCanonicalPath() + File.separator;
        ZipFile zipFile = new ZipFile(zip);
        try {
            int total = zipFile.size();
            int done = 0;
            // One buffer, reused for every entry.
            byte[] buffer = new byte[8192];
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File out = new File(target, entry.getName());
                // Canonical paths resolve "..", so an entry named "../x" lands outside the target
                // and is skipped.
                if (!out.getCanonicalPath().startsWith(targetPath)) {
                    if (listener != null) {
                        listener.onError("skip entry outside target: " + entry.getName());
                    }
                } else if (entry.isDirectory()) {
                    out.mkdirs();
                } else if (overwrite || !out.exists()) {
                    // Parent folders are made here because a file entry can come before, or
                    // without, its folder entry.
                    out.getParentFile().mkdirs();
                    InputStream in = zipFile.getInputStream(entry);
                    try {
                        OutputStream os = new FileOutputStream(out);
                        try {
                            int len;
                            while ((len = in.read(buffer)) != -1) {
                                os.write(buffer, 0, len);
                            }
                        } finally {
                            os.close();
                        }
                    } finally {
                        in.close();
                    }
                }
                // Skipped and kept entries count too, so progress still reaches 100.
                done++;
                if (listener != null) {
                    // Integer division: 3 of 8 entries gives 37; an empty archive never reaches
                    // this, so total is never 0 here.
                    listener.onProgress(done * 100 / total);
                }
            }
        } finally {
            // Closed even when a copy throws.
            zipFile.close();
        }
    }
}
