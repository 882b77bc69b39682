/*
 * Presents one memory block chain as a byte stream. The chain is created from the factory in the
 * constructor, and a byte reader/writer is wrapped around it through an ObjectSupplier holding
 * that same chain. Byte-level reads, writes, copies and positioning go through the reader/writer
 * and its cursor. Block navigation, block membership and the element, byte and payload counters go
 * directly to the chain. Because both paths act on one chain, bytes written through the stream
 * land in the blocks those chain methods report on. In this document, loadIndex in the long hash
 * set fills it with longs read from the index file, and the disk tape iterator is given it.
 */
package com.selrobex.memory.structure.impl.hashtable.spilling.impl;

import com.selrobex.memory.accessor.MemoryBlockChainByteReaderWriter;
import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.ObjectSupplier;
import com.selrobex.memory.structure.impl.aggregator.accessor.MemoryBlockChainByteReaderWriterImpl;
import com.selrobex.memory.util.Utilities;

import java.io.File;
import java.io.IOException;

final class MemoryIndex implements MemoryBlockChainByteReaderWriter, MemoryBlockChain {

	/**
	 * Holds the read/write cursor; every stream-style method, including position changes, goes
	 * through it.
	 */
	private final MemoryBlockChainByteReaderWriter mByteReaderWriter;
	/**
	 * The single chain owned by this index; structural and counter calls are forwarded here
	 * without touching the cursor.
	 */
	private final MemoryBlockChain mMemoryIndexBlockChain;

	/**
	 * The reader/writer is built around the chain created just above, so it never sees a different
	 * chain than the one size(), current() and the counters use.
	 */
	MemoryIndex(MemoryBlockChainFactory theMemoryBlockChainFactory, MemoryContext theMemoryContext) {
		mMemoryIndexBlockChain = theMemoryBlockChainFactory.createMemoryBlockChain();
		mByteReaderWriter = new MemoryBlockChainByteReaderWriterImpl(new ObjectSupplier<>(mMemoryIndexBlockChain), theMemoryContext);
	}

	@Override
	public MemoryBlockChain get() {
		// Answers through the reader/writer, whose supplier was built from mMemoryIndexBlockChain.
		return mByteReaderWriter.get();
	}

	/**
	 * Copies bytes between two positions of this index's own chain.
	 */
	@Override
	public void copyMemory(long theSourcePosition, long theTargetPosition, long theBytesCount) {
		mByteReaderWriter.copyMemory(theSourcePosition, theTargetPosition, theBytesCount);
	}

	/**
	 * Same as above, but the bytes come from theSourceMemoryBlockChain rather than from this
	 * chain.
	 */
	@Override
	public void copyMemory(long theSourcePosition, long theTargetPosition, long theBytesCount, MemoryBlockChain theSourceMemoryBlockChain) {
		mByteReaderWriter.copyMemory(theSourcePosition, theTargetPosition, theBytesCount, theSourceMemoryBlockChain);
	}

	@Override
	public long length() throws IOException {
		return mByteReaderWriter.length();
	}

	@Override
	public boolean isOverflowed() {
		return mByteReaderWriter.isOverflowed();
	}

	/**
	 * The cursor position lives in the reader/writer, not in the chain, so chain calls such as
	 * gotoNext do not move it.
	 */
	@Override
	public long getPosition() throws IOException {
		return mByteReaderWriter.getPosition();
	}

	@Override
	public void setPosition(long thePosition) throws IOException {
		mByteReaderWriter.setPosition(thePosition);
	}

	@Override
	public void write(byte[] theData) throws IOException {
		mByteReaderWriter.write(theData);
	}

	@Override
	public void write(byte[] theData, int theOffset, int theLength) throws IOException {
		mByteReaderWriter.write(theData, theOffset, theLength);
	}

	@Override
	public void writeByte(byte theValue) throws IOException {
		mByteReaderWriter.writeByte(theValue);
	}

	@Override
	public void writeInt(int theValue) throws IOException {
		mByteReaderWriter.writeInt(theValue);
	}

	@Override
	public void writeVInt(int theValue) throws IOException {
		mByteReaderWriter.writeVInt(theValue);
	}

	/**
	 * loadIndex writes through this, one long per segment, advancing the cursor each time.
	 */
	@Override
	public void writeLong(long theValue) throws IOException {
		mByteReaderWriter.writeLong(theValue);
	}

