/*
 * Downloads one e-book per intent. For a book with no local row, it fetches the details from
 * getBookDetails.action and the license from fetchBookLicense.action, then inserts a row with
 * fileSize and downloadSize 0 and the license expiry and key stored encrypted. Before the cover
 * and file are downloaded, an expired license is fetched again. The file resumes from the stored
 * downloadSize through an HTTP Range header on fetchBookFile.action. Progress from handler is
 * written to the row and broadcast, and onDestroy reports a final percentage using the bookId and
 * bookInfoDao fields that onHandleIntent sets.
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
import com.pelviro.digitallibrary.data.dao.BookInfoDao;
import com.pelviro.digitallibrary.data.dao.SysSettingDao;
import com.pelviro.digitallibrary.utils.AESEncryptUtil;
import com.pelviro.digitallibrary.utils.FileUtil;
import com.pelviro.digitallibrary.utils.HttpUtil;
import com.pelviro.digitallibrary.utils.MessageUtil;
import com.pelviro.digitallibrary.utils.StringUtils;
import com.velvalix.frame.diandu.config.Settings;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 电子图书下载服务
 */
public class DownloadService extends IntentService {

    private static final String TAG = "DownloadService";
    /**
     * Set by onHandleIntent; because IntentService handles intents one at a time, onDestroy
     * reports only the last bookId handled.
     */
    private String bookId = null;
    private String rootUrl = null;
    private BookInfoDao bookInfoDao = null;

