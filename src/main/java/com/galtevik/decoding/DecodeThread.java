/*
 * Runs a Looper on its own thread with a DecodeHandler built from the decode hints. The
 * constructor prepares the hints, and run creates the handler and releases a latch with a count of
 * one. getHandler waits on that latch, so callers on other threads wait until the handler exists.
 */
package com.galtevik.decoding;

import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.galtevik.main.QrCodeCapture;

import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

/**
 * 解码线程：在自己的Looper上运行DecodeHandler，预览帧发到这里解码
 */
final class DecodeThread extends Thread {

	private final QrCodeCapture activity;
	private final Hashtable<DecodeHintType, Object> hints;
	private final CountDownLatch handlerInitLatch = new CountDownLatch(1);
	private Handler handler;

	DecodeThread(QrCodeCapture activity, Vector<BarcodeFormat> decodeFormats, String characterSet) {
		this.activity = activity;
		hints = new Hashtable<DecodeHintType, Object>(3);
		// 未指定格式时只识别二维码
		if (decodeFormats == null || decodeFormats.isEmpty()) {
			decodeFormats = new Vector<BarcodeFormat>();
			decodeFormats.add(BarcodeFormat.QR_CODE);
		}
		// The format list goes into the hints as given; a null or empty list was replaced above by
		// a list holding only QR_CODE.
		hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
		// A character set hint is added only when one is given.
		if (characterSet != null) {
			hints.put(DecodeHintType.CHARACTER_SET, characterSet);
		}
	}

	/**
	 * 等线程的Looper准备好后返回解码Handler
	 */
	Handler getHandler() {
		try {
			handlerInitLatch.await();
		} catch (InterruptedException ie) {
			// On interruption the flag is restored and the handler may still be null.
			Thread.currentThread().interrupt();
		}
		return handler;
	}

	@Override
	public void run() {
		Looper.prepare();
		handler = new DecodeHandler(activity, hints);
		// countDown comes after the assignment, and the latch makes the assigned handler visible
		// to threads returning from await.
		handlerInitLatch.countDown();
		// loop blocks this thread, handling decode messages until the looper quits.
		Looper.loop();
	}
}
