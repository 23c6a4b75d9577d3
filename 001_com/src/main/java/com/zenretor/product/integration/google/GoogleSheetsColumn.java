/*
 * Describes one spreadsheet column: its index, its title and an input value to place in it. Each
 * field can be set through a plain setter or a fluent method that returns the column for chaining.
 * Equality, hash code and the hex hash string depend on the title alone. Two columns with the same
 * title but a different index or value therefore count as equal, and a Set keeps only one of them.
 */
package com.zenretor.product.integration.google;

public class GoogleSheetsColumn {
  
  private Integer columnIndex;
  private String columnTitle;
  private String inputValue;
  
  public GoogleSheetsColumn() {
    
  }
  
  /**
   * Leaves inputValue null; it can be added later with inputValue(...).
   */
  public GoogleSheetsColumn(Integer column, String columnTitle) {
    this.columnIndex = column;
    this.columnTitle = columnTitle;
  }
  
  public GoogleSheetsColumn inputValue(String inputValue) {
    this.inputValue = inputValue;
    return this;
  }

  public void setInputValue(String inputValue) {
    this.inputValue = inputValue;
  }

  public GoogleSheetsColumn columnIndex(Integer column) {
    this.columnIndex = column;
    return this;
  }
  
  public void setColumnIndex(Integer column) {
    this.columnIndex = column;
  }
  
  public GoogleSheetsColumn columnTitle(String columnTitle) {
    this.columnTitle = columnTitle;
    return this;
  }

  public void setColumnTitle(String columnTitle) {
    this.columnTitle = columnTitle;
  }

  public Integer getColumnIndex() {
    return columnIndex;
  }
  
  public String getColumnTitle() {
    return columnTitle;
  }
  
  public String getInputValue() {
    return inputValue;
  }
  
  
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    GoogleSheetsColumn that = (GoogleSheetsColumn) o;
    // Index and input value are ignored, so a column equals any same-class column with the same
    // title.
    return columnTitle.equals(that.columnTitle);
  }

  
  @Override
  public int hashCode() {
    return columnTitle.hashCode();
  }
  
  /**
   * This is the hex form of the title's hash, so 255 gives "ff". toHexString treats a negative int
   * as unsigned, which gives up to eight hex digits.
   */
  public String getHash() {
    return Integer.toHexString(hashCode());
  }
  
}
