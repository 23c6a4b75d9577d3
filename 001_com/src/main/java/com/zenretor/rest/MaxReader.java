/*
 * Wraps a buffered reader and caps how many characters may be read through it, with every read
 * variant sharing one running total. Each read returns -1 when there is no target. Otherwise it
 * checks the remaining allowance, which throws BadRequestException once the cap is used up, and
 * shrinks the request to fit before adding the result to the total.
 */
package com.zenretor.rest;

import com.zenretor.workflow.impl.exceptions.BadRequestException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.CharBuffer;

public class MaxReader extends Reader {

  BufferedReader target;
  long total = 0;
  long max;

  public MaxReader(BufferedReader target, long maxBytesToRead) {
    this.target = target;
    this.max = maxBytesToRead;
  }
  
  @Override
  public int read(char[] cbuf, int off, int len) throws IOException {
    // A null target behaves like an empty body, so reads end at once instead of failing.
    if (target==null) {
      return -1;
    }
    long maxRemaining = getRemainingBytesSize();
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
    // This follows the same rule as the byte version: with max 1024 and 1024 chars already
    // counted, the next read throws and the message reports 1KB.
    if (maxRemaining==0) {
      throw new BadRequestException("Body exceeds max length: "+max/1024l+"KB");
    }
    return maxRemaining;
  }
  
  @Override
  public int read() throws IOException {
    // Single-char reads use the same limit check and null-target guard.
    if (target==null) {
      return -1;
    }
    getRemainingBytesSize();
    int c = target.read();
    if (c != -1) {
      addBytesRead(1);
    }
    return c;
  }

  @Override
  public int read(CharBuffer charBuffer) throws IOException {
    if (target==null) {
      return -1;
    }
    // Lowering the buffer's limit bounds how many chars the target can put into it, which plays
    // the role that shrinking len plays in the array read.
    int maxRemaining = (int) getRemainingBytesSize();
    if (charBuffer.limit() > maxRemaining) {
      charBuffer.limit(maxRemaining);
    }
    int bytesRead = target.read(charBuffer);
    addBytesRead(bytesRead);
    return bytesRead;
  }

  @Override
  public int read(char[] cbuf) throws IOException {
    // Delegating to the ranged read puts the whole array under the same clamp and count.
    return read(cbuf, 0, cbuf.length);
  }

  @Override
  public long skip(long n) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean ready() throws IOException {
    // Readiness, marking, reset and close go straight to the target and leave the running total
    // unchanged.
    return target.ready();
  }

  @Override
  public boolean markSupported() {
    return target.markSupported();
  }

  @Override
  public void mark(int readAheadLimit) throws IOException {
    target.mark(readAheadLimit);
  }

  @Override
  public void reset() throws IOException {
    target.reset();
  }

  @Override
  public void close() throws IOException {
    target.close();
  }
}
