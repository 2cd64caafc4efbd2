/*
 * Renders a text payload as a QR code bitmap with ZXing, with opaque black modules on a
 * transparent background, and optionally paints a logo centered on top. Encoding uses UTF-8, no
 * margin around the code and error-correction level H, the highest ZXing offers, so part of the
 * code can be covered by the logo and still decode. A WriterException from encode propagates to
 * the caller.
 */
package com.yunos.tvbuyview.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.Hashtable;

/**
 * @类描述 二维码创建工具类
 */
public class QRCodeManager {
	
	/**
	 * 生成二维码
	 * @param data 产生二维码的内容
	 * @param widthPix 生产二维码的宽度
	 * @param heightsPix 生产二维码的高度
	 * @param logo 二维码中间生成的图片
	 * @throws WriterException
	 */
    public static Bitmap create2DCode(String data, int widthPix, int heightsPix,
            Bitmap logo) throws WriterException {
        Hashtable<EncodeHintType, Object> hst = new Hashtable<EncodeHintType, Object>();
        hst.put(EncodeHintType.CHARACTER_SET, "utf-8");// 二维码内容的编码
        hst.put(EncodeHintType.MARGIN, 0);// 二维码的边框留白
        hst.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);// 二维码容错率
        BitMatrix matrix = new MultiFormatWriter().encode(data,
                BarcodeFormat.QR_CODE, widthPix, heightsPix, hst);
        // The array starts zero-filled, so unset modules stay fully transparent in ARGB_8888. The
        // index is row-major: with width 300, the module at x 5, y 2 lands at 2*300+5 = 605.
        int[] pixels = new int[widthPix * heightsPix];
        for (int y = 0; y < heightsPix; y++) {
            for (int x = 0; x < widthPix; x++) {
                if (matrix.get(x, y)) {// 生成二维码的黑点
                    pixels[y * widthPix + x] = 0xFF000000;
                }
            }
        }
        Bitmap b = Bitmap.createBitmap(widthPix, heightsPix, Bitmap.Config.ARGB_8888);
        b.setPixels(pixels, 0, widthPix, 0, 0, widthPix, heightsPix);
        if (logo != null) {
            Canvas canvas = new Canvas(b);
            // These offsets center the logo. A 300 px code with a 60 px logo gives (300-60)/2 =
            // 120 on each axis. A logo larger than the code gets a negative offset and is clipped
            // at the edges.
            canvas.drawBitmap(logo,
                    (b.getWidth() - logo.getWidth()) / 2,
                    (b.getHeight() - logo.getHeight()) / 2,
                    new Paint());
            canvas.save(Canvas.ALL_SAVE_FLAG);
            canvas.restore();
        }

        return b;

    }
}