	@Override
	public void writeShort(short theValue) throws IOException {
		mByteReaderWriter.writeShort(theValue);
	}

	@Override
	public void writeChar(char theChar) throws IOException {
		mByteReaderWriter.writeChar(theChar);
	}

	@Override
	public void writeVLong(long theValue) throws IOException {
		mByteReaderWriter.writeVLong(theValue);
	}

	@Override
	public void writeDouble(double theValue) throws IOException {
		mByteReaderWriter.writeDouble(theValue);
	}

	@Override
	public void writeFloat(float theValue) throws IOException {
		mByteReaderWriter.writeFloat(theValue);
	}

	@Override
	public void writeString(String theValue) throws IOException {
		mByteReaderWriter.writeString(theValue);
	}

	/**
	 * Writes theLength values from theData starting at theOffset, going through the same cursor as
	 * the single-value writes.
	 */
	@Override
	public void writeBuffer(long[] theData, int theOffset, int theLength) throws IOException {
		mByteReaderWriter.writeBuffer(theData, theOffset, theLength);
	}

	/**
	 * Reads advance the same cursor that writes use, so a reader must setPosition or reset after
	 * loading before reading from the start.
	 */
	@Override
	public int read(byte[] theData) throws IOException {
		return mByteReaderWriter.read(theData);
	}

	@Override
	public byte readByte() throws IOException {
		return mByteReaderWriter.readByte();
	}

	@Override
	public int readInt() throws IOException {
		return mByteReaderWriter.readInt();
	}

	@Override
	public int readVInt() throws IOException {
		return mByteReaderWriter.readVInt();
	}

	/**
	 * Reads a long from the current cursor position.
	 */
	@Override
	public long readLong() throws IOException {
		return mByteReaderWriter.readLong();
	}

	@Override
	public long readVLong() throws IOException {
		return mByteReaderWriter.readVLong();
	}

	@Override
	public double readDouble() throws IOException {
		return mByteReaderWriter.readDouble();
	}

	@Override
	public float readFloat() throws IOException {
		return mByteReaderWriter.readFloat();
	}

	@Override
	public String readString() throws IOException {
		return mByteReaderWriter.readString();
	}

	@Override
	public short readShort() throws IOException {
		return mByteReaderWriter.readShort();
	}

	/**
	 * Reports the chain's block count directly.
	 */
	@Override
	public int size() {
		return mMemoryIndexBlockChain.size();
	}

	@Override
	public void clear() {
		// Goes straight to the chain and leaves the reader/writer cursor where it was.
		mMemoryIndexBlockChain.clear();
	}

	@Override
	public void reset() {
		try {
			// Rewinds the cursor to zero first so the next read or write starts at the beginning;
			// a failure here is rethrown before the chain is reset.
			mByteReaderWriter.setPosition(0L);
		} catch (IOException theE) {
			throw Utilities.rethrow(theE);
		}
		mMemoryIndexBlockChain.reset();
	}

	@Override
	public int currentBlockOffset() {
		return mMemoryIndexBlockChain.currentBlockOffset();
	}

	@Override
	public int currentIndex() {
		return mMemoryIndexBlockChain.currentIndex();
	}

	@Override
	public boolean isEmpty() {
		return mMemoryIndexBlockChain.isEmpty();
	}

	/**
	 * gotoNext, acquireNext, obtainNext and checkNext all go straight to the chain and return its
	 * answer unchanged.
	 */
	@Override
	public boolean gotoNext() {
		return mMemoryIndexBlockChain.gotoNext();
	}

	@Override
	public boolean acquireNext() {
		return mMemoryIndexBlockChain.acquireNext();
	}

	@Override
	public boolean obtainNext() {
		return mMemoryIndexBlockChain.obtainNext();
	}

	@Override
	public boolean checkNext() {
		return mMemoryIndexBlockChain.checkNext();
	}

	/**
	 * Block removal and release act on the chain only; the cursor is not adjusted.
	 */
	@Override
	public MemoryBlock remove(int index) {
		return mMemoryIndexBlockChain.remove(index);
	}

	@Override
	public MemoryBlock pop() {
		return mMemoryIndexBlockChain.pop();
	}

	@Override
	public void chop() {
		mMemoryIndexBlockChain.chop();
	}

	@Override
	public void release(int index) {
		mMemoryIndexBlockChain.release(index);
	}

	@Override
	public MemoryBlock current() {
		return mMemoryIndexBlockChain.current();
	}

