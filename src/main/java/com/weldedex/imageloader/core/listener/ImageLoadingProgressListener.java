/*
 * Callback that reports how far an image has loaded, as current out of total, for a given URI and
 * view.
 */
package com.weldedex.imageloader.core.listener;

import android.view.View;

public abstract interface ImageLoadingProgressListener
{
  public abstract void onProgressUpdate(String imageUri, View view, int current, int total);
}
