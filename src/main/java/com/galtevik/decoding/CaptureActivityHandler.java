/*
 * Runs the scan loop on the main thread. The constructor starts the DecodeThread and the preview
 * and requests the first frame. decode_failed asks CameraManager for one more frame addressed to
 * the decode thread, and decode_succeeded hands the Result to the activity without requesting
 * another. Autofocus is repeated every 1.5 s for as long as state is PREVIEW. quitSynchronously
 * stops the preview, waits for the decode thread and drops any pending results.
 */
package com.galtevik.decoding;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.galtevik.camera.CameraManager;
import com.galtevik.main.QrCodeCapture;
import com.pelviro.digitallibrary.R;

import java.util.Vector;

/**
 * 扫码界面的主线程Handler：启动预览和解码线程，解码失败时再取一帧，成功时交给QrCodeCapture.handleDecode
 */
public final class CaptureActivityHandler extends Handler {

	private static final long AUTO_FOCUS_INTERVAL_MS = 1500L;

	private final QrCodeCapture activity;
	private final DecodeThread decodeThread;
	private State state;

	private enum State {
		PREVIEW, SUCCESS, DONE
	}

	public CaptureActivityHandler(QrCodeCapture activity, Vector<BarcodeFormat> decodeFormats, String characterSet) {
		this.activity = activity;
		decodeThread = new DecodeThread(activity, decodeFormats, characterSet);
		decodeThread.start();
		// Starting in SUCCESS lets the guard in restartPreviewAndDecode pass on this first call.
		state = State.SUCCESS;
		// The preview must be running before requestPreviewFrame, which does nothing otherwise.
		CameraManager.get().startPreview();
		restartPreviewAndDecode();
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
			case R.id.decode_succeeded:
				// No new frame is requested here, so decoding stops after a success.
				state = State.SUCCESS;
				activity.handleDecode((Result) message.obj);
				break;
			case R.id.decode_failed:
				// 本帧没有识别到，继续取下一帧
				state = State.PREVIEW;
				// getHandler blocks until the decode thread's looper and handler exist.
				CameraManager.get().requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
				break;
		}
	}

	/**
	 * 停止预览并结束解码线程，返回时不会再有解码结果送达
	 */
	public void quitSynchronously() {
		// DONE stops the focus callback from rescheduling itself.
		state = State.DONE;
		removeCallbacks(autoFocusRunnable);
		CameraManager.get().stopPreview();
		Message quit = Message.obtain(decodeThread.getHandler(), R.id.quit);
		quit.sendToTarget();
		try {
			// join returns only after the decode thread's run ends, which requires its looper to
			// stop on the quit message.
			decodeThread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		// Results the decode thread posted before it exited are removed, so none reach the
		// activity after this returns.
		removeMessages(R.id.decode_succeeded);
		removeMessages(R.id.decode_failed);
	}

	private void restartPreviewAndDecode() {
		if (state == State.SUCCESS) {
			state = State.PREVIEW;
			CameraManager.get().requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
			CameraManager.get().requestAutoFocus(autoFocusCallback);
			activity.drawViewfinder();
		}
	}

	/**
	 * 预览期间每隔一段时间重新对焦
	 */
	private final Runnable autoFocusRunnable = new Runnable() {
		@Override
		public void run() {
			if (state == State.PREVIEW) {
				CameraManager.get().requestAutoFocus(autoFocusCallback);
			}
		}
	};

	private final Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			// The delay is rescheduled only while PREVIEW, so periodic focusing ends on success or
			// quit.
			if (state == State.PREVIEW) {
				postDelayed(autoFocusRunnable, AUTO_FOCUS_INTERVAL_MS);
			}
		}
	};
}
