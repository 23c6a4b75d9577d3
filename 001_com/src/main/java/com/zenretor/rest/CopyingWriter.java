/*
 * Tees every character written into an in-memory buffer before passing it on to the wrapped
 * writer, so the full output can be read back later while the target still receives it. Each write
 * and append overload forwards the same arguments to both, copy first.
 */
package com.zenretor.rest;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

/** Writes to the target writer and keeps a copy of everything written, returned by {@link #toString()}. */
public class CopyingWriter extends Writer {
  
  /**
   * Grows without bound, holding everything written since construction.
   */
  StringWriter sneakyCopy = new StringWriter();
  Writer target;
  
  public CopyingWriter(Writer target) {
    this.target = target;
  }
  
  @Override
  public String toString() {
    return sneakyCopy.toString();
  }
  
  @Override
  public void write(int c) throws IOException {
    // The copy is written first, so if the target throws, the copy already holds characters the
    // target may not have received.
    sneakyCopy.write(c);
    target.write(c);
  }

  @Override
  public void write(char[] cbuf) throws IOException {
    sneakyCopy.write(cbuf);
    target.write(cbuf);
  }
  
  @Override
  public void write(String str) throws IOException {
    sneakyCopy.write(str); 
    target.write(str);
  }

  @Override
  public void write(String str, int off, int len) throws IOException {
    sneakyCopy.write(str, off, len); 
    target.write(str, off, len);
  }

  @Override
  public Writer append(CharSequence csq) throws IOException {
    sneakyCopy.append(csq);
    // Returns the target's own result, so calls chained on it reach the target only.
    return target.append(csq);
  }

  @Override
  public Writer append(CharSequence csq, int start, int end) throws IOException {
    sneakyCopy.append(csq, start, end);
    return target.append(csq, start, end);
  }

  @Override
  public Writer append(char c) throws IOException {
    sneakyCopy.append(c);
    return target.append(c);
  }
  
  @Override
  public void write(char[] cbuf, int off, int len) throws IOException {
    sneakyCopy.write(cbuf, off, len);
    target.write(cbuf, off, len);
  }

  @Override
  public void flush() throws IOException {
    // The copy needs no flushing, and closing the target leaves the copy readable through
    // toString.
    target.flush();
  }

  @Override
  public void close() throws IOException {
    target.close();
  }
}