    /**
     * Bound to the main thread's looper because the service is constructed there, so the Toast is
     * shown on the main thread while the download runs on the worker thread.
     */
    private Handler toastHandle = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            String result = (String) b.get("result");
            Toast.makeText(DownloadService.this, result, Toast.LENGTH_SHORT).show();
        }
    };
    /**
     * Receives the progress messages from FileUtil.writeToSD, which is given this handler together
     * with bookId and the resume offset.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 获得收到的数据
            Bundle b = msg.getData();
            String downloadRate = (String) b.get("downloadRate");
            String downloadSize = (String) b.get("downloadSize");
            String bookId = (String) b.get("bookId");
            // Progress is saved before the broadcast, so a later intent resumes from this byte
            // count; a non-numeric downloadSize makes Long.valueOf throw on the main thread.
            bookInfoDao.updateDownloadsize(bookId,Long.valueOf(downloadSize));
            Log.d(TAG,"保存下载进度：--->"+downloadRate);
            sendContentBroadcast(bookId,downloadRate);
        }
    };

    public DownloadService() {
        //调用父类的有参构造函数
        super("DownloadService");
    }

    /**
     * 1. 根据bookId从服务端下载电子书信息
     * 2. 下载电子书封面文件到本地
     * 3. 下载电子图书文件
     * @param intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String souceTempCoverPath = "";
            // 从Intent对象中得到处理器传递过来的数据
            bookId = intent.getExtras().get("bookId").toString();
            // A missing rootUrl defaults to empty, which also enables the reading-schedule request
            // below.
            rootUrl=intent.getExtras().getString("rootUrl","");

            String bookDir = new SysSettingDao(this).getFileDir() + "books/";
            bookInfoDao = new BookInfoDao(this);
            Map book = bookInfoDao.findOne(bookId);
            Map params = new HashMap();
            params.put("bookId", bookId);
            // Only a book with no local row is fetched from the server; an existing row keeps its
            // fields, license and progress.
            if (book == null) {
                //根据电子图书编号向服务端请求图书详情
                String url1 = rootUrl + "getBookDetails.action";
                book = (Map) HttpUtil.getMapData(this, url1, params).get("book");
                //获取授权信息
                String url2 = rootUrl+"fetchBookLicense.action";
                Map license = HttpUtil.getMapData(this, url2, params);
                int schedule = 0;
                // The last-read page is requested only when rootUrl is empty, from the bare
                // getUserRBSchedule.action; a result of 0 makes schedule.pageNum the stored
                // pageNum, otherwise it stays 0.
                if(rootUrl.equals("")){
                    String url = "getUserRBSchedule.action";
                    Map result = HttpUtil.getMapData(this, url, params);
                    if (result.get("result").equals("0")) {
                        schedule = (Integer) ((Map)result.get("schedule")).get("pageNum");
                    }
                }

                Object ob = book.get("bookCover");
                String temp = "";
                if(ob!=null){temp = ob.toString();}
                Object author = book.get("author");
                String auth = "";
                if(author!=null){auth = author.toString();}
                if (StringUtils.isNotEmpty(temp)) {
                    // The cover path is bookId plus the cover name's extension, e.g. id 7 and
                    // bookCover c/x.jpg give bookDir + 7.jpg; a name without a dot makes substring
                    // throw, ending the intent in the outer catch.
                    souceTempCoverPath = bookDir + bookId + temp.substring(temp.lastIndexOf("."));
                }
                //创建ContentValues
                ContentValues values = new ContentValues();
                //存储电子图书基本信息到电子图书表
                values.put("bookId", bookId);
                values.put("bookName", book.get("bookName").toString());
                values.put("bookCover", temp);
                values.put("coverPath", souceTempCoverPath);
                // The size starts at 0, so the first file response's Content-Length becomes the
                // size at the check further down.
                values.put("fileSize", 0L);
                //存储默认下载进度为0
                values.put("downloadSize", 0);
                // The local name is bookId plus the server's fileType, e.g. id 7 and fileType pdf
                // give bookDir + 7.pdf; fileType also becomes the type parameter of the file
                // request.
                values.put("path", bookDir + bookId + "." + book.get("fileType").toString());
                values.put("fileType", book.get("fileType").toString());
                values.put("pageNum", schedule); //默认存储上次阅读到的页码
                values.put("totalPage", 0);
                values.put("author", auth);
                values.put("isScored", 0);
                values.put("lastReadTime", 0);
                values.put("noteCount", 0);
                try{
                    // Appending 23:59:59 keeps the license valid to the end of its expiry day in
                    // the yyyy-MM-dd HH:mm:ss form later given to isExpired; if encryption fails,
                    // both values are left out and the row is still inserted.
                    values.put("expiredDate",AESEncryptUtil.encrypt(license.get("expiredDate").toString()+" 23:59:59",Settings.key("YOUR_LICENSE_AES_KEY")));
                    values.put("key",AESEncryptUtil.encrypt(license.get("key").toString(),Settings.key("YOUR_LICENSE_AES_KEY")));
                }catch(Exception e){
                    e.printStackTrace();
                }
                //插入数据库
                bookInfoDao.add(values);
                //从数据库查询刚插入的book
                book = bookInfoDao.findOne(bookId);
            }
            //检查授权是否过期
            if(bookInfoDao.isExpired(book.get("expiredDate").toString(), new Date(), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"))){
                // Runs when isExpired reports the stored expiry as past; the same bookId params
                // fetch a fresh license.
                String url = rootUrl+"fetchBookLicense.action";
                Map license = HttpUtil.getMapData(this, url, params);
                String expiredDate = license.get("expiredDate").toString()+" 23:59:59";
                String key = license.get("key").toString();
                // The in-memory map gets the plain values while the row gets encrypted ones, so
                // only the database copy is encrypted.
                book.put("expiredDate",expiredDate);
                book.put("key",key);
                ContentValues values = new ContentValues();
                try{
                    values.put("expiredDate",AESEncryptUtil.encrypt(expiredDate,Settings.key("YOUR_LICENSE_AES_KEY")));
                    values.put("key",AESEncryptUtil.encrypt(key,Settings.key("YOUR_LICENSE_AES_KEY")));
                }catch(Exception e){
                    e.printStackTrace();
                }
                bookInfoDao.update(values, " bookId = ? ", bookId);
            }
            // 写封面到本地sd卡
            String bookCover = book.get("bookCover").toString();
            if (StringUtils.isNoneBlank(bookCover)) {
                //本地保存的封面路径
                String tempCoverPath = book.get("coverPath").toString();
                // The cover path is rebuilt and saved when the stored path lies outside bookDir or
                // its file is missing; the resulting file name is what the cover download writes.
                if (!tempCoverPath.contains(bookDir) || (tempCoverPath.contains(bookDir) && !(new File(tempCoverPath).exists()))) {
                    //将封面保存到本地分类目录
                    tempCoverPath = bookDir + bookId + bookCover.substring(bookCover.lastIndexOf("."));
                    ContentValues values = new ContentValues();
                    values.put("coverPath", tempCoverPath);
                    bookInfoDao.update(values, " bookId = ? ", bookId);
                }
                //下载封面文件，并复制到指定目录
                writeToSD(bookCover, bookDir, tempCoverPath.substring(tempCoverPath.lastIndexOf("/") + 1));
            }
            //下载电子图书文件
            long fileTotalSize = Long.parseLong(book.get("fileSize").toString());
            // Resume offset read from the row; it stays 0 when the row has no downloadSize.
            long readedFileSize = 0;
            if (book.containsKey("downloadSize")) {
                readedFileSize = Long.parseLong(book.get("downloadSize").toString());
            }
            int state = bookInfoDao.getBookState(bookId);
            // When getBookState reports 0, the path is rewritten and the offset reset, so the file
            // is fetched again from the first byte.
            if (state == 0) {
                ContentValues values = new ContentValues();
                values.put("path", bookDir + bookId + "." + book.get("fileType").toString());
                bookInfoDao.update(values, " bookId = ? ", bookId);
                readedFileSize = 0;
            }
            Map header = new HashMap();
            // Asks for the bytes from the offset onward, e.g. an offset of 2048 gives bytes=2048-.
            header.put("Range", "bytes=" + readedFileSize + "-");
            params.put("header", header);
            if(params.containsKey("type") == false){
                params.put("type",book.get("fileType").toString());
            }
            HttpURLConnection conn = HttpUtil.getHttpURLConnection(this, rootUrl+"fetchBookFile.action", params);
            if (conn != null) {
                InputStream is = conn.getInputStream();
                if (is != null) {
                    long temp = 0;
                    temp = conn.getContentLength();
                    // A Content-Length of -1 is treated as an error reply: the body is read as
                    // UTF-8, AES-decrypted, parsed as JSON, and any msg entry is toasted through
                    // toastHandle.
                    if(temp==-1){
                        String enc = HttpUtil.readUTF8Stream(is);
                        String ds = AESEncryptUtil.decrypt(enc);
                        ObjectMapper mapper = new ObjectMapper();
                        Map map = mapper.readValue(ds, Map.class);
                        if (map.containsKey("msg")) {
                            MessageUtil.sendMsg(toastHandle, map.get("msg").toString());
                        }
                    }else{
                        // With the 0 size stored at insert, this response's length becomes the
                        // book's size and is saved, giving onDestroy a divisor.
                        if (fileTotalSize == 0) {
                            fileTotalSize = temp;
                            bookInfoDao.updateFileSize(bookId, fileTotalSize);
                        }
                        // Nothing is written when the offset already reaches the total size.
                        if (readedFileSize < fileTotalSize) {
                            FileUtil.writeToSD(bookDir, bookId + "." + book.get("fileType").toString(),
                                    bookId, is, fileTotalSize, readedFileSize, handler);
                        }
                    }
                }
            }
        }catch (Exception e){
            // Any exception, from a missing server field to a network error, is only logged;
            // onDestroy still sends its broadcast.
            e.printStackTrace();
        }
    }
    /**
     * Receivers filter on this action and read bookId and downloadRate, a percentage string or -1.
     */
    protected void sendContentBroadcast(String bookId,String downloadRate){
        Intent intent = new Intent();
        intent.setAction("com.pelviro.digitallibrary.book.download");
        intent.putExtra("downloadRate",downloadRate);
        intent.putExtra("bookId",bookId);
        sendBroadcast(intent);
    }
    /**
     * 任务执行完后自动调用
     */
    @Override
    public void onDestroy() {
        // Reports the final percentage, or "-1" when the size is unknown or the row is missing;
        // if no intent was handled, bookInfoDao is null here.
        Map book = bookInfoDao == null ? null : bookInfoDao.findOne(bookId);
        if(book != null) {
            long downloadSize = Long.valueOf(book.get("downloadSize").toString());
            long fileSize = Long.valueOf(book.get("fileSize").toString());
            if(fileSize>0) {
                // Integer percentage, e.g. 512 of 2048 bytes gives 25.
                sendContentBroadcast(bookId, String.valueOf(downloadSize * 100 / fileSize));
            }else{
                sendContentBroadcast(bookId, "-1");
            }
        }else{
            sendContentBroadcast(bookId, "-1");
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
        // The cover URL is resolved against rootUrl with an empty parameter map, and the
        // response's Content-Length is passed to FileUtil.writeToSD.
        HttpURLConnection conn = HttpUtil.getHttpURLConnection(this, rootUrl+url,new HashMap());
        if (conn != null) {
            InputStream is = conn.getInputStream();
            if (is != null) {
                FileUtil.writeToSD(rootDir,fileName, is, conn.getContentLength());
            }
        }
    }
}
