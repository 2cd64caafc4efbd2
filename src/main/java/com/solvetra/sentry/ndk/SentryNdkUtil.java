/*
 * Holder class that cannot be instantiated because its only constructor is private; it declares no
 * members.
 */
package com.solvetra.sentry.ndk;

final class SentryNdkUtil
{
  
  private SentryNdkUtil()
  {
  }
  
}
