package com.zenretor.util;

import java.util.Locale;

public class ByteSizes {

  private static final String[] UNITS = {"KB", "MB", "GB", "TB"};

  /** for example 512 bytes, 1.5 KB, 50.0 MB (units of 1024) */
  public static String getByteSizeReadable(long bytes) {
    if (bytes<1024) {
      return bytes+" bytes";
    }
    double size = bytes;
    int unit = -1;
    while (size>=1024 && unit<UNITS.length-1) {
      size = size/1024;
      unit++;
    }
    return String.format(Locale.ENGLISH, "%.1f %s", size, UNITS[unit]);
  }
}
