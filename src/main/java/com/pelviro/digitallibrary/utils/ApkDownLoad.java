/*
 * Downloads an APK through the system DownloadManager and installs it once the download finishes.
 * The constructor registers a receiver for download-complete broadcasts. execute cancels any
 * download whose id is still saved in preferences, enqueues a new one into the update folder on
 * external storage and saves its id. The receiver acts only on the broadcast carrying that saved
 * id. On success it clears the id, unregisters itself and opens the installer, but only when the
 * file's signatures match the running app's.
 */
package com.pelviro.digitallibrary.utils;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import com.pelviro.digitallibrary.R;

import java.io.File;
import java.util.Arrays;

/**
 * Apk下载及安装
 */
public class ApkDownLoad {
	public static final String APK_DOWNLOAD_ID = "apkDownloadId";		//apk下载Id
	public static final String DOWNLOAD_FOLDER_NAME = "update";		//下载文件目录名称

	private Context context = null;
	private String url = null;
	private String notificationTitle = null;  // 设置下载的 标题
	private String notificationDescription = null;   // 下载中 的 子标题
	private DownloadManager downloadManager = null;
	private CompleteReceiver completeReceiver = null;
	/**
	 * Built from the app name followed by "apk" with no dot. Both execute and the receiver use
	 * this name, so the download path and the install path agree.
	 */
	public String downloadfilename = "";

	public ApkDownLoad(Context context,String url, String title, String Description) {
		super();
		this.context = context;
		this.url = url;
		this.notificationTitle = title;
		this.notificationDescription = Description;
		this.downloadfilename = context.getResources().getString(R.string.app_name)+"apk";

		downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

		completeReceiver = new CompleteReceiver();
		/** register download success broadcast **/
		context.registerReceiver(completeReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}

	public void execute() {
		long apkDownloadId = PreferencesUtils.getLong(context, APK_DOWNLOAD_ID);
		// Removing the earlier request and its saved id keeps only one update download tracked at
		// a time.
		if (apkDownloadId != -1L) {
			downloadManager.remove(apkDownloadId);
			PreferencesUtils.removeSharedPreferenceByKey(context, APK_DOWNLOAD_ID);
		}

		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

		request.setTitle(notificationTitle);// 设置下载的 标题
		request.setDescription(notificationDescription); // 下载中 的 子标题
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);// 设置支持的网络下载
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);// 下载中显示通知
		request.setVisibleInDownloadsUi(false);

		File destinationDir = new File(Environment.getExternalStorageDirectory(), DOWNLOAD_FOLDER_NAME);
		if (!destinationDir.exists() || !destinationDir.isDirectory()) {
			destinationDir.mkdirs();
		}
		request.setDestinationUri(Uri.fromFile(new File(destinationDir, downloadfilename)));

		// The MIME type is looked up from the URL's extension; a URL without a known extension
		// gives null.
		request.setMimeType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url)));
		apkDownloadId = downloadManager.enqueue(request);
		PreferencesUtils.putLong(context, APK_DOWNLOAD_ID, apkDownloadId);
	}

	public static int queryDownloadStatus(DownloadManager downloadManager, long downloadId) {
		DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
		Cursor c = null;
		try {
			c = downloadManager.query(query);
			if (c != null && c.moveToFirst()) {
				return c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		// -1 means the id matched no row; any other value is one of DownloadManager's STATUS_
		// constants.
		return -1;
	}

	public static boolean install(Context context, String fileUri) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		File apkFile = new File(fileUri);
		if (apkFile.length() <= 0 || !(apkFile.exists()) || !(apkFile.isFile())) {
			return false;
		}
		if (!hasSameSignature(context, fileUri)) {
			return false;
		}
		intent.setDataAndType(Uri.parse("file://" + fileUri), "application/vnd.android.package-archive");
		// The new-task flag lets startActivity work from a non-activity context, such as the one
		// the receiver passes in.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		return true;
	}

	private static boolean hasSameSignature(Context context, String apkPath) {
		PackageManager pm = context.getPackageManager();
		PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
		// An archive whose signatures cannot be read counts as not matching.
		if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0) {
			return false;
		}
		try {
			PackageInfo selfInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			// Arrays.equals compares the two signature arrays element by element in order, so the
			// counts and every signature must match.
			return selfInfo.signatures != null && Arrays.equals(selfInfo.signatures, archiveInfo.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	class CompleteReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			/** get complete download id **/
			long completeDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
			long apkDownloadId = PreferencesUtils.getLong(context, APK_DOWNLOAD_ID);

			// Completion is broadcast for every download in the system, so ids other than the
			// saved one are ignored.
			if (completeDownloadId != apkDownloadId) {
				return;
			}
			// Only a successful status clears the id and unregisters the receiver; for any other
			// status both stay as they are.
			if (ApkDownLoad.queryDownloadStatus(downloadManager, apkDownloadId) == DownloadManager.STATUS_SUCCESSFUL) {
				/** if download successful, then install apk **/
				PreferencesUtils.removeSharedPreferenceByKey(context, APK_DOWNLOAD_ID);
				context.unregisterReceiver(completeReceiver);
				// Rebuilds the same folder and file name that execute passed to setDestinationUri.
				String apkPath = new StringBuilder(Environment.getExternalStorageDirectory().getAbsolutePath())
				.append(File.separator)
				.append(DOWNLOAD_FOLDER_NAME)
				.append(File.separator)
				.append(downloadfilename).toString();
				ApkDownLoad.install(context, apkPath);
			}
		}
	}
}
