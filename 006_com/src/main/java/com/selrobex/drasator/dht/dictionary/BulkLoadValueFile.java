/*
 * Appends encoded values through fixed-size in-memory segments so that many threads can write
 * without locks. Each write reserves a byte range in the current segment with an atomic add,
 * copies its bytes in, and returns the value's absolute file position. The single writer whose
 * reservation first crosses the segment end waits for the pending copies to finish and flushes the
 * segment. A new segment then reuses either that buffer or a spare from a two-slot queue. Lookups
 * and iteration are unsupported.
 */
package com.selrobex.drasator.dht.dictionary;

import com.carrotsearch.hppc.cursors.ObjectLongCursor;
import com.selrobex.common.base.Memory;
import com.selrobex.common.io.ByteOutput;
import com.selrobex.drasator.dht.HashUtil;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.metadata.Metadata;
import com.google.common.util.concurrent.Uninterruptibles;

import io.netty.util.internal.chmv8.LongAdder;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;
import java.util.concurrent.atomic.AtomicLong;

import org.openrdf.model.Value;

/**
 * <p>An append-only value file using segments</p>
 */
public class BulkLoadValueFile extends AbstractValueFile {

	private final int segmentSize;
	private volatile Segment currentSegment;
	private AtomicLong baseOffset = new AtomicLong(0);
	/**
	 * Spare segments whose buffers can be reused. The queue starts with one, and a writer that
	 * flushed a segment but lost the race to open the next one returns its segment here.
	 */
	private BlockingQueue<Segment> segments = new ArrayBlockingQueue<>(2);
	/**
	 * Bytes that actually hold data in already flushed segments, excluding each segment's skipped
	 * tail.
	 */
	private LongAdder usedLength = new LongAdder();

	public BulkLoadValueFile(final MappingDictionary theDictionary, final File theFile, final Metadata theOpts) throws IOException {
		super(theDictionary, theFile, theOpts);
		segmentSize = theOpts.get(SEGMENT_SIZE);

		// Values start in a small first segment at base 0; the queued full-size segment is the
		// spare for the first switch.
		currentSegment = new FirstSegment(segmentSize);
		segments.add(new Segment(0, segmentSize, 0));
		writeHeader();
	}

	private void writeHeader() throws IOException {
		ByteOutput bf = new ByteOutput(256);
		// Add a *magic number* to identify a value file
		bf.writeInt(0x548DF197);
		bf.writeInt(4);
		bf.writeLong(size.longValue());
		bf.writeLong(currentSegment.nextOffset());
		bf.writeLong(segmentSize);
		bf.writeLong(usedLength.longValue());
		bf.writeInt(-1);
		bf.writeBoolean(mValueIO.isCompressURIs());
		bf.writeBoolean(mValueIO.isCompressLiteralTypes());
		bf.writeInt(mValueIO.getCompressLiteralThreshold());
		channel.write(ByteBuffer.wrap(bf.data), 0);
	}

	/**
	 * @see ValueFile#contains(long, ByteOutput)
	 */
	@Override
	public boolean contains(final long theOffset, final ByteOutput theBytes) throws IOException {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see ValueFile#read(long)
	 */
	@Override
	public Value read(final long theOffset) throws IOException {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see com.selrobex.drasator.dht.dictionary.ValueFile#write(com.selrobex.common.io.ByteOutput,
	 *      long)
	 */
	@Override
	public long write(final ByteOutput theBytes, final long theOffset) throws IOException {
		// We only support adding values, not setting them
		assert theOffset == -3;

		int length = theBytes.length;

		long segmentOffset;

		Segment seg;
		for ( ;; ) {
			seg = currentSegment;
			// Returns an absolute position on success, -1 to the one writer whose range first
			// crossed the segment end, and -2 to every writer after it.
			segmentOffset = seg.allocate(length);
			if (segmentOffset >= 0) {
				break;
			}
			boolean writeSegment = segmentOffset == -1;
			if (writeSegment) {
				// wait until all pending puts into the full segment are done before writing it out
				while (!seg.isComplete()) {
					Thread.yield();
				}
				seg.write(channel);
				usedLength.add(seg.allocatedSize());
			}
			// The next segment starts one full segment after this one, so a value that does not
			// fit leaves the tail unused. For example, with size 100 and an overflow at 90, 90
			// bytes are flushed and the next value goes at 100.
			long newBaseOffset = seg.baseOffset() + segmentSize;
			// Only one thread can move baseOffset past this segment, so one new segment is opened
			// per full segment; losers retry against the updated currentSegment.
			if (baseOffset.compareAndSet(seg.baseOffset(), newBaseOffset)) {
				if (!writeSegment) {
					// A thread that did not flush has no free buffer of its own, so it takes the
					// spare, blocking until one is queued.
					seg = Uninterruptibles.takeUninterruptibly(segments);
				}
				seg = seg.copy(newBaseOffset);
				segmentOffset = seg.allocate(length);
				// reservation should always be successful on new segment
				assert segmentOffset == seg.baseOffset();
				currentSegment = seg;
				break;
			}
			else if (writeSegment) {
				// The flushing writer lost the race, so its already written buffer becomes the
				// spare for a later switch.
				segments.add(seg);
			}
		}
		size.increment();
		return seg.put(segmentOffset, theBytes.data, length);
	}

	/**
	 * @see com.selrobex.drasator.dht.dictionary.ValueFile#length()
	 */
	@Override
	public long length() {
		return currentSegment.nextOffset();
	}

	@Override
	public long usedLength() {
		return usedLength.longValue() + currentSegment.allocatedSize();
	}

	/**
	 * @see com.selrobex.drasator.dht.dictionary.ValueFile#persist()
	 */
	@Override
	public synchronized void persist() throws IOException {
		currentSegment.write(channel);
		// The header is written last because the first segment's buffer also covers positions 0 to
		// 255; writing the segment would otherwise overwrite the header.
		writeHeader();
	}

	/**
	 * @see com.selrobex.drasator.dht.dictionary.AbstractValueFile#close()
	 */
	@Override
	public void close() throws IOException {
		// Nothing is flushed here, so persist must run first for the current segment and the
		// header to reach the file.
		super.close();
		currentSegment = null;
		segments.clear();
	}

	@Override
	public Iterator<ObjectLongCursor<Value>> iterator() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		sb.append("Allocated=").append(Memory.readable(usedLength())).append(",");
		// Unused counts reserved but empty space, such as segment tails skipped when a value did
		// not fit.
		sb.append("Unused=").append(Memory.readable(length() - usedLength())).append(",");
		sb.append(currentSegment);
		sb.append("]");
		return sb.toString();
	}

