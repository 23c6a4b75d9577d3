/*
 * Plain holder for one print request: file, printer ID and name, copy count and ticket link,
 * filled by the five-argument constructor or by chaining setters that each return this.
 */
package com.zenretor.model;

public class PrintJob {
  
  public String fileName;
  public String printerID;
  public String printerName;
  public String ticketLink;
  /**
   * Boxed, so a job made with the no-argument constructor reports null copies; the constructor and
   * setter take a primitive double that is autoboxed.
   */
  public Double numberOfCopies;
  
  public PrintJob() {}
  
  public PrintJob(String fileName, String printerID, String printerName, double numberOfCopies, String ticketLink) {
    this.fileName = fileName;
    this.printerID = printerID;
    this.printerName = printerName;
    this.numberOfCopies = numberOfCopies;
    this.ticketLink = ticketLink;
  }
  
  public PrintJob fileName(String value) {
    this.fileName = value;
    return this;
  }
  
  public PrintJob printerID(String value) {
    this.printerID = value;
    return this;
  }
  
  public PrintJob printerName(String value) {
    this.printerName = value;
    return this;
  }

  public PrintJob numberOfCopies(double value) {
    this.numberOfCopies = value;
    return this;
  }

  public PrintJob ticketLink(String value) {
    this.ticketLink = value;
    return this;
  }
}
