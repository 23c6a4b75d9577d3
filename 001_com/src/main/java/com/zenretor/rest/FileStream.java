/*
 * Bundles a body stream with its content type, an optional inline file name and a cache lifetime
 * for a file response; the fields are public and each constructor sets them.
 */
package com.zenretor.rest;

import com.mongodb.gridfs.GridFSDBFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class FileStream {

  public InputStream inputStream;
  public String contentType;
  public String contentDispositionInlineFileName = null;
  /**
   * Defaults to one hour, 1*60*60*1000 = 3,600,000 ms, whichever constructor is used.
   */
  public Long cacheControlMaxAgeInMillis = 1 * 60 * 60 * 1000l; // 1 hour
  
  public FileStream(GridFSDBFile file) {
    this.inputStream = file.getInputStream();
    this.contentType = file.getContentType();
    this.contentDispositionInlineFileName = file.getFilename();
  }

  /**
   * Opening errors, such as a missing file, are rethrown unchecked with the file named in the
   * message.
   */
  public FileStream(File file, String contentType) {
    try {
      this.inputStream = new FileInputStream(file);
      this.contentType = contentType;
      this.contentDispositionInlineFileName = file.getName();
    } catch (Exception e) {
      throw new RuntimeException("Error opening file "+file+": "+e.getMessage(), e);
    }
  }

  /**
   * Leaves the inline file name null.
   */
  public FileStream(InputStream inputStream, String contentType) {
    this.inputStream = inputStream;
    this.contentType = contentType;
  }

  public FileStream(InputStream inputStream, String contentType, String contentDispositionInlineFileName) {
    this.inputStream = inputStream;
    this.contentType = contentType;
    this.contentDispositionInlineFileName = contentDispositionInlineFileName;
  }
}
