/*
 * Downloads one self-built resource per intent. When no local row exists for selfResId, it fetches
 * the details from rootUrl + getSelfResource.action and inserts a row with downloadSize 0. It then
 * fetches the cover image and the resource file, resuming the file from the stored downloadSize
 * through an HTTP Range header on fetchSelfResource.action. The handler given to
 * FileUtil.writeSelfResToSD saves each reported byte count and rebroadcasts the rate, and
 * onDestroy broadcasts a final percentage. selfResId and selfResInfoDao are fields set in
 * onHandleIntent and read by handler and onDestroy, so they stay null until an intent has been
 * handled.
 */
package com.pelviro.digitallibrary.data.service;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelviro.digitallibrary.data.dao.SelfResInfoDao;
import com.pelviro.digitallibrary.data.dao.SysSettingDao;
import com.pelviro.digitallibrary.utils.AESEncryptUtil;
import com.pelviro.digitallibrary.utils.FileUtil;
import com.pelviro.digitallibrary.utils.HttpUtil;
import com.pelviro.digitallibrary.utils.MessageUtil;
import com.pelviro.digitallibrary.utils.StringUtils;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * 自建资源下载服务
 */
public class DownloadSelfResService extends IntentService {

    private static final String TAG = "DownloadSelfResService";
    /**
     * Set by onHandleIntent; IntentService handles intents one at a time, so onDestroy sees the id
     * of the last intent handled, or null if none ran.
     */
    private String selfResId = null;
    private String rootUrl = null;
    /**
     * Created in onHandleIntent and also used by handler and onDestroy; it stays null until the
     * first intent is handled.
     */
    private SelfResInfoDao selfResInfoDao = null;
    private boolean fileExist = true;

