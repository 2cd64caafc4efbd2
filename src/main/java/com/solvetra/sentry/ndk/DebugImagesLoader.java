/*
 * Implements Sentry Android's debug-image loader interface, declaring only a private static lock
 * object.
 */
package com.solvetra.sentry.ndk;

import io.sentry.android.core.IDebugImagesLoader;

import org.jetbrains.annotations.NotNull;

public final class DebugImagesLoader implements IDebugImagesLoader
{
  @NotNull
  private static final Object lock = new Object();
}
