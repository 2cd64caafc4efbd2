/*
 * Draws the playback seek bar thumb as a bitmap or a small triangle, with a text label below it.
 * The constructor and draw both branch on the same METV style checks: the constructor loads the
 * bitmap and sizes, and draw must take the matching branch. All offsets scale with the activity's
 * size ratio.
 */
package com.cydara.view.playback;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cydara.tv.METV;
import com.cydara.tv.MainActivity;
import com.cydara.tv.R;

public class PlayBackSeekBarThumb extends Drawable {
  private MainActivity activity;
  private float sizeRatio;
  private Paint paint;
  private Bitmap thumbBitmap;
  private int thumbWidth;
  private int thumbHeight;
  private String text;
  
  public PlayBackSeekBarThumb(final MainActivity activity) {
    this.activity = activity;
    sizeRatio = this.activity.getSizeRatio();
    
    paint = new Paint();
    paint.setColor(Color.WHITE);
    paint.setAntiAlias(true);
    paint.setTextAlign(Paint.Align.CENTER);
    
    // Only the large-text and transparent styles load a bitmap and size; the default style draws a
    // path, so those fields stay unset.
    if (METV.isLargeTextStyle()) {
      thumbBitmap = BitmapFactory.decodeResource(this.activity.getResources(), R.mipmap.thumb);
      thumbWidth = (int) (this.activity.getResources().getDimension(R.dimen.x24));
      thumbHeight = (int) (this.activity.getResources().getDimension(R.dimen.y22));
      paint.setTextSize(20f * sizeRatio);
    } else if (METV.isTransparentStyle()) {
      thumbBitmap = BitmapFactory.decodeResource(this.activity.getResources(), R.mipmap.thumb);
      thumbWidth = (int) (this.activity.getResources().getDimension(R.dimen.x30));
      thumbHeight = (int) (this.activity.getResources().getDimension(R.dimen.y25));
      paint.setTextSize(14f * sizeRatio);
    } else {
      paint.setTextSize(14f * sizeRatio);
    }
  }
  
  @Override
  public void draw(@NonNull final Canvas canvas) {
    if (METV.isLargeTextStyle()) {
      // The bitmap is centered with integer halves; for example, a width of 25 gives halves of 12
      // and a rect 24 pixels wide.
      final Rect thumbRect = new Rect(getBounds().centerX() - thumbWidth / 2, getBounds().centerY() - thumbHeight / 2, getBounds().centerX() + thumbWidth / 2, getBounds().centerY() + thumbHeight / 2);
      canvas.drawBitmap(thumbBitmap, null, thumbRect, paint);
    } else if (METV.isTransparentStyle()) {
      // The transparent style centers with float halves and lifts the rect by one pixel.
      final RectF thumbRect = new RectF(getBounds().centerX() - thumbWidth / 2f, getBounds().centerY() - thumbHeight / 2f - 1, getBounds().centerX() + thumbWidth / 2f, getBounds().centerY() + thumbHeight / 2f - 1);
      canvas.drawBitmap(thumbBitmap, null, thumbRect, paint);
    } else {
      // The triangle's point sits 43 units below the top, and its 26-unit base sits at 59, all
      // times sizeRatio; at a ratio of 1.5, the point is at top+64.5 and the base at top+88.5.
      final Path path = new Path();
      path.moveTo(getBounds().centerX(), getBounds().top + 43 * sizeRatio);
      path.lineTo(getBounds().centerX() + 13 * sizeRatio, getBounds().top + 59 * sizeRatio);
      path.lineTo(getBounds().centerX() - 13 * sizeRatio, getBounds().top + 59 * sizeRatio);
      path.close();
      canvas.drawPath(path, paint);
    }
    // The label is centered horizontally, 70 units below the top in the transparent style and 76
    // otherwise, scaled by sizeRatio.
    if (METV.isTransparentStyle()) {
      canvas.drawText(text, getBounds().centerX(), getBounds().top + 70 * sizeRatio, paint);
    } else {
      canvas.drawText(text, getBounds().centerX(), getBounds().top + 76 * sizeRatio, paint);
    }
  }
  
  @Override
  public void setAlpha(@IntRange(from=0, to=255) final int alpha) {
  
  }
  
  @Override
  public void setColorFilter(@Nullable final ColorFilter colorFilter) {
  
  }
  
  @Override
  public int getOpacity() {
    return PixelFormat.TRANSLUCENT;
  }
  
  public void setText(final String text) {
    this.text = text;
  }
  
  /**
   * The intrinsic size of 100 by 80 scales with the ratio and is truncated to int; for example, a
   * ratio of 1.5 gives 150 by 120.
   */
  @Override
  public int getIntrinsicHeight() {
    return (int) (80 * sizeRatio);
  }
  
  @Override
  public int getIntrinsicWidth() {
    return (int) (100 * sizeRatio);
  }
}
