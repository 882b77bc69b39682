package com.selrobex.memory.file;

import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.accessor.MemoryAccessor;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Writes the data that structures spill to disk. Positions are counted from where the current output
 * began, so a writer appending to a spill file can go back to fill in a size it left room for.
 *
 * @param <S> the output type accepted by setOutput besides a File
 */
public interface FileWriter<S> extends ByteWriter, Closeable {
  /**
   * Direct the writes to the given output; what the previous output was given is flushed first.
   */
  void setOutput(S theOutput) throws FileNotFoundException;

  /**
   * Direct the writes to the given file, from its start; the file is emptied.
   */
  void setOutput(File theFile) throws IOException;

  /**
   * Write the bytes of the reader from its current position to its end.
   */
  void writeByteReader(ByteReader theReader);

  /**
   * Write the given number of bytes of the reader from its current position.
   */
  void writeByteReader(ByteReader theReader, long theLength) throws IOException;

  /**
   * Write theLength bytes of the memory from the given offset.
   */
  void writeBlob(MemoryAccessor theMemory, int theOffset, int theLength);

  /**
   * Cut the output's file to the given length, counted from the file's start.
   */
  void truncate(long theLength);

  /**
   * Write the buffered bytes to the output.
   */
  void flush() throws IOException;

  /**
   * @return whether an output is set
   */
  boolean isActive();
}
