/*
 * Downloads one DownloadInfo through the shared DownloadManger. When the finished file has an
 * archive extension, it hands that file to an UnzipTask in TaskManager. start builds a
 * DownloadData and registers callback, whose events update the info's state and are relayed to the
 * listener. State goes from State_Wait to State_ING on start and to State_Fail on error. After a
 * download that gets extracted, it goes through State_Unzip to State_UZ_Success.
 */
package com.velvalix.frame.pepbook.download;

import android.text.TextUtils;

import com.velvalix.frame.download.DownloadManger;
import com.velvalix.frame.download.callback.DownloadCallback;
import com.velvalix.frame.download.data.DownloadData;
import com.velvalix.frame.pepbook.AppHolder;
import com.velvalix.frame.pepbook.DownloadEventListener;
import com.velvalix.frame.pepbook.unzip.UnzipCallback;
import com.velvalix.frame.pepbook.unzip.UnzipTask;
import com.velvalix.frame.pepbook.TaskManager;

import java.io.File;

/**
 * 描述: 单个下载任务 , 解压
 */
public class SingleTask extends AbsTask<DownloadInfo> {

    DownloadManger downloadManger;
    DownloadData downloadData;
    DownloadEventListener listener;

    public SingleTask(DownloadInfo info, DownloadEventListener listener) {
        super(info);
        this.listener=listener;
        downloadManger=DownloadManger.getInstance(AppHolder.getInstance().getContext());
    }

    @Override
    public void start() {
        // State_Wait is set before the engine starts, and onStart later moves it to State_ING.
        info.setDownloadState(AbsDownloadInfo.State_Wait);
        if(TextUtils.isEmpty(info.getDirPath())){
            info.setDirPath(info.getDirPath());
        }
        downloadData=info.createData();
        downloadManger=DownloadManger.getInstance(AppHolder.getInstance().getContext());
        downloadManger.start(downloadData,callback);

    }


    DownloadCallback callback=new DownloadCallback() {

        @Override
        public void onCancel() {

        }

        @Override
        public void onError(String error) {
            info.setDownloadState(AbsDownloadInfo.State_Fail);
            // The engine entry for this id is destroyed on failure as well as on finish.
            downloadManger.destroy(info.getDownloadId());
            if(listener != null)
                listener.onDownloadError(info.getDownloadId(),error);
        }

        @Override
        public void onFinish(File file) {
            // The listener hears that the download finished before extraction begins. Unzip events
            // follow separately through onUnzipStart and onUnzipFinish.
            if(listener != null)
                listener.onDownloadFinish(info.getDownloadId());
            downloadManger.destroy(info.getDownloadId());
            unzip(file);
        }

        @Override
        public void onPause() {

        }

        @Override
        public void onProgress(long currentSize, long totalSize, float percentage, String speed) {

            // The engine's percentage is passed on unchanged, unlike GroupTask, which recomputes
            // it over the whole group.
            if(listener != null)
                listener.onDownloadProgress(info.getDownloadId(),percentage,speed);
        }

        @Override
        public void onStart(long currentSize, long totalSize, float progress) {
            info.setDownloadState(AbsDownloadInfo.State_ING);
            // Like the other callbacks, this calls listener only when it is not null.
            if(listener != null)
                listener.onDownloadStart(info.downloadId,currentSize,totalSize,progress);
        }

        @Override
        public void onWait() {

            info.setDownloadState(AbsDownloadInfo.State_Wait);
            if(listener != null)
                listener.onDownloadWait(info.getDownloadId());
        }

    };

    //解压
    private void  unzip(File file){
        // Only names ending in .zip, .rar or .7zip are extracted. Any other file is left as
        // downloaded, and no unzip callbacks run for it.
        if(file.getName().endsWith(".zip")|| file.getName().endsWith(".rar")|| file.getName().endsWith(".7zip")){

            // The archive is extracted into the folder that holds it, under the same id as the
            // download.
            UnzipTask unzipTask = new UnzipTask(info.getDownloadId(), file.getAbsolutePath(), file.getParent(),true, new UnzipCallback() {
                @Override
                public boolean canInterceptZip(String id, String zipName,String folderName) {
                    if(listener!=null){
                        return listener.canInterceptZip(id, zipName,folderName);
                    }
                    return false;
                }

                @Override
                public void onError(String id, String error) {
                    // On failure only the TaskManager entry is removed, and the error message
                    // reaches the listener prefixed with UnzipError.
                    TaskManager.getInstance().removeTask(id);
                    if(listener!=null)
                    listener.onDownloadError(id, "UnzipError  msg is " + error);
                }

                @Override
                public void onFinish(String id) {
                    // On success the listener is told first, then both the AppHolder and
                    // TaskManager registrations for this id are dropped.
                    info.setDownloadState(AbsDownloadInfo.State_UZ_Success);
                    if(listener!=null)
                        listener.onUnzipFinish(id);
                    AppHolder.getInstance().removeTask(id);
                    TaskManager.getInstance().removeTask(id);
                }

                @Override
                public void onProgress(String id, int progress) {

                }

                @Override
                public void onStart(String id) {
                    // The listener is told before the state becomes State_Unzip, so during
                    // onUnzipStart the info still shows its previous state.
                    if(listener != null)
                        listener.onUnzipStart(info.getDownloadId());
                    info.setDownloadState(AbsDownloadInfo.State_Unzip);
                }
            });

            TaskManager.getInstance().addTask(info.getDownloadId(),unzipTask);
        }

    }



    @Override
    public void pause() {
        info.setDownloadState(AbsDownloadInfo.State_Pause);
        // State_Pause is recorded before the engine is asked to pause. resume returns the engine's
        // result and does not itself change the state.
        downloadManger.pause(info.getDownloadId());
    }

    @Override
    public boolean resume() {
        return downloadManger.resume(info.getDownloadId());
    }

    @Override
    public void cancel() {
        info.setDownloadState(AbsDownloadInfo.State_Pause);
        downloadManger.cancel(info.getDownloadId());
    }
}
