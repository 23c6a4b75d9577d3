package com.zenvolor.util;

/**
 * Utility functions to work with Excel.
 * 
 *
 */
public class ExcelUtil {
  /** The maximum width of a column in an excel sheet. */
  public static final int SHEET_MAX_COLUMN_WIDTH = 255 * 256;

  /** The minimum width of a column in an excel sheet. */
  public static final int SHEET_MIN_COLUMN_WIDTH = 0;

  /**
   * Clamps a width into the range 0 to 255*256 (65280); negative widths become 0 and larger widths
   * become 65280.
   */
  public static int normalizeColumnWidth(final int columnWidth) {
    return Math.min(Math.max(columnWidth, SHEET_MIN_COLUMN_WIDTH), SHEET_MAX_COLUMN_WIDTH);
  }
}
