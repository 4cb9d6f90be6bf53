package com.pelviro.digitallibrary.utils;

import android.content.Context;
import android.view.WindowManager;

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
		return wm != null && wm.getDefaultDisplay().getRefreshRate() < 20f;
	}
}
