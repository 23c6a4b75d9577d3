/*
 * Wraps an input stream and caps how many bytes may be read through it. Each read first asks how
 * many bytes remain, shrinks the request to fit, then adds what was read to a running total. Once
 * the total reaches the cap, the next read throws BadRequestException instead of returning data.
 */
package com.zenretor.rest;

import com.zenretor.workflow.impl.exceptions.BadRequestException;

import java.io.IOException;
import java.io.InputStream;

public class MaxInputStream extends InputStream {

  InputStream target;
  long total = 0;
  long max;

  public MaxInputStream(InputStream target, long maxBytesToRead) {
    this.target = target;
    this.max = maxBytesToRead;
  }
  
  @Override
  public int read(byte[] cbuf, int off, int len) throws IOException {
    long maxRemaining = getRemainingBytesSize();
    // With max 10 and 7 bytes counted, a request for 8 is cut to 3, so a read never passes the
    // cap.
    if(len > maxRemaining) {
      len = (int) maxRemaining;
    }
    int bytesRead = target.read(cbuf, off, len);
    addBytesRead(bytesRead);
    return bytesRead;
  }

  /** subclasses may throw an exception */
  protected void addBytesRead(int bytesRead) {
    total += bytesRead;
  }

  /** subclasses may throw an exception */
  protected long getRemainingBytesSize() {
    long maxRemaining = max - total;
    // The check fires when a read is attempted after the allowance is used up; the message gives
    // the cap in whole KB, so a max of 2048 shows as 2KB.
    if (maxRemaining==0) {
      throw new BadRequestException("Body exceeds max length: "+max/1024l+"KB");
    }
    return maxRemaining;
  }
  
  @Override
  public int read() throws IOException {
    // Single-byte reads check the limit and count only bytes actually read.
    getRemainingBytesSize();
    int b = target.read();
    if (b != -1) {
      total++;
    }
    return b;
  }

  @Override
  public boolean markSupported() {
    return target.markSupported();
  }

  @Override
  public void reset() throws IOException {
    target.reset();
  }

  @Override
  public void close() throws IOException {
    target.close();
  }

  @Override
  public long skip(long n) throws IOException {
    // Skipping is refused outright rather than counted against the cap.
    throw new UnsupportedOperationException();
  }
}
