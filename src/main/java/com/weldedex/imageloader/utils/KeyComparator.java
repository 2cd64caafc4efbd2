package com.weldedex.imageloader.utils;

import java.util.Comparator;

final class KeyComparator
  implements Comparator<String>
{
  public int compare(String paramString1, String paramString2)
  {
    return compareKeys(paramString1, paramString2);
  }

  // Compares keys ignoring their last character.
  public int compareKeys(String paramString1, String paramString2)
  {
    return paramString1.substring(0, -1 + paramString1.length()).compareTo(paramString2.substring(0, -1 + paramString2.length()));
  }
}
