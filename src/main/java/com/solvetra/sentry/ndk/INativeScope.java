/*
 * Contract for sending extras, tags and breadcrumbs as plain strings; NativeScope forwards each
 * call to native code.
 */
package com.solvetra.sentry.ndk;

interface INativeScope
{
  void setExtra(String key, String value);
  
  void setTag(String key, String value);
  
  void addBreadcrumb(String timestamp, String message, String typ,
                     String category, String level, String data);
}
