/*
 * Builds QR code bitmaps with ZXing and draws other images over them. encodeQrCode turns text into
 * a bit matrix, maps set and unset modules to colours or to a scaled pattern bitmap, and can
 * centre a logo through overlayScaledBitmap; createQrCode is a preset call of it. composeWithLogo
 * separately stamps a logo at a fixed proportional offset on an existing code.
 */
package com.velvalix.frame.diandu.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.velvalix.frame.log.LogManager;

import java.util.Hashtable;

public class QrCodeUtils {

    /**
     * 在二维码图片上绘制 logo 图片
     */
    public static Bitmap composeWithLogo(Bitmap qrCode, Bitmap logo) {

        Bitmap bmp = Bitmap.createBitmap(qrCode.getWidth(), qrCode.getHeight(), qrCode.getConfig());
        Canvas canvas = new Canvas(bmp);
        Matrix matrix = new Matrix();
        canvas.drawBitmap(qrCode, matrix, null);

        LogManager.info("QRCode", qrCode.getHeight() + "-----" + qrCode.getWidth());

        // The offset is multiplied before it is divided, so integer division keeps precision; for
        // a 648 x 972 code the logo's top-left corner lands at x = 648*2423/3240 = 484 and y =
        // 972*4069/4860 = 813. The logo is drawn at its own size, unscaled.
        canvas.drawBitmap(logo, qrCode.getWidth() * 2423 / 3240, qrCode.getHeight() * 4069 / 4860, null);

        return bmp;
    }

    /**
     * Returns null when there is no base bitmap, and the base unchanged when there is no overlay.
     */
    private static Bitmap overlayScaledBitmap(Bitmap bmp1, Bitmap bmp2, float ratio) {
        Bitmap bmp;
        if (null == bmp1) {
            return null;
        }
        if (null == bmp2) {
            return bmp1;
        }

        // Any ratio outside 0..1 falls back to 0.2.
        if (ratio < 0 || ratio > 1) {
            ratio = 0.2f;
        }

        int w1 = bmp1.getWidth();
        int h1 = bmp1.getHeight();

        int w2 = bmp2.getWidth();
        int h2 = bmp2.getHeight();


        bmp = Bitmap.createBitmap(w1, h1, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bmp);
        canvas.drawBitmap(bmp1, 0, 0, null);
        int middleX = w1 / 2;
        int middleY = h1 / 2;
        // Scaling about the centre makes the overlay span the given ratio of the base in each
        // dimension; for a 400 x 400 base, a 100 x 100 logo and ratio 0.2 the scale is 0.8, so the
        // logo drawn at 150,150 ends up 80 x 80 and centred.
        canvas.scale(w1 * ratio / w2, h1 * ratio / h2, middleX, middleY);
        canvas.drawBitmap(bmp2, middleX - w2 / 2, middleY - h2 / 2, null);

        return bmp;
    }

    /**
     * 创建二维码图片
     */
    public static Bitmap createQrCode(String text, int size) {
        // Set modules of the matrix take bgColor (opaque black) and unset modules take fgColor
        // (opaque white), with high error correction, a margin of 4 and no pattern or logo.
        int bgColor = 0xFF000000;
        int fgColor = 0xFFFFFFFF;

        Bitmap resultBitmap = encodeQrCode(
                text,
                size,
                "UTF-8",
                "H",
                "4",
                bgColor,
                fgColor,
                null,
                null,
                0f);
        return resultBitmap;
    }

    /**
     * 创建二维码图片
     */
    public static Bitmap encodeQrCode(String text, int size, String charset, String correctLevel,
                                      String margin, int bgColor, int fgColor, Bitmap patFg, Bitmap patLogo, float ratio) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }

        if (size <= 0) {
            return null;
        }

        Hashtable<EncodeHintType, Object> hints;

        try {
            hints = new Hashtable<>();

            // A hint is added only for a non-empty string, so null or empty arguments leave
            // ZXing's defaults in place.
            if (!TextUtils.isEmpty(charset)) {
                hints.put(EncodeHintType.CHARACTER_SET, charset);
            }

            if (!TextUtils.isEmpty(correctLevel)) {
                hints.put(EncodeHintType.ERROR_CORRECTION, correctLevel);
            }

            if (!TextUtils.isEmpty(margin)) {
                hints.put(EncodeHintType.MARGIN, margin);
            }

            QRCodeWriter writer = new QRCodeWriter();
            BitMatrix matrix = writer.encode(text, BarcodeFormat.QR_CODE, size, size, hints);

            if (null != patFg) {
                // Scaling the pattern to size x size keeps getPixel(x, y) within bounds in the
                // loop below.
                patFg = Bitmap.createScaledBitmap(patFg, size, size, false);
            }

            // Pixels are stored row by row: pixel (x, y) sits at y * size + x, so in a 300-pixel
            // code (5, 2) is index 605.
            int[] pixels = new int[size * size];

            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    if (matrix.get(x, y)) {
                        if (null != patFg) {
                            pixels[y * size + x] = patFg.getPixel(x, y);
                        } else {
                            pixels[y * size + x] = bgColor;
                        }
                    } else {
                        pixels[y * size + x] = fgColor;
                    }
                }
            }

            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_4444);
            bitmap.setPixels(pixels, 0, size, 0, 0, size, size);

            if (null != patLogo) {
                bitmap = overlayScaledBitmap(bitmap, patLogo, ratio);
            }

            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
        }

        // An encoding failure is logged and ends in null, the same result as empty text or a size
        // that is not positive.
        return null;
    }
}
