package com.selrobex.memory.file;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.accessor.MemoryAccessor;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;

/**
 * S is the input source type accepted by setInput; a File can always be given through the separate
 * overload.
 */
public interface FileReader<S> extends ByteReader, Closeable {

  /**
   * Associates an input source (file, InputStream, etc.) with this FileReader. That is, sets an input source to be read by this object.
   */
  void setInput(S theInput) throws FileNotFoundException;
  
  void setInput(File theFile) throws FileNotFoundException;

  boolean checkAvailable(int bytesNb);
  
  int readBlob(MemoryAccessor data, int startIndex, int maxSize);
  
  long readLongBuffer(long[] buf, long srcOffset, long length);
  
  long readCharBuffer(char[] buf, long srcOffset, long length);
  
  long readNextLong();
  
  int readNextInt();
  
  void moveForward(long bytesNb);
  
  void resetPosition();
  
  boolean isActive();
  
  /**
   * Does not throw {@code IOException}.
   */
  @Override
  void close();

}
