/*
 * Keeps an image URL as serializable data and downloads the image only on request.
 */
package com.velreren.tv.client.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;

public class Picture implements Serializable {

	private static final long serialVersionUID = 1L;
	private String mUrl;

	public Picture(String url) {
		mUrl = url;
	}

	/**
	 * Opens and decodes the URL anew on every call, with no caching. It returns null if the URL,
	 * the network read or the decoding fails.
	 */
	public Bitmap getBitmap() {
		Bitmap bitmap = null;
		try {
			URL url = new URL(mUrl);
			try (InputStream in = url.openStream()) {
				bitmap = BitmapFactory.decodeStream(in);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	public String getUrl() {
		return mUrl;
	}

}
