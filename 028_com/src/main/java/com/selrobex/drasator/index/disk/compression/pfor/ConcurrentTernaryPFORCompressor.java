/*
 * Compresses quads as the abstract PFOR base does, with the quad-to-long mapping ordered by the
 * transformer for the given IndexOrder. Decompression differs: ByteWriterToLongIterator starts its
 * own thread that uncompresses blocks ahead of the reader. Sixteen reusable buffers circulate
 * between two bounded queues. Empty buffers go to the thread through mProcessedBuffers, and filled
 * ones come back through mUncompressedBuffers. Slot 0 of a filled buffer holds its long count and
 * the values follow. A count of 0 marks the end of the data or an error.
 */
package com.selrobex.drasator.index.disk.compression.pfor;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.io.ObjectWriter;
import com.selrobex.common.primitives.ArrayUtil;
import com.selrobex.common.primitives.LongIterator;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.disk.compression.QuadTransformers;
import com.selrobex.drasator.index.disk.compression.SortedDataCompressor;
import com.google.common.collect.Lists;
import com.google.common.collect.PeekingIterator;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Compresses and uncompresses quads using PFOR, uncompressing blocks on a background thread.
 *
 */
public class ConcurrentTernaryPFORCompressor implements SortedDataCompressor<Quad> {
	private final SortedQuadToLongIteratorsFactory mFactory;
	/**
	 * The "real" compressor which compresses sequences of longs
	 */
	private final BlockBasedLongArrayCompressor mLongCompressor = new SimplePFORLongCompressor();
	
	public ConcurrentTernaryPFORCompressor(IndexOrder theOrder) {
		mFactory = new SortedQuadToLongIteratorsFactory(QuadTransformers.getTransformer(theOrder));
	}

	@Override
	public int uncompressedSize() throws UnsupportedOperationException {
		return 32;
	}

	@Override
	public int compressedMaxSize() throws UnsupportedOperationException {
		return uncompressedSize();
	}

