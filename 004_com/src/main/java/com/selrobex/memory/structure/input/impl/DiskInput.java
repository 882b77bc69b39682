/*
 * Reads one tape element stored on disk as an 8-byte length prefix followed by its data, buffering
 * chunks of it in the first block of a memory chain and reading the file directly when the chain
 * has no block. init or clone binds the element and loads its start. The typed and buffer reads
 * serve bytes from the block while enough are buffered, and otherwise load the next chunk through
 * readNextChunkFromDisk. mSpilledDataOffset counts from the element address, while the loaded and
 * consumed counters describe the block's current contents; getPosition and setPosition translate
 * between these and element positions. finish moves the reader past the element.
 */
package com.selrobex.memory.structure.input.impl;

import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.input.TapeElementInputFactory;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

/**
 * Disk based input for a memory tape.
 */
final class DiskInput extends MemoryInput {

	/**
	 * File offset of the element's length prefix, taken from the reader in init or passed to
	 * clone; -1 marks no bound element, so finish does nothing until the next init or clone.
	 */
	private long mAddress = -1;

	// index where within the shared memory the element data starts.
	private long mMemoryDataOffset;

	// index where we have read spilled data.
	private long mSpilledDataOffset;

	// number of bytes acquired from disk.
	private long mMemoryBytesAvailable;

	// true if the memory block has been overwritten with a later chunk of the element.
	private boolean mIsMemoryOverWrite;

	/**
	 * Reader shared with clones; every seek goes through setFilePosition, which passes its
	 * IOException to Utilities.rethrow and throws the result.
	 */
	private FileReader mDiskInput;

