package com.weldedex.imageloader.utils;

import android.opengl.GLES10;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

/**
 * Sizes are read with a() and b() for width and height. The cap is fixed once when the class
 * loads.
 */
public final class ImageSizeUtils
{
  private static ImageSize maxBitmapSize;

  static
  {
    int[] arrayOfInt = new int[1];
    // The queried GL limit is raised to at least 2048, so the cap is never below 2048 x 2048.
    GLES10.glGetIntegerv(3379, arrayOfInt, 0);
    int i = Math.max(arrayOfInt[0], 2048);
    maxBitmapSize = new ImageSize(i, i);
  }

  private ImageSizeUtils()
  {
  }

  /**
   * Returns 1 when the scale type is null or unknown, or when the ratio is below 1. Target sides
   * must be non-zero. Example: 1000x800 into 300x300 gives 3 for FIT_INSIDE (max of 3 and 2) and 2
   * for CROP; power-of-two mode gives 2 for both.
   */
  public static int computeImageSampleSize(ImageSize paramImageSize1, ImageSize paramImageSize2, ViewScaleType paramViewScaleType, boolean paramBoolean)
  {
    int i = 1;
    int j = paramImageSize1.getWidth();
    int k = paramImageSize1.getHeight();
    int m = paramImageSize2.getWidth();
    int n = paramImageSize2.getHeight();
    int i1 = j / m;
    int i2 = k / n;
    if (paramViewScaleType != null)
    {
      int i3;
      switch (paramViewScaleType)
      {
      case FIT_INSIDE:
        if (paramBoolean)
        {
          // halve until both sides fit the target
          i3 = 1;
          while ((j / 2 >= m) || (k / 2 >= n))
          {
            j /= 2;
            k /= 2;
            i3 *= 2;
          }
        }
        else
          i3 = Math.max(i1, i2);
        break;
      case CROP:
        if (paramBoolean)
        {
          // halve while both sides still cover the target
          i3 = 1;
          while ((j / 2 >= m) && (k / 2 >= n))
          {
            j /= 2;
            k /= 2;
            i3 *= 2;
          }
        }
        else
          i3 = Math.min(i1, i2);
        break;
      default:
        i3 = 1;
        break;
      }
      // A source smaller than the target gives a ratio of 0, which falls back to 1.
      if (i3 >= 1)
        i = i3;
    }
    return i;
  }

  /**
   * Smallest sample size that keeps both sides within the cap. Example: 5000x3000 with a 2048 cap
   * gives max(ceil(2.44), ceil(1.46)) = 3.
   */
  public static int computeMinImageSampleSize(ImageSize paramImageSize)
  {
    int i = paramImageSize.getWidth();
    int j = paramImageSize.getHeight();
    int k = maxBitmapSize.getWidth();
    int m = maxBitmapSize.getHeight();
    return Math.max((int)Math.ceil((float)i / k), (int)Math.ceil((float)j / m));
  }

  /**
   * Each side falls back separately to the given size when the view reports zero or less.
   */
  public static ImageSize defineTargetSizeForView(ImageAware paramImageAware, ImageSize paramImageSize)
  {
    int i = paramImageAware.getWidth();
    if (i <= 0)
      i = paramImageSize.getWidth();
    int j = paramImageAware.getHeight();
    if (j <= 0)
      j = paramImageSize.getHeight();
    return new ImageSize(i, j);
  }
}
