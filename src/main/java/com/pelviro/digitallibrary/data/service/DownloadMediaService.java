/*
 * Downloads one media item and its files for each start intent. onHandleIntent makes sure the item
 * has a local parent row with its cover image and child rows for its files, calling
 * getMedia.action when either is missing. It then requests fetchMedia.action for the wanted files
 * with a Range header that resumes from the stored downloadSize. Progress arrives through the
 * handler field, which saves the byte count and rebroadcasts it, and onDestroy broadcasts a final
 * percentage for the last intent's item.
 */
package com.pelviro.digitallibrary.data.service;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelviro.digitallibrary.data.dao.MediaInfoDao;
import com.pelviro.digitallibrary.data.dao.SysSettingDao;
import com.pelviro.digitallibrary.utils.AESEncryptUtil;
import com.pelviro.digitallibrary.utils.Constants;
import com.pelviro.digitallibrary.utils.FileUtil;
import com.pelviro.digitallibrary.utils.HttpUtil;
import com.pelviro.digitallibrary.utils.MessageUtil;
import com.pelviro.digitallibrary.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadMediaService extends IntentService {
	private static final String TAG = "DownloadMediaService";
	/**
	 * Set from the latest intent and read again in onDestroy, so the final broadcast describes
	 * only the most recent request.
	 */
	private String mediaId = null;
	private String mediaFileId = null;
	private String rootUrl = null;
	private MediaInfoDao mediaInfoDao = null;

	public DownloadMediaService() {
		super("DownloadMediaService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			this.mediaId = intent.getExtras().getString("mediaId", null);
			// Unlike mediaId, this extra has no default: a missing value makes toString throw,
			// which ends the intent in the catch block.
			this.mediaFileId = intent.getExtras().get("mediaFileId").toString();
			this.rootUrl = intent.getExtras().getString("rootUrl", "");
			SysSettingDao sysSettingDao = new SysSettingDao(this);
			String fileDir = sysSettingDao.getFileDir()+ "videos/";
			mediaInfoDao = new MediaInfoDao(this);
			Map mediaInfo = mediaInfoDao.findOne(mediaId);
			Map params = new HashMap();
			Map map = null;
			String mediaImagePath = null;
			params.put("mediaId",this.mediaId);
			// With no parent row yet, the server's media record becomes a row with parentId -1,
			// and the file rows inserted below carry this mediaId as their parentId.
			if(mediaInfo == null){
				map = HttpUtil.getMapData(this, rootUrl + "getMedia.action", params);
				Map mediaMap = (Map)map.get("media");
				Object headImageObj = mediaMap.get("headImage");
				String headImage = "";
				if(headImageObj != null){
					headImage = headImageObj.toString();
				}
				Object authorObj = mediaMap.get("author");
				String author = "";
				if(authorObj != null){
					author = authorObj.toString();
				}
				mediaImagePath = "";
				if(StringUtils.isNotEmpty(headImage)){
					// The cover is saved as mediaId plus the extension of the server path:
					// headImage "/img/c.png" with mediaId "42" gives fileDir + "42.png".
					mediaImagePath = fileDir + mediaId + headImage.substring(headImage.lastIndexOf("."));
				}
				ContentValues values = new ContentValues();
				values.put("mediaId", mediaId);
				values.put("title", mediaMap.get("title").toString());
				values.put("headImage", headImage);
				values.put("headImagePath", mediaImagePath);
				values.put("fileSize", 0);
				values.put("downloadSize", 0);
				values.put("path", fileDir + mediaId);
				values.put("type", mediaMap.get("type").toString());
				values.put("progress", 0);
				values.put("totalSectionCount", Integer.parseInt(mediaMap.get("totalSectionCount").toString()));
				values.put("author", author);
				values.put("parentId", -1);
				values.put("duration", 0);
				values.put("reciter", mediaMap.get("reciter").toString());
				values.put("remark", mediaMap.get("remark").toString());
				values.put("mediaIndex", 0);
				values.put("isScored",0);
				values.put("lastReadTime",0);
				mediaInfoDao.add(values);
				if (StringUtils.isNoneBlank(headImage)){
					writeToSD(headImage,fileDir,mediaImagePath.substring(mediaImagePath.lastIndexOf("/")+1));
				}
				sendContentBroadcast(mediaId,mediaFileId,"0");
			} else {
				String headImage  = mediaInfo.get("headImage").toString();
				if (StringUtils.isNoneBlank(headImage)){
					mediaImagePath = mediaInfo.get("headImagePath").toString();
					// A stored cover path outside the current fileDir, or a cover file that no
					// longer exists, gets a recomputed path, a row update and a fresh download.
					if(!mediaImagePath.contains(fileDir) || new File(mediaImagePath).exists()==false){
						mediaImagePath = fileDir + mediaId + headImage.substring(headImage.lastIndexOf("."));
						ContentValues values = new ContentValues();
						values.put("headImagePath",mediaImagePath);
						mediaInfoDao.update(values," mediaId = ? ",mediaId);
						writeToSD(headImage,fileDir,mediaImagePath.substring(mediaImagePath.lastIndexOf("/")+1));
					}
				}
			}

			// A null result is treated as "no file rows yet". The getMedia response is fetched
			// here only if the parent branch above did not already fetch it.
			List<Map<String, Object>> mediaFiles = mediaInfoDao.findMediaFiles(mediaId, mediaFileId);
			if (mediaFiles == null) {
				if (map == null){
					map = HttpUtil.getMapData(this, rootUrl + "getMedia.action", params);
				}
				List<Map> mediaFilesList = (List<Map>)map.get("mediaFiles");
				for (Map mediaFilesMap : mediaFilesList) {
					ContentValues values = new ContentValues();
					// Each file row stores the server's file id in mediaId and the parent's id in
					// parentId, the pair that the update filter " parentId = ? and mediaId = ?"
					// below matches on.
					values.put("mediaId", mediaFilesMap.get("id").toString());
					values.put("title", mediaFilesMap.get("fileName").toString());
					values.put("headImage", "");
					values.put("headImagePath", "");
					values.put("fileSize", Integer.parseInt(mediaFilesMap.get("fileSize").toString()));
					values.put("downloadSize", 0);
					values.put("path", fileDir + mediaId + "/" + mediaFilesMap.get("fileName").toString());
					values.put("type", "");
					values.put("progress", 0);
					values.put("totalSectionCount", 0);
					values.put("author", "");
					values.put("parentId", mediaId);
					values.put("duration", Integer.parseInt(mediaFilesMap.get("duration").toString()));
					values.put("reciter", "");
					values.put("remark", "");
					values.put("mediaIndex", Integer.parseInt(mediaFilesMap.get("index").toString()));
					values.put("isScored",0);
					values.put("lastReadTime",0);
					mediaInfoDao.add(values);
				}
				mediaFiles = mediaInfoDao.findMediaFiles(mediaId, mediaFileId);
			}
			for (Map mediaFileMap : mediaFiles) {
				// When a mediaFileId is given, every other file is skipped, so the intent
				// downloads at most that one file.
				if (mediaFileId != null) {
					if (mediaFileMap.get("mediaId").toString().equals(mediaFileId)) {
					} else {
						continue;
					}
				}
				File targetFile = new File(fileDir + mediaId, mediaFileMap.get("title").toString());
				// Titles come from the server, so a name such as "../x" could resolve outside the
				// media folder. Such files are skipped instead of written.
				if (!isInsideDir(fileDir, targetFile)) {
					Log.w(TAG, "Skipping media file outside download folder: " + targetFile.getPath());
					continue;
				}
				long fileSize = Long.valueOf(mediaFileMap.get("fileSize").toString());
				String mFileId = mediaFileMap.get("mediaId").toString();
				long downloadSize = Long.parseLong(mediaFileMap.get("downloadSize").toString());
				// For state 0 the row's path is rewritten under the current folder, and the
				// download starts again from byte 0.
				int mediaState = mediaInfoDao.getMediaState(mediaId,mFileId);
				if(mediaState == 0){
					ContentValues values = new ContentValues();
					values.put("path", fileDir + mediaId + "/" + mediaFileMap.get("title").toString());
					mediaInfoDao.update(values," parentId = ? and mediaId = ?",mediaId, mFileId);
					//重置本地路径，从头开始下载
					downloadSize = 0;
				}
				Map header = new HashMap();
				// Resumes from the saved byte count: downloadSize 1000 sends "bytes=1000-". params
				// is shared across iterations, so header and mediaFileId are overwritten for each
				// file while mediaId stays.
				header.put("Range","bytes="+downloadSize+"-");
				params.put("header",header);
				params.put("mediaFileId",mFileId);
				HttpURLConnection httpURLConnection = HttpUtil.getHttpURLConnection(this, rootUrl + "fetchMedia.action", params);
				if (httpURLConnection != null) {
					InputStream in = httpURLConnection.getInputStream();
					if (in != null) {
						long totalSize = httpURLConnection.getContentLength();
						// A content length of -1 is handled as an encrypted JSON reply instead of
						// file data. It is decrypted, parsed with Jackson, and its msg is shown as
						// a toast.
						if (totalSize == -1) {
							String msg = HttpUtil.readUTF8Stream(in);
							msg = AESEncryptUtil.decrypt(msg);
							//将json 格式的数据转为Map
							ObjectMapper objectMapper = new ObjectMapper();
							Map<String,Object> resultMap = objectMapper.readValue(msg, Map.class);
							if(resultMap.containsKey("msg")){
								MessageUtil.sendMsg(toastHandle,resultMap.get("msg").toString());
							}
						} else {
							// A stored fileSize of 0 takes the response length as the size.
							// Otherwise the stored size stays the total, so the shorter length of
							// a ranged response does not replace it.
							if (fileSize == 0) {
								//修改文件大小信息
								mediaInfoDao.updateFileSize(mediaId, mediaFileId, totalSize);
							} else {
								totalSize = fileSize;
							}
							// Nothing is written when the saved count already reaches the total,
							// for example 2048 of 2048 bytes.
							if (downloadSize < totalSize) {
								FileUtil.writeMediaToSD(fileDir + mediaId, mediaFileMap.get("title").toString(), mediaId,mFileId, in, totalSize, downloadSize, handler);
							}
						}
					}
				}
			}
			//文件存好后书架刷新列表
			sendBroadcast(new Intent(Constants.BROADCAST_BOOKSHELF_REFRESH));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both handlers are created while the service object is constructed on the main thread, so
	 * their messages run there while onHandleIntent works on the IntentService worker thread.
	 */
	private Handler toastHandle = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			String message = (String) msg.getData().get("result");
			Toast.makeText(DownloadMediaService.this,message,Toast.LENGTH_SHORT).show();
		}
	};

	//跟新下载进度条
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			String progress = (String)msg.getData().get("downloadRate");
			String downloadSize = (String)msg.getData().get("downloadSize");
			String mFileId = (String)msg.getData().get("mediaId");
			String bookId = (String)msg.getData().get("bookId");
			// The message's bookId value serves as the parent media id for both the database
			// update and the broadcast. downloadSize arrives as a string and is parsed here.
			mediaInfoDao.updateDownloadsize(bookId, mFileId, Long.valueOf(downloadSize));
			Log.d(TAG, "保存下载进度：--->" + progress);
			sendContentBroadcast(bookId,mFileId, progress);
		}
	};

	/**
	 * All of this class's progress broadcasts use this action with the downloadRate, mediaId and
	 * mediaFileId extras. onDestroy sends either a percentage or "-1" as the rate.
	 */
	protected void sendContentBroadcast(String mediaId, String mediaFileId, String progress) {

		Intent intent = new Intent();
		intent.setAction("com.pelviro.digitallibrary.media.download");
		intent.putExtra("downloadRate", progress);
		intent.putExtra("mediaId", mediaId);
		intent.putExtra("mediaFileId",mediaFileId);
		this.sendBroadcast(intent);
	}

	//写文件
	private void writeToSD(String url,String path,String fileName) throws Exception {
		// The cover is fetched from rootUrl plus the server-supplied image path, and only if
		// path/fileName stays inside path.
		if (!isInsideDir(path, new File(path, fileName))) {
			return;
		}
		Map tempParams = new HashMap();
		HttpURLConnection httpURLConnection = HttpUtil.getHttpURLConnection(this, rootUrl + url, tempParams);
		if (httpURLConnection != null) {
			InputStream in = httpURLConnection.getInputStream();
			if(in !=null){
				FileUtil.writeToSD(path,fileName,in,httpURLConnection.getContentLength());
			}
		}
	}

	/**
	 * Compares canonical paths, so "..", "." and symbolic links are resolved before the check.
	 */
	private static boolean isInsideDir(String baseDir, File target) throws IOException {
		String base = new File(baseDir).getCanonicalPath();
		String path = target.getCanonicalPath();
		// The added separator stops sibling prefixes from matching: base "/d/videos" accepts
		// "/d/videos/42/a.mp3" but rejects "/d/videos2/a.mp3". The base folder itself also fails
		// the check.
		return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

	@Override
	public void onDestroy() {
		// mediaInfoDao stays null when no intent got far enough to create it, and the broadcast
		// then falls back to "-1".
		Map mediaFile = mediaInfoDao == null ? null : mediaInfoDao.findMediaFile(mediaId,mediaFileId);
		if(mediaFile !=null){
			long downloadSize = Long.valueOf(mediaFile.get("downloadSize").toString());
			long fileSize = Long.valueOf(mediaFile.get("fileSize").toString());
			if(fileSize>0){
				// Integer percentage from the stored counts: 512 of 2048 bytes gives 51200 / 2048
				// = 25. A zero size reports "-1".
				sendContentBroadcast(mediaId,mediaFileId,String.valueOf(downloadSize*100 / fileSize));
			}else {
				sendContentBroadcast(mediaId,mediaFileId,"-1");
			}
		}else {
			sendContentBroadcast(mediaId,mediaFileId,"-1");
		}
		super.onDestroy();
	}
}
