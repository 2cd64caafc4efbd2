/*
 * Non-instantiable holder whose only member is its private constructor.
 */
package com.weldedex.imageloader.utils;

public final class MemoryCacheUtils
{
  private MemoryCacheUtils()
  {
  }
}
