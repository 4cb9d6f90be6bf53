/*
 * Writes downloaded streams to files on external storage, deletes files and folders, and checks
 * that storage is mounted, writable and has more than 100 MB free. Three of the writers resume at
 * a given byte offset and post progress through a Handler via MessageUtil; they differ only in the
 * ID keys they put in each progress Bundle. The fourth writer names its file by the type detected
 * from the stream's first bytes, and writes only when the target file does not exist yet.
 */
package com.pelviro.digitallibrary.utils;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.util.Log;
import android.widget.Toast;

import com.pelviro.digitallibrary.data.dao.SysSettingDao;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * 文件工具类
 *
 */
public class FileUtil {

	private static final String TAG = "FileUtil";
	public static final String BOOK_DIR  = "books/";
	public static final String DIANDUBOOK_DIR  = "diandubooks/";
	public static final String VIDEO_DIR = "videos/";
	public static final String SCHOOL_DIR = "schools/";

	/**
	 * 将服务端返回文件的二进制流数据写入sd卡
	 */
	public static boolean writeToSD(String path, String fileName,String bookId, InputStream is, long len,
			long start, Handler handler) {
		Bundle bundle = null;	//---Handler携带数据---
		try {
			File file = new File(path + "/" + fileName);
			if (!file.exists()) {
				File parentDir = new File(path);
				if (!parentDir.exists()) {
					parentDir.mkdirs();
				}
			}
			// "rw" mode creates the file if it is absent and keeps any existing bytes, so seeking
			// to start continues a resumed download after the part already on disk.
			RandomAccessFile randomFile = new RandomAccessFile(file, "rw");
			randomFile.seek(start);
			int bit = 1024 * 4;
			// Progress counts from start, so a resumed download reports its overall percentage.
			long downloadSize = start;
			int byteReaded = 0;
			byte[] buffer = new byte[bit];
			int downloadRatePre = 0;
			while ((byteReaded = is.read(buffer)) != -1) {							
				randomFile.write(buffer, 0, byteReaded);
				downloadSize += byteReaded;
				if (handler!=null) {
					// When a handler is given, len must be the full file size and positive; a zero
					// len makes this long division throw ArithmeticException, which is not caught.
					// Example: len 10000, start 5000 and a 4096-byte read give 9096*100/10000 =
					// 90.
					int downloadRate = (int) (downloadSize*100/len);	//---包装下载进度---
					// A message goes out only when the whole-number percentage rises, so at most
					// 100 messages are sent while the size stays within len.
					if (downloadRate > downloadRatePre) {
						downloadRatePre = downloadRate;
						bundle = new Bundle();
						bundle.putString("bookId", bookId);
						bundle.putString("downloadRate", String.valueOf(downloadRate));
						Log.d(TAG, "downloadSiz/fileSize ---->"+downloadSize+"/ "+len);
						bundle.putString("downloadSize", String.valueOf(downloadSize));
						MessageUtil.sendMsg(handler, bundle);
					}
				}
			}
			
			randomFile.close();
			is.close();
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	public static boolean writeToSD(String path, String fileName, InputStream is, int len) {
		try {
			String judgeSuffix = fileName.substring(fileName.lastIndexOf(".")+1);
			File file = new File(path + "/" + fileName);
			// If a file already exists under the given name, the method returns false without
			// reading the stream.
			if (!file.exists()) {
				int byteReaded = 0;
				byte[] buffer = new byte[1024 * 4];
				// Math.max turns an end-of-stream -1 into 0, so on an empty stream the first write
				// below writes nothing.
				byteReaded = Math.max(is.read(buffer), 0);
				// 根据文件头识别实际文件类型
				String suffix = FileTypeUtil.getFileType(byteReaded > 10 ? ArrayUtils.subarray(buffer,0, 10):buffer);
				// The new name keeps everything up to and including the last dot and adds the
				// detected suffix. For example, "a.bin" with detected suffix "x" becomes "a.x",
				// and a name with no dot becomes just the suffix.
				fileName = fileName.substring(0,fileName.lastIndexOf(".")+1)+suffix;
				// When the detected type differs, the write goes to the renamed path, and an
				// existing file there counts as already saved. When the type matches, the original
				// path is kept.
				if (!judgeSuffix.equalsIgnoreCase(suffix)) {
					file = new File(path + "/" + fileName);
					if (file.exists()) {
						return true;
					}
				}

				File parentDir = new File(path);
				if (!parentDir.exists()) {
					parentDir.mkdirs();
				}
				RandomAccessFile randomFile = new RandomAccessFile(file, "rw");
				randomFile.seek(0);
				randomFile.write(buffer, 0, byteReaded);								
				while ((byteReaded = is.read(buffer)) != -1) {										
					randomFile.write(buffer, 0, byteReaded);
				}
				is.close();
				randomFile.close();
				return true;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 将服务端返回文件的二进制流数据写入sd卡(含有存储路径的本地媒体文件)
	 */
	public static boolean writeMediaToSD(String path, String fileName,String bookId,String mediaId, InputStream is, long len,
									long start, Handler handler) {
		// Same resumable write as the first writeToSD, with "mediaId" added to each progress
		// Bundle.
		Bundle bundle = null;	//---Handler携带数据---
		try {
			File file = new File(path + "/" + fileName);
			if (!file.exists()) {
				File parentDir = new File(path);
				if (!parentDir.exists()) {
					parentDir.mkdirs();
				}
			}
			RandomAccessFile randomFile = new RandomAccessFile(file, "rw");
			randomFile.seek(start);
			int bit = 1024 * 4;
			long downloadSize = start;
			int byteReaded = 0;
			byte[] buffer = new byte[bit];
			int downloadRatePre = 0;
			while ((byteReaded = is.read(buffer)) != -1) {
				randomFile.write(buffer, 0, byteReaded);
				downloadSize += byteReaded;
				if (handler!=null) {
					int downloadRate = (int) (downloadSize*100/len);	//---包装下载进度---
					if (downloadRate > downloadRatePre) {
						downloadRatePre = downloadRate;
						bundle = new Bundle();
						bundle.putString("bookId", bookId);
						bundle.putString("mediaId", mediaId);
						bundle.putString("downloadRate", String.valueOf(downloadRate));
						Log.d(TAG, "downloadSiz/fileSize ---->"+downloadSize+"/ "+len);
						bundle.putString("downloadSize", String.valueOf(downloadSize));
						MessageUtil.sendMsg(handler, bundle);
					}
				}
			}

			randomFile.close();
			is.close();
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 将服务端返回文件的二进制流数据写入sd卡(自定义资源)
	 */
	public static boolean writeSelfResToSD(String path, String fileName,String selfResId, InputStream is, long len,
											long start, Handler handler) {
		// Same resumable write, with progress keyed by "selfResId" instead of a book ID.
		Bundle bundle = null;	//---Handler携带数据---
		try {
			File file = new File(path + "/" + fileName);
			if (!file.exists()) {
				File parentDir = new File(path);
				if (!parentDir.exists()) {
					parentDir.mkdirs();
				}
			}
			RandomAccessFile randomFile = new RandomAccessFile(file, "rw");
			randomFile.seek(start);
			int bit = 1024 * 4;
			long downloadSize = start;
			int byteReaded = 0;
			byte[] buffer = new byte[bit];
			int downloadRatePre = 0;
			while ((byteReaded = is.read(buffer)) != -1) {
				randomFile.write(buffer, 0, byteReaded);
				downloadSize += byteReaded;
				if (handler!=null) {
					int downloadRate = (int) (downloadSize*100/len);	//---包装下载进度---
					if (downloadRate > downloadRatePre) {
						downloadRatePre = downloadRate;
						bundle = new Bundle();
						bundle.putString("selfResId", selfResId);
						bundle.putString("downloadRate", String.valueOf(downloadRate));
						Log.d(TAG, "downloadSiz/fileSize ---->"+downloadSize+"/ "+len);
						bundle.putString("downloadSize", String.valueOf(downloadSize));
						MessageUtil.sendMsg(handler, bundle);
					}
				}
			}

			randomFile.close();
			is.close();
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 删除文件或者文件夹
	 * 
	 * @param file
	 *            ---要删除的文件或文件夹---
	 */
	public static void delete(File file) {
		// Children are deleted first because File.delete fails on a non-empty directory; a failed
		// delete is ignored.
		if (file.exists()) {
			if (file.isDirectory()) {
				File files[] = file.listFiles();
				for (File file2 : files) {
					delete(file2);
				}
			}
			file.delete();
		}
	}

	/**
	 * 判断是否可以下载文件
	 */
	public static boolean checkSDCanDownload(Context context) {
		String msg = null;
		// Every failure path ends with one toast giving the reason and a return of false. Only the
		// case that is mounted, writable and has over 100 MB free returns true, without a toast.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			SysSettingDao sysSettingDao = new SysSettingDao(context);
			String path = sysSettingDao.getFileDir();
			File file = new File(path);
			if (!file.exists()) {
				// The download folder from SysSettingDao is created before the write check,
				// because canWrite is false for a path that does not exist.
				file.mkdirs();
			}
			if (file.canWrite()) {
				if (FileUtil.getSDFreeSize(path) > 100) {
					return true;
				} else {
					msg = "SD卡可用空间不足100M";
				}
			} else {
				msg = "无可用SD卡，请插入或者连接SD卡";
			}
		} else {
			msg = "无可用SD卡，请插入或者连接SD卡";
		}
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		return false;
	}

	/**
	 * 单位MB
	 */
	private static long getSDFreeSize(String filePath) {
		StatFs sf = new StatFs(filePath);
		long blockSize = sf.getBlockSize();
		long freeBlocks = sf.getAvailableBlocks();
		// Integer division truncates to whole megabytes. For example, 25600 free blocks of 4096
		// bytes give 100, which fails the "> 100" check.
		return (freeBlocks * blockSize) / 1024 / 1024;
	}
}
