/*
 * Decodes camera preview frames on the looper thread that runs this handler. A decode message
 * carries the frame bytes, with width in arg1 and height in arg2. The frame is turned a quarter
 * turn, binarized and given to the ZXing reader. The outcome goes back to the capture activity's
 * handler as either a success, with the result and a greyscale crop, or a failure. A quit message
 * stops the looper.
 */
package com.galtevik.decoding;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.galtevik.camera.CameraManager;
import com.galtevik.camera.PlanarYUVLuminanceSource;
import com.galtevik.main.QrCodeCapture;
import com.pelviro.digitallibrary.R;

import java.util.Hashtable;

final class DecodeHandler extends Handler {

	private static final String TAG = DecodeHandler.class.getSimpleName();
	private final QrCodeCapture activity;
	private final MultiFormatReader multiFormatReader;

	DecodeHandler(QrCodeCapture activity, Hashtable<DecodeHintType, Object> hints) {
		multiFormatReader = new MultiFormatReader();
		// The hints are set once here and reused for every frame.
		multiFormatReader.setHints(hints);
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) 
		{
			case R.id.decode: 
			{

				decode((byte[]) message.obj, message.arg1, message.arg2);
				break;
			}
			case R.id.quit: 
			{
				// Stops the looper of the thread running this handler, so no further frames are
				// decoded.
				Looper.myLooper().quit();
				break;
			}
		}
	}

	private void decode(byte[] data, int width, int height) {
		long start = System.currentTimeMillis();
		// Rotate the frame by 90 degrees
		byte[] rotatedData = new byte[data.length];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++)
				rotatedData[x * height + height - y - 1] = data[x + y * width];
		}
		// Swap so the later steps see the rotated dimensions.
		int tmp = width;
		width = height;
		height = tmp;

		PlanarYUVLuminanceSource source = CameraManager.get().buildLuminanceSource(rotatedData, width, height);
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
		Result rawResult = null;
		try 
		{
			rawResult = multiFormatReader.decodeWithState(bitmap);
		}
		catch (ReaderException re) 
		{
			// No barcode found in this frame
		} 
		finally 
		{
			// Clears the reader state after every attempt, found or not, so the next frame starts
			// fresh.
			multiFormatReader.reset();
		}

		if (rawResult != null) 
		{
			long end = System.currentTimeMillis();
			Log.d(TAG, "Found barcode (" + (end - start) + " ms):\n" + rawResult.toString());
			// The result travels as obj, and the cropped image goes in the bundle under
			// "barcode_bitmap".
			Message message = Message.obtain(activity.getHandler(), R.id.decode_succeeded, rawResult);
			Bundle bundle = new Bundle();
			bundle.putParcelable("barcode_bitmap", source.renderCroppedGreyscaleBitmap());
			message.setData(bundle);
			message.sendToTarget();
		} 
		else 
		{
			Message message = Message.obtain(activity.getHandler(), R.id.decode_failed);
			message.sendToTarget();
		}
	}

}
