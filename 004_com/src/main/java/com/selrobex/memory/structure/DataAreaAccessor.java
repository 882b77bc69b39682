/*
 * Gives byte-level read, write and append access to a data area. Each access is addressed either
 * by an absolute long position or by a memory block index plus a local offset within that block.
 * Appends add data from raw values, from a ByteReader or from an object writer factory. Reads and
 * writes of bytes, ints and longs work on existing data. set switches the accessor to another
 * memory block chain.
 */
package com.selrobex.memory.structure;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.io.ObjectWriterFactory;
import com.selrobex.memory.memoryblock.MemoryBlockChain;

import java.io.IOException;

public interface DataAreaAccessor extends DataArea, ByteWriter {

  void appendByte(byte theByte);

  byte readByte(long thePosition);

  /**
   * The block-index form addresses the same data as the long-position form, split into a block and
   * an offset inside it.
   */
  byte readByte(int theMemoryBlockIndex, int theLocalPosition);

  void appendLong(long theLong);

  void appendChar(char theChar);

  /**
   * Writes overwrite existing data at a position, unlike the append methods.
   */
  void writeLong(int theMemoryBlockIndex, int theLocalPosition, long theLong);

  void appendBytes(ByteReader theByteReader) throws IOException;

  <T> void appendBytes(T theValue, ObjectWriterFactory<T> theWriter) throws IOException;

  long readLong(int theMemoryBlockIndex, int theLocalPosition);

  long readLong(long thePosition);

  void writeLong(long thePosition, long theLong);

  int readInt(int theMemoryBlockIndex, int theLocalPosition);

  int readInt(long thePosition);

  void writeInt(long thePosition, int theInt);

  void writeInt(int theMemoryBlockIndex, int theLocalPosition, int theInt);

  void set(MemoryBlockChain theMMemoryBlockChain);

  void writeByte(long thePosition, byte theByte);

  void writeByte(int theMemoryBlockIndex, int theLocalPosition, byte theByte);

  /**
   * Copies theLength bytes from theSourcePosition in this area to theDestinationPosition in
   * theDestination, which may be a different accessor.
   */
  void copyMemory(long theSourcePosition,
                  long theDestinationPosition,
                  long theLength,
                  DataAreaAccessor theDestination);
}
