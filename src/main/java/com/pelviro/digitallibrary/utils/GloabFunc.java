/*
 * Collects unrelated device, image and storage helpers. Most methods use the Context given to the
 * constructor; md5 is static, and isTabletDevice and getImageContentUri take their own Context.
 */
package com.pelviro.digitallibrary.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.Window;
import android.view.WindowManager;

import com.pelviro.digitallibrary.data.dao.SysSettingDao;
import com.velvalix.frame.diandu.utils.Md5Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * 全局公共方法
 */
public class GloabFunc {
	private Context m_context;

	public GloabFunc(Context context) {
		m_context = context;
	}

	/**
	 * 是否墨水屏：电子墨水屏的刷新率远低于普通屏幕
	 */
	public boolean IsInkScreen() {
		WindowManager wm = (WindowManager) m_context.getSystemService(Context.WINDOW_SERVICE);
		// A refresh rate below 20 Hz is counted as an ink screen.
		return wm != null && wm.getDefaultDisplay().getRefreshRate() < 20f;
	}

	/**
	 * 32位小写十六进制MD5，调用方按需转大写
	 */
	public static String md5(String s) {
		return Md5Utils.md5(s);
	}

	/**
	 * 是否平板：屏幕尺寸为large及以上
	 */
	public boolean isTabletDevice(Context context) {
		if (context == null)
			return false;
		// The mask keeps only the size bits, and the size constants rise from small to xlarge, so
		// >= LARGE covers large and xlarge.
		return ((context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
	}

	/**
	 * 当前版本名
	 */
	public String getVersion() {
		try {
			// Any lookup failure returns "" instead of throwing.
			return m_context.getPackageManager().getPackageInfo(m_context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * 下载网络图片并缩放到指定宽高，失败返回null
	 */
	public Bitmap getHttpBitmap(String url, int w, int h) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Connecting and reading each time out after 5000 ms.
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			conn.setDoInput(true);
			InputStream is = conn.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			// A failed decode returns null, and a non-positive w or h returns the bitmap unscaled.
			if (bitmap == null || w <= 0 || h <= 0) {
				return bitmap;
			}
			Matrix matrix = new Matrix();
			// The two scale factors are independent, so the result is exactly w by h: 200x100
			// scaled to 100x100 uses 0.5 and 1.0.
			matrix.postScale(((float) w) / bitmap.getWidth(), ((float) h) / bitmap.getHeight());
			return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// The connection is disconnected on every path, including errors.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * 裁剪为圆形图片
	 */
	public Bitmap getCircleBitmap(Bitmap bitmap) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		int x = bitmap.getWidth() / 2;
		int y = bitmap.getHeight() / 2;
		// The radius is the larger half-side, so a square image gets the inscribed circle.
		canvas.drawCircle(x, y, Math.max(x, y), paint);
		// SRC_IN keeps the source pixels only where the circle was drawn, and the rest stays
		// transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * 把图片以JPEG保存到存储目录(SysSettingDao.getFileDir())下的fileName
	 */
	public void SavePicToLocal(Bitmap bitmap, String fileName) {
		// The directory and file name are joined directly, so any separator must come from the
		// directory string.
		String dir = new SysSettingDao(m_context).getFileDir();
		writeBitmap(dir + fileName, bitmap, Bitmap.CompressFormat.JPEG);
	}

	/**
	 * 把图片以PNG保存到指定路径
	 */
	public void bmptopath(String path, Bitmap bitmap) {
		writeBitmap(path, bitmap, Bitmap.CompressFormat.PNG);
	}

	private void writeBitmap(String path, Bitmap bitmap, Bitmap.CompressFormat format) {
		try {
			File file = new File(path);
			File parent = file.getParentFile();
			// Missing parent directories are created before the file is opened.
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(format, 100, out);
			out.flush();
			out.close();
		} catch (Exception e) {
			// Failures are only printed, and the caller is not told.
			e.printStackTrace();
		}
	}

	/**
	 * 书架网格列数：按屏幕宽度，每列约120dp，至少3列
	 */
	public int getSpanCount() {
		Configuration config = m_context.getResources().getConfiguration();
		// 600 dp gives 600/120 = 5 columns; 320 dp gives 2, raised to the minimum of 3.
		return Math.max(3, config.screenWidthDp / 120);
	}

	/**
	 * 设置窗口背景透明度(1f恢复)，弹出菜单时使背景变暗
	 */
	public void darkenBackground(float bgAlpha, Window window) {
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.alpha = bgAlpha;
		// FLAG_DIM_BEHIND is added together with the new alpha on every call.
		window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		window.setAttributes(lp);
	}

	/**
	 * 所有存储卷的根目录(内置存储及外置SD卡)
	 */
	public List<String> getSDCardPathEx() {
		List<String> list = new ArrayList<String>();
		// getExternalFilesDirs returns the app's directory on each storage volume, with null
		// entries for volumes that are unavailable.
		File[] dirs = m_context.getExternalFilesDirs(null);
		if (dirs != null) {
			for (File dir : dirs) {
				if (dir == null) {
					continue;
				}
				String path = dir.getAbsolutePath();
				int idx = path.indexOf("/Android/data/");
				// "/storage/emulated/0/Android/data/pkg/files" is cut to "/storage/emulated/0";
				// paths are listed once each.
				String root = idx > 0 ? path.substring(0, idx) : path;
				if (!list.contains(root)) {
					list.add(root);
				}
			}
		}
		if (list.isEmpty()) {
			// If no volume is found, the primary external storage root is used.
			list.add(Environment.getExternalStorageDirectory().getAbsolutePath());
		}
		return list;
	}

	/**
	 * 图片文件的content Uri（应用的FileProvider，与拍照相同），交给系统裁剪
	 */
	public Uri getImageContentUri(Context context, File imageFile) {
		// The authority must match the FileProvider declared in the manifest, or getUriForFile
		// throws IllegalArgumentException.
		return FileProvider.getUriForFile(context, "com.pelviro.digitallibrary.fileprovider", imageFile);
	}
}
