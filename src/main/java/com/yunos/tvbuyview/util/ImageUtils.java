/*
 * Bitmap helpers built on Android graphics and ZXing. One swaps one exact ARGB colour for another
 * on a copy, one decodes a QR code in a Bitmap to its text, and one renders text as a QR code
 * Bitmap with an optional centred logo. The methods are static and share no state.
 */
package com.yunos.tvbuyview.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class ImageUtils {

	private static final String TAG = ImageUtils.class.getName();

	/***
	 * 将Bitmap中等于指定颜色的像素替换为另一颜色，返回新的Bitmap
	 */
	public static Bitmap replaceBitmapColor(Bitmap oldBitmap, int before,
			int after) {
		// Working on a mutable ARGB_8888 copy leaves the caller's Bitmap untouched and lets
		// setPixel work even when the source is immutable.
		Bitmap mBitmap = oldBitmap.copy(Bitmap.Config.ARGB_8888, true);
		int mBitmapWidth = mBitmap.getWidth();
		int mBitmapHeight = mBitmap.getHeight();
		for (int i = 0; i < mBitmapHeight; i++) {
			for (int j = 0; j < mBitmapWidth; j++) {
				// The whole ARGB int is compared, so alpha must match too: 0xFFFF0000 is not
				// replaced when before is 0x80FF0000.
				if (mBitmap.getPixel(j, i) == before) {
					mBitmap.setPixel(j, i, after);
				}
			}
		}
		return mBitmap;
	}

	/***
	 * handle the qr code
	 */
	public static String handleBitmap(Bitmap bitmap) {
		// An empty string is returned when no code is found or its checksum or format fails, so a
		// failed decode and a code holding empty text both yield "".
		String ret = "";
		Map<DecodeHintType, Object> hints = new HashMap<DecodeHintType, Object>();
		hints.put(DecodeHintType.CHARACTER_SET, "utf-8");

		Result result;
		RGBLuminanceSource source = new RGBLuminanceSource(bitmap);
		BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
		QRCodeReader reader = new QRCodeReader();
		try {
			result = reader.decode(binaryBitmap, hints);
			ret = result.getText();
			Log.d(TAG, "uri :"+ret);
		} catch (NotFoundException e) {
			e.printStackTrace();
		} catch (ChecksumException e) {
			e.printStackTrace();
		} catch (FormatException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/***
	 * 创建二维码带logo 或 不带log
	 * @return 二维码的Bitmap，或者带logo的二维码Bitmap
	 * @throws WriterException
	 */
	public static Bitmap create2DCode(String string, int width, int height,
			Bitmap logo) throws WriterException {
		Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
		hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
		hints.put(EncodeHintType.MARGIN, 0); // 白边大小
		// Level H lets ZXing recover data with about 30% of modules damaged, which leaves room for
		// a logo over the centre.
		hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
		MultiFormatWriter writer = new MultiFormatWriter();
		BitMatrix matrix = writer.encode(string, BarcodeFormat.QR_CODE, width, height, hints);
		// Java zero-fills the array and 0 is fully transparent in ARGB, so only dark modules
		// become opaque black and light ones stay see-through.
		int[] pixels = new int[width * height];

		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				if (matrix.get(x, y)) {
					pixels[width * y + x] = 0xff000000;
				}
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		if (logo != null) {
			Canvas canvas = new Canvas(bitmap);
			// Integer division centres the logo: a 60 px logo on a 300 px code is drawn at offset
			// 120.
			canvas.drawBitmap(logo, (bitmap.getWidth() - logo.getWidth()) / 2,
					(bitmap.getHeight() - logo.getHeight()) / 2, new Paint());
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
		}
		return bitmap;
	}

}
