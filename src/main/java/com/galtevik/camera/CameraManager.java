/*
 * Holds the one camera used for scanning, which init creates once from a Context and get returns.
 * openDriver opens the camera, picks a preview size and records the size in effect; startPreview
 * and stopPreview toggle the previewing flag that guards frame and focus requests.
 * requestPreviewFrame stores a Handler and message code, and the one-shot callback delivers a
 * single frame to them and then clears the handler. The screen framing rectangle and its scaled
 * copy in preview coordinates are cached. openDriver resets the preview copy, and closeDriver
 * clears previewing and any pending handler.
 */
package com.galtevik.camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.IOException;
import java.util.List;

/**
 * 扫码用的摄像头：打开/关闭、预览、取单帧、对焦，以及屏幕上的取景框位置。
 * 屏幕为竖屏，摄像头帧为横屏，预览旋转90度显示(DecodeHandler解码前同样旋转帧)。
 */
public final class CameraManager {

	/**
	 * Stays null until init runs, so get returns null before then.
	 */
	private static CameraManager cameraManager;

	private final Context context;
	private final Point screenResolution;
	private Camera camera;
	private Point cameraResolution;
	private Rect framingRect;
	private Rect framingRectInPreview;
	private boolean previewing;
	private Handler previewHandler;
	private int previewMessage;

	/**
	 * Only the first call creates the instance; a later call with another Context keeps the first
	 * one.
	 */
	public static void init(Context context) {
		if (cameraManager == null) {
			cameraManager = new CameraManager(context);
		}
	}

	public static CameraManager get() {
		return cameraManager;
	}

	private CameraManager(Context context) {
		this.context = context;
		// The screen size is read once here and reused for the preview size choice and the framing
		// rectangle.
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		screenResolution = new Point();
		wm.getDefaultDisplay().getSize(screenResolution);
	}

	/**
	 * 打开摄像头并把预览输出到holder
	 */
	public void openDriver(SurfaceHolder holder) throws IOException {
		if (camera == null) {
			// Camera.open() returns null when the device has no back-facing camera, and that case
			// is turned into an IOException.
			camera = Camera.open();
			if (camera == null) {
				throw new IOException("no camera");
			}
			camera.setPreviewDisplay(holder);
			Camera.Parameters parameters = camera.getParameters();
			// best is null only when the camera lists no sizes, and then the camera keeps its
			// default preview size.
			Camera.Size best = findBestPreviewSize(parameters.getSupportedPreviewSizes());
			if (best != null) {
				parameters.setPreviewSize(best.width, best.height);
				camera.setParameters(parameters);
			}
			// Only the on-screen preview is rotated; the bytes delivered to onPreviewFrame stay in
			// the camera's landscape layout.
			camera.setDisplayOrientation(90);
			// The size is read back from the camera, so cameraResolution holds the size actually
			// in effect, default or chosen.
			Camera.Size size = camera.getParameters().getPreviewSize();
			cameraResolution = new Point(size.width, size.height);
			// The cached preview rectangle was scaled with the old cameraResolution, so it must be
			// rebuilt.
			framingRectInPreview = null;
		}
	}

	/**
	 * 预览尺寸取与屏幕(横向)像素数最接近的一个
	 */
	private Camera.Size findBestPreviewSize(List<Camera.Size> sizes) {
		if (sizes == null) {
			return null;
		}
		// Camera sizes are landscape, so width is compared with the long screen side. For a
		// 1080x1920 screen, 1920x1080 scores 0 and 1280x720 scores 640+360=1000; ties keep the
		// earlier size.
		int screenLong = Math.max(screenResolution.x, screenResolution.y);
		int screenShort = Math.min(screenResolution.x, screenResolution.y);
		Camera.Size best = null;
		int bestDiff = Integer.MAX_VALUE;
		for (Camera.Size size : sizes) {
			int diff = Math.abs(size.width - screenLong) + Math.abs(size.height - screenShort);
			if (diff < bestDiff) {
				bestDiff = diff;
				best = size;
			}
		}
		return best;
	}

	public void closeDriver() {
		if (camera != null) {
			// Clearing previewing and the handler lets a later openDriver and startPreview begin
			// from a clean state.
			camera.release();
			camera = null;
			previewing = false;
			previewHandler = null;
		}
	}

	public void startPreview() {
		if (camera != null && !previewing) {
			camera.startPreview();
			previewing = true;
		}
	}

	public void stopPreview() {
		if (camera != null && previewing) {
			// The pending one-shot callback is cancelled first, so no frame reaches the old
			// handler after preview stops.
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			previewHandler = null;
			previewing = false;
		}
	}

	/**
	 * 取下一帧预览数据，发给handler：what=message，arg1/arg2=帧宽高，obj=YUV数据
	 */
	public void requestPreviewFrame(Handler handler, int message) {
		if (camera != null && previewing) {
			previewHandler = handler;
			previewMessage = message;
			// Each call yields at most one frame, so the caller must ask again for every further
			// frame.
			camera.setOneShotPreviewCallback(previewCallback);
		}
	}

	public void requestAutoFocus(Camera.AutoFocusCallback callback) {
		if (camera != null && previewing) {
			try {
				// A RuntimeException from autoFocus is swallowed and the preview continues without
				// focusing.
				camera.autoFocus(callback);
			} catch (RuntimeException e) {
				// 不支持对焦的摄像头
			}
		}
	}

	private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			// arg1 and arg2 carry the landscape width and height, and the handler is cleared so
			// later frames are ignored until the next request.
			Handler handler = previewHandler;
			if (handler != null && cameraResolution != null) {
				handler.obtainMessage(previewMessage, cameraResolution.x, cameraResolution.y, data).sendToTarget();
				previewHandler = null;
			}
		}
	};

	/**
	 * 屏幕上的取景框：居中的正方形，边长为屏幕短边的3/4
	 */
	public Rect getFramingRect() {
		if (framingRect == null) {
			// On a 1080x1920 screen: side = 1080*3/4 = 810, left = (1080-810)/2 = 135, top =
			// (1920-810)/2 = 555, giving (135,555,945,1365).
			int side = Math.min(screenResolution.x, screenResolution.y) * 3 / 4;
			int left = (screenResolution.x - side) / 2;
			int top = (screenResolution.y - side) / 2;
			framingRect = new Rect(left, top, left + side, top + side);
		}
		return framingRect;
	}

	/**
	 * 取景框在旋转后的预览帧(宽=cameraResolution.y，高=cameraResolution.x)中的位置
	 */
	public Rect getFramingRectInPreview() {
		if (framingRectInPreview == null && cameraResolution != null) {
			// The screen rectangle is copied so the cached framingRect is not changed by the
			// scaling.
			Rect rect = new Rect(getFramingRect());
			// Screen x maps to the frame's short side and screen y to its long side. With a
			// 1280x720 preview and the rectangle above: left 135*720/1080=90, right 630, top
			// 555*1280/1920=370, bottom 910. Returns null before openDriver.
			rect.left = rect.left * cameraResolution.y / screenResolution.x;
			rect.right = rect.right * cameraResolution.y / screenResolution.x;
			rect.top = rect.top * cameraResolution.x / screenResolution.y;
			rect.bottom = rect.bottom * cameraResolution.x / screenResolution.y;
			framingRectInPreview = rect;
		}
		return framingRectInPreview;
	}

	/**
	 * 取景框范围内的亮度数据
	 */
	public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
		Rect rect = getFramingRectInPreview();
		// The rectangle is in rotated-frame coordinates, so width, height and data must describe
		// the frame after rotation.
		return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top, rect.width(), rect.height());
	}
}
