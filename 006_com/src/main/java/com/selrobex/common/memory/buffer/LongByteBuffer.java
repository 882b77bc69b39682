/*
 * Declares a disposable byte buffer addressed by long indexes, with separate reader and writer
 * positions. Relative read and write methods work at those positions and advance them. Absolute
 * get and set methods take an explicit index, and in AbstractLongByteBuffer they leave the
 * positions unchanged. copy and slice both take a range: the heap implementation returns a buffer
 * over a copied array for copy and a SlicedLongByteBuffer over itself for slice.
 */
package com.selrobex.common.memory.buffer;

import com.selrobex.common.base.Disposable;

public interface LongByteBuffer extends Disposable {

	/**
	 * Counts the bytes between the reader index and the writer index.
	 */
	public long readableBytes();

	public long writableBytes();

	public long capacity();

	public long readerIndex();

	public LongByteBuffer readerIndex(long theIndex);

	public long writerIndex();

	public LongByteBuffer writerIndex(long theIndex);

	public LongByteBuffer clear();

	public long readLong();

	public int readInt();

	public short readShort();

	public byte readByte();

	public char readChar();

	public double readDouble();

	public float readFloat();
	
	public void readBytes(byte[] theBytes);

	public void readBytes(byte[] theBytes, int theOffset, int theLength);

	/**
	 * The length here is an int, while the buffer-to-buffer writeBytes and setBytes take a long.
	 */
	public void readBytes(LongByteBuffer theBytes, int theLength);

	public byte getByte(long theIndex);

	public int getInt(long theIndex);

	public long getLong(long theIndex);

	public short getShort(long theIndex);

	public char getChar(long theIndex);

	public double getDouble(long theIndex);

	public float getFloat(long theIndex);

	public void getBytes(long theIndex, byte[] theBytes);

	public void getBytes(long theIndex, byte[] theBytes, int theOffset, int theLength);

	public void getBytes(long theIndex, LongByteBuffer theBytes, int theLength);

	/**
	 * Without arguments, only the readable region is covered.
	 */
	public LongByteBuffer copy();

	public LongByteBuffer copy(long theIndex, long theLength);

	public LongByteBuffer slice(long theIndex, long theLength);

	public LongByteBuffer setLong(long theIndex, long theValue);

	public LongByteBuffer setInt(long theIndex, int theValue);

	public LongByteBuffer setShort(long theIndex, short theValue);

	public LongByteBuffer setByte(long theIndex, byte theValue);

	public LongByteBuffer setDouble(long theIndex, double theValue);

	public LongByteBuffer setFloat(long theIndex, float theValue);

	public LongByteBuffer setChar(long theIndex, char theValue);

	public LongByteBuffer setBytes(long theIndex, byte[] theBytes);

	public LongByteBuffer setBytes(long theIndex, byte[] theBytes, int theOffset, int theLength);

	/**
	 * Copies as many bytes as the source reports readable.
	 */
	public LongByteBuffer setBytes(long theIndex, LongByteBuffer theBytes);

	public LongByteBuffer setBytes(long theIndex, LongByteBuffer theBytes, long theLength);

	/**
	 * Writes theLength zero bytes starting at theIndex without moving either index.
	 */
	public LongByteBuffer setZero(long theIndex, long theLength);

	public LongByteBuffer writeLong(long theValue);

	public LongByteBuffer writeInt(int theValue);

	public LongByteBuffer writeShort(short theValue);

	public LongByteBuffer writeByte(byte theValue);

	public LongByteBuffer writeDouble(double theValue);

	public LongByteBuffer writeFloat(float theValue);

	public LongByteBuffer writeChar(char theChar);

	public LongByteBuffer writeBytes(byte[] theBytes);

	public LongByteBuffer writeBytes(byte[] theBytes, int theOffset, int theLength);

	public LongByteBuffer writeBytes(LongByteBuffer theBytes);

	public LongByteBuffer writeBytes(LongByteBuffer theBytes, long theLength);
}