	@Override
	public MemoryBlock get(int index) {
		return mMemoryIndexBlockChain.get(index);
	}

	@Override
	public void setCurrentBlock(int index) {
		mMemoryIndexBlockChain.setCurrentBlock(index);
	}

	@Override
	public void add(MemoryBlock theMemoryBlock) {
		mMemoryIndexBlockChain.add(theMemoryBlock);
	}

	@Override
	public File getSpilledFile() {
		// The spilled file is stored on the chain itself, so it stays with the chain.
		return mMemoryIndexBlockChain.getSpilledFile();
	}

	@Override
	public void setSpilledFile(File file) {
		mMemoryIndexBlockChain.setSpilledFile(file);
	}

	@Override
	public void releaseUnusedBlocks() {
		mMemoryIndexBlockChain.releaseUnusedBlocks();
	}

	@Override
	public int getActualBlocksCount() {
		return mMemoryIndexBlockChain.getActualBlocksCount();
	}

	/**
	 * Element, byte and block counters are kept by the chain; this wrapper holds no counts of its
	 * own.
	 */
	@Override
	public long getTotalElementsCount() {
		return mMemoryIndexBlockChain.getTotalElementsCount();
	}

	@Override
	public long getMemoryElementsCount() {
		return mMemoryIndexBlockChain.getMemoryElementsCount();
	}

	@Override
	public long getTotalSpilledBytes() {
		return mMemoryIndexBlockChain.getTotalSpilledBytes();
	}

	@Override
	public void setCurrentBlockOffset(int theOffset) {
		mMemoryIndexBlockChain.setCurrentBlockOffset(theOffset);
	}

	@Override
	public void setActualBlocksCount(int theActualBlocksCount) {
		mMemoryIndexBlockChain.setActualBlocksCount(theActualBlocksCount);
	}

	@Override
	public void setMemoryElementsCount(long theMemoryElementsCount) {
		mMemoryIndexBlockChain.setMemoryElementsCount(theMemoryElementsCount);
	}

	/**
	 * Adds to, rather than replaces, the chain's spilled-byte total; setTotalSpilledBytes
	 * overwrites it.
	 */
	@Override
	public void incrementTotalSpilledBytes(long theSpilledBytes) {
		mMemoryIndexBlockChain.incrementTotalSpilledBytes(theSpilledBytes);
	}

	@Override
	public void incrementActualBlocksCount() {
		mMemoryIndexBlockChain.incrementActualBlocksCount();
	}

	@Override
	public void incrementMemoryElementsCount() {
		mMemoryIndexBlockChain.incrementMemoryElementsCount();
	}

	@Override
	public void incrementTotalElementsCount() {
		mMemoryIndexBlockChain.incrementTotalElementsCount();
	}

	@Override
	public void incrementCurrentBlockIndex() {
		mMemoryIndexBlockChain.incrementCurrentBlockIndex();
	}

	@Override
	public void setTotalElementsCount(long theTotalElementsCount) {
		mMemoryIndexBlockChain.setTotalElementsCount(theTotalElementsCount);
	}

	@Override
	public void setTotalSpilledElementsCount(long theTotalSpilledElementsCount) {
		mMemoryIndexBlockChain.setTotalSpilledElementsCount(theTotalSpilledElementsCount);
	}

	@Override
	public long getTotalSpilledElementsCount() {
		return mMemoryIndexBlockChain.getTotalSpilledElementsCount();
	}

	@Override
	public void setTotalSpilledBytes(long theSpilledBytes) {
		mMemoryIndexBlockChain.setTotalSpilledBytes(theSpilledBytes);
	}

	@Override
	public void setPayLoad(long thePayLoad) {
		// The payload value is stored on the chain and returned unchanged by getPayLoad.
		mMemoryIndexBlockChain.setPayLoad(thePayLoad);
	}

	@Override
	public long getPayLoad() {
		return mMemoryIndexBlockChain.getPayLoad();
	}

	@Override
	public void setMemoryBlock(int theDstIndex, MemoryBlock theMemoryBlock) {
		// Puts theMemoryBlock at theDstIndex in the chain.
		mMemoryIndexBlockChain.setMemoryBlock(theDstIndex, theMemoryBlock);
	}

	@Override
	public void dispose() {
		// Only the chain is disposed; the reader/writer gets no call.
		mMemoryIndexBlockChain.dispose();
	}
}
