/*
 * Comparator over string keys that delegates to compareKeys, so keys differing only in their final
 * character sort as equal.
 */
package com.weldedex.imageloader.utils;

import java.util.Comparator;

final class KeyComparator
  implements Comparator<String>
{
  public int compare(String key1, String key2)
  {
    return compareKeys(key1, key2);
  }

  // Compares keys ignoring their last character.
  public int compareKeys(String key1, String key2)
  {
    // Keys must be non-empty, because substring(0, -1) on an empty key throws
    // StringIndexOutOfBoundsException. For example, "img_1" and "img_2" compare as 0.
    return key1.substring(0, -1 + key1.length()).compareTo(key2.substring(0, -1 + key2.length()));
  }
}
