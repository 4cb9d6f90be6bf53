/*
 * Runs one zip extraction as a named task, with all of the work done in excute. It reports the
 * start, fails early if the zip is missing, and lets the callback take over the job entirely.
 * Otherwise it extracts into the target directory while forwarding progress and errors, optionally
 * deletes the zip, and reports the finish. pause, cancel and start do nothing, and resume always
 * returns false.
 */
package com.velvalix.frame.pepbook.unzip;

import com.velvalix.frame.pepbook.download.ITask;
import com.velvalix.frame.pepbook.download.NamedRunable;
import com.velvalix.frame.pepbook.TaskManager;

import java.io.File;

public class UnzipTask extends NamedRunable implements ITask {
    private String zipPath;
    private String targetDir;
    private boolean deleteSource;
    private UnzipCallback callback;

    /**
     * Passes a null callback, so this task reports no events.
     */
    public UnzipTask(String name, String zipPath, String target, boolean deleteSource) {
        this(name, zipPath, target, deleteSource, null);
    }

    public UnzipTask(String name, String zipPath, String target, boolean deleteSource, UnzipCallback callback) {
        super(name);
        this.zipPath = zipPath;
        this.targetDir = target;
        this.deleteSource = deleteSource;
        this.callback = callback;
    }


    @Override
    public void pause() {

    }

    @Override
    public void cancel() {

    }

    @Override
    public boolean resume() {
        return false;
    }

    @Override
    public void start() {

    }

    @Override
    protected void excute() {
        // name comes from NamedRunable and is the ID passed with every callback.
        if (callback != null) {
            callback.onStart(name);
        }

        File zip = new File(zipPath);
        if (!zip.exists()) {
            if (callback != null) {
                callback.onError(name, "File not Exist please check");
            }
            return;
        }


        // If canInterceptZip returns true, the task counts as finished: onFinish is sent with no
        // extraction and no deletion of the source.
        if (callback != null&&callback.canInterceptZip(name,zipPath,targetDir)){
            callback.onFinish(name);
            return;
        }

        try {
            // The listener only forwards to the callback. An error it reports does not stop this
            // method, so onFinish still follows whenever extract returns without throwing.
            ZipExtractor.extract(targetDir, zip.getAbsolutePath(), true, new UnzipListener() {
                @Override
                public void onProgress(int progress) {
                    if (callback != null) {
                        callback.onProgress(name, progress);
                    }
                }

                @Override
                public void onError(String msg) {
                    if (callback != null) {
                        callback.onError(name, msg);
                    }
                }
            });

            // The source is deleted only when deletion was requested and extract returned
            // normally. The result of delete is not checked.
            if (deleteSource && zip.exists()) {
                zip.delete();
            }
            if (callback != null) {
                callback.onFinish(name);
            }

        } catch (Exception e) {
            // Any exception skips deletion and onFinish and sends onError with the exception's
            // message, which can be null.
            e.printStackTrace();
            if (callback != null) {
                callback.onError(name, e.getMessage());
            }
        } finally {
            // Runs whether extraction succeeds or throws, removing this task's name from the
            // shared TaskManager.
            TaskManager.getInstance().removeTask(name);
        }
    }
}
