/*
 * Finishes the given activity once five minutes pass without a call to onActivity. Each call
 * replaces the pending finish with a new one on the main looper, and shutdown cancels it.
 */
package com.galtevik.decoding;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * 扫码界面长时间无操作(5分钟)时自动关闭
 */
public final class InactivityTimer {

	/**
	 * 5*60*1000 = 300000 ms.
	 */
	private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Activity activity;

	private final Runnable finishRunnable = new Runnable() {
		@Override
		public void run() {
			activity.finish();
		}
	};

	public InactivityTimer(Activity activity) {
		this.activity = activity;
		onActivity();
	}

	/**
	 * 有操作时重新计时
	 */
	public void onActivity() {
		// The old callback is removed first, so only one finish is ever pending.
		handler.removeCallbacks(finishRunnable);
		handler.postDelayed(finishRunnable, INACTIVITY_DELAY_MS);
	}

	public void shutdown() {
		handler.removeCallbacks(finishRunnable);
	}
}