	@Override
	public int compressedMinSize() throws UnsupportedOperationException {
		return 3;
	}
	@Override
	public Quad[] decompress(final ByteReader theData) throws IOException {
		final LongIterator aUncompressedLongsIter = new ByteWriterToLongIterator(mLongCompressor, theData);
		final Iterator<Quad> aQuadIter = mFactory.getLongToElementIterator(aUncompressedLongsIter, Integer.MAX_VALUE);
		final List<Quad> aQuads = Lists.newArrayListWithExpectedSize(mLongCompressor.getMaxBlockSize());
		while (aQuadIter.hasNext()) {
			aQuads.add(aQuadIter.next());
		}
		// A zero-length array lets toArray allocate one of the right size.
		return aQuads.toArray(new Quad[0]);
	}
	@Override
	public PeekingIterator<Quad> decompressLazy (final ByteReader theData) throws IOException {
		final LongIterator aUncompressedLongsIter = new ByteWriterToLongIterator(mLongCompressor, theData);
		return mFactory.getLongToElementIterator(aUncompressedLongsIter, mLongCompressor.getMinBlockSize());
	}
	@Override
	public void compress(final Quad[] theData, ByteWriter theWriter)
			throws IOException {
		compress(ArrayUtil.iterator(theData), theWriter);
	}
	@Override
	public void compress(final Quad[] theData, final int theLength, ByteWriter theWriter)
			throws IOException {
		compress(ArrayUtil.iterator(theData, 0, theLength), theWriter);
	}
	@Override
	public void compress(final PeekingIterator<Quad> theData, ByteWriter theWriter)
			throws IOException {
		compressUntil(theData, Integer.MAX_VALUE, theWriter);
	}
	@Override
	public int compressUntil(final Quad[] theData, final int theLength, final int theMaxSize, ByteWriter theWriter)
			throws IOException {
		return compressUntil(ArrayUtil.iterator(theData, 0, theLength), theMaxSize, theWriter);
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int compressUntil(final Quad[] theData, int theBegin, int theEnd, final int theMaxSize, final ByteWriter theWriter)
			throws IOException {
		return compressUntil(ArrayUtil.iterator(theData, theBegin, theEnd), theMaxSize, theWriter);
	}
	
	@Override
	public int compressUntil(final PeekingIterator<Quad> theData, final int theMaxSize, final ByteWriter theWriter)
			throws IOException {
		// The result is the number of quads consumed, not longs written, so a caller stopped by
		// theMaxSize can resume there.
		final SortedQuadToLongIterator aQuadToLongIter = mFactory.getElementToLongIterator(theData, mLongCompressor.getMinBlockSize());
		mLongCompressor.compress(aQuadToLongIter, theMaxSize, theWriter);
		return aQuadToLongIter.getProcessedElementCount();
	}
	
	private static class ByteWriterToLongIterator implements LongIterator {
		/**
		 * Sixteen buffers bound how many blocks the thread can decode ahead of the reader.
		 */
		private static final int BLOCKS_TO_DECOMPRESS = 16;
		private final BlockBasedLongArrayCompressor mCompressor;
		private final ByteReader mCompressedData;
		private long[] mLongBuffer;
		private int mReadIndex;  //current index 
		private int mContentLength;
		private boolean mFinished = false;
		/**
		 * Volatile because the decompressor thread writes it and the reading thread checks it.
		 */
		private volatile IOException mError;
		private final ArrayBlockingQueue<long[]> mUncompressedBuffers = new ArrayBlockingQueue<long[]>(BLOCKS_TO_DECOMPRESS);
		private final ArrayBlockingQueue<long[]> mProcessedBuffers = new ArrayBlockingQueue<long[]>(BLOCKS_TO_DECOMPRESS);

		private class DecompressorThread implements Runnable {
			@Override
			public void run() {
				final DirectLongBufferWriter mInternalWriter = new DirectLongBufferWriter();
				int len;
				long[] aBuf = null;
				try {				
					while (true) {
						// Blocks until the reader hands back a drained buffer, which throttles the
						// thread to the reader's pace.
						aBuf = mProcessedBuffers.take();
						mInternalWriter.setArray(aBuf);
						// slot 0 holds the number of longs uncompressed into this buffer
						mInternalWriter.setPosition(1);
						// Values land from slot 1 onward because setPosition(1) reserved slot 0
						// for the count.
						len = mCompressor.uncompressLazy(mCompressedData, mInternalWriter);
						aBuf[0] = len;
						mUncompressedBuffers.put(aBuf);
						// The zero-count buffer has already been queued as the end marker, so the
						// thread can exit.
						if (len==0) break;
					}
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				} catch (IOException e) {
					// Queue an end marker so the reader stops waiting and reports the error.
					mError = e;
					// Zero count makes the reader treat this buffer as the end, then find mError
					// set and rethrow it.
					aBuf[0] = 0;
					mUncompressedBuffers.add(aBuf);
					throw new RuntimeException(e);
				}
			}
		}

		ByteWriterToLongIterator(final BlockBasedLongArrayCompressor theCompressor, final ByteReader theCompressedData) {
			mCompressor = theCompressor;
			mCompressedData = theCompressedData;
			// One extra slot per buffer holds the count; the rest fits one maximum block.
			long[][] buffers = new long[BLOCKS_TO_DECOMPRESS] [1 + theCompressor.getMaxBlockSize()];
			for (int i=0; i<BLOCKS_TO_DECOMPRESS; i++) {
				mProcessedBuffers.add(buffers[i]);
			}
			// Decoding begins as soon as the iterator is constructed, before the first hasNext.
			new Thread(new DecompressorThread()).start();
		}

		@Override
		public boolean hasNext() {
			if (mReadIndex < mContentLength) {
				return true;
			}
			// After the end marker the queues are never touched again, so later calls cannot block
			// forever.
			if (mFinished) return false;

			try {
				// The drained buffer goes back to the pool before waiting, letting the thread
				// refill it; on the first call there is none.
				if (mLongBuffer!=null) {
					mProcessedBuffers.add(mLongBuffer);
				}
				mLongBuffer = mUncompressedBuffers.take();
				mReadIndex = 0;
				mContentLength = (int) mLongBuffer[0];
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}

			// A zero count is the end marker; when the thread recorded an IOException, it surfaces
			// here as a RuntimeException.
			if (mContentLength == 0) {
				mFinished = true;
				if (mError != null) {
					throw new RuntimeException(mError);
				}
				return false;
			}

			return true;
		}

		@Override
		public long next() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			// Offset 1 skips the count slot: for buffer [3, a, b, c] calls return a, b, c, then
			// hasNext fetches the next buffer.
			return mLongBuffer[1 + mReadIndex++];
		}
	}

	@Override
	public ObjectWriter<Quad> writer(final ByteWriter theByteWriter) {
		// Only batch compression is supported; no per-object writer exists.
		throw new UnsupportedOperationException();
	}
}
