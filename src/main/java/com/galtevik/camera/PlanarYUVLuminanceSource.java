/*
 * Wraps ZXing's planar YUV source for a cropped rectangle of a frame. Row and matrix reads are
 * passed to the wrapped source, and the same crop can be rendered as a greyscale bitmap.
 */
package com.galtevik.camera;

import android.graphics.Bitmap;

import com.google.zxing.LuminanceSource;

/**
 * YUV预览帧中一块矩形区域的亮度数据；裁剪与取值交给ZXing的PlanarYUVLuminanceSource，
 * 另提供把该区域画成灰度图的方法。
 */
public final class PlanarYUVLuminanceSource extends LuminanceSource {

	private final com.google.zxing.PlanarYUVLuminanceSource source;

	public PlanarYUVLuminanceSource(byte[] yuvData, int dataWidth, int dataHeight,
									int left, int top, int width, int height) {
		super(width, height);
		// The last argument false asks ZXing not to mirror the crop horizontally.
		source = new com.google.zxing.PlanarYUVLuminanceSource(yuvData, dataWidth, dataHeight,
				left, top, width, height, false);
	}

	@Override
	public byte[] getRow(int y, byte[] row) {
		return source.getRow(y, row);
	}

	@Override
	public byte[] getMatrix() {
		return source.getMatrix();
	}

	/**
	 * 取景区域的灰度图
	 */
	public Bitmap renderCroppedGreyscaleBitmap() {
		int width = getWidth();
		int height = getHeight();
		byte[] matrix = source.getMatrix();
		// getMatrix returns width*height luminance bytes row by row, one per pixel of the crop.
		int[] pixels = new int[width * height];
		for (int i = 0; i < pixels.length; i++) {
			int grey = matrix[i] & 0xff;
			// The & 0xff mask turns the signed byte into 0..255; multiplying by 0x010101 copies it
			// into red, green and blue, so 0x80 becomes 0xFF808080.
			pixels[i] = 0xFF000000 | (grey * 0x00010101);
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}
}
