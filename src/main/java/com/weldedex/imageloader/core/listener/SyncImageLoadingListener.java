/*
 * Loading listener that keeps the bitmap delivered on completion in a field. It overrides only the
 * completion callback of SimpleImageLoadingListener, so every other callback keeps its inherited
 * behaviour.
 */
package com.weldedex.imageloader.core.listener;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class SyncImageLoadingListener extends SimpleImageLoadingListener
{
  private Bitmap bitmap;

  public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
  {
    this.bitmap = loadedImage;
  }
}
