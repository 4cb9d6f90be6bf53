/*
 * Deletes a file or a whole directory tree. deletePath wraps a path in a File, and deleteRecursive
 * recurses back through deletePath for each child before removing the directory itself. Failures
 * are silent, because none of the methods returns a result.
 */
package com.velvalix.frame.file;

import android.os.Environment;

import java.io.File;
import java.util.concurrent.locks.ReentrantLock;

public class FileUtils {
    static final String externalStorageDir = Environment.getExternalStorageDirectory().getAbsolutePath();

    private static String TAG = "FileUtil";
    private static final ReentrantLock lock = new ReentrantLock();

    // --------------------------文件删除----------------------------//

    /**
     *
     * @param path
     *            文件路径
     */
    public static void deletePath(String path) {
        File f = new File(path);
        deleteRecursive(f);
    }

    /**
     * 递归删除文件及文件夹
     *
     * @param f 要删除的文件或文件夹
     */
    public static void deleteRecursive(File f) {
        if (null == f)
            return;
        if (f.exists()) {
            if (f.isFile()) { // 若为文件则直接先重命名及删除
                // The file is renamed with the current time in milliseconds appended, and the
                // renamed file is deleted.
                File to = new File(f.getAbsolutePath() + System.currentTimeMillis());
                f.renameTo(to);
                to.delete();
            } else if (f.isDirectory()) { // 若为文件夹，则获取下面的文件递归删除
                File[] files = f.listFiles();
                // listFiles can return null, for example on an I/O error. Null is treated as an
                // empty folder.
                int len = files == null ? 0 : files.length;
                for (int i = 0; i < len; ++i) {
                    deletePath(files[i].getAbsolutePath());
                }
                // Children are removed first because File.delete fails on a directory that is not
                // empty.
                f.delete();
            }
        }
    }


}
