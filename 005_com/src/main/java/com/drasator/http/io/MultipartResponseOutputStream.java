/*
 * Wraps an output stream for multipart responses: before each part the caller writes a boundary
 * line with its Content-Type header, then the part's bytes. Every write, flush and close passes
 * straight to the wrapped stream. The boundary is fixed at construction; generateBoundary makes
 * one from a random long in lowercase hex.
 */
package com.drasator.http.io;

import com.google.common.base.Charsets;
import com.google.common.net.MediaType;

import io.undertow.util.Headers;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ThreadLocalRandom;

public final class MultipartResponseOutputStream extends OutputStream {
  private final OutputStream mOutputStream;

  private final String mBoundary;

  public MultipartResponseOutputStream(final OutputStream theOutputStream,
                                       final String theBoundary) {
    mOutputStream = theOutputStream;
    mBoundary = theBoundary;
  }

  public void writeBoundary(MediaType theContentType) throws IOException {
    // Header text is encoded in the part's charset, or UTF-8 when the media type names none; the
    // leading blank lines end the previous part.
    byte[] aBoundary = String.format("\r\n\r\n--%s\r\n%s: %s\r\n\r\n", mBoundary, Headers.CONTENT_TYPE, theContentType).getBytes(theContentType.charset().or(Charsets.UTF_8));
    write(aBoundary);
  }

  public static String generateBoundary() {
    return Long.toHexString(ThreadLocalRandom.current().nextLong()).toLowerCase();
  }

  @Override
  public void close() throws IOException {
    mOutputStream.close();
  }

  @Override
  public void flush() throws IOException {
    mOutputStream.flush();
  }

  @Override
  public void write(byte[] theBytes) throws IOException {
    mOutputStream.write(theBytes);
  }

  @Override
  public void write(byte[] theBytes,
                    int theOffset,
                    int theLength) throws IOException {
    mOutputStream.write(theBytes, theOffset, theLength);
  }

  @Override
  public void write(int theByte) throws IOException {
    mOutputStream.write(theByte);
  }
}
