package com.weldedex.imageloader.utils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class IoUtils
{
  private IoUtils()
  {
  }

  /**
   * Any exception from close() is swallowed, including a null argument.
   */
  public static void closeSilently(Closeable paramCloseable)
  {
    try
    {
      paramCloseable.close();
      return;
    }
    catch (Exception localException)
    {
    }
  }

  /**
   * Reads the stream to its end and discards the data. An IOException ends the reading early, and
   * the stream is closed in every case.
   */
  public static void consumeAndClose(InputStream paramInputStream)
  {
    int i = 32768;
    byte[] arrayOfByte = new byte[i];
    int j;
    try
    {
      do
      {
        j = paramInputStream.read(arrayOfByte, 0, i);
      }
      while (j != -1);
    }
    catch (IOException localIOException)
    {
    }
    finally
    {
      closeSilently(paramInputStream);
    }
  }

  public static boolean copyStream(InputStream paramInputStream, OutputStream paramOutputStream, CopyListener paramCopyListener)
    throws IOException
  {
    return copyStream(paramInputStream, paramOutputStream, paramCopyListener, 32768);
  }

  // Returns true when the whole stream was copied, false when copying was stopped.
  public static boolean copyStream(InputStream paramInputStream, OutputStream paramOutputStream, CopyListener paramCopyListener, int paramInt)
    throws IOException
  {
    // The total comes from available(), which only estimates the length. The listener is asked
    // once with 0 copied before the first read.
    int i = paramInputStream.available();
    byte[] arrayOfByte = new byte[paramInt];
    if (!shouldStopCopy(paramCopyListener, 0, i))
    {
      int j = 0;
      do
      {
        int k = paramInputStream.read(arrayOfByte, 0, paramInt);
        if (k == -1)
          return true;
        paramOutputStream.write(arrayOfByte, 0, k);
        j += k;
      }
      while (!shouldStopCopy(paramCopyListener, j, i));
    }
    return false;
  }

  // Stop only when the listener declines and less than 75% has been copied, or the total is 0.
  private static boolean shouldStopCopy(CopyListener paramCopyListener, int paramInt1, int paramInt2)
  {
    // Example: with a total of 1000 and 800 copied, 80% is past the threshold, so copying goes on
    // even if the listener returns false.
    return (paramCopyListener != null) && (!paramCopyListener.onBytesCopied(paramInt1, paramInt2)) && (paramInt2 == 0 || paramInt1 * 100 / paramInt2 < 75);
  }

  public static abstract interface CopyListener
  {
    public abstract boolean onBytesCopied(int paramInt1, int paramInt2);
  }
}
