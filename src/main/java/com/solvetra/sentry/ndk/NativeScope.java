/*
 * Implements INativeScope by passing each call's arguments unchanged to a matching static native
 * method. Each call throws UnsatisfiedLinkError unless a loaded native library, such as one that
 * SentryNdk loads, provides that method.
 */
package com.solvetra.sentry.ndk;

final class NativeScope implements INativeScope
{
  
  @Override
  public void setExtra(final String key, final String value)
  {
    nativeSetExtra(key, value);
  }
  
  @Override
  public void setTag(final String key, final String value)
  {
    nativeSetTag(key, value);
  }
  
  @Override
  public void addBreadcrumb(final String timestamp, final String message,
                            final String type, final String category, final String level,
                            final String data)
  {
    nativeAddBreadcrumb(timestamp, message, type, category, level, data);
  }
  
  /**
   * Because they are public and static, these can be called without a NativeScope instance, and no
   * arguments are checked for null.
   */
  public static native void nativeSetExtra(final String key, final String value);
  
  public static native void nativeSetTag(final String key, final String value);
  
  public static native void nativeAddBreadcrumb(final String timestamp, final String message, final String type,
                                                final String category, final String level, final String data);
}