	/**
	 * Construct the disk tape element input.
	 *
	 * @param theMemoryContext the memory context.
	 */
	DiskInput(MemoryContext theMemoryContext) {
		super(theMemoryContext);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte readByte() {
		return readByte(0);
	}

	@Override
	public int readInt() {
		return readInt(0);
	}

	@Override
	public long readLong() {
		return readLong(0);
	}

	@Override
	public byte readByte(final long offset) {

		// Bytes loaded but not yet consumed, less the bytes to skip; e.g. 6 buffered with offset 2
		// leaves 4, enough for one byte.
		final long aRemaining = memoryAvailableForRead() - offset;
		// The memory path consumes the skipped bytes plus the byte read, so memoryAvailableForRead
		// stays in step with the block cursor.
		if (aRemaining >= 1) {
			// read from memory.
			incrementMemoryDataOffset(offset + 1);
			return super.readByte(offset);
		}

		// check if we have memory.
		if (isBlockBufferEmpty()) {

			// No block: read straight from the file at address plus spilled offset plus skip, then
			// advance the spilled offset past both.
			setFilePosition(getSpillingOffset(offset));
			incrementSpillingDataOffset(offset + 1);
			try {
				return mDiskInput.readByte();
			} catch (IOException theE) {
                throw Utilities.rethrow(theE);
			}
		}

		// read memory chunks.
		readNextChunkFromDisk(Math.abs(aRemaining), mBlockSize);
		// aRemaining is zero or negative here, so Math.abs equals its negation. The chunk loaded
		// above therefore starts that many bytes past the spilled point: with 0 buffered and
		// offset 3 it starts 3 bytes on. The byte is then read at the chunk start.
		return readNextByte();
	}

	@Override
	public int readInt(final long offset) {

		final long aRemaining = memoryAvailableForRead() - offset;
		if (aRemaining >= 4) {
			// read from memory.
			incrementMemoryDataOffset(offset + 4);
			return super.readInt(offset);
		}

		// check if we have memory.
		if (isBlockBufferEmpty()) {

			setFilePosition(getSpillingOffset(offset));
			incrementSpillingDataOffset(offset + 4);
			try {
				return mDiskInput.readInt();
			} catch (IOException theE) {
                throw Utilities.rethrow(theE);
			}
		}

		// read memory chunks.
		readNextChunkFromDisk(-aRemaining, mBlockSize);
		// The chunk load above starts -aRemaining bytes from the spilled offset. With 2 of the 4
		// bytes buffered and offset 0 it steps back 2 and rereads them, so the whole int lies at
		// the chunk start, where readNextInt reads it.
		return readNextInt();
	}

	@Override
	public long readLong(final long offset) {

		final long aRemaining = memoryAvailableForRead() - offset;
		if (aRemaining >= 8) {
			// read from memory.
			incrementMemoryDataOffset(offset + 8);
			return super.readLong(offset);
		}

		// check if we have memory.
		if (isBlockBufferEmpty()) {

			setFilePosition(getSpillingOffset(offset));
			incrementSpillingDataOffset(offset + 8);
			try {
				return mDiskInput.readLong();
			} catch (IOException theE) {
                throw Utilities.rethrow(theE);
			}
		}

		// read memory chunks.
		readNextChunkFromDisk(-aRemaining, mBlockSize);
		// Same chunk handling as readInt, needing 8 contiguous bytes.
		return readNextLong();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long readBuffer(final char[] theBuffer, final long theOffset, final long theLength) {

		if (theLength == 0) {
			return 0;
		}

		// Three cases: the whole request is buffered; there is no block, so the data streams from
		// the file; or the buffered part is copied first and the rest is filled chunk by chunk.
		long aMemoryAvailable = memoryAvailableForRead();
		if (aMemoryAvailable >= theLength) {

			super.readBuffer(theBuffer, theOffset, theLength);
			mMemoryDataOffset += theLength;
			return theLength;
		}

		if (isBlockBufferEmpty()) {

			incrementSpillingDataOffset(theLength);
			// The spilled offset is advanced by the full length before the read, and the reader's
			// own count is returned.
			return mDiskInput.readCharBuffer(theBuffer, theOffset, theLength);
		}

		if (aMemoryAvailable > 0) {
			super.readBuffer(theBuffer, theOffset, (int) aMemoryAvailable);
		}

		// The partial copy needs no mMemoryDataOffset update, because every chunk load below
		// resets it to 0.
		long aOffset = theOffset + (int) aMemoryAvailable;
		long aRemainingToRead = theLength - (int) aMemoryAvailable;
		while (aRemainingToRead > 0) {

			// File offset 0 continues right after the spilled point. Each call loads at most one
			// block and returns the chunk size it asked for, so the loop repeats until the request
			// is covered.
			int aReadBytesCount = readNextChunkFromDisk(0, aRemainingToRead);

			aRemainingToRead -= aReadBytesCount;
			aMemoryAvailable = 0;

			// Each chunk is copied from the block start, since readNextChunkFromDisk reset the
			// block indices.
			super.readBuffer(theBuffer, aOffset, aReadBytesCount);
			mMemoryDataOffset += aReadBytesCount;
			aOffset += aReadBytesCount;

		}

		return theLength;
	}

	@Override
	public long readBuffer(final long[] theBuffer, final long theOffset, final long theLength) {

		if (theLength == 0) {
			return 0;
		}

		// Same three-way scheme as the char version, for long arrays.
		long aMemoryAvailable = memoryAvailableForRead();
		if (aMemoryAvailable >= theLength) {

			super.readBuffer(theBuffer, theOffset, theLength);
			mMemoryDataOffset += theLength;
			return theLength;
		}

		if (isBlockBufferEmpty()) {

			incrementSpillingDataOffset(theLength);
			return mDiskInput.readLongBuffer(theBuffer, theOffset, theLength);
		}

		if (aMemoryAvailable > 0) {
			super.readBuffer(theBuffer, theOffset, (int) aMemoryAvailable);
		}

		long aOffset = theOffset + (int) aMemoryAvailable;
		long aRemainingToRead = theLength - (int) aMemoryAvailable;
		while (aRemainingToRead > 0) {

			int aReadBytesCount = readNextChunkFromDisk(0, aRemainingToRead);

			aRemainingToRead -= aReadBytesCount;
			aMemoryAvailable = 0;

			super.readBuffer(theBuffer, aOffset, aReadBytesCount);
			mMemoryDataOffset += aReadBytesCount;
			aOffset += aReadBytesCount;

		}

		return theLength;
	}

	@Override
	public int readBuffer(final byte[] theBuffer, final int theOffset, final int theLength) {

		if (theLength == 0) {
			return 0;
		}

		// Same scheme for bytes; the direct file read here declares IOException, which is rethrown
		// unchecked.
		long aMemoryAvailable = memoryAvailableForRead();
		if (aMemoryAvailable >= theLength) {
			super.readBuffer(theBuffer, theOffset, theLength);
			mMemoryDataOffset += theLength;
			return theLength;
		}

		if (isBlockBufferEmpty()) {

			incrementSpillingDataOffset(theLength);
			try {
				return mDiskInput.read(theBuffer, theOffset, theLength);
			} catch (IOException theE) {
                throw Utilities.rethrow(theE);
			}
		}

		if (aMemoryAvailable > 0) {
			super.readBuffer(theBuffer, theOffset, (int) aMemoryAvailable);
		}

		int aOffset = theOffset + (int) aMemoryAvailable;
		int aRemainingToRead = theLength - (int) aMemoryAvailable;
		while (aRemainingToRead > 0) {

			int aReadBytesCount = readNextChunkFromDisk(0, aRemainingToRead);

			aRemainingToRead -= aReadBytesCount;
			aMemoryAvailable = 0;

			super.readBuffer(theBuffer, aOffset, aReadBytesCount);
			mMemoryDataOffset += aReadBytesCount;
			aOffset += aReadBytesCount;

		}

		return theLength;

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int readNative(final long theAddress, final int theLength) throws IOException {

		if (theLength == 0) {
			return 0;
		}

		long aMemoryAvailable = memoryAvailableForRead();
		if (aMemoryAvailable >= theLength) {
			super.readNative(theAddress, theLength);
			mMemoryDataOffset += theLength;
			return theLength;
		}

		if (isBlockBufferEmpty()) {

			incrementSpillingDataOffset(theLength);
			try {
				return mDiskInput.readNative(theAddress, theLength);
			} catch (IOException theE) {
                throw Utilities.rethrow(theE);
			}
		}

		if (aMemoryAvailable > 0) {
			super.readNative(theAddress, (int) aMemoryAvailable);
		}

		// aOffset counts bytes from theAddress rather than an array index, so each chunk lands
		// right after the previous one in native memory.
		int aOffset = (int) aMemoryAvailable;
		int aRemainingToRead = theLength - (int) aMemoryAvailable;
		while (aRemainingToRead > 0) {

			int aReadBytesCount = readNextChunkFromDisk(0, aRemainingToRead);

			aRemainingToRead -= aReadBytesCount;
			aMemoryAvailable = 0;

			super.readNative(theAddress + aOffset, aReadBytesCount);
			mMemoryDataOffset += aReadBytesCount;
			aOffset += aReadBytesCount;

		}

		return theLength;
	}

	/**
	 * Position is where the current chunk began in the file (spilled minus loaded), plus bytes
	 * consumed in it, minus the prefix. E.g. with length 100 and block 64, prefetch leaves spilled
	 * 64 and loaded 64; after one int, consumed is 12, giving 64 - 64 + 12 - 8 = 4.
	 */
	@Override
	public long getPosition() throws IOException {
		// subtract length + total bytes read to get the position.
		return mSpilledDataOffset - mMemoryBytesAvailable + mMemoryDataOffset - 8L;
	}

	/**
	 * Makes one of three moves: seek the file when there is no block; reload from the file when
	 * the block no longer holds the element start or the target is at or past the spilled offset;
	 * otherwise move only the block cursor.
	 */
	@Override
	public void setPosition(final long thePosition) throws IOException {

		if (isBlockBufferEmpty()) {

			// thePosition + 8 to offset the length.
			mSpilledDataOffset = 8L + thePosition;
			setFilePosition(mAddress + 8L + thePosition);

		} else if (mIsMemoryOverWrite || thePosition >= mSpilledDataOffset) {

			mIsMemoryOverWrite = false;

			// Targets inside the first block's data area, block size minus the 8-byte prefix, are
			// reached by re-running init from the element start; e.g. a block of 64 allows
			// positions 0 to 55.
			if (thePosition < mBlockSize - 8) {
				// we can cheat here :-). Reset the memory tape and read thePosition bytes to skip.
				setFilePosition(mAddress);
				// init takes the element address from the reader's position, which is why the
				// reader is moved to mAddress just before.
				init(mDiskInput, mDataMemoryBlockChain);
				super.setPosition(thePosition);
				// The consumed count follows the cursor as position plus the 8-byte prefix, as
				// after init.
				mMemoryDataOffset = thePosition + 8L;
			} else {
				// reset. start reading from the file.
				setFilePosition(mAddress + 8L + thePosition);
				// The counters restart at the new position with nothing buffered, so the next read
				// loads a chunk from the new file position.
				resetInput();
				mSpilledDataOffset = 8L + thePosition;
				// Marked overwritten so a later reset or setPosition reloads instead of reading
				// stale block contents.
				mIsMemoryOverWrite = true;
			}

		} else { // we can safely read from memory.
			// The target lies within the loaded bytes, so only the memory cursor and consumed
			// count move.
			mMemoryDataOffset = thePosition + 8L;
			super.setPosition(thePosition);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int read(final byte[] theData, final int theOffset, final int theLength) throws IOException {
		return readBuffer(theData, theOffset, theLength);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public <T extends TapeElementInput> T cloneInput(final TapeElementInputFactory<T> theTapeElementInputFactory) {
		// Passes the reader, element address, length and the same chain to the factory; the result
		// is cast unchecked to T.
		return (T) theTapeElementInputFactory
				.cloneSpillingInput(mDiskInput, mAddress, mElementLength, mDataMemoryBlockChain);
	}

	@Override
	public long address() {
		return mAddress;
	}

	/**
	 * Rewinds to element position 0. In file-only mode it seeks. If a later chunk has overwritten
	 * the block, checkOverwrite reloads. Otherwise the block cursor moves back to data offset 8.
	 */
	@Override
	public void reset() {

		if (isBlockBufferEmpty()) {

			// thePosition + 8 to offset the length.
			mSpilledDataOffset = 8L;
			setFilePosition(mAddress + 8L);
			return;
		}

		super.resetIndices();
		if (checkOverwrite()) {
			return;
		}

		try {
			super.setPosition(0);
		} catch (IOException theE) {
            throw Utilities.rethrow(theE);
		}
        mMemoryDataOffset = 8;

	}

	/**
	 * A null or empty chain means file-only mode; DummyMemoryBlockChain always lands here.
	 */
	private boolean isBlockBufferEmpty() {
		return mDataMemoryBlockChain == null || mDataMemoryBlockChain.isEmpty();
	}

	/**
	 * Leaves the reader just past the element (address + 8 + length), however much was consumed,
	 * so the next element can be read from there.
	 */
	@Override
	public void finish() {
		// skip past the element and reset the memory.
		if (mAddress != -1) {
			setFilePosition();
			resetInput();
			mAddress = -1;
		}
	}

	@Override
	public void dispose() {
		super.dispose();
		mDiskInput = null;
	}

	/**
	 * We might have read the memory block from 0 to mBlockSize. we should set position to mAddress + mElementLength + 8.
	 */
	private void setFilePosition() {
		setFilePosition(mAddress + mElementLength + 8L);
	}

	private void setFilePosition(final long thePosition) {
		try {
			mDiskInput.setPosition(thePosition);
		} catch (IOException theE) {
            throw Utilities.rethrow(theE);
		}
	}

	/**
	 * Unbinds the element without moving the reader, so a following finish does nothing.
	 */
	void resetAddress() {
		mIsMemoryOverWrite = false;
		mAddress = -1;
	}

	/**
	 * Initialise a disk element that has not been spilled.
	 *
	 * @param theDiskInput the input
	 * @throws IOException exception
	 */
	void init(final FileReader theDiskInput, final MemoryBlockChain theMemoryBlockChain) throws IOException {

		// The reader must sit at the element's length prefix, since its position becomes mAddress.
		mDiskInput = theDiskInput;
		mAddress = theDiskInput.getPosition();
		mIsMemoryOverWrite = false;

		// attempt to read.
		if (!checkMemoryBlock(theMemoryBlockChain)) {

			// skip past the long
			mElementLength = mDiskInput.readLong();
			// Without a block, the length comes from the file and all counters start at 8, just
			// past the prefix, so reads take the file path while the chain is empty.
			mDataMemoryBlockChain = theMemoryBlockChain;
			mMemoryDataOffset = 8L;
			mSpilledDataOffset = 8L;
			mMemoryBytesAvailable = 8L;
            return;
		}

		// Block path: copy the 8-byte prefix into block offset 0, read the length back from
		// memory, then prefetch the data after it.
		initMemoryIndices(theMemoryBlockChain, 0, 0);
		readLength(theMemoryBlockChain);
		mMemoryDataOffset = 8L;
		mElementLength = super.readLong();
		prefetch();
	}

	/**
	 * Initialise a disk element that has been spilled.
	 *
	 * @param theDiskInput the input.
	 * @param theAddress   the spilled address.
	 * @param theLength    the element length.
	 * @throws IOException on error.
	 */
	void clone(final FileReader theDiskInput,
	           final long theAddress,
	           final long theLength,
	           final MemoryBlockChain theMemoryBlockChain)
			throws IOException {

		mAddress = theAddress;
		mDiskInput = theDiskInput;
		mElementLength = theLength;

		mIsMemoryOverWrite = false;
		mMemoryDataOffset = 8L;

		// No block: the reader is moved to the data start, and the counters begin at 8.
		if (!checkMemoryBlock(theMemoryBlockChain)) {
			// just read the file.
			mSpilledDataOffset = 8L;
			mMemoryBytesAvailable = 8L;
			mDiskInput.setPosition(theAddress + 8L);
			return;
		}

		initMemoryIndices(theMemoryBlockChain, 0, 0);
		// Moves the block cursor by mMemoryDataOffset, which is 8 here, past the prefix slot.
		step(mMemoryDataOffset);
		// Treats the first block as already holding the element's start, prefix included, without
		// reading it. Length 100 with block 64 counts 64 bytes loaded and moves the file to
		// address + 64; length 20 counts 28.
		mMemoryBytesAvailable = Math.min(8L + mElementLength, mBlockSize);
		mSpilledDataOffset = mMemoryBytesAvailable;
		setFilePosition(mAddress + mSpilledDataOffset);
	}

	/**
	 * Loads up to one block of data after the prefix; e.g. length 100 with block 64 reads 56
	 * bytes. If the current block has less room, nothing is loaded and the first read loads a
	 * chunk.
	 */
	private void prefetch() {
		if (mElementLength > 0) {
			int aBytesToRead = (int) Math.min(mElementLength, (mBlockSize - 8));
			final int aMemoryAvailable = availableInBlock();
			if (aMemoryAvailable >= aBytesToRead) {
				readNextChunkFromDisk(aBytesToRead);
			}
		}
	}

	private boolean checkOverwrite() {
		if (mIsMemoryOverWrite) {
			setFilePosition(mAddress + 8L);
			resetInput();
			// Writes the length back into the block's first 8 bytes, restoring the layout init
			// leaves; with loaded and consumed both 8, the next read finds nothing buffered and
			// loads a chunk.
			mDataMemoryBlockChain.current().putLong(0, mElementLength);
			return true;
		}
		return false;
	}

	/**
	 * Returns false only when the chain is empty and obtainNext fails, which selects file-only
	 * mode; otherwise the first block becomes current.
	 */
	private boolean checkMemoryBlock(final MemoryBlockChain theMemoryBlockChain) {
		if (theMemoryBlockChain.isEmpty()) {
			if (!theMemoryBlockChain.obtainNext()) {
				return false;
			}
		}

		// shift to beginning.
		theMemoryBlockChain.setCurrentBlock(0);
		return true;
	}

	/**
	 * Copies the prefix from the reader's current position into block offset 0 and counts 8 bytes
	 * as loaded and spilled.
	 */
	private void readLength(final MemoryBlockChain theMemoryBlockChain) {
		theMemoryBlockChain.setCurrentBlock(0);
		final MemoryBlock aMemoryBlock = theMemoryBlockChain.current();
		mDiskInput.readBlob(aMemoryBlock, 0, 8);
		mSpilledDataOffset = 8L;
		mMemoryBytesAvailable = 8L;
	}

	private void resetInput() {
		mIsMemoryOverWrite = false;
		mDataMemoryBlockChain.reset();
		mMemoryDataOffset = 8L;
		mSpilledDataOffset = 8L;
		mMemoryBytesAvailable = 8L;
	}

	private void readNextChunkFromDisk(final int theBytesToRead) {
		readNextChunkFromDisk(mCurrentBlock, mCurrentDataBlockOffset, theBytesToRead);
	}

	private void readNextChunkFromDisk(final MemoryBlock theMemoryBlock,
	                                   final int theOffset,
	                                   final int theBytesToRead) {

		// A read of zero or fewer bytes means the element's data ran out, reported as
		// IllegalStateException.
		final int aBytesRead = mDiskInput.readBlob(theMemoryBlock, theOffset, theBytesToRead);
		if (aBytesRead >= 1) {
			incrementSpillingDataOffset(aBytesRead);
			mMemoryBytesAvailable += aBytesRead;
		} else {
			throw new IllegalStateException("Not enough data for read");
		}
	}

	private void incrementSpillingDataOffset(final long theBytesRead) {
		mSpilledDataOffset = mSpilledDataOffset + theBytesRead;
	}

    private byte readNextByte() {
		incrementMemoryDataOffset(1);
		return super.readByte();
	}

	private int readNextInt() {
		incrementMemoryDataOffset(4);
		return super.readInt();
	}

	private long readNextLong() {
		incrementMemoryDataOffset(8);
		return super.readLong();
	}

	/**
	 * File offset for a read that skips offset bytes past the spilled point.
	 */
	private long getSpillingOffset(final long offset) {
		return mAddress + mSpilledDataOffset + offset;
	}

	/**
	 * Replaces the block contents with the next chunk. The memory counters restart at 0 and the
	 * overwrite flag is set, so reset and setPosition know the prefix is gone.
	 */
	private int readNextChunkFromDisk(final long theFileOffset, final long theBytesAcquired) {

		super.resetIndices();

		mMemoryDataOffset = 0;
		mIsMemoryOverWrite = true;
		mMemoryBytesAvailable = 0;

		setFilePosition(getSpillingOffset(theFileOffset));
		incrementSpillingDataOffset(theFileOffset);

		// Caps the read at the element's remaining bytes, since its data ends at offset 8 + length
		// from mAddress; e.g. length 100 with spilled 64 leaves 44.
		final int aBytesToRead = (int) Math.min(theBytesAcquired, mElementLength - mSpilledDataOffset + 8);
		int aTotalBytesRead = 0;
		if (aTotalBytesRead < theBytesAcquired) {
			// read at most one block.
			final int aChunkSize = Math.min(aBytesToRead, mBlockSize);
			readNextChunkFromDisk(aChunkSize);
			aTotalBytesRead += aChunkSize;
		}

		// Returns the chunk size requested, which callers subtract from what they still need.
		return aTotalBytesRead;
	}

	/**
	 * Bytes loaded into the block but not yet consumed.
	 */
	private long memoryAvailableForRead() {
		return mMemoryBytesAvailable - mMemoryDataOffset;
	}

	private void incrementMemoryDataOffset(final long bytes) {
		mMemoryDataOffset = mMemoryDataOffset + bytes;
	}

}