	private static class Segment {

		private static final AtomicIntegerFieldUpdater<Segment> OFFSET_UPDATER = AtomicIntegerFieldUpdater
		    .newUpdater(Segment.class, "offset");
		private static final AtomicIntegerFieldUpdater<Segment> PUT_UPDATER = AtomicIntegerFieldUpdater.newUpdater(
		    Segment.class, "putCount");
		private static final long OVERFLOWED = -1L;
		private static final long ALREADY_OVERFLOWED = -2L;

		protected final int segmentSize;
		protected final long baseOffset;
		protected byte[] buffer;
		private volatile int offset;
		private volatile int putCount;
		/**
		 * Set to the overflowing reservation's start, which equals the number of bytes the segment
		 * really holds; it stays -1 while the segment has room.
		 */
		private volatile int maxOffset = -1;

		private Segment(final long theBaseOffset, final int theSegmentSize, final int theOffset) {
			this(theBaseOffset, theSegmentSize, theOffset, null);
		}

		private Segment(final long theBaseOffset, final int theSegmentSize, final int theOffset,
		    final byte[] theBuffer) {
			segmentSize = theSegmentSize;
			baseOffset = theBaseOffset;
			buffer = theBuffer == null ? new byte[segmentSize] : theBuffer;
			offset = theOffset;
			// Starting putCount at the initial offset counts pre-reserved bytes, such as the first
			// segment's header area, as already put, so isComplete can match maxOffset.
			putCount = theOffset;
		}

		protected Segment copy(final long theBaseOffset) {
			return new Segment(theBaseOffset, segmentSize, 0, buffer);
		}

		private long baseOffset() {
			return baseOffset;
		}

		private long nextOffset() {
			return baseOffset + offset;
		}

		private int allocatedSize() {
			return maxOffset != -1 ? maxOffset : offset;
		}

		private long allocate(final int length) {
			// With size 100 and offset 90, a 20-byte request gets 90 and ends at 110, so it is the
			// overflow; a following 5-byte request starts at 110 and gets ALREADY_OVERFLOWED.
			int segmentOffset = OFFSET_UPDATER.getAndAdd(this, length);
			if (segmentOffset + length > segmentSize) {
				if (segmentOffset <= segmentSize) {
					maxOffset = segmentOffset;
					return OVERFLOWED;
				}
				return ALREADY_OVERFLOWED;
			}
			return baseOffset + segmentOffset;
		}

		protected long put(final long theOffset, final byte[] theBuffer, final int theLength) {
			// The offset is the absolute position in the file, we need the position in the segment
			// buffer
			int segmentOffset = (int) (theOffset - baseOffset);
			System.arraycopy(theBuffer, 0, buffer, segmentOffset, theLength);
			// The count is added after the copy, so isComplete only turns true once every byte
			// below maxOffset is in the buffer.
			PUT_UPDATER.addAndGet(this, theLength);
			return baseOffset + segmentOffset;
		}

		private boolean isComplete() {
			return putCount == maxOffset;
		}

		private void write(final FileChannel theChannel) throws IOException {
			theChannel.write(ByteBuffer.wrap(buffer, 0, allocatedSize()), baseOffset);
		}

		@Override
		public String toString() {
			return String.format("Segment(%d offset=%d put=%s size=%d)", baseOffset / segmentSize, offset, putCount,
			    segmentSize);
		}
	}

	private static class FirstSegment extends Segment {

		private FirstSegment(final int theSegmentSize) {
			// Starts after the 256-byte header with a small buffer that grows on demand
			super(0, theSegmentSize, 256, new byte[256]);
		}

		@Override
		protected Segment copy(final long theBaseOffset) {
			// A later segment needs a full-size buffer, so the small buffer is reused only once it
			// has grown to segmentSize.
			return new Segment(theBaseOffset, segmentSize, 0, buffer.length == segmentSize ? buffer : null);
		}

		@Override
		protected synchronized long put(final long theOffset, final byte[] theBuffer, final int theLength) {
			// With base 0, the absolute offset is also the buffer index; a 40-byte value at 256
			// needs 296 bytes, more than the initial 256.
			int capacityNeeded = (int) theOffset + theLength;
			if (capacityNeeded > buffer.length) {
				int newCapacity = Math.min(segmentSize, HashUtil.nextPowerOf2(capacityNeeded));
				buffer = Arrays.copyOf(buffer, newCapacity);
			}
			return super.put(theOffset, theBuffer, theLength);
		}
	}
}
