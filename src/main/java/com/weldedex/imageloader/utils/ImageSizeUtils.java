/*
 * Derives decode sample factors and target sizes for bitmaps, using only static methods on a class
 * that can't be instantiated. A static initializer queries the GL maximum texture size and stores
 * a square cap with a floor of 2048. computeMinImageSampleSize divides the source size by that
 * cap. computeImageSampleSize derives a factor from the source and target sizes according to the
 * view scale type. defineTargetSizeForView falls back to a supplied maximum for any side the view
 * reports as non-positive.
 */
package com.weldedex.imageloader.utils;

import android.opengl.GLES10;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

/**
 * The cap is fixed once when the class loads.
 */
public final class ImageSizeUtils
{
  private static ImageSize maxBitmapSize;

  static
  {
    int[] maxTextureSize = new int[1];
    GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
    // A reported value below 2048, including 0, gives a 2048x2048 cap, while a reported 4096 gives
    // 4096x4096.
    int maxBitmapDimension = Math.max(maxTextureSize[0], 2048);
    maxBitmapSize = new ImageSize(maxBitmapDimension, maxBitmapDimension);
  }

  private ImageSizeUtils()
  {
  }

  public static int computeImageSampleSize(ImageSize srcSize, ImageSize targetSize, ViewScaleType viewScaleType, boolean powerOf2Scale)
  {
    int scale = 1;
    int srcWidth = srcSize.getWidth();
    int srcHeight = srcSize.getHeight();
    int targetWidth = targetSize.getWidth();
    int targetHeight = targetSize.getHeight();
    // Integer division, so the target sides must be non-zero or this throws ArithmeticException.
    // For a 1000x600 source and a 300x300 target, widthScale is 3 and heightScale is 2.
    int widthScale = srcWidth / targetWidth;
    int heightScale = srcHeight / targetHeight;
    if (viewScaleType != null)
    {
      int sampleSize;
      switch (viewScaleType)
      {
      case FIT_INSIDE:
        if (powerOf2Scale)
        {
          // halve until both sides fit the target
          sampleSize = 1;
          // The loop continues while either halved side still reaches the target. For 1000x600
          // against 300x300, it halves once to 500x300 and then stops because 250 and 150 are both
          // below 300, giving 2. The non-power branch would give max(3, 2) = 3.
          while ((srcWidth / 2 >= targetWidth) || (srcHeight / 2 >= targetHeight))
          {
            srcWidth /= 2;
            srcHeight /= 2;
            sampleSize *= 2;
          }
        }
        else
          sampleSize = Math.max(widthScale, heightScale);
        break;
      case CROP:
        if (powerOf2Scale)
        {
          // halve while both sides still cover the target
          sampleSize = 1;
          // The loop continues only while both halved sides still reach the target. For 1000x600
          // against 300x300, it halves once to 500x300 and then stops because 250 < 300, giving 2.
          // The non-power branch gives min(3, 2) = 2.
          while ((srcWidth / 2 >= targetWidth) && (srcHeight / 2 >= targetHeight))
          {
            srcWidth /= 2;
            srcHeight /= 2;
            sampleSize *= 2;
          }
        }
        else
          sampleSize = Math.min(widthScale, heightScale);
        break;
      default:
        sampleSize = 1;
        break;
      }
      // A source smaller than the target yields 0 (for example 100 / 300). This guard keeps the
      // scale at 1 in that case, and a null scale type also leaves it at 1.
      if (sampleSize >= 1)
        scale = sampleSize;
    }
    return scale;
  }

  public static int computeMinImageSampleSize(ImageSize srcSize)
  {
    int width = srcSize.getWidth();
    int height = srcSize.getHeight();
    int maxWidth = maxBitmapSize.getWidth();
    int maxHeight = maxBitmapSize.getHeight();
    // Each side is rounded up separately and the larger result wins. A 5000x3000 source against a
    // 2048 cap gives ceil(2.44) = 3 and ceil(1.46) = 2, so the result is 3. Any source within the
    // cap gives 1.
    return Math.max((int)Math.ceil((float)width / maxWidth), (int)Math.ceil((float)height / maxHeight));
  }

  public static ImageSize defineTargetSizeForView(ImageAware imageAware, ImageSize maxImageSize)
  {
    // Width and height are replaced independently, so a view with a known width but zero height
    // keeps its width and takes only the maximum height.
    int width = imageAware.getWidth();
    if (width <= 0)
      width = maxImageSize.getWidth();
    int height = imageAware.getHeight();
    if (height <= 0)
      height = maxImageSize.getHeight();
    return new ImageSize(width, height);
  }
}
