package com.selrobex.drasator.index.disk.compression.pfor;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.impl.AbstractByteWriter;
import com.selrobex.common.primitives.LongIterator;

import java.io.IOException;
import java.util.NoSuchElementException;

/**
 * This class represents a writer for uncompression purposes. It contains
 * an auxiliar buffer of long values to be written by the uncompressor. 
 * When all buffered values have been read, it uncompresses the next block. This procedure
 * will repeat until the uncompressor indicates that all data blocks have been processed.
 * 
 */
class DecompressingLongIterator extends AbstractByteWriter implements
		LongIterator {
	
	/**
	 * Each refill decompresses at most this many blocks.
	 */
	private static final int BLOCKS_TO_DECOMPRESS = 1;
	private final BlockBasedLongArrayCompressor mCompressor;
	private final ByteReader mCompressedData;
	private final long[] mLongBuffer;
	private int mReadIndex;
	private int mWriteIndex;
    private int mContentLength;
	
	DecompressingLongIterator(final BlockBasedLongArrayCompressor theCompressor, final ByteReader theCompressedData) {
		super();
		mCompressor = theCompressor;
		mCompressedData = theCompressedData;
		// writeLong indexes this array directly, so one refill may write at most this many longs.
		mLongBuffer = new long[BLOCKS_TO_DECOMPRESS * theCompressor.getMaxBlockSize()];
		reset();
	}
	
	final void reset() {
		mReadIndex=0;
		mWriteIndex=0;
		mContentLength=0;
	}
	
	@Override
	public boolean hasNext() {
		if ( mReadIndex < mContentLength ) {
			return true;
		}
		try {
            // A refill happens only once every buffered value has been read. Writing then restarts
            // at slot 0.
            reset();
            int len;
            for (int i=0; i<BLOCKS_TO_DECOMPRESS; i++) {
				// This object is its own writer, so decompressed values arrive through writeLong.
				len = mCompressor.uncompressLazy(mCompressedData, this);
				// Zero means the compressor has no more blocks.
				if (len==0)
				    break;
				mContentLength += len;
			}
		} catch (IOException e) {
			throw new RuntimeException("Unsupported decompression exception: " + e);
		}
		// Past the end, each call asks the compressor again and keeps returning false.
		return mContentLength > 0;
	}


	@Override
	public long next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return mLongBuffer[mReadIndex++];
	}

	@Override
	public void writeLong(long value) throws IOException {
		mLongBuffer[mWriteIndex++] = value;
	}

	@Override
	public long length() throws IOException {
		return 0;
	}

	@Override
	public long getPosition() throws IOException {
		return 0;
	}

	@Override
	public void setPosition(long thePosition) throws IOException {
		// Only writeLong is supported. Positions and single bytes are refused.
		throw new UnsupportedOperationException("This writer only writes longs!");
	}

	@Override
	public void writeByte(byte theValue) throws IOException {
		throw new UnsupportedOperationException("This writer only writes longs!");
	}
}