    /**
     * Handlers built with the no-argument constructor bind to the looper of the thread that
     * creates the service, the main thread, so Toasts and DAO writes in handleMessage run there
     * while onHandleIntent runs on the worker thread.
     */
    private Handler toastHandle = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            String result = (String) b.get("result");
            Toast.makeText(DownloadSelfResService.this, result, Toast.LENGTH_SHORT).show();
        }
    };

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 获得收到的数据
            Bundle b = msg.getData();
            String downloadRate = (String) b.get("downloadRate");
            String downloadSize = (String) b.get("downloadSize");
            String selfResId = (String) b.get("selfResId");
            // Progress is saved before it is broadcast, so a later intent resumes from this byte
            // count through the Range header; downloadSize must be a numeric string or
            // Long.valueOf throws here on the main thread.
            selfResInfoDao.updateDownloadsize(selfResId,Long.valueOf(downloadSize));
            Log.d(TAG,"保存下载进度：--->"+downloadRate);
            sendContentBroadcast(selfResId,downloadRate);
        }
    };

    public DownloadSelfResService() {
        //调用父类的有参构造函数
        super("DownloadSelfResService");
    }

    /**
     * 1. 根据selfResId从服务端下载自建资源信息
     * 2. 下载自建资源封面文件到本地
     * 3. 下载自建资源文件
     * @param intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String souceTempCoverPath = "";
            // 从Intent对象中得到处理器传递过来的数据
            selfResId = intent.getExtras().get("selfResId").toString();
            // A missing rootUrl defaults to empty, so the requests below go to the bare action
            // names.
            rootUrl=intent.getExtras().getString("rootUrl","");
            String selfResDir = new SysSettingDao(this).getFileDir() + "schools/";
            selfResInfoDao = new SelfResInfoDao(this);
            Map selfRes = selfResInfoDao.findOne(selfResId);
            Map params = new HashMap();
            params.put("selfResId", selfResId);
            // Only a resource with no local row is fetched from the server; an existing row keeps
            // its stored fields and progress.
            if (selfRes == null) {
                //根据ID向服务端请求自建资源数据信息
                selfRes = (Map) HttpUtil.getMapData(this, rootUrl + "getSelfResource.action", params).get("selfRes");
                Object author = selfRes.get("author");
                String auth = "";
                if(author!=null){auth = author.toString();}
                Object ob = selfRes.get("headPortrait");
                String temp = "";
                if(ob!=null){temp = ob.toString();}
                if (StringUtils.isNotEmpty(temp)) {
                    // The cover path is the id plus the remote name's extension, e.g. id 42 and
                    // headPortrait img/a.png give selfResDir + 42.png; a name without a dot makes
                    // substring throw, ending the intent in the outer catch.
                    souceTempCoverPath = selfResDir +  selfResId +  temp.substring(temp.lastIndexOf("."));
                }
                //创建ContentValues
                ContentValues values = new ContentValues();
                //存储自建资源基本信息
                values.put("selfResId", selfResId);
                values.put("title", selfRes.get("title").toString());
                values.put("author", auth);
                values.put("fileSize", Long.parseLong(selfRes.get("fileSize").toString()));
                String fileName = selfRes.get("fileName").toString();
                values.put("fileName", fileName);
                values.put("createTime", selfRes.get("createTime").toString());
                values.put("userName", selfRes.get("userName").toString());
                values.put("headPortrait", temp);
                values.put("coverPath", souceTempCoverPath);
                //存储默认下载进度为0
                values.put("downloadSize", 0);
                // The local file path follows the same id-plus-extension rule as the cover.
                values.put("path", selfResDir + selfResId + fileName.substring(fileName.lastIndexOf(".")));
                values.put("type", selfRes.get("type").toString());
                //插入数据库
                selfResInfoDao.add(values);
                //从数据库查询刚插入的自建资源
                selfRes = selfResInfoDao.findOne(selfResId);
                // Announces the new entry at 0 percent before any bytes arrive.
                this.sendContentBroadcast(selfResId,"0");
            }
            // 写封面到本地sd卡
            String headPortrait = selfRes.get("headPortrait").toString();
            if (StringUtils.isNoneBlank(headPortrait)) {
                //本地保存的封面路径
                String tempCoverPath = selfRes.get("coverPath").toString();
                // The cover path is rebuilt and saved when the stored path lies outside selfResDir
                // or its file is missing; otherwise the stored path is kept and reused for the
                // file name below.
                if (!tempCoverPath.contains(selfResDir) || (tempCoverPath.contains(selfResDir) && !(new File(tempCoverPath).exists()))) {
                    //将封面保存到本地分类目录
                    tempCoverPath = selfResDir + selfResId + headPortrait.substring(headPortrait.lastIndexOf("."));
                    ContentValues values = new ContentValues();
                    values.put("coverPath", tempCoverPath);
                    selfResInfoDao.update(values, " selfresId = ? ", selfResId);
                }
                //下载封面文件，并复制到指定目录
                writeToSD(headPortrait, selfResDir, tempCoverPath.substring(tempCoverPath.lastIndexOf("/") + 1));
            }
            //下载自建资源文件
            long fileTotalSize = Long.parseLong(selfRes.get("fileSize").toString());
            // Resume offset; it stays 0 when the row has no downloadSize.
            long downloadSize = 0;
            if (selfRes.containsKey("downloadSize")) {
                downloadSize = Long.parseLong(selfRes.get("downloadSize").toString());
            }
            String fileName = selfRes.get("fileName").toString();
            int state = selfResInfoDao.getselfResState(selfResId);
            // When getselfResState reports 0, the path is rewritten and the offset forced to 0, so
            // the download restarts from the first byte.
            if (state == 0) {
                ContentValues values = new ContentValues();
                values.put("path", selfResDir +  selfResId +  fileName.substring(fileName.lastIndexOf(".")));
                selfResInfoDao.update(values, " selfresId = ? ", selfResId);
                downloadSize = 0;
            }
            Map header = new HashMap();
            // Requests the bytes from the offset onward, e.g. downloadSize 1024 gives bytes=1024-.
            header.put("Range", "bytes=" + downloadSize + "-");
            params.put("header", header);
            if(params.containsKey("type") == false){
                params.put("type",selfRes.get("type").toString());
            }
            HttpURLConnection conn = HttpUtil.getHttpURLConnection(this, rootUrl+ "fetchSelfResource.action", params);
            InputStream is = null;
            if (conn != null) {
                is = conn.getInputStream();
                if (is != null) {
                    long temp = 0;
                    temp = conn.getContentLength();
                    // A length of -1 means the response carries no known Content-Length; that body
                    // is read as an AES-encrypted JSON map and its msg entry is toasted instead of
                    // a file being written.
                    if(temp==-1){
                        String enc = HttpUtil.readUTF8Stream(is);
                        String ds = AESEncryptUtil.decrypt(enc);
                        ObjectMapper mapper = new ObjectMapper();
                        Map map = mapper.readValue(ds, Map.class);
                        if (map.containsKey("msg")) {
                            MessageUtil.sendMsg(toastHandle, map.get("msg").toString());
                        }
                    }else{
                        // A stored size of 0 is replaced by this response's Content-Length and
                        // saved, so progress and onDestroy have a divisor.
                        if (fileTotalSize == 0) {
                            fileTotalSize = temp;
                            selfResInfoDao.updateFileSize(selfResId, fileTotalSize);
                        }
                        // Writing is skipped when the offset already reaches the total size.
                        if (downloadSize < fileTotalSize) {
                            FileUtil.writeSelfResToSD(selfResDir, selfResId
                                    + fileName.substring(fileName.lastIndexOf(".")),
                                    selfResId, is, fileTotalSize, downloadSize, handler);
                        }
                    }
                }
            }
        }catch (Exception e){
            // Any failure, such as a missing server field or a network error, is only logged; the
            // intent ends and onDestroy still broadcasts.
            e.printStackTrace();
        }
    }

    /**
     * Receivers filter on this action and read selfResId and downloadRate, a percentage string or
     * -1.
     */
    protected void sendContentBroadcast(String selfResId,String downloadRate){
        Intent intent = new Intent();
        intent.setAction("com.pelviro.digitallibrary.selfRes.download");
        intent.putExtra("downloadRate",downloadRate);
        intent.putExtra("selfResId",selfResId);
        sendBroadcast(intent);
    }
    /**
     * 任务执行完后自动调用
     */
    @Override
    public void onDestroy() {
        // Integer division gives the final percentage, e.g. 512 of 2048 bytes gives 25; -1 is sent
        // when the size is 0 or when there is no row or no DAO.
        Map selfRes = selfResInfoDao == null ? null : selfResInfoDao.findOne(selfResId);
        if(selfRes != null) {
            long downloadSize = Long.valueOf(selfRes.get("downloadSize").toString());
            long fileSize = Long.valueOf(selfRes.get("fileSize").toString());
            if(fileSize>0) {
                sendContentBroadcast(selfResId, String.valueOf(downloadSize * 100 / fileSize));
            }else{
                sendContentBroadcast(selfResId, "-1");
            }
        }else{
            sendContentBroadcast(selfResId, "-1");
        }
        super.onDestroy();
    }

    /**
     * 写文件到本地sd卡
     * @param url
     * @param rootDir
     * @param fileName
     * @throws Exception
     */
    private void writeToSD(String url,String rootDir,String fileName) throws Exception{
        // The cover URL is resolved against rootUrl with no extra parameters, and the response's
        // Content-Length is passed along to FileUtil.writeToSD.
        HttpURLConnection conn = HttpUtil.getHttpURLConnection(this, rootUrl+url,new HashMap());
        if (conn != null) {
            InputStream is = conn.getInputStream();
            if (is != null) {
                FileUtil.writeToSD(rootDir,fileName, is, conn.getContentLength());
            }
        }
    }
}
