/*
 * Stream helpers that close while swallowing errors, drain a stream to its end before closing, and
 * copy in chunks while reporting progress to a CopyListener. copyStream takes its total from
 * available() and asks shouldStopCopy whether to stop before the first read and after each written
 * chunk.
 */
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

  public static void closeSilently(Closeable closeable)
  {
    try
    {
      // A null closeable throws NullPointerException here, which the catch swallows, so null is
      // silently ignored.
      closeable.close();
      return;
    }
    catch (Exception ignored)
    {
    }
  }

  public static void consumeAndClose(InputStream is)
  {
    int bufferSize = 32768;
    byte[] bytes = new byte[bufferSize];
    int count;
    try
    {
      do
      {
        // The data is read and discarded until end of stream. An IOException ends the drain early,
        // and finally still closes the stream.
        count = is.read(bytes, 0, bufferSize);
      }
      while (count != -1);
    }
    catch (IOException ignored)
    {
    }
    finally
    {
      closeSilently(is);
    }
  }

  public static boolean copyStream(InputStream is, OutputStream os, CopyListener listener)
    throws IOException
  {
    // Uses a 32 KiB buffer.
    return copyStream(is, os, listener, 32768);
  }

  // Returns true when the whole stream was copied, false when copying was stopped.
  public static boolean copyStream(InputStream is, OutputStream os, CopyListener listener, int bufferSize)
    throws IOException
  {
    // available() is an estimate of what can be read without blocking, so the total passed to the
    // listener may be smaller than the real length.
    int total = is.available();
    byte[] bytes = new byte[bufferSize];
    if (!shouldStopCopy(listener, 0, total))
    {
      int current = 0;
      do
      {
        int count = is.read(bytes, 0, bufferSize);
        if (count == -1)
          return true;
        os.write(bytes, 0, count);
        current += count;
      }
      while (!shouldStopCopy(listener, current, total));
    }
    return false;
  }

  // Stop only when the listener declines and less than 75% has been copied, or the total is 0.
  private static boolean shouldStopCopy(CopyListener listener, int current, int total)
  {
    // The total == 0 test comes first, so the percentage is never divided by zero. With a total of
    // 1000, a declining listener stops the copy at current 700 (70%) but not at current 800 (80%).
    // A null listener never stops it.
    return (listener != null) && (!listener.onBytesCopied(current, total)) && (total == 0 || current * 100 / total < 75);
  }

  public static abstract interface CopyListener
  {
    public abstract boolean onBytesCopied(int current, int total);
  }
}
