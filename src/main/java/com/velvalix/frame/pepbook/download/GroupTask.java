/*
 * Downloads a group's files strictly one after another, unzipping each finished file and reporting
 * the group to the listener as one download. index marks the current child. downItem starts that
 * child, and onFinish or onError advances index and calls downItem again until index passes the
 * list end. Progress adds the sizes of finished files, held in currentLen, to the current file's
 * bytes.
 */
package com.velvalix.frame.pepbook.download;

import com.velvalix.frame.download.DownloadManger;
import com.velvalix.frame.download.Utils;
import com.velvalix.frame.download.callback.DownloadCallback;
import com.velvalix.frame.download.data.DownloadData;
import com.velvalix.frame.pepbook.AppHolder;
import com.velvalix.frame.pepbook.DownloadEventListener;
import com.velvalix.frame.pepbook.unzip.UnzipTask;
import com.velvalix.frame.pepbook.TaskManager;

import java.io.File;
import java.util.List;

/**
 * 描述: 文件组下载任务
 */
public class GroupTask extends AbsTask<GroupDownloadInfo> {

    public interface GroupDownloadListener extends DownloadEventListener{

        /**
         * Returning true makes downItem skip starting this child, so the listener must continue
         * the chain through download or next. Returning false lets downItem start the child
         * unchanged.
         */
        boolean modifyUrl(DownloadInfo  info,GroupTask task);

    }


    private  int index;
    private volatile List<DownloadInfo> groupList;
    private int lastFileSize;
    private GroupDownloadListener  listener;
    private DownloadInfo currentInfo;
    DownloadManger downloadManger;
    private DownloadData downloadData;
    /**
     * Denominator for group progress: the group's summed size, or the first file's size from
     * onStart when that sum was 0.
     */
    private long total;
    private volatile  long currentLen;
    public GroupTask(GroupDownloadInfo info, GroupDownloadListener listener) {
        super(info);
        groupList=info.getDownloadInfos();
        this.listener=listener;
        this.index=0;
        total=info.getTotalSize();
        this.downloadManger=DownloadManger.getInstance(AppHolder.getInstance().getContext());
    }

    private DownloadCallback downloadListener=new DownloadCallback() {

        @Override
        public void onCancel() {

        }

        @Override
        public void onError(String error) {
            index++;
            if(listener != null){
                listener.onDownloadError(info.getDownloadId(),error);
            }
            // A failed child is not retried. The error is reported under the group id, and the
            // group moves on without adding that file's size to currentLen.
            downItem();
        }

        @Override
        public void onFinish(File file) {
            // unzip reads currentInfo, so it must run before downItem replaces currentInfo with
            // the next child.
            unzip(file);
            index++;
            downloadManger.destroy(downloadData.getId());
            // Example: files of 100 and 200 bytes. After the first finishes, currentLen is 100, so
            // 50 bytes into the second reports Utils.getPercentage(150, 300).
            currentLen+=lastFileSize;
            downItem();
        }

        @Override
        public void onPause() {

        }

        @Override
        public void onProgress(long currentSize, long totalSize, float percentage, String speed) {
            if(listener != null){
                float percent = Utils.getPercentage(currentLen+currentSize,total);
                listener.onDownloadProgress(info.getDownloadId(),percent,speed);
            }
        }

        @Override
        public void onStart(long currentSize, long totalSize, float progress) {
            lastFileSize= (int) totalSize;
            if(total==0){
                total=totalSize;
            }
        }

        @Override
        public void onWait() {

        }
    };

    @Override
    public void start() {
        if(listener != null){
           listener.onDownloadStart(info.downloadId,0,total,0);
        }
        downItem();
    }

    private void downItem(){
        // An index equal to the list size ends the group, and an empty list finishes as soon as
        // start runs.
        if(index < groupList.size()){
            currentInfo = groupList.get(index);
            if(listener!=null){
                boolean modified=listener.modifyUrl(currentInfo,this);
                //url 未被拦截器修改时直接下载
                if(!modified){
                    downloadData=currentInfo.createData();
                    downloadManger.start(downloadData,downloadListener);
                }
            }
        }else{
            AppHolder.getInstance().removeTask(info.getDownloadId());
            listener.onDownloadFinish(info.getDownloadId());
        }
    }

    private void unzip(File file){
        // Each archive is extracted beside its own file and registered under the child's id, not
        // the group's.
        UnzipTask unzipTask=new UnzipTask(currentInfo.downloadId,file.getAbsolutePath(),file.getParentFile().getAbsolutePath(),true);
        TaskManager.getInstance().addTask(currentInfo.getDownloadId(),unzipTask);
    }

    //-------外部方法调用
    public void next(){
        index++;
        downItem();
    }
    //----------------

    @Override
    public void pause() {

    }

    @Override
    public boolean resume() {
        return false;
    }

    @Override
    public void cancel() {
        info.setDownloadState(AbsDownloadInfo.State_NULL);
        downloadManger.cancel(currentInfo.getUrl());
        downloadManger.destroy(currentInfo.getUrl());
        AppHolder.getInstance().removeTask(info.getDownloadId());
    }

    /**
     * Starts the given info as the current child without changing index, so its finish or error
     * advances past the child the listener took over.
     */
    public void download(DownloadInfo info){
        currentInfo=info;
        downloadData=currentInfo.createData();
        downloadManger.start(downloadData,downloadListener);
    }
}
