package com.solvetra.sentry.ndk;

import org.jetbrains.annotations.ApiStatus;

@ApiStatus.Internal
public final class SentryNdk {
  /**
   * Read by callers to trigger this class's static initialization.
   */
  public static final int version;
  static {
    version = 0;
    // If any library fails to load, class initialization fails and the first read of version
    // throws.
    System.loadLibrary("log");
    System.loadLibrary("sentry");
    System.loadLibrary("sentry-android-seldanix");
  }
  
  private SentryNdk() {}
}
